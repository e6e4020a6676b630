package wfr.rules;

public class RulesClassLoader {
}
