/*
 * Runs a form search and prints the results through HTMLNavigation as an HTML table or XML.
 * searchResults turns the field names and values into Criteria, has WFRData run the form's query,
 * rewinds it, and then hands navigation this search's id. The class passes itself to
 * HTMLNavigation as its HTMLNavigationShow and supplies the header, row and footer printers. Those
 * printers share one list of visible grid fields, so the columns line up.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Pesquisa de um formulário: filtra os registros pelos campos informados e lista
 * as colunas da grade do formulário, página a página.
 */
public class HTMLFormSearch implements HTMLNavigationShow {

	private HTMLForm htmlForm;
	private WFRSystem sys;
	private String id;
	private WFRData data;
	private PrintWriter out;
	private HttpServletRequest request;
	private HTMLNavigation nav;
	/**
	 * Starts as table output; setShowType changes it together with the navigation type, so
	 * escaping and layout agree.
	 */
	private int showType = HTMLNavigation.NAV_TYPE_TABLE;

	public HTMLFormSearch(HTMLForm htmlForm, ResultSet rs, WFRSystem sys, String id, WFRData data, PrintWriter out, HttpServletRequest request) throws Exception {
		this.htmlForm = htmlForm;
		this.sys = sys;
		this.id = id;
		this.data = data;
		this.out = out;
		this.request = request;
		this.nav = new HTMLNavigation(htmlForm.getHTMLInterface(), this, WFRConfig.config().getInt(a.a(""), a.a("")), data, sys,
				htmlForm.getWFRForm(), rs, "", out);
	}

	public void setRequest(HttpServletRequest request) {
		// navigateResults and getNavigationResultSet use whichever request is held here.
		this.request = request;
	}

	public void setShowType(int showType) {
		this.showType = showType;
		nav.setNavigationType(showType);
	}

	@Override
	public boolean searchResults(List<String> names, List<String> values, List<String> types, boolean exporta, boolean imprime) throws Exception {
		WFRForm form = htmlForm.getWFRForm();
		Criteria criteria = new Criteria();
		// names and values are read at the same index, so values must have at least as many items
		// as names.
		for (int i = 0; i < names.size(); i++)
			criteria.addItem(names.get(i), ((List<?>) values).get(i));
		// Adjusts the criteria to the form's field types before the query runs.
		criteria.updateFieldsType(form);

		// Rewinds the new result set so navigation starts from its first row.
		data.getFormResultSet(form, criteria, request).beforeFirst();
		navigateResults(a.a(""), exporta, imprime);
		return true;
	}

	@Override
	public void navigateResults(String action, boolean exporta, boolean imprime) throws Exception {
		nav.navigateResults(id, action, 1, request);
	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		// Fetches the result set again by id and request.
		return data.getFormResultSet(id, request);
	}

	@Override
	public void showResultsTop() throws Exception {
		out.print(a.a(""));
		for (WFRMetaData field : getFields())
			out.print(a.a("") + format(Functions.translate(field.getDescription(), htmlForm.getWFRForm(), sys.getApplicationResources())) + a.a(""));
		out.println(a.a(""));
	}

	@Override
	public void showResult(ResultSet rs) throws Exception {
		// Each row starts with its row number in the result set.
		out.print(a.a("") + rs.getRow() + a.a(""));
		for (WFRMetaData field : getFields()) {
			Object value = rs.getObject(field.getField());
			// A null value gives empty text; a field with a data field shows the value masked by
			// its data type, and other fields show toString.
			String text = value == null ? "" : field.getDataField() != null ? field.getDataField().getDataType().getMaskedValue(value) : value.toString();
			out.print(a.a("") + format(text.trim()) + a.a(""));
		}
		out.println(a.a(""));
	}

	@Override
	public void showResultsDown() throws Exception {
		out.println(a.a(""));
	}

	private List<WFRMetaData> getFields() {
		List<WFRMetaData> fields = new ArrayList<WFRMetaData>();
		// Recomputed on each call and keeps only the grid fields marked to show, in grid order, so
		// the header and the rows match.
		for (WFRMetaData field : htmlForm.getWFRForm().getGridFields())
			if (field.getGridShow())
				fields.add(field);
		return fields;
	}

	private String format(String text) {
		// XML output is escaped for XML; every other show type is escaped for HTML.
		return showType == HTMLNavigation.NAV_TYPE_XML ? Functions.stringToXMLString(text) : Functions.stringToHTMLString(text);
	}
}
