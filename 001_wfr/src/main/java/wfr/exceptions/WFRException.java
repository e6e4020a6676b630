/*
 * WebrunException subtype with no state of its own: every constructor forwards its arguments
 * unchanged to the matching WebrunException constructor, so message, parameter and cause handling
 * all come from the superclass.
 */
package wfr.exceptions;

public class WFRException extends WebrunException {

	private static final long serialVersionUID = 633493873649024409L;

	public WFRException(ExceptionMessage m) {
		super(m);
	}

	public WFRException(ExceptionMessage m, Object... parameters) {
		super(m, parameters);
	}

	public WFRException(Throwable cause, ExceptionMessage m) {
		super(cause, m);
	}

	public WFRException(Throwable cause) {
		super(cause);
	}

	public WFRException(Throwable cause, ExceptionMessage m,
			Object... parameters) {
		super(cause, m, parameters);
	}

	public WFRException(ExceptionMessage m, ExceptionMessage... newMessages) {
		super(m, newMessages);
	}

	public WFRException(Throwable cause, ExceptionMessage m,
			ExceptionMessage... newMessages) {
		super(cause, m, newMessages);
	}

}
