/*
 * Holds named values in a map whose keys match regardless of case, and reads them back as string,
 * int, double or boolean. Values come in through put, JDBC result set columns, XPath lookups under
 * a JDOM element, or the child elements of a parsed XML file. generateXML and save write them out
 * in sorted key order. An optional second instance, created by the first getMetadata call, adds an
 * extra entry before each key it also holds.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Class that have internal Map with data and can XMLse this map
 * 
 */

public class WebrunProperties implements Serializable {

    /**
     * Case-insensitive ordering makes "Name" and "NAME" one key: a second put replaces the value
     * but keeps the first spelling, and every getter finds it under any case.
     */
    private Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    private static final long serialVersionUID = -9028988474180070235L;

    /**
     * Stays null until getMetadata is called; generateXML checks for null, so instances that never
     * ask for metadata write no metadata entries.
     */
    private WebrunProperties metadata;

    public WebrunProperties() {

    }

    public void putAll(WebrunProperties properties) {
        this.properties.putAll(properties.getMap());
    }

    /**
     * Load data from <b>fileName</b> xml-file
     * 
     * @param fileName
     * @throws Exception
     */
    public void load(String fileName) throws Exception {
        load(new File(fileName));
    }

    public String getString(String name) {
        return getString(name, false);
    }

    private boolean isSignatured(String value) {
        // Strings shorter than three characters return false instead of reaching substring;
        // generateXML uses the result to pick values that must be decoded before output.
        return value.length() >= 3 ? value.substring(0, 3).equals(a.a("")) : false;
    }

    public double getDouble(String name) {
        Object value = properties.get(name);

        if (value == null)
            return 0;

        if (value instanceof Number)
            return ((Number) value).doubleValue();

        // Other types are parsed from their text; unlike getInt, an empty string is not mapped to
        // 0, so parseDouble throws NumberFormatException.
        return Double.parseDouble(value.toString());
    }

    public void putRsString(String name, ResultSet rs) throws Exception {
        properties.put(name, rs.getString(name));
    }

    public WebrunProperties getMetadata() {
        return metadata == null ? metadata = new WebrunProperties() : metadata;
    }

    public Collection<Object> values() {
        return properties.values();
    }

    public void put(String name, Object value) {
        properties.put(name, value);
    }

    public Set<String> keySey() {
        return properties.keySet();
    }

    private String getXMLString(Element parent, String name) {
        String value = null;
        try {
            // The expression joins name between two fixed pieces and is evaluated against parent;
            // no match, or any exception such as a malformed expression or a non-element result
            // failing the cast, yields null.
            Element e = (Element) XPath.newInstance(a.a("") + name + a.a("")).selectSingleNode(parent);

            if (e != null)
                value = e.getValue();

        } catch (Exception ex) {
            value = null;
        }

        return value;
    }

    public boolean getBoolean(String name) {
        Object value = properties.get(name);

        if (value == null)
            return false;

        if (value instanceof Boolean)
            return (Boolean) value;

        return Functions.stringToBoolean(value.toString());
    }

    public String getString(String name, boolean clean) {
        if (properties.get(name) != null) {
            return properties.get(name).toString();
        } else {
            // clean matters only for a missing or null value: true gives an empty string, false
            // gives null.
            if (clean) {
                return "";
            }
        }

        return null;
    }

    public StringBuffer generateXML() throws Exception {
        return generateXML(true);
    }

    public Object get(String string) {
        return properties.get(string);
    }

    public boolean containsKey(String string) {
        return properties.containsKey(string);
    }

    /**
     * Load from <b>file</b> xml file
     * 
     * @param file
     * @throws Exception
     */
    public void load(File file) throws Exception {
        // A missing file leaves the properties unchanged and raises no error.
        if (file.exists()) {
            Document doc = new SAXBuilder().build(file);
            load(doc.getRootElement());
        }
    }

    /**
     * Save to <b>file</b> xml
     * 
     * @param file
     * @throws Exception
     */
    public void save(File file) throws Exception {
        Functions.saveBytesToFile(generateXML(), file.getAbsolutePath());
    }

    public int getInt(String name) {
        Object value = properties.get(name);

        if (value == null)
            return 0;

        // An empty string counts as 0 instead of failing the parse; Numbers are truncated, so 3.9
        // gives 3.
        if (value instanceof String && ((String) value).length() == 0)
            return 0;

        if (value instanceof Number)
            return ((Number) value).intValue();

        return Integer.parseInt(value.toString());
    }

    public Map<String, Object> getMap() {
        // The live map is returned, so callers' changes act on this object directly.
        return properties;
    }

    public Map<ComponentProperty, String> getComponentProperties() {
        Map<ComponentProperty, String> additionalProperties = new HashMap<ComponentProperty, String>();

        for (String key : keySey()) {
            ComponentProperty componentProperty = ComponentProperty.getByDescription(key);

            if (componentProperty == null) {
                continue;
            }

            additionalProperties.put(componentProperty, getString(key));
        }

        return additionalProperties;
    }

    public void save(String fileName) throws Exception {
        save(new File(fileName));
    }

    public void putRsObject(String string, ResultSet rs) throws Exception {
        properties.put(string, rs.getObject(string));
    }

    public void load(Element parentElement) throws Exception {
        // Each matching child becomes one entry, with an attribute as the key and the element
        // text, always a String, as the value; later children with the same key in any case
        // overwrite earlier ones.
        for (Iterator<Element> it = parentElement.getChildren(a.a("")).iterator(); it.hasNext();) {
            Element masterElement = it.next();
            put(masterElement.getAttributeValue(a.a("")), masterElement.getValue());
        }
    }

    public void putRsInt(String name, ResultSet rs) throws Exception {
        properties.put(name, rs.getInt(name));
    }

    public StringBuffer generateXML(boolean includeHeader) throws Exception {
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(keySey());
        keys.trimToSize();
        // Natural String order is case-sensitive, so output can differ from map order: keys "a"
        // and "B" iterate as a, B but are written as B, a.
        Collections.sort(keys);

        StringBuffer xml = new StringBuffer();

        if (includeHeader)
            xml.append(a.a("")).append(Settings.CHARSET)
                    .append(a.a(""));

        xml.append(a.a(""));

        for (String key : keys) {
            String value = getString(key, true);

            if (isSignatured(value)) {
                // A signed value loses its three-character prefix, is Base64-decoded and then
                // passed through Functions.xorDecrypt, so the XML holds the decoded text.
                String valueBytes = Base64Decoder.decode(value.substring(3));
                value = Functions.xorDecrypt(valueBytes);
            }

            // Metadata for the key is written before the value's own entry; key and metadata text
            // are appended without the escaping applied to the value.
            if (metadata != null && metadata.containsKey(key)) {
                xml.append(a.a("")).append(key)
                        .append(a.a(""))
                        .append(metadata.getString(key))
                        .append(a.a(""));
            }

            xml.append(a.a("")).append(key)
                    .append(a.a(""))
                    .append(Functions.stringToXMLString(value))
                    .append(a.a(""));
        }

        xml.append(a.a(""));

        return xml;
    }

    public void putXMLString(String name, Element parent) throws Exception {
        properties.put(name, getXMLString(parent, name));
    }

}
