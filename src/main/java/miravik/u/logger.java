/*
 * Routes log messages to the servlet context log when one has been set and to standard error
 * otherwise, and builds localized, formatted messages into a map; the static methods shown use no
 * Logger instance.
 */
package miravik.u;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class logger extends Logger {
    protected logger() {
        super("miravik.u.logger",null);
    }

    protected static ServletContext lc;

    public static void setServletContext(ServletContext sc) {
        lc=sc;
    }

    public static void log(String s) {
        if (lc!=null) lc.log(s);
        else System.err.println(s);
	}

    /**
     * A key missing from the bundle is used as the text itself, and MessageFormat runs only when
     * arguments are given; a null map is replaced by a new one, which is returned.
     */
    public static Map createMessage(Map messages, String messageKey, String attributeKey, ResourceBundle bundle, Object... args) {
		String msg=messageKey;
		if (messages==null)
			messages=new HashMap(1);

		if (bundle!=null)
		{
			try {
				msg=bundle.getString(messageKey);
			}catch (MissingResourceException e)
			{}
		}
		if (args!=null && args.length>0)
			msg=MessageFormat.format(msg, args);
		messages.put(attributeKey, msg);
		return messages;
	}

    public static void error(String text) {
        log("ERROR:"+text);
	}
}
