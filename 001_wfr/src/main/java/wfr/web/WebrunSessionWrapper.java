/*
 * Provides an HttpSession whose only state is an id drawn from RandomGUID.newGUID() when the
 * object is built. Attributes and values are dropped on write and read back as null, and timing,
 * lifetime and context queries return zero, false or null.
 */
package wfr.web;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import wfr.util.RandomGUID;

public class WebrunSessionWrapper implements HttpSession {
	/**
	 * Assigned once at construction and never changed; getId returns it, and invalidate leaves it
	 * as it is.
	 */
	private String guid = RandomGUID.newGUID();
	
	public void setAttribute(String name, Object value) {
	}

	public void removeAttribute(String name) {
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public void putValue(String name, Object value) {
	}

	public Object getAttribute(String name) {
		return null;
	}

	public String[] getValueNames() {
		return null;
	}

	public Enumeration getAttributeNames() {
		return null;
	}

	public long getLastAccessedTime() {
		return 0;
	}

	public boolean isNew() {
		return false;
	}

	public void invalidate() {
	}

	public int getMaxInactiveInterval() {
		return 0;
	}

	public void removeValue(String name) {
	}

	public long getCreationTime() {
		return 0;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public String getId() {
		return guid;
	}

	public void setMaxInactiveInterval(int interval) {
	}

	public Object getValue(String name) {
		return null;
	}
}
