package wfr.com;

public class FlowJobTaskController extends java.util.TimerTask {
}
