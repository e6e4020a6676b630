/*
 * Compiles minimal rule trees with WFRRuleJSCompiler and checks the JavaScript text it produces.
 * Each tree is a RULE root holding a variable named Total and one ACTION.
 */
package wfr.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import wfr.com.TestSystem;

class WFRRuleJSCompilerTest {

	/**
	 * A null componentName leaves the element without a COMPONENTNAME attribute.
	 */
	private static Element element(String name, String componentName) {
		Element element = new Element(name);
		if (componentName != null) {
			element.setAttribute("COMPONENTNAME", componentName);
		}
		return element;
	}

	private static String compile(Element action) throws Exception {
		Element root = new Element("RULE");
		// Total is declared before the action so the RETURN child in the second test names a known
		// variable.
		root.addContent(new Element("VAR").setText("Total"));
		root.addContent(action);
		Rule rule = new Rule();
		rule.setRoot(root);
		return new WFRRuleJSCompiler(new TestSystem("RJ1")).getJsFunction(rule);
	}

	/** A reference in the rule's top-level flow becomes a call of the referenced method. */
	@Test
	void topLevelReferenceIsCompiled() throws Exception {
		Element action = new Element("ACTION");
		action.addContent(element("REMARK", "R1").setText("first"));
		action.addContent(element("REFERENCE", "R1"));
		String js = compile(action);
		// Splitting with limit -1 keeps trailing empty strings, so an occurrence at the very end
		// still counts; the count is the number of pieces minus one.
		assertEquals(3, js.split("R1", -1).length - 1, "the call in the flow, the method and the call in its body");
	}

	/** An activity's return target, given as its RETURN child, is assigned the activity's result. */
	@Test
	void activityReturnChildIsAssigned() throws Exception {
		Element activity = element("ACTIVITY", "A1");
		activity.setAttribute("REALNAME", "ActDoIt");
		activity.addContent(new Element("RETURN").setText("Total"));
		String js = compile(new Element("ACTION").addContent(activity));
		// The activity's call is expected right after "0]" in the script.
		assertTrue(js.contains("0]" + WFRRuleActivities.class.getSimpleName() + "ActDoIt"));
	}
}
