package wfr.rules;

public interface FlowDotNetInterface {
}
