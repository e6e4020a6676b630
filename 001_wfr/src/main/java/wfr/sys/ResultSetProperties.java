package wfr.sys;

public class ResultSetProperties {
}
