/*
 * Every request builds a fresh action by reflection from its path and runs doAction; any
 * exception, including one raised inside the action's constructor, goes to handleException. Errors
 * are written to the action's own writer when it has one, otherwise to the response's writer. The
 * package of JspAction is where every action class is looked up, so moving that class moves the
 * lookup.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.web.actions.JspAction;

/**
 * The servlet of the actions: the last part of the request's path, less its extension and with its
 * first letter in upper case, names the class &lt;Name&gt;Action of the package wfr.web.actions
 * (closeform.do runs CloseformAction, treeViewLoad.do runs TreeViewLoadAction).
 */
public class Controller extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Controller.class);

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Set before the action runs, so it covers everything the action writes.
		response.setContentType(a.a("") + Settings.CHARSET);
		Action action = null;
		try {
			// Under a path-wildcard mapping the name is in getPathInfo; under an extension mapping
			// only the servlet path is set. E.g. /app/closeform.do leaves closeform after the last
			// slash.
			String name = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
			name = name.substring(name.lastIndexOf('/') + 1);
			// Everything from the first dot on is dropped, so a.b.do gives a.
			if (name.indexOf('.') != -1)
				name = name.substring(0, name.indexOf('.'));
			// An empty name makes charAt throw and an unknown name makes Class.forName throw, both
			// reaching handleException with action still null; asSubclass rejects a class that is
			// not an Action.
			Class<? extends Action> type = Class.forName(JspAction.class.getPackage().getName() + '.'
					+ Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Action").asSubclass(Action.class);
			// The action class needs a public constructor taking exactly these three parameter
			// types.
			action = type.getConstructor(HttpServletRequest.class, HttpServletResponse.class, ServletContext.class)
					.newInstance(request, response, getServletContext());
			action.doAction();
		} catch (Exception e) {
			// Exceptions thrown by the action's constructor arrive wrapped in
			// InvocationTargetException, so the cause is reported; a cause that is an Error rather
			// than an Exception falls back to the wrapper.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			try {
				handleException(request, response, action, cause instanceof Exception ? (Exception) cause : e);
			} catch (Exception e2) {
				// A failure while reporting reaches the container as a ServletException.
				throw new ServletException(e2);
			}
		}
	}

	/**
	 * Shows the exception of an action (or of a page's JspAction, which may be null when it could
	 * not be made): the logon page when no user is logged on, else the error.
	 */
	public static void handleException(HttpServletRequest request, HttpServletResponse response, Action action,
			Exception e) throws Exception {
		HTMLInterface htmlInterface = action != null ? action.getHtmlInterface() : null;
		Resources resources = htmlInterface != null ? htmlInterface.getResources() : Resources.getInstance(request);
		PrintWriter out = action != null && action.getOut() != null ? action.getOut() : response.getWriter();
		logger.error("SYSTEM", "", e);
		// A not-logged-on error shows the logon page only when an interface is available;
		// otherwise it is formatted like any other exception.
		if (e instanceof WFRUserNotLogged && htmlInterface != null) {
			htmlInterface.designLogon(out, request, (WFRUserNotLogged) e, resources);
		} else {
			Functions.formatFinalException(e, out, response, resources);
		}
	}
}
