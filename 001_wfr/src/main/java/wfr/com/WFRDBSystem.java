package wfr.com;

public class WFRDBSystem extends WFRSystem {
}
