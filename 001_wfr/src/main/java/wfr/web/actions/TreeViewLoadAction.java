/*
 * Writes the data for one level of a tree-view component. execute resolves the component from the
 * form and a request parameter. loadTreeView then asks getResultsetFiltered for the rows whose
 * parent field matches the given parent key and writes one node block per row. For each row, a
 * second getResultsetFiltered call with that row's key tells whether it has children, so loading n
 * rows runs n+1 searches. Each result set returned by getResultsetFiltered is closed by its
 * caller, which closes only its own metadata result set.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.web.Action;

public class TreeViewLoadAction extends Action {
	private static final long serialVersionUID = -194483397959528697L;

	protected void beforeExecute() throws Exception {
		isCacheable = false;
		isInnerPrintWriter = true;
	}
	
	protected void execute()  throws Exception {
		WFRComponent component = system.getForm(form, htmlInterface.getData().connection())
					.getComponent(getParameter(a.a("")));
		String parentKey = getParameter(a.a(""));
		String parentValue = getParameter(a.a(""));
		loadTreeView(component, parentKey, parentValue);
	}
	
	public ResultSet getResultset(WFRComponent component) throws Exception {
		ResultSet resultSet = null;
		// The SQL parameters are parsed with no current row, since resultSet is still null here.
		PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), resultSet, request);
		resultSet = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
		return resultSet;			
	}
	
	public ResultSet getResultsetFiltered(WFRComponent component, String parentKey) throws Exception {
		ResultSet resultSet = null, detailData = null;
		try {
			// The form's current result set supplies values for the SQL parameters and for a
			// PARAMETROS criteria.
			detailData = data.getFormResultSet(form, null);
			PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), detailData, request);
			DBConnection dbConnection = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS));
			String strSQL = component.getProperty(ComponentProperty.SQL);			
			// Metadata-only result set, used to convert the parent key to the key column's type
			resultSet = dbConnection.getResultSet4Metadata(strSQL);
			int documentIDColumnNumber = resultSet.findColumn(component.getProperty(ComponentProperty.CAMPO_CHAVE)),
			documentIDType = resultSet.getMetaData().getColumnType(documentIDColumnNumber);
			WFRDataType documentIDDataType = new WFRDataType(documentIDType, system);
			documentIDDataType.setSQLType(documentIDColumnNumber, resultSet, system);
			// The parent key arrives as text and is converted to the key column's SQL type, so,
			// for example, a numeric key column is compared against a number rather than a string.
			Object parentValue = documentIDDataType.getUpdateObjectValue(parentKey);
			String parameters = component.getProperty(ComponentProperty.PARAMETROS);
			Criteria criteria = null;
			// A null converted value means no parent: a non-empty PARAMETROS defines the filter;
			// otherwise the criteria holds the parent field with a null value.
			if (parentValue == null) {
				if (parameters.length() > 0) {
					criteria = new Criteria(parameters, detailData);
				} else {
					criteria = new Criteria();
					criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), null);
				}
			} else {	
				criteria = new Criteria();
				// When the SQL metadata knows the parent field, its real field name is used in the
				// criteria instead of the property value.
				if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI))) {
					criteria.addItem(component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(), parentValue);
				} else {
					criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), parentValue);	
				}
			}
			// Returned open; only the metadata result set is closed in the finally block.
			return data.search(detailData, sql, criteria, "AND", false, null, 1, 
					data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)));
		} finally {
			DBConnection.close(resultSet);
		}
	}
		
	public TreeViewLoadAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) 
		throws Exception {
		super(request, response, context);
	}

	protected void loadTreeView(WFRComponent component, String parentKey, String parentValue) throws Exception {
		ResultSet resultSet = getResultsetFiltered(component, parentKey);
		String idField = component.getProperty(ComponentProperty.CAMPO_CHAVE),
		labelField = component.getProperty(ComponentProperty.CAMPO_LISTA),
		label = null, id = null, imageSource = null, image = null;
		boolean hasChildren;
		int childCount;
		out.println(a.a("") + component.getCode() + a.a(""));
		// A null parentValue is concatenated as the text null; otherwise the value is escaped for
		// JavaScript.
		out.println(a.a("") + (parentValue == null ? null : Functions.stringToJs(parentValue)) + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		while (resultSet.next()) {
			label = toJavascript(resultSet.getString(labelField));
			id = toJavascript(resultSet.getString(idField));
			out.println(a.a("") + label + a.a(""));
			out.println(a.a("") + id + a.a("") +
					label + a.a(""));
			out.println(a.a(""));
			// Fetched only to test for at least one child, then closed at once.
			ResultSet children = getResultsetFiltered(component, resultSet.getString(idField));
			hasChildren = children.next();
			DBConnection.close(children);
			// Reset for every row so values from the previous row do not carry over; 2 means
			// neither childCount == 1 branch below runs.
			childCount = 2;
			imageSource = null;
			try {
				// If the column is missing or unreadable, childCount becomes 1 when the row has
				// children and stays 2 otherwise; for example, a row with children and no such
				// column gets the loading placeholder below.
				childCount = resultSet.getInt(a.a(""));
			} catch(Exception exc) {
				if (hasChildren)
					childCount = 1;
			}
			try {
				imageSource = resultSet.getString(a.a(""));
				if (imageSource != null && imageSource.length() > 0)
					imageSource = a.a("") + system.getCode() + a.a("") + imageSource
						+ a.a("");
			} catch(Exception exc) {}
			// The icon column, when configured, overrides any image read above; values that start
			// and end with the marker strings are wrapped with the system code, and others are
			// used as given.
			if (component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
				image = resultSet.getString(component.getProperty(ComponentProperty.CAMPO_ICONE));
				if (image != null && image.length() > 0) {
					if (image.startsWith(a.a("")) 
							&& image.endsWith(a.a(""))) {
						imageSource = a.a("") + system.getCode() + a.a("") + image
							+ a.a("");
					} else {
						imageSource = image;
					}
				}
			}
			// With childCount 1, a row with neither children nor an image gets the two leaf lines,
			// and a row with children gets a localized loading label.
			if (childCount == 1) {
				if (!hasChildren) {
					if (imageSource == null) { 
						out.println(a.a(""));
						out.println(a.a(""));
					}
				} else {
					out.println(a.a("") + 
							Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING) + a.a(""));
					out.println(a.a(""));
				}
			}
			if (imageSource != null) {
				out.println(a.a("") + imageSource + a.a(""));
				out.println(a.a(""));
			}
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		}
		// Closed after the last row; each children result set was already closed inside the loop.
		DBConnection.close(resultSet);
	}
	
	/**
	 * Null becomes an empty string, and other values are trimmed before escaping, so "  Root " is
	 * written as Root.
	 */
	private String toJavascript(String value) {
		if (value == null) 
			return "";
		value = value.trim();
		return Functions.stringToJs(value);
	}
}
