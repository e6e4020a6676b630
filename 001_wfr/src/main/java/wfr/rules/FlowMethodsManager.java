package wfr.rules;

public class FlowMethodsManager {
}
