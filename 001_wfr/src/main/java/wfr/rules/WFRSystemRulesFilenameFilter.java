package wfr.rules;

public class WFRSystemRulesFilenameFilter implements java.io.FilenameFilter {
}
