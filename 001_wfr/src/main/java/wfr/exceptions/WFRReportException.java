/*
 * Exception for report failures, built from an ExceptionMessage plus optional message text or
 * extra arguments, or by wrapping a cause; each constructor passes its arguments to
 * WebrunException.
 */
package wfr.exceptions;

public class WFRReportException extends WebrunException {

	private static final long serialVersionUID = -8619623284983010893L;

	public WFRReportException(ExceptionMessage e, String message) {
		super(e, message);
	}

	public WFRReportException(ExceptionMessage e) {
		super(e);
	}

	public WFRReportException(ExceptionMessage e, Object... args) {
		super(e, args);
	}
	
	public WFRReportException(Throwable e) {
		super(e);
	}
}
