/*
 * Static actions that share a leading signature of manager, connection, client and form data,
 * though none of them reads manager, connection or data. ActErrorMessage stops the rule by
 * throwing a WFRRuleException that carries the first value as text. The others forward to the
 * matching WFRRuleClient progress-bar or warning call and return VARIANT_NULL.
 */
package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

public class WFRRuleActivities {

    public static Variant ActErrorMessage(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data, Variant... values) throws Exception {
        // Called with no values, this fails with ArrayIndexOutOfBoundsException instead of the
        // rule exception, and so does every other method here that reads values[0].
        throw new WFRRuleException(values[0].getString());
    }

    public static Variant ActIncProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data, Variant... values) throws Exception {
        // The first value is read as a double and used as the increment.
        ruleClient.incProgressBar(values[0].getDouble());
        return Variant.VARIANT_NULL;
    }

    public static Variant ActShowProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data, Variant... values) throws Exception {
        ruleClient.showProgressBar(values[0].getString());
        return Variant.VARIANT_NULL;
    }

    /**
     * Unlike the other actions it declares no values parameter, so callers pass only the four
     * leading arguments.
     */
    public static Variant ActCloseProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data) throws Exception {
        ruleClient.closeProgressBar();
        return Variant.VARIANT_NULL;
    }

    public static Variant ActSetTextProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data, Variant... values) throws Exception {
        ruleClient.setTextProgressBar(values[0].getString());
        return Variant.VARIANT_NULL;
    }

    public static Variant ActWarningMessage(WFRRuleManager manager, DBConnection connection, WFRRuleClient ruleClient, WFRFormData data, Variant... values) throws Exception {
        ruleClient.showWarning(values[0].getString());
        return Variant.VARIANT_NULL;
    }
}
