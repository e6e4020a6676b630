/*
 * Builds and holds the runtime model of a form: its components grouped into tabs, lookup maps from
 * field and name to component, column metadata from the form's SQL, key and editable fields,
 * actions, and display flags read from a property set. The constructor with arguments fixes the
 * order of work: it initialises every collection, gets the properties from the subclass through
 * createFormProperties, and create parses them. create then gets the component list, places the
 * components into tabs and maps, analyses the SQL metadata (or only the components when the form
 * has no SQL), marks dependences, adds the find tab, sorts the tabs and builds the rule manager.
 * Lookup keys join a field or name with the owning form's code and compare case-insensitively.
 * Grid and detail forms named by components are resolved on the first call that asks for recursive
 * grids or subforms, and only once.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Subclasses supply the property source, the raw component list and the log update; through
 * ComponentInterface a form answers property and action requests as a component does.
 */
public abstract class WFRForm implements Serializable, ComponentInterface
{
    /**
     * Forms reached through type 'D' components; empty until processRecursiveForms has run.
     */
    protected List<WFRForm> subForms;

    /**
     * Snapshot of the tab values; create sorts it with Collections.sort, while processForm
     * rebuilds it in the map's case-insensitive name order.
     */
    protected List<WFRTab> sortedTabs;

    /**
     * Metadata for the search field names in sFields that resolve to non-binary result set
     * columns.
     */
    protected List<WFRMetaData> searchFields;

    private boolean allowReportsDefault;

    /**
     * Metadata for each non-binary column of the form SQL, in result set order; filled only by
     * analizeFields.
     */
    protected List<WFRMetaData> allFields;

    protected int width;

    /**
     * Stays null unless create finds the form listed as external; isExternalFormDependentRule
     * treats null as "no rule".
     */
    protected List<String> externalFormDependentRules;

    protected boolean img_last;

    protected List<String> keyFields;

    /**
     * Field name to default value; create replaces the empty map with the result of
     * Functions.stringToMap.
     */
    protected Map<String, String> defaults;

    /**
     * Maps each detail form to the component that embeds it, filled by processRecursiveForms and
     * read by getDetailPanel.
     */
    protected Map<WFRForm, WFRComponent> details;

    protected int posX;

    /**
     * Cached minimum height; a value of zero or less means it has not been computed yet.
     */
    protected int componentsMinAreaHeight;

    /**
     * First character of its property; stays '\0' when the property is absent.
     */
    protected char creationType;

    protected boolean img_delete;

    protected boolean img_update;

    private boolean findTabAllowHTMLReport;

    protected int componentsMinAreaWidth;

    protected boolean img_print;

    /**
     * Set once processRecursiveForms has finished, so later calls return the cached lists at once.
     */
    private boolean formsProcessed;

    /**
     * Components placed on this form, excluding the type 'F' component, plus the components
     * analizeFields generates for unbound columns.
     */
    protected List<WFRComponent> ownComponents;

    protected boolean img_exit;

    protected List<WFRMetaData> gridFields;

    private boolean findTabAllowXMLReport;

    /**
     * Tab name used by the latest addComponent call; components added with an empty tab name go to
     * this tab.
     */
    public String lastTabCreated;

    private boolean findTabAllowListReport;

    /**
     * Same key scheme as componentsByField, but filled only from each component's fields, never
     * from its parameters.
     */
    protected Map<String, List<WFRComponent>> componentsByField2;

    /**
     * Grid forms of this form, of its grids and of its detail forms, without repeats.
     */
    protected List<WFRForm> recursiveGrids;

    private boolean findTabAllowTXTReport;

    /**
     * Tabs by name, compared case-insensitively; create adds the find tab after all components are
     * placed.
     */
    protected Map<String, WFRTab> tabs;

    /**
     * DB-aware components with at least one field among the result set columns that are also
     * columns of the main table.
     */
    protected List<WFRComponent> mainCom;

    /**
     * Component of type 'F' from the component list; when null, both getProperty overloads return
     * "".
     */
    protected WFRComponent formComponent;

    protected boolean isSystemMainForm;

    private static Logger logger = Logger.getLogger(WFRForm.class);

    protected List<WFRForm> recursiveSubForms;

    protected boolean img_include;

    protected List<WFRForm> grids;

    protected List<WFRMetaData> primaryKeys;

    /**
     * Field names that may be edited; a component joins editables only if one of its non-read-only
     * fields is listed here.
     */
    protected List<String> updatable;

    protected boolean img_util;

    protected Map<String, WFRMetaData> allFieldsMap;

    protected String codeStr;

    /**
     * Parameter names taken from the SQL, sorted and then reversed, so they are in descending
     * order.
     */
    protected List<String> parameters;

    /**
     * Subset of mainCom without types 'Z' and 'I'.
     */
    protected List<WFRComponent> screenEditables;

    protected boolean img_save_more;

    /**
     * Actions by name, compared case-insensitively; createComponents merges in every action of the
     * form component.
     */
    protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);

    protected boolean redoAccess;

    protected char type;

    protected List<WFRComponent> mainImages;

    protected WFRSystem sys;

    protected String color;

    /**
     * Not serialized, so it is null after deserialization until createJSManager runs again; it
     * also stays null when the system has no JS manager.
     */
    protected transient WFRRuleJSManager ruleJSManager;

    /**
     * Never null after create; set to "" when the trimmed upper-case text matches the pattern in
     * create, which makes the form skip SQL analysis.
     */
    protected String SQL;

    /**
     * Key is a field name, a separator and the owning form's code; lists hold each component once
     * and also include components that use the field as a parameter.
     */
    protected Map<String, List<WFRComponent>> componentsByField;

    /**
     * Field name to mask; a value may name a system data type or be a literal mask.
     */
    protected Map<String, String> masks;

    public static final String DEFAULT_TAB_NAME = "";

    protected boolean logable;

    protected int code;

    protected int posY;

    protected String guid;

    private static final long serialVersionUID = 3790900546304204151L;

    private boolean findTabAllowGridOrderRemove;

    protected boolean img_next;

    protected boolean img_alter;

    protected List<String> sFields;

    /**
     * Main table from the SQL, or the fallback property when the SQL gives none; never null after
     * create.
     */
    protected String table;

    protected DBConnection db;

    /**
     * Every component passed to addComponent, in call order.
     */
    protected List<WFRComponent> allComponents = new ArrayList<WFRComponent>();

    protected boolean hasCrypt;

    /**
     * -1 until create reads the report code property.
     */
    protected int reportCode;

    /**
     * Raw height from the properties; getHeight subtracts 35 from it.
     */
    protected int height;

    protected boolean img_default_values;

    protected boolean img_help;

    protected boolean onlyManager;

    protected boolean img_first;

    /**
     * Components keyed by String.valueOf of their code; a later component with the same code
     * replaces the earlier one.
     */
    protected Map<String, WFRComponent> components;

    protected ArrayList<WFRComponent> editables;

    protected boolean img_log;

    protected WebrunProperties formProperties;

    protected boolean img_save;

    protected boolean img_previous;

    /**
     * Key field names; analizeFields rewrites each name into the spelling the result set uses and
     * can replace the whole list.
     */
    protected List<String> pKeys;

    protected Resources resources;

    /**
     * Holds formatted HTML errors from Functions.formatHTMLError and plain message strings alike,
     * so entries are Objects.
     */
    protected List<Object> errors;

    protected boolean img_cancel;

    protected List<WFRComponent> invisibles;

    private boolean findTabAllowImportData;

    protected List<String> gFields;

    private boolean findTabAllowGridOrder;

    protected List<String> fieldsToUpdate;

    protected boolean onlyRootManager;

    /**
     * First component registered under a name plus form code wins; later ones with the same key
     * are ignored.
     */
    protected Map<String, WFRComponent> componentsByName;

    protected String description;

    public Map<String, List<WFRComponent>> getComponentsGroupByField()
    {
        return this.componentsByField;
    }

    public boolean hasCryptComponent()
    {
        return this.hasCrypt;
    }

    protected abstract List<WFRComponent> createComponentsList()
            throws Exception;

    public boolean getFindTabAllowListReport()
    {
        return this.findTabAllowListReport;
    }

    public List<WFRComponent> getEditableComponents()
    {
        return this.editables;
    }

    @Override
    public List<WFRAction> getActions(String actionName)
    {
        // Returns the list registered under the name, matched case-insensitively, or null when no
        // action has that name.
        return (List) this.actions.get(actionName);
    }

    public boolean isSystemMainForm()
    {
        return this.isSystemMainForm;
    }

    /**
     * Starts from getHeight (height minus 35) and subtracts 42 when navigation is hidden and 20
     * when tabs are hidden; the final +20 cancels the tab subtraction while navigation is shown.
     * With height 535: both shown gives 500, tabs hidden alone also 500, navigation hidden alone
     * 458, both hidden 438.
     */
    public int getWindowHeight()
    {
        int result = getHeight();
        boolean hideNavigation = !Functions.stringToBoolean(getProperty(ComponentProperty.NAVEGACAO));
        if (hideNavigation)
            result -= 42;
        boolean hideTab = !Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
        if (hideTab)
            result -= 20;
        if ((!hideNavigation) && (hideTab))
            result += 20;
        return result;
    }

    /**
     * Runs in three passes: the first type 'F' component becomes the form component, tabbed
     * components are placed next so their tabs exist, and untabbed components go last into
     * whatever tab was created last.
     */
    protected void createComponents(List<WFRComponent> components)
            throws Exception
    {
        // Only the first type 'F' component is used; the break leaves any later one out of both
        // form component and properties.
        for (WFRComponent component : components) {
            if (component.getType() == 'F') {
                WFRComponent form = component;
                this.formComponent = form;
                this.actions.putAll(form.getAllActions());
                this.formProperties.putAll(form.getComponentProperties());
                break;
            }
        }
        // Replaces any tabs built before, so the tab map reflects only this component list.
        this.tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
        List<WFRComponent> untabbedComponents = new ArrayList<WFRComponent>();
        for (WFRComponent component : components) {
            if (component.getProperty(ComponentProperty.ABA).length() != 0) {
                // A type 'F' component with a tab name is skipped here, so it is never added to a
                // tab or to ownComponents.
                if (component.getType() != 'F') {
                    this.ownComponents.add(component);
                    addComponent(component, component.getProperty(ComponentProperty.ABA));
                }
            }
            else {
                untabbedComponents.add(component);
            }
        }
        // Every component, the type 'F' one included, gets this form as parent before the untabbed
        // ones are placed.
        for (WFRComponent component : components)
            component.defineParentForm(this);
        // Components without a tab are placed in the last tab created
        if (untabbedComponents.size() > 0)
            for (WFRComponent component : untabbedComponents)
                if (component.getType() != 'F') {
                    this.ownComponents.add(component);
                    // When no component had a tab, lastTabCreated is still "" and all of them land
                    // in a tab with the empty name, the same as DEFAULT_TAB_NAME.
                    addComponent(component, this.lastTabCreated);
                }
    }

    public boolean getIMGPrevious()
    {
        return this.img_previous;
    }

    public String getGuid()
    {
        return this.guid;
    }

    public boolean getFindTabAllowImportData()
    {
        return this.findTabAllowImportData;
    }

    /**
     * Stores the flag and calls the subclass's updateLog before touching any grid; with
     * applyToGrids each distinct recursive grid gets the same call with applyToGrids still true,
     * so their own grids are reached too.
     */
    public final void setLogable(boolean logable, boolean applyToGrids, DBConnection db)
            throws Exception
    {
        this.logable = logable;
        updateLog(logable, db);
        if (applyToGrids) {
            List<WFRForm> grids = Functions.extractDistinctList(getRecursiveGrids());
            for (WFRForm item : grids)
                item.setLogable(logable, applyToGrids, db);
        }
    }

    /**
     * Reads result set metadata for the form SQL without fetching rows and uses it to build
     * allFields, gridFields, searchFields and primaryKeys, fix key names, generate components for
     * unbound columns, and fill each DB-aware component's metadata, tables, data fields, masks and
     * edit flags. Errors for one field or component are recorded in errors and the loop goes on;
     * any other failure ends the method in the outer catch, and the result set is closed in every
     * case.
     */
    protected void analizeFields()
    {
        String formSQL = this.SQL;
        this.editables = new ArrayList();
        ArrayList formFields = new ArrayListCI();
        this.screenEditables = new ArrayList();
        ResultSet rs = null;
        try {
            // The data source property selects which connection the metadata and table lookups
            // use; the same key is prefixed to table names for system field lookups.
            String connectionKey = getProperty(ComponentProperty.FONTEDEDADOS);
            DBConnection db = this.db.getDBConnection(connectionKey);
            rs = db.getResultSet4Metadata(formSQL);
            ArrayList dbFields = (ArrayList)WFRData.getAllFields(rs, false);
            dbFields.trimToSize();
            // Rewrites each DB-aware component's field property with the column names as the
            // result set spells them, joined by a separator; substring(1) drops the separator
            // placed before the first name.
            for (int i = 0; i < this.ownComponents.size(); i++) {
                WFRComponent comp = this.ownComponents.get(i);
                if (comp.isDBAware()) {
                    String[] fields = this.ownComponents.get(i).getFields();
                    String sqlFields = "";
                    int j = 0; for (int c = fields.length; j < c; j++) {
                        String field = fields[j];
                        int columnIndex = rs.findColumn(field);
                        if (columnIndex > 0)
                            sqlFields = sqlFields + a.a("") + rs.getMetaData().getColumnName(columnIndex);
                    }
                    if (sqlFields.length() > 0)
                        this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, sqlFields.substring(1));
                }
            }
            // A column whose metadata cannot be read is left out of allFields and allFieldsMap
            // without an error entry; binary columns are always left out.
            for (int i = 0; i < dbFields.size(); i++) {
                try {
                    if (!WFRData.isBinary(rs, (String)dbFields.get(i)))
                    {
                        int columnIndex = rs.findColumn((String)dbFields.get(i));
                        String description = (String)dbFields.get(i);
                        WFRMetaData field = new WFRMetaData((String)dbFields.get(i), description, rs.getMetaData().getColumnDisplaySize(columnIndex), formSQL, rs, connectionKey);
                        WFRField dataField = null;
                        String table = "";
                        table = rs.getMetaData().getTableName(columnIndex);
                        // When the driver reports no table name, the lookup uses the table derived
                        // by the metadata object instead.
                        if ((table == null) || (table.length() == 0))
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), field.getConnectionKeyAndTable(), field.getField());
                        else {
                            // Prefixes the connection key so the system lookup is scoped to the
                            // form's data source.
                            if ((connectionKey.length() > 0) && (!connectionKey.equalsIgnoreCase("")))
                                table = connectionKey + "" + table;
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), table, (String)dbFields.get(i));
                        }
                        if (dataField != null)
                            description = dataField.getDescription();
                        field.setDescription(description);
                        field.setDataType(this.sys, rs);
                        this.allFields.add(field);
                        this.allFieldsMap.put((String)dbFields.get(i), field);
                    }
                }
                catch (Exception ex) {
                }
            }
            // No configured grid fields means every column of the result set is shown in the grid.
            if (this.gFields.size() == 0) {
                this.gFields = WFRData.getAllFields(rs, false);
            }
            // Same steps as for allFields, but names are first rewritten into the result set's
            // spelling and failures are recorded in errors.
            for (int i = 0; i < this.gFields.size(); i++)
                try {
                    if (!WFRData.isBinary(rs, this.gFields.get(i)))
                    {
                        int columnIndex = rs.findColumn(this.gFields.get(i));
                        if (columnIndex > 0)
                            this.gFields.set(i, rs.getMetaData().getColumnName(columnIndex));
                        String description = this.gFields.get(i);
                        WFRMetaData field = new WFRMetaData(this.gFields.get(i), description, rs.getMetaData().getColumnDisplaySize(columnIndex), formSQL, rs, connectionKey);
                        WFRField dataField = null;
                        String table = "";
                        table = rs.getMetaData().getTableName(columnIndex);
                        if ((table == null) || (table.length() == 0))
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), field.getConnectionKeyAndTable(), field.getField());
                        else {
                            if ((connectionKey.length() > 0) && (!connectionKey.equalsIgnoreCase("")))
                                table = connectionKey + "" + table;
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), table, this.gFields.get(i));
                        }
                        if (dataField != null)
                            description = dataField.getDescription();
                        field.setDescription(description);
                        field.setDataType(this.sys, rs);
                        this.gridFields.add(field);
                    }
                }
                catch (Exception ex1) {
                    this.errors.add(a.a("") + this.gFields.get(i) + a.a("") + ex1.getMessage());
                }
            // Builds searchFields like gridFields; failures here are also written to the log.
            for (int i = 0; i < this.sFields.size(); i++)
                try {
                    if (!WFRData.isBinary(rs, this.sFields.get(i)))
                    {
                        int columnIndex = rs.findColumn(this.sFields.get(i));
                        if (columnIndex > 0)
                            this.sFields.set(i, rs.getMetaData().getColumnName(columnIndex));
                        String description = this.sFields.get(i);
                        WFRMetaData field = new WFRMetaData(this.sFields.get(i), description, rs.getMetaData().getColumnDisplaySize(columnIndex), formSQL, rs, connectionKey);
                        WFRField dataField = null;
                        String table = "";
                        table = rs.getMetaData().getTableName(columnIndex);
                        if ((table == null) || (table.length() == 0))
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), field.getConnectionKeyAndTable(), field.getField());
                        else {
                            if ((connectionKey.length() > 0) && (!connectionKey.equalsIgnoreCase("")))
                                table = connectionKey + "" + table;
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), table, this.sFields.get(i));
                        }
                        if (dataField != null)
                            description = dataField.getDescription();
                        field.setDescription(description);
                        field.setDataType(this.sys, rs);
                        this.searchFields.add(field);
                    }
                }
                catch (Exception ex) {
                    this.errors.add(a.a("") + this.sFields.get(i) + a.a("") + ex.getMessage());
                    logger.error("", this.codeStr, ex);
                }
            // Collects every field name bound to an own component, compared case-insensitively,
            // for the unbound column check further down.
            for (int i = 0; i < this.ownComponents.size(); i++) {
                String[] fields = this.ownComponents.get(i).getFields();
                for (String field : fields)
                    formFields.add(field);
            }
            // tablePks gets the result set columns that also exist in the main table, sqlPks gets
            // every result set column; for a SQL selecting ID, NAME and X where the main table
            // holds ID and NAME, tablePks is [ID, NAME] and sqlPks is [ID, NAME, X].
            List<String> tablePks = new ArrayListCI();
            List<String> sqlPks = new ArrayListCI();
            List<String> tableFields = WFRData.getAllFields(this.table, db, false);
            ArrayList<String> rsFields = (ArrayList)WFRData.getAllFields(rs, false);
            rsFields.trimToSize();
            for (int i = 0; i < rsFields.size(); i++) {
                String item = rsFields.get(i);
                if (tableFields.indexOf(item) != -1)
                    tablePks.add(item);
                sqlPks.add(item);
            }
            // Without configured key fields, the shared table columns act as the keys.
            if (this.pKeys.size() == 0)
                this.pKeys = tablePks;
            boolean generate = false;
            // Rewrites each configured key into the result set's spelling; a key that is not found
            // is logged and removed, and i-- keeps the loop on the element that shifted into its
            // place.
            for (int i = 0; i < this.pKeys.size(); i++)
                try {
                    int columnIndex = rs.findColumn(this.pKeys.get(i));
                    if (columnIndex > 0)
                        this.pKeys.set(i, rs.getMetaData().getColumnName(columnIndex));
                }
                catch (Exception ex) {
                    logger.error("", a.a("") + this.description + a.a("") + this.code + a.a("") + this.pKeys.get(i) + a.a(""), ex);
                    this.pKeys.remove(i--);
                }
            // If every configured key was removed, the shared table columns are used instead.
            if ((generate) || (this.pKeys.size() == 0))
                this.pKeys = tablePks;
            // Builds primaryKeys metadata as for the other field lists; a failure adds an error
            // entry and that key gets no metadata.
            for (int i = 0; i < this.pKeys.size(); i++) {
                try {
                    if (!WFRData.isBinary(rs, this.pKeys.get(i)))
                    {
                        int columnIndex = rs.findColumn(this.pKeys.get(i));
                        String description = this.pKeys.get(i);
                        WFRMetaData field = new WFRMetaData(this.pKeys.get(i), description, rs.getMetaData().getColumnDisplaySize(columnIndex), formSQL, rs, connectionKey);
                        WFRField dataField = null;
                        String table = "";
                        table = rs.getMetaData().getTableName(columnIndex);
                        if ((table == null) || (table.length() == 0))
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), field.getConnectionKeyAndTable(), field.getField());
                        else {
                            if ((connectionKey.length() > 0) && (!connectionKey.equalsIgnoreCase("")))
                                table = connectionKey + "" + table;
                            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), table, this.pKeys.get(i));
                        }
                        if (dataField != null)
                            description = dataField.getDescription();
                        field.setDescription(description);
                        field.setDataType(this.sys, rs);
                        this.primaryKeys.add(field);
                    }
                }
                catch (Exception ex) {
                    this.errors.add(a.a("") + this.pKeys.get(i) + a.a("") + ex.getMessage());
                    logger.error("", this.sys.getCode(), ex);
                }
            }
            // Checks that every key still resolves and stops at the first one that does not; an
            // empty key list leaves primaryKey false, so it also falls back to the shared table
            // columns.
            boolean primaryKey = false;
            for (int i = 0; i < this.pKeys.size(); i++) {
                try {
                    primaryKey = rs.findColumn(this.pKeys.get(i)) > 0;
                }
                catch (Exception ex) {
                    primaryKey = false;
                }
                if (!primaryKey)
                    break;
            }
            if (!primaryKey) {
                this.pKeys = tablePks;
            }
            // Each non-binary result set column bound to no component gets a new generated
            // component, placed in the first tab in case-insensitive name order, or in
            // lastTabCreated when no tab exists.
            for (int i = 0; i < sqlPks.size(); i++) {
                String field = sqlPks.get(i);
                if ((!formFields.contains(sqlPks.get(i))) &
                        (!WFRData.isBinary(rs, field))) {
                    WFRComponent newObj = new WFRComponent(field, this);
                    String currentTabName = this.lastTabCreated;
                    if (this.tabs.keySet().toArray().length > 0)
                        currentTabName = (String)this.tabs.keySet().toArray()[0];
                    addComponent(newObj, currentTabName);
                    this.ownComponents.add(newObj);
                }
            }
            // Repeats the field property rewrite so that the components generated just above get
            // the result set spelling too.
            for (int i = 0; i < this.ownComponents.size(); i++)
            {
                if (this.ownComponents.get(i).isDBAware()) {
                    String[] fields = this.ownComponents.get(i).getFields();
                    String sqlFields = "";
                    int j = 0; for (int c = fields.length; j < c; j++) {
                        String field = fields[j];
                        int columnIndex = rs.findColumn(field);
                        if (columnIndex > 0)
                            sqlFields = sqlFields + a.a("") + rs.getMetaData().getColumnName(columnIndex);
                    }
                    if (sqlFields.length() > 0)
                        this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, sqlFields.substring(1));
                }
            }

            // Fills, for every own component, one metadata, table and data field per bound field;
            // any exception for a component goes into errors and the next component is still
            // handled.
            for (int i = 0; i < this.ownComponents.size(); i++) {
                WFRComponent com = this.ownComponents.get(i);
                try {
                    // hasCrypt becomes true for the first crypt component and is never reset here.
                    if (com.isCrypt()) {
                        this.hasCrypt = true;
                    }

                    if (com.isDBAware()) {
                        String[] fields = this.ownComponents.get(i).getFields();
                        // The three arrays are indexed like the component's fields, so index j
                        // refers to fields[j] in all of them.
                        com.setMetaDatas(new WFRMetaData[com.getFields().length]);
                        com.setTables(new String[com.getFields().length]);
                        com.setDataFields(new WFRField[com.getFields().length]);

                        for (int j = 0; j < fields.length; j++) {
                            com.getMetaDatas()[j] = new WFRMetaData(fields[j], fields[j], rs.getMetaData().getColumnDisplaySize(rs.findColumn(fields[j])), formSQL, rs, connectionKey);

                            com.getMetaDatas()[j].setDataType(this.sys, rs);
                            com.getTables()[j] = WFRData.getTable(rs, fields[j]);

                            // The table falls back in order: the result set's table, then the
                            // metadata's table, then the form's main table.
                            if ((com.getTables()[j] == null) || (com.getTables()[j].length() == 0)) {
                                com.getTables()[j] = com.getMetaDatas()[j].getTable();
                                if ((com.getTables()[j] == null) || (com.getTables()[j].length() == 0)) {
                                    com.getTables()[j] = this.table;
                                }

                            }

                            int columnIndex = rs.findColumn(fields[j]);

                            com.getDataFields()[j] =
                                    this.sys.getField(rs.getMetaData().getSchemaName(columnIndex), com.getTables()[j], fields[j]);

                            // A field the system does not know gets a new WFRField built from the
                            // component description and the column's JDBC type.
                            if (com.getDataFields()[j] == null) {
                                WFRDataType WFRDT = new WFRDataType(WFRData.getIntDataType(rs, fields[j]), this.sys);

                                com.getDataFields()[j] = new WFRField(this.sys,
                                        com.getProperty(ComponentProperty.DESCRICAO),
                                        com.getTables()[j],
                                        fields[j],
                                        "",
                                        WFRDT);
                            }
                            else {
                                // The system's field is replaced by cloneObj's result before
                                // defaults and masks are applied to it.
                                com.getDataFields()[j] = com.getDataFields()[j].cloneObj();
                            }

                            if (com.getDataFields()[j].getDataType() == null) {
                                WFRDataType WFRDT = new WFRDataType(WFRData.getIntDataType(rs, fields[j]), this.sys);
                                com.getDataFields()[j].setDataType(WFRDT);
                            }

                            // The SQL type always comes from the actual result set column,
                            // whatever data type the field had before.
                            com.getDataFields()[j].getDataType().setSQLType(rs.findColumn(fields[j]), rs, this.sys);

                            // Only a non-empty configured default is applied; an empty one leaves
                            // the field's own default as it was.
                            String defaultValue = this.defaults.get(fields[j]);

                            if ((defaultValue != null) && (defaultValue.length() > 0)) {
                                com.getDataFields()[j].setDefaultValue(defaultValue);
                            }
                            String maskName;
                            // A mask that names a system data type uses that type's presentation
                            // mask; any other text is used as the mask itself.
                            if (this.masks.containsKey(fields[j])) {
                                maskName = this.masks.get(fields[j]);
                                if (maskName != null) {
                                    WFRDataType dataType = this.sys.getAllDataTypesByName().get(maskName);
                                    if (dataType != null) {
                                        com.getDataFields()[j].getDataType().setFormatMask(dataType.getPresentationMask());
                                    } else {
                                        com.getDataFields()[j].getDataType().setFormatMask(maskName);
                                    }
                                }
                            }

                            // The component's type property is applied after the masks map, so
                            // when it names a known data type it replaces both the type and the
                            // mask set above.
                            maskName = com.getProperty(ComponentProperty.TIPO);
                            if (maskName.length() > 0) {
                                if (this.sys.getAllDataTypesByName().containsKey(maskName)) {
                                    WFRDataType dataType = this.sys.getAllDataTypesByName().get(maskName);
                                    if (dataType != null) {
                                        com.getDataFields()[j].getDataType().setType(maskName);
                                        com.getDataFields()[j].getDataType().setFormatMask(dataType.getPresentationMask());
                                    }
                                }
                            }
                            if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                                com.getDataFields()[j].getDataType().setFormatMask(a.a(""));
                            }
                            if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                                com.getDataFields()[j].getDataType().setFormatMask(a.a(""));
                            }
                        }
                        if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                            com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
                        }
                        if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                            com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
                        }

                        // The grid caption comes from the first data field, or from the
                        // component's field when that description is blank, and is applied to
                        // every metadata of the component.
                        String descricaoGrade = com.getDataFields()[0].getDescription();

                        if (descricaoGrade.trim().length() == 0) {
                            descricaoGrade = com.getField();
                        }

                        for (int j = 0; j < com.getDataFields().length; j++) {
                            com.getMetaDatas()[j].setDescription(descricaoGrade);
                            com.getMetaDatas()[j].setGridField(com.getName());
                        }
                        // A type 'Z' component with a blank description takes the grid caption as
                        // its description.
                        if ((com.getType() == 'Z') && (com.getProperty(ComponentProperty.DESCRICAO).trim().length() == 0)) {
                            com.setProperty(ComponentProperty.DESCRICAO, descricaoGrade);
                        }
                        // True as soon as any bound field is not a column of the main table; such
                        // components are made read-only below.
                        boolean GerarDescritor = false;
                        for (String field : fields) {
                            GerarDescritor = (GerarDescritor) || (!tablePks.contains(field));
                        }

                        // The break adds a component to mainCom at most once, on its first field
                        // that belongs to the main table.
                        for (String field : fields) {
                            if (!tablePks.contains(field)) {
                                continue;
                            }
                            this.mainCom.add(com);
                            if (com.getType() == 'I') {
                                this.mainImages.add(com);
                            }
                            if ((com.getType() != 'Z') && (com.getType() != 'I'))
                                this.screenEditables.add(com);
                            break;
                        }

                        com.setReadOnly(GerarDescritor);
                        // An auto-increment column also makes the component read-only; once
                        // read-only, the remaining fields are skipped.
                        for (String componente : fields) {
                            if ((com.isReadOnly()) ||
                                    (!rs.getMetaData().isAutoIncrement(rs.findColumn(componente))))
                                continue;
                            com.setReadOnly(true);
                        }

                        // Only the first non-read-only field listed in updatable makes the
                        // component editable; whether it is required depends on an advanced system
                        // property, falling back to the column's nullability only when that
                        // property equals "".
                        for (String componente : fields) {
                            if ((!com.isReadOnly()) && (this.updatable.contains(componente))) {
                                if (this.sys.getAdvancedProperty(a.a(""),
                                        this.sys.isLegacy() ? "" : a.a("")).equals(""))
                                    com.setRequired(WFRData.isNoNull(rs, componente));
                                else com.setRequired(true);
                                this.editables.add(com);
                                break;
                            }
                        }
                    }
                    // SQL metadata is created for every own component, DB-aware or not.
                    com.createSQLMetaData(db);
                }
                catch (Exception ex) {
                    this.errors.add(
                            Functions.formatHTMLError(ex, com, this));
                    logger.error("", this.codeStr, ex);
                }
            }
            // Runs after all data fields exist, so the masks it writes act on the final data
            // types.
            defineComponentMask();
        } catch (Exception ex) {
            this.errors.add(Functions.formatHTMLError(ex, this));
            logger.error("", this.codeStr, ex);
        } finally {
            DBConnection.close(rs);
        }
    }

    /**
     * Looks the name up under this form's code; use the two-argument overload for components of
     * other forms.
     */
    public WFRComponent getComponentByName(String name)
    {
        return this.componentsByName.get(name + a.a("") + getCode());
    }

    protected void setFindTabAllowGridOrder(boolean findTabAllowGridOrder)
    {
        this.findTabAllowGridOrder = findTabAllowGridOrder;
    }

    public boolean getIMGPrint()
    {
        return this.img_print;
    }

    public Map<String, WFRComponent> getComponents()
    {
        return this.components;
    }

    /**
     * True only for external forms whose dependent rule list holds the name.
     */
    public boolean isExternalFormDependentRule(String name)
    {
        if (isExternal()) {
            if (this.externalFormDependentRules == null) {
                return false;
            }

            return this.externalFormDependentRules.contains(name);
        }

        return false;
    }

    /**
     * Rebuilds the tab list in the tab map's order without sorting it as create does.
     */
    public void processForm()
    {
        this.sortedTabs = new ArrayList(this.tabs.values());
    }

    /**
     * Looks up components registered for a field under another form's code; a miss returns an
     * immutable empty list.
     */
    public List<WFRComponent> getComponentsByField(String fieldName, String formCode) {
        List list = (List)this.componentsByField.get(fieldName + a.a("") + formCode);

        if (list == null) {
            list = Collections.emptyList();
        }

        return list;
    }

    public boolean getIMGNext()
    {
        return this.img_next;
    }

    /**
     * Without a form component it returns "", not valueIfNull.
     */
    public String getProperty(ComponentProperty prop, String valueIfNull)
    {
        if (this.formComponent == null) {
            return "";
        }
        return this.formComponent.getProperty(prop, valueIfNull);
    }

    public List<WFRComponent> getMainComponents()
    {
        return this.mainCom;
    }

    public boolean getIMGDelete()
    {
        return this.img_delete;
    }

    public boolean getAllowReportsDefault()
    {
        return this.allowReportsDefault;
    }

    public int getCode()
    {
        return this.code;
    }

    public boolean getIMGDefaultValues()
    {
        return this.img_default_values;
    }

    public boolean getFindTabAllowHTMLReport()
    {
        return this.findTabAllowHTMLReport;
    }

    public boolean getIMGExit()
    {
        return this.img_exit;
    }

    public List<WFRForm> getSubForms()
    {
        return this.subForms;
    }

    /**
     * Computed on the first call and cached, so later changes to the color property are not seen.
     */
    public String getColor()
    {
        if (this.color == null) {
            String formColor = getProperty(ComponentProperty.COR);
            this.color = WFRAppearance.getColor(formColor);
        }
        return this.color;
    }

    /**
     * The widest right edge of any component, x plus width; for components at x 10 width 200 and x
     * 300 width 50 it returns 350. With no components it stays 0 and is recomputed on each call.
     */
    public int getComponentsMinAreaWidth()
    {
        if (this.componentsMinAreaWidth <= 0) {
            Iterator iterator = getComponents().keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                int com = getComponent(key).getWidth() + getComponent(key).getX();
                if (com > this.componentsMinAreaWidth) {
                    this.componentsMinAreaWidth = com;
                }
            }
        }
        return this.componentsMinAreaWidth;
    }

    public boolean getIMGAlter()
    {
        return this.img_alter;
    }

    public final void setLogable(boolean logable, DBConnection db)
            throws Exception
    {
        setLogable(logable, false, db);
    }

    public List<WFRComponent> getOwnComponents()
    {
        return this.ownComponents;
    }

    /**
     * Triggers the one-time resolution of grids and subforms; an exception is only printed, and
     * whatever was collected is returned.
     */
    public List<WFRForm> getRecursiveGrids() {
        try {
            processRecursiveForms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.recursiveGrids;
    }

    public List<Object> getErrors()
    {
        return this.errors;
    }

    /**
     * Builds and processes the rule manager only when the system has a JS manager; otherwise
     * ruleJSManager keeps its old value.
     */
    public void createJSManager()
            throws Exception
    {
        if (this.sys.getJSManager() != null) {
            this.ruleJSManager = new WFRRuleJSManager(this.sys, this);
            this.ruleJSManager.process(this.db);
        }
    }

    public List<String> getFieldsToUpdate() {
        return this.fieldsToUpdate;
    }

    public WFRSystem getSystem() {
        return this.sys;
    }

    /**
     * Puts the component into the named tab, creating the tab when needed, and registers it by
     * each field, by name, by each parameter and by code; an empty tab name reuses lastTabCreated.
     */
    public void addComponent(WFRComponent component, String tabName) {
        if (tabName.length() == 0) {
            tabName = this.lastTabCreated;
        }
        this.lastTabCreated = tabName;
        WFRTab tab = null;
        if (this.tabs.containsKey(tabName)) {
            tab = this.tabs.get(tabName);
        }
        else {
            tab = new WFRTab(tabName, this.resources);
            this.tabs.put(tabName, tab);
        }
        tab.addComponent(component);
        // The component records the tab's order, which is its position among the tabs.
        component.setTab(tab.getOrder());

        for (String str : component.getFields()) {
            addComponentByField(component, str);
            addComponentByField2(component, str);
        }

        addComponentByName(component, component.getName());

        List list = component.getParameters();

        // Parameters go only into componentsByField, not componentsByField2.
        for (int i = 0; i < list.size(); i++)
            addComponentByField(component, (String)list.get(i));
        this.components.put(String.valueOf(component.getCode()), component);

        this.allComponents.add(component);
    }

    public List<WFRForm> getGrids() {
        return this.grids;
    }

    /**
     * Writes to the form component when there is one, and always to formProperties under the
     * property's description.
     */
    public void setProperty(ComponentProperty prop, String value) {
        if (this.formComponent != null) {
            this.formComponent.setProperty(prop, value);
        }
        this.formProperties.put(prop.getDescription(), value);
    }

    public List<WFRMetaData> getGridFields() {
        return this.gridFields;
    }

    protected void setFindTabAllowImportData(boolean findTabAllowImportData) {
        this.findTabAllowImportData = findTabAllowImportData;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean getIMGLast() {
        return this.img_last;
    }

    public int getX() {
        return this.posX;
    }

    /**
     * A form is external when the system's external form list holds either its guid or its code
     * string.
     */
    public boolean isExternal() {
        return (this.sys.getExternalForms().contains(getGuid())) || (this.sys.getExternalForms().contains(getCodeStr()));
    }

    public String getSQL()
    {
        return this.SQL;
    }

    public void setOnlyRootManager(boolean value) {
        this.onlyRootManager = value;
    }

    public List<WFRComponent> getScreenEditableComponents() {
        return this.screenEditables;
    }

    public boolean getIMGUtil() {
        return this.img_util;
    }

    /**
     * Marks each component other than type 'D' as dependent when one of its fields is bound to
     * more than one component of this form, or when another non-'D' component can change one of
     * its fields or parameters; type 'D' components are left unchanged.
     */
    public void checkDependences() {
        Object[] componentArray = this.components.values().toArray();
        for (int i = 0; i < componentArray.length; i++) {
            boolean hasDependence = false;
            WFRComponent component = (WFRComponent)componentArray[i];
            if (component.getType() != 'D')
            {
                String[] fields = component.getFields();

                if (component.isDBAware()) {
                    for (String f : fields) {
                        // The count includes the component itself, so a size above one means
                        // another component shares the field.
                        if (getComponentsByField(f).size() > 1) {
                            hasDependence = true;
                            break;
                        }
                    }
                }

                if (!hasDependence) {
                    ArrayList allFields = new ArrayListCI();
                    if (component.isDBAware()) {
                        for (String s : fields) {
                            allFields.add(s);
                        }
                    }
                    allFields.addAll(component.getParameters());
                    allFields.trimToSize();

                    for (int j = 0; j < allFields.size(); j++) {
                        for (int k = 0; k < componentArray.length; k++) {
                            if ((componentArray[k] == component) || (((WFRComponent)componentArray[k]).getType() == 'D') ||
                                    (!((WFRComponent)componentArray[k]).canChange((String)allFields.get(j))))
                                continue;
                            hasDependence = true;
                            break;
                        }
                        if (hasDependence) {
                            break;
                        }
                    }
                }
                component.setDependence(hasDependence);
            }
        }
    }

    public WFRComponent getDetailPanel(WFRForm detail) {
        return this.details.get(detail);
    }

    protected abstract void updateLog(boolean logable, DBConnection db)
            throws Exception;

    /**
     * Collects screen-editable components of this form and, recursively, of its subforms; subforms
     * are reached only if processRecursiveForms has already filled subForms.
     */
    public List<WFRComponent> getScreenEditableAllFormsComponents()
    {
        List componentes = new ArrayList();
        List existentes = new ArrayListCI();

        fillComponents(componentes, existentes, this);
        return componentes;
    }

    protected void setFindTabAllowXMLReport(boolean findTabAllowXMLReport) {
        this.findTabAllowXMLReport = findTabAllowXMLReport;
    }

    /**
     * The duplicate check is per field plus form code, so a component is added once for each of
     * its fields not seen before.
     */
    private void fillComponents(List<WFRComponent> componentes, List<String> existentes, WFRForm form)
    {
        List<WFRComponent> screenComponents = form.getScreenEditableComponents();
        if ((screenComponents != null) && (!screenComponents.isEmpty())) {
            for (WFRComponent component : screenComponents) {
                for (String field : component.getFields()) {
                    String key = field + a.a("") + component.getForm().getCode();
                    if (!existentes.contains(key)) {
                        existentes.add(key);
                        componentes.add(component);
                    }
                }
            }
        }
        if (form.hasSubForms()) {
            for (WFRForm subForm : form.getSubForms())
                fillComponents(componentes, existentes, subForm);
        }
    }

    public List<WFRComponent> getMainImages()
    {
        return this.mainImages;
    }

    /**
     * Concatenates the lists for each of the component's fields under its own form's code; a
     * component bound to several of them appears several times.
     */
    public List<WFRComponent> getComponentsByField(WFRComponent component)
    {
        String[] fields = component.getFields();
        List<WFRComponent> result = new ArrayList<WFRComponent>();
        for (String field : fields) {
            List list = (List)this.componentsByField.get(field + a.a("") + component.getForm().getCode());
            if (list != null) {
                result.addAll(list);
            }
        }
        return result;
    }

    public boolean getIMGInclude()
    {
        return this.img_include;
    }

    /**
     * Empty names are not registered; for duplicates the first component is kept.
     */
    protected void addComponentByName(WFRComponent component, String name)
    {
        if (name.length() > 0) {
            name = name + a.a("") + component.getForm().getCode();
            if (!this.componentsByName.containsKey(name)) {
                this.componentsByName.put(name, component);
            }
        }
    }

    /**
     * Always 35 less than the stored height.
     */
    public int getHeight()
    {
        return this.height - 35;
    }

    public List<WFRMetaData> getAllFields()
    {
        return this.allFields;
    }

    public boolean getIMGUpdate()
    {
        return this.img_update;
    }

    public boolean getFindTabAllowXMLReport()
    {
        return this.findTabAllowXMLReport;
    }

    public boolean redoAccess()
    {
        return this.redoAccess;
    }

    public List<WFRMetaData> getPrimaryKeys()
    {
        return this.primaryKeys;
    }

    /**
     * Used when the form has no SQL: applies type masks and creates each component's SQL metadata;
     * a failing component is only logged, not added to errors.
     */
    protected void analizeComponents()
    {
        try {
            defineComponentMask();
            DBConnection db = this.db.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
            for (int i = 0; i < this.ownComponents.size(); i++) {
                WFRComponent com = this.ownComponents.get(i);
                try {
                    com.createSQLMetaData(db);
                } catch (Exception ex) {
                    logger.error("", this.codeStr, ex);
                }
            }
        } catch (Exception ex) {
            this.errors.add(Functions.formatHTMLError(ex, this));
            logger.error("", this.codeStr, ex);
        }
    }

    public WebrunProperties getFormProperties()
    {
        return this.formProperties;
    }

    public WFRComponent getComponent(String key)
    {
        return this.components.get(key);
    }

    public String getCodeStr()
    {
        return this.codeStr;
    }

    public WFRMetaData getFieldMetaData(String field)
    {
        return this.allFieldsMap.get(field);
    }

    public boolean getIMGFirst()
    {
        return this.img_first;
    }

    public Map<String, String> getDefaultValues()
    {
        return this.defaults;
    }

    /**
     * Null is ignored; otherwise the component is recorded and its visible flag cleared.
     */
    public void addInvisibleComponent(WFRComponent component)
    {
        if (component != null) {
            this.invisibles.add(component);
            component.visible = false;
        }
    }

    public boolean getFindTabAllowGridOrder()
    {
        return this.findTabAllowGridOrder;
    }

    /**
     * The lowest bottom edge of any component, y plus height, plus 20 per component when tabs are
     * shown; a component at y 100 height 30 gives 150 with tabs and 130 without.
     */
    public int getComponentsMinAreaHeight()
    {
        if (this.componentsMinAreaHeight <= 0) {
            boolean showTabs = Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
            Iterator iterator = getComponents().keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                int com = getComponent(key).getHeight() + getComponent(key).getY();
                if (showTabs) {
                    com += 20;
                }
                if (com > this.componentsMinAreaHeight) {
                    this.componentsMinAreaHeight = com;
                }
            }
        }
        return this.componentsMinAreaHeight;
    }

    private boolean hasSubForms()
    {
        return (getSubForms() != null) && (!getSubForms().isEmpty());
    }

    public boolean getFindTabAllowGridOrderRemove()
    {
        return this.findTabAllowGridOrderRemove;
    }

    public boolean getIMGHelp()
    {
        return this.img_help;
    }

    @Override
    public Map<String, List<WFRAction>> getAllActions()
    {
        return this.actions;
    }

    public void setOnlyManager(boolean value)
    {
        this.onlyManager = value;
    }

    public List<WFRComponent> getComponentsByField(String field)
    {
        List list = (List)this.componentsByField.get(field + a.a("") + getCode());

        if (list == null) {
            list = Collections.emptyList();
        }

        return list;
    }

    public boolean onlyRootManager()
    {
        return this.onlyRootManager;
    }

    public Map<String, WFRTab> getTabs()
    {
        return this.tabs;
    }

    public boolean getIMGCancel()
    {
        return this.img_cancel;
    }

    /**
     * For each own component whose type property names a known data type, a regular expression
     * found in the presentation mask becomes the component's regular expression property;
     * otherwise the JavaScript mask is converted according to the content property, an empty
     * content using the number conversion.
     */
    private void defineComponentMask()
            throws Exception
    {
        for (WFRComponent com : this.ownComponents) {
            String typeName = com.getProperty(ComponentProperty.TIPO);
            if ((typeName.length() > 0) && (this.sys.getAllDataTypesByName().containsKey(typeName))) {
                WFRDataType dataType = this.sys.getAllDataTypesByName().get(typeName);
                if (dataType != null) {
                    Matcher matcher = WFRDataType.REGULAR_EXPRESSION_PATTERN.matcher(dataType.getPresentationMask());
                    if (matcher.find()) {
                        com.setProperty(ComponentProperty.REGULAR_EXPRESSION, matcher.group(1));
                    } else if (com.getProperty(ComponentProperty.CONTEUDO).equals("")) {
                        com.setProperty(ComponentProperty.MASCARA_JS,
                                WFRDataType.convertNumberMask(dataType.getPresentationMask()));
                    } else if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                        com.setProperty(ComponentProperty.MASCARA_JS,
                                WFRDataType.convertDateMask(dataType.getPresentationMask()));
                    } else if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                        com.setProperty(ComponentProperty.MASCARA_JS, dataType.getPresentationMask());
                    } else {
                        com.setProperty(ComponentProperty.MASCARA_JS,
                                WFRDataType.convertStringMask(dataType.getPresentationMask()));
                    }
                    // When the presentation mask matches the first pattern and the converted mask
                    // does not match the second, the raw presentation mask is kept instead.
                    if ((dataType.getPresentationMask().matches(a.a("")))
                            && (!com.getProperty(ComponentProperty.MASCARA_JS).matches(a.a("")))) {
                        com.setProperty(ComponentProperty.MASCARA_JS, dataType.getPresentationMask());
                    }
                }
                // These two type names also set the CPF or CNPJ property to an empty value.
                if (typeName.equals(a.a(""))) {
                    com.setProperty(ComponentProperty.CPF, "");
                }
                if (typeName.equals(a.a(""))) {
                    com.setProperty(ComponentProperty.CNPJ, "");
                }
            }
            // Components without data fields, such as those never analysed, skip the content-based
            // format masks.
            if (com.getDataFields() != null) {
                for (WFRField dataField : com.getDataFields()) {
                    if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                        dataField.getDataType().setFormatMask(a.a(""));
                    }
                    if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                        dataField.getDataType().setFormatMask(a.a(""));
                    }
                }
                if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                    com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
                }
                if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                    com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
                }
            }
        }
    }

    public boolean getIMGSaveMore()
    {
        return this.img_save_more;
    }

    protected void setFindTabAllowGridOrderRemove(boolean findTabAllowGridOrderRemove)
    {
        this.findTabAllowGridOrderRemove = findTabAllowGridOrderRemove;
    }

    public List<WFRForm> getRecursiveDistinctGrids()
    {
        return getRecursiveGrids();
    }

    public WFRRuleJSManager getRuleJSManager()
    {
        return this.ruleJSManager;
    }

    /**
     * Rebuilds the form SQL keeping the pattern's first and third groups and putting the real key
     * column names, joined by a separator, where the second group was; when the pattern does not
     * match, it returns "".
     */
    protected String getPrimaryKeysSQL()
    {
        Matcher matcher = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(this.SQL.trim());
        StringBuffer sql = new StringBuffer();
        if (matcher.find()) {
            sql.append(matcher.group(1));
            for (int i = 0; i < this.primaryKeys.size(); i++) {
                WFRMetaData key = this.primaryKeys.get(i);
                sql.append(key.getRealField());
                if (i != this.primaryKeys.size() - 1) {
                    sql.append(a.a(""));
                }
            }
            sql.append(a.a(""));
            sql.append(matcher.group(3));
        }
        return sql.toString();
    }

    protected void setFindTabAllowHTMLReport(boolean findTabAllowHTMLReport)
    {
        this.findTabAllowHTMLReport = findTabAllowHTMLReport;
    }

    public List<WFRComponent> getAllComponents()
    {
        return this.ownComponents;
    }

    public List<WFRForm> getRecursiveSubForms() {
        try {
            processRecursiveForms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.recursiveSubForms;
    }

    public boolean getIMGSave()
    {
        return this.img_save;
    }

    /**
     * Picks the connection named by the form's data source property from the given connection.
     */
    public DBConnection getConnection(DBConnection db)
            throws Exception
    {
        return db.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
    }

    /**
     * Looks up a component registered under another form's code.
     */
    public WFRComponent getComponentByName(String name, String formCode)
    {
        return this.componentsByName.get(name + a.a("") + formCode);
    }

    protected void setAllowReportsDefault(boolean allowReportsDefault)
    {
        this.allowReportsDefault = allowReportsDefault;
    }

    public int getY()
    {
        return this.posY;
    }

    /**
     * createFormProperties and createComponentsList are called from this constructor, before any
     * subclass field initializer or constructor body runs, so they can only rely on state set
     * here.
     */
    public WFRForm(WFRSystem sys, DBConnection db, int code)
            throws Exception
    {
        this.allFields = new ArrayList();
        this.allFieldsMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.components = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByField = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByField2 = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.defaults = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.details = new HashMap();
        this.editables = new ArrayList();

        this.errors = new ArrayList();
        this.fieldsToUpdate = new ArrayListCI();
        this.formProperties = new WebrunProperties();
        this.gFields = new ArrayListCI();
        this.gridFields = new ArrayList();
        this.grids = new ArrayList();


        this.img_save_more = true;
        this.img_log = true;
        this.img_default_values = true;
        this.findTabAllowHTMLReport = true;
        this.findTabAllowTXTReport = true;
        this.findTabAllowXMLReport = true;
        this.findTabAllowListReport = true;
        this.findTabAllowGridOrder = true;
        this.findTabAllowGridOrderRemove = true;
        this.findTabAllowImportData = true;

        this.allowReportsDefault = true;
        this.keyFields = new ArrayListCI();
        this.mainCom = new ArrayList();
        this.mainImages = new ArrayList();
        this.invisibles = new ArrayList();
        this.masks = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.ownComponents = new ArrayList();
        this.parameters = new ArrayListCI();
        this.pKeys = new ArrayListCI();
        this.primaryKeys = new ArrayList();
        this.recursiveGrids = new ArrayList();
        this.recursiveSubForms = new ArrayList();
        this.reportCode = -1;
        this.screenEditables = new ArrayList();
        this.searchFields = new ArrayList();
        this.sFields = new ArrayListCI();
        this.sortedTabs = new ArrayList();
        this.SQL = "";
        this.subForms = new ArrayList();
        this.table = "";
        this.tabs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.updatable = new ArrayListCI();
        this.lastTabCreated = "";

        // Assigned before createFormProperties is called, so the subclass can use the connection,
        // system and code when building the properties.
        this.db = db;
        this.sys = sys;
        this.code = code;
        this.resources = sys.getResources();
        this.formProperties = createFormProperties();

        // create may overwrite code with the value from the properties.
        create(this.formProperties);
    }

    /**
     * The stored description is passed through translation with the application's resources on
     * every call.
     */
    public String getDescription() {
        return Functions.translate(this.description, this, getSystem().getApplicationResources());
    }

    /**
     * Uses the component's own form code in the key, which can differ from this form's code.
     */
    protected void addComponentByField2(WFRComponent component, String field) {
        if (field.length() > 0) {
            field = field + a.a("") + component.getForm().getCode();
            ArrayList list = null;

            if (this.componentsByField2.containsKey(field)) {
                list = (ArrayList)this.componentsByField2.get(field);
            }
            else {
                list = new ArrayList();
                this.componentsByField2.put(field, list);
            }
            if (!list.contains(component)) {
                list.add(component);
            }
            list.trimToSize();
        }
    }

    public List<WFRComponent> getComponentsByField2(String field)
    {
        List list = (List)this.componentsByField2.get(field + a.a("") + getCode());

        if (list == null) {
            list = Collections.emptyList();
        }

        return list;
    }

    @Override
    public String getProperty(ComponentProperty prop)
    {
        if (this.formComponent == null) {
            return "";
        }

        return this.formComponent.getProperty(prop);
    }

    public boolean getLogable()
    {
        return this.logable;
    }

    public int getReportCode()
    {
        return this.reportCode;
    }

    public boolean getIMGLog()
    {
        return this.img_log;
    }

    /**
     * Reads identity, flags, layout, SQL, table and field lists from the properties, then builds
     * components and metadata; the steps after createComponentsList depend on the ones before
     * them.
     */
    protected void create(WebrunProperties formProperties)
            throws Exception
    {
        this.code = formProperties.getInt(a.a(""));
        this.codeStr = formProperties.getString(a.a(""));
        this.description = formProperties.getString(a.a(""));

        logger.info("", this.sys
                .getCode(), a.a("") +
                this.code + a.a("") + formProperties
                .getString(a.a("")));

        setFindTabAllowHTMLReport(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowTXTReport(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowXMLReport(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowListReport(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowGridOrder(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowGridOrderRemove(Boolean.parseBoolean(formProperties.getString(a.a(""))));
        setFindTabAllowImportData(Boolean.parseBoolean(formProperties.getString(a.a(""))));

        setAllowReportsDefault(Boolean.parseBoolean(formProperties.getString(a.a(""))));

        // Each image flag is true only for a positive integer property.
        this.img_include = (formProperties.getInt(a.a("")) > 0);
        this.img_alter = (formProperties.getInt(a.a("")) > 0);
        this.img_delete = (formProperties.getInt(a.a("")) > 0);
        this.img_save = (formProperties.getInt(a.a("")) > 0);
        this.img_cancel = (formProperties.getInt(a.a("")) > 0);
        this.img_update = (formProperties.getInt(a.a("")) > 0);
        this.img_util = (formProperties.getInt(a.a("")) > 0);
        this.img_exit = (formProperties.getInt(a.a("")) > 0);
        this.img_print = (formProperties.getInt(a.a("")) > 0);
        this.img_help = (formProperties.getInt(a.a("")) > 0);
        this.img_next = (formProperties.getInt(a.a("")) > 0);
        this.img_last = (formProperties.getInt(a.a("")) > 0);
        this.img_first = (formProperties.getInt(a.a("")) > 0);
        this.img_previous = (formProperties.getInt(a.a("")) > 0);

        // These three flags keep their default true when their key is absent.
        if (formProperties.containsKey(a.a(""))) {
            this.img_save_more = (formProperties.getInt(a.a("")) > 0);
        }

        if (formProperties.containsKey(a.a(""))) {
            this.img_log = (formProperties.getInt(a.a("")) > 0);
        }

        if (formProperties.containsKey(a.a(""))) {
            this.img_default_values = (formProperties.getInt(a.a("")) > 0);
        }

        this.logable = formProperties.getBoolean(a.a(""));
        this.reportCode = formProperties.getInt(a.a(""));

        // Only the first character of the type property is kept, and only when it is non-empty.
        if ((formProperties.getString(a.a("")) != null) &&
                (formProperties.getString(a.a("")).length() > 0)) {
            this.type = formProperties.getString(a.a("")).charAt(0);
        }

        this.posX = formProperties.getInt(a.a(""));
        this.posY = formProperties.getInt(a.a(""));
        this.width = formProperties.getInt(a.a(""));
        this.height = formProperties.getInt(a.a(""));
        this.guid = formProperties.getString(a.a(""));

        if (formProperties.getString(a.a("")) != null) {
            this.creationType = formProperties.getString(a.a("")).charAt(0);
        }

        this.SQL = formProperties.getString(a.a(""));
        if (this.SQL == null) {
            this.SQL = "";
        }

        // The trimmed, upper-cased SQL must match the pattern as a whole; on a match the SQL is
        // cleared, so analizeComponents runs instead of analizeFields.
        Matcher matcher = Pattern.compile(a.a(""), Pattern.DOTALL).matcher(this.SQL.trim().toUpperCase());

        if (matcher.matches()) {
            this.SQL = "";
        }
        this.table = WFRData.getMainTable(this.SQL);

        // Falls back to the table property when no main table can be taken from the SQL.
        if ((this.table == null) || (this.table.length() == 0)) {
            this.table = formProperties.getString(a.a(""));
        }

        if (this.table == null) {
            this.table = "";
        }
        this.gFields = Functions.stringToList(formProperties.getString(a.a("")), a.a(""));
        this.sFields = Functions.stringToList(formProperties.getString(a.a("")), a.a(""));
        // A blank key property gives an immutable empty list; analizeFields replaces it before
        // changing any element because its size is zero.
        if ((formProperties.getString(a.a("")) != null) && (formProperties.getString(a.a("")).trim().length() > 0)) {
            this.pKeys = Functions.stringToList(formProperties.getString(a.a("")), a.a(""), "\n");
        }
        else
            this.pKeys = Collections.emptyList();

        this.fieldsToUpdate = Functions.stringToList(formProperties.getString(a.a("")), "\n", a.a(""));

        this.keyFields = Functions.stringToList(formProperties.getString(a.a("")), "\n", a.a(""));

        // The raw value has its separator replaced by newlines before being split into name and
        // value pairs.
        this.defaults = Functions.stringToMap(formProperties
                .getString(a.a(""), true
                )
                .replaceAll(
                a.a(""), "\n"), "\n", "");

        this.masks = Functions.stringToMap(formProperties.getString(a.a("")), "\n", "");

        String str = formProperties.getString(a.a(""));
        if (str != null) {
            str = str.replaceAll(a.a(""), "\n").trim();
        }
        this.updatable = Functions.stringToList(str, "\n");

        this.parameters = WFRData.getParams(this.SQL);
        Collections.sort(this.parameters);
        Collections.reverse(this.parameters);

        // Components must be placed before the field analysis, which looks them up by tab and
        // field.
        List<WFRComponent> components = createComponentsList();
        createComponents(components);

        if (this.SQL.trim().length() > 0)
            analizeFields();
        else {
            analizeComponents();
        }
        // Runs after analysis so that generated components are included in the dependence check.
        checkDependences();

        // The find tab is added after all components are placed, so none lands in it; the true
        // argument is passed to this tab only.
        this.tabs.put(a.a(""), new WFRTab(a.a("") + this.resources
                .getString(ExceptionMessage.LABEL_FIND), this.resources, true));

        this.sortedTabs = new ArrayList(this.tabs.values());
        Collections.sort(this.sortedTabs);
        createJSManager();

        // isSystemMainForm is true whenever the system's form code property parses to a positive
        // integer; a value that does not parse leaves -1 and false.
        int formCode = -1;
        try {
            formCode = Integer.parseInt(this.sys.getProperty(ComponentProperty.CODIGO_FORM));
        }
        catch (Exception ex) {
        }
        this.isSystemMainForm = (formCode > 0);

        this.onlyManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_ADMINISTRADOR));

        this.onlyRootManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_SUPER_ADMINISTRADOR));

        // An explicit dependent rule property is used as given; otherwise the rule names are
        // gathered from server rules in the form actions under one name and in every action of
        // each non-'F' component, without repeats, and written back into the property.
        if ((!a.a("").equals(this.description)) && (isExternal())) {
            String deps = getProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES).trim();
            if (deps.length() > 0) {
                this.externalFormDependentRules = Functions.stringToList(deps, a.a(""), "\n");
            }
            else {
                this.externalFormDependentRules = new ArrayList();
                List actions = (List)this.actions.get(a.a(""));
                if (actions != null) {
                    Iterator iter = actions.iterator();
                    while (iter.hasNext()) {
                        WFRAction action = (WFRAction)iter.next();
                        if (action.isServerRule()) {
                            String ruleName = action.getParam(a.a(""));
                            if (!this.externalFormDependentRules.contains(ruleName)) {
                                this.externalFormDependentRules.add(ruleName);
                            }
                        }
                    }
                }
                Iterator iter = this.components.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    WFRComponent component = this.components.get(key);
                    if (component.getType() != 'F') {
                        Iterator iter_ = component.getAllActions().values().iterator();
                        while (iter_.hasNext()) {
                            List actions_ = (List)iter_.next();
                            Iterator iter0 = actions_.iterator();
                            while (iter0.hasNext()) {
                                WFRAction action = (WFRAction)iter0.next();
                                if (action.isServerRule()) {
                                    String ruleName = action.getParam(a.a(""));
                                    if (!this.externalFormDependentRules.contains(ruleName)) {
                                        this.externalFormDependentRules.add(ruleName);
                                    }
                                }
                            }
                        }
                    }
                }
                setProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES, Functions.listToString(this.externalFormDependentRules, a.a("")));
            }
        }
    }

    protected void setFindTabAllowTXTReport(boolean findTabAllowTXTReport) {
        this.findTabAllowTXTReport = findTabAllowTXTReport;
    }

    public String getTable()
    {
        return this.table;
    }

    public boolean onlyManager()
    {
        return this.onlyManager;
    }

    public List<String> getKeyFields()
    {
        return this.keyFields;
    }

    public List<WFRTab> getSortedtabs()
    {
        return this.sortedTabs;
    }

    @Override
    public WFRForm getForm()
    {
        return this;
    }

    protected void setFindTabAllowListReport(boolean findTabAllowListReport)
    {
        this.findTabAllowListReport = findTabAllowListReport;
    }

    public List<String> getExternalFormDependentRules() {
        return this.externalFormDependentRules;
    }

    protected abstract WebrunProperties createFormProperties()
            throws Exception;

    /**
     * Type 'G' components add their form to grids and recursiveGrids, type 'D' components add
     * theirs to subForms and details; both pull in the nested form's recursive lists through
     * sys.getForm, and the recursive lists are made distinct before the flag is set.
     */
    private void processRecursiveForms()
            throws Exception
    {
        if (this.formsProcessed) {
            return;
        }
        Iterator iter = this.components.values().iterator();
        while (iter.hasNext()) {
            WFRComponent cAtual = (WFRComponent)iter.next();

            if (cAtual.getType() == 'G') {
                WFRForm atual = this.sys.getForm(cAtual.getProperty(ComponentProperty.CODIGO_FORM), this.db);
                this.recursiveGrids.add(atual);
                this.recursiveGrids.addAll(atual.getRecursiveGrids());
                this.grids.add(atual);
            }

            if (cAtual.getType() == 'D') {
                WFRForm atual = this.sys.getForm(cAtual.getProperty(ComponentProperty.CODIGO_FORM), this.db);
                this.recursiveSubForms.add(atual);
                this.recursiveSubForms.addAll(atual.getRecursiveSubForms());

                this.recursiveGrids.addAll(atual.getRecursiveGrids());
                this.details.put(atual, cAtual);
                this.subForms.add(atual);
            }
        }

        this.recursiveSubForms = Functions.extractDistinctList(this.recursiveSubForms);

        this.recursiveGrids = Functions.extractDistinctList(this.recursiveGrids);

        this.formsProcessed = true;
    }

    /**
     * Initialises the same collections as the other constructor but runs no create step, so the
     * form has code 0, no components and no form component, and getProperty returns "".
     */
    public WFRForm()
    {
        this.allFields = new ArrayList();
        this.allFieldsMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.components = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByField = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByField2 = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.componentsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.defaults = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.details = new HashMap();
        this.editables = new ArrayList();

        this.errors = new ArrayList();
        this.fieldsToUpdate = new ArrayListCI();
        this.formProperties = new WebrunProperties();
        this.gFields = new ArrayListCI();
        this.gridFields = new ArrayList();
        this.grids = new ArrayList();


        this.img_save_more = true;
        this.img_log = true;
        this.img_default_values = true;
        this.findTabAllowHTMLReport = true;
        this.findTabAllowTXTReport = true;
        this.findTabAllowXMLReport = true;
        this.findTabAllowListReport = true;
        this.findTabAllowGridOrder = true;
        this.findTabAllowGridOrderRemove = true;
        this.findTabAllowImportData = true;

        this.allowReportsDefault = true;
        this.keyFields = new ArrayListCI();
        this.mainCom = new ArrayList();
        this.mainImages = new ArrayList();
        this.invisibles = new ArrayList();
        this.masks = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.ownComponents = new ArrayList();
        this.parameters = new ArrayListCI();
        this.pKeys = new ArrayListCI();
        this.primaryKeys = new ArrayList();
        this.recursiveGrids = new ArrayList();
        this.recursiveSubForms = new ArrayList();
        this.reportCode = -1;
        this.screenEditables = new ArrayList();
        this.searchFields = new ArrayList();
        this.sFields = new ArrayListCI();
        this.sortedTabs = new ArrayList();
        this.SQL = "";
        this.subForms = new ArrayList();
        this.table = "";
        this.tabs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        this.updatable = new ArrayListCI();
        this.lastTabCreated = "";
    }

    public boolean getFindTabAllowTXTReport()
    {
        return this.findTabAllowTXTReport;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, List<WFRComponent>> getComponentsGroupByField2()
    {
        return this.componentsByField2;
    }

    public List<WFRMetaData> getSearchFields()
    {
        return this.searchFields;
    }

    /**
     * Each component is stored once per key; trimToSize keeps each list at its exact size.
     */
    protected void addComponentByField(WFRComponent component, String field) {
        if (field.length() > 0) {
            field = field + a.a("") + component.getForm().getCode();
            ArrayList list = null;

            if (this.componentsByField.containsKey(field)) {
                list = (ArrayList)this.componentsByField.get(field);
            }
            else {
                list = new ArrayList();
                this.componentsByField.put(field, list);
            }
            if (!list.contains(component)) {
                list.add(component);
            }
            list.trimToSize();
        }
    }
}
