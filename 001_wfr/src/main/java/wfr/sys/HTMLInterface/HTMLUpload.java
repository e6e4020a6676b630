package wfr.sys.HTMLInterface;

public class HTMLUpload {
}
