package wfr.com;

public class WFRTabableField {
}
