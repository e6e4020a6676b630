package wfr.rules;

public class WFRRuleJSSystemManager {
}
