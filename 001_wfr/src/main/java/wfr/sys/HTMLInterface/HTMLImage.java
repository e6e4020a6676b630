/*
 * Image element that adds nothing to HTMLElement: its constructor passes the interface, data,
 * system, component, cursor and output writer straight to the superclass.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLImage extends HTMLElement {

	private static final long serialVersionUID = 1L;

	public HTMLImage(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
}
