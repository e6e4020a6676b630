package wfr.com;

public class WFRDigitalCapture {
}
