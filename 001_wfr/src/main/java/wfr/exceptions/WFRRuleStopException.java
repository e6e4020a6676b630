/*
 * Hands both the ExceptionMessage and the rule's text to WebrunException, adding no state.
 */
package wfr.exceptions;

/**
 * Thrown when a rule stops the execution on purpose, with its own message.
 */
public class WFRRuleStopException extends WebrunException {

	private static final long serialVersionUID = 1L;

	public WFRRuleStopException(ExceptionMessage m, String message) {
		super(m, message);
	}
}
