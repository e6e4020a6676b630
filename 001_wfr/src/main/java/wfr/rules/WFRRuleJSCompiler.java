package wfr.rules;

public class WFRRuleJSCompiler {
}
