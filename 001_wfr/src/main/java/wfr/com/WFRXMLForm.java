/*
 * Builds a form from a JDOM element instead of database rows. The constructor fills the system,
 * connection and element fields itself, then reads the element's properties and hands them to
 * create. Components come from child elements; each gets its own properties, its form, code and
 * type from attributes, and its events attached one action at a time. For V6 elements a GUID
 * property is turned into a code through the system, and the log flag is only kept in memory.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.a;

import wfr.database.DBConnection;

/**
 * A form defined by an XML element: an autodeployed form file, a maker-flow component or the access
 * forms. Its properties and those of its components are read with WebrunProperties.load, the events of
 * its components with WFRAction.loadActionsFromXML.
 */
public class WFRXMLForm extends WFRForm
{
    private static final long serialVersionUID = -3206113925846510419L;

    /**
     * Kept after construction because createComponentsList reads its children later.
     */
    protected Element element;

    /** V6 elements (maker-flow components) name the form by its GUID, from which its code is derived. */
    protected boolean v6;

    public WFRXMLForm(WFRSystem sys, DBConnection db, Element element) throws Exception
    {
        // Elements built this way are treated as non-V6.
        this(sys, db, element, false);
    }

    public WFRXMLForm(WFRSystem sys, DBConnection db, Element element, boolean v6) throws Exception
    {
        // The no-argument super constructor is used, so every field the hooks below need is set
        // here by hand.
        super();
        this.sys = sys;
        this.db = db;
        this.element = element;
        // v6 must be set before createFormProperties runs, since that method reads it.
        this.v6 = v6;
        this.resources = sys.getResources();
        // The properties are stored on the field before create, so updateLog can write into the
        // same object later.
        this.formProperties = createFormProperties();
        create(this.formProperties);
    }

    @Override
    protected WebrunProperties createFormProperties() throws Exception
    {
        WebrunProperties properties = new WebrunProperties();
        properties.load(this.element);
        String guid = properties.getString(a.a(""));
        if (this.v6 && guid != null) {
            // Only V6 elements that carry a GUID have it replaced by the code the system derives;
            // others keep what they loaded.
            properties.put(a.a(""), this.sys.getGuidCode(guid));
        }
        return properties;
    }

    @Override
    protected List<WFRComponent> createComponentsList() throws Exception
    {
        List<WFRComponent> list = new ArrayList<WFRComponent>();
        // The org.jdom getChildren list is untyped, hence the cast of each child.
        for (Object child : this.element.getChildren(a.a(""))) {
            Element componentElement = (Element) child;
            WebrunProperties properties = new WebrunProperties();
            properties.load(componentElement);
            WFRComponent component = new WFRComponent(this.db, this, properties);
            component.form = this;
            component.formCode = this.code;
            // A missing or non-numeric code attribute throws NumberFormatException.
            component.code = Integer.parseInt(componentElement.getAttributeValue(a.a("")));
            // Only the first character of the type attribute is kept; a missing attribute throws
            // NullPointerException and an empty one StringIndexOutOfBoundsException.
            component.type = componentElement.getAttributeValue(a.a("")).charAt(0);
            // Events are attached in the map's iteration order and, within each event, in list
            // order.
            for (Map.Entry<String, List<WFRAction>> event : WFRAction.loadActionsFromXML(componentElement).entrySet()) {
                for (WFRAction action : event.getValue()) {
                    component.addEvent(event.getKey(), action);
                }
            }
            list.add(component);
        }
        return list;
    }

    /**
     * The form's definition is its XML: the flag is kept in its properties.
     */
    @Override
    protected void updateLog(boolean logable, DBConnection db) throws Exception
    {
        // The flag is stored in memory only, as a boxed Boolean; nothing is written back to the
        // XML.
        this.formProperties.put(a.a(""), logable);
    }
}
