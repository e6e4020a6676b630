/*
 * Generates the JavaScript for a flow-driven component and writes it to the shared output writer.
 * createComponentProperties copies the component's properties, adds one parameter map per event
 * through defineEvents, translates the tab name, and shifts the position when a detail panel is
 * active. designJsInit and innerHTML both serialize that map with Variant.toJS inside a statement
 * that also carries the component code and class. designJsObject writes a separate object line
 * with identity, geometry and values.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.rules.Variant;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLMakerFlowComponent extends HTMLElement {
	
	private static final long serialVersionUID = -4637853177718170701L;

	public HTMLMakerFlowComponent(HTMLInterface htmli, WFRData data,	WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.com_2 = component;
		this.out = out;
		this.rs = rs;
	}	
	
	private static final String INNER_FLOW  = "";
	
	private static final String INIT_FLOW = "";
	
	public String getInitFlow() {
		return INIT_FLOW;
	}	
	
	/**
	 * Traduz o nome da aba do componente, mantendo os três primeiros caracteres.
	 * @param h propriedades do componente
	 */
	
	private void translateNeededProperties(Map<String, Object> h){
		String aba, name;
		aba = h.get(ComponentProperty.ABA.getDescription()).toString();
		// Expects a value of at least three characters: the first three are kept as they are, and
		// only the rest is translated, so "abcName" becomes "abc" plus the translation of "Name".
		name = aba.substring(3, aba.length()).trim();
		name = Functions.translate(name, com_2.getForm().getProperty( ComponentProperty.IDIOMA_BASE), sys.getApplicationResources());
		h.put(ComponentProperty.ABA.getDescription(), aba.substring(0, 3) + name);
	}
	
	private Map<String, Object> createComponentProperties() {
		// Works on a copy so that the event maps and offsets added below go into this map and not
		// into the component's own property map.
		Map<String, Object> h = new HashMap<String, Object>(com_2.getComponentProperties().getMap());
		defineEvents(h);
		translateNeededProperties(h);
		if(HTMLDetailPanel.getisDetailPanel()){
			h.put(a.a(""), HTMLForm.getNameLastTab());
			// Both values must parse as integers. For example, a stored 10 with a panel top of 50
			// becomes 60, and the left value is shifted the same way by the panel's left offset.
			int top = Integer.parseInt(h.get(a.a("")).toString()) + HTMLDetailPanel.getTopDetailPanel();
			h.put(a.a(""), top);	
			int left = Integer.parseInt(h.get(a.a("")).toString());
			h.put(a.a(""), left + HTMLDetailPanel.getLetDetailPanel());
		}
		return h;
	}	
	
	private void defineEvents(Map<String, Object> h) {
		Map<String, List<WFRAction>> m = com_2.getAllActions();
		if (m != null && m.size() > 0) {
			for (Map.Entry<String, List<WFRAction>> es : m.entrySet()) {
				// Only the first action of each event's list is used, and a list with no actions
				// would throw here.
				WFRAction action = es.getValue().get(0);
				Map<String, Object> am = new HashMap<String, Object>(action.getParameters().getMap()); //carregando a ação
				// Depending on the parameters, one parameter is rewritten through
				// Functions.reduceVariable: either when its flag parses to 1, or when a parameter
				// is absent and another names a JS rule.
				if(am.get(a.a("")) == null && sys.getJSManager().isJSRule(am.get(a.a("")).toString())){
					am.put(a.a(""), Functions.reduceVariable(am.get(a.a("")).toString()));
				} else if(am.get(a.a("")) != null && Integer.parseInt(am.get(a.a("")).toString()) == 1){
					am.put(a.a(""), Functions.reduceVariable(am.get(a.a("")).toString()));
				}										
				
				h.put(es.getKey(), am);
			}
		}
	}
	
	@Override
	public void designJsInit(String fatherContainer) throws Exception {
		// Refreshes tabable only while it is still true, so once it is false it stays false.
		if (tabable) {
			tabable =  isTabable();
		}		

		Map<String, Object> cp = createComponentProperties();
		
		StringBuilder comp = new StringBuilder();
		comp.append(a.a("")).append(com_2.getCode()).append(a.a(""))
			.append(a.a(""))
			.append(com_2.getProperty(ComponentProperty.CLASSE_COMPONENTE));
		comp.append(a.a("")).append(getInitFlow()).append(a.a(""));

		comp.append(a.a("")).append(new Variant(cp).toJS()).append(a.a(""));
		out.println(comp);
		
	}
	
	@Override
	public void innerHTML(WFRPrintWriter theFileJS, String id) throws Exception {
		StringBuilder comp = new StringBuilder();
		String clazz = "";
		// The statement is emitted only when the component class, with the suffix added, is
		// registered as a JS rule; otherwise nothing is written.
		if (sys.getJSManager().isJSRule(com_2.getProperty(ComponentProperty.CLASSE_COMPONENTE) + a.a("")  + clazz)) {
			Map<String, Object> components = createComponentProperties();

			comp.append(a.a("")).append(com_2.getCode()).append(a.a("")).append(a.a("")).append(com_2.getProperty(ComponentProperty.CLASSE_COMPONENTE));
			comp.append(a.a("")).append(getInnerFlow()).append(a.a(""));
			comp.append(a.a("")).append(new Variant(components).toJS()).append(a.a("")).append(new Variant(id).toJS()).append(a.a(""));
			out.println(comp);
		} 
	}	
	
	public String getInnerFlow() {
		return INNER_FLOW;
	}
	
	@Override
	public void designJsObject() throws Exception {
		StringBuilder object = new StringBuilder();
		// getSimpleName reports the runtime class, so a subclass calling this writes its own name.
		object.append(a.a("")).append(com_2.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
		object.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
		object.append(com_2.getForm().getCode()).append(a.a(""));
		object.append(com_2.getCode()).append(a.a(""));
		object.append(getX()).append(a.a("")).append(getY()).append(a.a("")).append(getWidth());
		// The description is passed through Functions.stringToJs before it goes into the script
		// line.
		object.append(a.a("")).append(getHeight()).append(a.a("")).append(Functions.stringToJs(com_2.getDescription()));
		object.append(a.a("")).append(getJsValue());
		object.append(a.a("")).append(getJsShowValue());
		object.append(a.a(""));
		object.append(a.a(""));

		out.println(object);
	}	
}
