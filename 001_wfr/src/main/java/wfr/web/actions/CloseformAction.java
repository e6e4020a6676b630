/*
 * Ends a form's server-side use: it removes the form's session attribute, closes its open result
 * set and drops its stored ordering. In development mode it also checks for a manager user,
 * reloads the form's definition and prints a success message.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class CloseformAction extends Action {
	private static final long serialVersionUID = -1479107723389719650L;

	protected void beforeExecute() throws Exception {
		// The response must not be cached, and output is written through the action's own writer.
		isCacheable = false;
		isInnerPrintWriter = true;
	}
	
	public CloseformAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) 
		throws Exception {
		super(request, response, context, false);
	}

	protected void execute() throws Exception {
		response.setHeader(a.a(""), a.a(""));
		response.setHeader(a.a(""), "");
		// The key is a fixed prefix plus the form code, so only this form's entry is removed.
		String sessionName = a.a("") + form;
		if (session.getAttribute(sessionName) != null)
			session.removeAttribute(sessionName);
		// Closing the result set and reloading the form both need a database connection, so they
		// are skipped when data is null.
		if (data != null) {
			WFRForm wfrForm = system.getForm(form, data.connection());
			data.closeFormResultSet(wfrForm, session);
		}
		// The order key combines the system code and the form code, so only this form's ordering
		// within this system is removed.
		if (htmlInterface.getOrders() != null && !htmlInterface.getOrders().isEmpty())
			htmlInterface.getOrders().remove(a.a("") + system.getCode() + form);
			
		if (htmlInterface.isDevelopmentMode() && data != null) {
			// checkManagerUser is called before reloadForm, and the message is printed only after
			// the reload returns.
			checkManagerUser();
			system.reloadForm(form, data.connection());
			out.println(a.a("") + Functions.stringToJs(resources
					.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM))
					+ a.a(""));		
		}
	}
}
