package wfr.sys.HTMLInterface;

public class HTMLFormSearch implements HTMLNavigationShow {
}
