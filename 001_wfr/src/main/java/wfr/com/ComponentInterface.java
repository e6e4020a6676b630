/*
 * Declares read access to a component's properties, to its actions for one event type or all of
 * them, and to its form.
 */
package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.sys.HTMLInterface.ComponentProperty;

public interface ComponentInterface {
  String getProperty(ComponentProperty property);
  List<WFRAction> getActions(String eventType);
  Map<String, List<WFRAction>> getAllActions();
  WFRForm getForm();
}
