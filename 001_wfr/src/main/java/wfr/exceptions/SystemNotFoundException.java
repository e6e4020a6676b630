/*
 * A WFRException subtype that only passes its ExceptionMessage to the parent constructor.
 */
package wfr.exceptions;

public class SystemNotFoundException extends WFRException {

	private static final long serialVersionUID = 1L;

	public SystemNotFoundException(ExceptionMessage m) {
		super(m);
	}
}
