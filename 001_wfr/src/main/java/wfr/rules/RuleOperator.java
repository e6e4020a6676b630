package wfr.rules;

public class RuleOperator {
}
