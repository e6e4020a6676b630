/*
 * Supplies an HttpServletRequest whose only live state is one WebrunSessionWrapper, created
 * together with the request object. getSession() and changeSessionId both read that shared
 * session, and getContentLengthLong delegates to getContentLength. Every other query returns null,
 * false or zero, and every setter, login or logout call returns without effect. Callers therefore
 * get a fixed session identity from it but no headers, parameters, attributes, cookies, body
 * streams or async support.
 */
package wfr.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

public class WebrunRequestWrapper implements HttpServletRequest {
	/**
	 * Created once per request wrapper, so every getSession() call on the same instance returns
	 * this object and its id stays fixed for the wrapper's lifetime.
	 */
	private WebrunSessionWrapper session = new WebrunSessionWrapper();	
	
	/**
	 * Returns null rather than an empty Enumeration, so a caller that iterates header names must
	 * check for null first; getHeaders, getParameterNames, getAttributeNames and getLocales behave
	 * the same way.
	 */
	public Enumeration getHeaderNames() {
		return null;
	}

	public boolean authenticate(HttpServletResponse response) throws IOException,
			ServletException {
		return false;
	}

	public Enumeration getLocales() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public AsyncContext getAsyncContext() {
		return null;
	}

	public Part getPart(String name) throws IOException, IllegalStateException,
			ServletException {
		return null;
	}

	public String getAuthType() {
		return null;
	}

	public void setCharacterEncoding(String env)
			throws UnsupportedEncodingException {
	}

	public Enumeration getParameterNames() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public long getDateHeader(String name) {
		return 0;
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		return null;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public Enumeration getAttributeNames() {
		return null;
	}

	public String getContentType() {
		return null;
	}

	public String getLocalAddr() {
		return null;
	}

	public int getLocalPort() {
		return 0;
	}

	public void logout() throws ServletException {
	}

	/**
	 * Returns null whatever the create flag is, unlike getSession() below, which returns the held
	 * session; callers that need the session must use the no-argument form.
	 */
	public HttpSession getSession(boolean create) {
		return null;
	}

	public String getRealPath(String path) {
		return null;
	}

	public Enumeration getHeaders(String name) {
		return null;
	}

	public void removeAttribute(String name) {
	}

	public String getServerName() {
		return null;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public String getRemoteAddr() {
		return null;
	}

	public String getPathInfo() {
		return null;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public int getIntHeader(String name) {
		return 0;
	}

	public String getRemoteHost() {
		return null;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public Collection<Part> getParts() throws IOException,
			IllegalStateException, ServletException {
		return null;
	}

	/**
	 * The value is discarded, so a later getAttribute with the same name still returns null.
	 */
	public void setAttribute(String name, Object value) {
	}

	public String getCharacterEncoding() {
		return null;
	}

	public int getRemotePort() {
		return 0;
	}

	public String getQueryString() {
		return null;
	}

	public String getContextPath() {
		return null;
	}

	public String getProtocol() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getMethod() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public String getRemoteUser() {
		return null;
	}

	/**
	 * No parameters are held: this method, getParameterValues and getParameterMap return null for
	 * any name.
	 */
	public String getParameter(String name) {
		return null;
	}

	public String getScheme() {
		return null;
	}

	/**
	 * Neither a stream nor a reader is provided, and getContentLength reports 0, so there is no
	 * body to read.
	 */
	public ServletInputStream getInputStream() throws IOException {
		return null;
	}

	public int getContentLength() {
		return 0;
	}

	public Locale getLocale() {
		return null;
	}

	public String getLocalName() {
		return null;
	}

	public void login(String username, String password) throws ServletException {
	}

	public String getServletPath() {
		return null;
	}

	public StringBuffer getRequestURL() {
		return null;
	}

	public BufferedReader getReader() throws IOException {
		return null;
	}

	public Object getAttribute(String name) {
		return null;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public DispatcherType getDispatcherType() {
		return null;
	}

	public String getHeader(String name) {
		return null;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public int getServerPort() {
		return 0;
	}

	public String getRequestURI() {
		return null;
	}

	public boolean isSecure() {
		return false;
	}

	/**
	 * Never null, and the same instance on every call.
	 */
	public HttpSession getSession() {
		return session;
	}

	public Principal getUserPrincipal() {
		return null;
	}
	
	public Map getParameterMap() {
		return null;
	}

	public String[] getParameterValues(String name) {
		return null;
	}

	public AsyncContext startAsync() {
		return null;
	}

	/**
	 * Widens getContentLength, so the result is 0.
	 */
	public long getContentLengthLong() {
		return getContentLength();
	}

	/**
	 * Issues no new id: it returns the session's existing id, so the value is identical before and
	 * after the call.
	 */
	public String changeSessionId() {
		return session.getId();
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		return null;
	}
}
