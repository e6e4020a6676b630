/*
 * JSP tag that prepares an admin page. It binds the configuration to the current request, then
 * reuses or creates one admin interface object per HTTP session, puts it in page scope and, unless
 * told otherwise, checks that the user may see the page. On any failure it logs the error and
 * writes the stack trace inside a script block. It then either draws a logon screen (user not
 * logged in) or forwards elsewhere, and ends by skipping the rest of the page.
 */
package wfr.tags;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class JSPAdminControllerTag extends SimpleTagSupport
{	
    private static final Logger logger = Logger.getLogger(JSPAdminControllerTag.class);
    
    /**
     * Defaults to true, so pages that omit the attribute still get the access check; a null value
     * would fail when unboxed inside the try block and take the generic error path.
     */
    private Boolean requiresAuthentication = true;

    public void setRequiresAuthentication(Boolean requiresAuthentication)
    {
        this.requiresAuthentication = requiresAuthentication;
    }

    public Boolean getRequiresAuthentication()
    {
        return requiresAuthentication;
    }

    public void doTag() throws JspException, IOException
    {	
        PageContext pageContext = (PageContext)this.getJspContext();
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
        PrintWriter out = response.getWriter();
        Resources resources = Resources.getInstance(request);
        WFRConfig.setContext(pageContext.getServletContext(), request);
        HTMLAdminInterface ain = null;
        try
        {
            // The attribute name comes from a.a; the object is created lazily on a session's first
            // tagged page and reused afterwards.
            ain = (HTMLAdminInterface)request.getSession().getAttribute(a.a(""));
            if (ain == null)
            {   
                ain = new HTMLAdminInterface(resources);
                request.getSession().setAttribute(a.a(""), ain);
            }
            // Page scope lets the JSP body reach the same object without going through the
            // session.
            pageContext.setAttribute(a.a(""), ain);
            if (this.requiresAuthentication) ain.checkJSPAccess(pageContext.getOut());
        }
        catch (Exception ex)
        {   
            // The auth parameter becomes an empty string when absent, so logging and the logon
            // screen never receive null.
            String auth = request.getParameter(a.a(""));
            if (auth == null) auth = "";
            logger.error("SYSTEM", auth, ex);
            out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
            out.println(a.a(""));
            out.println(Functions.getStackTrace(ex, resources));
            out.println(a.a(""));
            out.println("</script>");
            try
            {
                // Rethrown to handle the exception by its type
                try
                {
                    // Rethrowing inside a nested try lets the catch clauses below pick the
                    // handling by the exception's runtime type.
                    throw ex;
                }
                catch (WFRUserNotLogged unl)
                {
                    logger.error("SYSTEM", auth, unl);
                    try
                    {
                        // The interface is still null when the session lookup or creation itself
                        // failed; no logon screen is drawn in that case.
                        if (ain != null) ain.designLogon(out, auth, unl);
                    }
                    catch (Exception uex)
                    {
                        logger.error("SYSTEM", auth, uex);
                    }
                }
                catch (Exception eex)
                {
                    // A ServletException from this forward is caught by the outer handler, and an
                    // IOException leaves doTag directly.
                    RequestDispatcher rd = request.getRequestDispatcher(a.a("") + Settings.PAGES_EXTENSION);
                    rd.forward(request, response);
                    logger.error("SYSTEM", auth, eex);
                }
            }
            catch (ServletException sex)
            {
                logger.error("SYSTEM", auth, sex);
            }
            // Both branches reach this point unless an IOException escapes first, so the container
            // stops evaluating the rest of the JSP.
            throw new SkipPageException();
        }
    }
}
