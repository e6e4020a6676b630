/*
 * Renders a form-backed grid component and its editing actions by writing script lines to the
 * PrintWriter. searchResults builds a Criteria from the component's parameters, the caller's
 * criteria and the master grid's current row, then creates the HTMLForm and calls navigateResults.
 * navigateResults writes the setup script and hands paging to HTMLNavigation. Rows are written in
 * a fixed order: showResultsTop resets the per-page buffers and gridValues, showResult appends one
 * row, and showResultsDown closes the buffers and applies conditional colours. htmlForm is created
 * lazily by getCreationForm and the column lists are cached by selectColumns; edit, post, delete
 * and refresh calls reuse both and then refresh dependent grids.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow {

	private static final long serialVersionUID = 3798227923424193635L;
	/**
	 * Component type codes a grid accepts as columns, shared by every instance; it is also handed
	 * to each HTMLForm, and isAllowed and isCommandAllowed test against it.
	 */
	public static List<Character> ALLOWED_COMPONENTS = new ArrayList<Character>();

	static {
		ALLOWED_COMPONENTS.add(EDIT);
		ALLOWED_COMPONENTS.add(COMBOBOX);
		ALLOWED_COMPONENTS.add(CHECKBOX);
		ALLOWED_COMPONENTS.add(LOOKUP);
		ALLOWED_COMPONENTS.add(MEMO);
		ALLOWED_COMPONENTS.add(HIDDEN);
		ALLOWED_COMPONENTS.add(IMAGE);
		ALLOWED_COMPONENTS.add(BUTTON);
	}

	/**
	 * Counts rows passed to showResult in this instance; showResult uses rows - 1 as the
	 * zero-based row index, and gridValues lists grow only while shorter than this count.
	 */
	private int rows;
	/**
	 * Incremented once per shown column in showResultsTop and never reset, so it accumulates
	 * across pages.
	 */
	private int columns;
	private int th; // table height
	private int tw; // table width
	/**
	 * Result-set row number of the last row written by showResult, reported by showResultsDown.
	 */
	private int lastGridRowNo;
	/**
	 * Column names taken from the COLUNAS property in read-only mode, and an empty list in
	 * editable mode; an empty list makes nonEditableGridElem accept every allowed component.
	 */
	private List<String> showColumns;
	/**
	 * Names of the shown columns in display order, rebuilt by showResultsTop; the paint methods
	 * turn conditional-colour column names into indices through it.
	 */
	private List<String> showFormColumns;
	/**
	 * Parsed from PARAMETROS_DOS_EVENTOS; getPrimaryKeysArray and getQueryValuesArray fill their
	 * arrays only when it holds the matching entry.
	 */
	private List<GridEventParam> eventParams;
	private int pagingSize;
	/**
	 * Filter expression built from the GRID_PAI parts, evaluated against the master's current row
	 * in searchResults.
	 */
	private String masterGridFilter = "";
	private boolean hasData;
	private WFRComponent masterGridComponent;
	/**
	 * Null until getCreationForm or searchResults creates it; refresh sets it back to null so the
	 * next access rebuilds it.
	 */
	private HTMLForm htmlForm;
	private HTMLNavigation nav;
	private boolean editable;
	/**
	 * When true, searchResults uses the master result set at its current row instead of moving it
	 * to the first row of its page.
	 */
	private boolean masterOnCurrent;
	private boolean filteredByMaster;
	/**
	 * True while output goes through an InnerPrintWriter; it suppresses the full setup script in
	 * navigateResults and designJsInit.
	 */
	private boolean forInner;
	/**
	 * Only when still true at the end of navigateResults are dependent grids refreshed;
	 * searchResults, innerHTML and refreshPage clear it.
	 */
	private boolean forNavigation = true;
	/**
	 * Per-column lists of row values keyed by column name, created in showResultsTop with
	 * insertion order; the paint methods read row i as element i of each list.
	 */
	private Map<String, List<Variant>> gridValues;
	private String row = "";
	private boolean hasParams = true;
	/**
	 * Makes selectColumns run only once per instance, so its cached element lists stay fixed
	 * afterwards.
	 */
	private boolean selected;
	private StringBuilder cellColors = new StringBuilder();
	private boolean forFilter;
	private WFRForm form;
	/**
	 * Counts rows already written; showResult prints a separator before every row except the
	 * first.
	 */
	private int ci;
	private boolean notFocusGrid = true;
	/**
	 * Built in the constructor after the superclass has set sys and com, which the inner class
	 * reads.
	 */
	private ConditionalColor ccolor;
	private boolean resizable;
	private boolean scriptDisabled;

	/**
	 * Event lists passed to processEvents and then doJsEvent in designGridEvents.
	 */
	List<String> onFocus2 = new ArrayList<String>();
	List<String> onBlur2 = new ArrayList<String>();

	private boolean execOnChangeOnNavigate;

	/**
	 * gridElements are the elements shown as columns, sorted by tab index; formElements are all
	 * elements of the form. Outside development mode both come back from the user info's
	 * getGridFields.
	 */
	private List<HTMLElement> gridElements;
	private List<HTMLElement> formElements;

	/**
	 * Opened in showResultsTop, one array appended per row by showResult, and closed in
	 * showResultsDown.
	 */
	protected StringBuilder scriptPrimayKeys = new StringBuilder();
	protected StringBuilder scriptQueryValues = new StringBuilder();

	public HTMLGrid(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com,
			ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, com, rs, out);
		// hasParams controls whether setValue reacts to parent field changes and whether innerHTML
		// re-renders on a key.
		hasParams = com.getProperty(ComponentProperty.PARAMETROS).length() > 0;

		// A non-numeric PAGINACAO value makes Integer.parseInt throw and the constructor fail. An
		// empty value falls back to the configured default.
		if (com.getProperty(ComponentProperty.PAGINACAO).length() > 0
				&& !com.getProperty(ComponentProperty.PAGINACAO).equals(""))
			pagingSize = Integer.parseInt(com
					.getProperty(ComponentProperty.PAGINACAO));
		else
			pagingSize = WFRConfig.config().getInt(a.a(""), a.a(""));

		// The navigation receives this grid and the page size and is switched to the custom
		// navigation type.
		nav = new HTMLNavigation(htmli, this, pagingSize, data, sys, com,
				rs, a.a(""), out);
		nav.setNavigationType(HTMLNavigation.NAV_TYPE_CUST);
		ccolor = new ConditionalColor();

		editable = com.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0;

		// GRID_PAI is split into entries and each entry into parts. The first part of the first
		// entry names the master component, and every second part is appended to masterGridFilter
		// with a separator between them.
		if (com.getProperty(ComponentProperty.GRID_PAI).length() > 0)
			if (!forFilter) {
				String[] auxStr;
				String[] auxStr2;
				String compName = "";
				masterGridFilter = "";

				// If the split yields no entries, the whole property is used as the single entry.
				if ((auxStr = com.getProperty(ComponentProperty.GRID_PAI).split(a.a(""))).length == 0)
					auxStr = new String[] { com.getProperty(ComponentProperty.GRID_PAI) };

				for (int i = 0; i < auxStr.length; i++)
					if ((auxStr2 = auxStr[i].split("")).length > 0) {
						if (compName.length() == 0)
							compName = auxStr2[0].trim();

						if (auxStr2.length > 1) {
							if (masterGridFilter.length() > 0)
								masterGridFilter += a.a("");

							masterGridFilter += auxStr2[1].trim();
						}
					}

				// The master is looked up by name on the same form; if no component has that name,
				// masterGridComponent stays null and no master filtering happens.
				masterGridComponent = com.getForm().getComponentByName(compName);
			}

		// Either of two advanced properties enables scriptDisabled, which makes cell values pass
		// through stringToHTMLString before output.
		scriptDisabled = Functions.stringToBoolean(sys
				.getAdvancedProperty(a.a("")));
		scriptDisabled = scriptDisabled || Functions.stringToBoolean(sys
				.getAdvancedProperty(a.a("")));

		eventParams = GridEventParam.asList(com
				.getProperty(ComponentProperty.PARAMETROS_DOS_EVENTOS));

		// Either the system-wide advanced property or the component property turns the flag on;
		// showResultsDown writes it out.
		execOnChangeOnNavigate = Functions.stringToBoolean(sys
				.getAdvancedProperty(a.a("")));
		execOnChangeOnNavigate = execOnChangeOnNavigate || Functions.stringToBoolean(com
				.getProperty(ComponentProperty.GRADE_EXECUTAR_AO_MODIFICAR_AO_PAGINAR));
	}

	/**
	 * Single-value assignment is refused, so callers always get false.
	 */
	@Override
	public boolean setValue(String value) throws Exception {
		return false;
	}

	public boolean isForFilter() {
		return forFilter;
	}

	/**
	 * Moves the form to row select, makes sure the columns are chosen, and writes that row's cell
	 * array, primary keys array and query values array.
	 */
	public void getRow(int select) throws Exception {
		getCreationForm();
		absolute(htmlForm, select);

		selectColumns();
		out.println(a.a("") + com.getCode() + a.a("") + getRowArray() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + getPrimaryKeysArray()
				+ a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + getQueryValuesArray()
				+ a.a(""));
	}

	public void gridEdit(int select) throws Exception {
		gridEdit(select, true);
	}

	/**
	 * For each row i, copies the normalized expression and replaces every column variable in it
	 * with that row's value as a JavaScript literal. It then writes the test and the colour call
	 * for the column indices in cols. gridValues must not be empty, because the row count comes
	 * from the first column's list. An empty colVector colours the whole row. A non-empty
	 * colVector that matches no shown column writes nothing. For example, with shown columns NAME,
	 * AGE and CITY and colVector {CITY}, cols receives index 2.
	 */
	private void paintLineUsingExpression(String expression, String color,
			Collection<String> colVector) {
		String[] tempValues = gridValues.keySet().toArray(new String[0]);

		String cols = "";
		Integer size = gridValues.get(tempValues[0]).size();
		// Recupera os indices das colunas
		for (int c = 0; c < showFormColumns.size(); c++)
			if (colVector.contains(showFormColumns.get(c)))
				cols += a.a("") + c;

		if (colVector.size() == 0 || cols.length() > 0)
			for (int i = 0; i < size; i++) {
				// The expression is normalized again for every row, so substitutions from row i
				// never leak into row i + 1.
				String normalized = Functions.normalizeExpression(expression);

				for (String tempValue : tempValues) {
					String variable = a.a("").concat(tempValue).concat(a.a(""));
					// A variable is replaced only when the raw expression mentions the column name
					// and the normalized text holds the wrapped variable form.
					if (expression.contains(tempValue))
						if (normalized.contains(variable))
							normalized = normalized.replace(variable, a.a("")
									.concat(gridValues.get(tempValue).get(i)
											.toJS()).concat(a.a("")));
				}

				out.println(a.a("").concat(normalized).concat(a.a("")));
				out.println(a.a("") + com.getCode() + a.a("") + i
						+ a.a("").concat(color).concat(a.a("")).concat(cols)
						.concat(a.a("")));
				out.println(a.a(""));
			}

	}

	/**
	 * The field lists are dropped, and the search runs with no extra criteria.
	 */
	@Override
	public boolean searchResults(List<String> fieldNames,
			List<String> fieldValues, List<String> fieldTypes, boolean bool1,
			boolean bool2) throws Exception {
		return searchResults(null, bool1, bool2);
	}

	/**
	 * Joins the component's field names with a separator to build the column name. It accepts the
	 * element when its type is allowed and either no COLUNAS list exists or the name is in it.
	 * showColumns must already be set by selectColumns.
	 */
	private boolean nonEditableGridElem(HTMLElement e) {
		String compName = "";
		for (String fld : e.getComponent().getFields())
			if (compName.length() > 0)
				compName = compName.concat(a.a("")).concat(fld);
			else
				compName = fld;

		return ALLOWED_COMPONENTS.contains(e.getComponent().getType())
				&& (showColumns.size() == 0 || showColumns.contains(compName));
	}

	/**
	 * Leaves include mode and writes pending changes to the database only when the form's result
	 * set is caching updates.
	 */
	public void post(boolean include, boolean log, int logCode, WFRForm targetForm)
			throws Exception {
		includeMode = false;

		getCreationForm();
		CachedResultSet crs = htmlForm.getResultSet();

		if (crs != null && crs.isCached())
			crs.applyCachedUpdates(data.connection(), out);
	}

	/**
	 * Reacts only to fields named in the PARAMETROS criteria, and only when the parent row has
	 * data. It returns true when the stored value differs after assignment; a null old value is
	 * compared as empty.
	 */
	@Override
	public boolean setValue(String fieldName, String value) throws Exception {
		if (hasParams)
			if (rs != null && data.hasData(rs))
				if (new Criteria(com.getProperty(ComponentProperty.PARAMETROS)).hasValue(fieldName)) {
					String oldValue = rs.getString(fieldName);
					if (oldValue == null)
						oldValue = "";

					super.setValue(fieldName, value);
					return !oldValue.equals(rs.getString(fieldName));
				}

		return false;
	}

	/**
	 * Filters the cached grid elements through showElement, keeping their order.
	 */
	public List<HTMLElement> getSelectedElements() throws Exception {
		selectColumns();

		List<HTMLElement> vector = new ArrayList<HTMLElement>(
				gridElements.size());
		Iterator<HTMLElement> iter = gridElements.iterator();
		while (iter.hasNext()) {
			HTMLElement element = iter.next();

			if (showElement(element))
				vector.add(element);
		}

		return vector;
	}

	/**
	 * Closing the cached form result set and dropping htmlForm forces a fresh load on re-render.
	 * Dependents are refreshed without keeping the master's current row.
	 */
	@Override
	public void refresh() throws Exception {
		data.closeFormResultSet(com.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;
		innerHTML(null, null);
		refreshDependentsGrid(false);
	}

	/**
	 * In read-only mode it keeps the elements accepted by nonEditableGridElem and gives each a tab
	 * index equal to its position in COLUNAS. For example, COLUNAS "B\nA" gives B index 0 and A
	 * index 1, so B sorts first. With no list, every element gets -1. In editable mode it sorts
	 * the form elements and keeps the allowed non-hidden ones.
	 */
	private void selectColumns() throws Exception {
		if (selected)
			return;

		htmlForm.createElements();
		List<HTMLElement> elements = htmlForm.getElements();

		List<HTMLElement> gridElements = new ArrayList<HTMLElement>(
				elements.size());

		if (!editable) {
			// Aceita apenas os componentes passados na propriedade COLUNAS
			showColumns = Functions.stringToList(com
					.getProperty(ComponentProperty.COLUNAS), "\n");

			for (int i = 0; i < elements.size(); i++) {
				HTMLElement element = elements.get(i);

				if (nonEditableGridElem(element)) {
					String compName = "";
					for (String fld : element.getComponent().getFields())
						if (compName.length() > 0)
							compName = compName.concat(a.a("")).concat(fld);
						else
							compName = fld;

					gridElements.add(element);
					element.setTabIndex(showColumns.indexOf(compName));
				}
			}
		} else {
			Collections.sort(elements);
			showColumns = Collections.emptyList();

			for (int i = 0; i < elements.size(); i++) {
				HTMLElement element = elements.get(i);
				if (editableGridElem(element))
					gridElements.add(element);
			}
		}

		// ordena por tabindex
		Collections.sort(gridElements);

		// Publishes the chosen column list in the session under a key built from the form GUID and
		// component name, and sets a second marker attribute for the form.
		request.getSession().setAttribute(
				form.getGuid() + a.a("") + com.getName(),
				gridElements);
		request.getSession().setAttribute(form.getGuid() + a.a(""), "");

		// Development mode keeps the computed lists as they are. Otherwise the user info receives
		// them with a key built from the form GUID and grid field and returns the lists to use.
		if (htmli.isDevelopmentMode()) {
			this.gridElements = gridElements;
			this.formElements = elements;
		} else {
			this.gridElements = htmli.getUserInfo().getGridFields(
					form.getGuid() + a.a("")
							+ getGridField(), gridElements);
			this.formElements = htmli.getUserInfo().getGridFields(
					form.getGuid() + a.a("")
							+ getGridField(), elements);
		}
		selected = true;
	}

	public void error() throws Exception {
		getCreationForm().error();
	}

	/**
	 * Runs a full unfiltered search first, so htmlForm and the rendered grid exist before the
	 * flags below are written.
	 */
	public void designJsObject() throws Exception {
		searchResults((List<String>) null, null, null, false, false);
		boolean multiSelect = Functions.stringToBoolean(sys
				.getAdvancedProperty(a.a("")));
		out.println(a.a("") + com.getCode() + a.a("") + multiSelect
				+ a.a(""));

		if (htmli.getAccess() == AccessType.PERMISSION)
			out.println(a.a("") + com.getCode()
					+ a.a("")
					+ Functions.stringToJs(com.getDescription())
					+ a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ GridEventParam.asStringArray(eventParams) + a.a(""));

		boolean popupmenu = Functions.stringToBoolean(sys
				.getAdvancedProperty(a.a("")));

		out.println(a.a("") + com.getCode() + a.a("")
				+ popupmenu + a.a(""));

		// The numeric-column width is omitted when that column is disabled (it is enabled by
		// default). Otherwise the component width is used when set, else a system advanced
		// property. A line is written only when a non-empty value results.
		String disabledColsProperty;
		if (!com.getPropertyAsBool(
				ComponentProperty.GRADE_HABILITAR_COLUNA_NUMERICA, true))
			disabledColsProperty = "";
		else if (com.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA)
				.trim().length() > 0)
			disabledColsProperty = com.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA);
		else
			disabledColsProperty = Functions.stringToJs(sys
					.getAdvancedProperty(a.a("")));

		if (disabledColsProperty != null && disabledColsProperty.length() > 0)
			out.println(a.a("") + com.getCode() + a.a("")
					+ disabledColsProperty + a.a(""));
	}

	/**
	 * Setting forFilter makes searchResults skip master-row filtering, and bool2 = true routes
	 * output through an InnerPrintWriter. searchResults as shown always returns true, so
	 * dependents are always refreshed.
	 */
	public boolean filter(Criteria criteria) throws Exception {
		forInner = true;
		forFilter = true;
		boolean hasData;
		if ((hasData = searchResults(criteria, false, true))) {
			refreshDependentsGrid(false);
		}
		return hasData;
	}

	/**
	 * Builds a temporary HTMLGrid for each grid component on the form that has a GRID_PAI. Only
	 * those whose master is this exact component object are re-rendered, and then the call
	 * recurses. For a chain A → B → C, refreshing A re-renders B, and B's call re-renders C. With
	 * current set, each dependent keeps the master's current row instead of jumping to the first
	 * row of its page.
	 */
	public void refreshDependentsGrid(boolean current) throws Exception {
		List<WFRComponent> components = com.getForm().getAllComponents();
		Iterator<WFRComponent> iter = components.iterator();

		while (iter.hasNext()) {
			WFRComponent component = iter.next();
			if (component.getType() == GRID)
				if (component.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
					HTMLGrid grid = new HTMLGrid(htmli, this.data, this.sys,
							component, this.rs, out);
					grid.setHttpServletRequest(this.request);
					grid.setHttpServletResponse(this.response);

					if (current)
						grid.setMasterOnCurrent(true);

					if (grid.getMasterGridComponent() == com) {
						grid.innerHTML(null, null);
						grid.refreshDependentsGrid(current);
					}
				}
		}
	}

	/**
	 * Writes every form field's value at htmlForm's current row as a comma-separated list of
	 * JavaScript literals, with String values trimmed. Without QUERY_VALUES_LIST only the empty
	 * wrapper is returned. form and htmlForm must already be set.
	 */
	public String getQueryValuesArray() throws Exception {
		List<WFRMetaData> fields = form.getAllFields();
		StringBuilder keys = new StringBuilder();
		keys.append("");

		if (eventParams.contains(GridEventParam.QUERY_VALUES_LIST)) {
			boolean first = true;
			for (WFRMetaData md : fields) {
				if (first)
					first = false;
				else
					keys.append(a.a(""));

				Object value = htmlForm.getResultSet().getObject(md.getField());
				if (value instanceof String)
					value = value.toString().trim();

				keys.append(VariantPool.get(value).toJS());
			}
		}

		keys.append("");
		return keys.toString();
	}

	public boolean isMasterOnCurrent() {
		return masterOnCurrent;
	}

	/**
	 * Hands the event to htmlForm.designExecuteRule with a target name built from the component
	 * code and the event key.
	 */
	private void designGridEvent(String eventKey, String event)
			throws Exception {
		htmlForm.designExecuteRule(event, a.a("") + com.getCode()
				+ a.a("") + eventKey + a.a(""), a.a(""));
	}

	/**
	 * The row number is saved in the session before the form moves, and only if none is saved yet.
	 * navigateResults later restores and removes it, and searchResults discards it. select = -1
	 * marks an insert, which saves nothing. Shown columns get their full script and dependency
	 * handling; every other element gets only its hidden form, and every element code is added to
	 * the list written last.
	 */
	public void gridEdit(int select, boolean setValues) throws Exception {
		getCreationForm();

		if (select != -1 && request.getSession().getAttribute(a.a("") + com.getCode()) == null)
			request.getSession().setAttribute(a.a("") + com.getCode(),
					htmlForm.getResultSet().getRow());

		if (setValues)
			htmlForm.edit();

		absolute(htmlForm, select);
		selectColumns();

		StringBuffer ret = new StringBuffer();

		ret.append(a.a("") + com.getCode() + a.a(""));

		boolean initX = true;
		Iterator<HTMLElement> iter = htmlForm.getElements().iterator();
		while (iter.hasNext()) {
			HTMLElement element = iter.next();

			if (gridElements.contains(element) && showElement(element)) {
				element.designJs(false);
				element.handleComponentDependence();
			} else
				element.getHiddenElement().designJs(false);

			if (!initX)
				ret.append(a.a(""));

			ret.append(a.a("")).append(element.getComponent().getCodeStr());
			initX = false;
		}

		ret.append(a.a(""));
		out.println(ret.toString());
	}

	/**
	 * Puts the form in include mode, then writes the edit script for the new row without calling
	 * edit() and without saving a row in the session.
	 */
	public void getIncludeRow() throws Exception {
		getCreationForm();
		htmlForm.include();
		gridEdit(-1, false);
	}

	/**
	 * Buttons and images are excluded even though they are allowed as columns.
	 */
	public static boolean isCommandAllowed(HTMLElement element) {
		return isAllowed(element) && !(element instanceof HTMLButton)
				&& !(element instanceof HTMLImage);
	}

	/**
	 * The row number is captured after the delete because refreshPage re-navigates and moves the
	 * cursor. It is restored only when positive, and dependents are then refreshed against that
	 * row.
	 */
	public void delete(int select) throws Exception {
		getCreationForm();
		absolute(htmlForm, select);
		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();

		int row = htmlForm.getResultSet().getRow();
		refreshPage();
		if (row > 0)
			htmlForm.getResultSet().absolute(row);

		refreshDependentsGrid(true);
		out.println(a.a("") + com.getCode() + a.a(""));
	}

	public HTMLNavigation getNavigation() {
		return nav;
	}

	/**
	 * Hidden components are excluded in editable mode, although read-only mode may show them.
	 */
	private boolean editableGridElem(HTMLElement e) {
		return ALLOWED_COMPONENTS.contains(e.getComponent().getType())
				&& e.getComponent().getType() != HIDDEN;
	}

	/**
	 * Appends one row. showResultsTop must have run first: the script buffers must end with their
	 * opening bracket, and every column name must be a key in gridValues. A separator is added
	 * only when the buffer does not end with '[', so the first array follows the bracket directly.
	 */
	public void showResult(ResultSet rs) throws Exception {
		lastGridRowNo = rs.getRow();
		rows++;

		if (scriptPrimayKeys.charAt(scriptPrimayKeys.length() - 1) != '[')
			scriptPrimayKeys.append(a.a(""));

		scriptPrimayKeys.append(getPrimaryKeysArray());

		if (scriptQueryValues.charAt(scriptQueryValues.length() - 1) != '[')
			scriptQueryValues.append(a.a(""));

		scriptQueryValues.append(getQueryValuesArray());

		if (ci > 0)
			out.println(a.a(""));

		out.print("");
		boolean c = false;
		int cl = -1;

		Iterator<HTMLElement> iter2 = formElements.iterator();
		while (iter2.hasNext()) {
			HTMLElement element = iter2.next();

			String compName = "";
			for (String fld : element.getComponent().getFields())
				if (compName.length() > 0)
					compName = compName.concat(a.a("")).concat(fld);
				else
					compName = fld;

			if (compName == null || compName.trim().length() == 0)
				compName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);

			if (compName != null && compName.trim().length() > 0) {
				Object value = element.getObjectValue();

				// The size check lets each list gain at most one value per row. When two elements
				// share a name, only the first adds a value for that row.
				if (gridValues.get(compName).size() < rows)
					if (value != null && value.getClass() == String.class)
						gridValues.get(compName).add(VariantPool.get(value.toString().trim()));
					else
						gridValues.get(compName).add(VariantPool.get(value));
			}

			String value = "";

			// cl counts only shown columns, so it matches the column indices written by
			// showResultsTop and showResultsDown.
			if (gridElements.contains(element) && showElement(element)) {
				cl++;

				if (c)
					out.print(a.a(""));

				c = true;

				// Password fields never reach getGridShowValue; a fixed placeholder is written
				// instead.
				if (element.getComponent().isPassword())
					value = a.a("");
				else {
					value = element.getGridShowValue(this, rows - 1, cl);
					if (scriptDisabled)
						value = Functions.stringToHTMLString(value);
				}

				// Null, blank and one placeholder value are all replaced by a single default cell
				// text.
				if (value == null || value.trim().length() == 0 || value.trim().equals(a.a("")))
					value = a.a("");

				out.print(value);
				hasData = true;
			}
		}
		ci++;
		out.print("");
	}

	/**
	 * Builds the filter in this order: component parameters evaluated against the parent row
	 * (this.rs), then the caller's criteria items, then the master grid's row values. The local rs
	 * shadows the field from here on.
	 */
	public boolean searchResults(Criteria criteria, boolean bool1, boolean bool2)
			throws Exception {
		forNavigation = false;

		if (!com.hasFormReference())
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);

		request.getSession().removeAttribute(a.a("") + com.getCode());

		form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM),
				data.connection());
		ResultSet rs = null;

		Criteria formFilter = new Criteria(com.getProperty(ComponentProperty.PARAMETROS),
				this.rs, data, request);
		formFilter.updateFieldsType(form);

		if (criteria != null)
			for (Iterator<String> iter1 = criteria.getKeys(); iter1.hasNext();) {
				String key = iter1.next();

				formFilter.addItem(key, criteria.getItem(key).value,
						criteria.getItem(key).type);
			}

		// The temporary master HTMLGrid is used only for its navigation, which moves the master
		// result set to the first row of its page. With masterOnCurrent, the current master row is
		// used instead. With no master row, the filter is marked empty so the grid shows nothing.
		if (masterGridComponent != null && !forFilter) {
			rs = data.getFormResultSet(
					masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			if (rs != null) {
				HTMLGrid masterGrid = new HTMLGrid(htmli, this.data, this.sys,
						masterGridComponent, this.rs, out);
				boolean noData = false;

				if (!masterOnCurrent) {
					masterGrid.getNavigation().gotoFirstFromPage(rs);
					noData = !rs.next();
				} else
					noData = !data.hasData(rs);

				if (noData)
					formFilter.setEmptyData(true);
				else {
					// The master cursor is saved before masterGridFilter is evaluated and moved
					// back to that row afterwards.
					int row = rs.getRow();

					Criteria masterFilter = new Criteria(masterGridFilter, rs);
					for (Iterator<String> iter1 = masterFilter.getKeys(); iter1
							.hasNext();) {
						String key = iter1.next();
						formFilter.addItem(key, masterFilter.getItem(key).value);
					}

					rs.absolute(row);
				}
				filteredByMaster = true;
			}
		}

		// Outside inner rendering, the form property can force an empty result, so the grid opens
		// with no rows.
		if (this.form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")
				&& !forInner)
			formFilter.setEmptyData(true);

		htmlForm = new HTMLForm(htmli, sys,
				com.getProperty(ComponentProperty.CODIGO_FORM), data, out, formFilter, false, true,
				!data.isInInsert(this.rs), request);
		htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);

		rs = data.getFormResultSet(form.getCodeStr(), request);
		// While the parent row is being inserted, a parameterised grid caches its changes in the
		// result set; post or end later applies or discards them. The cast assumes a
		// CachedResultSet.
		if (data.isInInsert(this.rs) && hasParams)
			((CachedResultSet) rs).setDoCache(true);

		rs.beforeFirst();
		navigateResults(a.a(""), bool1, bool2);

		return true;
	}

	/**
	 * include is read before postUpdates, because saving ends include mode. After saving, the row,
	 * key and value arrays are written again in one line, and the include marker line is written
	 * only for a new row.
	 */
	public void postUpdates() throws Exception {
		try {
			getCreationForm();

			boolean include = htmlForm.isInIncludeMode();

			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			htmlForm.startModify();
			htmlForm.postUpdates(false, false, -1, null, true, true);
			htmlForm.end();

			selectColumns();
			out.println(a.a("") + com.getCode() + a.a("")
					+ getRowArray() + a.a("") + getPrimaryKeysArray()
					+ a.a("") + getQueryValuesArray() + a.a(""));

			if (include)
				out.println(a.a("") + com.getCode()
						+ a.a(""));

			boolean odd = true;
			String column;

			// When the request names a checkbox column, odd is that checkbox's DB-aware flag, so
			// toggling a non-database checkbox skips the page reload.
			if (Boolean.valueOf(request.getParameter(a.a("")))
					&& (column = request.getParameter(a.a(""))) != null
					&& column.length() > 0)
				for (Iterator<HTMLElement> iter2 = htmlForm.getElements()
						.iterator(); iter2.hasNext();) {
					HTMLElement element = iter2.next();
					if (element.getComponent().getType() == CHECKBOX)
						if (element.getComponent().getCodeStr().equals(column)) {
							odd = element.getComponent().isDBAware();
							break;
						}
				}

			// The page is reloaded only when conditional colours are configured and the result set
			// is not caching, because colours are computed per page in showResultsDown.
			boolean refreshRs = odd && !htmlForm.getResultSet().isCached()
					&& com.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0;

			if (refreshRs) {
				int row = htmlForm.getResultSet().getRow();
				refreshPage();
				if (row > 0)
					htmlForm.getResultSet().absolute(row);
			}
			refreshDependentsGrid(true);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the same cell array as showResult for htmlForm's current row. The row index is
	 * getRow() - 1, so row 3 is passed as 2.
	 */
	public String getRowArray() throws Exception {
		StringBuffer ret = new StringBuffer();
		ret.append("");

		boolean c = false;
		int cl = -1;
		Iterator<HTMLElement> iter = gridElements.iterator();

		while (iter.hasNext()) {
			HTMLElement element = iter.next();

			if (showElement(element)) {
				cl++;

				if (c)
					ret.append(a.a(""));

				c = true;
				String value;

				if (element.getComponent().isPassword())
					value = a.a("");
				else {
					int rn = htmlForm.getResultSet().getRow();
					value = element.getGridShowValue(this, rn - 1, cl);
					if (scriptDisabled)
						value = Functions.stringToHTMLString(value);
				}

				if (value == null || value.trim().length() == 0
						|| value.trim().equals(a.a("")))
					value = a.a("");

				ret.append(value);
			}
		}

		ret.append("");

		return ret.toString();
	}

	/**
	 * The rule runs on the client or the server. With && binding tighter than ||, the client
	 * branch is taken when a reloadable system has a JavaScript rule, or when a non-reloadable
	 * system has no server rule class. gridValues must be non-empty, and cols is built the same
	 * way as in paintLineUsingExpression.
	 */
	private void paintLineUsingRules(String rule, String color,
			Collection<String> colVector) throws Exception {
		String reducedRule = RulesFunctions.reduceVariable(rule);

		String cols = "";
		String[] tempValues = gridValues.keySet().toArray(new String[0]);
		Integer size = gridValues.get(tempValues[0]).size();

		// Recupera os indices das colunas
		for (int c = 0; c < showFormColumns.size(); c++)
			if (colVector.contains(showFormColumns.get(c)))
				cols += a.a("") + c;

		if (colVector.size() == 0 || cols.length() > 0)
			if (sys.isReloadable() && sys.getJSManager().isJSRule(rule)
					|| !sys.isReloadable()
					&& sys.getRuleManager().getRuleClass(rule) == null) {
				// For each row, writes script that sets that row's column values, defines a
				// per-row function named from the system code and i that calls the reduced rule,
				// invokes it, and applies its result or the configured colour to cols.
				for (int i = 0; i < size; i++) {
					out.println(a.a("") + com.getCode()
							+ a.a("") + i + a.a(""));

					for (String tempValue : tempValues)
						out.println(a.a("") + com.getCode() + a.a("") + i
								+ a.a("") + tempValue + a.a("")
								+ gridValues.get(tempValue).get(i).toJS()
								+ a.a(""));

					String callFuncName = a.a("") + sys.getCode()
							+ a.a("") + i;
					out.println(a.a("") + callFuncName
							+ a.a("") + reducedRule + a.a("") + sys.getCode()
							+ a.a("") + form.getCodeStr() + a.a("")
							+ com.getCode() + a.a("") + i
							+ a.a("") + i + a.a(""));
					out.println(a.a("") + callFuncName
							+ a.a(""));

					out.println(a.a("") + com.getCode()
							+ a.a("") + i + a.a("")
							+ callFuncName + cols + a.a(""));

					out.println(a.a("") + callFuncName
							+ a.a(""));
					out.println(a.a("") + com.getCode()
							+ a.a("") + i + a.a("")
							+ color + a.a("") + cols + a.a(""));

					out.println(a.a(""));
				}
			}

			else {
				// Server branch: the rule is loaded once, then run for each row with a map of
				// column name to value and the row index. Each run is wrapped in a transaction and
				// committed.
				WFRFormData formData = new WFRFormData(
						(WFRResultSet) data.getFormResultSet(form.getCodeStr(),
								request), request, form, data, out);
				WFRRuleClient wfrClient = new WFRRuleClient(sys, data,
						new WFRPrintWriter(out), request);
				WFRRuleManager rm = sys.getRuleManager();
				WFRRule r = rm.getRuleClass(rule, wfrClient,
						data.connection(), formData, htmli
								.isDevelopmentMode());
				Map gv;
				for (int i = 0; i < size; i++) {
					gv = new HashMap();

					for (String tempValue : tempValues)
						gv.put(tempValue, gridValues.get(tempValue).get(i));

					Variant[] params = new Variant[] { VariantPool.get(gv),
							VariantPool.get(i) };
					data.connection().startTransactionIfNecessary();
					Variant v = r.execute(params);
					data.connection().commitTransaction();
					WFRRuleType type = v.getType();

					// A true BOOLEAN result applies the configured colour, a STRING result is used
					// as the colour itself, and other result types leave the row unchanged.
					if (type == WFRRuleType.BOOLEAN) {
						if (v.getBoolean())
							out.println(a.a("")
									+ com.getCode()
									+ a.a("")
									+ i
									+ a.a("")
									+ color
									+ a.a("") + cols + a.a(""));
					}

					else if (type == WFRRuleType.STRING)
						out.println(a.a("")
								+ com.getCode()
								+ a.a("")
								+ i
								+ a.a("")
								+ v.toJS()
								+ cols + a.a(""));
				}
			}
	}

	/**
	 * bool2 switches to inner rendering, and setPrintWriter also moves the navigation to the new
	 * writer.
	 */
	public void navigateResults(String order, boolean bool1, boolean bool2)
			throws Exception {
		if (bool2) {
			forInner = true;
			setPrintWriter(new InnerPrintWriter(out));
		}
		getCreationForm();

		// The full setup script is written only for non-inner rendering: creation data, size and
		// paging, mode flags, master link and toolbar permissions.
		if (!forInner) {
			StringBuilder buffer = new StringBuilder();
			htmlForm.addFormLoadInformations();

			buffer.append(a.a("")).append(com.getCode()).append(a.a(""))
					.append(getClass().getSimpleName()).append(a.a(""));
			buffer.append(sys.getCode()).append(a.a(""));
			buffer.append(com.getForm().getCode()).append(a.a(""));
			buffer.append(com.getCode()).append(a.a(""));
			buffer.append(getX()).append(a.a(""));
			buffer.append(getY()).append(a.a(""));
			buffer.append(getWidth()).append(a.a(""));

			buffer.append(getHeight()).append(a.a(""));
			buffer.append(form.getCode());
			buffer.append(a.a(""));
			out.println(buffer);

			out.println(a.a("") + com.getCode() + a.a("")
					+ pagingSize + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("")
					+ form.getGuid() + a.a(""));

			out.println(a.a("") + com.getCode() + a.a("")
					+ form.getWidth() + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("")
					+ form.getHeight() + a.a(""));

			out.println(a.a("") + com.getCode() + a.a("")
					+ (com.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0) + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("")
					+ (com.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase("") == 0) + a.a(""));

			if (isReadOnly())
				out.println(a.a("") + com.getCode()
						+ a.a(""));

			if (!isEnabled())
				out.println(a.a("") + com.getCode()
						+ a.a(""));

			if (com.getProperty(ComponentProperty.PERMITE_ORDENACAO).equalsIgnoreCase(""))
				out.println(a.a("") + com.getCode()
						+ a.a(""));

			if (com.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0
					&& Functions.isNumeric(com.getProperty(ComponentProperty.ALTURA_LINHA)))
				out.println(a.a("") + com.getCode()
						+ a.a("")
						+ com.getProperty(ComponentProperty.ALTURA_LINHA) + a.a(""));

			if (com.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0
					&& Functions.isNumeric(com.getProperty(ComponentProperty.LARGURA_CABECALHO)))
				out.println(a.a("") + com.getCode()
						+ a.a("")
						+ com.getProperty(ComponentProperty.LARGURA_CABECALHO) + a.a(""));

			if (com.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase(
					a.a("")))
				out.println(a.a("") + com.getCode()
						+ a.a(""));

			if (masterGridComponent != null) {
				out.println(a.a("") + com.getCode() + a.a("")
						+ masterGridComponent.getName() + a.a(""));

				out.println(a.a("") + com.getCode() + a.a("")
						+ masterGridFilter + a.a(""));
			}

			out.print(a.a("") + com.getCode() + a.a(""));

			// Each toolbar flag is 1 or -1. For example, include is 1 when the user may include
			// and the form shows its include image, or whenever access is PERMISSION; with
			// permission but no image it is -1.
			out.print((getFormPermission().getInclude() && form.getIMGInclude())
					|| htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(a.a(""));
			out.print((!getFormPermission().getReadOnly() && form.getIMGAlter())
					|| htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(a.a(""));
			out.print((getFormPermission().getDelete() && form.getIMGDelete())
					|| htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(a.a(""));
			out.print(form.getIMGUpdate() ? 1 : -1);
			out.println(a.a(""));

			out.print(a.a("") + com.getCode() + a.a(""));
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(a.a(""));
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(a.a(""));

			out.print(a.a("") + com.getCode() + a.a(""));
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(a.a(""));
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(a.a(""));

			designGridEvents();
		}

		// Restores the row saved by gridEdit before paging and removes it, so the row is restored
		// only once.
		if (request.getSession().getAttribute(a.a("") + com.getCode()) != null) {
			htmlForm.absolute((Integer) request.getSession().getAttribute(
					a.a("") + com.getCode()));
			request.getSession().removeAttribute(a.a("") + com.getCode());
		}

		nav.navigateResults(com.getProperty(ComponentProperty.CODIGO_FORM), order, 1, request);

		// gridElements must be filled by selectColumns by now, or this loop fails.
		errors.addAll(form.getErrors());

		Iterator<HTMLElement> iterator = gridElements.iterator();
		while (iterator.hasNext()) {
			HTMLElement last = iterator.next();

			errors.addAll(last.getErrors());
		}

		if (forNavigation) {
			refreshDependentsGrid(false);
		}
	}

	/**
	 * Writes the negation of each of the navigation's first, previous, next and last results, in
	 * that order.
	 */
	private void checkNavigation() {
		out.println(a.a("") + com.getCode() + a.a("") + (!nav.first()) + a.a("")
				+ (!nav.previous()) + a.a("") + (!nav.next()) + a.a("")
				+ (!nav.last()) + a.a(""));
	}

	public static boolean isAllowed(HTMLElement element) {
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType());
	}

	@Override
	public void showResultsDown() throws Exception {
		out.println();

		out.println(a.a(""));

		// Closes the key and value arrays and writes the number of primary keys and fields per
		// row.
		scriptPrimayKeys.append(a.a(""));
		out.println(scriptPrimayKeys);
		out.println(a.a("") + com.getCode() + a.a("")
				+ form.getPrimaryKeys().size() + a.a(""));

		scriptQueryValues.append(a.a(""));
		out.println(scriptQueryValues);
		out.println(a.a("") + com.getCode() + a.a("")
				+ form.getAllFields().size() + a.a(""));

		if (htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
			resizable = htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM)
					.equalsIgnoreCase("");

		// The data flag depends on the master result set when there is a master. Without one it
		// depends on the parent result set, and is also true when the component has no DB-aware
		// parameter dependence. A result set still caching counts as no data.
		if (masterGridComponent != null) {
			ResultSet masterRs = data.getFormResultSet(
					masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			out.println(a.a("") + com.getCode() + a.a("")
					+ (data.hasData(masterRs) && !((CachedResultSet) masterRs).doCache()) + a.a(""));
		} else
			out.println(a.a("") + com.getCode() + a.a("")
					+ ((data.hasData(rs) && !((CachedResultSet) rs).doCache()) || !com.hasDBAwareParamsDependence())
					+ a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ hasData + a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ lastGridRowNo + a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ com.getCode() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("")
				+ com.getCode() + a.a("") + com.getCode() + a.a("")
				+ com.getCode() + a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ htmlForm.getResultSet().doCache() + a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ resizable + a.a(""));

		out.println(a.a("") + com.getCode() + a.a("")
				+ execOnChangeOnNavigate + a.a(""));

		String executeOnDoubleClickStr;
		// A non-blank component property takes precedence over the system advanced property.
		if (com.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR).trim().length() > 0)
			executeOnDoubleClickStr = com.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR);
		else
			executeOnDoubleClickStr = sys
					.getAdvancedProperty(a.a(""), "");

		boolean executeOnDoubleClick = Functions
				.stringToBoolean(executeOnDoubleClickStr);

		out.println(a.a("") + com.getCode() + a.a("")
				+ executeOnDoubleClick + a.a(""));

		if (filteredByMaster && !masterOnCurrent)
			out.println(a.a("") + com.getCode()
					+ a.a(""));
		out.println(a.a("") + com.getCode() + a.a(""));

		// Keys with the rule prefix are split into a rule part and a colour. The rule name is the
		// first part minus a fixed-length prefix and its last character. Every other key is split
		// into an expression and a colour.
		Iterator<String> ccIter = ccolor.map.keySet().iterator();
		while (ccIter.hasNext()) {
			String condition = ccIter.next();
			String[] temp;
			if (condition.startsWith(a.a(""))) {
				temp = condition.split(a.a(""));
				String rule = temp[0].substring(13, temp[0].length() - 1);
				paintLineUsingRules(rule, WFRAppearance.getColor(temp[1]),
						ccolor.map.get(condition));
			} else {
				temp = condition.split(a.a(""));
				paintLineUsingExpression(temp[0], WFRAppearance
						.getColor(temp[1]), ccolor.map.get(condition));
			}
		}

		// cl counts shown columns only, so a numeric column's index matches its position in the
		// header arrays.
		int cl = -1;
		Iterator<HTMLElement> iterator2 = formElements.iterator();
		while (iterator2.hasNext()) {
			HTMLElement element = iterator2.next();

			if (gridElements.contains(element) && showElement(element)) {
				cl++;
				if (element.isNumeric()
						|| element.getContentType() == CONTENT_TYPE_NUMBER)
					out.println(a.a("") + com.getCode()
							+ a.a("") + cl + a.a(""));
			}
		}
		if (forInner) {
			out.println(cellColors.toString());
			out.println(a.a("") + com.getCode() + a.a("")
					+ notFocusGrid + a.a(""));
			checkNavigation();
		} else
			out.println(cellColors.toString());

		// Sets the base dimensions that the next showResultsTop adds element sizes to.
		th = 75; // table height
		tw = 366; // table width
	}

	/**
	 * Pending include or edit changes are cancelled first, so re-navigation reloads clean rows.
	 */
	public void refreshPage() throws Exception {
		getCreationForm();
		forInner = true;
		forNavigation = false;
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode())
			htmlForm.cancelUpdates();

		navigateResults(a.a(""), false, true);
		checkNavigation();
		forInner = false;
	}

	private void absolute(HTMLForm hf, int select) throws Exception {
		hf.absolute(select);
	}

	public void cancelUpdates() throws Exception {
		getCreationForm();

		htmlForm.startModify();
		htmlForm.cancelUpdates();
	}

	public boolean isEditable() {
		return editable;
	}

	public ResultSet getNavigationResultSet() throws Exception {
		return getCreationForm().getResultSet();
	}

	/**
	 * The navigation writes to the same writer, so switching to an InnerPrintWriter also redirects
	 * its output.
	 */
	@Override
	public void setPrintWriter(PrintWriter out) {
		super.setPrintWriter(out);
		nav.setPrintWriter(out);
	}

	/**
	 * Resets the per-page state that showResult and showResultsDown depend on: the value lists,
	 * the column order and both script buffers, each opened with the component code.
	 */
	public void showResultsTop() throws Exception {
		selectColumns();

		boolean addVerticalSeparator = false;

		gridValues = new LinkedHashMap<String, List<Variant>>();
		showFormColumns = new ArrayList<String>();
		scriptPrimayKeys = new StringBuilder();
		scriptPrimayKeys.append(a.a("")).append(com.getCode()).append(a.a(""));
		scriptQueryValues = new StringBuilder();
		scriptQueryValues.append(a.a("")).append(com.getCode())
				.append(a.a(""));

		StringBuilder columnHeaders = new StringBuilder();
		columnHeaders.append(a.a("")).append(com.getCode())
				.append(a.a(""));

		StringBuilder columnWidths = new StringBuilder();
		columnWidths.append(a.a("")).append(com.getCode())
				.append(a.a(""));

		StringBuilder columnCodes = new StringBuilder();
		columnCodes.append(a.a("")).append(com.getCode())
				.append(a.a(""));

		row = "";
		Iterator<HTMLElement> iterator3 = formElements.iterator();
		while (iterator3.hasNext()) {
			HTMLElement element = iterator3.next();

			String compName = "";
			for (String fld : element.getComponent().getFields())
				if (compName.length() > 0)
					compName = compName.concat(a.a("")).concat(fld);
				else
					compName = fld;

			if (compName == null || compName.trim().length() == 0)
				compName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);

			// Every form element with a name gets a value list, even if it is not shown, so
			// conditional colours can test hidden fields. A repeated name replaces the earlier
			// list.
			if (compName != null && compName.trim().length() > 0)
				gridValues.put(compName, new LinkedList<Variant>());

			if (gridElements.contains(element)) {
				if (showElement(element)) {
					if (element.getWidth() > tw)
						tw = element.getGridWidth() + 22 + 15 + 15;
					th += element.getHeight() + 15;
				}

				if (showElement(element)) {
					compName = "";
					for (String fld : element.getComponent().getFields())
						if (compName.length() > 0)
							compName = compName.concat(a.a("")).concat(fld);
						else
							compName = fld;
					if (compName == null || compName.trim().length() == 0)
						compName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
					showFormColumns.add(compName);

					columns++;

					// Separators go between columns only, so three shown columns add two
					// separators to each array.
					if (addVerticalSeparator) {
						columnHeaders.append(a.a(""));
						columnWidths.append(a.a(""));
						columnCodes.append(a.a(""));
						row += a.a("");
					}

					addVerticalSeparator = true;
					// The header is the translated description, escaped for a JavaScript string.
					String title = Functions.translate(element
							.getComponent().getProperty(ComponentProperty.DESCRICAO), com
							.getForm(), form.getSystem()
							.getApplicationResources());
					title = Functions.stringToJs(title, true);

					columnHeaders.append(a.a("")).append(title).append(a.a(""));
					columnWidths.append(element.getGridWidth());
					columnCodes.append(element.getComponent().getCodeStr());
					row += element.getComponent().getCode() + a.a("");
				}
			}
		}

		columnHeaders.append(a.a(""));
		columnWidths.append(a.a(""));
		columnCodes.append(a.a(""));
		row += "";

		out.println(columnHeaders);
		out.println(columnWidths);
		out.println(columnCodes);
		out.println(a.a("") + com.getCode() + a.a("")
				+ htmlForm.getResultSet().getRow() + a.a(""));

		out.println(a.a("") + com.getCode() + a.a(""));
	}

	public WFRComponent getMasterGridComponent() {
		return masterGridComponent;
	}

	/**
	 * An element is shown only when it is visible and marked for the grid, and it also passes the
	 * filter for the current mode.
	 */
	private boolean showElement(HTMLElement element) {
		boolean shown = element.getGridShow() && element.isVisible();

		if (editable)
			return shown && editableGridElem(element);
		else
			return shown && nonEditableGridElem(element);
	}

	/**
	 * Cached changes are discarded first. After the form ends, the form result set is closed so
	 * the next access reloads from the database.
	 */
	public void end() throws Exception {
		getCreationForm();

		CachedResultSet crs = htmlForm.getResultSet();
		boolean clear = false;

		if (crs != null && crs.isCached()) {
			crs.cleanCachedUpdates();
			clear = true;
		}

		htmlForm.end();

		if (clear)
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);
	}

	/**
	 * Re-renders through an InnerPrintWriter when the key is null, empty or a fixed marker, when
	 * the grid has parameters and a key, or when the grid has a master.
	 */
	public void innerHTML(WFRPrintWriter printer, String pkey)
			throws Exception {
		if ((hasParams && pkey != null && !pkey.equals(a.a("")))
				|| pkey == null || pkey.length() == 0
				|| pkey.equals(a.a(""))
				|| com.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
			forNavigation = false;
			forInner = true;
			notFocusGrid = true;
			setPrintWriter(new InnerPrintWriter(out));
			designJs(false);
			checkNavigation();
			forInner = false;
			out.println(a.a("") + com.getCode() + a.a(""));
		}
	}

	/**
	 * Overridden with no body, so grids write no z-index script.
	 */
	protected void setZIndexJS() {
	}

	/**
	 * form must already be loaded by getCreationForm or searchResults.
	 */
	private WFRAccessPermission getFormPermission() throws Exception {
		return sys.getAccess().getFormPermission(htmli.getAcessUser(),
				form.getCodeStr());
	}

	public void setMasterOnCurrent(boolean masterOnCurrent) {
		this.masterOnCurrent = masterOnCurrent;
	}

	/**
	 * Unlike searchResults, this builds the HTMLForm without a filter criteria. It also loads
	 * form, which other methods rely on.
	 */
	public HTMLForm getCreationForm() throws Exception {
		if (htmlForm == null) {
			form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM),
					data.connection());
			htmlForm = new HTMLForm(htmli, sys,
					com.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true,
					request);
			htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}

		return htmlForm;
	}

	public void setForFilter(boolean forFilter) {
		this.forFilter = forFilter;
	}

	/**
	 * Registers the six grid events, then processes and writes the focus and blur lists.
	 */
	private void designGridEvents() throws Exception {
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");

		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");

		processEvents(a.a(""), onFocus2);
		processEvents(a.a(""), onBlur2);
		doJsEvent(a.a(""), onFocus2);
		doJsEvent(a.a(""), onBlur2);
	}

	/**
	 * Same construction as getQueryValuesArray, limited to the primary key fields and gated by
	 * PRIMARY_KEY_LIST.
	 */
	public String getPrimaryKeysArray() throws Exception {
		List<WFRMetaData> keys = form.getPrimaryKeys();
		StringBuilder ret = new StringBuilder();
		ret.append("");

		if (eventParams.contains(GridEventParam.PRIMARY_KEY_LIST)) {
			for (int index = 0; index < keys.size(); index++) {
				WFRMetaData md = keys.get(index);

				if (index != 0)
					ret.append(a.a(""));

				Object value = htmlForm.getResultSet().getObject(md.getField());
				if (value instanceof String)
					value = value.toString().trim();

				ret.append(VariantPool.get(value).toJS());
			}
		}

		ret.append("");

		return ret.toString();
	}

	@Override
	public void designJsInit(String elementName) throws Exception {
		if (!forInner) {
			if (htmli.getAccess() == AccessType.PERMISSION)
				out.println(a.a("") + com.getCode()
						+ a.a("") + form.getDescription() + a.a(""));

			boolean disableUserCustomization;

			// A non-blank component property takes precedence over the system property. The
			// default and anonymous users are always denied customisation, matched by reference.
			if (com.getProperty(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO).trim()
					.length() > 0)
				disableUserCustomization = com.getPropertyAsBool(
						ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO);
			else
				disableUserCustomization = Functions.stringToBoolean(sys
						.getAdvancedProperty(a.a("")));

			disableUserCustomization = disableUserCustomization
					|| data.getUser() == WFRAccessUser.DEFAULT_USER
					|| data.getUser() == WFRAccessUser.ANONYMOUS_USER;

			out.println(a.a("") + com.getCode() + a.a("")
					+ disableUserCustomization + a.a(""));

			out.println(a.a("") + com.getCode() + a.a("")
					+ elementName + a.a("") + tabable + a.a(""));

			if (!isReport())
				checkNavigation();
		}
	}

	/**
	 * Parses COR_CONDICIONAL one line at a time. Each line's first token is the condition with its
	 * colour, and its second token lists column names, with blanks dropped. A repeated key merges
	 * its columns, and a key with no columns colours the whole row. The advanced property picks
	 * LinkedHashMap so rules are applied in line order; otherwise HashMap order is unspecified.
	 */
	private class ConditionalColor {
		private Map<String, Collection<String>> map;

		public ConditionalColor() {
			if (Functions.stringToBoolean(sys.getAdvancedProperty(a
					.a("")))) {
				map = new LinkedHashMap<String, Collection<String>>();
			} else {
				map = new HashMap<String, Collection<String>>();
			}

			StringTokenizer st = new StringTokenizer(com.getProperty(
					ComponentProperty.COR_CONDICIONAL), "\n");

			while (st.hasMoreTokens()) {
				StringTokenizer sp = new StringTokenizer(st.nextToken(),
						a.a(""));
				if (sp.hasMoreTokens()) {
					String key = sp.nextToken();
					Collection<String> value = new ArrayList<String>();

					if (sp.hasMoreTokens()) {
						sp = new StringTokenizer(sp.nextToken(), a.a(
								""));
						for (int d = 0; sp.hasMoreTokens(); d++) {
							String color = sp.nextToken().trim();
							if (color.length() > 0)
								value.add(color);
						}
					}

					if (map.containsKey(key))
						map.get(key).addAll(value);
					else
						map.put(key, value);
				}
			}
		}
	}
}
