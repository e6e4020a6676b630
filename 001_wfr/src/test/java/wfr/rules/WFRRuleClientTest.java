package wfr.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import wfr.com.TestSystem;
import wfr.com.WFRForm;
import wfr.com.WFRXMLForm;
import wfr.util.ApplicationResources;
import wfr.util.Functions;

class WFRRuleClientTest {

	/** The progress-bar text of a rule reaches the page's script escaped, like the bar's title. */
	@Test
	void progressBarTextIsEscapedForTheScript() throws Exception {
		StringWriter page = new StringWriter();
		WFRRuleClient client = new WFRRuleClient(new TestSystem("PB1"), null, new PrintWriter(page));
		String text = "Reading \"Joe's\" orders";
		WFRRuleActivities.ActSetTextProgressBar(null, null, client, null, VariantPool.get(text));
		assertFalse(page.toString().contains(text));
		assertTrue(page.toString().contains(Functions.stringToJs(text)));
	}

	/** A form opened by a rule keeps the position it is given, as a filtered form does. */
	@Test
	void openFormKeepsItsPosition() throws Exception {
		TestSystem system = new TestSystem("PB1") {{ applicationResources = new ApplicationResources(this, null); }};
		WFRForm form = new WFRXMLForm(system, null, new Element("form"));
		StringWriter opened = new StringWriter();
		new WFRRuleClient(system, null, new PrintWriter(opened)).openForm(form, 7);
		StringWriter filtered = new StringWriter();
		new WFRRuleClient(system, null, new PrintWriter(filtered)).openFilteredForm(form, "", 7);
		assertEquals(filtered.toString(), opened.toString());
	}
}
