/*
 * Builds and drives one server-side form over a shared result set. The constructors or a create
 * method load the WFRForm definition, check the user's form permissions, and get a result set,
 * either from the form's data rule or from the WFRData session cache; they then wrap it in
 * HTMLFormSearch and HTMLAction helpers. createElements lazily turns the tab components into
 * HTMLElement objects that share the result set, request, response and offsets. Navigation, edit,
 * include, delete, postUpdates and cancelUpdates move or change the result set, record the mode in
 * ResultSetProperties, then forward the same call to the elements. design and innerHTML write the
 * full page or a partial refresh to the PrintWriter.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.WFRAvailableRuleType;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Modes written to ResultSetProperties in this class are 0 after cancelUpdates, 1 after edit and 2
 * after include; refresh modes 0 to 3 decide how cancelUpdates brings the result set back.
 */
public class HTMLForm implements ResultSetModes {

    /**
     * Shared logger for rollback failures and for errors raised in delete, postUpdates, import
     * setup and filter application.
     */
    private static Logger logger = Logger.getLogger(HTMLForm.class);
    
    public static final String DESKTOP_PRESENTATION = "";

    public static final String WEB_PRESENTATION = "";

    /**
     * Fifteen script paths handed to mergeImports by designImportLight when a form, not a report,
     * is rendered.
     */
    private static final String[] DEFAULT_FORM_JS_IMPORT = {
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a("") };
    

    /**
     * Thirteen script paths handed to mergeImports by designImportLight when rendering for a
     * report.
     */
    private static final String[] DEFAULT_REPORT_JS_IMPORT = {
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a("") };

    /**
     * Loaded by sys.getForm in every constructor path; own() compares each element's component
     * form to this reference by identity.
     */
    protected WFRForm form;

    /**
     * Null until the first createElements call, which fills it once; delete sets it back to null
     * so the next createElements rebuilds it.
     */
    protected List<HTMLElement> elements;

    /**
     * Built by createElements from the elements that pass permit and are not read-only, then
     * sorted; exposed through getEditableElements.
     */
    protected List<HTMLElement> edtelements;

    /**
     * True while the result set sits on its insert row; set from data.isInInsert when loading, set
     * by include, and cleared by postUpdates and cancelUpdates.
     */
    protected boolean includeMode;

    /**
     * True after edit or when the loaded result set is already in edit; cancelUpdates clears it.
     */
    protected boolean editMode;

    /**
     * Sent to the client by printNavigation and prepareComponents; the create methods set it true
     * and the first constructor sets it only when a filter or link criteria has items.
     */
    protected boolean filterMode;

    /**
     * When not null, createElements keeps only components whose type is in this list; set it
     * before the first createElements call, since elements are not rebuilt afterwards.
     */
    private List allowedComponents;
    
    /**
     * When not null, createElements keeps only DB-aware components whose fields are all in this
     * list; like allowedComponents it only matters before the first build.
     */
    private List allowedFields;

    /**
     * Destination of all generated page and script text; the same writer is given to elements, the
     * search helper and rule execution.
     */
    protected PrintWriter out;

    /**
     * Vertical offset handed to each element at creation and again whenever setOffSetTop runs.
     */
    protected int top;

    /**
     * Horizontal offset handed to each element at creation and again whenever setOffSetLeft runs.
     */
    protected int left;

    /**
     * Form identifier used to load the WFRForm and compared with the system's main form and login
     * form properties in design.
     */
    protected String id;

    /**
     * Forms registered through addChild.
     */
    protected List<HTMLForm> children = new ArrayList<>(); //List of HTMLForms

    /**
     * Built over the form and result set; supplies the JavaScript action lists for change, load
     * and tab events. The create path without reload leaves it null.
     */
    protected HTMLAction action;

    /**
     * Created only under the search-form property check in the first constructor, and only when
     * reload is true in the menu create path, so it can be null.
     */
    protected HTMLFormSearch search;

    /**
     * Cursor shared with every element; much of the class casts it to CachedResultSet or
     * WFRResultSet, so it must be one of those types.
     */
    protected ResultSet rs;

    protected WFRSystem sys;
    
    /**
     * Background image path built in design; an empty value means no image, which designJsTabs
     * also checks when choosing the background.
     */
    private String image = "";

    /**
     * Component name to element, filled by createElements; getElementByName reads it without
     * building, so it is null before the first build.
     */
    protected Map<String, HTMLElement> elemsByName;

    protected Map<WFRComponent, HTMLElement> elemsByCom;

    /**
     * Starts true; turned off while inserting or when the form allows neither alteration nor
     * inclusion, and set back to true at the end of cancelUpdates.
     */
    protected boolean browseMode = true;

    /**
     * Defaults to NORMAL; PERMISSION makes design write the permission-editing call and extra
     * closing output.
     */
    protected AccessType access = AccessType.NORMAL;

    /**
     * When true, design writes the navigation script, the tab definitions and the navigation
     * state.
     */
    protected boolean showMenu;

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    /**
     * Copied from the postUpdates argument; end() then cancels pending updates, refreshing the
     * main row, before finishing.
     */
    protected boolean refreshData;

    /**
     * Set by postUpdates only for an insert when the caller asked to keep including; end() then
     * calls include() to start a new record.
     */
    protected boolean include;

    //Default filter
    protected Criteria filter = Criteria.BLANK_CRITERIA;

    /**
     * True when the interface access is DEVELOPMENT; adds per-element timing to innerHTML and is
     * passed to the data layer's insert, update and delete calls.
     */
    protected boolean developmentMode;

    /**
     * Milliseconds from instance creation (tini) to the end of the constructor or create; reported
     * by addFormLoadInformations in development access.
     */
    private long loadTime;

    /**
     * Taken once when the object is created, so a later create call from refreshPK measures
     * loadTime from construction, not from the refresh.
     */
    private long tini = System.currentTimeMillis();

    protected HTMLInterface htmli;

    /**
     * Snapshot of editMode taken at load, so innerHTML can report what mode the form had before
     * the current action changed it.
     */
    protected boolean wasEditMode;

    /**
     * Snapshot of includeMode taken at load, read by innerHTML for the same reason as wasEditMode.
     */
    protected boolean wasIncludeMode;

    /**
     * Set by postUpdates for an alteration; end() then calls rs.updateRow.
     */
    protected boolean update;
    
    /**
     * Set after data.doInclude succeeds; cancelUpdates uses it to push the new row into a
     * non-cached result set.
     */
    protected boolean inserted;

    /**
     * Maps a prefix plus each tab's hashCode to that tab's sorted elements; designJsTabs rebuilds
     * the same key to find them.
     */
    protected Map<String, List<HTMLElement>> tabs;

    protected int tabLeft;

    /**
     * Vertical start of the tab area; designJsTabs sets it to 0 or adds 20 to it depending on the
     * navigation and tab properties.
     */
    protected int tabTop = 42;

    protected int mode;

    /**
     * Operation of the current postUpdates: ' ' before it is known, 'I' for an insert, 'A' for an
     * alteration; error() cancels row updates only for 'A'.
     */
    protected char type;

    /**
     * Script statements collected by addOnLoad while components are written and emitted by
     * designOnload.
     */
    protected List<String> onLoad = new ArrayList<>();

    /**
     * Read from configuration; when true each script file is written as its own tag and merging is
     * redone on every call instead of once.
     */
    private boolean DEBUG;

    protected String url = "";

    protected Resources resources;

    protected WFRData data;

    /**
     * Component identifier for a form embedded in another component; when set, refreshPK rebuilds
     * through the component create path.
     */
    protected String comID;

    /**
     * Reset at the start of postUpdates and delete and set only when they open a transaction
     * themselves, so error() and delete roll back only their own transaction.
     */
    private boolean transactionStarted;

    /**
     * First of three patterns designExecuteRule tries on each rule line; group 1 holds the literal
     * text written into the script.
     */
    private static final Pattern literalPattern = Pattern.compile(a.a(""));

    /**
     * Third pattern tried; group 1 holds a field name resolved to the first component bound to
     * that field.
     */
    private static final Pattern fieldPattern = Pattern.compile(a.a(""));

    /**
     * Second pattern tried; group 1 holds a component name resolved through
     * form.getComponentByName.
     */
    private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));

    /**
     * Static, so shared by every instance: createElements overwrites it with the translated name
     * of the tab holding the latest detail panel found.
     */
    protected static String lastTab;

	/**
	 * Static flag set once a non-debug merge succeeds; later mergeImports calls skip merging
	 * unless DEBUG is on.
	 */
	protected static boolean merged;

    /**
     * Loads the form and, only when reload is true, its result set; with reload false rs stays
     * null and the mode checks below receive null.
     */
    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, boolean menu, boolean reload,
            HttpServletRequest request) throws Exception {
        this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.showMenu = menu;
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;
        this.top = 0;
        this.left = 0;
        this.form = sys.getForm(id, data.connection());
        // Permission is checked before any data is fetched, so a denied user gets the WFRException
        // without running a query.
        verifySecurity();
        // Hidden fields named in the request are registered on the form before any element is
        // created from it.
        defineInvisibleFields(request);
        this.rs = null;
        if (reload) {
            // A form with a data-rule action gets its rows from that rule through
            // onGetDataResultSet(false), which reuses cached properties when present; other forms
            // use the session-cached form result set.
            if (form.getActions(a.a("")) != null) {
                this.rs = onGetDataResultSet(false);
            } else {
                this.rs = data.getFormResultSet(id, request);
            }
        }
        this.includeMode = data.isInInsert(rs);
        this.editMode = data.isInEdit(rs);
        this.wasIncludeMode = this.includeMode;
        this.wasEditMode = this.editMode;
        // filterMode turns on when either the stored filter or the stored link criteria has at
        // least one item.
        this.filter = data.getFormFilter(String.valueOf(form.getCode()));
        Criteria link = data.getFormLink(String.valueOf(form.getCode()));
        if (this.filter.size() > 0 || link.size() > 0)
            this.filterMode = true;
        // The search helper exists only when both the system and the form search-form properties
        // match one of two fixed values; otherwise search stays null here.
        if ((data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("") || data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
				&& (form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("") || form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
	        this.search = new HTMLFormSearch(this, rs, sys, id, data, out, request);
	    }
        // The action helper is created even when rs is null.
        this.action = new HTMLAction(data, sys, form, rs, null);
        // Browse mode is off while inserting, or when the form shows neither the alter nor the
        // include button.
        if (includeMode || !editable())
            this.browseMode = false;
        this.loadTime = System.currentTimeMillis() - this.tini;
    }

    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, String filter, boolean menu,
            boolean reload, boolean forceReload, HttpServletRequest request) throws Exception {
        // The filter text is wrapped in a Criteria and loading continues in the menu variant of
        // create.
        create(htmli, sys, id, data, out, new Criteria(filter), menu, reload, forceReload, request);
    }

    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean menu,
            boolean reload, boolean forceReload, HttpServletRequest request) throws Exception {
        create(htmli, sys, id, data, out, filter, menu, reload, forceReload, request);
    }

    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter,
            boolean reloadData, HttpServletRequest request) throws Exception {
        // Variant for a form embedded in a component; loading is done by the component variant of
        // create.
        create(htmli, sys, id, comID, data, out, filter, reloadData, request);
    }

    public synchronized void doMergeImports() {
		// Forty-three fixed script files merged into one bundle.
		String[] files = new String[] {
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a("") };
		// A null list makes debug mode print each file as its own tag; minified is true.
		doMergeImports(files, null, true);	
	}
	
	public void mergeImports() {
		// Merging runs once per class load because merged is static, or on every call in DEBUG.
		if (!merged || DEBUG) {
			doMergeImports();
		}
		// Outside DEBUG a single tag for the merged bundle is written instead of one per file.
		if (!DEBUG) {
			out.println(a.a("")
					+ JS.getPath(a.a(""))
					+ a.a(""));
		}
	}

    /**
     * Four checks throw the same denied-access exception: manager-only form, root-manager-only
     * form, form not visible, form not enabled. edit, include, delete and postUpdates call it
     * again so permission is checked per operation.
     */
    private void verifySecurity() throws Exception {
        if (form.onlyManager() && !htmli.isManager())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        if (form.onlyRootManager() && !htmli.isRootManager())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        if (!getFormPermission().getVisible())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        if (!getFormPermission().getEnabled())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
    }

    public void setBrowseMode(boolean value) {
        browseMode = value;
    }

    public void setHTMLInterface(HTMLInterface value) {
        htmli = value;
    }

    public HTMLInterface getHTMLInterface() {
        return htmli;
    }

    public void setAllowedComponets(List value) {
        allowedComponents = value;
    }

    public void setAllowedField(List allowed) {
        allowedFields = allowed;
    }

    public int getTabTop() {
        return tabTop;
    }

    public static String getNameLastTab() {
        return lastTab;
    }

    public List<HTMLElement> getEditableElements() {
        return edtelements;
    }

    public void create(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean reloadData,
            HttpServletRequest request) throws Exception {
        this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        this.comID = comID;
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;
        this.top = 0;
        this.left = 0;
        this.filterMode = true;
        if (filter == null)
            filter = Criteria.BLANK_CRITERIA;
        this.filter = filter;
        this.form = sys.getForm(id, data.connection());
        verifySecurity();
        // With a data-rule action the flag is inverted: reloadData false gives
        // onGetDataResultSet(true), which re-runs the rule.
        if (form.getActions(a.a("")) != null) {
            this.rs = onGetDataResultSet(!reloadData);
        } else {
            // Otherwise the component's cached result set is taken first; with reloadData true it
            // is used as it is.
            this.rs = data.getObjectResultSet(comID);
            if (!reloadData) {
                // The cache is reused only when it exists and the filter stored under id,
                // separator and comID equals the requested one; otherwise the form SQL is searched
                // again and both the filter and result set are stored back under the same keys.
                if ((this.rs == null) || (this.rs != null && !data.getFormFilter(id + a.a("") + comID).equals(filter))) {
                    this.rs = data.search(null, data.parseSystemParams(form.getSQL()), filter, filter.getJoinType(), false, form.getConnection(data.connection()),
                            request);
                    data.setFormFilter(id + a.a("") + comID, filter);
                    data.setObjectResultSet(comID, rs);
                } else {
                    this.rs = data.getObjectResultSet(comID);
                }
            }
        }
        // A cursor left past the last row is stepped back one so the last row is current; any
        // exception here, such as from a null rs, is ignored and loading goes on.
        try {
        	if (rs.isAfterLast()) {
        		rs.previous();
        	}
        } catch (Exception e) {
        }
        // Here the search helper is created without the search-form property check used in the
        // first constructor.
        this.search = new HTMLFormSearch(this, this.rs, sys, id, data, out, request);
        this.action = new HTMLAction(data, sys, form, rs, null);
        // Only includeMode is taken from the result set in this path; editMode keeps its default.
        this.includeMode = data.isInInsert(rs);
        if (includeMode || !editable())
            this.browseMode = false;
        this.loadTime = System.currentTimeMillis() - this.tini;
    }

    public void create(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean menu, boolean reload,
        boolean forceReload, HttpServletRequest request) throws Exception {
        this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.showMenu = menu;
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;
        this.top = 0;
        this.left = 0;
        this.filterMode = true;
        if (filter == null)
            filter = Criteria.BLANK_CRITERIA;
        this.filter = filter;
        this.form = sys.getForm(id, data.connection());
        verifySecurity();
        defineInvisibleFields(request);
        this.rs = null;
        if (reload) {
            if (form.getActions(a.a("")) != null) {
                // With a data-rule action the rule runs again only when forceReload is set.
                this.rs = onGetDataResultSet(forceReload);
            } else if (!forceReload) {
                // Without forcing, the cached form result set is reused when the stored filter
                // equals the requested one; a different filter queries again with the new
                // criteria.
                if (data.getFormFilter(form.getCodeStr()).equals(filter)) {
                    this.rs = data.getFormResultSet(form.getCodeStr(), request);
                } else {
                    this.rs = data.getFormResultSet(form, filter, request);
                }
            } else {
                // forceReload always queries with the given filter, ignoring the cache.
                this.rs = data.getFormResultSet(form, filter, request);
            }
            try {
                if (rs.isAfterLast()) {
                    rs.previous();
                }
            } catch (Exception e) {
            }
            this.search = new HTMLFormSearch(this, rs, sys, id, data, out, request);
            this.action = new HTMLAction(data, sys, form, rs, null);
        }
        this.includeMode = data.isInInsert(rs);
        this.editMode = data.isInEdit(rs);
        this.wasIncludeMode = this.includeMode;
        this.wasEditMode = this.editMode;
        if (includeMode || !editable())
            this.browseMode = false;
        this.loadTime = System.currentTimeMillis() - this.tini;
    }

    /**
     * Writes the whole page. createElements runs first because findRichText, importGridCss and the
     * element declarations all read the element list; prepareComponents writes client functions
     * before the body, and designOnload comes last.
     */
    public void design() throws Exception {
        createElements();
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        // The loading indicator is written unless the advanced property tested here is true.
        if (!Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) {
            Functions.createLoading(out, htmli.getSkin().getDir(), false, resources);
        }
        out.println("");
        out.println(a.a("") + Functions.stringToHTMLString(form.getDescription()) + a.a(""));
        out.println(a.a("") + Settings.CHARSET + a.a(""));
        designImports();
        designCss();
        out.println(a.a(""));
        out.println("");
        out.println(a.a("") + resources.getDecimalSymbols().getDecimalSeparator() + a.a(""));
        out.println(a.a("") + resources.getDecimalSymbols().getGroupingSeparator() + a.a(""));
        out.println(a.a("") + resources.getDatePattern() + a.a(""));
        // findRichText also builds the elements of detail panel forms while looking for rich text
        // memos.
        boolean richText = findRichText(elements);
        out.println(a.a("") + richText + a.a(""));
        // Popup defaults to true; a non-empty POP_UP property replaces it with its comparison
        // against a fixed value.
        boolean popup = true;
        if (form.getProperty(ComponentProperty.POP_UP).length() > 0) {
            popup = form.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("");
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + form.getCode() + a.a(""));
        out.println(a.a("") + form.getGuid() + a.a(""));
        out.println(a.a("") + popup + a.a(""));
        // The main form is the one whose code string equals the system CODIGO_FORM property.
        boolean mainForm = sys.getProperty(ComponentProperty.CODIGO_FORM).equals(form.getCodeStr());
        out.println(a.a("") + mainForm + a.a(""));
        // For the main form, every system form marked PRE_LOAD and not marked POP_UP gets its open
        // command written so the client can load it early.
        if (mainForm) {
            out.println(a.a(""));
            List<WFRForm> preLoadForms = new ArrayList<>();
            Iterator keys = sys.getForms().keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                WFRForm systemForm = sys.getForms().get(key);
                if (Boolean.parseBoolean(systemForm.getProperty(ComponentProperty.PRE_LOAD))
                        && !Boolean.parseBoolean(systemForm.getProperty(ComponentProperty.POP_UP))) {
                    preLoadForms.add(systemForm);
                }
            }
            out.println(a.a(""));
            for (Iterator iter = preLoadForms.iterator(); iter.hasNext();) {
                WFRForm preLoadForm = (WFRForm) iter.next();
                out.println(a.a(""));
                out.println(getFormOpenCommand(preLoadForm, null));
                out.println(a.a(""));
            }
        }
        boolean loginForm = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN).equals(form.getCodeStr());
        out.println(a.a("") + loginForm + a.a(""));
        // Forms other than the main and login forms write their own description only as popups;
        // the main and login forms use the system description.
        if (!id.equals(sys.getProperty(ComponentProperty.CODIGO_FORM))
                && !id.equals(sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN))) {
            if (popup) {
                out.println(a.a(""));
                out.println(a.a("") + form.getDescription() + a.a(""));
            }
        } else {
            out.println(a.a(""));
            out.println(a.a("") + sys.getDescription() + a.a(""));
        }
        // The second parameter is read and written only when the first is present.
        String firstParam = request.getParameter(a.a(""));
        if (firstParam != null) {
            String secondParam = request.getParameter(a.a(""));
            out.println(a.a("") + Functions.stringToJs(firstParam) + a.a(""));
            out.println(a.a("") + Functions.stringToJs(secondParam) + a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        // One declaration per element using its component code; detail panels with a creation form
        // also declare that form's elements, one level deep.
        for (Iterator iter = getElements().iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            String elementName = a.a("") + element.getComponent().getCode();
            out.print(a.a(""));
            out.print(elementName);
            out.print(a.a(""));
            out.print(elementName);
            out.println(a.a(""));
            // isAssignableFrom matches when the element's class is HTMLDetailPanel itself or one
            // of its supertypes, unlike the instanceof tests used elsewhere in this class.
            if (element.getClass().isAssignableFrom(HTMLDetailPanel.class)
                    && ((HTMLDetailPanel) element).getCreationForm() != null) {
                for (Iterator iter2 = ((HTMLDetailPanel) element).getCreationForm().getElements().iterator(); iter2.hasNext();) {
                    HTMLElement detailElement = (HTMLElement) iter2.next();
                    elementName = a.a("") + detailElement.getComponent().getCode();
                    out.print(a.a(""));
                    out.print(elementName);
                    out.print(a.a(""));
                    out.print(elementName);
                    out.println(a.a(""));
                }
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        // The authentication flag is the negation of comparing the REQUER_AUTENTICACAO property
        // with a fixed value.
        out.println(a.a("")
                + !sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) + a.a(""));
        // The logged-in flag compares the current user with WFRAccessUser.DEFAULT_USER by
        // reference.
        out.println(a.a("") + (htmli.getAcessUser() != WFRAccessUser.DEFAULT_USER) + a.a(""));
        out.println("");
        // prepareComponents writes the client rule functions and the current record state before
        // the body markup.
        prepareComponents();
        String color = "";
        // A background color fragment is built only when the form color is non-empty.
        if (form.getColor() != null && form.getColor().length() > 0) {
            color = a.a("") + form.getColor() + a.a("");
        }
        // The image path joins the system code, the form code and the IMAGEM property; design
        // fills the image field here.
        if (form.getProperty(ComponentProperty.IMAGEM).length() > 0
                && !form.getProperty(ComponentProperty.IMAGEM).equals("")) {
            image = a.a("") + sys.getCode() + a.a("")
                    + form.getCodeStr() + a.a("") + form.getProperty(ComponentProperty.IMAGEM);
        }
        out.print(a.a("") + color);
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + form.getCode() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        // Popups get window markup, an optional CSS class block and, when the properties say so,
        // horizontal centering by width and vertical centering by height.
        if (popup) {
            out.print(a.a("") + color + a.a("") + color + a.a("") + form.getWidth() + a.a(""));
            out.println(a.a(""));
            if (form.getProperty(ComponentProperty.CLASSE_CSS) != null
                    && !form.getProperty(ComponentProperty.CLASSE_CSS).isEmpty()) {
                out.println(a.a(""));
                out.println(form.getProperty(ComponentProperty.CLASSE_CSS));
                out.println(a.a(""));
            }
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            if (Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO))) {
                out.println(a.a("") + form.getWidth() + a.a(""));
                out.println(a.a(""));
            }
            if (Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO_VERTICAL))) {
                out.println(a.a("") + form.getHeight() + a.a(""));
                out.println(a.a(""));
            }
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
        } else {
            out.print(a.a("") + color + a.a("") + color + a.a("") + form.getWidth() + a.a(""));
            out.println(a.a(""));
            if (form.getProperty(ComponentProperty.CLASSE_CSS) != null
                    && !form.getProperty(ComponentProperty.CLASSE_CSS).isEmpty()) {
                out.println(a.a(""));
                out.println(form.getProperty(ComponentProperty.CLASSE_CSS));
                out.println(a.a(""));
            }
        }
        if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        }
        // When a display type other than STRETCH is set, the image becomes a CSS background with a
        // repeat setting chosen by the type's CSS key.
        if (image.length() > 0) {
            ImageType imageType = null;
            if (form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
                imageType = ImageType.getByDescription(form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
            }
            if (imageType != null && imageType != ImageType.STRETCH) {
                String repeat = a.a("");
                if (imageType.getCssKey().equals(a.a(""))) {
                    repeat = a.a("");
                }
                String style = "";
                style = style + a.a("") + image + a.a("");
                style = style + a.a("") + repeat + a.a("");
                style = style + a.a("") + imageType.getCssKey() + a.a("");
                out.println(a.a("") + style + a.a(""));
            } else {
                if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
                    // Otherwise an image element is written whose height is the form height minus
                    // 62, for example 500 gives 438, unless the navigation property matches the
                    // fixed value.
                    out.println(a.a("") + (form.getHeight() - 62) + a.a(""));
                } else {
                    out.println(a.a(""));
                }
                out.println(a.a("") + image + a.a(""));
                out.println(a.a(""));
            }
        }
        out.println("");
        addFormLoadInformations();
        // PERMISSION access writes the permission-editing call with system code, form code, width,
        // tabTop, escaped description and window height.
        if (access == AccessType.PERMISSION) {
            out.print(a.a(""));
            out.print(sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getWidth() + a.a("")
                    + tabTop + a.a(""));
            out.println(Functions.stringToJs(form.getDescription()) + a.a("") + form.getWindowHeight() + a.a(""));
            if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
                out.println(a.a(""));
            }
            out.println(a.a(""));
        }
        out.println(a.a(""));
        designJsMakerController();
        out.println(a.a("") + Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))) + a.a(""));
        out.println(a.a("") + sys.getSecurityVersion() + a.a(""));
        out.println(a.a(""));
        // Navigation, tab definitions and navigation state are written only for forms opened with
        // a menu; designJsTabs can change tabTop here.
        if (showMenu) {
            designJsNavigation();
            designJsTabs();
            printNavigation();
        }
        if (access == AccessType.PERMISSION) {
            out.println(a.a(""));
        }
        designOnload();
        designFlashInteraction();
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
    }

    /**
     * Desenha a chamada do metodo que dispara a regra beforeUpdateClient
     */
    public void beforeUpdateClientMethod() throws Exception {
        // The six client methods each wrap the rules found by designExecuteRule in an opening and
        // closing line; prepareComponents calls them in the order before update, before insert,
        // before delete, after update, after insert, after delete.
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Desenha a chamada do metodo que dispara a regra beforeInsertClient
     */
    public void beforeInsertClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Desenha a chamada do metodo que dispara a regra beforeDeleteClient
     */
    public void beforeDeleteClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }
    
    /**
     * Desenha a chamada do metodo que dispara a regra afterUpdateClient
     */
    public void afterUpdateClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Desenha a chamada do metodo que dispara a regra afterInsertClient
     */
    public void afterInsertClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Desenha a chamada do metodo que dispara a regra afterDeleteClient
     */
    public void afterDeleteClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Undoes a failed postUpdates; postUpdates calls it before rethrowing.
     */
    public void error() throws Exception {
        // An insert on a cached result set has its autoincrement values cleared so the next
        // attempt does not reuse them.
        if (this.isInIncludeMode()) {
            ((CachedResultSet) rs).setNullAutoincValues();
        }
        // Rollback happens only for a transaction this form opened; for an alteration the row
        // updates are also cancelled.
        if (transactionStarted) {
            try {
                getConnection().rollbackTransaction();
            } catch (Exception e) {
            }
            if (type == 'A')
                rs.cancelRowUpdates();
        }
        // Only elements whose component belongs to this form receive error; elements of other
        // forms are skipped by own.
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                if (own(elements.get(i)))
                    elements.get(i).error();
            }
        }
    }

    /**
     * Final step after postUpdates: with refreshData set the updates are cancelled with a main-row
     * refresh, and include mode is entered again when postUpdates asked for it.
     */
    public void end() throws Exception {
        createElements();
        if (refreshData) {
            cancelUpdates(true);
            if (include) {
                include();
            }
        }
        // Owned elements finish their post work before the pending row update is written.
        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i)))
                elements.get(i).end();
        }
        if (update) {
            rs.updateRow();
        }
    }
    
    /**
     * Deletes the current row from the result set only when it has data, its mode is 0 and it is
     * not on the insert row; then owned elements run endDelete.
     */
    public void endDelete() throws Exception {
        ResultSetProperties rsProps = data.getResultSetProperties(rs);

        if (data.hasData(rs) && rsProps.getMode() == 0 && !data.isInInsert(rs)) {
            rs.deleteRow();
        }

        createElements();

        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i)))
                elements.get(i).endDelete();
        }
    }

    /**
     * Synchronized so two requests cannot merge the bundle at once. In DEBUG each file is printed
     * as a tag or added to list; otherwise the files are merged into one bundle under the
     * configuration directory.
     */
    public synchronized void doMergeImports(String[] files, List<String> list, boolean minified) {
    	if (!merged || DEBUG) {
	    	List mergeList = new ArrayList();
	        for (int i = 0; i < files.length; i++) {
	            mergeList.add(files[i]);
	            if (DEBUG) {
	                if (list == null) {
	                    out.println(((a.a(""))
	                            + JS.getPath(a.a("") + files[i])
	                            + a.a("")));
	                } else {
	                	list.add(JS.getPath(a.a("") + files[i]));
	                }
	            }
	        }
	        try {
	        	if (!DEBUG) {
	        		// The suffix picks the minified or plain bundle name; the same suffix is
	        		// passed to JS.reloadHash so the bundle's hash matches the new file.
	        		String suffix = a.a("");
	        		if (!minified) {
	        			suffix = a.a("");
	        		}
		            MergeFiles.merge(WFRConfig.dir() + a.a("") ,mergeList, suffix);
		            JS.reloadHash(a.a("")+suffix); //do Reset no Hash
		            // merged is set only after merging succeeds; on an exception it stays false
		            // and the next call tries again.
		            HTMLForm.merged = true;
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
    }
    
    /**
     * Outside DEBUG the bundle path is added to list, so list must not be null then.
     */
    public void mergeImports(String[] files,List<String> list, boolean minified) {
    	if (!merged || DEBUG) {
    		doMergeImports(files, list, minified);
    	}
    	if (!DEBUG) {
    		if (minified) {
	    		list.add(JS.getPath(a.a("")));
    		} else {
    			list.add(JS.getPath(a.a("")));
    		}
    	}
    }

    public boolean isInIncludeMode() {
        return includeMode;
    }

    public boolean isFilterMode() {
        return filterMode;
    }

    public boolean isInEditMode() {
        return editMode;
    }
    
    public boolean isInBrowseMode() {
        return browseMode;
    }

    public ResultSetProperties getResultSetProperties() {
        return data.getResultSetProperties(rs);
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setFilterMode(boolean value) {
        filterMode = value;
    }

    public void setFormFilter(Criteria value) {
        filter = value;
    }

    /**
     * Also stores the result set in the session under the form code and passes it to every element
     * already built.
     */
    public void setResultSet(ResultSet rs) throws Exception {
        this.rs = rs;
        data.setFormResultSet(String.valueOf(form.getCode()), rs);
        if (this.elements != null) {
            for (int i = 0; i < this.elements.size(); i++) {
                this.elements.get(i).setResultSet(rs);
            }
        }
    }

    /**
     * Casts on every call; rs must be a CachedResultSet.
     */
    public CachedResultSet getResultSet() {
        return (CachedResultSet) rs;
    }

    public WFRForm getWFRForm() {
        return form;
    }

    /**
     * Elements built later receive the same value from createElements.
     */
    public void setOffSetTop(int value) {
        this.top = value;
        if (this.elements != null) {
            for (int i = 0; i < this.elements.size(); i++) {
                this.elements.get(i).setOffSetTop(value);
            }
        }
    }

    public int getOffSetTop() {
        return this.top;
    }

    public void setOffSetLeft(int value) {
        this.left = value;
        if (this.elements != null) {
            for (int i = 0; i < this.elements.size(); i++) {
                this.elements.get(i).setOffSetLeft(value);
            }
        }
    }

    public int getOffSetLeft() {
        return this.left;
    }

    public void setTabLeft(int value) {
        this.tabLeft = value;
    }

    public int getTabLeft() {
        return this.tabLeft;
    }

    public void setTabTop(int value) {
        this.tabTop = value;
    }

    public HTMLAction getAction() {
        return this.action;
    }

    public HTMLFormSearch getSearch() {
        return this.search;
    }

    /**
     * The search helper's request is updated under the same property check the first constructor
     * uses to create it.
     */
    public void setHttpServletRequest(HttpServletRequest value) {
        this.request = value;
        if ((data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("") || data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
				&& (form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("") || form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
	        this.search.setRequest(value);
	    }
        if (elements != null) {
            for (int i = 0; i < this.elements.size(); i++) {
                elements.get(i).setHttpServletRequest(value);
            }
        }
    }

    public void setHttpServletResponse(HttpServletResponse value) {
        this.response = value;
        if (elements != null) {
            for (int i = 0; i < this.elements.size(); i++) {
                elements.get(i).setHttpServletResponse(value);
            }
        }
    }

    public void setAccess(AccessType value) throws Exception {
        this.access = value;
    }

    public AccessType getAccess() {
        return this.access;
    }

	/**
	 * Looks up the permission of the current user for this form's code through the system access
	 * manager.
	 */
	private WFRAccessPermission getFormPermission() throws Exception {
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

    private WFRAccessPermission getPerm(String formID) throws Exception {
        return getFormPermission();
    }

    public List<HTMLElement> getElements() {
        return elements;
    }

    //Coloca o resultset no modo edicao
    public void startModify() throws Exception {
        // Refresh mode 0 makes a later cancelUpdates roll back images and cancel the row updates
        // instead of reloading the row.
        data.getResultSetProperties(rs).setRefreshMode(0);
        createElements();
        for (int i = 0; i < this.elements.size(); i++) {
            elements.get(i).startModify();
        }
    }

    /**
     * Writes a partial refresh after an action: each element gets the current request, response
     * and result set and writes its own fragment, then action-specific flags, rule output,
     * navigation state, the row, the primary keys and collected errors follow.
     */
    public void innerHTML(String action, int index) throws Exception {
        long initialTime = System.currentTimeMillis();
        createElements();
        List listElements = getElements();
        List errors = new ArrayList();
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        for (Iterator iter = listElements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            //Para debug
            long initTime = System.currentTimeMillis();
            element.setHttpServletRequest(request);
            element.setHttpServletResponse(response);
            element.setResultSet(rs);
            // Each element writes through its own WFRPrintWriter wrapping the shared writer.
            WFRPrintWriter pw = new WFRPrintWriter(out);
            element.innerHTML(pw, action);
            // In development mode each element's code is written with the milliseconds it took.
            if (this.developmentMode) {
                out.println(a.a("") + element.getComponent().getCode() + a.a("")
                        + (System.currentTimeMillis() - initTime));
            }
        }
        // Errors are gathered in a second pass, after every element has written its fragment.
        for (Iterator iter = listElements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            errors.addAll(element.getErrors());
        }
        out.println(a.a(""));
        if (action.equalsIgnoreCase(a.a("")) || action.equalsIgnoreCase(a.a(""))) {
            // The mode snapshots taken at load are used here, since the action may already have
            // changed includeMode and editMode.
            if (this.wasEditMode) {
                out.println(a.a(""));
            }
            if (this.wasIncludeMode) {
                out.println(a.a(""));
            }
        }
        if (action.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        }
        if (action.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
        } else if (action.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        } else if (action.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        } else if (action.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
        } else if (action.equalsIgnoreCase(a.a("")) && this.includeMode) {
            out.println(a.a(""));
        }
        // The current edit and insert state is read again from the result set after all elements
        // have written.
        out.println(a.a("") + data.isInEdit(rs) + a.a(""));
        out.println(a.a("") + data.isInInsert(rs) + a.a(""));

        out.println(a.a(""));

        // The rule runs before navigation and keys are written, so its output comes first in the
        // response.
        executeRule(a.a(""));

        printNavigation(); //Envia informacao de navegacao
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a("") + Functions.stringToJs(primaryKeys()) + a.a(""));
        for (Iterator iter = errors.iterator(); iter.hasNext();) {
            Object error = iter.next();
            if (error instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
            }
        }
        out.println(a.a(""));
        // Total time of the refresh in milliseconds.
        out.println(a.a("") + (System.currentTimeMillis() - initialTime));
    }

    public void innerHTML(String action) throws Exception {
        innerHTML(action, 0);
    }

    /**
     * Joins the current row's primary key values with a separator; the result is empty when there
     * are no rows or an insert is in progress.
     */
    private String primaryKeys() throws Exception {
        StringBuffer result = new StringBuffer();
        List keys = form.getPrimaryKeys();
        if (data.hasData(rs) && !data.isInInsert(rs)) {
            for (int i = 0; i < keys.size(); i++) {
                if (result.length() > 0)
                    result.append(a.a(""));
                String field = "";
                try {
                    // A null or unreadable key column adds an empty segment; for keys id and year
                    // with values 7 and null the result is 7, the separator, then nothing.
                    if (rs.getString(((WFRMetaData) keys.get(i)).getField()) != null)
                        field = rs.getString(((WFRMetaData) keys.get(i)).getField());
                } catch (Exception e) {
                }
                result.append(field);
            }
        }
        return result.toString();
    }

    public void cancelUpdates() throws Exception {
        cancelUpdates(false);
    }

    public void cancelUpdates(boolean refreshMainRow) throws Exception {
        cancelUpdates(refreshMainRow, true);
    }
    
    /**
     * Leaves edit or insert and brings the result set back to a consistent row; refreshAllRows
     * chooses between a full reload and a primary-key refresh when a full refresh is needed.
     */
    public void cancelUpdates(boolean refreshMainRow, boolean refreshAllRows) throws Exception {
    	ResultSetProperties rsProps = data.getResultSetProperties(rs);
        // After a successful insert into a non-cached result set the new row is pushed in; success
        // leads to a single-row refresh (mode 1), failure to a full refresh (mode 2).
        if (!((CachedResultSet) rs).isCached() && this.inserted) {
            if (((CachedResultSet) rs).insertRow(form.getPrimaryKeys(), data, form.getSQL())) {
                rsProps.setRefreshMode(1);
            } else {
                rsProps.setRefreshMode(2);
            }
        }

        boolean shouldRefreshAll = false;
        // Mode 2 reloads everything for non-cached sets and only moves to the current row for
        // cached ones.
        if (rsProps.getRefreshMode() == 2) {
            if (!((CachedResultSet) rs).isCached()) {
                shouldRefreshAll = true;
            } else {
                rs.moveToCurrentRow();
            }
        } else if (rsProps.getRefreshMode() == 1) {
            // Mode 1, set by postUpdates, refreshes the current row by primary key and falls back
            // to a full refresh when that fails.
            rs.moveToCurrentRow();
            if (!((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request)) {
                shouldRefreshAll = true;
            }
        } else if (rsProps.getRefreshMode() == 0) {
            // Mode 0, set by startModify, rolls back stored images and cancels the pending row
            // updates, refreshing the row only when refreshMainRow is set.
            data.rollBackImages(form, rs);
            rs.moveToCurrentRow();
            rs.cancelRowUpdates();
            if (refreshMainRow) {
                ((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request);
            }
        } else if (rsProps.getRefreshMode() == 3) {
            rs.moveToCurrentRow();
        }

        // Mode and flags are reset before the elements cancel, so elements see a form out of edit
        // and insert.
        rsProps.setMode(0);
        this.editMode = false;
        this.includeMode = false;

        createElements();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).cancel();
        }

        // The refresh runs after the elements cancelled, because it replaces rs and setResultSet
        // passes the new one to them.
        if (shouldRefreshAll) {
            if (refreshAllRows) {
                refreshAll();
            } else {
                refreshPK();
            }
        }
        
        this.browseMode = true;
    }

    /**
     * Refreshes the current row by primary key; when that fails, a deleted-record notice is
     * written if rows remain and the whole result set is reloaded.
     */
    public void refreshRow() throws Exception {
        CachedResultSet crs = ((CachedResultSet) rs);
        if (!crs.refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request)) {
            if (data.hasData(rs)) {
                out.println(a.a("")
                        + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM))
                        + a.a(""));
            }
            setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
        }
    }

    /**
     * Embedded forms rebuild through the component create path with reloadData false and then
     * register the result set again; other forms refresh the current row.
     */
    public void refreshPK() throws Exception {
        if (this.comID != null) {
            create(htmli, sys, id, comID, data, out, filter, false, request);
            setResultSet(rs);
        } else {
            refreshRow();
        }    
    }

    /**
     * Reloads the whole result set from the data layer and passes it to the elements through
     * setResultSet.
     */
    public void refreshAll() throws Exception {
        setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
    }

    /**
     * Leva a registro/linha do resultset para o inicio
     */
    public void first() throws Exception {
        // The cursor moves before createElements, so elements built now, or rebound, see the new
        // row before receiving first().
        this.rs.first();
        createElements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            element.first();
        }
    }

    /**
     * Leva a registro/linha do resultset para o fim
     */
    public void last() throws Exception {
        this.rs.last();
        createElements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            element.last();
        }
    }

    /**
     * Leva a registro/linha da position para o resultset.
     * @param position - Valor inteiro para indicar a posicao no resultset.
     */
    public void absolute(int position) throws Exception {
        // Moves only for a positive position different from the current row; leaving the insert
        // row cancels the pending insert first.
        if (position > 0 && getRow() != position) {
            if (data.isInInsert(rs))
                this.cancelUpdates();
            this.rs.beforeFirst();
            this.rs.absolute(position);
            // Out-of-range positions are clamped: with 3 rows, position 10 lands after the last
            // row and is moved back to row 3.
            if (this.rs.isAfterLast())
                this.rs.last();
            if (this.rs.isBeforeFirst())
                this.rs.first();
        }
        // Elements still receive the original position, even when the cursor did not move or was
        // clamped.
        createElements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            element.absolute(position);
        }
    }

    //Retorna true se pode ir na proxima.
    public boolean next() throws Exception {
        // Elements are notified even when rs.next returned false; the caller gets that result.
        boolean result = this.rs.next();
        createElements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            element.next();
        }
        return result;
    }

    //Move para o registro anterior.
    public void previous() throws Exception {
        this.rs.previous();
        createElements();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            HTMLElement element = (HTMLElement) iter.next();
            element.previous();
        }
    }

    //Coloca o resultset em modo de edicao.
    public void edit() throws Exception {
        // Permission is checked again before the mode changes; properties are set to 1 only when
        // the result set has them.
        verifySecurity();
        this.editMode = true;
        this.browseMode = false;

        ResultSetProperties rsProps = data.getResultSetProperties(rs);
        if (rsProps != null)
            rsProps.setMode(1);

        createElements();
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).edit();
            }
        }
    }

    //Coloca o resultset em modo de inclusao.
    public void include() throws Exception {
        include(true);
    }

    /**
     * Inclui um registro no formulario atual, aplicando os valores default.
     */
    public void include(boolean clearFilter) throws Exception {
        // A missing result set is an error rather than a silent no-op.
        if (rs == null) {
            throw new WFRException(ExceptionMessage.ERROR_FORM_RESULTSET_NOT_FOUND);
        }
        verifySecurity();
        boolean moved = false;
        ResultSetProperties rsProps = data.getResultSetProperties(rs);
        // From mode 0 the set switches to mode 2 and moves to the insert row; a form already
        // inserting moves to a fresh insert row; in other modes, such as editing, nothing moves
        // and no defaults are written.
        if (rsProps.getMode() == 0) {
            moved = true;
            rsProps.setMode(2);
            rs.moveToInsertRow();
        } else if (data.isInInsert(rs)) {
            moved = true;
            rs.moveToInsertRow();
        }
        this.includeMode = true;

        if (moved && clearFilter) {
            // Keys are table name plus field name, so a field bound by several components gets its
            // default only once.
            List doneFields = new ArrayList();
            List components = this.form.getAllComponents();
            for (Iterator iter = components.iterator(); iter.hasNext();) {
                WFRComponent component = (WFRComponent) iter.next();
                if (component.isDBAware()) {
                    String[] fields = component.getFields();
                    for (int i = 0; i < fields.length; i++) {
                        if (doneFields.indexOf(component.getTables()[i] + fields[i]) == -1) {
                            // Define o(s) valor(es) default
                            WFRFieldDefaultValue defaultValue = htmli.getFieldDefaultValue(form, fields[i]);
                            // First pass: defaults configured through the interface win and are
                            // written by the field's data type.
                            if (defaultValue != null) {
                                doneFields.add(component.getTables()[i] + fields[i]);
                                // Atribui o valor default
                                component.getDataFields()[i].getDataType().updateObjectResultSet(fields[i], defaultValue.getFieldValue(), rs);
                            }
                        }
                    }
                }
            }
            // Second pass: component defaults fill only the fields the first pass left.
            for (Iterator iter = components.iterator(); iter.hasNext();) {
                WFRComponent component = (WFRComponent) iter.next();
                if (component.isDBAware()) {
                    String[] fields = component.getFields();
                    for (int i = 0; i < fields.length; i++) {
                        if (doneFields.indexOf(component.getTables()[i] + fields[i]) == -1
                                && component.getDataFields()[i].hasDefaultValue()) {
                            // Define o(s) valor(es) default
                            Object fieldValue = component.getDataFields()[i].getDefaultValue(htmli, form.getProperty(ComponentProperty.FONTEDEDADOS), request);
                            // Encrypted components store their default encrypted.
                            if (component.isCrypt() && fieldValue != null)
                                fieldValue = Functions.encrypt(fieldValue.toString());
                            doneFields.add(component.getTables()[i] + fields[i]);
                            // A null or blank default writes SQL null; byte array defaults are
                            // also streamed through writeBytesToStream.
                            if (fieldValue == null || fieldValue.toString().trim().length() == 0) {
                                rs.updateNull(fields[i]);
                            } else {
                                // Atribui o valor default
                                rs.updateObject(fields[i], fieldValue);
                                if (fieldValue instanceof byte[]) {
                                    data.writeBytesToStream(fields[i], (byte[]) fieldValue, form, rs);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Adiciona os filtros no formulario.
        applyFilters();
        // Defaults were written first and applyFilters after them, so a filter value replaces a
        // default for the same field; elements then receive include with the same clearFilter
        // flag.
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).include(clearFilter);
        }
        browseMode = false;
    }

    /**
     * Apaga um registro no formulario atual.
     */
    public void delete() throws Exception {
        // Delegates with no forced log, a log code of -1 and the current form as target.
        delete(false, new Int(-1), null);
    }

    /**
     * Apaga um registro no formulario atual.
     * @param logDelete - Se true, deve ser gerado log de exclusao.
     * @param logCode - Codigo do log a ser utilizado
     * @param targetForm - form que esta sendo tratado como destino para fins de
     *            links e logs
     */
    public void delete(boolean logDelete, Int logCode, WFRForm targetForm) throws Exception {
        // Delegates with a transaction opened by this form.
        delete(logDelete, logCode, targetForm, true);
    }
    
    /**
     * Deletes the current record inside an optional transaction, writing a log and running the
     * delete rule; on failure it rolls back and rethrows.
     */
    public void delete(boolean logDelete, Int logCode, WFRForm targetForm, boolean startTransaction) throws Exception {
        verifySecurity();
        
        WFRFormData ruleData = null;
        transactionStarted = false;
        
        if (startTransaction) {
	        getConnection().startTransaction();
	        transactionStarted = true;
        }
        try {
            if (targetForm == null)
                targetForm = this.form;
            // A logable form always logs, whatever logDelete was.
            if (form.getLogable())
                logDelete = true;
            createElements();
            // Elements are deleted in reverse sorted order, so detail grids, which sort after
            // their master grid, are deleted before it.
            for (int i = elements.size() - 1; i >= 0; i--) {
                elements.get(i).delete(logDelete, logCode, targetForm);
            }
            StringBuffer logText = null;
            ResultSetProperties rsProps = data.getResultSetProperties(rs);
            // Log text and the data delete happen only when rows exist and the mode is 0 or 1;
            // each element bound to a field adds its caption and value shortened by limitLog.
            if ((data.hasData(rs)) && ((rsProps.getMode() == 0) || (rsProps.getMode() == 1))) {
                logText = new StringBuffer();
                for (int i = 0; i < elements.size(); i++) {
                    HTMLElement element = elements.get(i);
                    if (element.getField().length() > 0) {
                        if (logText.length() > 0)
                            logText.append("\n");
                        logText.append(element.getCaption() + a.a("") + limitLog(element.getShowValue()) + a.a(""));
                    }
                }
                ruleData = data.doDelete(form, (WFRResultSet) rs, request, out, false, developmentMode);
            }
            // The new log code is written back into the Int so the caller can reuse it for related
            // deletions.
            if (logText != null && (form.getLogable() || logDelete)) {
                logCode.setValue(sys.getAccess().doLog(data.connection(), targetForm, data, new Date(),
                        'E', htmli.getUser(), logText, logCode.getValue()));
            }
            // The delete rule runs after the data delete and the log.
            if (ruleData != null)
                ruleData.executeRule("");
        } catch (Exception e) {
        	// Rollback failures are logged and not thrown, so the original exception reaches the
        	// caller.
        	try {
	        	if (transactionStarted) {
	        		getConnection().rollbackTransaction();
	        	}
        	} catch (Exception rollbackError) {
        		logger.error(rollbackError);
        	}
            logger.error(htmli.getUser(), sys.getCode(), e);
            throw e;
        }
        if (transactionStarted) {
        	getConnection().commitTransaction();
        }
        // Elements are discarded and rebuilt so they follow the row now current.
        elements = null;
        createElements();
    }

    public static String getFormOpenCommand(WFRForm form, String filter) {
        return getFormOpenCommand(form, filter, -1);
    }

    public static String getFormOpenCommand(WFRForm form, String filter, int posY) {
        return getFormOpenCommand(form, filter, posY, false);
    }

    /**
     * Builds the client call that opens a form window; each window option has a default that a
     * non-empty property overrides, and hidejs leaves out the text around the call.
     */
    public static String getFormOpenCommand(WFRForm form, String filter, int posY, boolean hidejs) {
        //modo de apresentacao web
        boolean web = !form.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase("");
        boolean modal = false;
        boolean scrolls = !web;
        boolean maximizeButton = !web;
        boolean centered = true;
        boolean popup = true;
        boolean preLoad = false;
        boolean responsive = "".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO));

        //modal
        if (form.getProperty(ComponentProperty.MODAL).length() > 0) {
            String isModal = form.getProperty(ComponentProperty.MODAL);
            if (isModal.equalsIgnoreCase("")) {
                modal = true;
            }
        }

        //scrollbar
        if (form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
            String scrollbar = form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM);
            if (scrollbar.equalsIgnoreCase("")) {
                scrolls = true;
            } else {
                scrolls = false;
            }
        }

        //centralizado
        if (form.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) {
            String isCentered = form.getProperty(ComponentProperty.CENTRALIZADO);
            if (isCentered.equalsIgnoreCase("")) {
                centered = true;
            } else {
                centered = false;
            }
        }

        //botao maximizar
        if (form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) {
            String hasMaxButton = form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR);
            if (hasMaxButton.equalsIgnoreCase("")) {
                maximizeButton = true;
            } else {
                maximizeButton = false;
            }
        }

        //apresentar em POPUP
        if (form.getProperty(ComponentProperty.POP_UP).length() > 0) {
            String isPopUp = form.getProperty(ComponentProperty.POP_UP);
            if (isPopUp.equalsIgnoreCase("")) {
                popup = true;
            } else {
                popup = false;
            }
        }

        //pre-carrega o formulario
        if (form.getProperty(ComponentProperty.PRE_LOAD).length() > 0) {
            String isPreLoaded = form.getProperty(ComponentProperty.PRE_LOAD);
            if (isPreLoaded.equalsIgnoreCase("")) {
                preLoad = true;
            }
        }

        int height = form.getWindowHeight();

        WFRSystem sys = form.getSystem();
        StringBuffer result = new StringBuffer();

        boolean navigation = false;
        if (form.getProperty(ComponentProperty.NAVEGACAO).length() > 0) {
            navigation = Functions.stringToBoolean(form.getProperty(ComponentProperty.NAVEGACAO));
        }
        
        if (!hidejs)
            result.append(a.a(""));
        
        result.append(a.a("") + sys.getCode() + a.a(""));
        result.append(a.a("") + form.getCodeStr() + a.a(""));
        result.append(a.a("") + form.getWidth() + a.a(""));
        result.append(a.a("") + height + a.a(""));
        result.append(a.a("") + centered + a.a(""));
        result.append(a.a("") + form.getX() + a.a(""));
        result.append(a.a("") + form.getY() + a.a(""));
        result.append(a.a("") + popup + a.a(""));
        result.append(a.a("") + !web + a.a(""));
        result.append(a.a(""));
        result.append(a.a("") + !web + a.a(""));
        result.append(a.a("") + scrolls + a.a(""));
        result.append(a.a("") + maximizeButton + a.a(""));
        result.append(a.a("") + !web + a.a(""));
        result.append(a.a("") + posY + a.a(""));
        result.append(a.a("") + modal + a.a(""));
        result.append(a.a("") + preLoad + a.a(""));
        result.append(a.a("") + navigation + a.a(""));
        result.append(a.a("")).append(responsive).append(a.a(""));
        result.append(a.a("") + form.getDescription() + a.a(""));
        
        //manda o filtro somente caso nao seja null ou tenha tamanho valido.
        if (filter != null && filter.length() > 0) {
            result.append(a.a("") + Functions.stringToJs(filter) + a.a(""));
        }
        
        // The final part joins system code and form code as text, for example 12 and 345 give
        // 12345.
        result.append(a.a("") + sys.getCode() + form.getCode() + a.a(""));
        
        if (!hidejs)
            result.append(a.a(""));
        
        return result.toString();
    }

    public String getFormOpenCommand() {
        // Opens this form with its current filter text.
        return HTMLForm.getFormOpenCommand(form, filter.toString());
    }

    /**
     * True only when the element's component belongs to this exact form object; elements from
     * other forms are skipped by error, end, endDelete and the post loop.
     */
    private boolean own(Object elem) {
        return ((HTMLElement) elem).getComponent().getForm() == this.form;
    }

    public String getURL() {
        return url;
    }

    /**
     * Returns true, so the search-tab condition in designJsTabs depends only on its other terms.
     */
    private boolean canNavigate() {
        return true;
    }

    public void close() throws Exception {
    }

    /**
     * Builds the elements once; later calls only rebind them to the current result set, which is
     * why navigation and edit methods call it after moving the cursor.
     */
    public void createElements() throws Exception {
        if (elements == null) {
            edtelements = new ArrayList();
            tabs = new HashMap();
            elements = new ArrayList();
            List orderedTabs = form.getSortedtabs();
            elemsByCom = new HashMap();
            elemsByName = new HashMap();
            for (int i = 0; i < orderedTabs.size(); i++) {
                WFRTab tab = (WFRTab) orderedTabs.get(i);
                List components = tab.getComponents();
                List lista = new ArrayList();
                // Same key that designJsTabs rebuilds to find the tab's elements.
                tabs.put(a.a("") + tab.hashCode(), lista);
                for (Iterator iter = components.iterator(); iter.hasNext();) {
                    WFRComponent component = (WFRComponent) iter.next();
                    // Components are skipped when their type or manager level is not allowed, when
                    // their fields are not allowed, or when they belong to another form; the
                    // factory may also return null.
                    if (!isAllowedComponent(component))
                        continue;
                    if (!isAllowedField(component))
                        continue;
                    if (component.getForm() != form)
                        continue;
                    HTMLElement element = HTMLElementFactory.getInstance(htmli, data, component, sys, rs, out);
                    if (element != null) {
                    	// lastTab ends up holding the tab of the last detail panel in tab order.
                    	if (element instanceof HTMLDetailPanel)
                    		lastTab = Functions.translate(tab.getName(), form, sys.getApplicationResources());
                        elemsByName.put(component.getName(), element);
                        elemsByCom.put(component, element);
                        element.setOffSetTop(top);
                        element.setOffSetLeft(left);
                        // Refaz os relacionamentos
                        element.setParentForm(this);
                        element.setHttpServletRequest(request);
                        element.setHttpServletResponse(response);
                        elements.add(element);
                        lista.add(element);
                        if (permit(element) && !element.isReadOnly()) {
                            edtelements.add(element);
                        }
                    }
                }
                // Each tab's own list is sorted by element order for designJsTabs.
                Collections.sort(lista);
            }
            Collections.sort(edtelements);
            //Reordena a lista de "elementos" assegurando a ordem das abas de grades.
            Collections.sort(elements, new Comparator<HTMLElement>() {
                // Only a pair of grids in a master-detail relation is forced: a grid whose master
                // is the other grid sorts after it; every other pair uses natural order. If grid A
                // is the master of grid B, compare(B, A) returns 1.
                public int compare(HTMLElement element1, HTMLElement element2) {
                    if (element1 instanceof HTMLGrid && element2 instanceof HTMLGrid) {
                        HTMLGrid grid1 = HTMLGrid.class.cast(element1);
                        HTMLGrid grid2 = HTMLGrid.class.cast(element2);
                        if (grid1.getMasterGridComponent() != null && grid1.getMasterGridComponent().getCode() == grid2.getComponent().getCode()) {
                            return 1;
                        } else if (grid2.getMasterGridComponent() != null && grid2.getMasterGridComponent().getCode() == grid1.getComponent().getCode()) {
                            return -1;
                        }
                    }
                    return element1.compareTo(element2);
                }
            });
        } else {
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                HTMLElement element = (HTMLElement) iter.next();
                element.setResultSet(rs);
            }
        }
    }

    /**
     * Builds elements first if needed; getElementByName does not and returns null before the first
     * build.
     */
    public HTMLElement getElementByCom(WFRComponent com) throws Exception {
        createElements();
        return elemsByCom.get(com);
    }

    public HTMLElement getElementByName(String name) {
        return elemsByName.get(name);
    }

    public int postUpdates() throws Exception {
        // Defaults: keep including after an insert, no forced log, log code -1, this form as
        // target, own transaction, refresh afterwards.
        return this.postUpdates(true, false, -1, null, true, true);
    }

    /**
     * Saves the insert or alteration and returns 2 for an insert or 1 for an alteration; writes
     * the log, lets owned elements post, then runs the matching rule.
     */
    public int postUpdates(boolean include, boolean forceLog, int code, WFRForm targetForm, boolean startTransaction, boolean refreshData) throws Exception {
        verifySecurity();
        int result = 0;
        this.include = false;
        this.inserted = false;
        this.refreshData = refreshData;
        if (targetForm == null)
            targetForm = this.form;
        // type is reset first so error() does not act on a previous call's operation if this one
        // fails early.
        type = ' ';
        transactionStarted = false;
        
        if (startTransaction) {
	        getConnection().startTransaction();
	        transactionStarted = true;
        }
        
        // Refresh mode 1 makes a later cancelUpdates reload the saved row by primary key.
        data.getResultSetProperties(rs).setRefreshMode(1);
        WFRFormData ruleData = null;
        try {
        	
            if (data.isInInsert(rs)) {
                type = 'I';
                // The include flag is honored only for inserts, through end().
                this.include = include;
                ruleData = data.doInclude(form, (WFRResultSet) rs, request, out, developmentMode);
                this.inserted = true;
                result = 2;
            } else {
                type = 'A';
                result = 1;
                ruleData = data.doUpdate(form, (WFRResultSet) rs, request, out, developmentMode);
                this.update = true;
            }
            this.includeMode = false;

            createElements();
            StringBuffer logText = new StringBuffer();
            for (int i = 0; i < elements.size(); i++) {
                HTMLElement element = elements.get(i);
                // Alterations log only changed elements as caption, old value and new value;
                // inserts log every element bound to a field.
                if (type == 'A') {
                    if (element.changed()) {
                        if (logText.length() > 0)
                            logText.append("\n");
                        logText.append(element.getCaption() + a.a("") + limitLog(element.getOldShowValue()) + a.a("")
                                + limitLog(element.getShowValue()));
                    }
                } else if (type == 'I') {
                    if (element.getField().length() > 0) {
                        if (logText.length() > 0)
                            logText.append("\n");
                        logText.append(element.getCaption() + a.a("") + limitLog(element.getShowValue()));
                    }
                }
            }
            int logCode = code;
            boolean log = false;
            if (form.getLogable() || forceLog) {
                // A log entry is written only when logging is enabled and something changed; an
                // insert always counts as a change.
                boolean changed = type == 'I' || ((WFRResultSet) rs).changed();
                if (changed) {
                    logCode = sys.getAccess().doLog(data.connection(), targetForm, data, new Date(), type, htmli.getUser(), logText,
                            logCode);
                }
                // log stays true even when nothing changed, so elements still receive the logging
                // flag and code.
                log = true;
            }
            for (int i = 0; i < elements.size(); i++) {
                if (own(elements.get(i)))
                    elements.get(i).post(include, log, logCode, targetForm);
            }
            // The insert or update rule runs after elements have posted.
            if (type == 'I')
                ruleData.executeRule("");
            else if (type == 'A')
                ruleData.executeRule("");

            // Cached result sets also get the row written to their cache.
            if (((CachedResultSet) rs).isCached())
                rs.updateRow();
                 
        } catch (Exception e) {
            // error() rolls back and undoes element state before the exception goes up; the commit
            // below runs only on success.
            error();
            logger.error(htmli.getUser(), sys.getCode(), e);
            throw e;
        }

        if (transactionStarted)
        	getConnection().commitTransaction();
        return result;
    }

    public DBConnection getConnection() throws Exception {
        return this.form.getConnection(this.data.connection());
    }

    /**
     * Shortens log values to 200 characters plus a marker, then removes line breaks and a second
     * pattern; null becomes empty. A 250-character value keeps its first 200 characters before
     * cleaning, so it can end up shorter.
     */
    private String limitLog(String text) {
        if (text != null) {
            if (text.length() > 200)
                return (text.substring(0, 200) + a.a("")).replaceAll("\n", "").replaceAll(a.a(""),
                        "");
            else
                return text.replaceAll("\n", "").replaceAll(a.a(""), "");
        }
        return "";
    }

    /**
     * The navigation flags come from a WFRNavigation over the current result set; the data flag is
     * written twice under different script names.
     */
    public void printNavigation() throws Exception {
        WFRNavigation nav = new WFRNavigation(this.rs, this.data);
        out.println(a.a("") + nav.hasFirst() + a.a(""));
        out.println(a.a("") + nav.hasPrev() + a.a(""));
        out.println(a.a("") + nav.hasNext() + a.a(""));
        out.println(a.a("") + nav.hasLast() + a.a(""));
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        out.println(a.a("") + filterMode + a.a(""));
    }

    /**
     * Root-manager and manager-only components are hidden from other users; otherwise the type
     * list decides, and a null list allows every type.
     */
    private boolean isAllowedComponent(WFRComponent comp) {
        if (comp.onlyRootManager() && !htmli.isRootManager())
            return false;
        if (comp.onlyManager() && !htmli.isManager())
            return false;
        return allowedComponents == null || allowedComponents.contains(comp.getType());
    }
    
    /**
     * With a field list set, a component passes only when it is DB-aware and every field is
     * listed; fields A and B against list A gives false.
     */
    private boolean isAllowedField(WFRComponent comp) {
        if (allowedFields == null)
            return true;
        String[] fields = comp.getFields();
        boolean retorno = comp.isDBAware();
        for (String field : fields) {
            retorno = retorno && allowedFields.contains(field);
        }
        return retorno;
    }

    public void designTabComponents() throws Exception {
        createElements();
    }

    /**
     * Uses the full import when the system imports all scripts, the light one otherwise, with
     * every option on and not as a report.
     */
    public void designImports() {
    	boolean fullImport = sys.importAllJSScripts();
    	if (fullImport) {
    		designImportFull(true, true, true, false);
    	} else {
    		designImportLight(true, true, true, false);
    	}
    }
    
    /**
     * Report variant with all options on and report set.
     */
    public void designReportImports() {
        designImports(true, true, true, true);
    }
    
    public void designImports(boolean importAll, boolean importFlow, boolean merge, boolean report) {
    	
    	if (sys.importAllJSScripts()) {
    		designImportFull(importAll, importFlow, merge, report);
    	} else {
    		designImportLight(importAll, importFlow, merge, report);
    	}
    }
    
    /**
     * Collects script paths into a list and, when merge is set, writes them as tags after merging
     * the default bundle, followed by one tag per component dependency.
     */
    @SuppressWarnings("unchecked")
	public void designImportLight(boolean importAll, boolean importFlow, boolean merge, boolean report) {
        List importJSList = new ArrayList();
        if (importAll) {
            //base
            importJSList.add(JS.getPath(a.a("")));
        }

        //grids
        boolean importGrid = report ? false : importGridCss(elements);
        if (importGrid) {
        	importJSList.add(JS.getPath(a.a("")));
        }
        
        //internacionalizacao
        String importI18nFile = resources.getI18NFilePath();
        if (importI18nFile.length() > 0) {
        	importJSList.add(importI18nFile);
        }

        if (!report) {
        	importJSList.add(JS.getPath(a.a("")));
        	importJSList.add(this.sys.getJSManager().getJsMakerFlowComponentsName());
            importJSList.add(this.sys.getFlowMethodsManager().getRulesFunctionsName());
            importJSList.add(this.form.getRuleJSManager().getJsName(htmli));
        }
        if (merge) {
        	try {
        		createElements();
        	} catch (Exception e) {
        		logger.error(htmli.getUser(), sys.getCode(), e);
        	}
        	if (!report) {
        		mergeImports(DEFAULT_FORM_JS_IMPORT,importJSList, false);
        	} else {
        		mergeImports(DEFAULT_REPORT_JS_IMPORT,importJSList, false);
        	}
            for (Iterator iter = importJSList.iterator(); iter.hasNext();) {
            	String line = (String) iter.next();
            	out.println((a.a(""))+line+(a.a("")));
            }
            
        	// Reports start the dependency list with one fixed entry before the component classes.
        	List dependences = new ArrayList();
        	if (report) {
            	dependences.add(a.a(""));
        	}
            try {
            	setComponentDependences(this.getWFRForm().getComponents().values(), dependences);
            } catch (Exception e) {
            	logger.error(htmli.getUser(), sys.getCode(), e);
            }
            List loadedDependences = WFRLoader.getComponentDependences(dependences);
            for (Iterator iter = loadedDependences.iterator(); iter.hasNext();) {
            	String line = (String) iter.next();
            	out.println((a.a(""))+JS.getPath(a.a("")+line+a.a(""))+(a.a("")));
            }
            
        }
    }
    
    /**
     * Adds each component's script class name once; editable enabled non-read-only grids and
     * detail panels with a form reference first add the components of their subform, recursively.
     */
    private void setComponentDependences(Collection<WFRComponent> components, List<String> dependences) throws Exception {
    	if (components != null) {
            for (Iterator iter = components.iterator(); iter.hasNext();) {
                WFRComponent comp = (WFRComponent) iter.next();
                // Detail
                if (((comp.getType() == HTMLElement.GRID && comp.getPropertyAsBool(ComponentProperty.EDITAVEL) && comp.isEnabled() && !comp
                        .isReadOnly()) || comp.getType() == HTMLElement.DETAILPANEL) && comp.hasFormReference()) {
                    // Obtem o objeto formulario deste subformulario
                    WFRForm subForm = sys.getForm(comp.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
                    if (subForm != null) {
                        setComponentDependences(subForm.getComponents().values(), dependences);
                    }
                }
                String componentPath = HTMLElementFactory.getComponentClassName(comp);
                if (!dependences.contains(componentPath)) {
                	dependences.add(componentPath);
                }
            }
        }
    }
    
	/**
	 * Writes each import tag directly instead of building a list.
	 */
	public void designImportFull(boolean importAll, boolean importFlow, boolean merge, boolean report) {
        if (importAll) {
            //base
        	out.println(a.a("")
                    + JS.getPath(a.a(""))
                    + a.a(""));
        }
            
        //grids
        boolean importGrid = sys.importAllJSScripts() || importGridCss(elements);
        if (importGrid)
        	out.println(a.a("")
                    + JS.getPath(a.a(""))
                    + a.a(""));

        if (importFlow) {
        	out.println(a.a("")
                    + JS.getPath(a.a(""))
                    + a.a(""));

        	//scripts de macros
            if ((form.getRuleJSManager() != null) && form.getRuleJSManager().hasJsFile()) {
                out.println(a.a("")
                        + this.sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
                out.println(a.a("")
                        + this.form.getRuleJSManager().getJsName(htmli) + a.a(""));
            }
            
            //scripts de componentes 
            if (this.sys.getJSManager().hasMakerFlowComponents()) {
                out.println(a.a("")
                        + this.sys.getJSManager().getJsMakerFlowComponentsName()
                        + a.a(""));
            }
        }

        String importI18nFile = resources.getI18NFilePath();
        if (importI18nFile.length() > 0)
        	out.println(a.a("")
                    + importI18nFile + a.a(""));

        out.println(a.a("")
                + sys.getApplicationResources().getBaseLanguage() + a.a(""));
        // The merged default bundle comes last, after the base, grid, flow, language and
        // base-language tags.
        if (merge)
            mergeImports();
    }    

    /**
     * Writes the client rule functions, the on-change action calls and the record state; the
     * change rule wrapper is written only when on-change actions exist.
     */
    public void prepareComponents() throws Exception {
        createElements();
        out.println("");
        out.println(a.a(""));
        beforeUpdateClientMethod();
        beforeInsertClientMethod();
        beforeDeleteClientMethod();
        afterUpdateClientMethod();
        afterInsertClientMethod();
        afterDeleteClientMethod();
        out.println(a.a(""));
        List onChange = this.action.getAction(a.a(""), WFRAvailableRuleType.JS);
        for (Iterator iter = onChange.iterator(); iter.hasNext();) {
            String action = (String) iter.next();
            out.println("  " + action + a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a("") + Functions.stringToJs(this.primaryKeys()) + a.a(""));
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        out.println(a.a("") + filterMode + a.a(""));
        out.println(a.a("") + data.isInEdit(rs) + a.a(""));
        out.println(a.a("") + data.isInInsert(rs) + a.a(""));
        onChange = this.action.getAction(a.a(""), WFRAvailableRuleType.JS);
        if (onChange.size() > 0)
            designExecuteRule(a.a(""), a.a(""), a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Writes the skin style sheet, plus the grid style sheet when all scripts are imported or a
     * grid exists.
     */
    public void designCss() {
    	if ("".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO))) {
    		out.println(a.a(""));
    	}
        out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
        boolean importGrid = this.sys.importAllJSScripts() || importGridCss(elements);
        if (importGrid) {
            out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
        }
    }

    /**
     * Returns true at the first grid found, searching detail panel creation forms recursively; a
     * null list gives false.
     */
    public boolean importGridCss(List<HTMLElement> elements) {
        if (elements != null) {
            Iterator it = elements.iterator();
            while(it.hasNext()) {
            	HTMLElement element = (HTMLElement) it.next();
            	if (element instanceof HTMLGrid) {
            		return true;
            	}
            	if (element instanceof HTMLDetailPanel) {
                	HTMLDetailPanel panel = HTMLDetailPanel.class.cast(element);
                	if (panel.getCreationForm() != null && importGridCss(panel.getCreationForm().getElements())) {
                		return true;
                	}
            	}
            }
        }
        return false;
	}    
    
    /**
     * Writes toolbar flags as 1 or -1 for each button, combining the form's image flags with user
     * permissions.
     */
    protected void designJsNavigation() throws Exception {
        out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
        boolean isdevmode = access == AccessType.DEVELOPMENT;
        out.println(a.a("") + isdevmode + a.a(""));
        out.println(a.a("") + sys.isEditable() + a.a(""));
        boolean modal = form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("");
        out.println(a.a("") + modal + a.a(""));
        
		boolean responsive = "".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO));
		out.println(a.a("") + responsive + a.a(""));
        
        String apresentacao = form.getProperty(ComponentProperty.NAVEGACAO);

        if (apresentacao.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
        }

        out.println(a.a(""));
        out.print(a.a(""));
        // Include and alter need both the permission and the form flag, or PERMISSION access,
        // which shows them regardless.
        out
                .print(((getFormPermission().getInclude() && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(a.a(""));
        out.print((((!getFormPermission().getReadOnly() && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1));
        out.print(a.a(""));
        out.print(form.getIMGFirst() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGPrevious() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGNext() ? 1 : -1);
        out.print(a.a(""));
        // Go-to-last needs its image flag and either a search-on-enter property that differs from
        // a fixed value or the advanced property tested here.
        boolean goLastPermit = form.getIMGLast() && (!form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")
                || Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))));
        out.print(goLastPermit ? 1 : -1);
        out.print(a.a(""));
        out.print(((getFormPermission().getDelete() && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGUpdate() ? 1 : -1);
        out.print(a.a(""));
        // The log button needs a manager, a system log table and the form flag; the print button
        // needs a report code above zero.
        out.print((htmli.isManager() && sys.getAccess().hasLogTable() && form.getIMGLog()) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGDefaultValues() ? 1 : -1);
        out.print(a.a(""));
        out.print((form.getIMGPrint() && form.getReportCode() > 0) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGHelp() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGExit() ? 1 : -1);
        out.println(a.a(""));

        // Report id and name are written only when the report can be loaded.
        if (form.getReportCode() > 0) {
            WFRReport wfrReport = sys.getReport(String.valueOf(form.getReportCode()), data.connection());
            if (wfrReport != null) {
                out.println(a.a("") + wfrReport.getID() + a.a(""));
                out.println(a.a("") + wfrReport.getName() + a.a(""));
            }
        }
        out.print(a.a(""));
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGCancel() ? 1 : -1);
        out.println(a.a(""));
        out.print(a.a(""));
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGCancel() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGSaveMore() ? 1 : -1);
        out.println(a.a(""));
    }

    // Desenha referencias a componentes de tabs
    protected void designJsTabs() throws Exception {
        // tabTop is changed in place: it becomes 0 when the navigation property matches a fixed
        // value, otherwise tabs add 20 to it on each call.
        createElements();

        boolean hasTabs = form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""));
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            tabTop = 0;
        } else if (hasTabs)
            tabTop += 20;
        // Width of a header area is the form width minus 174, for example 800 gives 626.
        out.println(a.a("") + (form.getWidth() - 174) + a.a(""));
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
        }

        out.println(a.a(""));
        out.print(a.a("") + form.getSystem().getCode() + a.a("") + form.getCode()
                + a.a(""));
        // The component area takes the larger of the components' minimum width and form width
        // minus tabLeft minus 5; width 800 and tabLeft 10 give 785 unless components need more.
        int areaMinimaWidth = form.getComponentsMinAreaWidth();
        if ((form.getWidth() - tabLeft - 5) > areaMinimaWidth)
            areaMinimaWidth = form.getWidth() - tabLeft - 5;
        int areaMinimaHeight = form.getComponentsMinAreaHeight();
        // Height is window height minus tabTop minus 3, for example 600 and 62 give 535, used only
        // when larger than the components' minimum height.
        int tabHeight = form.getWindowHeight() - tabTop - 3;
        if (tabHeight > areaMinimaHeight)
            areaMinimaHeight = tabHeight;

        out.println(tabLeft + a.a("") + tabTop + a.a("") + areaMinimaWidth + a.a("")
                + areaMinimaHeight + a.a("") + hasTabs + a.a(""));
        if (hasTabs)
            out.print(a.a(""));
        
        boolean navigation = form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""));

        if (navigation) {
            out.println(a.a(""));
        }

        if (form.getProperty(ComponentProperty.EDITAR_AO_DUPLO_CLICAR).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        }

        //cor de fundo para o form
        if (image.length() > 0) {
            out.println(a.a(""));
        } else if (form.getColor() != null) {
            out.println(a.a("") + form.getColor() + a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        boolean ok = canNavigate();
        List orderedTab = form.getSortedtabs();
        for (Iterator iter2 = orderedTab.iterator(); iter2.hasNext();) {
            WFRTab tab = (WFRTab) iter2.next();
            // The tab action list is looked up with the same key for every tab.
            List actions = this.action.getAction(a.a(""));
            // Ordinary tabs write their translated name, with the first tab action when there is
            // one, then each element's script and its on-load statement.
            if (!tab.isSearchTab()) {
                String name = Functions.translate(tab.getName(), form, sys.getApplicationResources());
                if (actions != null && actions.size() > 0)
                    out
                            .println(a.a("") + Functions.stringToJs(name)
                                    + a.a("") + (String) actions.get(0)
                                    + a.a(""));
                else
                    out.println(a.a("") + Functions.stringToJs(name) + a.a(""));
                List comps = (List) tabs.get(a.a("") + tab.hashCode());
                for (Iterator iter3 = comps.iterator(); iter3.hasNext();) {
                    HTMLElement component = (HTMLElement) iter3.next();
                    component.designJsComponent();
                    addOnLoad(component);
                }
            } else {
                // The search tab is written only without tabs, with a search-tab property that
                // differs from a fixed value, non-empty SQL and no data-rule action.
                if (ok && !hasTabs && !form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase(a.a(""))
                        && form.getSQL().trim().length() > 0 && form.getActions(a.a("")) == null) {
                    out.print(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + form.getWidth() + a.a(""));
                    out.println(form.getHeight() + a.a(""));

                    String searchCall = a.a("");
                    if (actions != null && actions.size() > 0)
                        out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + a.a("")
                                + (String) actions.get(0) + a.a("") + searchCall + a.a(""));
                    else
                        out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + a.a("") + searchCall
                                + a.a(""));

                    out.println(a.a(""));

                    // A form set to start in search mode opens the search only when no filter is
                    // applied.
                    if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) {
                        if (filter.size() == 0) {
                            out.println(a.a(""));
                        }
                    }
                }
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    protected void designJsMakerController() throws Exception {
        out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
    }

    /**
     * Rule failures are formatted into the output instead of thrown, so rendering continues after
     * a failing rule.
     */
    public void executeRule(String action) throws Exception {
        try {
            WFRFormData formData = new WFRFormData((WFRResultSet) this.rs, request, form, data, out);
            formData.fill(this.getResultSet(), false, true);
            htmli.executeRule(form, action, formData, new InnerPrintWriter(out), request, response);
        } catch (Exception e) {
            Functions.formatFinalException(e, new InnerPrintWriter(out), response, resources, form, sys.getApplicationResources());
        }
    }

    /**
     * Runs only when the advanced property callOnClickOnFormEnter is on; combo boxes, lookups and
     * checkboxes not removed by security add a statement when they have handlers for a fixed
     * event.
     */
    protected void addOnLoad(HTMLElement elem) throws Exception {
    	
    	if (sys.getAdvancedProperties().callOnClickOnFormEnter) {
    		
	        if (elem instanceof HTMLComboBox || elem instanceof HTMLLookup || elem instanceof HTMLCheckbox) {
	        	
	            if (!elem.securityPermissionRemoveInvisibleFields()) {
	                List handlers = new ArrayList();
	                elem.processEvents(a.a(""), handlers);
	                if (handlers != null && !handlers.isEmpty()) {
	                    String compCode = elem.getComponent().getCodeStr();
	                    onLoad.add(a.a("") + compCode + a.a("") + compCode
	                            + a.a(""));
	                }
	            }
	            
	        } else if (elem instanceof HTMLDetailPanel) {
	
	        	// Detail panels pass the check on to the elements of their creation form.
	        	if (((HTMLDetailPanel) elem).getCreationForm() != null) {
		        	List elements = ((HTMLDetailPanel) elem).getCreationForm().getElements();
		            for (int i = 0; i < elements.size(); i++) {
		            	addOnLoad((HTMLElement) elements.get(i));
		            }
	        	}
	        }
	
    	}
    }

	/**
	 * Every element writes its script; elements removed by the security check are only left out of
	 * the on-load list.
	 */
	public void designJsComponents() throws Exception {
		createElements();
		for (int i = 0; i < this.elements.size(); i++) {
			HTMLElement element = elements.get(i);
			element.designJsComponent();
			if (!element.securityPermissionRemoveInvisibleFields()) {
				addOnLoad(element);
			}
		}
	}

	/**
	 * Like the plain variant, but passes latinCharset to each element and writes a line with the
	 * separator and component code for every element not removed by security.
	 */
	public void designJsComponents(String separator, boolean latinCharset) throws Exception {
		createElements();
		for (int i = 0; i < this.elements.size(); i++) {
			HTMLElement element = elements.get(i);
			element.designJsComponent(latinCharset);
			if (!element.securityPermissionRemoveInvisibleFields()) {
				out.println(separator + a.a("") + element.getComponent().getCode() + a.a(""));
				addOnLoad(element);
			}
		}
	}
	
	public void designJsComponents(String separator) throws Exception {
		createElements();
		for (int i = 0; i < this.elements.size(); i++) {
			HTMLElement element = elements.get(i);
			element.designJsComponent();
			if (!element.securityPermissionRemoveInvisibleFields()) {
				out.println(separator + a.a("") + element.getComponent().getCode() + a.a(""));
				addOnLoad(element);
			}
		}
	}

    public void addChild(HTMLForm child) {
        children.add(child);
    }

    public void writeDigitalToStream(String field, String classType, byte[] imagem, String name, boolean forceUpdate) throws Exception {
        data.writeDigitalToStream(field, classType, imagem, name, forceUpdate, form, rs);
    }

    public void writeFileToStream(String field, File file) throws Exception {
        data.writeFileToStream(field, file, form, rs);
    }

    public void designExecuteRule(String action) throws Exception {
        // Default separator before each rule is empty and a line break follows it.
        this.designExecuteRule(action, "", "\n");
    }
    

	/**
	 * Desenha todas as rules com o nome action
	 * 
	 * @param action
	 * @param separator
	 *            - Texto escrito antes de cada regra
	 * @param divideChar
	 *            - Texto escrito depois de cada regra
	 * @throws Exception
	 */
	public void designExecuteRule(String action, String separator, String divideChar) throws Exception {

		// Writes a client call only for actions that are rules and run in JavaScript; every rule
		// line is turned into a parameter with components replaced by their codes.
		List actions = this.form.getActions(action);

		if (actions != null) {
			for (Iterator iter = actions.iterator(); iter.hasNext();) {
				WFRAction wfrAction = (WFRAction) iter.next();
				if (wfrAction.isRule()) {
					String ruleName = wfrAction.getParam(a.a(""));
					boolean isJSRule = true;

					// An explicit parameter decides whether the rule runs in JavaScript by
					// comparing it with a fixed value; without it the form's rule manager decides
					// by rule name.
					String jsParam = wfrAction.getParam(a.a(""));
					if (jsParam != null && jsParam.length() > 0) {
						isJSRule = jsParam.equals("");
					} else {
						isJSRule = form.getRuleJSManager().isJSRule(ruleName);
					}
					if (isJSRule) {
						//gerar macro e jogar o id de todos os componentes no mesmo.
						List rule = Functions.stringToList(wfrAction.getParam(a.a("")), "\n", a.a(""));

						StringBuilder bufferRule = new StringBuilder();
						bufferRule.append("");
						for (Iterator iterator = rule.iterator(); iterator.hasNext();) {
							String line = (String) iterator.next();

							// Patterns are tried in order literal, component name, field; a line
							// that matches none adds nothing but still gets the separator.
							Matcher literalMatcher = literalPattern.matcher(line);
							if (literalMatcher.find()) {
								bufferRule.append(a.a(""));
								bufferRule.append(Functions.stringToJs(literalMatcher.group(1)));
								bufferRule.append(a.a(""));
							} else {
								Matcher fieldNoDBAwareMatcher = fieldNoDBAwarePattern.matcher(line);
								if (fieldNoDBAwareMatcher.find()) {
									String componentName = fieldNoDBAwareMatcher.group(1);
									WFRComponent component = form.getComponentByName(componentName);
									if (component != null) {
										bufferRule.append(component.getCode());
									} else {
										bufferRule.append(a.a(""));
									}
								} else {
									Matcher fieldMatcher = fieldPattern.matcher(line);
									if (fieldMatcher.find()) {
										String field = fieldMatcher.group(1);
										if (field.length() > 0) {
											List components = form.getComponentsByField2(field);
											// A field resolves to the first component bound to it;
											// a missing component or an empty field name writes a
											// placeholder.
											if (components != null && !components.isEmpty() && components.get(0) != null) {
												bufferRule.append(((WFRComponent) components.get(0)).getCode());
											} else {
												bufferRule.append(a.a(""));
											}
										} else {
											bufferRule.append(a.a(""));
										}
									}
								}
							}

							if (iterator.hasNext()) {
								bufferRule.append(a.a(""));
							}

						}
						bufferRule.append("");
						// One call per rule with system code, form code and the reduced rule name,
						// followed by divideChar.
						out.println((separator) + (a.a("")) + sys.getCode() + (a.a("")) + form.getCode() + (a.a(""))
								+ RulesFunctions.reduceVariable(ruleName, false) + (a.a("")) + bufferRule
								+ (a.a("")) + divideChar);
						
						
					}
				}
			}
		}

	}
    
    /**
     * Writes the page load script; the tag-script flag is off while it runs and turned back on at
     * the end.
     */
    public void designOnload() throws Exception {
        out.println(a.a(""));
        htmli.setTagScript(false);

        String onLoadType = request.getParameter(a.a(""));
        if (onLoadType == null)
            onLoadType = "";
        // The request parameter must parse as an integer: 1 and 2 write the load mode with
        // filterMode, 99 writes one fixed line, other values write nothing.
        switch (Integer.parseInt(onLoadType)) {
        case 1: {
            out.println(a.a(""));
            out.println(a.a("") + filterMode + a.a(""));
            break;
        }
        case 2: {
            out.println(a.a(""));
            out.println(a.a("") + filterMode + a.a(""));
            break;
        }
        case 99: {
            out.println(a.a(""));
            break;
        }
        default:
            break;
        }
        
        // The system's client module load actions run only for the system main form and only when
        // the request flag asks for them.
        if (getWFRForm().isSystemMainForm()) {
			boolean callOnLoadClientModule = Boolean.valueOf(request.getParameter(a.a("")));
			if (callOnLoadClientModule) {
				HTMLAction htmlAction = new HTMLAction(data, sys, sys, null, null);
		        List onLoadClientModule = htmlAction.getAction(a.a(""), WFRAvailableRuleType.JS);
		        if (!onLoadClientModule.isEmpty()) {
					out.println(a.a(""));
					for (Iterator iter = onLoadClientModule.iterator(); iter.hasNext();) {
						String action = (String) iter.next();
						out.println("  " + action + a.a(""));
					}
				}				
			}
		}
        
        List onLoadActions = action.getAction(a.a(""), WFRAvailableRuleType.JS);
        if (!onLoadActions.isEmpty()) {
			out.println(a.a(""));
			for (Iterator iter = onLoadActions.iterator(); iter.hasNext();) {
				String action = (String) iter.next();
				out.println("  " + action + a.a(""));
			}
		}

        if (getWFRForm().isSystemMainForm()) {
			boolean callOnLoad = Boolean.valueOf(request.getParameter(a.a("")));
			if (callOnLoad) {
				// The system server load rule runs only when this form's code equals the system's
				// CODIGO_FORM.
				int code = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
				if (getWFRForm().getCode() == code) {
					htmli.executeRule(sys, a.a(""), new WFRFormData(), new InnerPrintWriter(out), request, response);
				}
			}
        }
        
        executeRule(a.a(""));
        executeRule(a.a(""));

        if (htmli.isDevelopmentMode()) {
            out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME))
                    + a.a(""));
            out.println(a.a(""));
        }

        out.println(a.a(""));

		// Errors come from the form, its subforms and its elements; elements is read directly, so
		// createElements must have run, as it does in design.
		List errors = new ArrayList();
		errors.addAll(this.form.getErrors());
		for (int i = 0; i < this.form.getSubForms().size(); i++) { //percorrer detail forms
			errors.addAll(this.form.getSubForms().get(i).getErrors());
		}
		for (int i = 0; i < this.elements.size(); i++) {
			errors.addAll(this.elements.get(i).getErrors());
		}
		out.println(a.a(""));

		Iterator iterator = errors.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof HTMLError) {
				out.println("  " + Functions.getInteractionErrorMessage((HTMLError) object, resources));
			} else {
				out.println("  " + Functions.getInteractionErrorMessage(object.toString()));
			}
		}
		out.println(a.a(""));

        out.println(a.a(""));
		// An extra line is written only when at least one error was found, before the on-load
		// statements.
		if (errors.size() > 0) {
			out.println(a.a(""));
		}
        for (Iterator iter = onLoad.iterator(); iter.hasNext();) {
            String statment = (String) iter.next();
            out.println("  " + statment + a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
        out.println(a.a(""));
        
        // Rule type 1 is set only to collect the second action list and is reset right after, so
        // later lookups use the default type.
        action.setExecuteRuleType(1);
        onLoadActions = action.getAction(a.a(""));
        if (!onLoadActions.isEmpty()) {
			out.println(a.a(""));
			for (Iterator iter = onLoadActions.iterator(); iter.hasNext();) {
				String statment = (String) iter.next();
				out.println("  " + statment + a.a(""));
			}
		}
        action.setExecuteRuleTypeAsDefault();
        
        if (getWFRForm().isSystemMainForm()) {
			boolean callOnLoadBS = Boolean.valueOf(request.getParameter(a.a("")));
			if (callOnLoadBS) {
				HTMLAction htmlAction = new HTMLAction(data, sys, sys, null, null);
				htmlAction.setExecuteRuleType(1);
		        List onLoadBS = htmlAction.getAction(a.a(""));
		        if (!onLoadBS.isEmpty()) {
					out.println(a.a(""));
					for (Iterator iter = onLoadBS.iterator(); iter.hasNext();) {
						String statment = (String) iter.next();
						out.println("  " + statment + a.a(""));
					}
				}
				htmlAction.setExecuteRuleTypeAsDefault();
			}
		}
        
        htmli.setTagScript(true);
        out.println(a.a(""));
    }

    /**
     * Returns -1 when there is no result set, otherwise the cursor's row number.
     */
    public int getRow() throws Exception {
        int result = -1;
        if (rs != null) {
            result = rs.getRow();
        }
        return result;
    }

    /**
     * Only editable input element types, not read-only, count as editable.
     */
    private boolean permit(HTMLElement elem) throws Exception {
        if (elem.isReadOnly()) {
            return false;
        }
        return elem instanceof HTMLEdit || elem instanceof HTMLComboBox || elem instanceof HTMLLookup || elem instanceof HTMLCheckbox || elem instanceof HTMLMemo
                || elem instanceof HTMLRadioGroup || elem instanceof HTMLDetailPanel;
    }

    /**
     * The form is editable when either the alter or the include button is enabled.
     */
    private boolean editable() {
        return form.getIMGAlter() || form.getIMGInclude();
    }

    /**
     * Reuses the cached result set unless reload is set or nothing is cached; otherwise runs the
     * form's data rule with its output discarded.
     */
    private ResultSet onGetDataResultSet(boolean reload) throws Exception {
        ResultSet result = null;
        ResultSetProperties props = data.getFormResultSetProperties(form.getCodeStr());
        
        if (reload || props == null) {
            WFRFormData fdata = new WFRFormData(null, request, form, data, new PrintWriter(new StringWriter()));
            fdata.setDevelopmentMode(developmentMode);
            Variant retorno = fdata.executeRule(a.a(""));
            if (retorno != null && !retorno.isNull()) {
                // Only a rule returning a result set is used: it is copied into a CachedResultSet,
                // moved to the first row and cached under the form code; any other result gives
                // null.
                if (retorno.getType() == WFRRuleType.RESULTSET) {
                    result = new CachedResultSet("", data.connection());
                    ((CachedResultSet) result).open(retorno.getResultSet());
                    result.next();
                    data.setFormResultSet(form.getCodeStr(), result);

                }
            }
        } else {
            result = props.getResultSet();
        }

        return result;
    }
    
    /**
     * The request parameter is split into component names; names the form does not know are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    private void defineInvisibleFields(HttpServletRequest request) {
        String fields = request.getParameter(a.a(""));

        if (fields != null) {
            String[] fieldsArray = fields.split(a.a(""));

            if (fieldsArray != null) {
                for (int i = 0; i < fieldsArray.length; i++) {
                    WFRComponent component = form.getComponent(fieldsArray[i]);

                    if (component != null) {
                        form.addInvisibleComponent(component);
                    }
                }
            }
        }
    }
    
    /**
     * Adiciona os filtros no registro atual.
     */
    public void applyFilters() throws Exception {

        // Writes each filter value into the current row so a new record carries the filter;
        // nothing is written when the result set has no data.
        if (data.hasData(rs)) {

            for (Iterator iter = this.filter.getKeys(); iter.hasNext();) {
                String field = (String) iter.next();
                String fieldOrig = field;
                boolean atualiza = false;

                //Procura nos componentes particionados
                try {
                    List lista = form.getAllComponents();
                    for (Iterator iterator = lista.iterator(); iterator.hasNext();) {
                        WFRComponent component = (WFRComponent) iterator.next();
                        WFRMetaData[] metaDatas = component.getMetaDatas();
                        for (int i = 0, n = metaDatas.length; i < n; i++) {
                            // The first component whose real field matches the filter key,
                            // ignoring case, gets the value under its own field name, and the
                            // search stops there.
                            if (metaDatas[i].getRealField().equalsIgnoreCase(field)) {
                                rs.updateObject(metaDatas[i].getField(), this.filter.getItem(field).value);
                                atualiza = true;
                                break;//para atribuir somente ao primeiro
                            }
                        }
                        if (atualiza) {
                            break; //para atributir somente ao primeiro filtro
                        }
                    }
                } catch (Exception e) {
                	logger.error(htmli.getUser(), sys.getCode(), e);
                }
                //Caso de erro em algum filtro ou nao tenha sido atualizado ainda.
                if (!atualiza) {
                    try {
                        // When no component matched or the search failed, the text after the last
                        // separator is used as the column name; failures here are logged and the
                        // next filter is tried.
                        if (field.indexOf(a.a("")) != -1) {
                            field = field.substring(field.lastIndexOf(a.a("")) + 1, field.length());
                        }
                        rs.updateObject(field, this.filter.getItem(fieldOrig).value);
                    } catch (Exception e) {
                    	logger.error(htmli.getUser(), sys.getCode(), e);
                    }
                }
            }
        }
    }

    /**
     * Form errors come first, then each built element's errors.
     */
    public List<Object> getErrors() {
        List result = new ArrayList();
        result.addAll(form.getErrors());
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                result.addAll(elements.get(i).getErrors());
            }
        }
        return result;
    }

    /**
     * PERMISSION access always shows; otherwise the form must be visible, not read-only and
     * enabled.
     */
    public boolean getShowPerm(String formID) throws Exception {
        if (htmli.getAccess() != AccessType.PERMISSION) {
            WFRAccessPermission perm = getPerm(formID);
            return perm.getVisible() && !perm.getReadOnly() && perm.getEnabled();
        }
        return true;
    }

    /**
     * Desenha componentes flash
     */
    private void designFlashInteraction() {
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    //verifica se ha campo de texto avancado no formulario ou detail
	public boolean findRichText(List<HTMLElement> elements) throws Exception {
        // Detail panels have their creation form elements built and searched recursively; a memo
        // whose rich text property is 1 or 2 counts, and a non-numeric value throws
        // NumberFormatException.
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            HTMLElement element = (HTMLElement) iter.next();
            if (element instanceof HTMLDetailPanel && ((HTMLDetailPanel) element).getCreationForm() != null) {
            	HTMLDetailPanel panel = HTMLDetailPanel.class.cast(element);
            	panel.getCreationForm().createElements();
            	if (findRichText(panel.getCreationForm().getElements()))
            		return true;
            } else if (element instanceof HTMLMemo) {
            	HTMLMemo memo = HTMLMemo.class.cast(element);
            	String richText = memo.getComponent().getProperty(ComponentProperty.TEXTO_RICO).trim();
            	if (richText.length() > 0) {
            		int kind = Integer.parseInt(richText);
            		if (kind == 1 || kind == 2) {
            			return true; //encontrou
            		}
            	}
            }
        }
        return false;//nao encontrou
    }

    /**
     * Writes form code and GUID; in development access also writes the escaped description and the
     * measured load time.
     */
    public void addFormLoadInformations() {
        out.println(a.a("") + form.getCode() + a.a("") + form.getGuid() + a.a(""));
        if (htmli.getAccess() == AccessType.DEVELOPMENT) {
            out.println(a.a("") + Functions.stringToJs(form.getDescription()) + a.a("") + form.getCode()
                    + a.a("") + form.getGuid() + a.a("") + loadTime + a.a(""));
        }
    }

}
