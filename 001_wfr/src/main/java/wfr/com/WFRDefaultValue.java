package wfr.com;

public class WFRDefaultValue {
}
