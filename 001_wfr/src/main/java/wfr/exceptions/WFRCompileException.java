/*
 * Compile-time variant of WFRException whose constructors pass their message, parameters, cause or
 * extra messages unchanged to the matching WFRException constructor, adding no state or behavior.
 */
package wfr.exceptions;

public class WFRCompileException extends WFRException {

	private static final long serialVersionUID = 633493873649024409L;

	public WFRCompileException(ExceptionMessage m) {
		super(m);
	}

	public WFRCompileException(ExceptionMessage m, Object... parameters) {
		super(m, parameters);
	}

	public WFRCompileException(Throwable cause, ExceptionMessage m) {
		super(cause, m);
	}

	public WFRCompileException(Throwable cause) {
		super(cause);
	}

	public WFRCompileException(Throwable cause, ExceptionMessage m,
			Object... parameters) {
		super(cause, m, parameters);
	}

	public WFRCompileException(ExceptionMessage m, ExceptionMessage... newMessages) {
		super(m, newMessages);
	}

}
