package miravik.vc;

import java.util.ResourceBundle;

import org.aldan3.servlet.BasePageService;

/**
 * Base of the search pages: the message bundle, and a view named after the page class.
 */
public abstract class Base extends BasePageService
{
    protected String getViewName()
    {
        // Queryvc, for example, gets the view queryvc.html.
        return getClass().getSimpleName().toLowerCase() + ".html";
    }

    protected ResourceBundle getResource()
    {
        return ResourceBundle.getBundle("miravik.vc.messages");
    }
}
