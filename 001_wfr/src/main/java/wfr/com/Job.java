package wfr.com;

import java.io.Serializable;
import java.util.List;

/**
 * A job object.
 */
public class Job implements Serializable {
  private static final long serialVersionUID = 3914775896044682611L;
  private Long id;
  private String ruleName;
  private List<String> parameters;

  /**
   * Creates a new empty job.
   */
  public Job() {
  }

  /**
   * Sets the id of this job.
   *
   * @param newId New id.
   */
  public void setId(final Long newId) {
    this.id = newId;
  }

  /**
   * Gets the id of this job.
   *
   * @return the id.
   */
  public Long getId() {
    return this.id;
  }

  /**
   * Set the rule name to be executed.
   *
   * @param newRule name of the given rule.
   */
  public void setRuleName(final String newRule) {
    this.ruleName = newRule;
  }

  /**
   * Gets the name of the rule to be executed on this job.
   *
   * @return name rule name.
   */
  public String getRuleName() {
    return this.ruleName;
  }

  /**
   * Sets the parameters to be sent to the job.
   *
   * @param newParams New parameter list.
   */
  public void setParameters(final List<String> newParams) {
    this.parameters = newParams;
  }

  /**
   * Gets the parameters to be sent to the job.
   *
   * @return a list of parameters.
   */
  public List<String> getParameters() {
    return this.parameters;
  }
}
