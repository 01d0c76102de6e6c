/*
 * Stand-in for the org.aldan3 page service (the framework is served by no registry here):
 * only the members that the miravik pages call or override, written from those callers.
 */
package org.aldan3.servlet;

import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One page of the application: a new object serves each request that {@link Main} routes to it.
 */
public abstract class BasePageService {
	protected Main frontController;
	protected HttpServletRequest req;
	protected HttpServletResponse resp;

	/** The model of the page view, rendered on GET. */
	protected abstract Map getModel();

	/** Handles a POST; null with a submit page redirects there, a map is rendered with the view. */
	protected abstract Map doControl();

	protected abstract String getViewName();

	protected abstract String getSubmitPage();

	/** Where a request to a page that is not public is sent; null answers 403. */
	protected abstract String getUnauthorizedPage();

	public abstract boolean isPublic();

	/** The message bundle, also given to the view as label when {@link #useLabels()}. */
	protected abstract ResourceBundle getResource();

	protected boolean useLabels() {
		return true;
	}

	/** The index-th value of a repeated parameter, or def where there is none or it was sent empty. */
	public String getStringParameterValue(String name, String def, int index) {
		String[] values = req.getParameterValues(name);
		return values == null || index >= values.length || values[index].isEmpty() ? def : values[index];
	}

	public int getIntParameterValue(String name, int def, int index) {
		try {
			return Integer.parseInt(getStringParameterValue(name, null, index).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String getHeader(String name) {
		return req.getHeader(name);
	}
}
