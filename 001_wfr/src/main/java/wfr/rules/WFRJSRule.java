/*
 * A rule whose run method evaluates nothing. It copies the call's arguments into currentInputs,
 * then sleeps in one-second steps until endExecution clears dummyRunning or the inherited
 * resumedAll or resumedCurrent flag is set, and returns VARIANT_NULL. Both constructors call init,
 * which reads the rule definition from the manager and sizes the input and variable arrays from
 * its PARAM and VAR children. Every setVariableValue records the name in changedVariables, and
 * debug empties that list before delegating, so hasChanged reports names set since the latest
 * debug call began.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class WFRJSRule extends WFRRule implements RulesConstants {

    private static Logger logger = Logger.getLogger(WFRJSRule.class);
    protected boolean dummyRunning = false;
    protected Object variableSemaphore = new Object();
    /**
     * Can hold the same name more than once, since each set adds an entry; hasChanged only tests
     * whether a name is present.
     */
    protected List<String> changedVariables = new ArrayList<>();

    public boolean hasChanged(String variableName) {
        return changedVariables.contains(variableName);
    }

    @Override
    public Variant run(Variant... params) throws Exception {
        setTimeout(Long.MAX_VALUE);

        // Arguments fill the input slots in order. More arguments than PARAM entries throw an
        // ArrayIndexOutOfBoundsException, and fewer leave the remaining inputs at their previous
        // values, which are VARIANT_NULL right after init.
        int i = 0;
        while (i < params.length) {
            currentInputs[i] = params[i];
            i++;
        }
        dummyRunning = true;
        while (dummyRunning) {
            // Interruptions of the sleep are swallowed, so interrupting the thread does not end
            // the wait; only the flags below, or an exception from checkInterrupt, do.
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            checkInterrupt();
            if (resumedAll || resumedCurrent) {
                break;
            }
        }
        return Variant.VARIANT_NULL;
    }

    public WFRJSRule() throws Exception {
        super();
        init();
    }

    @Override
    public Variant debug(Variant value, Variant result) throws Exception {
        clearChangedVariables();
        return super.debug(value, result);
    }

    /**
     * Descarta a lista de variaveis alteradas
     */
    private void clearChangedVariables() {
        changedVariables.clear();
    }

    private void init() throws Exception {
        // Reads manager, connection and ruleName, so these must be set before init runs; the
        // three-argument constructor therefore assigns ruleName before calling it.
        Element el = manager.getRuleDefinition(connection, ruleName).getRoot();

        List params = el.getChildren(PARAM);
        inputNames = new String[params.size()];
        currentInputs = new Variant[params.size()];
        int i = 0;
        while (i < params.size()) {
            Element param = (Element) params.get(i);
            // getValue gives the element's text, which becomes the input name. Its TYPE attribute
            // is appended to metaData in the same order as the inputs.
            inputNames[i] = param.getValue();
            currentInputs[i] = Variant.VARIANT_NULL;
            this.metaData.add(param.getAttributeValue(TYPE));
            i++;
        }

        List vars = el.getChildren(VAR);
        variableNames = new String[vars.size()];
        currentVariables = new Variant[vars.size()];
        i = 0;
        while (i < vars.size()) {
            Element vartag = (Element) vars.get(i);
            variableNames[i] = vartag.getValue();
            currentVariables[i] = Variant.VARIANT_NULL;
            i++;
        }
    }

    public void waitEnd() {
        // Uses the same polling as run, except that an exception from checkInterrupt is logged
        // rather than thrown.
        try {
            while (dummyRunning) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                checkInterrupt();
                if (resumedAll || resumedCurrent) return;
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Cria a regra a partir do gerenciador, do cliente e do nome da regra.
     *
     * @throws Exception
     * @param manager
     * @param client
     * @param ruleName
     */
    public WFRJSRule(WFRRuleManager manager, WFRRuleClient client, String ruleName) throws Exception {
        super(manager, client.getData().connection(), client, new WFRFormData());
        this.ruleName = ruleName;
        init();
    }

    @Override
    public void setVariableValue(String name, Variant value) throws WFRRuleException {
        changedVariables.add(name);
        super.setVariableValue(name, value);
    }

    public void endExecution() {
        // Ends child WFRJSRules depth first: each one ends its own children before clearing its
        // flag. Because that flag is already false, the waitEnd call that follows returns at once.
        // Children of other types are skipped. This rule's flag is cleared last, which releases
        // its own run loop.
        Iterator it = children.iterator();
        while (it.hasNext()) {
            WFRRule r = (WFRRule) it.next();
            if (r instanceof WFRJSRule) {
                ((WFRJSRule) r).endExecution();
                ((WFRJSRule) r).waitEnd();
            }
        }
        dummyRunning = false;
    }

    @Override
    public Variant execute(Variant... params) throws Exception {
        // Passes true as the first argument of the inherited two-argument execute.
        return execute(true, params);
    }
}
