package wfr.util;

public class ApplicationResources {
}
