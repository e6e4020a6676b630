/*
 * Runs the request-level controller for a JSP page from its opening tag: it sets the response
 * content type, copies the tag's nine boolean attributes onto a new JspAction and calls doAction.
 * When that completes, the page body is included directly; when any step throws,
 * Controller.handleException receives the request, response, action and exception, and the body is
 * skipped. The flags are read only in doStartTag, so the attribute setters must have run before
 * it.
 */
package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import unnamed.a;

import wfr.util.Settings;
import wfr.web.Controller;
import wfr.web.actions.JspAction;

public class JSPControllerTag extends BodyTagSupport {
  private static final long serialVersionUID = 6400667157861808478L;
  /**
   * Built once when the class loads, so a later change to Settings.CHARSET does not reach this
   * value.
   */
  private static final String CONTENT_TYPE = a.a("") + Settings.CHARSET;
  /**
   * These are the defaults passed to JspAction when the page leaves an attribute unset: cacheable
   * and load-time display are on, and every other flag is off.
   */
  protected boolean isCacheable = true;
  protected boolean isInnerPrintWriter = false;
  protected boolean requiresAuthentication = false;
  protected boolean requiresManagerUser = false;
  protected boolean showLoadTime = true;
  protected boolean allowsExternalAccess = false;
  protected boolean checkFormAuthorization = false;
  protected boolean checkRuleAuthorization = false;
  protected boolean checkReportAuthorization = false;

  public JSPControllerTag() {
    super();
  }

  public void setCacheable(boolean isCacheable) {
    this.isCacheable = isCacheable;
  }

  public boolean isCacheable() {
    return this.isCacheable;
  }

  public void setInnerPrintWriter(boolean isInnerPrintWriter) {
    this.isInnerPrintWriter = isInnerPrintWriter;
  }

  public boolean isInnerPrintWriter() {
    return this.isInnerPrintWriter;
  }

  public void setRequiresAuthentication(boolean requiresAuthentication) {
    this.requiresAuthentication = requiresAuthentication;
  }

  public boolean isRequiresAuthentication() {
    return this.requiresAuthentication;
  }

  public void setRequiresManagerUser(boolean requiresManagerUser) {
    this.requiresManagerUser = requiresManagerUser;
  }

  public boolean isRequiresManagerUser() {
    return this.requiresManagerUser;
  }

  public void setShowLoadTime(boolean showLoadTime) {
    this.showLoadTime = showLoadTime;
  }

  public boolean isShowLoadTime() {
    return this.showLoadTime;
  }

  public void setAllowsExternalAccess(boolean allowsExternalAccess) {
    this.allowsExternalAccess = allowsExternalAccess;
  }

  public boolean isAllowsExternalAccess() {
    return this.allowsExternalAccess;
  }

  public void setCheckFormAuthorization(boolean checkFormAuthorization) {
    this.checkFormAuthorization = checkFormAuthorization;
  }

  public boolean isCheckFormAuthorization() {
    return this.checkFormAuthorization;
  }

  public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
    this.checkRuleAuthorization = checkRuleAuthorization;
  }

  public boolean isCheckRuleAuthorization() {
    return this.checkRuleAuthorization;
  }

  public void setCheckReportAuthorization(boolean checkReportAuthorization) {
    this.checkReportAuthorization = checkReportAuthorization;
  }

  public boolean isCheckReportAuthorization() {
    return this.checkReportAuthorization;
  }

  @Override
  public int doStartTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
    // Set before the action is created, so the content type is in place before the action or the
    // exception handler writes anything.
    response.setContentType(CONTENT_TYPE);
    // Declared outside the try so the catch can hand it to the handler; it stays null if the
    // JspAction constructor itself throws.
    JspAction jspAction = null;

    try {
      jspAction = new JspAction(request, response, pageContext.getServletContext());
      // Every flag is copied before doAction is called, so the action runs with this page's
      // settings.
      jspAction.setCacheable(this.isCacheable);
      jspAction.setRequiresAuthentication(this.requiresAuthentication);
      jspAction.setInnerPrintWriter(this.isInnerPrintWriter);
      jspAction.setRequiresManagerUser(this.requiresManagerUser);
      jspAction.setShowLoadTime(this.showLoadTime);
      jspAction.setAllowsExternalAccess(this.allowsExternalAccess);
      jspAction.setCheckFormAuthorization(this.checkFormAuthorization);
      jspAction.setCheckRuleAuthorization(this.checkRuleAuthorization);
      jspAction.setCheckReportAuthorization(this.checkReportAuthorization);
      jspAction.doAction();
      // EVAL_BODY_INCLUDE writes the body straight to the current output without buffering it in a
      // BodyContent.
      return EVAL_BODY_INCLUDE;
    } catch (Exception e) {
      // If the handler itself fails, its exception, not the original one, is wrapped in a
      // JspException for the container.
      try {
        Controller.handleException(request, response, jspAction, e);
      } catch (Exception e2) {
        throw new JspException(e2);
      }

      // This is reached only when the handler returned normally, and the page body is not
      // evaluated.
      return SKIP_BODY;
    }
  }

  @Override
  public void doInitBody() throws JspException {
  }
}
