/*
 * WFRPrintWriter built with false collects the response for getSaida instead of writing to the
 * wrapped writer. In the collected text, leading spaces are trimmed, lines are joined with "\n",
 * and the last println leaves no trailing line break. The wrapped StringWriter stays empty.
 */
package wfr.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class WFRPrintWriterTest {

	@Test
	void collectsTheResponse() {
		StringWriter page = new StringWriter();
		WFRPrintWriter out = new WFRPrintWriter(page, false);
		out.println("  <div>");
		out.print("x");
		out.println();
		assertEquals("<div>\nx", out.getSaida());
		assertEquals("", page.toString());
	}
}
