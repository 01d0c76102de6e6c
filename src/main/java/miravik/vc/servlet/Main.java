/*
 * Registers search engines and a search processor as servlet-context attributes, running the same
 * setup from servlet init or as a context listener. Engine class names are split from one setting,
 * each is instantiated reflectively, and the adapters are stored in a map keyed by their label.
 */
package miravik.vc.servlet;

import miravik.i.SearchEngineAdapter;
import miravik.m.SearchProcessor;
import miravik.u.logger;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

public class Main extends org.aldan3.servlet.Main implements
		ServletContextListener {

	public static final String SEARCH_ENGINES_PROP = "SEARCH_ENGINES";
	public static final String SEARCH_PROCESSOR_PROP = "SEARCH_PROCESSOR";
	public static final String VERSION = "1.21";

	@SuppressWarnings("unchecked")
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Running the listener setup from init makes the attributes available even when this class
		// is registered only as a servlet.
		contextInitialized(new ServletContextEvent(config.getServletContext()));
	}

	public Main() {
	}

	public String getServletInfo() {
		return "Fine search servlet "
				+ VERSION
				+ ", copyright (c) 2008 Jane Sample, more info http://project.example/";
	}

	@Override
	public String getTemplateEngineAttributeName() {
		return super.getTemplateEngineAttributeName();
	}

	private static final long serialVersionUID = 579811217142698744L;

	@SuppressWarnings("unchecked")
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		logger.setServletContext(context);
		// a servlet property takes precedence over the context init parameter
		String searchEngines = getProperty(SEARCH_ENGINES_PROP);
		if (searchEngines == null)
			searchEngines = context.getInitParameter(SEARCH_ENGINES_PROP);
		if (searchEngines != null) {
			// For example, "a.X;b.Y:c.Z" yields three class names.
			String[] engines = searchEngines.split("[,;:]");
			Map<String, SearchEngineAdapter> se = new HashMap<String, SearchEngineAdapter>(
					engines.length);
			for (String ecls : engines) {
				try {
					SearchEngineAdapter sea = (SearchEngineAdapter) Class
							.forName(ecls).newInstance();
					// Adapters reporting the same label overwrite each other, so the one listed
					// last wins.
					se.put(sea.getLabel(), sea);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			context.setAttribute(SEARCH_ENGINES_PROP, se);
		}
		// The processor is stored even when no engines are configured.
		context.setAttribute(SEARCH_PROCESSOR_PROP, new SearchProcessor());
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
