/*
 * Wraps an ExceptionMessage and an entity; the cast makes overload resolution pick an Object
 * parameter.
 */
package wfr.exceptions;

public class WFRSystemExpired extends WFRException {

	private static final long serialVersionUID = 1L;

	public WFRSystemExpired(ExceptionMessage m, String entity) {
		super(m, (Object) entity);
	}
}
