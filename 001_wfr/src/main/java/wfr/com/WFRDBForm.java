package wfr.com;

public class WFRDBForm extends WFRForm {
}
