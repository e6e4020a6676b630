/*
 * Renders a radio-group element by pairing labels with keys. The constructor splits the list
 * property and the values property into lines and builds two index-aligned lists of keys and
 * translated labels. getShowValue maps the current value back to its label. designJsObject prints
 * a script description holding both lists and a column count, and innerHTML prints the value only
 * for data-bound components.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement {
	private static final long serialVersionUID = -3448526679425629566L;
	/**
	 * Translated labels, kept at the same index as their key in keys.
	 */
	private List<String> values;
	private List<String> keys = new ArrayList<String>();
	@Override
	public String getShowValue(){
		int i;
		Object obj = this.getObjectValue();
		boolean y = Functions.isNumeric(obj);
		// When the current value is numeric, each key is converted to a number before comparing.
		// For example, a value of 2 against keys "1","2" stops at i=1. With no match, i ends at
		// keys.size().
		beforeValue: for (i = 0; i < keys.size(); i ++){
			String s = keys.get(i);
			if (Functions.objectEquals(obj, y ? Functions.toNumber(s): s)){
				break beforeValue;
			}
		}
		if (i < keys.size()){
			return Functions.translate(values.get(i), component.getForm(), sys.getApplicationResources());
		}
		return "";
	}
	public HTMLRadioGroup(final HTMLInterface html, final WFRData data, final WFRSystem sys,
			final WFRComponent comp, final ResultSet rsDOM, final PrintWriter out) throws Exception {
		super(html, data, sys, comp, rsDOM, out);
		values = new ArrayList<String>();
		String sValues = comp.getProperty(ComponentProperty.VALORES);
		sValues = sValues.replaceAll(a.a(""), "\n");
		String[] stValues = sValues.split("\n");
		String items = comp.getProperty(ComponentProperty.LISTA);
		items = items.replaceAll(a.a(""), "\n");
		String[] st = items.split("\n");
		// Index i counts blank list lines too, so keys follow the raw line position. List "A\n\nB"
		// with values "1\n2\n3" gives B the key "3".
		for (int i = 0; i < st.length; i++){
			String v = st[i].trim();
			if (v.length() == 0)
				continue;
			// A missing or blank value line makes the untranslated label its own key.
			String k = i < stValues.length && stValues[i].trim().length() > 0 ? stValues[i].trim() : v;
			v = Functions.translate(v, comp.getForm(), sys.getApplicationResources());
			keys.add(k);
			values.add(v);
		}
	}
	/**
	 * Quotes and escapes each entry, adding a separator only between entries. A null or empty list
	 * yields an empty string.
	 */
	public String toArray(final List<String> lista){
		StringBuilder sb = new StringBuilder(); 
		if (lista != null){
			for (final String s : lista){
				if (sb.length() > 0){sb.append(a.a("")) ;}
				sb.append(a.a("")).append(Functions.stringToJs(s)).append(a.a(""));
			}
		}
		return sb.toString();
	}
	@Override
	public void designJsObject() throws Exception {
		StringBuilder to = new StringBuilder();
		to.append(a.a("")).append(component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
		to.append(component.getForm().getSystem().getCode()).append(a.a(""));
		to.append(component.getForm().getCode()).append(a.a(""));
		to.append(component.getCode()).append(a.a(""));
		to.append(this.getX()).append(a.a(""));
		to.append(this.getY()).append(a.a(""));
		to.append(this.getWidth()).append(a.a(""));
		to.append(this.getHeight()).append(a.a(""));
		to.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		to.append(this.getJsValue()).append(a.a(""));
		to.append(this.toArray(values));
		to.append(a.a(""));	
		to.append(this.toArray(this.keys));
		to.append(a.a("") + this.getFontDecoration()).append(a.a(""));
		to.append(a.a("") + component.getStyleCss() + a.a(""));
		to.append(a.a(""));
		out.println(to);
		int colunas = 1;
		String sColunas = component.getProperty(ComponentProperty.QTDE_COLUNAS);			
		// A non-numeric column count makes parseInt throw. Zero or negative falls back to one
		// column.
		if (sColunas.length() > 0){colunas = Integer.parseInt(sColunas); }
		if (colunas <= 0){colunas = 1;}
		out.println(a.a("") + component.getCode() + a.a("") + colunas + a.a(""));
	}
	@Override
	public void innerHTML(final WFRPrintWriter print, final String media) throws Exception {
		// Components that are not data-bound print nothing here.
		if (component.isDBAware()){
			out.println(a.a("") + component.getCode() + a.a("") + this.getJsValue() + a.a(""));
		}
	}
}
