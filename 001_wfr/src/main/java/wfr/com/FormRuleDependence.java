/*
 * Collects the names of every rule a form depends on, directly or through other forms and rules.
 * extract starts a walk from one form: each unseen form is recorded, its SQL, default values,
 * conditional colors and actions are scanned for rule names, and forms its components reference
 * are visited the same way. Each new rule is loaded from the database, its XML parsed and its tree
 * searched for further rule calls and form references. The rules and forms lists act as visited
 * sets that stop cycles, and extract copies and clears them.
 */
package wfr.com;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

/**
 * Response for return a list of rules to a form.
 */
public class FormRuleDependence {
  private WFRSystem system;
  private DBConnection connection;
  /**
   * Rule names in discovery order; a name is added once its definition is found and before its
   * tree is walked, so a rule that calls itself does not recurse forever.
   */
  private List<String> rules = new ArrayList<String>();
  /**
   * Forms already visited; each is added before it is scanned so forms that reference each other
   * end the walk.
   */
  private List<WFRForm> forms = new ArrayList<WFRForm>();
  private static final Pattern patternSQL = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
  private static Logger logger = Logger.getLogger(FormRuleDependence.class);

  /**
   * Constructor with the main system and a open connection.
   *
   * @param system System to be used.
   * @param connection An open connection to be used.
   */
  public FormRuleDependence(final WFRSystem system, final DBConnection connection) {
    this.system = system;
    this.connection = connection;
  }

  /**
   * Returns group 2 of each case-insensitive match in order of appearance; text with no match
   * gives an empty list.
   */
  private List<String> getRulesNameFromSQL(final String sql) {
    Matcher matcher = patternSQL.matcher(sql);
    ArrayList<String> list = new ArrayList<String>();

    while (matcher.find()) {
      list.add(matcher.group(2));
    }

    list.trimToSize();
    return list;
  }

  /**
   * Walks every descendant depth-first, checking each child for a CALLRULE name, a FUNCTION whose
   * second parameter is a CONSTANT, or a CONSTANT of either handled TYPE, then descending into it
   * whatever it matched.
   */
  private void processRule(final Element element) throws Exception {
    for (Element e : (List<Element>) element.getChildren()) {
      if ("CALLRULE".equalsIgnoreCase(e.getName())) {
        this.addRule(e.getAttributeValue("NAME"));
      }
      else if ("FUNCTION".equalsIgnoreCase(e.getName()) && a.a("").equalsIgnoreCase(e.getAttributeValue("REALNAME"))) {
        Element elemP = e.getChild("PARAMS");
        List<Element> elems = elemP.getChildren();

        // The rule name is the second parameter, so at least two children are needed before index
        // 1 is read.
        if (elems != null && elems.size() > 1) {
          Element elem2 = elems.get(1);

          if (elem2 != null && "CONSTANT".equalsIgnoreCase(elem2.getName())) {
            String s = elem2.getTextTrim();

            if (s != null && s.length() > 0) {
              this.addRule(s);
            }
          }
        }
      }
      else if ("CONSTANT".equalsIgnoreCase(e.getName()) && "".equalsIgnoreCase(e.getAttributeValue("TYPE")) && e.getValue() != null) {
        this.addRule(e.getValue());
      }
      else if ("CONSTANT".equalsIgnoreCase(e.getName()) && a.a("").equalsIgnoreCase(e.getAttributeValue("TYPE")) && e.getValue() != null) {
        this.addForm(e.getValue());
      }

      this.processRule(e);
    }
  }

  /**
   * Extract all information from a form.
   *
   * @param form Form to be used.
   * @throws Exception Deals with error messages.
   */
  public List<String> extract(final WFRForm form) throws Exception {
    this.addForm(form);
    List<String> results = new ArrayList<String>(this.rules);
    this.rules.clear();
    this.forms.clear();
    return results;
  }

  private void addForm(final WFRForm form) throws Exception {
    if (form == null) {
      return;
    }

    // A match from either listFindObject check counts as already visited and ends this branch.
    if (Functions.listFindObject(this.forms, form, a.a(""))
        || Functions.listFindObject(this.forms, form, true, true, true, new String[] { a.a("") })) {
      return;
    }

    this.forms.add(form);
    this.extractRulesFromForm(form);
    this.expandDependentForms(form);
  }

  private void expandDependentForms(final WFRForm form) throws Exception {
    if (form == null) {
      return;
    }

    for (WFRComponent c : form.getAllComponents()) {
      if (c.hasFormReference()) {
        this.addForm(c.getProperty(ComponentProperty.CODIGO_FORM));
        this.addForm(c.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
      }
    }
  }

  private void addForm(final String codForm) throws Exception {
    if (codForm == null || codForm.length() <= 0) {
      return;
    }

    try {
      // A form that fails to load is logged and skipped, so one bad reference does not stop the
      // rest of the walk.
      WFRForm form = this.system.getForm(codForm, this.connection);
      this.addForm(form);
    }
    catch (Exception e) {
      logger.error(e);
    }
  }

  private void addRule(final String ruleName) throws Exception {
    // Names already collected are skipped; a name with no row or a blank definition is not
    // recorded, so it is looked up again each time it appears.
    if (!this.rules.contains(ruleName)) {
      try {
        Element elem = this.getRuleRootElement(ruleName);

        if (elem != null) {
          this.rules.add(ruleName);
          this.processRule(elem);
        }
      }
      catch (Exception e) {
        logger.error("SYSTEM", this.system.getCode(), a.a("") + ruleName + a.a(""), e);
      }
    }
  }

  private Element getRuleRootElement(final String ruleName) throws Exception {
    ResultSet rs = null;

    try {
      rs = this.connection.getResultSetParameterized(a.a(""), ruleName);

      if (!rs.next()) {
        return null;
      }

      String ruleDefinition = null;

      // Binary columns hold either gzip data, detected by Functions.isGZipCompressed, or plain
      // bytes decoded with Settings.CHARSET; other column types are read as text.
      switch (rs.getMetaData().getColumnType(1)) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:

          if (true) {
            byte[] binRule = rs.getBytes(1);

            if (Functions.isGZipCompressed(binRule)) {
              ruleDefinition = Functions.uncompressing(binRule);
            }
            else {
              ruleDefinition = new String(rs.getBytes(1), Settings.CHARSET);
            }
          }

      break;
        default:
          ruleDefinition = rs.getString(1);
      }

      if (ruleDefinition == null || ruleDefinition.trim().length() <= 0) {
        return null;
      }

      return Functions.parseXMLString(ruleDefinition.trim(), null, false).getRootElement();
    }
    finally {
      DBConnection.close(rs);
    }
  }

  private void getRulesNameFromDefaultValue(final String defValue) throws Exception {
    if (defValue == null) {
      return;
    }

    String value = defValue.trim();

    if (value.length() <= 0) {
      return;
    }

    if (value.toUpperCase().startsWith(a.a(""))) {
      // Drops the first 14 and last 2 characters, so a 20-character value yields the 4 characters
      // at indexes 14 to 17 as the rule name.
      String ruleName = value.substring(14, value.length() - 2);
      this.addRule(ruleName);
    }

    if (value.toUpperCase().startsWith(a.a(""))) {
      // The SQL runs from just past the first occurrence of the marker to two characters before
      // the end, and is scanned like any other SQL.
      String sql = value.substring(value.indexOf(a.a("")) + 1, value.length() - 2);
      this.getDependencesFromSQL(sql);
    }
  }

  private void extractRulesFromForm(final WFRForm form) throws Exception {
    this.getDependencesFromSQL(form.getSQL());

    for (String defValue : form.getDefaultValues().values()) {
      this.getRulesNameFromDefaultValue(defValue);
    }

    // Get all components of the form.
    List<WFRComponent> comps = form.getAllComponents();

    // Parse form actions.
    this.generateRuleDependenceList(form);

    for (WFRComponent component : comps) {
      this.getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
      this.getDependencesFromCondicionalColor(component.getProperty(ComponentProperty.COR_CONDICIONAL));
      this.generateRuleDependenceList(component);
    }
  }

  private void getDependencesFromSQL(final String sql) throws Exception {
    if (sql == null || sql.trim().length() <= 0) {
      return;
    }

    for (String ruleName : this.getRulesNameFromSQL(sql)) {
      this.addRule(ruleName);
    }
  }

  private void getDependencesFromCondicionalColor(final String condicColor) throws Exception {
    if (condicColor == null || condicColor.trim().length() <= 0) {
      return;
    }

    for (String line : condicColor.split("\n")) {
      if (line.startsWith(a.a(""))) {
        // The name runs from index 13 up to the first occurrence of the end marker; a marker at
        // index 20 gives the 7 characters at indexes 13 to 19.
        String ruleName = line.substring(13, line.indexOf(a.a("")));
        this.addRule(ruleName);
      }
    }
  }

  private void generateRuleDependenceList(final ComponentInterface component) throws Exception {
    // Only EXECUTE_RULE actions contribute, across every event type of the form or component.
    for (String actionType : component.getAllActions().keySet()) {
      for (WFRAction action : component.getActions(actionType)) {
        if (action.getType() == ActionType.EXECUTE_RULE) {
          this.addRule(action.getParam(a.a("")));
        }
      }
    }
  }
}
