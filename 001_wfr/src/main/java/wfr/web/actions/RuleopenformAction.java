/*
 * Prints the command that opens a form, looking the form up by a request parameter through the
 * current data connection. Before execute runs, the action's form field is set from a trimmed
 * parameter, form authorization is enabled and external access is allowed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

public class RuleopenformAction extends Action {
	private static final long serialVersionUID = 8910709851616436439L;
	
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = true;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		// Trimmed, so surrounding spaces in the parameter do not change the form code.
		form = getTrimParameter(a.a(""));
	}
	
	public RuleopenformAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) 
		throws Exception {
		super(request, response, context);
	}

	protected void execute() throws Exception {
		out.println(HTMLForm.getFormOpenCommand(
			system.getForm(getParameter(a.a("")), data.connection()), null));		
	}
}
