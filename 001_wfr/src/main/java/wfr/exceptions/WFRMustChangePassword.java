/*
 * A WFRException subtype built only from an ExceptionMessage, with no extra state.
 */
package wfr.exceptions;

public class WFRMustChangePassword extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRMustChangePassword(ExceptionMessage m) {
		super(m);
	}
}
