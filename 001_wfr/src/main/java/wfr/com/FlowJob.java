/*
 * Runs one job by executing its named rule inside a database transaction. run delegates to
 * executeRule, which opens a WFRData for the system and loads the rule with a rule client. It then
 * converts the job's string parameters to Variant values, starts the rule and commits. A failure
 * is logged and rolled back, and the WFRData is closed on every path past its creation.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

/**
 * A flow job.
 */
public class FlowJob {
  private static final Logger logger = Logger.getLogger(FlowJob.class);
  private WFRSystem system;
  /**
   * Created anew on each execution; it owns the connection the transaction runs on, and both
   * executeRule and close release it.
   */
  private WFRData data;
  private Job job;

  /**
   * Create a new instance for a job to be executed.
   *
   * @param jobController Job controller for this job. It is the job master.
   * @param job Job object.
   */
  public FlowJob(final FlowJobController jobController, final Job job) {
    this.job = job;
    this.system = jobController.getSystem();
  }

  /**
   * Executes the job.
   */
  public void run() {
    this.executeRule();
  }

  private void executeRule() {
    // Rules that the JS manager reports as JS rules return here without being run or logged.
    if (this.system.getJSManager().isJSRule(this.job.getRuleName())) {
      return;
    }

    logger.info("SYSTEM", this.system.getCode(), a.a("") + this.job.getRuleName() + a.a(""));

    try {
      this.data = new WFRData(this.system);
    }
    catch (Exception e) {
      logger.error("SYSTEM", this.system.getCode(), e);
      return;
    }

    try {
      // Rule output goes to an in-memory buffer that nothing here reads.
      WFRRuleClient ruleClient = new WFRRuleClient(this.system, this.data, new PrintWriter(new CharArrayWriter()));
      WFRFormData formData = new WFRFormData();
      WFRRule rule = this.system.getRuleManager().getRuleClass(this.job.getRuleName(), ruleClient, this.data.connection(), formData, false);

      Variant[] params = null;

      // A null or empty parameter list leaves params null, so the rule starts with no arguments;
      // two stored lines give a two-element Variant array in the same order.
      if (this.job.getParameters() != null && this.job.getParameters().size() > 0) {
        params = new Variant[this.job.getParameters().size()];

        for (int i = 0; i < this.job.getParameters().size(); i++) {
          params[i] = VariantPool.get(this.job.getParameters().get(i));
        }
      }

      // The transaction is opened before the rule starts so the rule's statements and the commit
      // below share it, and the catch can roll them back together.
      this.data.connection().startTransactionIfNecessary();

      if (params != null && params.length != 0) {
        rule.start(params);
      }
      else {
        rule.start();
      }

      this.data.connection().commitTransaction();
    }
    catch (Exception e) {
      logger.error("SYSTEM", this.system.getCode(), a.a("") + this.job.getRuleName() + a.a(""), e);

      try {
        if (this.data != null) {
          this.data.connection().rollbackTransaction();
        }
      }
      catch (Exception re) {
        logger.error("SYSTEM", this.system.getCode(), a.a("") + this.job.getRuleName() + a.a(""), re);
      }
    }
    finally {
      if (this.data != null) {
        this.data.close();
      }
    }
  }

  /**
   * Closes all internal objects.
   */
  public void close() {
    if (this.data != null) {
      this.data.close();
    }
  }
}
