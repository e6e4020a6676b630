package wfr.com;

public enum WFRShortcutType {
	SISTEMA
}
