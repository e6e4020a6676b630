package wfr.sys.HTMLInterface;

public class HTMLAdminInterface {
}
