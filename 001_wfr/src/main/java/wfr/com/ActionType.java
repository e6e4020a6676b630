package wfr.com;

public enum ActionType {
	UNKNOW, CHANGE_VALUE, EXECUTE_RULE
}
