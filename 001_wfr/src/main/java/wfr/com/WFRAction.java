/*
 * Models one configured action, tied to an event moment and carrying its parameters, and loads
 * whole sets of actions from XML. Each action has a type from ActionType, a numeric code copied
 * from that type and a parameter set. Change-value actions also keep the names of the fields they
 * depend on. Loading maps each event's TYPE to the list of actions under it. Rules are told apart
 * by code, and client or server rules by a parameter.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

public class WFRAction implements Serializable
{
	private static final long serialVersionUID = -7563937872655087659L ;
	/**
	 * UNKNOW is kept only by the no-argument constructor, which also leaves parameters and fields
	 * null.
	 */
	protected ActionType type = ActionType.UNKNOW ;
	protected WebrunProperties parameters ;
	protected int code ;
	protected String moment ;
	protected ArrayList<String> fields ;
	
	public String getMoment()
	{
		return moment ;
	}
	
	/**
	 * For CHANGE_VALUE, the field list is built from a newline-separated parameter, keeping each
	 * line's text before a fixed separator. If that parameter is missing, StringTokenizer throws
	 * NullPointerException.
	 */
	protected void create(ActionType type, String moment, WebrunProperties param) throws Exception
	{
		this.type = type ;
		this.code = type.getCode() ;
		this.moment = moment ;
		parameters = param ;
		fields = new ArrayList<String>() ;
		if (type == ActionType.CHANGE_VALUE)
		{
			String pvf = getParam(a.a("")) ;
			StringTokenizer st = new StringTokenizer(pvf, "\n") ;
			while (st.hasMoreTokens())
			{
				pvf = st.nextToken() ;
				pvf = pvf.substring(0, pvf.indexOf("")) ;
				fields.add(pvf) ;
			}
			fields.trimToSize() ;
		}
	}
	
	public WFRAction() throws Exception
	{
	}

	public ActionType getType()
	{
		return type ;
	}
	
	public String getParam(String com_param_name)
	{
		return parameters.getString(com_param_name) ;
	}
	
	public int getCode()
	{
		return code ;
	}

	public boolean isServerRule()
	{
		String rule_type = getParam(a.a("")) ;
		return isRule() && rule_type != null && rule_type.equals(a.a("")) ;
	}

	public WebrunProperties getParameters()
	{
		return parameters ;
	}

	public WFRAction(ActionType type, String moment, WebrunProperties param) throws Exception
	{
		create(type, moment, param) ;
	}

	/**
	 * A missing file gives an empty map. External general and parameter entities are turned off
	 * before parsing, and parse errors propagate to the caller.
	 */
	public static Map<String, List<WFRAction>> loadActionsFromXML(File file) throws Exception
	{
		Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>() ;
		if (file.exists())
		{
			Document doc = null ;
			SAXBuilder builder = new SAXBuilder() ;
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
			doc = builder.build(file) ;
			actions = loadActionsFromXML(doc.getRootElement()) ;
		}
		return actions ;
	}

	/**
	 * Reads the actions of the event elements under the given element.
	 */
	public static Map<String, List<WFRAction>> loadActionsFromXML(Element parent) throws Exception
	{
		// The TYPE attribute of each event element is both the map key and the moment given to
		// each of its actions. A repeated TYPE replaces the earlier list, and a null parent gives
		// an empty map.
		Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>() ;
		if (parent != null)
		{
			List<Element> elements = parent.getChildren(a.a("")) ;
			for (Element element : elements)
			{
				String type = element.getAttributeValue("TYPE") ;
				List<Element> elements_ac = element.getChildren("ACTION") ;
				ArrayList<WFRAction> actions_array = new ArrayList<WFRAction>() ;
				for (Element element_ac : elements_ac)
				{
					String ac_type = element_ac.getAttributeValue("TYPE") ;
					ActionType action_type = ActionType.getByDescription(ac_type) ;
					WebrunProperties parameters = new WebrunProperties() ;
					parameters.load(element_ac.getChild(a.a(""))) ;
					WFRAction action = new WFRAction(action_type, type, parameters) ;
					actions_array.add(action) ;
				}
				actions_array.trimToSize() ;
				actions.put(type, actions_array) ;
			}
		}
		return actions ;
	}

	public boolean isRule()
	{
		// A rule is recognized by code 12, which create copies from the action type.
		return code == 12 ;
	}
	
	public boolean isClientRule()
	{
		String rule_type = getParam(a.a("")) ;
		// Client and server rules differ only in the literal the rule-type parameter is compared
		// with; both need isRule.
		return isRule() && rule_type != null && rule_type.equals("") ;
	}

	public List<String> getDependentFields()
	{
		return fields ;
	}
}
