/*
 * Records a rule's parameter types, in the order add is called, and its return type, each resolved
 * from a type name through WFRRuleType.get.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.List;

public class WFRRuleMetaData {

  private List<WFRRuleType> types = new ArrayList();
  private WFRRuleType returnType;

  public void add(String paramType) {
    this.types.add(WFRRuleType.get(paramType));
  }

  public void setReturnType(String returnType) {
    this.returnType = WFRRuleType.get(returnType);
  }

  public int size() {
    return this.types.size();
  }

  public WFRRuleType get(int index) {
    return this.types.get(index);
  }

  public WFRRuleType getReturnType() {
    return this.returnType;
  }
}
