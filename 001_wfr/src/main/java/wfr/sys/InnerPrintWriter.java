/*
 * PrintWriter over a given Writer that adds nothing to PrintWriter's behaviour.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

public class InnerPrintWriter extends PrintWriter {

	public InnerPrintWriter(Writer out) {
		super(out);
	}
}
