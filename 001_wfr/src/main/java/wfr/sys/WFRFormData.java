package wfr.sys;

public class WFRFormData {
}
