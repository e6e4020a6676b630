/*
 * A one-band JRXML is compiled in memory with ScriptletReportScriplet as its scriptlet class. The
 * report is filled from a single empty record, and the printed text of the page's only element is
 * read back. The text checks two masking methods of the scriptlet.
 */
package wfr.com.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ScriptletReportScripletTest {

	@Test
	void reportFormatsItsFieldsThroughTheScriptlet() throws Exception {
		// The mask puts the 11 digits into its zero slots, 12345678901 becoming 123.456.789-01,
		// and 42 with an empty mask prints as plain 42.
		String jrxml = "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='r'"
				+ " pageWidth='400' pageHeight='40' columnWidth='400' leftMargin='0' rightMargin='0' topMargin='0' bottomMargin='0'"
				+ " scriptletClass='wfr.com.report.ScriptletReportScriplet'><detail><band height='20'><textField>"
				+ "<reportElement x='0' y='0' width='400' height='20'/><textFieldExpression><![CDATA["
				+ "$P{REPORT_SCRIPTLET}.getStringMasked(\"12345678901\", \"000.000.000-00\") + \"|\""
				+ " + $P{REPORT_SCRIPTLET}.getIntegerMasked(42, \"\")]]></textFieldExpression></textField></band></detail></jasperReport>";
		// JREmptyDataSource(1) yields exactly one detail row, so the band prints once and its text
		// field is the page's first element.
		JasperPrint print = JasperFillManager.fillReport(
				JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes("UTF-8"))),
				new HashMap<String, Object>(), new JREmptyDataSource(1));
		assertEquals("123.456.789-01|42", ((JRPrintText) print.getPages().get(0).getElements().get(0)).getFullText());
	}
}
