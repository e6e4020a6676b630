/*
 * Its execute is empty, so running it performs only what Action does around execute and writes
 * nothing of its own; the constructor just passes request, response and context on. Controller
 * also takes this class's package as the package of all actions.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * The action of a JSP page (JSPControllerTag): the checks of Action with the flags the tag sets,
 * after which the page writes its own body. It keeps Action's beforeExecute, so that the tag's
 * flags stand.
 */
public class JspAction extends Action {
	private static final long serialVersionUID = 1L;

	public JspAction(HttpServletRequest request, HttpServletResponse response, ServletContext context)
		throws Exception {
		super(request, response, context);
	}

	protected void execute() throws Exception {
	}
}
