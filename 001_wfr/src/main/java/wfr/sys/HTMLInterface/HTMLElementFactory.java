/*
 * Chooses the HTMLElement subclass for a component and builds it by reflection. A component with a
 * component class property always becomes HTMLMakerFlowComponent; otherwise its type character
 * looks up a class in a static table filled once when the class loads. The same choice drives the
 * JavaScript class name and the translated type name. A type absent from the table therefore
 * yields no element, no class name, and its raw type character as the display name.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.util.Resources;

/**
 * Cria o elemento HTML de um componente conforme o seu tipo.
 */
public class HTMLElementFactory {

	/**
	 * Maps type character to element class; every class listed needs the public six-argument
	 * constructor that getInstance uses.
	 */
	private static final Map<Character, Class<? extends HTMLElement>> ELEMENTS = new HashMap<Character, Class<? extends HTMLElement>>();

	static {
		ELEMENTS.put(HTMLElement.BUTTON, HTMLButton.class);
		ELEMENTS.put(HTMLElement.BEVEL, HTMLGroupBox.class);
		ELEMENTS.put(HTMLElement.CHART, HTMLChart.class);
		ELEMENTS.put(HTMLElement.CHECKBOX, HTMLCheckbox.class);
		ELEMENTS.put(HTMLElement.COMBOBOX, HTMLComboBox.class);
		ELEMENTS.put(HTMLElement.EDIT, HTMLEdit.class);
		ELEMENTS.put(HTMLElement.GRID, HTMLGrid.class);
		ELEMENTS.put(HTMLElement.DETAILPANEL, HTMLDetailPanel.class);
		ELEMENTS.put(HTMLElement.IMAGE, HTMLImage.class);
		ELEMENTS.put(HTMLElement.LABEL, HTMLLabel.class);
		ELEMENTS.put(HTMLElement.LOOKUP, HTMLLookup.class);
		ELEMENTS.put(HTMLElement.RADIOGROUP, HTMLRadioGroup.class);
		ELEMENTS.put(HTMLElement.TREEVIEWLEVEL, HTMLTreeViewLevel.class);
		ELEMENTS.put(HTMLElement.DUALLIST, HTMLDualList.class);
		ELEMENTS.put(HTMLElement.MEMO, HTMLMemo.class);
		ELEMENTS.put(HTMLElement.HIDDEN, HTMLHidden.class);
	}

	/**
	 * Classe do elemento do componente: os componentes com classe própria (CLASSE_COMPONENTE)
	 * são do MakerFlow, os demais vêm do tipo; null para um tipo sem elemento.
	 */
	private static Class<? extends HTMLElement> getComponentClass(WFRComponent com) {
		// getProperty must return a non-null string here; any non-empty value takes precedence
		// over the type.
		if (com.getProperty(ComponentProperty.CLASSE_COMPONENTE).length() > 0)
			return HTMLMakerFlowComponent.class;
		return ELEMENTS.get(com.getType());
	}

	public static HTMLElement getInstance(HTMLInterface htmli, WFRData data, WFRComponent com, WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		Class<? extends HTMLElement> element = getComponentClass(com);
		if (element == null)
			return null;
		try {
			// getConstructor finds only public constructors with exactly these parameter types; a
			// class without one fails with NoSuchMethodException.
			return element.getConstructor(HTMLInterface.class, WFRData.class, WFRSystem.class, WFRComponent.class, ResultSet.class, PrintWriter.class)
					.newInstance(htmli, data, sys, com, rs, out);
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own exception so callers see the real failure; when the
			// cause is an Error, the wrapper itself is thrown.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public static HTMLHidden getHiddenInstance(HTMLInterface htmli, WFRData data, WFRComponent com, WFRSystem sys, ResultSet rs, PrintWriter out) throws Exception {
		// Bypasses both the table and the class property and always builds a hidden element.
		return new HTMLHidden(htmli, data, sys, com, rs, out);
	}

	/**
	 * Nome da classe do elemento do componente, o mesmo do seu objeto javascript.
	 */
	public static String getComponentClassName(WFRComponent com) {
		Class<? extends HTMLElement> element = getComponentClass(com);
		return element == null ? null : element.getSimpleName();
	}

	/**
	 * Nome do tipo do componente no idioma dos recursos; sem tradução, o nome da classe.
	 */
	public static String getComponentName(WFRComponent com, Resources res) {
		String name = getComponentClassName(com);
		// The class name is also the resource key and its own default, so an edit component shows
		// the text stored for HTMLEdit, or HTMLEdit itself.
		return name == null ? String.valueOf(com.getType()) : res.getString(name, name);
	}
}
