package wfr.sys.HTMLInterface;

public class HTMLDownload {
}
