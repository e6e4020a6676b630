package wfr.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import wfr.com.TestSystem;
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
}
