/*
 * Forms the base for servlet actions that answer one HTTP request. The constructor binds the
 * request, response and session and finds or creates the HTMLInterface kept in the session for the
 * requested system, taking system, data and resources from it. doAction then runs a fixed
 * sequence: the beforeExecute hook, output and cache setup, authentication, authorization and
 * manager checks, then the subclass's execute and the afterExecute hook. Subclasses tune that
 * sequence through protected flags such as requiresAuthentication, checkFormAuthorization or
 * outputType, which must be set before doAction runs.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class Action implements Serializable {
	private static final long serialVersionUID = -5230064406637868652L;

	/**
	 * PRINT_WRITER and OUTPUT_STREAM select outputType, while GET_METHOD and POST_METHOD select
	 * methodType, so the shared value 1 means different things in each field.
	 */
	public static final int PRINT_WRITER = 0;
	public static final int OUTPUT_STREAM = 1;
	public static final int GET_METHOD = 2;
	public static final int POST_METHOD = 1;

	protected HTMLInterface htmlInterface;
	protected ServletContext servletContext;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/**
	 * Starts as GET_METHOD; the constructor switches it to POST_METHOD when the request method
	 * matches the compared literal, and searchURLMethodType can override it from a parameter.
	 */
	protected int methodType = GET_METHOD;
	protected String dataConnection;
	protected String form;
	protected WFRSystem system;
	protected boolean isCacheable = true;
	protected WFRData data;
	protected OutputStream outputStream;
	/**
	 * defineOutput sets only one of out and outputStream, depending on outputType; the other stays
	 * null.
	 */
	protected PrintWriter out;
	protected HttpSession session;
	protected boolean requiresAuthentication = false;
	protected int outputType = PRINT_WRITER;
	protected boolean isInnerPrintWriter = false;
	protected boolean requiresManagerUser = false;
	protected boolean showLoadTime = true;
	protected boolean allowsExternalAccess = false;
	protected boolean checkFormAuthorization = false;
	protected boolean checkRuleAuthorization = false;
	protected boolean checkReportAuthorization = false;
	
	protected Resources resources;

	/**
	 * With createNewInterface false, a missing interface or one without a system throws
	 * ERROR_SYSTEM_NOT_LOADED instead of building a new one.
	 */
	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, boolean createNewInterface) throws Exception {
		super();
		
		this.request = request;
		this.response = response;
		// The runtime's helpers read the request of the page or action from these
		HTMLInterface.CURRENT_REQUEST.set(request);
		HTMLInterface.CURRENT_RESPONSE.set(response);
		// getSession creates a session when none exists, so every action has one.
		this.session = request.getSession();
		this.servletContext = servletContext;
		
		this.form = this.getParameter(a.a(""));
		this.dataConnection = this.getParameter(a.a(""));
		String dataSystem = this.getParameter(a.a(""));
		
		// The session key is a fixed prefix plus the dataSystem parameter, so each system keeps
		// its own interface within one session.
		htmlInterface = (HTMLInterface) request.getSession().getAttribute(a.a("")+dataSystem);
		if (htmlInterface == null || htmlInterface.getSystem() == null) {
			if (!createNewInterface)
				throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
			htmlInterface = HTMLInterface.getInstance(request);
			htmlInterface.setRemoteAddress(request.getRemoteAddr());
			htmlInterface.setRemoteHost(request.getRemoteHost());
		}
		// A closed system has its session entry removed before the exception, so the next request
		// finds no interface and builds a fresh one.
		if (htmlInterface.getSystem().isClosed()) {
			request.getSession().removeAttribute(a.a("")+dataSystem);
			throw new WFRException(ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}
		// Publishes the interface as a request attribute so code that holds only the request can
		// reach it.
		request.setAttribute(a.a(""), htmlInterface);
		this.system = htmlInterface.getSystem();
		this.data = htmlInterface.getData();
		this.resources = htmlInterface.getResources();

		if (request.getMethod().equals(a.a("")))
			methodType = POST_METHOD;
	}

	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		this(request, response, servletContext, true);
	}

	/**
	 * Never returns null: a missing parameter becomes "". The value passes through
	 * Functions.fromISOtoBASE, except when the configured charset matches the compared literal and
	 * the request's flag parameter reads as true.
	 */
	protected String getParameter(String name) {
		String res = request.getParameter(name);
		boolean encodeParam = Functions.stringToBoolean(request.getParameter(a.a("")));

		if (Settings.CHARSET.equalsIgnoreCase("")) {
			if (!encodeParam) {
				res = Functions.fromISOtoBASE(res);
			}
		} else {
			res  = Functions.fromISOtoBASE(res);
		}
		return(res != null ? res : ""); //$NON-NLS-1$
	}

	/**
	 * A blank or whitespace-only value gives 0; otherwise the trimmed text is parsed, so " 4.5 "
	 * gives 4.5 and non-numeric text throws NumberFormatException.
	 */
	protected double getDoubleParameter(String name) {
		String s = getParameter(name);
		if (s != null && s.trim().length() != 0)
			return Double.parseDouble(s.trim());
		else
			return 0;
	}

	protected float getFloatParameter(String name) {
		String s = getParameter(name);
		if (s != null && s.trim().length() != 0)
			return Float.parseFloat(s.trim());
		else
			return 0;
	}

	/**
	 * Follows the same rule as getDoubleParameter: "12" gives 12, while "1.5" throws
	 * NumberFormatException.
	 */
	protected int getIntegerParameter(String name) {
		String s = getParameter(name);
		if (s != null && s.trim().length() != 0)
			return Integer.parseInt(s.trim());
		else
			return 0;
	}
	
	protected boolean getBooleanParameter(String name) {
		String s = getParameter(name);
		return Functions.stringToBoolean(s);
	}

	/**
	 * Never null, since getParameter returns "" for a missing parameter.
	 */
	protected String getTrimParameter(String name) {
		return getParameter(name).trim();
	}

	/**
	 * Only non-cacheable actions get these headers; setDateHeader with 0 sends the epoch date.
	 */
	protected void defineCache() {
		if (!isCacheable) {
			response.setHeader(a.a(""), a.a(""));
			response.setHeader(a.a(""), a.a(""));
			response.setDateHeader(a.a(""), 0);
		}
	}

	/**
	 * Must run before checkAuthorization, which passes out to logonSys. A servlet response allows
	 * only one of getWriter and getOutputStream, so one output is taken, and outputType values
	 * other than the two constants take neither.
	 */
	protected void defineOutput() throws Exception {
		switch (outputType) {
		case PRINT_WRITER:
			if (isInnerPrintWriter)
				out = new InnerPrintWriter(response.getWriter());
			else
				out = response.getWriter();
			break;
		case OUTPUT_STREAM:
			outputStream = response.getOutputStream();
			break;
		}
	}

	protected void checkAuthentication() throws Exception {
		if (requiresAuthentication) {
			htmlInterface.checkAccess(true);
		}
	}

	/**
	 * Runs in this order: an automatic logon and rule run when a parameter is empty and nobody is
	 * logged on; a second logon with fixed literals when no data exists and the system property
	 * matches; then form, rule and report checks when their flags are set; then anonymous access.
	 * data is read again at the end so it reflects any logon done above.
	 */
	protected void checkAuthorization() throws Exception {
		try {
			if ("".equals(this.getParameter(a.a(""))) && !htmlInterface.isAuthenticated()) {
				htmlInterface.logonSys(out, this.getParameter(a.a("")),
						this.getParameter(a.a("")), this.dataConnection,
						request, response, true, false);
				htmlInterface.executeRule(htmlInterface.getSystem(),
						a.a(""), new WFRFormData(), out, request, response, true);
			}
		} catch (WFRUserNotLogged e) {
			throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
		}
		if (htmlInterface.getData() == null &&
			system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))) { //$NON-NLS-1$
			htmlInterface.logonSys(out,
					a.a(""), a.a(""), null,
					request, response, false, false);
		}

		if (checkFormAuthorization) {
			// The entity name is the form name up to its first underscore, so "Orders_list" gives
			// "Orders"; a name without an underscore is used whole.
			String entityName = form;
			int pos = entityName.indexOf('_');
			if (pos != -1)
				entityName = entityName.substring(0, pos);
			htmlInterface.checkFormAuthorization(entityName);
		}

		if (checkRuleAuthorization) {
			// The rule name falls back through three parameters in order; if all are empty, "" is
			// passed to checkRuleAuthorization.
			String ruleName = this.getParameter(a.a(""));
			if (ruleName.length() == 0)
				ruleName = this.getParameter(a.a(""));
			if (ruleName.length() == 0)
				ruleName = this.getParameter(a.a(""));
			htmlInterface.checkRuleAuthorization(ruleName, form);
		}
		
		if (checkReportAuthorization) {
			htmlInterface.checkReportAuthorization(this.getParameter(a.a("")));
		}

		// Only actions that allow external access and have no authenticated user take the
		// anonymous path.
		if (allowsExternalAccess && !htmlInterface.isAuthenticated())
			allowsAnonymousAccess();
		
		data = htmlInterface.getData();
	}
	
	/**
	 * Aligns the session timeout with the interface's session time, connects to dataConnection and
	 * marks the request with an attribute set to true.
	 */
	protected void allowsAnonymousAccess() throws Exception {
		if (session.getMaxInactiveInterval() != htmlInterface.getSessionTime())
			session.setMaxInactiveInterval(htmlInterface.getSessionTime());
		this.htmlInterface.connect(dataConnection);
		request.setAttribute(a.a(""), true); 
	}

	/**
	 * Skipped unless requiresManagerUser is set; otherwise a non-manager gets WFRAccessDenied from
	 * checkManager.
	 */
	protected void checkManagerUser() throws WFRAccessDenied {
		if (requiresManagerUser)
			checkManager();
	}

	/**
	 * Only a numeric parameter equal to GET_METHOD or POST_METHOD changes methodType: "2" selects
	 * GET, while "5" or "abc" leave it unchanged.
	 */
	protected void searchURLMethodType() {
		String mtd = getParameter(a.a(""));
		if (Functions.isNumeric(mtd)) {
			int i = Integer.parseInt(mtd.trim());
			if (i == GET_METHOD || i == POST_METHOD)
				methodType = i;
		}
	}

	protected void checkManager() throws WFRAccessDenied {
		if (!htmlInterface.isManager())
			throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
	}

	protected void forward(String to) throws ServletException, IOException {
		RequestDispatcher rd = request.getRequestDispatcher(to);
		rd.forward(request, response);
	}

	protected void sendRedirect(String redirectURL) throws IOException {
		response.sendRedirect(redirectURL);
	}


	/**
	 * Writes a fixed block of literal lines, opened and closed by empty lines, to the writer the
	 * caller passes in.
	 */
	protected void reloadParent(PrintWriter out) {
		out.println(""); //$NON-NLS-1$
		out.println(a.a("")); //$NON-NLS-1$
		out.println(a.a("")); //$NON-NLS-1$
		out.println(a.a("")); //$NON-NLS-1$
		out.println(""); //$NON-NLS-1$
	}

	protected void reloadParentOpener(PrintWriter out) {
		reloadParentOpener(out, true);
	}

	/**
	 * With winClose true, one extra line goes before the closing literal; the one-argument form
	 * always passes true.
	 */
	protected void reloadParentOpener(PrintWriter out, boolean winClose) {
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		if (winClose)
			out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Empty hook that runs before defineOutput and every check, so neither output exists yet
	 * unless a setter supplied one.
	 */
	protected void beforeExecute() throws Exception {
	}

	/**
	 * Subclasses put the action's work here; it runs only after every step of _beforeExecute has
	 * passed.
	 */
	protected abstract void execute() throws Exception;

	protected void afterExecute() throws Exception {
	}

	public int getMethodType() {
		return methodType;
	}

	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}

	/**
	 * True for GET_METHOD, or when the checked parameter reads "true" in any letter case;
	 * Boolean.parseBoolean treats every other value as false.
	 */
	protected boolean isGetMethod() {
		boolean optFormaValida = false;
		if (this.getParameter(a.a("")) != null)
			optFormaValida = Boolean.parseBoolean(this.getParameter(a.a("")));
		return (methodType == GET_METHOD || optFormaValida);
	}

	protected boolean isPostMethod() {
		return (methodType == POST_METHOD);
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	/**
	 * Replaces only this field: system, data and resources keep the values taken from the previous
	 * interface.
	 */
	public void setHtmlInterface(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}

	public int getOutputType() {
		return outputType;
	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public WFRData getData() {
		return data;
	}

	public void setData(WFRData data) {
		this.data = data;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public PrintWriter getOut() {
		return out;
	}

	public void setOut(PrintWriter out) {
		this.out = out;
	}

	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresAuthentication(boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}

	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}

	public void setInnerPrintWriter(boolean isInnerPrintWriter) {
		this.isInnerPrintWriter = isInnerPrintWriter;
	}

	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;
	}
	
	public WFRSystem getSystem() {
		return system;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public boolean isShowLoadTime() {
		return showLoadTime;
	}

	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	public void setAllowsExternalAccess(boolean allowsExternalAccess) {
		this.allowsExternalAccess = allowsExternalAccess;
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	public boolean isCheckFormAuthorization() {
		return checkFormAuthorization;
	}

	public void setCheckFormAuthorization(boolean checkAuthorization) {
		this.checkFormAuthorization = checkAuthorization;
	}

	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}
	
	public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
		this.checkRuleAuthorization = checkRuleAuthorization;
	}

	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}

	public boolean isCheckRuleAuthorization() {
		return checkRuleAuthorization;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getForm() {
		return form;
	}

	/**
	 * The order matters: output exists before authorization writes through out, authentication
	 * precedes the authorization and manager checks, and any exception stops the sequence before
	 * execute.
	 */
	private void _beforeExecute() throws Exception {
		defineOutput();
		defineCache();
		checkAuthentication();
		checkAuthorization();
		checkManagerUser();
	}

	/**
	 * An exception from a hook or check propagates and skips execute and afterExecute;
	 * afterExecute also does not run when execute throws.
	 */
	public void doAction() throws Exception {
		beforeExecute();
		_beforeExecute();
		long init = 0;
		if (showLoadTime)
			init = System.currentTimeMillis();
		execute();
		afterExecute();
	}
}
