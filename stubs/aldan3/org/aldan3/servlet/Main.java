/*
 * Stand-in for the org.aldan3 front controller servlet (the framework is served by no registry
 * here): only the members that miravik.vc.servlet.Main and the pages call, written from those
 * callers. The views are rendered by FreeMarker.
 */
package org.aldan3.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * Routes /&lt;page&gt; to a new object of the class &lt;PAGE_PACKAGE&gt;.&lt;page&gt;. GET renders
 * the page view with its model, POST runs its control, and the parameter call=&lt;Name&gt; runs
 * process&lt;Name&gt;Call().
 */
public class Main extends HttpServlet {
	public static final String PAGE_PACKAGE = "PAGE_PACKAGE";
	public static final String CALL = "call";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Configuration templates = new Configuration(Configuration.VERSION_2_3_34);
		templates.setServletContextForTemplateLoading(config.getServletContext(), "/WEB-INF/views");
		templates.setDefaultEncoding("UTF-8");
		config.getServletContext().setAttribute(getTemplateEngineAttributeName(), templates);
	}

	/** The servlet context attribute that holds the template engine. */
	public String getTemplateEngineAttributeName() {
		return "TemplateEngine";
	}

	/** A servlet init parameter. */
	public String getProperty(String name) {
		return getInitParameter(name);
	}

	/** A servlet context attribute. */
	public Object getAttribute(String name) {
		return getServletContext().getAttribute(name);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		BasePageService page;
		try {
			page = (BasePageService) Class.forName(getProperty(PAGE_PACKAGE) + "." + req.getPathInfo().substring(1))
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		page.frontController = this;
		page.req = req;
		page.resp = resp;
		if (!page.isPublic()) {
			if (page.getUnauthorizedPage() != null)
				resp.sendRedirect(page.getUnauthorizedPage());
			else
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		try {
			String call = req.getParameter(CALL);
			Object model;
			String view;
			if (call != null) {
				model = page.getClass().getMethod("process" + call + "Call").invoke(page);
				if (!(model instanceof Map)) {
					resp.setContentType("text/html;charset=UTF-8");
					if (model != null)
						resp.getWriter().write(model.toString());
					return;
				}
				view = (String) page.getClass().getMethod("get" + call + "ViewName").invoke(page);
			} else if ("POST".equals(req.getMethod())) {
				model = page.doControl();
				if (model == null && page.getSubmitPage() != null) {
					resp.sendRedirect(page.getSubmitPage());
					return;
				}
				if (model == null)
					model = page.getModel();
				view = page.getViewName();
			} else {
				model = page.getModel();
				view = page.getViewName();
			}
			render(page, view, (Map<String, Object>) model);
		} catch (ReflectiveOperationException | TemplateException e) {
			throw new ServletException(e);
		}
	}

	/** A view that begins with / is forwarded to the container, with the model as request attributes. */
	protected void render(BasePageService page, String view, Map<String, Object> model)
			throws ServletException, IOException, TemplateException {
		if (view.startsWith("/")) {
			for (Map.Entry<String, Object> e : model.entrySet())
				page.req.setAttribute(e.getKey(), e.getValue());
			page.req.getRequestDispatcher(view).forward(page.req, page.resp);
			return;
		}
		if (page.useLabels())
			model.put("label", page.getResource());
		Configuration templates = (Configuration) getAttribute(getTemplateEngineAttributeName());
		model.put("statics", ((BeansWrapper) templates.getObjectWrapper()).getStaticModels());
		page.resp.setContentType((view.endsWith(".json") ? "application/json" : "text/html") + ";charset=UTF-8");
		templates.getTemplate(view).process(model, page.resp.getWriter());
	}
}
