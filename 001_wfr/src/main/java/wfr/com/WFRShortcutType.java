/*
 * getFunction returns the constant's name exactly as declared, upper-case, so FORMULARIO yields
 * FORMULARIO.
 */
package wfr.com;

/**
 * What a desktop shortcut opens: the system itself, a form or a report (WFRShortcut.getLinkByForm,
 * getLinkByReport). The page function that opens it is named after the constant.
 */
public enum WFRShortcutType {
	SISTEMA, FORMULARIO, RELATORIO;

	public String getFunction() {
		return name();
	}
}
