package wfr.com;

public class WFRTabable {
}
