/*
 * Compiles a rule held as a JDOM element tree into generated source text built up in
 * StringBuilders. getFunction binds the rule, registers named REFERENCE elements in
 * referenceMethods, maps PARAM and VAR names to indexed expressions, writes the header into
 * classContent, renders the ACTION body through parseAction, then appends one subroutine per
 * registered reference via parseMethod. parseAction dispatches statements by tag, and the
 * statement parsers recurse into parseAction for nested blocks and into the value parsers for
 * operands. The ForSQL and ForPSQL variants render the same value kinds as SQL arguments, and
 * subclasses supply insert, update, delete, SQL constant and SQL operator output. Nothing here
 * clears the shared fields between getFunction calls.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Base rule compiler: turns the rule XML into generated source.
 */

public abstract class WFRRuleCompilerAb implements RulesConstants {

    protected static final String EBF_SQLFIELD = "";
    protected static final String EBF_SQLFIELD_CLOSE_RS = "";
    protected static final String EBF_SQLEOF = "";
    protected static final String EBF_SQLEOF_CLOSE_RS = "";
    protected static final String EBF_TRY = "";
    /**
     * parseExpression and parseFunction compare REALNAME against this same literal; a match gets
     * the dedicated catch output in parseFunction and no statement terminator in parseExpression.
     */
    protected static final String EBF_CATCH = "ebfCatch";
    /**
     * Matches only Element nodes whose tag is REFERENCE, so getFunction can walk every reference
     * under ACTION with getDescendants whatever its nesting depth, including references inside
     * loops and decision branches.
     */
    protected static final Filter REFERENCE_FILTER = new Filter() {
        private static final long serialVersionUID = -3284148973111107129L;

        public boolean matches(Object o) {
            Element element;

            if (!(o instanceof Element)) {
                return false;
            }
            element = (Element) o;

            return element != null && element.getName().equals("REFERENCE");
        }

    };
    /**
     * Keyed by the trimmed COMPONENTNAME of each REFERENCE found by getFunction. The value is true
     * when that reference sits inside a WHILE and isReturnLastReferenceElement reports false;
     * parseReference and getFunction use it to pick between their two output forms, and
     * parseAction and parseMethod treat any statement whose COMPONENTNAME is a key as a reference
     * to that subroutine.
     */
    protected Map<String, Boolean> referenceMethods;
    /**
     * Receives all output of getFunction, including each top-level statement that parseAction
     * renders when it is called with a null buffer; rule.setFunction is given its final contents.
     */
    protected StringBuilder classContent = new StringBuilder();
    protected boolean developmentMode;
    protected WFRSystem sys;
    /**
     * Counters behind getParamID and getActivityID; they start at zero and are pre-incremented, so
     * the first IDs handed out are PARAM1 and ACTIVITY1.
     */
    protected int parameterNum;
    protected int activityNum;

    /* global input variable */
    protected Map<String, String> input = new TreeMap<String, String>();
    /* global variable */
    protected Map<String, String> variable = new TreeMap<String, String>();
    /* rule being compiled */
    protected Rule rule;

    /**
     * Constructor.
     */
    public WFRRuleCompilerAb() {
        // A synchronized wrapper around a HashMap, so keySet iteration in getFunction, and with it
        // the order of the generated subroutines, follows hash order rather than document order.
        referenceMethods = Collections
                .synchronizedMap(new HashMap<String, Boolean>());
    }

    /**
     * Writes one indent unit of two spaces; see appendTab(int, StringBuilder).
     */
    protected void appendTab(StringBuilder buffer) {
        appendTab(1, buffer);
    }

    /**
     * Renders each child statement of an ACTION element in document order. A null buffer makes
     * each statement build in its own builder that is appended to classContent afterwards; a
     * non-null buffer receives output directly. On the first reference the method writes the
     * reference text and stops, so the siblings after it are not rendered here; parseMethod
     * renders them inside that reference's subroutine instead.
     */
    public void parseAction(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        List children = parent.getChildren();
        Iterator i;
        Element element;
        String name, elemName;
        boolean isReference;
        StringBuilder temp;
        boolean printDebug, printProfile, temporal;

        // Nothing to render when the element has no child list.
        if (children == null) {
            return;
        }

        for (i = children.iterator(); i.hasNext();) {
            element = (Element) i.next();
            name = element.getAttributeValue("COMPONENTNAME");
            elemName = element.getName();
            // A statement counts as a reference either by the REFERENCE tag or because getFunction
            // registered its COMPONENTNAME; an element with no COMPONENTNAME passes null to
            // containsKey, which matches no registered key because only non-null names are stored.
            isReference = referenceMethods.containsKey(name)
                    || "REFERENCE".equals(elemName);

            // Decided per element: with buffer null, statement A is built in a fresh temp and
            // appended to classContent before statement B starts, so classContent keeps document
            // order.
            temporal = (buffer == null);
            if (temporal) {
                temp = new StringBuilder();
            } else {
                temp = buffer;
            }

            if (isReference) {
                parseReference(element, tab, temp);
                if (temporal) {
                    classContent.append(temp);
                }
                // Returns rather than continuing, so for a block holding an EXPRESSION, a
                // REFERENCE r and another EXPRESSION, this level writes only the first expression
                // and the text for r; the rest is rendered in r's subroutine, where parseMethod
                // continues from r's position.
                return;
            }

            // Debug output is written for every statement except REMARK. Profile markers skip
            // REMARK and also RULERETURN, DECISION and WHILE, because parseReturn, parseDecision
            // and parseLoop place their own profile markers inside the statements they generate.
            printDebug = (rule.isDebugMode() && !"REMARK".equals(elemName));
            printProfile = (rule.isProfileMode() && !"REMARK".equals(elemName)
                    && !"RULERETURN".equals(elemName) && !"DECISION"
                        .equals(elemName) && !"WHILE".equals(elemName));

            if (printDebug) {
                parseDebug(element, tab, temp);
            }

            if (printProfile) {
                parseProfileExpressionStart(element, tab, temp);
            }

            // Dispatch by tag; CALLRULE is rendered as a standalone statement with applyLine set,
            // and any tag not listed here stops compilation through gerarMensagemErro, which
            // always throws.
            if ("EXPRESSION".equals(elemName)) {
                parseExpression(element, tab, temp);
            } else if ("DECISION".equals(elemName)) {
                parseDecision(element, tab, temp);
            } else if ("WHILE".equals(elemName)) {
                parseLoop(element, tab, temp);
            } else if ("ACTIVITY".equals(elemName)) {
                parseActivity(element, tab, temp);
            } else if ("CALLRULE".equals(elemName)) {
                parseCallRule(element, tab, false, true, true, temp);
            } else if ("RULERETURN".equals(elemName)) {
                parseReturn(element, tab, temp);
            } else if ("REMARK".equals(elemName)) {
                parseRemark(element, tab, temp);
            } else {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }

            // Closes the profile marker opened above for exactly the same set of tags, keeping
            // start and end markers paired.
            if (printProfile) {
                parseProfileExpressionEnd(element, tab, temp);
            }

            if (temporal) {
                classContent.append(temp);
            }
        }
    }

    /**
     * Builds a filter matching elements of any tag whose COMPONENTNAME equals name. name is the
     * receiver of equals, so it must not be null.
     */
    private Filter getReferenceNameFilter(final String name) {
        return new Filter() {
            private static final long serialVersionUID = -1305757376895372238L;

            public boolean matches(Object o) {
                Element element;

                if (!(o instanceof Element)) {
                    return false;
                }
                element = (Element) o;

                return element != null
                        && name.equals(element.getAttributeValue("COMPONENTNAME"));
            }

        };
    }

    /**
     * Renders the PARAMS of a called rule as SQL arguments into sqlParams, passing buffer down as
     * the side builder each helper writes to. Returns true when PARAMS exists and has at least one
     * child, which parseCallRuleForSQL uses to choose its closing text; it returns false both when
     * PARAMS is absent and when it is empty.
     */
    private boolean parseRuleSQLParams(Element parent, StringBuilder sqlParams,
            StringBuilder buffer) throws Exception {
        String paramName;
        Element params, element;
        List list;
        Iterator i;
        List emptyList = new ArrayList();

        list = emptyList;
        if ((params = parent.getChild("PARAMS")) != null) {
            if ((list = params.getChildren()) == null) {
                list = emptyList;
            }

            // Children with no tag name are skipped without error, but a named child with an
            // unsupported tag stops compilation.
            for (i = list.iterator(); i.hasNext();) {
                if ((element = (Element) i.next()) != null
                        && element.getName() != null) {
                    paramName = element.getName();

                    if ("VARIABLE".equals(paramName)) {
                        parseVariableForSQL(element, null, sqlParams, "", false,
                                buffer);
                    } else if ("CONSTANT".equals(paramName)) {
                        parseConstantForSQL(element, null, sqlParams, false,
                                buffer);
                    } else if ("FUNCTION".equals(paramName)) {
                        parseFunctionForSQL(element, sqlParams, null, "", false,
                                buffer);
                    } else if ("CALLRULE".equals(paramName)) {
                        parseCallRuleForSQL(element, sqlParams, null, false,
                                buffer);
                    } else {
                        gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                    }

                    // Text between arguments is appended only when another child follows; it goes
                    // into sqlParams once that already holds text, and into buffer otherwise, for
                    // instance when the first argument wrote nothing to sqlParams.
                    if (i.hasNext()) {
                        if (sqlParams != null && sqlParams.length() > 0) {
                            sqlParams.append(a.a(""));
                        } else {
                            buffer.append(a.a(""));
                        }
                    }
                }
            }

        }
        return !list.isEmpty();
    }

    /**
     * Renders the PARAMS of a called rule as inline code arguments into buffer, in document order,
     * with text between arguments only when another child follows. Returns true when PARAMS has at
     * least one child; parseCallRule uses this to choose its closing text.
     */
    private boolean parseRuleParams(Element parent, StringBuilder buffer)
            throws Exception {
        String paramName;
        Element params, element;
        List list;
        Iterator i;
        List emptyList = new ArrayList();

        list = emptyList;
        if ((params = parent.getChild("PARAMS")) != null) {
            if ((list = params.getChildren()) == null) {
                list = emptyList;
            }

            for (i = list.iterator(); i.hasNext();) {
                if ((element = (Element) i.next()) != null
                        && element.getName() != null) {
                    paramName = element.getName();

                    if ("VARIABLE".equals(paramName)) {
                        parseVariable(element, "", buffer);
                    } else if ("CONSTANT".equals(paramName)) {
                        parseConstant(element, "", buffer);
                    } else if ("FUNCTION".equals(paramName)) {
                        parseFunction(element, "", buffer, false);
                    } else if ("CALLRULE".equals(paramName)) {
                        // A nested rule call is rendered as an argument: isParam true keeps it
                        // from ending a line, and the empty indent with applyLine false keeps it
                        // on the current line.
                        parseCallRule(element, "", true, false, false, buffer);
                    } else {
                        gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                    }

                    if (i.hasNext()) {
                        buffer.append(a.a(""));
                    }
                }
            }
        }
        return !list.isEmpty();
    }

    /**
     * Renders one CONSTANT as an SQL argument. The rendered text goes to array when sqlParameters
     * is null, otherwise it becomes a new sqlParameters entry; with buildParams true a
     * per-argument prefix is first written to buffer. NULL is read with Boolean.valueOf, so only a
     * value equal to true ignoring case counts as null, and a missing attribute does not.
     */
    private void parseConstantForSQL(Element element,
            List<String> sqlParameters, StringBuilder array,
            boolean buildParams, StringBuilder buffer) throws Exception {
        String type, attr;
        String value;
        boolean isNull;

        isNull = Boolean.valueOf(element.getAttributeValue("NULL"));
        if (isNull) {
            if (buildParams) {
                buffer.append(a.a(""));
            }
            attr = a.a("");
            if (sqlParameters == null) {
                array.append(attr);
            } else {
                sqlParameters.add(attr);
            }
        } else {
            // TYPE is normalised by RulesFunctions.reduceVariable before it is matched against the
            // type names below; a type that matches none of them stops compilation.
            type = RulesFunctions.reduceVariable(element
                    .getAttributeValue("TYPE"), true);
            value = element.getValue();

            if ("INTEIRO".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                attr = a.a("") + value + a.a("");
                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                value = value.replaceAll(a.a(""), a.a(""));
                attr = a.a("") + value + a.a("");
                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else if ("DATA".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                attr = a.a("") + value + a.a("");
                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else if ("HORA".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                attr = a.a("") + value + a.a("");
                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else if ("LOGICO".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                // LOGICO picks one of two fixed renderings from Functions.stringToBoolean on the
                // element text.
                if (Functions.stringToBoolean(value)) {
                    attr = a.a("");
                } else {
                    attr = a.a("");
                }

                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else if ("LETRAS".equals(type) || "CAMPO".equals(type) ||
                    "COMPONENTE".equals(type) || "".equals(type) ||
                    "FORMULARIO".equals(type) || "".equals(type)) {
                if (buildParams) {
                    buffer.append(a.a(""));
                }
                // Text-like types pass the value through textToString, which replaces each
                // backslash, double quote and newline before the value is placed between the
                // surrounding text.
                attr = a.a("") + textToString(value) + a.a("");
                if (sqlParameters == null) {
                    array.append(attr);
                } else {
                    sqlParameters.add(attr);
                }
            } else {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
    }

    /**
     * Renders a SQLFUNCTION element. The operator comes from the subclass through
     * getSqlFunctionOp: when isFunction is true its text is written once before the arguments;
     * otherwise it is written between each pair of arguments, so three arguments A, B and C give A
     * op B op C inside the surrounding text. Nested SQLFUNCTION children recurse with the same
     * list and buffer.
     */
    public void parseSQLFunction(Element element, List<String> sqlParameters,
            String tab, String eol, StringBuilder buffer) throws Exception {
        String realName;
        RuleOperator op;
        List params;
        Element param;
        String paramName;
        Iterator i;
        StringBuilder temp;

        realName = element.getAttributeValue("REALNAME");

        // PARAMS is required, because getChildren is called on its result directly. With no
        // arguments the method returns before writing anything, not even the operator.
        params = element.getChild("PARAMS").getChildren();
        if (params == null || params.isEmpty()) {
            return;
        }

        op = getSqlFunctionOp(element, realName);

        if (op.isFunction()) {
            buffer.append(op);
        }
        buffer.append(a.a(""));

        for (i = params.iterator(); i.hasNext();) {
            if ((param = (Element) i.next()) != null
                    && param.getName() != null) {
                paramName = param.getName();
                if ("VARIABLE".equals(paramName)) {
                    parseVariableForSQL(param, sqlParameters, null, tab, true,
                            buffer);
                } else if ("CONSTANT".equals(paramName)) {
                    parseConstantForSQL(param, sqlParameters, null, true, buffer);
                } else if ("FUNCTION".equals(paramName)) {
                    // A FUNCTION argument is rendered into its own builder and added to
                    // sqlParameters as one entry, so sqlParameters must not be null on this path;
                    // its side text goes to buffer.
                    temp = new StringBuilder();
                    parseFunctionForSQL(param, temp, sqlParameters, tab, true,
                            buffer);
                    sqlParameters.add(temp.toString());
                } else if ("SQLFUNCTION".equals(paramName)) {
                    parseSQLFunction(param, sqlParameters, tab, eol, buffer);
                } else if ("SQLFIELD".equals(paramName)) {
                    parseSQLField(param, buffer);
                } else if ("SQLCONSTANT".equals(paramName)) {
                    parseSQLConstant(param, tab, eol, buffer);
                } else if ("CALLRULE".equals(paramName)) {
                    parseCallRule(param, "", true, false, false, buffer);
                } else {
                    gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
                }

                // Text between arguments is written only while another child follows, so none
                // trails the last argument.
                if (i.hasNext()) {
                    if (op.isFunction()) {
                        buffer.append(a.a(""));
                    } else {
                        buffer.append(a.a("")).append(op).append(a.a(""));
                    }
                }
            }
        }
        buffer.append(a.a(""));
    }

    protected abstract void parseCompose(Element element,
            List<String> sqlParameters, String tab, String eol,
            StringBuilder buffer) throws Exception;

    /**
     * Renders a FUNCTION as an SQL expression into buffer, while parameters receives side text
     * such as the argument prefix and nested SQL parameter lists. OPRIF writes no name, OPRAND and
     * OPROR get an opening and a closing of their own, and any other REALNAME is written as the
     * function name. Nested FUNCTION arguments recurse with buildParams false, so only the
     * outermost call can write the prefix.
     */
    private void parseFunctionForSQL(Element element, StringBuilder buffer,
            List<String> sqlParameters, String tab, boolean buildParams,
            StringBuilder parameters) throws Exception {
        String realName;
        Element params, paramElement, found;
        List paramList;
        String paramName;
        String value;
        boolean isNull, start;
        String type;
        boolean oprIf, oprAnd, oprOr;
        Iterator i;

        // The prefix goes to parameters once per top-level expression: only when buildParams is
        // set and nothing has been written to buffer yet.
        if (buffer.length() == 0 && buildParams) {
            parameters.append(a.a(""));
        }

        realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        } else if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        }

        // REALNAME must be present, since equalsIgnoreCase is called on it; matching ignores case,
        // so oprand and OPRAND behave the same.
        oprIf = realName.equalsIgnoreCase("OPRIF");
        oprAnd = realName.equalsIgnoreCase("OPRAND");
        oprOr = realName.equalsIgnoreCase("OPROR");

        if (oprAnd || oprOr) {
            buffer.append(a.a(""));
        } else if (!oprIf) {
            buffer.append(realName);
        }
        buffer.append(a.a(""));

        params = element.getChild("PARAMS");
        if (params != null) {
            paramList = params.getChildren();
            if (paramList != null && !paramList.isEmpty()) {
                start = true;

                for (i = paramList.iterator(); i.hasNext();) {
                    if ((paramElement = (Element) i.next()) != null
                            && paramElement.getName() != null) {
                        paramName = paramElement.getName();
                        if ("VARIABLE".equals(paramName)) {
                            // A VARIABLE argument uses the input mapping when the name is a rule
                            // parameter, otherwise the variable mapping; the NAME attribute must
                            // exist.
                            value = getVariable(paramElement.getAttribute(
                                    "NAME").getValue());
                            String v = getInput(paramElement.getAttribute(
                                    "NAME").getValue());
                            value = v == null ? value : v;
                            buffer.append(value);
                        } else if ("CONSTANT".equals(paramName)) {
                            isNull = Boolean.valueOf(paramElement
                                    .getAttributeValue("NULL"));
                            if (isNull) {
                                buffer.append(a.a(""));
                            } else {
                                type = RulesFunctions
                                        .reduceVariable(paramElement
                                                .getAttributeValue("TYPE"),
                                                        true);
                                value = paramElement.getValue();

                                if ("INTEIRO".equals(type)) {
                                    buffer.append(a.a("")).append(value)
                                            .append(a.a(""));
                                } else if ("FRACIONADO".equals(type)
                                        || "NUMERO".equals(type)) {
                                    buffer.append(a.a("")).append(value)
                                            .append(a.a(""));
                                } else if ("DATA".equals(type)) {
                                    buffer.append(a.a("")).append(value)
                                            .append(a.a(""));
                                } else if ("HORA".equals(type)) {
                                    buffer.append(a.a("")).append(a.a(""))
                                            .append(value).append(a.a(""));
                                } else if ("LOGICO".equals(type)) {
                                    if (Functions.stringToBoolean(value)) {
                                        buffer.append(a.a(""));
                                    } else {
                                        buffer.append(a.a(""));
                                    }
                                } else if ("LETRAS".equals(type)
                                        || "CAMPO".equals(type)
                                        || "COMPONENTE".equals(type)
                                        || "".equals(type)
                                        || "FORMULARIO".equals(type)
                                        || "".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            textToString(value)).append(a.a(""));
                                } else if ("SQL".equals(type)
                                        || "SQL_CONSULTA".equals(type)) {
                                    // SQL-typed constants render their nested query element
                                    // through parsePSQLForSQL; if that child is absent, nothing is
                                    // written for this argument.
                                    Element sql = paramElement
                                            .getChild("");
                                    if (sql != null) {
                                        parsePSQLForSQL(sql, buffer, tab,
                                                        parameters);
                                    }
                                } else {
                                    gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                                }
                            }
                        } else if ("CALLRULE".equals(paramName)) {
                            parseCallRuleForSQL(paramElement, buffer, null,
                                                false, parameters);
                        } else if (paramName.equals("FUNCTION")) {
                            parseFunctionForSQL(paramElement, buffer,
                                                sqlParameters, tab, false,
                                                parameters);
                        } else {
                            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
                        }

                        // For OPRAND and OPROR every operand, including the last, is followed by
                        // the appendBooleanExpression text.
                        if (oprAnd || oprOr) {
                            buffer.append(appendBooleanExpression());
                        }

                        // Between operands OPRIF marks its first operand as the condition with
                        // appendBooleanExpression and its own text, later OPRIF gaps use a second
                        // text, and other names use theirs. For OPRIF with operands C, X and Y the
                        // order is C, boolean text, first gap text, X, second gap text, Y.
                        if (i.hasNext()) {
                            if (oprIf) {
                                if (start) {
                                    buffer.append(appendBooleanExpression())
                                            .append(a.a(""));
                                } else {
                                    buffer.append(a.a(""));
                                }
                            } else if (oprAnd) {
                                buffer.append(a.a(""));
                            } else if (oprOr) {
                                buffer.append(a.a(""));
                            } else {
                                buffer.append(a.a(""));
                            }
                        }
                    }

                    // Cleared after the first child, even one skipped for having no name, so only
                    // the first gap counts as the OPRIF condition gap.
                    start = false;
                }
            }
        }

        buffer.append(a.a(""));

        // The extra closing for OPRAND and OPROR pairs with the opening written before their
        // arguments.
        if (oprAnd || oprOr) {
            buffer.append(a.a(""));
        }
    }

    /**
     * Renders a parametrised SQL constant as code. The COMMAND text has its newlines replaced and
     * is trimmed, and WFRData.getParams lists its parameter names. Each :name occurrence is
     * replaced in the SQL, each name's defining element is located by an XPath built around the
     * name and rendered by parseDefine into params, and setSQLParameters writes the list after the
     * SQL text. Without a COMMAND child nothing is written.
     */
    private void parsePSQL(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Element element, command;
        List<String> params;
        String sql, param, value;
        List paramList;
        Iterator i;

        params = new ArrayList<String>();

        if ((command = parent.getChild("COMMAND")) != null) {
            sql = command.getValue().replaceAll("\n", a.a("")).trim();
            paramList = WFRData.getParams(sql);

            {
                List list;
                list = new ArrayList(paramList);
                // Names are replaced in descending sorted order so that a longer name is handled
                // before a shorter name that is its prefix: with ID and ID2, :ID2 is replaced
                // first, whereas replacing :ID first would also match the first three characters
                // of :ID2. replaceAll treats its first argument as a regular expression.
                Collections.sort(list);
                Collections.reverse(list);
                for (i = list.iterator(); i.hasNext();) {
                    value = (String) i.next();
                    sql = sql.replaceAll(":" + value, a.a(""));
                }
            }

            // Iterates the list in the order getParams returned it, not the sorted copy, so params
            // follows that order.
            for (i = paramList.iterator(); i.hasNext();) {
                param = (String) i.next();
                element = (Element) XPath.newInstance(
                        a.a("") + param + a.a("")).selectSingleNode(
                                parent);

                parseDefine(element, params, tab, buffer);
            }

            buffer.append(a.a("")).append(textToString(sql)).append(a.a(""));
            // The grandparent must be an Element for this cast; when it has more than one child,
            // isMultiplot is true and setSQLParameters leaves out its trailing text in the
            // no-parameter case.
            parent = (Element) parent.getParent().getParent();
            setSQLParameters(params, (parent.getChildren().size() > 1), buffer,
                             tab);
        }

    }

    /**
     * Same parameter extraction as parsePSQL, but renders inline: temp receives the SQL text, the
     * parameter count and each rendered value, and is appended to buffer in one piece, while
     * parseDefine writes its side text to parameters.
     */
    private void parsePSQLForSQL(Element parent, StringBuilder buffer,
            String tab, StringBuilder parameters) throws Exception {
        Element element, command;
        String sql, param, value;
        List<String> params;
        List paramList;
        Iterator i;
        StringBuilder temp;
        boolean multRows;

        params = new ArrayList<String>();
        if ((command = parent.getChild("COMMAND")) != null) {
            sql = command.getValue().replaceAll("\n", a.a("")).trim();
            paramList = WFRData.getParams(sql);

            {
                List list;
                list = new ArrayList(paramList);
                Collections.sort(list);
                Collections.reverse(list);
                for (i = list.iterator(); i.hasNext();) {
                    value = (String) i.next();
                    sql = sql.replaceAll(":" + value, a.a(""));
                }
            }

            for (i = paramList.iterator(); i.hasNext();) {
                param = (String) i.next();
                element = (Element) XPath.newInstance(
                        a.a("") + param + a.a("")).selectSingleNode(
                                parent);

                parseDefine(element, params, tab, parameters);
            }

            temp = new StringBuilder();
            temp.append(a.a("")).append(textToString(sql)).append(a.a(""));

            // With rendered parameters the count is followed by each value, so two parameters give
            // 2 and then both values, each preceded by the same text.
            if (params != null && !params.isEmpty()) {
                temp.append(params.size());
                for (i = params.iterator(); i.hasNext();) {
                    value = (String) i.next();
                    temp.append(a.a("")).append(value);
                }
            } else {
                // With no parameters the count is 0; when the grandparent element has at most one
                // child, further text on a new line at the current tab follows.
                temp.append(0);
                parent = (Element) parent.getParent().getParent();
                multRows = parent.getChildren().size() > 1;
                if (!multRows) {
                    temp.append(a.a("")).append("\n").append(tab)
                            .append(a.a(""));
                }
            }
            buffer.append(temp.toString());
        }
    }

    /**
     * Writes the SQL parameter list after a statement. With parameters it writes the count and
     * then each value on its own line indented by tab plus two spaces; for a tab of four spaces
     * and two values that gives 2 followed by two lines with six leading spaces. With none it
     * writes one fixed piece, plus a second unless isMultiplot is true. Null and empty lists both
     * take the no-parameter path.
     */
    private void setSQLParameters(List<String> params, boolean isMultiplot,
            StringBuilder parameters, String tab) {
        Iterator i;
        String value;

        if (params != null && !params.isEmpty()) {
            parameters.append(a.a("")).append(params.size());
            for (i = params.iterator(); i.hasNext();) {
                value = (String) i.next();
                parameters.append(a.a("")).append("\n")
                        .append((tab + "  ")).append(value);
            }
        } else {
            parameters.append(a.a(""));
            if (!isMultiplot) {
                parameters.append(a.a(""));
            }
        }
    }

    /**
     * Renders a CALLRULE as an SQL argument: the call text, the rule NAME and its arguments are
     * built in temp, then appended to buffer when sqlParameters is null or added to sqlParameters
     * as one entry otherwise. With isParam true a prefix is first written to params. NAME must be
     * present, because equals is called on it.
     */
    private void parseCallRuleForSQL(Element parent, StringBuilder buffer,
            List<String> sqlParameters, boolean isParam, StringBuilder params)
            throws Exception {
        StringBuilder temp;
        String name;
        String attr;

        if (isParam) {
            params.append(a.a(""));
        }
        temp = new StringBuilder();

        temp.append(a.a(""));

        name = parent.getAttributeValue("NAME");
        if (name.equals("")) {
            gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
        }

        temp.append(a.a(""));
        temp.append(a.a("")).append(name).append(a.a(""));
        temp.append(a.a("")).append(a.a(""));
        // parseRuleSQLParams writes the arguments into temp itself, and its result picks between
        // the one-part closing used with arguments and the two-part closing used when there are
        // none.
        if (parseRuleSQLParams(parent, temp, params)) {
            temp.append(a.a(""));
        } else {
            temp.append(a.a("")).append(a.a(""));
        }
        attr = temp.toString();

        if (sqlParameters == null) {
            buffer.append(attr);
        } else {
            sqlParameters.add(attr);
        }
    }

    /**
     * Writes a debug trace for elements that have COMPONENTNAME: the trimmed DESCRIPTION through
     * insertComment when it is non-blank, then a line holding the component name and the
     * description passed through Functions.stringToJava. Elements without COMPONENTNAME produce
     * nothing.
     */
    public void parseDebug(Element element, String tab, StringBuilder buffer)
            throws Exception {
        String name;
        String description;
        Attribute attr;

        if ((attr = element.getAttribute("COMPONENTNAME")) != null) {
            description = element.getAttributeValue("DESCRIPTION");
            if (description == null) {
                description = "";
            } else {
                description = description.trim();
            }
            if (description.length() > 0) {
                insertComment(buffer, a.a("") + description, tab);
            }
            name = attr.getValue();

            buffer.append(tab);
            buffer.append(a.a("")).append(name).append(a.a(""))
                    .append(a.a("")).append(
                            Functions.stringToJava(description)).append(a.a(""));
            appendNewLine(buffer);
        }
    }

    /**
     * Closes the block opened by parseProfileExpressionStart. It checks COMPONENTNAME the same way
     * the start does, so an element without one gets neither marker and the pair stays balanced.
     */
    public void parseProfileExpressionEnd(Element element, String tab,
            StringBuilder buffer) throws Exception {
        if (element.getAttribute("COMPONENTNAME") == null) {
            return;
        }

        appendNewLine(buffer);
        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(2, buffer);
    }

    /**
     * Opens a profile block with the component name, the description passed through
     * Functions.stringToJava and the element's tag name, on its own line at the current indent. A
     * missing DESCRIPTION is treated as blank.
     */
    public void parseProfileExpressionStart(Element element, String tab,
            StringBuilder buffer) throws Exception {
        String name;
        String description, tag;
        Attribute attr;

        if ((attr = element.getAttribute("COMPONENTNAME")) != null) {
            description = element.getAttributeValue("DESCRIPTION");
            if (description == null) {
                description = "";
            } else {
                description = description.trim();
            }
            name = attr.getValue();
            tag = element.getName();

            appendNewLine(buffer);
            buffer.append(tab);
            buffer.append(a.a("")).append(name).append(a.a(""))
                    .append(a.a("")).append(Functions.stringToJava(description)).append(a.a(""))
                    .append(tag).append(a.a(""));
            appendNewLine(buffer);
        }
    }

    /**
     * The loop, decision and return end markers write inline text with no indent or line breaks,
     * because they sit inside the head or value that parseLoop, parseDecision and parseReturn are
     * writing; each skips elements without COMPONENTNAME just as its start counterpart does.
     */
    public void parseProfileLoopEnd(Element element, StringBuilder buffer)
            throws Exception {
        if (element.getAttribute("COMPONENTNAME") == null) {
            return;
        }

        buffer.append(a.a(""));
    }

    public void parseProfileReturnEndClose(Element element, StringBuilder buffer)
            throws Exception {
        if (element.getAttribute("COMPONENTNAME") == null) {
            return;
        }

        buffer.append(a.a(""));
    }

    public void parseProfileReturnEndOpen(Element element, StringBuilder buffer)
            throws Exception {
        if (element.getAttribute("COMPONENTNAME") == null) {
            return;
        }

        buffer.append(a.a(""));
    }

    public void parseProfileDecisionEnd(Element element, StringBuilder buffer)
            throws Exception {
        if (element.getAttribute("COMPONENTNAME") == null) {
            return;
        }

        buffer.append(a.a(""));
    }

    /**
     * Inline start marker for a loop, written by parseLoop right after the loop's opening text and
     * before its condition.
     */
    public void parseProfileLoopStart(Element element, StringBuilder buffer)
            throws Exception {
        String name;
        String description;
        Attribute attr;

        if ((attr = element.getAttribute("COMPONENTNAME")) != null) {
            description = element.getAttributeValue("DESCRIPTION");
            if (description == null) {
                description = "";
            } else {
                description = description.trim();
            }
            name = attr.getValue();

            buffer.append(a.a("")).append(name).append(a.a(""))
                    .append(a.a("")).append(Functions.stringToJava(description)).append(a.a(""));
        }
    }

    /**
     * Closes the rule-wide profile block; getFunction calls it with tab(2) after the body, pairing
     * it with parseProfileFlowStart, which it calls before the variable declarations. The middle
     * line gets one extra indent unit.
     */
    public void parseProfileFlowEnd(String tab, StringBuilder buffer)
            throws Exception {
        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(buffer);

        buffer.append(tab);
        appendTab(buffer);
        buffer.append(a.a(""));
        appendNewLine(buffer);

        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(2, buffer);
    }

    /**
     * Opens the rule-wide profile block; getFunction writes it at tab(2) before the variable
     * declarations whenever profile mode is on.
     */
    public void parseProfileFlowStart(String tab, StringBuilder buffer)
            throws Exception {
        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(buffer);

        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(2, buffer);
    }

    /**
     * Written by parseReturn on its own line before the return text; parseProfileReturnEndOpen and
     * parseProfileReturnEndClose then surround the returned value within that statement.
     */
    public void parseProfileReturnStart(Element element, String tab,
            StringBuilder buffer) throws Exception {
        String name;
        String description;
        Attribute attr;

        if ((attr = element.getAttribute("COMPONENTNAME")) != null) {
            description = element.getAttributeValue("DESCRIPTION");
            if (description == null) {
                description = "";
            } else {
                description = description.trim();
            }
            name = attr.getValue();

            appendNewLine(buffer);
            buffer.append(tab);
            buffer.append(a.a("")).append(name).append(a.a(""))
                    .append(a.a("")).append(Functions.stringToJava(description)).append(a.a(""));
            appendNewLine(buffer);
        }
    }

    /**
     * Inline start marker placed by parseDecision between the opening text of the decision and its
     * condition.
     */
    public void parseProfileDecisionStart(Element element, StringBuilder buffer)
            throws Exception {
        String name;
        String description;
        Attribute attr;

        if ((attr = element.getAttribute("COMPONENTNAME")) != null) {
            description = element.getAttributeValue("DESCRIPTION");
            if (description == null) {
                description = "";
            } else {
                description = description.trim();
            }
            name = attr.getValue();

            buffer.append(a.a("")).append(name).append(a.a(""))
                    .append(a.a("")).append(Functions.stringToJava(description)).append(a.a(""));
        }
    }

    /**
     * Calls the full overload with eekMode false, so an SQLFIELD child is accepted.
     */
    public void parseSQLElement(Element element, List<String> sqlParameters,
            String tab, String eol, StringBuilder params) throws Exception {
        parseSQLElement(element, sqlParameters, tab, eol, params, false);
    }

    /**
     * Parses the value child of a <code>SQL</code> DOM element.
     * 
     * @param element <code>SQL</code> element.
     * @throws Exception If the element has no supported child.
     */
    public void parseSQLElement(Element element, List<String> sqlParameters,
            String tab, String eol, StringBuilder params, boolean eekMode)
            throws Exception {
        // Children are checked in a fixed priority and only the first present one is rendered:
        // CONSTANT, SQLCONSTANT, VARIABLE, FUNCTION, SQLFUNCTION, CALLRULE, then SQLFIELD. An
        // element holding both a VARIABLE and a CONSTANT renders only the constant.
        Element constant, variable, function, sqlConstant, sqlFunction, sqlField, callRule;
        StringBuilder temp;

        constant = element.getChild("CONSTANT");
        function = element.getChild("FUNCTION");
        variable = element.getChild("VARIABLE");
        sqlConstant = element.getChild("SQLCONSTANT");
        sqlFunction = element.getChild("SQLFUNCTION");
        sqlField = element.getChild("SQLFIELD");
        callRule = element.getChild("CALLRULE");

        if (constant != null) {
            parseConstantForSQL(constant, sqlParameters, null, true, params);
        } else if (sqlConstant != null) {
            parseSQLConstant(sqlConstant, tab, eol, params);
        } else if (variable != null) {
            parseVariableForSQL(variable, sqlParameters, null, tab, true, params);
        } else if (function != null) {
            temp = new StringBuilder();
            parseFunctionForSQL(function, temp, sqlParameters, tab, true, params);
            // The rendered function becomes one sqlParameters entry, so the list must not be null
            // on this path.
            sqlParameters.add(temp.toString());
        } else if (sqlFunction != null) {
            parseSQLFunction(sqlFunction, sqlParameters, tab, eol, params);
        } else if (callRule != null) {
            parseCallRuleForSQL(callRule, null, sqlParameters, true, params);
        } else if (!eekMode && sqlField != null) {
            parseSQLField(sqlField, params);
        } else {
            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
        }
    }

    /**
     * True when any ancestor of element is a WHILE; the element itself is not checked. The walk
     * climbs one parent per step and ends with false once it passes the root element.
     */
    protected boolean descendantFromLoop(Element element) {
        Element parent, child;

        parent = element.getParentElement();
        child = parent;

        while (parent != null) {
            if ("WHILE".equals(child.getName())) {
                return true;
            } else {
                parent = child.getParentElement();
                child = parent;
            }

        }
        return false;
    }

    /**
     * name is matched against COMPONENTNAME on any tag, and element must have an ACTION child.
     * Only the first match in document order is examined, so a later element with the same name
     * does not change the result; with no match the result is false.
     */
    protected boolean isReturnLastReferenceElement(Element element, String name) {
        boolean delete;
        Iterator i;
        Element ruleReference, parent, elem;
        List children;
        Filter filter;

        // checks whether the last sibling of the first matching reference is a return
        delete = false;
        filter = getReferenceNameFilter(name);

        element = element.getChild("ACTION");
        i = element.getDescendants(filter);

        if (i.hasNext()) {
            ruleReference = (Element) i.next();
            parent = ruleReference.getParentElement();

            children = parent.getChildren();

            // The parent holds at least the match itself, so the last-index lookup is always
            // within range.
            elem = (Element) children.get(children.size() - 1);
            delete = elem.getName().equals("RULERETURN");
        }

        return delete;
    }

    /**
     * The REMARK text goes through insertComment at the current indent; blank text writes nothing.
     */
    public void parseRemark(Element element, String tab, StringBuilder buffer) {
        insertComment(buffer, element.getValue(), tab);
    }

    /**
     * Renders an EXPRESSION statement: the DESCRIPTION through insertComment, then for each child
     * an optional target from the RETURN attribute, the rendered value and a terminator. RETURN is
     * read from the EXPRESSION itself on every iteration, so with two children the target is
     * written before each of them.
     */
    public void parseExpression(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Iterator i;
        Element element;
        String name, elementName, parameterName, v, value;
        List children;
        List emptyList = new ArrayList();
        boolean catcher, newCall, hasReturn;

        insertComment(buffer, parent.getAttributeValue("DESCRIPTION"), tab);

        catcher = false;
        if ((children = parent.getChildren()) == null) {
            children = emptyList;
        }

        for (i = children.iterator(); i.hasNext();) {
            element = (Element) i.next();
            name = element.getName();
            newCall = "CALLRULE".equals(name);
            parameterName = parent.getAttributeValue("RETURN");

            hasReturn = parameterName != null && !parameterName.equals("");

            if (hasReturn) {
                value = getVariable(parameterName);
                v = getInput(parameterName);
                // A rule parameter name takes precedence over a variable of the same name, because
                // the input mapping replaces the variable mapping whenever it is present.
                value = v == null ? value : v;
                buffer.append(tab);
                buffer.append(value).append(a.a(""));
            }

            if ("VARIABLE".equals(name)) {
                parseVariable(element, tab, buffer);
            } else if ("CONSTANT".equals(name)) {
                // A constant alone does not form a statement, so a CONSTANT child needs a RETURN
                // target; without one compilation stops.
                if (!hasReturn) {
                    gerarMensagemErro(parent, ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION);
                }
                parseConstant(element, tab, buffer);
            } else if ("FUNCTION".equals(name)) {
                // Without a target the function is a standalone statement, so parseFunction is
                // asked to write the indent itself.
                parseFunction(element, tab, buffer, !hasReturn);
                elementName = element.getAttributeValue("REALNAME");
                // no statement terminator is appended after the try/catch functions
                catcher = "".equals(elementName)
                        || "ebfCatch".equals(elementName);
            } else if ("CALLRULE".equals(name)) {
                parseCallRule(element, tab, false, true, !hasReturn, buffer);
            } else {
                gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
            }

            // A rule call ends its own line inside parseCallRule. catcher is not reset between
            // children, so after a catch-type function later children in the same expression also
            // get no terminator.
            if (!catcher && !newCall) {
                buffer.append(a.a(""));
            }
        }

        appendNewLine(buffer);
    }

    /**
     * Renders a FUNCTION as code into buffer. The catch name gets a fixed multi-line block and
     * returns early. Otherwise the infix names (and, or, xor, the bitwise and shift names) get an
     * opening, each operand followed by appendBooleanExpression text, their own text between
     * operands and an extra closing; OPRIF writes no name and marks its first operand as the
     * condition; any other REALNAME is written as a call. expression true writes the indent first.
     */
    public void parseFunction(Element element, String tab, StringBuilder buffer,
            boolean expression) throws Exception {
        Element params, param, alertElement, found;
        List paramList;
        String value, realName, paramName;
        boolean oprIf, oprAnd, oprOr, oprXor, oprAndBit, oprOrBit, oprShiftLeft,
                oprShiftRight, oprUnsignedShiftRight, op, start;
        Iterator i;

        realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        } else if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        } else if ("".equals(realName)) {
            buffer.append(tab).append(a.a(""));
            return;
        } else if ("ebfCatch".equals(realName)) {
            buffer.append(tab).append(a.a("")).append("\n");

            XPath xpath;
            xpath = XPath.newInstance(a.a(""));

            alertElement = (Element) xpath.selectSingleNode(element);
            if (alertElement != null && alertElement.getTextTrim().length() > 0) {
                value = alertElement.getTextTrim();

                buffer
                        .append(tab)
                        .append("  ")
                        .append(
                                a
                                        .a(""))
                        .append("\n");
                buffer
                        .append(tab)
                        .append("  ")
                        .append(
                                a
                                        .a(""))
                        .append("\n");
                buffer
                        .append(tab)
                        .append("  ")
                        .append(
                                a
                                        .a(""))
                        .append("\n");
                buffer
                        .append(tab)
                        .append("  ")
                        .append(
                                a
                                        .a(""))
                        .append("\n");
                buffer.append(tab).append("  ").append(a.a("")).append("\n");
                buffer
                        .append(tab)
                        .append("  ")
                        .append(a.a("")).append(
                                textToString(value)).append(a.a("")).append("\n");
            }
            buffer.append(tab).append(a.a("")).append("\n");
            return;
        }

        // REALNAME must be present for these checks, and comparison ignores case.
        oprIf = realName.equalsIgnoreCase("OPRIF");
        oprAnd = realName.equalsIgnoreCase("OPRAND");
        oprOr = realName.equalsIgnoreCase("OPROR");
        oprXor = realName.equalsIgnoreCase("OPRXOR");
        oprAndBit = realName.equalsIgnoreCase("OPRANDBIT");
        oprOrBit = realName.equalsIgnoreCase("OPRORBIT");
        oprShiftLeft = realName.equalsIgnoreCase("OPRSHIFTLEFT");
        oprShiftRight = realName.equalsIgnoreCase("OPRSHIFTRIGHT");
        oprUnsignedShiftRight = realName
                .equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");
        // op groups every infix name; OPRIF is not among them, so its operands get
        // appendBooleanExpression text only at its condition gap.
        op = (oprAnd || oprOr || oprXor || oprAndBit || oprOrBit
                || oprShiftLeft || oprShiftRight || oprUnsignedShiftRight);

        if (expression) {
            buffer.append(tab);
        }

        if (op) {
            buffer.append(a.a(""));
        } else if (!oprIf) {
            buffer.append(realName);
        }
        buffer.append(a.a(""));

        params = element.getChild("PARAMS");
        // A missing PARAMS or an empty argument list closes the call right after the name and
        // returns before the extra closing that infix names get at the end of the method.
        if (params == null) {
            buffer.append(a.a(""));
            return;
        }
        paramList = params.getChildren();

        if (paramList == null || paramList.isEmpty()) {
            buffer.append(a.a(""));
            return;
        }

        start = true;

        for (i = paramList.iterator(); i.hasNext();) {

            // A child that is null or has no tag name stops compilation through gerarMensagemErro.
            if ((param = (Element) i.next()) == null
                    || param.getName() == null) {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                continue;
            }
            paramName = param.getName();

            if ("VARIABLE".equals(paramName)) {
                parseVariable(param, tab, buffer);
            } else if ("CONSTANT".equals(paramName)) {
                parseConstant(param, tab, buffer);
            } else if ("FUNCTION".equals(paramName)) {
                parseFunction(param, tab, buffer, false);
            } else if ("CALLRULE".equals(paramName)) {
                parseCallRule(param, "", true, false, false, buffer);
            } else {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
            }

            if (op) {
                buffer.append(appendBooleanExpression());
            }

            // Text between operands is chosen per operator name and written only while another
            // operand follows. For OPRSHIFTLEFT with operands x and n the order is opening, x,
            // boolean text, shift text, n, boolean text, closing, extra closing.
            if (i.hasNext()) {
                if (oprIf) {
                    if (start) {
                        buffer.append(appendBooleanExpression()).append(
                                a.a(""));
                    } else {
                        buffer.append(a.a(""));
                    }
                } else if (oprAnd) {
                    buffer.append(a.a(""));
                } else if (oprOr) {
                    buffer.append(a.a(""));
                } else if (oprXor) {
                    buffer.append(a.a(""));
                } else if (oprAndBit) {
                    buffer.append(a.a(""));
                } else if (oprOrBit) {
                    buffer.append(a.a(""));
                } else if (oprShiftLeft) {
                    buffer.append(a.a(""));
                } else if (oprShiftRight) {
                    buffer.append(a.a(""));
                } else if (oprUnsignedShiftRight) {
                    buffer.append(a.a(""));
                } else {
                    buffer.append(a.a(""));
                }
            }

            start = false;
        }
        buffer.append(a.a(""));

        if (op) {
            buffer.append(a.a(""));
        }
    }

    /**
     * Writes the text that refers to the subroutine generated for this reference. The
     * COMPONENTNAME must be a key of referenceMethods, since its flag is unboxed directly, and
     * getFunction registers names trimmed. A true flag, set for references inside a loop, gives a
     * multi-line form that names the InvalidVariant class; a false flag gives a single line.
     */
    public void parseReference(Element element, String tab, StringBuilder buffer)
            throws Exception {
        String attr;

        attr = element.getAttributeValue("COMPONENTNAME");

        appendNewLine(buffer);
        buffer.append(tab);

        if (referenceMethods.get(attr).booleanValue()) {
            buffer.append(a.a("")).append(attr).append(a.a("")).append(attr)
                    .append(a.a(""));
            appendNewLine(buffer);
            buffer.append(tab);
            buffer.append(a.a("")).append(attr).append(a.a(""))
                    .append(InvalidVariant.class.getSimpleName()).append(
                            a.a(""));
            appendNewLine(buffer);
            buffer.append(tab).append("  ");
            buffer.append(a.a("")).append(attr).append(a.a(""));
            appendNewLine(buffer);
            buffer.append(tab);
            buffer.append(a.a(""));
        } else {
            buffer.append(a.a("")).append(attr).append(a.a(""));
        }
        appendNewLine(buffer);
    }

    /**
     * Renders a CALLRULE. eol is used as the indent: with applyLine true it is written before the
     * statement. isParam true renders the call as an argument without ending a line, and
     * parseZeroParams adds a terminator before the newline when the call is a statement.
     */
    protected void parseCallRule(Element element, String eol, boolean isParam,
            boolean parseZeroParams, boolean applyLine, StringBuilder buffer)
            throws Exception {
        insertComment(buffer, element.getAttributeValue("DESCRIPTION"), eol);

        if (applyLine) {
            buffer.append(eol);
        }

        // recuperar nome da regra
        String name, ruleName, value, v;

        name = element.getAttributeValue("NAME");
        if (name == null || name.equals("")) {
            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
        }

        // The reduced name is used only to look up and call a JS rule; the regular call below
        // writes the NAME attribute unchanged.
        ruleName = RulesFunctions.reduceVariable(name);
        // A JS rule is written as its own call and returns; it cannot be an argument, and it never
        // takes the RETURN target or the PARAMSCOUNT check below.
        if (sys.getJSManager().isJSRule(ruleName)) {
            if (isParam) {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_ILLEGAL_FUNCTION_PARAMETER);
            }
            buffer.append(a.a("")).append(ruleName).append(a.a(""));
            buffer.append(a.a("")).append(a.a(""));
            if (!parseRuleParams(element, buffer)) {
                buffer.append(a.a(""));
            }
            buffer.append(a.a(""));
            appendNewLine(buffer);
            return;
        }

        // The target from RETURN is written only when this call starts its own line; as an
        // argument it has none.
        if (applyLine) {
            String returnName = element.getAttributeValue("RETURN");
            boolean hasReturn = returnName != null && !returnName.equals("");
            if (hasReturn) {
                value = getVariable(returnName);
                v = getInput(returnName);
                value = v == null ? value : v;
                buffer.append(value).append(a.a(""));
            }
        }

        buffer.append(a.a(""));

        // compara o numero passado para o numero de parametros da regra
        String count = element.getAttributeValue("PARAMSCOUNT");
        // PARAMSCOUNT, when given, must equal the number of PARAMS children, a missing PARAMS
        // counting as zero. For PARAMSCOUNT 2 and three children the WFRRuleException carries the
        // name, 2 and 3. A value that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        if (count != null && !count.equals("")) {
            int input = Integer.parseInt(count);

            Element params = element.getChild("PARAMS");
            int size = 0;
            if (params != null) {
                List list = params.getChildren();
                if (list != null) {
                    size = list.size();
                }
            }

            if (input != size) {
                throw new WFRRuleException(
                        ExceptionMessage.ERROR_RULE_CALL_PARAMS_COUNT,
                        name,
                        new Object[]{name, Integer.valueOf(input), Integer.valueOf(size)});
            }
        }
        buffer.append(a.a(""));
        buffer.append(a.a("")).append(name).append(a.a(""));
        buffer.append(a.a("")).append(a.a(""));
        // parseRuleParams writes the arguments; without any, two closing pieces are written
        // instead of one.
        if (parseRuleParams(element, buffer)) {
            buffer.append(a.a(""));
        } else {
            buffer.append(a.a(""));
            buffer.append(a.a(""));
        }
        // Only a standalone call ends its line; as an argument the caller continues on the same
        // line.
        if (!isParam) {
            if (parseZeroParams) {
                buffer.append(a.a(""));
            }
            appendNewLine(buffer);
        }

    }

    /**
     * Writes the expression mapped to a variable NAME: the input mapping when the name is a rule
     * parameter, otherwise the variable mapping. NAME must exist. A name in neither map makes
     * StringBuilder.append(String) write the text null.
     */
    public void parseVariable(Element element, String tab, StringBuilder buffer)
            throws Exception {
        String value, v;

        value = getVariable(element.getAttribute("NAME").getValue());
        if (value != null && value.equals(""))
            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        v = getInput(element.getAttribute("NAME").getValue());
        value = v == null ? value : v;
        buffer.append(value);
    }

    /**
     * SQL counterpart of parseVariable: the mapped expression goes to array or becomes an
     * sqlParameters entry, and with buildParams a prefix is first written to params.
     */
    private void parseVariableForSQL(Element element,
            List<String> sqlParameters, StringBuilder array, String tab,
            boolean buildParams, StringBuilder params) throws Exception {
        String value, v, attr;

        value = getVariable(element.getAttribute("NAME").getValue());
        if (value != null && value.equals(""))
            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        v = getInput(element.getAttribute("NAME").getValue());
        if (buildParams) {
            params.append(a.a(""));
        }
        attr = v == null ? value : v;
        if (sqlParameters == null) {
            array.append(attr);
        } else {
            sqlParameters.add(attr);
        }
    }

    /**
     * Renders the value defining one SQL parameter and adds exactly one entry to list, keeping
     * list aligned with the parameter order. A missing defining element, or one with none of
     * CONSTANT, VARIABLE or FUNCTION, adds a fixed entry; otherwise the first present of those
     * three, in that order, decides the rendering.
     */
    private void parseDefine(Element element, List<String> list, String tab,
            StringBuilder buffer) throws Exception {
        if (element == null) {
            list.add(a.a(""));
        } else {
            Element constant, function, variable;
            StringBuilder temp;

            constant = element.getChild("CONSTANT");
            function = element.getChild("FUNCTION");
            variable = element.getChild("VARIABLE");

            if (constant != null) {
                parseConstantForPSQL(constant, list);
            } else if (variable != null) {
                parseVariableForPSQL(variable, list, tab);
            } else if (function != null) {
                temp = new StringBuilder();
                parseFunctionForPSQL(function, temp, tab, buffer);
                list.add(temp.toString());
            } else {
                list.add(a.a(""));
            }
        }
    }

    /**
     * Like parseFunctionForSQL, but for values defining parametrised SQL parameters. It also
     * accepts SQL and SQL_CONSULTA tags as arguments, rendered through parsePSQLForSQL with eol as
     * the side builder. A constant whose type matches none of the listed names writes nothing
     * instead of raising an error.
     */
    private void parseFunctionForPSQL(Element element, StringBuilder buffer,
            String tab, StringBuilder eol) throws Exception {
        String realName;
        List paramList;
        Element params, paramElement, found;
        String paramName, value;
        boolean oprIf, oprAnd, oprOr, start;
        Iterator i;

        realName = element.getAttributeValue("REALNAME");
        if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        } else if ("".equals(realName)) {
            XPath xpath;
            xpath = XPath.newInstance(a.a(""));
            found = (Element) xpath.selectSingleNode(element);

            if (found != null) {
                realName = "";
            }
        }

        oprIf = realName.equalsIgnoreCase("OPRIF");
        oprAnd = realName.equalsIgnoreCase("OPRAND");
        oprOr = realName.equalsIgnoreCase("OPROR");

        if (oprAnd || oprOr) {
            buffer.append(a.a(""));
        } else if (!oprIf) {
            buffer.append(realName);
        }
        buffer.append(a.a(""));
        params = element.getChild("PARAMS");

        if (params != null) {
            paramList = params.getChildren();

            if (paramList != null && !paramList.isEmpty()) {
                start = true;
                for (i = paramList.iterator(); i.hasNext();) {
                    if ((paramElement = (Element) i.next()) != null
                            && paramElement.getName() != null) {
                        paramName = paramElement.getName();
                        if ("VARIABLE".equals(paramName)) {
                            value = getVariable(paramElement
                                    .getAttribute("NAME").getValue());
                            String v = getInput(paramElement.getAttribute(
                                    "NAME").getValue());
                            value = v == null ? value : v;
                            buffer.append(value);
                        } else if ("CONSTANT".equals(paramName)) {
                            value = paramElement.getAttributeValue("NULL");
                            boolean isNull = Boolean.valueOf(value);
                            if (isNull) {
                                buffer.append(a.a(""));
                            } else {
                                String type = RulesFunctions.reduceVariable(
                                        paramElement.getAttributeValue("TYPE"),
                                        true);

                                value = paramElement.getValue();

                                if ("INTEIRO".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            value).append(a.a(""));
                                } else if ("FRACIONADO".equals(type)
                                        || "NUMERO".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            value).append(a.a(""));
                                } else if ("DATA".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            value).append(a.a(""));
                                } else if ("HORA".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            value).append(a.a(""));
                                } else if ("LOGICO".equals(type)) {
                                    if (Functions.stringToBoolean(value)) {
                                        buffer.append(a.a(""));
                                    } else {
                                        buffer.append(a.a(""));
                                    }
                                } else if ("LETRAS".equals(type)
                                        || "CAMPO".equals(type)
                                        || "COMPONENTE".equals(type)
                                        || "".equals(type)
                                        || "FORMULARIO".equals(type)
                                        || "".equals(type)) {
                                    buffer.append(a.a("")).append(
                                            textToString(value)).append(a.a(""));
                                } else if ("SQL".equals(type)
                                        || "SQL_CONSULTA".equals(type)) {
                                    Element sql = paramElement
                                            .getChild("");
                                    if (sql != null) {
                                        // Nested SQL-typed constants pass an empty tab to
                                        // parsePSQLForSQL, while SQL-tagged arguments below pass
                                        // the current tab.
                                        parsePSQLForSQL(sql, buffer, "", eol);
                                    }
                                }
                            }
                        } else if ("CALLRULE".equals(paramName)) {
                            parseCallRuleForSQL(paramElement, buffer, null,
                                                false, eol);
                        } else if ("FUNCTION".equals(paramName)) {
                            parseFunctionForPSQL(paramElement, buffer, tab, eol);
                        } else if ("SQL".equals(paramName)
                                || "SQL_CONSULTA".equals(paramName)) {
                            paramElement = paramElement.getChild("");
                            if (paramElement != null) {
                                parsePSQLForSQL(paramElement, buffer, tab, eol);
                            }
                        } else {
                            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                        }

                        if (oprAnd || oprOr) {
                            buffer.append(appendBooleanExpression());
                        }

                        if (i.hasNext()) {
                            if (oprIf) {
                                if (start) {
                                    buffer.append(appendBooleanExpression())
                                            .append(a.a(""));
                                } else {
                                    buffer.append(a.a(""));
                                }
                            } else if (oprAnd) {
                                buffer.append(a.a(""));
                            } else if (oprOr) {
                                buffer.append(a.a(""));
                            } else {
                                buffer.append(a.a(""));
                            }
                        }
                    }
                    start = false;
                }

            }

        }
        buffer.append(a.a(""));

        if (oprAnd || oprOr) {
            buffer.append(a.a(""));
        }
    }

    /**
     * Adds one rendered entry per CONSTANT to list; a null constant and each recognised type add
     * exactly one, while an unrecognised type stops compilation.
     */
    private void parseConstantForPSQL(Element element, List<String> list)
            throws Exception {
        String value, type;
        boolean isNull;

        isNull = Boolean.valueOf(element.getAttributeValue("NULL"));
        if (isNull) {
            list.add(a.a(""));
        } else {
            type = RulesFunctions.reduceVariable(element
                    .getAttributeValue("TYPE"), true);
            value = element.getValue();

            if ("INTEIRO".equals(type)) {
                list.add(a.a("") + value + a.a(""));
            } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                value = value.replaceAll(a.a(""), a.a(""));
                list.add(a.a("") + value + a.a(""));
            } else if ("DATA".equals(type)) {
                list.add(a.a("") + value + a.a(""));
            } else if ("HORA".equals(type)) {
                list.add(a.a("") + value + a.a(""));
            } else if ("LOGICO".equals(type)) {
                if (Functions.stringToBoolean(value)) {
                    list.add(a.a(""));
                } else {
                    list.add(a.a(""));
                }
            } else if ("LETRAS".equals(type) || "CAMPO".equals(type) ||
                    "COMPONENTE".equals(type) || "".equals(type) ||
                    "FORMULARIO".equals(type) || "".equals(type)) {
                list.add(a.a("") + textToString(value) + a.a(""));
            } else {
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
            }
        }
    }

    /**
     * Adds the mapped expression for a VARIABLE to list, with the input mapping taking precedence
     * over the variable mapping.
     */
    private void parseVariableForPSQL(Element element, List<String> list,
            String tab) throws Exception {
        String value, v;

        value = getVariable(element.getAttribute("NAME").getValue());
        if (value != null && value.equals(""))
            gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
        v = getInput(element.getAttribute("NAME").getValue());
        value = v == null ? value : v;
        list.add(value);
    }

    /**
     * Renders the ACTION of the IFTRUE branch. The caller already passes a deeper tab, and one
     * more indent unit is written before the first statement. A missing IFTRUE or ACTION writes
     * nothing.
     */
    protected void parseIfTrue(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Element action;

        if ((parent = parent.getChild("IFTRUE")) == null) {
            return;
        }

        action = parent.getChild("ACTION");
        if (action != null) {
            buffer.append(tab);
            appendTab(buffer);
            parseAction(action, tab, buffer);
        }
    }

    /**
     * Renders the IFFALSE branch only when it has an ACTION with at least one statement, so an
     * empty branch adds no text. The body is indented one unit deeper than tab and the closing
     * text goes at tab.
     */
    protected void parseIfFalse(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Element action;

        if ((parent = parent.getChild("IFFALSE")) == null) {
            return;
        }

        action = parent.getChild("ACTION");
        if (action == null || action.getChildren().size() <= 0) {
            return;
        }

        buffer.append(a.a(""));

        appendNewLine(buffer);
        parseAction(action, tab + "  ", buffer);
        appendNewLine(buffer);
        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(buffer);
    }

    /**
     * Writes the NAME attribute as it is, with no textToString conversion; a missing NAME writes
     * the text null.
     */
    public void parseSQLField(Element element, StringBuilder buffer) {
        buffer.append(element.getAttributeValue("NAME"));
    }

    protected Resources getResources() {
        return sys.getResources();
    }

    /**
     * Returns count newline characters; zero or a negative count gives an empty string.
     */
    protected String newLine(int count) {
        String value;

        value = "";
        for (; count > 0; count--) {
            value += "\n";
        }

        return value;
    }

    protected void appendNewLine(StringBuilder builder) {
        appendNewLine(1, builder);
    }

    protected void appendNewLine(int count, StringBuilder builder) {
        while (count-- > 0) {
            builder.append("\n");
        }
    }

    /**
     * Returns count indent units of two spaces each, so tab(2) is four spaces; zero or negative
     * gives an empty string.
     */
    protected String tab(int count) {
        String value;

        value = "";
        for (; count > 0; count--) {
            value += "  ";
        }

        return value;
    }

    /**
     * Builder form of tab: appends count two-space units and nothing for non-positive counts.
     */
    protected void appendTab(int count, StringBuilder builder) {
        while (count-- > 0) {
            builder.append("  ");
        }
    }

    /**
     * Text appended after a condition operand; the choice between the two renderings depends only
     * on Functions.isDotNetPlatform, so generated conditions differ by target platform.
     */
    public String appendBooleanExpression() {
        if (Functions.isDotNetPlatform()) {
            return a.a("");
        }
        return a.a("");
    }

    /**
     * Always throws WFRRuleException carrying the message, the original rule name and the
     * element's COMPONENTNAME and DESCRIPTION, so callers never continue past it. rule must
     * already be set by getFunction.
     */
    protected void gerarMensagemErro(Element errorElement,
            ExceptionMessage errorMessage) throws Exception {
        String description, name;

        description = errorElement.getAttributeValue("DESCRIPTION");
        name = errorElement.getAttributeValue("COMPONENTNAME");
        throw new WFRRuleException(errorMessage, rule.getNomeOriginal(), name,
                description);
    }

    /**
     * Compiles rule into its function text and stores it with rule.setFunction. Order matters:
     * references are registered first so parseAction recognises them, and PARAM and VAR names are
     * mapped before the body because every variable in it is resolved through those maps.
     * methodHeader goes into the header and returnType into the opening line.
     */
    public void getFunction(Rule rule, String methodHeader, String returnType)
            throws Exception {
        String attr, desc;
        Element headerElement, ruleRoot, header, author, date;
        List vars, params;
        Iterator i;
        StringBuilder temp;
        boolean isReferenced;

        // Set before anything else because gerarMensagemErro and the debug and profile checks read
        // it.
        this.rule = rule;

        // recuperando o documento da regra
        ruleRoot = rule.getRoot();
        // ACTION must exist. Each REFERENCE with a COMPONENTNAME is registered; a repeated name
        // overwrites the earlier flag, so the last one in document order decides it.
        for (i = ruleRoot.getChild("ACTION").getDescendants(
                REFERENCE_FILTER); i.hasNext();) {
            headerElement = (Element) i.next();
            attr = headerElement.getAttributeValue("COMPONENTNAME");

            if (attr != null) {
                // True only for a reference nested in a WHILE when the block holding the first
                // element with that name does not end in RULERETURN.
                isReferenced = descendantFromLoop(headerElement)
                        && !isReturnLastReferenceElement(ruleRoot, attr);

                referenceMethods.put(attr.trim(), isReferenced);
            }
        }

        // declare
        temp = new StringBuilder();
        // A DECLARERETURN with a non-blank TYPE adds a declaration to temp, which is appended
        // later after the default declarations. TYPE must be present whenever DECLARERETURN is.
        header = ruleRoot.getChild("DECLARERETURN");
        if (header != null && header.getAttributeValue("TYPE")
                .trim().length() > 0) {
            appendTab(2, temp);
            temp.append(a.a("")).append(
                    header.getAttributeValue("TYPE")).append(a.a(""));
            appendNewLine(1, temp);
        }

        // parsing the input
        params = ruleRoot.getChildren("PARAM");
        // Each PARAM maps its text to an expression ending in its index and ], so the first
        // parameter gets index 0; the same index order is used for the declarations here and the
        // mapping lines below.
        for (int j = 0; j < params.size(); j++) {
            headerElement = (Element) params.get(j);
            attr = headerElement.getValue();
            putInput(attr, a.a("") + j + "]");
            appendTab(2, temp);
            temp.append(a.a("")).append(
                    headerElement.getAttributeValue("TYPE")).append(a.a(""));
            appendNewLine(temp);
        }

        // parsing vars
        vars = ruleRoot.getChildren("VAR");

        // start header
        classContent.append(a.a("")).append(methodHeader)
                .append(a.a(""));
        appendNewLine(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        // default declarations
        classContent.append(a.a(""));
        appendNewLine(classContent);

        classContent.append(a.a(""));
        appendNewLine(classContent);

        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        classContent.append(a.a(""));
        appendNewLine(classContent);

        classContent.append(a.a(""));
        appendNewLine(2, classContent);
        // start comment
        insertComment(classContent, rule.getDescricao(), "");

        classContent.append(a.a("")).append(rule.getNome())
                .append(a.a("")).append(methodHeader).append(
                        a.a("")).append(returnType).append(a.a(""));
        appendNewLine(2, classContent);

        appendTab(classContent);
        classContent.append(a.a("")).append(rule.getNome()).append(
                        a.a(""));
        appendNewLine(classContent);

        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);
        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        // -----------------------
        appendTab(classContent);
        classContent.append(a.a("")).append(rule.getNome());
        classContent.append(a.a(""));
        classContent.append(a.a(""));

        appendNewLine(classContent);

        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a("")).append(
                getResources().getString(
                        ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        // declare return
        classContent.append(temp);
        // end default declarations
        appendTab(2, classContent);
        // getArray receives the raw child lists and writes each as a list of the names converted
        // by textToString, vars first, then params.
        classContent.append(a.a("") + getArray(vars)
                + a.a(""));
        appendNewLine(classContent);

        appendTab(2, classContent);
        classContent.append(a.a("") + getArray(params)
                + a.a(""));
        appendNewLine(classContent);

        appendTab(2, classContent);
        classContent.append(a.a("")
                + Functions.stringToJava(rule.getNomeOriginal())
                + a.a(""));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        // Mapping lines are written only when there are variables; each pairs index j with the
        // variable's text.
        if (vars.size() > 0) {
            appendTab(classContent);
            classContent.append(a.a("")).append(
                    getResources().getString(
                            ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING)).append(
                            a.a(""));
            appendNewLine(classContent);
            for (int j = 0; j < vars.size(); j++) {
                headerElement = (Element) vars.get(j);
                appendTab(classContent);
                classContent.append(
                                a.a("")).append(
                                a.a("")).append(j)
                        .append(
                                        a.a("")).append(
                                headerElement.getValue());
                appendNewLine(classContent);
            }
        }

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        // One line per parameter, pairing its text with the INFO_COMPILER_INPUT_EQUAL resource
        // string built from its indexed expression.
        if (params.size() > 0) {
            for (int j = 0; j < params.size(); j++) {
                headerElement = (Element) params.get(j);
                appendTab(classContent);
                classContent.append(
                        a.a("")).append(
                        headerElement.getValue()).append(
                        a.a(""));
                classContent.append(getResources().getString(
                        ExceptionMessage.INFO_COMPILER_INPUT_EQUAL,
                        a.a("") + j + "]"));
                appendNewLine(classContent);
            }
        }

        // rule header
        header = ruleRoot.getChild("HEADER");
        // AUTHOR and DATE under HEADER are each written, trimmed, only when present with non-blank
        // text.
        if (header != null) {
            author = header.getChild("AUTHOR");
            if (author != null && (desc = author.getValue()) != null
                    && desc.trim().length() > 0) {
                appendTab(classContent);
                classContent.append(a.a("")).append(
                        desc.trim());
                appendNewLine(classContent);
            }
            date = header.getChild("DATE");
            if (date != null && (desc = date.getValue()) != null
                    && desc.trim().length() > 0) {
                appendTab(classContent);
                classContent.append(a.a("")).append(
                        desc.trim());
                appendNewLine(classContent);
            }
        }

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);

        // Profile mode opens the rule-wide block before the variable declarations; the matching
        // parseProfileFlowEnd is written after the body.
        if (rule.isProfileMode()) {
            parseProfileFlowStart(tab(2), classContent);
        }

        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(2, classContent);
        appendTab(2, classContent);
        // The count written here is the number of VAR elements declared below.
        classContent.append(a.a("") + vars.size()
                + a.a(""));
        appendNewLine(2, classContent);
        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);
        appendTab(2, classContent);
        classContent.append(a.a(""));
        appendNewLine(classContent);
        if (vars.size() > 0) {
            appendNewLine(classContent);
            for (int j = 0; j < vars.size(); j++) {
                headerElement = (Element) vars.get(j);
                String type = RulesFunctions.reduceVariable(headerElement
                        .getAttributeValue("TYPE"), true);
                // Each VAR maps to an indexed expression starting at 0, and the mapping is stored
                // before the body is rendered.
                String name = a.a("") + j + "]";

                putVariable(headerElement.getValue(), name);

                appendTab(2, classContent);

                // The initial value depends on the reduced TYPE; unlike the constant parsers, an
                // unrecognised type takes the last branch instead of raising an error. TABELA is
                // handled only here.
                if ("INTEIRO".equals(type)) {
                    classContent.append(name).append(a.a(""));
                } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                    classContent.append(name).append(a.a(""));
                } else if ("DATA".equals(type)) {
                    classContent
                            .append(name)
                            .append(
                                    a
                                            .a(""));
                } else if ("HORA".equals(type)) {
                    classContent
                            .append(name)
                            .append(
                                    a
                                            .a(""));
                } else if ("LOGICO".equals(type)) {
                    classContent.append(name).append(
                                         a.a(""));
                } else if ("LETRAS".equals(type) || "CAMPO".equals(type)
                        || "COMPONENTE".equals(type) || "".equals(type)
                        || "FORMULARIO".equals(type) || "".equals(type)
                        || "RELATORIO".equals(type)) {
                    classContent.append(name).append(
                                         a.a(""));
                } else if ("TABELA".equals(type)) {
                    classContent.append(name).append(
                                         a.a(""));
                } else {
                    classContent.append(name).append(
                                         a.a(""));
                }

                classContent.append(a.a(""));
                // A newline separates variable lines but none follows the last; the newline below
                // ends the block for any number of variables, including none.
                if (j < vars.size() - 1) {
                    appendNewLine(classContent);
                }
            }
        }

        appendNewLine(classContent);

        // Debug mode adds a block through insertComment and one line before the body.
        if (rule.isDebugMode()) {
            insertComment(classContent, a.a(""),
                          tab(2));
            appendTab(2, classContent);
            classContent.append(a.a(""));
            appendNewLine(2, classContent);
        }

        // body
        this.parseAction(ruleRoot.getChild("ACTION"), tab(2), null);

        // The body is in classContent by now: the parseAction call above gets a null buffer, so
        // each statement is appended as it is rendered, starting at tab(2).
        appendNewLine(classContent);

        if (rule.isProfileMode()) {
            parseProfileFlowEnd(tab(2), classContent);
        }

        appendTab(classContent);
        classContent.append(a.a(""));
        appendNewLine(2, classContent);

        // subrotines for reference methods
        String f;
        // One subroutine per registered reference, in the map's hash order. parseMethod renders
        // the statements from the reference's position to the end of its block or up to the next
        // registered reference.
        for (Iterator j = referenceMethods.keySet().iterator(); j.hasNext();) {
            f = (String) j.next();
            appendTab(classContent);
            classContent.append(a.a("")).append(
                    f).append(a.a(""));
            appendNewLine(classContent);
            classContent.append(parseMethod(ruleRoot, f, tab(2)));

            // References with a true flag, the same ones parseReference writes in multi-line form,
            // get extra text after the subroutine body.
            if (referenceMethods.get(f).booleanValue()) {
                appendNewLine(classContent);
                appendTab(2, classContent);
                classContent.append(a.a(""));
                appendNewLine(classContent);
            }

            appendTab(classContent);
            classContent.append(a.a(""));
            appendNewLine(2, classContent);
        }

        // end of file and header
        classContent.append(a.a(""));

        // The complete text, including anything left in classContent from earlier calls on this
        // instance, is stored on the rule.
        rule.setFunction(classContent.toString());
    }

    /**
     * Finds the first element under the ACTION child whose COMPONENTNAME is refName, in document
     * order, and renders from it with parseMethod; returns an empty string when none matches.
     */
    public String parseMethod(Element element, String refName, String tab)
            throws Exception {
        String value;
        Iterator i;
        Element action, ruleReference;
        Filter filter;

        value = "";
        filter = getReferenceNameFilter(refName);

        action = element.getChild("ACTION");
        i = action.getDescendants(filter);
        if (i.hasNext()) {
            ruleReference = (Element) i.next();
            value = parseMethod(ruleReference, tab);
        }

        return value;
    }

    /**
     * Renders the statements of element's block starting at element itself. The start element
     * counts as a reference only by the REFERENCE tag, never by its registered name alone, because
     * the name check requires i greater than j. A later sibling with a registered name gets the
     * reference text for its subroutine and ends this one, chaining subroutines in block order.
     */
    public String parseMethod(Element element, String tab) throws Exception {
        StringBuilder buffer;
        String name, referenced;
        int i, j;
        List elements;
        Iterator z;
        Element aux, parent;
        boolean isReference, isDebugMode, isProfileMode, parse;

        buffer = new StringBuilder();
        parent = element.getParentElement();
        elements = parent.getChildren();

        // j ends as the index of element among its parent's children.
        for (j = 0, z = elements.iterator(); z.hasNext();) {
            aux = (Element) z.next();

            if (aux.equals(element)) {
                break;
            }

            j++;
        }

        parse = false;
        for (i = j; i < elements.size(); i++) {
            element = (Element) elements.get(i);
            name = element.getName();
            referenced = element.getAttributeValue("COMPONENTNAME");
            isReference = (referenceMethods.containsKey(referenced) && i > j)
                    || "REFERENCE".equals(name);

            if (isReference) {

                parseReference(element, tab, buffer);
                if (referenceMethods.containsKey(referenced))
                    return buffer.toString();
                else
                    parse = true;
            } else {
                isDebugMode = (rule.isDebugMode() && !"REMARK".equals(name));
                isProfileMode = (rule.isProfileMode()
                        && !"REMARK".equals(name)
                        && !"RULERETURN".equals(name)
                        && !"DECISION".equals(name) && !"WHILE".equals(name));

                if (isDebugMode) {
                    parseDebug(element, tab, buffer);
                }

                if (isProfileMode) {
                    parseProfileExpressionStart(element, tab, buffer);
                }

                if ("EXPRESSION".equals(name)) {
                    parseExpression(element, tab, buffer);
                } else if ("DECISION".equals(name)) {
                    parseDecision(element, tab, buffer);
                } else if ("WHILE".equals(name)) {
                    parseLoop(element, tab, buffer);
                } else if ("ACTIVITY".equals(name)) {
                    parseActivity(element, tab, buffer);
                } else if ("CALLRULE".equals(name)) {
                    parseCallRule(element, tab, false, true, true, buffer);
                } else if ("RULERETURN".equals(name)) {
                    // RULERETURN is rendered only while parse is false; parse is set by the
                    // reference branch and cleared after every non-reference statement.
                    if (!parse)
                        parseReturn(element, tab, buffer);
                } else if ("REMARK".equals(name)) {
                    parseRemark(element, tab, buffer);
                } else {
                    gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
                }

                if (isProfileMode) {
                    parseProfileExpressionEnd(element, tab, buffer);
                }
                parse = false;
            }
        }

        return buffer.toString();
    }

    /**
     * Wraps generated function text in fixed surrounding text: name goes first, method is inserted
     * several times and once through Functions.stringToJava, javaReturnType follows the first
     * method insertion, and the current API version from sys is embedded. function comes after
     * these, followed by a newline and two closing pieces.
     */
    public StringBuilder compileJavaFunction(String function, String name,
            String method, String javaReturnType) {
        StringBuilder buffer;

        buffer = new StringBuilder();

        buffer.append(a.a("")).append(name).append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));

        buffer.append(a.a("") + method
                + a.a("")).append(
                javaReturnType).append(a.a(""));
        buffer
                .append(a.a("") + method
                        + a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a("") + method + a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a("")).append(
                sys.getProperty(ComponentProperty.CURRENT_API_VERSION)).append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a(""));
        buffer.append(a.a("") + Functions.stringToJava(method) + a.a(""));
        buffer.append(function);

        buffer.append("\n");
        buffer.append(a.a(""));
        buffer.append(a.a(""));

        return buffer;
    }

    /**
     * Renders an ACTIVITY through WFRRuleActivities using its REALNAME; a missing or blank
     * REALNAME writes nothing, not even the description. A RETURN child with text becomes the
     * target, resolved like a variable with the input mapping taking precedence.
     */
    public void parseActivity(Element element, String tab, StringBuilder buffer)
            throws Exception {
        String value, v;
        String name, type;
        Element params, param;
        List child;

        name = element.getAttributeValue("REALNAME");
        if (name == null || name.trim().length() <= 0) {
            return;
        }

        insertComment(buffer, element.getAttributeValue("DESCRIPTION"), tab);

        buffer.append(tab);

        if (element.getChild("RETURN") != null
                && element.getChild("RETURN").getValue() != null
                && !element.getChild("RETURN").getValue().equals("")) {
            value = getVariable(element.getChild("RETURN").getValue());

            if (value != null && value.equals(""))
                gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
            v = getInput(element.getChild("RETURN").getValue());
            value = v == null ? value : v;
            buffer.append(value).append(a.a(""));
        }

        buffer.append((WFRRuleActivities.class.getSimpleName())).append(a.a(""))
                .append(
                                       name).append(a.a(""));
        buffer.append(a.a(""));

        // The argument section is written only when PARAMS has children, while the closing and
        // newline are always written.
        if ((params = element.getChild("PARAMS")) != null
                && (child = params.getChildren()) != null && !child.isEmpty()) {
            buffer.append(a.a(""));

            for (Iterator i = child.iterator(); i.hasNext();) {
                param = (Element) i.next();
                type = param.getName();

                if ("FUNCTION".equals(type)) {
                    parseFunction(param, tab, buffer, false);
                } else if ("VARIABLE".equals(type)) {
                    parseVariable(param, tab, buffer);
                } else if ("CONSTANT".equals(type)) {
                    parseConstant(param, tab, buffer);
                } else if ("CALLRULE".equals(type)) {
                    parseCallRule(param, "", true, false, false, buffer);
                } else {
                    gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                }

                if (i.hasNext()) {
                    buffer.append(a.a(""));
                }
            }
        }
        buffer.append(a.a(""));
        appendNewLine(buffer);
    }

    /**
     * Renders a CONSTANT as code into buffer. Like the SQL variants it reads NULL with
     * Boolean.valueOf and matches the reduced TYPE, but it also treats RELATORIO as text and
     * accepts the SQL types, which render a nested statement. An unrecognised type stops
     * compilation.
     */
    public void parseConstant(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        String type;
        String value;
        boolean isNull;

        isNull = Boolean.valueOf(parent.getAttributeValue("NULL"));
        if (isNull) {
            buffer.append(a.a(""));
        } else {
            type = RulesFunctions.reduceVariable(parent
                    .getAttributeValue("TYPE"), true);
            value = parent.getValue();

            if ("INTEIRO".equals(type)) {
                buffer.append(a.a("")).append(value).append(a.a(""));
            } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                value = value.replaceAll(a.a(""), a.a(""));
                buffer.append(a.a("")).append(value).append(a.a(""));
            } else if ("DATA".equals(type)) {
                buffer.append(a.a("")).append(value).append(a.a(""));
            } else if ("HORA".equals(type)) {
                buffer.append(a.a("")).append(a.a(""))
                        .append(value).append(a.a(""));
            } else if ("LOGICO".equals(type)) {
                if (Functions.stringToBoolean(value)) {
                    buffer.append(a.a(""));
                } else {
                    buffer.append(a.a(""));
                }
            } else if ("LETRAS".equals(type) || "CAMPO".equals(type) ||
                    "COMPONENTE".equals(type) || "".equals(type) ||
                    "FORMULARIO".equals(type) || "".equals(type) ||
                    "RELATORIO".equals(type)) {
                buffer.append(a.a("")).append(textToString(value)).append(a.a(""));
            } else if ("SQL".equals(type) || "SQL_ATUALIZACAO".equals(type) ||
                    "SQL_CONSULTA".equals(type)) {
                Element sql, psql;
                sql = parent.getChild("SQL");
                psql = parent.getChild("");
                // An SQL child is a typed statement handled by parseSQL; otherwise the other child
                // is a parametrised query for parsePSQL; with neither, nothing is written.
                if (sql != null) {
                    parseSQL(sql, tab, buffer);
                } else if (psql != null) {
                    parsePSQL(psql, tab, buffer);
                }
            } else {
                gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        }
    }

    /**
     * Subclass hook for INSERT: it writes the statement to buffer and fills parameters, which
     * parseSQL then passes to setSQLParameters.
     */
    protected abstract void parseSQLInsert(Element element,
            List<String> parameters, String tab, StringBuilder buffer)
            throws Exception;

    /**
     * Variable and parameter names are stored upper-cased and trimmed, so lookups through
     * getVariable and getInput ignore case and surrounding spaces: a VAR named Total with a
     * trailing space is found as TOTAL. Names must not be null, and toUpperCase uses the default
     * locale.
     */
    protected void putVariable(String variable, String value) {
        this.variable.put(variable.toUpperCase().trim(), value);
    }

    protected String getVariable(String value) {
        return variable.get(value.toUpperCase().trim());
    }

    protected void putInput(String value, String name) {
        input.put(value.toUpperCase().trim(), name);
    }

    protected String getInput(String value) {
        return input.get(value.toUpperCase().trim());
    }

    /**
     * Subclass hook for UPDATE with the same contract as parseSQLInsert.
     */
    protected abstract void parseSQLUpdate(Element element,
            List<String> parameters, String tab, StringBuilder buffer)
            throws Exception;

    /**
     * Renders a WHILE: the description through insertComment, the loop head with only the first
     * CONDITION child as condition, then the ACTION body one indent unit deeper. A missing
     * CONDITION stops compilation, while an empty one writes no condition and raises no error. In
     * debug mode a trace for the loop element is written after the body and before the closing
     * text.
     */
    public void parseLoop(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Element action;
        Element decision;
        Element element;
        String type;
        List emptyList = new ArrayList();
        List decisionList;

        insertComment(buffer, parent.getAttributeValue("DESCRIPTION"), tab);

        decision = parent.getChild("CONDITION");
        buffer.append(tab);

        buffer.append(a.a(""));

        if (rule.isProfileMode()) {
            parseProfileLoopStart(parent, buffer);
        }
        if (decision != null) {
            if ((decisionList = decision.getChildren()) == null) {
                decisionList = emptyList;
            }

            if (!decisionList.isEmpty()) {
                element = (Element) decisionList.get(0);
                type = element.getName();

                if ("FUNCTION".equals(type)) {
                    parseFunction(element, tab, buffer, false);
                } else if ("VARIABLE".equals(type)) {
                    parseVariable(element, tab, buffer);
                } else if ("CONSTANT".equals(type)) {
                    parseConstant(element, tab, buffer);
                } else if ("CALLRULE".equals(type)) {
                    parseCallRule(element, "", true, false, false, buffer);
                } else {
                    gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
                }
            }
        } else {
            gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);
        }
        // The appendBooleanExpression text follows even when no condition child was rendered.
        buffer.append(appendBooleanExpression());
        if (rule.isProfileMode()) {
            parseProfileLoopEnd(parent, buffer);
        }
        buffer.append(a.a(""));
        appendNewLine(buffer);

        buffer.append(tab);
        appendTab(buffer);
        buffer.append(a.a(""));
        appendNewLine(buffer);

        if ((action = parent.getChild("ACTION")) != null) {
            parseAction(action, tab + "  ", buffer);
        }
        if (rule.isDebugMode()) {
            parseDebug(parent, tab, buffer);
        }

        buffer.append(tab);
        buffer.append(a.a(""));
        appendNewLine(buffer);
    }

    /**
     * Renders a DECISION: without CONDITION only the description is written, and an empty
     * CONDITION stops compilation. Only the first condition child is used, IFTRUE is rendered one
     * indent unit deeper, and IFFALSE follows the closing text at the same indent.
     */
    public void parseDecision(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        String type;
        Element element, condition;

        insertComment(buffer, parent.getAttributeValue("DESCRIPTION"), tab);

        if ((condition = parent.getChild("CONDITION")) == null) {
            return;
        }

        buffer.append(tab);
        buffer.append(a.a(""));
        if (rule.isProfileMode()) {
            parseProfileDecisionStart(parent, buffer);
        }
        {
            List list = condition.getChildren();
            if (!list.isEmpty()) {
                element = (Element) list.get(0);
                type = element.getName();

                if ("FUNCTION".equals(type)) {
                    parseFunction(element, tab, buffer, false);
                } else if ("VARIABLE".equals(type)) {
                    parseVariable(element, tab, buffer);
                } else if ("CONSTANT".equals(type)) {
                    parseConstant(element, tab, buffer);
                } else if ("CALLRULE".equals(type)) {
                    parseCallRule(element, "", true, false, false, buffer);
                } else {
                    gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
                }
            } else {
                gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_INVALID_DECISION);
            }
        }

        buffer.append(appendBooleanExpression());
        if (rule.isProfileMode()) {
            parseProfileDecisionEnd(parent, buffer);
        }
        buffer.append(a.a(""));
        appendNewLine(buffer);

        parseIfTrue(parent, tab + "  ", buffer);

        appendNewLine(buffer);
        buffer.append(tab);
        buffer.append(a.a(""));
        parseIfFalse(parent, tab, buffer);
    }

    /**
     * Dispatches a typed SQL statement by its TYPE attribute to the subclass hook, then writes the
     * collected parameters. isMultiplot is true when the grandparent element has more than one
     * child, which decides whether setSQLParameters adds its trailing text in the no-parameter
     * case.
     */
    private void parseSQL(Element parent, String tab, StringBuilder buffer)
            throws Exception {
        Element element;
        List<String> params;
        String attr;

        params = new ArrayList<String>();
        attr = parent.getAttributeValue("TYPE");
        if ("UPDATE".equals(attr)) {
            parseSQLUpdate(parent, params, tab, buffer);
            element = (Element) parent.getParent().getParent();
            setSQLParameters(params, element.getChildren().size() > 1, buffer,
                             tab);
        } else if ("INSERT".equals(attr)) {
            parseSQLInsert(parent, params, tab, buffer);
            element = (Element) parent.getParent().getParent();
            setSQLParameters(params, element.getChildren().size() > 1, buffer,
                             tab);
        } else if ("DELETE".equals(attr)) {
            parseSQLDelete(parent, params, tab, buffer);
            element = (Element) parent.getParent().getParent();
            setSQLParameters(params, element.getChildren().size() > 1, buffer,
                             tab);
        } else {
            gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
        }
    }

    /**
     * Subclass hook for DELETE, with the same contract as parseSQLInsert.
     */
    protected abstract void parseSQLDelete(Element element,
            List<String> parameters, String tab, StringBuilder buffer)
            throws Exception;

    /**
     * Renders a RULERETURN from its first child only; without children a fixed value is written.
     * In profile mode the start marker precedes the statement and the EndOpen and EndClose markers
     * surround the value. A CALLRULE value is rendered with isParam false, so parseCallRule ends
     * its own line before the final text written here.
     */
    public void parseReturn(Element childElement, String tab, StringBuilder buffer)
            throws Exception {
        Element element;
        List children;

        insertComment(buffer, childElement.getAttributeValue("DESCRIPTION"), tab);

        children = childElement.getChildren();
        if (rule.isProfileMode()) {
            parseProfileReturnStart(childElement, tab, buffer);
        }
        buffer.append(tab).append(a.a(""));
        if (rule.isProfileMode()) {
            parseProfileReturnEndOpen(childElement, buffer);
        }

        if (children != null && !children.isEmpty()) {
            element = (Element) children.iterator().next();
            if ("VARIABLE".equals(element.getName())) {
                parseVariable(element, tab, buffer);
            } else if ("CONSTANT".equals(element.getName())) {
                parseConstant(element, tab, buffer);
            } else if ("FUNCTION".equals(element.getName())) {
                parseFunction(element, tab, buffer, false);
            } else if ("CALLRULE".equals(element.getName())) {
                parseCallRule(element, tab, false, false, false, buffer);
            } else {
                gerarMensagemErro(childElement, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
            }
        } else {
            buffer.append(a.a(""));
        }

        if (rule.isProfileMode()) {
            parseProfileReturnEndClose(childElement, buffer);
        }

        buffer.append(a.a(""));
        appendNewLine(buffer);
    }

    /**
     * Builds a list of the elements' text after textToString, with text between items only: two
     * items give opening, first, between-text, second, closing, and an empty list gives only the
     * opening and closing.
     */
    protected String getArray(List<Element> paramList) {
        String value;
        Element param;

        value = a.a("");
        for (int j = 0; j < paramList.size(); j++) {
            param = paramList.get(j);
            if (j != 0) {
                value += a.a("");
            }
            value += a.a("") + textToString(param.getValue())
                    + a.a("");
        }
        value += a.a("");
        return value;
    }

    /**
     * Pre-incremented, so IDs run ACTIVITY1, ACTIVITY2 and so on, unique per instance.
     */
    protected String getActivityID() {
        return "ACTIVITY" + (++activityNum);
    }

    /**
     * Pre-incremented like getActivityID, so the first ID is PARAM1.
     */
    protected String getParamID() {
        return "PARAM" + (++parameterNum);
    }

    /**
     * Converts a value for placing inside generated text: backslash, double quote and newline each
     * get a replacement in a single pass, so a replacement is never processed again, and other
     * characters, carriage returns and tabs included, are copied unchanged. value must not be
     * null.
     */
    protected String textToString(String value) {
        StringBuilder translation;
        int i, length;
        char c;

        translation = new StringBuilder();
        length = value.length();
        for (i = 0; i < length; i++) {
            c = value.charAt(i);
            if (c == '\\') {
                translation.append(a.a(""));
            } else if (c == '"') {
                translation.append(a.a(""));
            } else if (c == '\n') {
                translation.append(a.a(""));
            } else {
                translation.append(c);
            }
        }

        return translation.toString();
    }

    /**
     * Writes value as a block of lines at tab: nothing for null or blank text, otherwise an
     * opening line, one prefixed line per newline-separated line and a closing line. Extra text is
     * appended after every line but the last, so for three lines it follows the first two.
     */
    protected void insertComment(StringBuilder comment, String value,
            String tab) {
        int j;

        if (tab == null) {
            tab = "";
        }

        if (value == null || value.trim().length() == 0) {
            return;
        }

        j = 1;
        String[] p;
        value = value.trim().replaceAll(a.a(""), "");
        p = value.split("\n");

        appendNewLine(comment);
        comment.append(tab).append(a.a(""));
        appendNewLine(comment);

        for (int i = 0; i < p.length; i++) {
            value = p[i];

            comment.append(tab).append(a.a("")).append(
                    value);

            if (j++ < p.length) {
                comment.append(a.a(""));
            }

            appendNewLine(comment);
        }

        comment.append(tab).append(a.a(""));
        appendNewLine(comment);
    }

    /**
     * Subclass hook that renders an SQLCONSTANT; parseSQLFunction and parseSQLElement call it.
     */
    protected abstract void parseSQLConstant(Element parent, String tab,
            String eol, StringBuilder buffer) throws Exception;

    /**
     * Supplies the operator for a SQLFUNCTION; its isFunction result decides in parseSQLFunction
     * whether the operator is written once before the arguments or between each pair of them.
     */
    protected abstract RuleOperator getSqlFunctionOp(Element element,
            String realName) throws Exception;

}
