/*
 * Runs a rule body (the abstract run) inside a managed lifecycle. execute hands the rule to a
 * single worker thread under a timeout; call and start restore thread-local resources, mark the
 * rule running and register it with the manager and every ancestor; end closes or hands over
 * tracked result sets, records audit time and unregisters it. Subrules are launched through
 * callRule, which links them under a parent so that stopping, breakpoint pausing and resume flags
 * travel along the parent and children links. The other protected methods are helpers that rule
 * bodies call for arithmetic, dates, sockets, result sets, session attributes, progress bars and
 * client-side JavaScript.
 */
package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public abstract class WFRRule implements Cloneable, Callable<Variant> {

    //	RULE STATUS VALUES
    public static final int RUNNING = 0;

    public static final int STOPPED = 1;

    public static final int PAUSED = 2;
    /**
     * Object whose public methods getDotNetMethod searches by name; it must be assigned before
     * that method is called.
     */
    public static Object DOTNET_WRAPPER_CLASS;
    protected final String URL_SERVER = "";

    //  SENTIMENAL ANALYZER
    protected final String SENTIMENTAL_ANALYZER = "";
    /**
     * Shared empty array returned instead of null by the current-inputs and current-variables
     * getters.
     */
    public static final Variant[] BLANK_VARIANTS = new Variant[0];
    protected static final int PAUSE_SLEEP = 1000; //	En milisegundos
    private static Logger logger = Logger.getLogger(WFRRule.class);
    /**
     * Counter shared by every rule in the process: incremented in start, decremented in end, and
     * used in the start and end log lines to show nesting depth.
     */
    private static int stackLevel = 0;
    /**
     * Holds values written with the general flag set, or written on a command-line system; the
     * synchronized wrapper covers single get, put and remove calls across worker threads.
     */
    protected static Map<String, Variant> globalVars = Collections.synchronizedMap(new HashMap<String, Variant>());
    /**
     * Seconds that execute waits for the worker before it considers maxExecutionTime.
     */
    protected static long defaultTimeout;

    static {
        // Read from configuration; a value of zero or less falls back to 60 seconds.
        defaultTimeout = WFRConfig.config().getInt(a.a(""),
                a.a(""));
        if (defaultTimeout <= 0) {
            defaultTimeout = 60;
        }
    }

    /**
     * Upper limit in seconds for an external execute call; it starts at defaultTimeout and can be
     * changed with setTimeout.
     */
    protected long maxExecutionTime;
    protected WFRFormData fields;
    protected boolean developmentMode;
    /**
     * Subrule instances cached by rule name for reuse within one run; end clears it.
     */
    protected HashMap<String, WFRRule> called;
    /**
     * Descendants currently running under this rule, added by notifyStart and removed by
     * notifyEnd.
     */
    protected List<WFRRule> children;
    protected WFRRuleClient client;
    protected DBConnection connection;
    /**
     * DB objects opened during the run; at end the root closes them, while a subrule moves them to
     * its parent's list.
     */
    protected List<Object> openedResultSetList;
    protected Resources resources;
    protected WFRRuleManager manager;
    protected boolean audit;
    protected FlowAuditTime flowAuditTime;
    /**
     * Milliseconds spent in audited subrules, accumulated through incSubflowsTime and reset by
     * callRule before each subrule starts.
     */
    protected long subflowsTime;
    protected WFRRuleMetaData metaData = new WFRRuleMetaData();
    protected String ruleName;
    protected Date startTime;
    protected Date endTime;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected WFRRule parent;
    /**
     * Rules told through notifyEndListener when this rule ends; the list is dropped after
     * notification.
     */
    protected List<WFRRule> notifyEndListeners;
    /**
     * Set by stop and checked by checkInterrupt and the breakpoint wait loop; start resets it.
     */
    protected boolean interrupted;
    protected boolean paused;
    /**
     * Debug resume flags: resumedAll skips every breakpoint in the tree, resumedCurrent skips
     * breakpoints here and in subrules that inherit it, and resumedNextChild makes the next
     * subrule run with resumedCurrent and is cleared when that subrule returns.
     */
    protected boolean resumedAll;
    protected boolean resumedCurrent;
    protected boolean resumedNextChild;
    protected boolean running;
    protected int status;
    /**
     * Parallel by index to currentInputs and currentVariables; used for lookups by name.
     */
    protected String[] inputNames;
    protected String[] variableNames;
    protected Variant[] currentVariables;
    protected Variant[] currentInputs;
    protected String lastAnalyzedBreakPointName;
    protected String breakPointName;
    private DebugManager debugManager;
    private ProfileManager profileManager;
    private ProfileManager.ProfileFlow profileFlow;
    /**
     * Arguments stored by setInputs and passed to start when the rule runs as a Callable.
     */
    private Variant[] inputs;
    //**    attributes are created on demand
    protected HashMap<String, Object> attributes;
    /**
     * Nanosecond start of the current debug step, kept on the root rule only; currentDebugStepTime
     * holds the elapsed time recorded when a breakpoint is hit.
     */
    protected Long debugStepProfileTime;
    protected Long currentDebugStepTime;

    /**
     * Creates an uninitialized rule; create() must be called before it is used.
     */
    @Deprecated
    public WFRRule() {
        // Both constructors set the same initial state: nothing paused or resumed, STOPPED, empty
        // children and cache, and the default timeout.
        paused = resumedAll = resumedCurrent = resumedNextChild = running = false;
        status = STOPPED;
        children = Collections.synchronizedList(new ArrayList<WFRRule>());
        breakPointName = "";
        called = new HashMap<String, WFRRule>();
        maxExecutionTime = defaultTimeout;
    }

    public WFRRule(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData outputs) {
        paused = resumedAll = resumedCurrent = resumedNextChild = running = false;
        status = STOPPED;
        children = Collections.synchronizedList(new ArrayList<WFRRule>());
        breakPointName = "";
        called = new HashMap<String, WFRRule>();
        maxExecutionTime = defaultTimeout;
        // Binds manager, connection, client and form data as create describes.
        create(manager, connection, client, outputs);
    }

    public static final Variant getGlobalSessionAttribute(Variant name) {
        // A missing key yields VARIANT_NULL.
        Variant result = globalVars.get(name.toString());
        return result == null ? Variant.VARIANT_NULL : result;
    }

    public static final Variant removeGlobalSessionAttribute(Variant name) {
        // Reads before removing so the previous value, or VARIANT_NULL, can be returned.
        Variant previousValue = getGlobalSessionAttribute(name);
        globalVars.remove(name.toString());
        return previousValue == null ? Variant.VARIANT_NULL : previousValue;
    }

    public static final Variant setGlobalSessionAttribute(Variant name, Variant value) {
        String key = name.toString();
        // The returned value is the one present before this write.
        Variant previousValue = getGlobalSessionAttribute(name);
        globalVars.put(key, value);
        return previousValue == null ? Variant.VARIANT_NULL : previousValue;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    /**
     * Remove the resume of next child for the current rule to be executed.
     */
    protected void removeResumeNextChild() {
        // Clears step-over state after a subrule returns: it drops the flag and, if this rule was
        // resumed on current, clears that flag on it and on its flagged descendants.
        if (resumedNextChild) {
            resumedNextChild = false;
            cleanResumeCurrent();
        }
    }

    /**
     * Method called by child rules when they end excecution.
     * <p>
     * In each rule we need to control if the rule executed has been resumed on
     * next child (breakpoints)
     *
     * @param child The rule that finished executing
     */
    protected void notifyEndListener(WFRRule child) {
        // This rule is registered as a listener through addParentRunningRule, so a child's end
        // lets it drop its step-over state.
        removeResumeNextChild();
    }

    /**
     * Check if the breakpoints must be executed.
     * <p>
     * This method is only used if the engine works in development mode
     *
     * @param breakPointNameVT         The name of the breakpoints, it is defined by a breakpoint rule assigned by metadata
     * @return                        a null variant
     */
    public Variant debug(Variant breakPointNameVT, Variant value) throws Exception {
        //    We must non detact a breakpoint for resumed rules pr rules resumed on current
        if (developmentMode && !resumedAll && !resumedCurrent) {
            // Recorded on every call in development mode, whether or not a breakpoint is set, so
            // getLastAnalyzedBreakPointName reports the last point reached.
            this.lastAnalyzedBreakPointName = breakPointNameVT.getString();
            // Breakpoints are looked up by the root rule's RID together with this rule's name and
            // the breakpoint name; when one exists, breakPoint blocks this thread until it is
            // resumed.
            WFRRule rootRule = this.getRoot();
            if (this.getDebugManager().existsBreakPoint(rootRule.getRID(),
                    this.ruleName, breakPointNameVT.toString())) {
                breakPoint(Variant.VARIANT_NULL, breakPointNameVT);
            }
        }
        return Variant.VARIANT_NULL;
    }

    protected final DebugManager getDebugManager() {
        // Created on first use for the client's session and system, then kept.
        if (debugManager == null) {
            debugManager = DebugManager.getDebugManager(client.getSessionID(),
                client.getSystem());
        }
        return debugManager;
    }

    public Date getEndTime() {
        return endTime;
    }

    protected final Variant ebfTCPIPConnection(Variant p_strHost, Variant p_nPort) throws Exception {
        Variant l_oRetorno = Variant.VARIANT_NULL;
        // An empty host becomes null before WebrunSocket is built; an empty port returns
        // VARIANT_NULL without opening anything, and a non-numeric port makes Integer.parseInt
        // throw NumberFormatException.
        String l_sHost = p_strHost.getTrimString();
        String l_sPort = p_nPort.getTrimString();
        if (l_sHost.length() == 0) {
            l_sHost = null;
        }
        if (l_sPort.trim().length() > 0) {
            l_oRetorno = VariantPool.get(new WebrunSocket(l_sHost, Integer.parseInt(l_sPort)));
        }
        return l_oRetorno;
    }

    protected final WFRComponent findComponent(String p_sguidForm, String p_snameControl) {
        WFRForm l_form;
        WFRComponent l_oComponent;
        // Returns null when the form with that GUID or the named component on it is not found.
        if ((l_form = client.getSystem().getFormByGuid(p_sguidForm)) != null) {
            if ((l_oComponent = l_form.getComponentByName(p_snameControl)) != null) {
                return l_oComponent;
            }
        }

        return null;
    }

    /**
     * Method used to check if the current rule has been stoped by the user
     *
     * @throws Exception If the rule has been stopped by the user
     */
    protected final void checkInterrupt() throws Exception {
        // Rule bodies call this between steps; it turns a stop request into a WFRException
        // carrying the rule name.
        if (interrupted) {
            throw new WFRException(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, ruleName);
        }
    }

    public WFRData getData() {
        return client.getData();
    }

    private void markCurrentDebugStepTime() {
        // Elapsed nanoseconds since the root's current step began.
        currentDebugStepTime = System.nanoTime() - getDebugStepProfileTime();
    }

    protected Variant getFromDate(Variant arg1, int field)
            throws Exception {
        Variant l_out = Variant.VARIANT_NULL;
        Date l_day;
        // A null date gives VARIANT_NULL. Calendar numbers months from 0, so MONTH is shifted by
        // one: for a date in March Calendar reads 2 and this returns 3.
        if ((l_day = arg1.getDate()) != null) {
            Calendar l_ca = Calendar.getInstance();
            l_ca.setTime(l_day);
            long l_value = l_ca.get(field);
            if (field == Calendar.MONTH) {
                l_value++;
            }
            l_out = new Variant(l_value);
        }
        return l_out;
    }

    public Date getStartTime() {
        return startTime;
    }

    protected final Variant oprIF(Variant arg1, Variant arg2,
            Variant arg3) throws Exception {
        // The caller has already evaluated both branch values; this only picks one.
        if (arg1.getBoolean()) {
            return arg2;
        }
        return arg3;
    }

    public Variant execute(Variant... args) throws Exception {
        // External calls run on a worker thread under the timeout.
        return execute(false, args);
    }

    protected final Variant ebfGetSessionAttribute(Variant name,
            Variant general) throws Exception {
        // On a command-line system the global map is used whatever general says; otherwise general
        // chooses between the global map and the client's session attributes.
        if (manager.getSys() instanceof CommandLineSystem) {
            general = Variant.VARIANT_TRUE;
        }
        Variant result = null;
        if (general.getBoolean()) {
            result = globalVars.get(name.toString());
        } else {
            result = VariantPool.get(client.getAttribute(name.toString()));
        }
        return result == null ? Variant.VARIANT_NULL : result;
    }

    protected Object removeAttribute(String name) {
        // attributes is created on the first setAttribute, so reads and removals before that
        // return null.
        if (attributes == null) {
            return null;
        }
        return attributes.remove(name);
    }

    public void setParent(WFRRule parent) {
        this.parent = parent;
    }

    /**
     * Method that will close the result set and retrieve the firsts value for
     * the column passed as parameter
     *
     * @param arg1      ResultSet
     * @param arg2      String
     * @return
     * @throws Exception
     */
    protected final Variant ebfSQLFieldCloseRS(Variant arg1,
            Variant arg2) throws Exception {
        Variant l_out = Variant.VARIANT_NULL;

        ResultSet l_rs = null;
        try {
            l_rs = arg1.getResultSet();
            // Reads the named column only when hasData reports rows; an Oracle TIMESTAMP is
            // converted to a java.util.Date, and other values are wrapped as they are.
            if (hasData(l_rs)) {
                Object l_ret;
                if ((l_ret = l_rs.getObject(arg2.getString())) instanceof TIMESTAMP) {
                    l_out = VariantPool.get(((TIMESTAMP) l_ret).dateValue());
                } else {
                    l_out = VariantPool.get(l_ret);
                }
            }
        } finally {
            // Runs even when reading fails: the result set is closed, removed from the tracking
            // lists of this rule and its ancestors, and detached from the variant.
            closeDBObject(l_rs);
            arg1.setResultSet(null);
        }
        return l_out;
    }

    public final String getStatus() {
        // A status outside the three constants falls to the last return.
        switch (status) {
            case RUNNING:
                return a.a("");
            case STOPPED:
                return a.a("");
            case PAUSED:
                return a.a("");
        }
        return a.a("");
    }

    private void notifyEnd(WFRRule child) {
        // end calls this with the rule itself, and each step forwards the same child up the parent
        // chain, so every ancestor drops the ending rule from its children list.
        if (child != this) {
            children.remove(child);
        }
        if (parent != null) {
            parent.notifyEnd(child);
        }
        // A rule leaves the manager's running list only once it is stopped and has no descendants
        // left; a running ancestor keeps its entry until its own end.
        if (status == STOPPED && children.size() == 0) {
            manager.removeRunningRule(this);
        }
        // Listeners are notified once and the list is then discarded.
        if (notifyEndListeners != null) {
            for (WFRRule listener : notifyEndListeners) {
                listener.notifyEndListener(this);
            }
            notifyEndListeners.clear();
            notifyEndListeners = null;
        }
    }

    protected final void setTimeout(long seconds) {
        // Value in seconds; it is honoured by an external execute, which extends its wait past
        // defaultTimeout.
        maxExecutionTime = seconds;
    }

    protected String replaceFirst(String source, String stringToReplace, String replaceTo) {
        StringBuilder out = new StringBuilder(source);
        // When the text is absent indexOf gives -1 and nothing is replaced; replaceFirst("abcabc",
        // "b", "X") gives "aXcabc".
        int start = out.indexOf(stringToReplace);
        int stop = start + stringToReplace.length();
        if (start >= 0 && stop <= out.length()) {
            out.replace(start, stop, replaceTo);
        }
        return out.toString();
    }

    /**
     * Runs the rule with the given inputs, tracking its status until it ends.
     */
    public final Variant start(Variant... args) throws Exception {
        // Restores the resources, request and response that execute captured, so helpers on a
        // worker thread see the caller's values.
        Resources.setThreadResources(resources);
        HTMLInterface.CURRENT_REQUEST.set(request);
        HTMLInterface.CURRENT_RESPONSE.set(response);
        stackLevel++;
        logger.info("", getSystem().getCode(), a.a("") + stackLevel + a.a("") + getRuleName(),
                a.a("") + new java.util.Date());
        try {
            // Clears interrupted from any earlier stop of this instance.
            interrupted = false;
            running = true;
            status = RUNNING;
            // Only the root starts the debug step clock; subrules read the root's.
            if (parent == null) {
                startDebugStepProfile();
            }
            openedResultSetList = new ArrayList<Object>();
            startTime = new Date();

            // Registers the rule with the manager and adds it to the children list of every
            // ancestor before the body runs.
            notifyStart(this);
            return run(args);
        } finally {
            // end runs whether run returns or throws.
            end();
        }
    }

    public final Variant[] getCurrentInputs() {
        return currentInputs == null ? BLANK_VARIANTS : currentInputs;
    }

    public Resources getResources() {
        return resources;
    }

    protected final Variant breakPoint(Variant value,
            Variant arg2) throws Exception {
        //    We must non detact a breakpoint for resumed rules pr rules resumed on current
        if (developmentMode && !resumedAll && !resumedCurrent) {
            // Sleeps in steps of PAUSE_SLEEP until a resume method called on another thread clears
            // paused; each wake calls checkInterrupt, so a stop ends a paused rule within about a
            // second with a WFRException. The step clock is read before the wait and restarted
            // after it, so waiting time is left out.
            status = PAUSED;
            breakPointName = "";
            if (arg2 != null) {
                breakPointName = arg2.toString();
            }
            markCurrentDebugStepTime();
            paused = true;
            while (paused) {
                try {
                    Thread.sleep(PAUSE_SLEEP);
                } catch (Exception e) {
                }
                checkInterrupt();
            }
            startDebugStepProfile();
        }
        return value;
    }

    public WFRRuleClient getClient() {
        return client;
    }

    protected final Variant ebfDateSubtractDay(Variant... args) throws Exception {
        // Needs at least one argument. Each further date subtracts its day of the month as days:
        // from March 20, a second date on January 5 subtracts 5 days and gives March 15.
        Date l_date = args[0].getDate();
        Calendar result = Calendar.getInstance();
        result.setTime(l_date);

        Calendar l_cdata = Calendar.getInstance();
        for (int i = 1; i < args.length; i++) {
            l_cdata.setTime(args[i].getDate());
            result.add(Calendar.DATE, -l_cdata.get(Calendar.DATE));
        }
        return new Variant(result.getTime());
    }

    private long getDebugStepProfileTime() {
        // Every rule reads the root's value, so the whole tree shares one step clock.
        if (parent != null) {
            return parent.getDebugStepProfileTime();
        }
        return debugStepProfileTime == null ? 0 : debugStepProfileTime;
    }

    public final void addParentRunningRule(WFRRule parent) throws Exception {
        // Links this rule under parent and registers parent to hear of its end; the parent's
        // resume flags are copied, with a parent's resumedNextChild becoming resumedCurrent here.
        setParent(parent);
        addNotifyEndListener(parent);
        if (parent.resumedAll) {
            resumeAll();
        }
        if (parent.resumedCurrent) {
            resumeCurrent();
        }
        if (parent.resumedNextChild) {
            resumeCurrent();
        }
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public WFRRuleMetaData getMetaData() {
        return metaData;
    }

    protected synchronized void addNotifyEndListener(WFRRule listener) {
        // Created on demand with room for one listener.
        if (notifyEndListeners == null) {
            notifyEndListeners = new ArrayList<WFRRule>(1);
        }
        notifyEndListeners.add(listener);
    }

    /**
     * Multiply a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprMultiplyDouble(Variant... args) throws Exception {
        // The high-precision branch converts each factor with BigDecimal.valueOf, so 0.1 × 3 gives
        // 0.3 where plain double multiplication gives 0.30000000000000004. With no arguments both
        // branches return 1.
        if (getSystem().multiplyUsingHighPrecisionValue()) {
            BigDecimal result = BigDecimal.valueOf(1d);
            for (Variant arg : args) {
                result = result.multiply(BigDecimal.valueOf(arg.getDouble()));
            }
            return new Variant(result.doubleValue());
        } else {
            Double result = 1d;
            for (Variant arg : args) {
                result *= arg.getDouble();
            }
            return new Variant(result);
        }
    }

    protected final Variant ebfHttpConnection(Variant p_sHost,
            Variant p_sPath,
            Variant p_nPort,
            Variant p_sProtocol,
            Variant p_sFile) throws Exception {

        // Builds a URL string through Functions.getURL; no connection is opened here.
        String l_surl = Functions.getURL(p_sHost.toString(),
                p_sPath.toString(),
                p_nPort.getLong(),
                p_sProtocol.toString(),
                p_sFile.toString());

        return new Variant(l_surl);
    }

    /**
     * Resumes rule execution when it is paused
     */
    public final void resumeNext() {
        // Unpauses for one step; the resume flags stay as they were, so the next breakpoint stops
        // again.
        paused = false;
        status = RUNNING;
    }

    protected final Variant ebfDateSumDay(Variant... args) throws Exception {
        Date l_date = args[0].getDate();
        Calendar result = Calendar.getInstance();
        result.setTime(l_date);

        Calendar l_cdata = Calendar.getInstance();
        for (int i = 1; i < args.length; i++) {
            l_cdata.setTime(args[i].getDate());
            // Adds each further date's day of the month as days: January 10 with a second date on
            // the 25th gives February 4.
            result.add(Calendar.DATE, l_cdata.get(Calendar.DATE));
        }
        return new Variant(result.getTime());
    }

    protected final void validateDBConnectionData(String dbServer, String dbUserName)
            throws WFRRuleException {
        // Checks run in order and report only the first missing value; a value of only whitespace
        // counts as missing.
        if (dbServer == null || dbServer.trim().length() == 0) {
            throw new WFRRuleException(
                    ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
                    ruleName, new ExceptionMessage[]{
                        ExceptionMessage.LABEL_SERVER
                    });
        } else if (dbUserName == null || dbUserName.trim().length() == 0) {
            throw new WFRRuleException(
                    ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
                    ruleName, new ExceptionMessage[]{
                        ExceptionMessage.LABEL_USER
                    });
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getRuleName() {
        return ruleName;
    }

    protected String translate(String value, Object... replaces) {
        // Without form data the text is translated with no form.
        if (fields == null) {
            return Functions.translate(value, (String) null, getSystem().getApplicationResources(), replaces);
        } else {
            return Functions.translate(value, fields.getForm(), getSystem().getApplicationResources(), replaces);
        }
    }

    public final void resumeAll() {
        // The early return ends the recursion, which goes up to the parent and down to the
        // children and would otherwise bounce between them.
        if (resumedAll) {
            return;
        }
        if (parent != null) {
            parent.resumeAll();
        }
        resumedAll = true;
        for (WFRRule child : children) {
            child.resumeAll();
        }
        paused = false;
        status = RUNNING;
    }

    public WFRRule getRoot() {
        // Follows parent links to the top; a rule with no parent is its own root.
        WFRRule result = this;
        WFRRule parent = this;
        while ((parent = result.getParent()) != null) {
            result = parent;
        }
        return result;
    }

    public WFRRule getNewInstance(WFRRuleManager manager,
            DBConnection connection,
            WFRRuleClient client,
            WFRFormData outputs) throws CloneNotSupportedException {

        // Before it is returned, the clone is bound through create to the given manager,
        // connection, client and form data.
        WFRRule instance = (WFRRule) this.clone();
        instance.create(manager, connection, client, outputs);
        return instance;
    }

    public Method getDotNetMethod(String name) {
        // Returns the first public method with that name, whatever its parameter types, or null
        // when none matches.
        for (Method method : DOTNET_WRAPPER_CLASS.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    protected Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    public void setInputs(Variant... inputs) {
        this.inputs = inputs;
    }

    public void stop() {
        // The guard keeps a repeated stop from walking the children again; the flag takes effect
        // at the next checkInterrupt or breakpoint wake.
        if (interrupted) {
            //already stopped, do not walk the children again
            return;
        }

        interrupted = true;
        for (WFRRule child : children) {
            child.stop();
        }
    }

    /**
     * This method executes the body of the current rule.
     *
     * @return
     * @throws Exception
     */
    public abstract Variant run(Variant... args) throws Exception;

    public void setSubflowsTime(long subflowsTime) {
        this.subflowsTime = subflowsTime;
    }

    public void setVariableValue(String variableName, Variant value) throws WFRRuleException {
        // Local variable names are searched first, so a local shadows an input of the same name,
        // and index then points into currentVariables or currentInputs. An unknown name raises
        // ERROR_RULE_VARIABLE_NOT_FOUND.
        int index = -1;
        boolean isLocalVariable = false;
        boolean isInput = false;
        if (variableNames != null) {
            for (index = 0; index < variableNames.length; index++) {
                if (variableNames[index].equals(variableName)) {
                    isLocalVariable = true;
                    break;
                }
            }
        }
        if (!isLocalVariable && inputNames != null) {
            for (index = 0; index < inputNames.length; index++) {
                if (inputNames[index].equals(variableName)) {
                    isInput = true;
                    break;
                }
            }
        }
        if (isLocalVariable) {
            currentVariables[index] = value;
        } else if (isInput) {
            currentInputs[index] = value;
        } else {
            throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND,
                    variableName, new Object[]{ruleName});
        }

    }

    protected final Variant ebfTCPIPDataReadLine(Variant p_oSocket) throws Exception {
        Object l_oSocket;
        // Returns VARIANT_NULL when the variant holds no WebrunSocket.
        if ((l_oSocket = p_oSocket.getObject()) != null && l_oSocket instanceof WebrunSocket) {
            return VariantPool.get(((WebrunSocket) l_oSocket).readLine());
        }

        return Variant.VARIANT_NULL;
    }

    protected final Variant execute(boolean fromInternalCall, Variant... args)
            throws Exception {
        Variant l_result = Variant.VARIANT_NULL;
        // Captured on the calling thread because the body may run on a worker thread, where start
        // puts them back.
        resources = Resources.getThreadResources();
        request = HTMLInterface.CURRENT_REQUEST.get();
        response = HTMLInterface.CURRENT_RESPONSE.get();
        setInputs(args);
        if (!fromInternalCall) {
            // A new single-thread pool is made for each call and shut down in finally. The wait
            // has two stages: first defaultTimeout seconds, then, if maxExecutionTime is larger,
            // the difference. With defaultTimeout 60 and maxExecutionTime 90 the caller waits 60
            // and then 30 more seconds; with maxExecutionTime 30 the wait is 60 seconds.
            ExecutorService exec = Executors.newFixedThreadPool(1);
            FutureTask<Variant> future = new FutureTask<Variant>(this);
            exec.execute(future);
            try {
                try {
                    l_result = future.get(
                            defaultTimeout > 0 ? defaultTimeout : 60, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    if (maxExecutionTime > defaultTimeout) {
                        l_result = future.get(maxExecutionTime - defaultTimeout, TimeUnit.SECONDS);
                    } else {
                        throw te;
                    }
                }
            } catch (TimeoutException e) {
                // On timeout the worker is interrupted through cancel(true) and the WFRException
                // reports maxExecutionTime.
                future.cancel(true);
                throw new WFRException(
                        ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION,
                        ruleName, maxExecutionTime);
            } catch (ExecutionException e1) {
                // Exceptions from the body arrive wrapped; an Exception cause is rethrown as it
                // is, while any other cause leaves the ExecutionException to be thrown.
                Throwable cause = e1.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw e1;
            } finally {
                exec.shutdown();
            }
        } else {
            // Internal calls start a separate thread and return VARIANT_NULL at once without
            // waiting; exceptions on that thread are only logged.
            new WFRRuleThread().start();
        }
        return l_result;
    }

    public WFRSystem getSystem() {
        return client.getSystem();
    }

    public long getSubflowsTime() {
        return subflowsTime;
    }

    protected String replaceAll(String source, String s1, String s2) {
        StringBuilder out = new StringBuilder(source);
        int start = 0;
        int found;
        // An empty s1 leaves source unchanged. The search resumes after the inserted text, so
        // replacement text is not searched again: replaceAll("aXa", "a", "bb") gives "bbXbb", with
        // the second search starting at index 2.
        while (s1.length() > 0 && (found = out.indexOf(s1, start)) != -1) {
            int stop = found + s1.length();
            start = found + s2.length();
            if (found >= 0 && stop <= out.length()) {
                out.replace(found, stop, s2);
            }
        }
        return out.toString();
    }

    public String[] getVariableNames() {
        return variableNames;
    }

    public void setRequest(HttpServletRequest req) {
        this.request = req;
    }

    protected final Variant ebfRemoveSessionAttribute(Variant name, Variant general) throws Exception {
        // Chooses the store as ebfGetSessionAttribute does; the previous value is read first so it
        // can be returned.
        if (manager.getSys() instanceof CommandLineSystem) {
            general = Variant.VARIANT_TRUE;
        }
        Variant prevValue = ebfGetSessionAttribute(name, general);
        if (general.getBoolean()) {
            globalVars.remove(name.toString());
        } else {
            client.removeAttribute(name.getString());
        }
        return prevValue == null ? Variant.VARIANT_NULL : prevValue;
    }

    public void setProfileFlow(ProfileManager.ProfileFlow pf) {
        this.profileFlow = pf;
    }

    /**
     * Calls to a child rule (supbrule)
     * <p>
     * Given that this method can be also called from the rule class itself (to
     * avoid being wrapped as a subrule), we check this to call directly the
     * run method in this case
     *
     * @param parentRule
     * @param ruleName
     * @param developmentMode
     * @param arguments
     * @return
     * @throws Exception
     */
    protected final Variant callRule(WFRRule parentRule,
            String ruleName,
            boolean developmentMode,
            Variant... arguments) throws Exception {
        // This also changes this rule's own development-mode flag.
        setDevelopmentMode(developmentMode);
        // A call to a rule with the same name as parentRule, outside development mode, runs this
        // instance's body directly, without start, end or new bookkeeping.
        if (parentRule != null && parentRule.getRuleName().equals(ruleName) && !developmentMode) {
            return run(arguments);
        } else { //  Reuse the cached instance of the subrule or load a new one
            // In development mode a fresh instance is loaded each time and never cached; otherwise
            // the cached instance is reused within this run.
            WFRRule l_cloned = called.get(ruleName);
            if (l_cloned == null) {
                l_cloned = manager.getRuleClass(ruleName, client, connection, fields, developmentMode);
                if (!developmentMode) {
                    called.put(ruleName, l_cloned);
                }
            }
            // The subrule is placed under parentRule and gets this rule's request, response,
            // resources and resume flags; a pending resumedNextChild makes it run with
            // resumedCurrent so it passes its breakpoints.
            l_cloned.setParent(parentRule);
            l_cloned.setRequest(this.request);
            l_cloned.setResponse(this.response);
            l_cloned.setResources(resources);
            //we restart the subflows time to this instance
            l_cloned.setSubflowsTime(0);
            if (this.resumedAll) {
                l_cloned.resumeAll();
            }
            if (this.resumedCurrent) {
                l_cloned.resumeCurrent();
            }
            if (this.resumedNextChild) {
                l_cloned.resumeCurrent();
            }
            Variant result = l_cloned.start(arguments);
            // Once the subrule returns, the one-shot resumedNextChild is used up.
            removeResumeNextChild();
            return result;
        }
    }

    private void notifyStart(WFRRule child) {
        // Each ancestor registers itself with the manager and records the started rule among its
        // children.
        manager.addRunningRule(this);
        if (parent != null) {
            parent.notifyStart(child);
        }
        if (child != this) {
            children.add(child);
        }
    }

    protected final Variant doNothing(Variant p_oVariant) {
        return p_oVariant;
    }

    /**
     * Subtract a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprSubtractDouble(Variant... args) throws Exception {
        // Needs at least one argument; the later arguments are subtracted from the first in order.
        Double result = args[0].getDouble();
        for (int i = 1; i < args.length; i++) {
            result -= args[i].getDouble();
        }

        return new Variant(result);
    }

    protected final Variant callRule(WFRRule callback, String ruleName,
            boolean developmentMode) throws Exception {
        // Passes a null argument array to the subrule.
        return callRule(callback, ruleName, developmentMode, (Variant[]) null);
    }

    protected final void end() {
        // Order matters: result sets are handled and notifyEnd is called while parent is still
        // set, because both walk the parent link; parent and the per-run collections are cleared
        // only afterwards.
        status = STOPPED;
        running = false;
        endTime = new Date();

        if (parent == null) {
            // The root closes every tracked DB object; a subrule moves its list to the parent, so
            // those objects stay open until the root ends.
            for (Object obj : this.openedResultSetList) {
                DBConnection.closeObject(obj);
            }
        } else {
            for (Object obj : this.openedResultSetList) {
                parent.openedResultSetList.add(obj);
            }
        }

        // With auditing on, the elapsed milliseconds are also added to the parent's subflow time.
        if (audit) {
            flowAuditTime.process();
            long l_tiempo = getEndTime().getTime() - getStartTime().getTime();
            if (this.getParent() != null) {
                this.getParent().incSubflowsTime(l_tiempo);
            }
        }
        openedResultSetList.clear();
        notifyEnd(this);
        logger.info("", getSystem().getCode(), a.a("") + stackLevel + a.a("") + getRuleName(),
                a.a("") + endTime);
        stackLevel--;
        // Only the root clears the debug manager's step flag.
        if (parent == null) {
            getDebugManager().removeStepFlag();
        }
        parent = null;
        if (children != null) {
            children.clear();
        }
        if (notifyEndListeners != null) {
            notifyEndListeners.clear();
        }
        if (called != null) {
            called.clear();
        }
        request = null;
        response = null;
    }

    public void create(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData outputs) {
        // Can be called again on an existing or cloned instance to bind it to a new manager,
        // connection, client and form data; resources come from the manager's system.
        this.connection = connection;
        this.client = client;
        this.fields = outputs;
        this.manager = manager;
        this.resources = manager.getSys().getResources();
        // Auditing is read from configuration on each create, and FlowAuditTime is built only when
        // it is on.
        String auditTxt = WFRConfig.config().get(a.a(""), a.a(""));
        this.audit = Functions.stringToBoolean(auditTxt);
        if (audit) {
            flowAuditTime = new FlowAuditTime(this);
        }
    }

    public WFRRule getParent() {
        return parent;
    }

    protected final Variant callRule(WFRRule callback, String ruleName,
            boolean developmentMode, List<Variant> arguments) throws Exception {
        // Copies the list into an array for the varargs overload.
        Variant[] args = new Variant[arguments.size()];
        args = arguments.toArray(args);
        return callRule(callback, ruleName, developmentMode, args);
    }

    protected final Variant ebfDateSubtractMonth(Variant... args) throws Exception {
        // Subtracts each further date's Calendar MONTH value, which starts at 0: a second date in
        // January subtracts nothing, one in March subtracts 2 months.
        Date l_date = args[0].getDate();
        Calendar result = Calendar.getInstance();
        result.setTime(l_date);

        Calendar l_cdata = Calendar.getInstance();
        for (int i = 1; i < args.length; i++) {
            l_cdata.setTime(args[i].getDate());
            result.add(Calendar.MONTH, -l_cdata.get(Calendar.MONTH));
        }
        return new Variant(result.getTime());
    }

    protected final Variant ebfDateSubtractYear(Variant... args) throws Exception {
        // Subtracts each further date's year field as years: a second date whose year is 2
        // subtracts 2 years.
        Date l_date = args[0].getDate();
        Calendar result = Calendar.getInstance();
        result.setTime(l_date);

        Calendar l_cdata = Calendar.getInstance();
        for (int i = 1; i < args.length; i++) {
            l_cdata.setTime(args[i].getDate());
            result.add(Calendar.YEAR, -l_cdata.get(Calendar.YEAR));
        }
        return new Variant(result.getTime());
    }

    protected final Variant ebfWithProgressBar(Variant active, Variant message,
            Variant maxValue) throws Exception {
        // A per-rule counter attribute tracks progress: the first active call shows the bar and
        // sets it to 0, and each active call sets the bar to counter / maxValue × 100 and then
        // increments it. With maxValue 4, successive calls show 0, 25, 50 and 75; a maxValue of 0
        // or less shows 0. An inactive call closes the bar and removes the counter.
        if (active.getBoolean()) {
            if (getAttribute(a.a("")) == null) {
                client.showProgressBar(message.toString());
                setAttribute(a.a(""), 0);
            }
            Integer incr = (Integer) getAttribute(a.a(""));
            client.setTextProgressBar(message.toString());
            client.incProgressBar(
                    maxValue.getDouble() > 0 ? (double) incr
                            / maxValue.getDouble() * 100 : 0);
            setAttribute(a.a(""), ++incr);
        } else if (getAttribute(a.a("")) != null) {
            removeAttribute(a.a(""));
            client.closeProgressBar();
        }
        return active;
    }

    protected final Variant ebfTCPIPDataSentString(Variant p_oSocket, Variant p_oData) throws Exception {
        Object l_oSocket = p_oSocket.getObject();
        Object l_oData = p_oData.getObject();
        // Writes the data's text only when a WebrunSocket and non-null data are given; returns
        // VARIANT_NULL either way.
        if (l_oSocket != null && l_oSocket instanceof WebrunSocket && l_oData != null) {
            ((WebrunSocket) l_oSocket).write(l_oData.toString());
        }

        return Variant.VARIANT_NULL;
    }

    public void incSubflowsTime(long subflowsTime) {
        this.subflowsTime += subflowsTime;
    }

    private final void cleanResumeCurrent() {
        // Stops at any rule not resumed on current, so only a connected chain of flagged
        // descendants is cleared.
        if (resumedCurrent) {
            resumedCurrent = false;
            for (WFRRule child : this.children) {
                child.cleanResumeCurrent();
            }
        }
    }

    public long getCurrentStepTime() {
        return currentDebugStepTime == null ? 0 : currentDebugStepTime;
    }

    public String getLastAnalyzedBreakPointName() {
        return lastAnalyzedBreakPointName == null ? ""
                : lastAnalyzedBreakPointName;
    }

    private void startDebugStepProfile() {
        if (parent != null) {
            parent.startDebugStepProfile();
        } else {
            debugStepProfileTime = System.nanoTime();
            currentDebugStepTime = 0l;
        }
    }

    protected final Variant callClientFunction(String functionName, Variant... args) throws Exception {
        StringBuilder action = new StringBuilder();
        // Builds one JavaScript call from fixed fragments around functionName and each argument's
        // toJS text; after the argument loop the last character, appended after the final
        // argument, is removed.
        action.append(a.a("") + functionName + a.a(""));
        if (args != null && args.length > 0) {
            for (Variant arg : args) {
                action.append(arg.toJS()).append(a.a(""));
            }
            action.deleteCharAt(action.length() - 1);
        }
        action.append(a.a(""));
        client.executeJavascript(action.toString());
        return Variant.VARIANT_NULL;
    }

    public final String getStatusCode() {
        // Maps the same status values as getStatus.
        switch (status) {
            case RUNNING:
                return a.a("");
            case STOPPED:
                return a.a("");
            case PAUSED:
                return a.a("");
        }
        return a.a("");
    }

    public Variant getVariableValueByName(String variableName) throws WFRRuleException {
        int index = -1;
        boolean isLocalVariable = false;
        boolean isInput = false;
        if (variableNames != null) {
            for (index = 0; index < variableNames.length; index++) {
                // Same lookup order as setVariableValue.
                if (variableNames[index].equals(variableName)) {
                    isLocalVariable = true;
                    break;
                }
            }
        }
        if (!isLocalVariable && inputNames != null) {
            for (index = 0; index < inputNames.length; index++) {
                if (inputNames[index].equals(variableName)) {
                    isInput = true;
                    break;
                }
            }
        }
        Variant result;
        if (isLocalVariable) {
            result = currentVariables[index];
        } else if (isInput && currentInputs.length > index) {
            result = currentInputs[index];
        } else {
            // Stops this rule and its descendants before reporting the unknown name.
            stop();
            throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND,
                    variableName, new Object[]{ruleName});
        }

        return result;
    }

    /**
     * Add a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprAddDouble(Variant... args) throws Exception {
        Double result = 0d;
        for (Variant arg : args) {
            result += arg.getDouble();
        }
        return new Variant(result);
    }

    protected final Variant ebfSQLDecrypt(Variant arg1) throws Exception {
        // Values of three characters or fewer give an empty string; longer values drop their first
        // three characters, are Base64-decoded and passed through Functions.xorDecrypt.
        if (arg1.toString().length() <= 3) {
            return VariantPool.get("");
        } else {
            return VariantPool.get(Functions.xorDecrypt(Base64Decoder.decode(
                    arg1.toString().substring(3))));
        }
    }

    protected final Variant ebfSQLEOFCloseRS(Variant arg1)
            throws Exception {
        ResultSet l_rs = null;
        try {
            l_rs = arg1.getResultSet();
            // Returns whether the result set has rows, and closes it in finally as
            // ebfSQLFieldCloseRS does.
            return VariantPool.get(hasData(l_rs));
        } finally {
            closeDBObject(l_rs);
            arg1.setResultSet(null);
        }
    }

    public final void resumeNextChild() {
        // Resumes and marks that the next subrule called should run without breakpoints; callRule
        // clears the flag when that subrule returns.
        resumedNextChild = true;
        paused = false;
        status = RUNNING;
    }

    /**
     * Add a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprAddLong(Variant... args)
            throws Exception {
        // Long addition wraps on overflow without an error.
        Long result = 0l;
        for (Variant arg : args) {
            result += arg.getLong();
        }
        return new Variant(result);
    }

    public List<WFRRule> getChildren() {
        return children;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    protected void setAttribute(String name, Object attr) {
        // The map is created on the first write.
        if (attributes == null) {
            attributes = new HashMap<String, Object>();
        }
        attributes.put(name, attr);
    }

    protected boolean hasData(ResultSet value) throws Exception {
        return DBConnection.resultSetHasData(value);
    }

    protected final Variant ebfTCPIPDataReadChar(Variant p_oSocket) throws Exception {
        Object l_oSocket;
        if ((l_oSocket = p_oSocket.getObject()) != null && l_oSocket instanceof WebrunSocket) {
            return VariantPool.get(((WebrunSocket) l_oSocket).readChar());
        }

        return Variant.VARIANT_NULL;
    }

    public final int getStatusId() {
        return status;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public ProfileManager.ProfileFlow getProfileFlow() {
        return profileFlow;
    }

    protected final String parseJavaContent(WFRRule rule, String line) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Two passes with fixed patterns: first each match is replaced by the value of the
        // variable named by its first group, looked up on rule with getVariableValueByName, then
        // every match of the second pattern is replaced by a fixed text.
        Pattern p = Pattern.compile(a.a(""));
        Matcher m = p.matcher(line);

        while (m.find()) {
            Variant l_ret = rule.getVariableValueByName(m.group(1));
            // the value is inserted literally
            m.appendReplacement(sb, Matcher.quoteReplacement(l_ret.toString()));
        }

        m.appendTail(sb);
        line = sb.toString();

        sb = new StringBuffer();
        p = Pattern.compile(a.a(""));
        m = p.matcher(line);

        while (m.find()) {
            m.appendReplacement(sb, a.a(""));
        }

        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Subtract a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprSubtractLong(Variant... args)
            throws Exception {
        // Needs at least one argument.
        Long result = args[0].getLong();
        for (int i = 1; i < args.length; i++) {
            result -= args[i].getLong();
        }
        return new Variant(result);
    }

    /**
     * Multiply a list of numerics.
     *
     * @param args
     * @return
     * @throws Exception
     */
    protected final Variant oprMultiplyLong(Variant... args)
            throws Exception {
        // With no arguments the product is 1; overflow wraps.
        Long result = 1l;
        for (Variant arg : args) {
            result *= arg.getLong();
        }
        return new Variant(result);
    }

    protected final Variant ebfSQLEncrypt(Variant arg1) throws Exception {
        // Passes the text through Functions.xorDecrypt and Base64-encodes the result.
        return VariantPool.get(Base64Encoder.encode(Functions.xorDecrypt(arg1.toString())));
    }

    protected final Variant ebfTCPIPgetIPConnection() throws Exception {
        // Reports the local host's address, not that of any open socket.
        InetAddress inetAddress = InetAddress.getLocalHost();
        return VariantPool.get(inetAddress.getHostAddress());
    }

    public String getBreakPointName() {
        return breakPointName;
    }

    /**
     * Exports to DBF a given result set taking in account their metadata
     *
     * @param arg1      The result set
     * @param arg2      The file where to save data
     * @return
     * @throws Exception
     */
    protected final Variant ebfDataExportToDBF(Variant arg1, Variant arg2)
            throws Exception {
        // Hands the result set and file name to Functions.exportResultSetToDBF; the result set is
        // not closed here.
        Functions.exportResultSetToDBF(arg1.getResultSet(), arg2.getString());
        return Variant.VARIANT_NULL;
    }

    public int getRID() {
        // Derived from this instance's hashCode; debug lookups use the root's value.
        return java.lang.Math.abs(this.hashCode());
    }

    protected final Variant ebfSetSessionAttribute(Variant name, Variant value, Variant general) throws Exception {
        if (manager.getSys() instanceof CommandLineSystem) {
            general = Variant.VARIANT_TRUE;
        }
        String l_name = name.toString();
        // The previous value is read before the write so it can be returned.
        Variant prevValue = ebfGetSessionAttribute(name, general);
        if (general.getBoolean()) {
            globalVars.put(l_name, value);
        } else {
            client.setAttribute(l_name, value.getObject());
        }
        return prevValue == null ? Variant.VARIANT_NULL : prevValue;
    }

    public final Variant start() throws Exception {
        // Runs with a null argument array.
        return start((Variant[]) null);
    }

    public void setCurrentVariables(Variant[] variables) {
        // null is replaced by the shared empty array.
        currentVariables = variables == null ? BLANK_VARIANTS : variables;
    }

    public final boolean isRunning() {
        return running;
    }

    protected final void validateDBConnectionData(String dbServer, String dbName, String dbUserName)
            throws WFRRuleException {
        // Checks run in the order server, database, user and report the first missing one.
        if (dbServer == null || dbServer.trim().length() == 0) {
            throw new WFRRuleException(
                    ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
                    ruleName, new ExceptionMessage[]{
                        ExceptionMessage.LABEL_SERVER
                    });
        } else if (dbName == null || dbName.trim().length() == 0) {
            throw new WFRRuleException(
                    ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
                    ruleName, new ExceptionMessage[]{
                        ExceptionMessage.LABEL_DATABASE
                    });
        } else if (dbUserName == null || dbUserName.trim().length() == 0) {
            throw new WFRRuleException(
                    ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
                    ruleName, new ExceptionMessage[]{
                        ExceptionMessage.LABEL_USER
                    });
        }
    }

    protected void closeDBObject(Object object) {
        // Removes the object from this rule's list and, recursively, from each ancestor's, since a
        // subrule's objects move to its parent at end.
        DBConnection.closeObject(object);
        openedResultSetList.remove(object);
        if (parent != null) {
            parent.closeDBObject(object);
        }
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public final void resumeCurrent() {
        // Skips breakpoints in this rule and in subrules that inherit the flag, until it is
        // cleared.
        resumedCurrent = true;
        paused = false;
        status = RUNNING;
    }

    public final void resumeInto() {
        // Unpauses and cancels a pending step-over, so the next subrule's breakpoints stop again.
        paused = false;
        resumedNextChild = false;
        status = RUNNING;
    }

    protected final ProfileManager getProfileManager() {
        if (profileManager == null) {
            // Created on first use for the system and session, then kept.
            profileManager = ProfileManager.getProfileManager(
                client.getSystem(), client.getSessionID());
        }
        return profileManager;
    }

    public final Variant[] getCurrentVariables() {
        return currentVariables == null ? BLANK_VARIANTS : currentVariables;
    }

    public String[] getInputNames() {
        return inputNames;
    }

    public final boolean isPaused() {
        return paused;
    }

    public Variant run() throws Exception {
        return run((Variant[]) null);
    }

    @Override
    public Variant call() throws Exception {
        // Entry point for the worker in execute and for WFRRuleThread; runs the full start
        // lifecycle with the stored inputs.
        return VariantPool.get(start(inputs));
    }

    /**
     * Thread used by execute for internal calls; it runs call and logs any exception instead of
     * passing it on.
     */
    private class WFRRuleThread extends Thread {

        @Override
        public void run() {
            try {
                call();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }
}
