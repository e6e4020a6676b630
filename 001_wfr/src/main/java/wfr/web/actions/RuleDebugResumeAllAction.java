/*
 * Calls resumeAll on the running rule whose id comes from an integer request parameter, for
 * authenticated callers only; it prints nothing itself.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class RuleDebugResumeAllAction extends Action {
	private static final long serialVersionUID = 883141196636167080L;

	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isInnerPrintWriter = true;
	}
	
	public RuleDebugResumeAllAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) 
		throws Exception {
		super(request, response, context);
	}

	protected void execute() throws Exception {
		// The id selects the rule through the system's rule manager.
		int id = getIntegerParameter(a.a(""));
		system.getRuleManager().getRunningRule(id).resumeAll();
	}
}
