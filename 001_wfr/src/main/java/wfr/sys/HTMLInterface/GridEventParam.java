package wfr.sys.HTMLInterface;

public enum GridEventParam {
	PRIMARY_KEY_LIST, QUERY_VALUES_LIST
}
