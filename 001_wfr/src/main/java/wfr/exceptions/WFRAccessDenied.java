/*
 * Passes its ExceptionMessage straight to WFRException and adds no behaviour.
 */
package wfr.exceptions;

public class WFRAccessDenied extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRAccessDenied(ExceptionMessage m) {
		super(m);
	}
}
