package wfr.sys;

public class InnerPrintWriter extends java.io.PrintWriter {

	public InnerPrintWriter(java.io.Writer out) {
		super(out);
	}
}
