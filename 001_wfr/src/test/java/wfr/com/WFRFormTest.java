/*
 * WFRForm.createComponents takes a list of WFRComponent objects built from property pairs. The
 * test checks that components are grouped into tabs by their ABA text. It checks that a component
 * without ABA joins the last tab, and that the 'F' component's COR value becomes the form colour
 * without counting as an own component. A second test checks that a component built from only an
 * id and a form gets a code that depends on the form's guid.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

public class WFRFormTest {

	/**
	 * The guid is set straight on the field after construction, since the code test compares forms
	 * by guid alone.
	 */
	private static WFRForm form(String guid) throws Exception {
		WFRForm form = new WFRXMLForm(new TestSystem("TST"), null, new Element("form"));
		form.guid = guid;
		return form;
	}

	/** A component as WFRXMLForm.createComponentsList makes it from its properties. */
	private static WFRComponent component(WFRForm form, char type, String... properties) throws Exception {
		WebrunProperties props = new WebrunProperties();
		for (int i = 0; i < properties.length; i += 2) {
			props.put(properties[i], properties[i + 1]);
		}
		WFRComponent component = new WFRComponent(null, form, props);
		// Form and type are set after construction, the way the list arrives at createComponents.
		component.form = form;
		component.type = type;
		return component;
	}

	@Test
	void componentsWithoutTabGoToTheLastTabAndTheFormTakesItsColour() throws Exception {
		WFRForm form = form("G1");
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		// Delphi colour $00203040: blue 20, green 30, red 40
		list.add(component(form, 'F', "COR", String.valueOf(0x203040)));
		list.add(component(form, 'E', "ABA", "01 Dados", "CAMPO", "A"));
		list.add(component(form, 'E', "ABA", "02 Outros", "CAMPO", "B"));
		// No ABA property, so the test expects it to land in "02 Outros", the last tab created.
		WFRComponent untabbed = component(form, 'E', "CAMPO", "C");
		list.add(untabbed);
		form.createComponents(list);

		// One tab per distinct ABA text, keyed by that text.
		assertEquals(2, form.tabs.size());
		assertEquals(1, form.tabs.get("01 Dados").getComponents().size());
		assertTrue(form.tabs.get("02 Outros").getComponents().contains(untabbed));
		// The tab index is 1-based: the second tab reads as 2.
		assertEquals(2, untabbed.getTab());
		// Four components went in and three are own components: the 'F' one is excluded.
		assertEquals(3, form.getOwnComponents().size());
		// the prefix of the colour is a hidden string
		assertTrue(form.getColor().endsWith("403020"));
	}

	@Test
	void hiddenComponentCodeIsDerivedFromTheFormGuid() throws Exception {
		// Same id and same guid give the same code, so the code is computed, not drawn from a
		// counter or random source.
		int code = new WFRComponent("ID", form("G1")).getCode();
		assertEquals(code, new WFRComponent("ID", form("G1")).getCode());
		assertNotEquals(code, new WFRComponent("ID", form("G2")).getCode());
		assertTrue(code >= 90000000);
	}
}
