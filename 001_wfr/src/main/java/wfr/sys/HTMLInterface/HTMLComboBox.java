/*
 * Builds a list of key and label pairs from the component's VALORES and LISTA properties and
 * renders them for a client-side combo box. The constructor fills `keys` and `values` once, and
 * every other method reads them by the same index. `designJsObject` writes the object's setup
 * script, including both lists as array literals. `getShowValue` maps the current field value back
 * to its label, and `navigateResult` streams the pairs, optionally filtered, as the answer to
 * search and navigation requests.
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
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLComboBox extends HTMLElement implements HTMLNavigationShow {

	private static final long serialVersionUID = -8687293613567996523L;
	
	/**
	 * Parallel lists: entries are added to both in the same step, so index i of `keys` is always
	 * the stored value for the label at index i of `values`.
	 */
	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();
		
	public HTMLComboBox(HTMLInterface htmli, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, system, component, rs, out);
		// Both properties are split on newlines and paired by raw line index, so a blank LISTA
		// line is skipped but still uses up its VALORES line.
		String[] st1 = component.getProperty(ComponentProperty.VALORES).split("\n");
		String[] st2 = component.getProperty(ComponentProperty.LISTA).split("\n");		
		for (int i = 0; i < st2.length; i++) {
			String value = st2[i].trim();
			if (value.length() == 0)
				continue;
			// The key falls back to the untranslated label when VALORES is shorter or its line is
			// blank. Example: VALORES "A\n\nC" and LISTA "Yes\nMaybe\nNo" give keys A, Maybe, C.
			String key   = i < st1.length && st1[i].trim().length() > 0 ? st1[i].trim() : value;
			// Only the label is translated, and only after the key has been chosen, so fallback
			// keys keep the raw text.
			value = Functions.translate(value, component.getForm(), system.getApplicationResources());
			keys.add(key);
			values.add(value);
		}
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String acao) throws Exception {
		// Components that are not DB-aware write nothing on refresh.
		if (com_2.isDBAware()) {
			this.out.println(a.a("")+com_2.getCode()+a.a("")+getJsValue()+a.a(""));
		}
	}

	public void designJsObject() throws Exception {
		StringBuilder sb = new StringBuilder(); 
		sb.append(a.a("")).append(com_2.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a("")); 
		sb.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
		sb.append(com_2.getForm().getCode()).append(a.a(""));
		sb.append(com_2.getCode()).append(a.a("")); 
		sb.append(getX()).append(a.a("")); 
		sb.append(getY()).append(a.a("")); 
		sb.append(getWidth()).append(a.a("")); 
		sb.append(getHeight()).append(a.a("")); 
		sb.append(Functions.stringToJs(com_2.getDescription())).append(a.a("")); 
		sb.append(getJsValue()).append(a.a("")); 
		sb.append(getJsShowValue()).append(a.a("")); 
		sb.append(a.a("")); 
		out.println(sb);
		// The labels and the keys are written as two arrays in the same order, so the client can
		// pair them by position.
		out.println(a.a("")+com_2.getCodeStr()+a.a("")+toArray(values)+a.a(""));
		out.println(a.a("")+com_2.getCodeStr()+a.a("")+toArray(keys)+a.a(""));
		out.println(a.a("")+com_2.getCode()+a.a("")+Functions.stringToJs(getLookupDefaultText())+a.a(""));
		out.println(a.a("")+com_2.getCode()+a.a("")+Functions.stringToJs(Functions.stringToXMLString(getLookupDefaultText()))+a.a(""));
		
		String placeholder = com_2.getPlaceholder().trim();

		// A placeholder is written only if it is non-blank after trimming.
		if (placeholder.length()>0)
			out.println(a.a("")+com_2.getCode()+a.a("")+placeholder+a.a(""));
		
		String matchContains = com_2.getProperty(ComponentProperty.BUSCA_INCREMENTAL);
		if (matchContains.length()>0)
			out.println(a.a("")+com_2.getCode()+a.a("")+Functions.stringToBoolean(matchContains)+a.a(""));
			
		String textMatch = com_2.getProperty(ComponentProperty.TIPO_FILTRO_INICIAL);
		// The filter type defaults to 3 (starts with). The component property wins over the
		// system-wide advanced property, and text that fails to parse leaves the default in place.
		int tipo = 3;
		if (textMatch.length()>0) {
			if (textMatch.length()>0)
				try {
					tipo = Integer.parseInt(textMatch);
				} catch (NumberFormatException nex) {
				}
		} else {
			textMatch = sys.getAdvancedProperty(a.a(""));
			if (textMatch.length()>0)
				try {
					tipo = Integer.parseInt(textMatch);
				} catch (NumberFormatException nex) {
				}
		}

		// Only types 1 to 4 are sent. A property of "7" parses but writes nothing, so the client
		// keeps its own default.
		if (tipo>=1 && tipo<=4)
			out.println(a.a("")+com_2.getCode()+a.a("")+tipo+a.a(""));
		
		out.println(a.a("") + com_2.getCode()+a.a("") + com_2.getProperty(ComponentProperty.LARGURA_EXIBICAO, "") + a.a(""));
	}
	
	/**
	 * Joins the strings as JavaScript string literals with a separator between them; a null or
	 * empty list gives an empty string.
	 */
	public String toArray(List<String> strings) {
		StringBuilder ret = new StringBuilder();
		if (strings!=null)
			for(String str : strings) {
				if (ret.length()>0)
					ret.append(a.a(""));
				ret.append(a.a("")).append(Functions.stringToJs(str)).append(a.a(""));
			}
		return ret.toString();
	}
	
	/**
	 * Each key is converted to the kind of the current value before comparing, numeric through
	 * `toNumber` or boolean through `parseBoolean`. The first equal key returns its translated
	 * label, and a value with no match returns the configured default text.
	 */
	public String getShowValue() {
		Object searchValue = getObjectValue();
		int i = 0;
		boolean valIsNumber = Functions.isNumeric(searchValue);
		boolean valIsBool = Functions.isBoolean(searchValue);

		while(i<keys.size()) {
			Object key = keys.get(i);
			if (valIsNumber)
				key = Functions.toNumber((String)key);
			else if (valIsBool)
				key = Boolean.parseBoolean((String)key);
			if (Functions.objectEquals(searchValue, key)) {
				return Functions.translate(values.get(i), com_2.getForm(), sys.getApplicationResources());
			}
			i++;
		}
		return getLookupDefaultText();
	}

	/**
	 * Only the first search value and the first filter type are used. Missing lists give a blank
	 * value and type -1, which lists everything. A non-numeric type throws
	 * `NumberFormatException`. The method always returns true.
	 */
	public boolean searchResults(List<String> campos, List<String> valores, List<String> tipos, boolean exporta, boolean imprime) throws Exception {
		String valor = "";
		int tipo = -1;
		if (valores!=null && !valores.isEmpty())
			valor = valores.iterator().next();
		if (tipos!=null && !tipos.isEmpty())
			tipo = Integer.parseInt(tipos.iterator().next().toString());
		navigateResult(true, valor, tipo);
		return true;
	}

	public void navigateResults(String action, boolean exporta, boolean imprime) throws Exception {
		// Plain navigation lists every entry with no filter.
		navigateResult(false, "", -1);
	}

	public void showResult(ResultSet rs) throws Exception {
		
	}

	@Override
	public void showResultsTop() throws Exception {
		
	}
	
	@Override
	public void showResultsDown() throws Exception {
		
	}
	
	private String getLookupDefaultText() {
		// The default text comes from the global configuration, with a fallback when the key is
		// absent.
		return WFRConfig.config().get(a.a(""), a.a(""));
	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		return null;
	}

	@Override
	public Object getValue() {
		
		return super.getValue();
	}
	
	private void navigateResult(boolean buscar, String value, int tipoBusca) {
		// Writes a header carrying the charset and the default text, then one HTML-escaped key and
		// label pair per entry that passes the filter, then a fixed footer.
		out.print(a.a("")+Settings.CHARSET+a.a(""));
		out.print(a.a(""));
		out.print(a.a("")+Functions.stringToXMLString(getLookupDefaultText())+a.a(""));
		int i = 0;
		while(i<values.size()) {
			String key   = keys.get(i);
			String value2 = values.get(i);
			boolean isValue = true;
			
			// Case-insensitive filter: 2 = contains, 3 = starts with, 4 = ends with, others show everything
			if (buscar && !value.equals("")) {
				String vUp  = value.toUpperCase();
				String vUp2 = value2.toUpperCase();
				switch(tipoBusca) {
					case 2:
						isValue = vUp2.indexOf(vUp,0)>-1;
						break;
						
					case 3:
						isValue = vUp2.startsWith(vUp);
						break;
						
					case 4:
						isValue = vUp2.endsWith(vUp);
						break;

					default:
						break;
				}
			}
					
			if (isValue) {
				out.print(a.a("")); 
				out.print(Functions.stringToHTMLString(key));
				out.print(a.a("")); 
				out.print(Functions.stringToHTMLString(value2));
				out.print(a.a("")); 
			}
			i++;
		}
		out.print(a.a("")); 
		out.print(a.a("")); 
		out.print(a.a("")); 
		out.print(a.a("")); 
		out.print(a.a("")); 
		out.print(a.a("")); 
		out.print(a.a(""));
	}	
}
