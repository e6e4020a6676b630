package wfr.com;

public class WFRXMLForm extends WFRForm {
}
