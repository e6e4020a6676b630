/*
 * Holds a configuration as a sorted map of named groups, each a sorted map of titles to ordered
 * lists of string values. The constructor reads an XML file and fills the groups through
 * parseConfig, and the getters only read that in-memory map. setGroup, newGroup and removeGroup
 * change the map, and writeXmlFile rebuilds a document from it with toXML and writes it back to
 * the same path.
 */
package wfr.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

public class Config implements Serializable {

	private transient static final Logger logger = Logger.getLogger(Config.class);
	
	private static final long serialVersionUID = 7888160751352084732L;
	
	private Map<String, Map<String,List<String>>> groups = new TreeMap<String, Map<String,List<String>>>();
	
	private String file;
	
	public Config(String fileName) {
		this(fileName, false);
	}

	public Config(String fileName, boolean escapeChar) {
		// The path is kept so that toXML can reread the original file and writeXmlFile can write
		// back to it.
		file = fileName;
		try {
			Document d = Functions.parseXML(fileName, null, false);
			parseConfig(d.getRootElement());
		} catch (Exception e) {
			// Parse errors are logged and swallowed, so a bad file leaves no groups, or only the
			// groups parsed before the failure.
			logger.error("","",e);
		}
	}
	
	public boolean exists (String name) {
		boolean exists = false;
		if (groups != null) {
			exists = groups.containsKey(name);
		}
		return exists;
	}

	/**
	 * This retrieves the value of a title.
	 * Returns "" when not found.
	 * @param name
	 * @param title
	 * @return the joined values
	 */
	public String get(String name, String title) {
		Map<String,List<String>> m = null;
		StringBuilder sb = new StringBuilder();
		if ((m = groups.get(name))!=null) {
			List<String> items = null;
			if ((items = m.get(title))!=null) {
				for (int v=0; v<items.size(); v++) {
					sb.append(items.get(v));
					// The separator goes only between values, so three values give value,
					// separator, value, separator, value; a missing group or title gives "".
					if (v!=items.size()-1) sb.append(a.a(""));
				}
			}
		}
		return sb.toString();
	}
	
	public void removeGroup(String name) {
		groups.remove(name);
	}

	public Map<String,String> getMapStringItems(String name) {
		Map<String,String> map = new TreeMap<String,String>();
		// getList(name) returns an empty map for an unknown group, so the result is then an empty
		// TreeMap rather than null.
		Iterator<String> i = getList(name).keySet().iterator();
		while (i.hasNext()) {
			String title = i.next();
			map.put(title, get(name, title));
		}
		return map;
	}

	public Map<String,List<String>> getMapItems(String name) {
		// Returns the live inner map, or null for an unknown group, unlike getList(name).
		return groups.get(name);
	}

	public List<String> getList(String name, String title) {
		Map<String,List<String>> tree = groups.get(name);
		List<String> list = null;
		if (tree!=null) list = tree.get(title);
		// The fallback list is immutable, so adding to a missing title's list throws
		// UnsupportedOperationException.
		if (list == null) list = Collections.emptyList();  
		return list;
	}
	
	public boolean getBoolean(String name, String title) {
		// A value of "0", a non-numeric value or a missing title (-1) gives false; "3" gives true.
		return getInt(name, title)>0;
	}

	public int getInt(String name, String title) {
		Map<String,List<String>> m = groups.get(name);
		
		if (m != null) {
			List items = m.get(title);
			if (items != null && !items.isEmpty()) {
				// Only the first value is read, so values ["8", "3"] give 8.
				if (Functions.isNumeric(((String)items.get(0)))) {
					return Integer.parseInt(((String)items.get(0)));
				}
			}
		}
		return -1;
	}

	public int getInt(String name, String title, int deflt) {
		int i = getInt(name, title);
		// A stored -1 cannot be told apart from a missing entry, so getInt(g, t, 5) returns 5 for
		// both.
		if (i==-1) i=deflt;
		return i;
	}
	
	public void setGroup(String name, Map<String,List<String>> m) {
		// The map is stored by reference, so the caller's later changes show up here.
		groups.put(name,m);
	}
	
	public void newGroup(String name) {
		groups.put(name, new TreeMap<String,List<String>>());
	}
	
	public Map<String,List<String>> getList(String name) {
		Map<String, List<String>> tree = groups.get(name);
		if (tree==null) tree = Collections.emptyMap();
	  return tree;
	}
	
	public List<String> getGroupsNames() {
		List<String> list = new LinkedList<String>();
		Set keys = groups.keySet();
		if (keys != null && !keys.isEmpty()) {
			for (Iterator i=keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				list.add(key);
			}
		}
		return list;
	}
	
	private void parseConfig(Element top) {
		for (Iterator i = top.getChildren(a.a("")).iterator(); i.hasNext();) {
			Element gElem = (Element) i.next();
			String gName = gElem.getChildTextTrim(a.a(""));
			Map<String,List<String>> g = new TreeMap<String,List<String>>();
			// A later group with the same name replaces the earlier one. A group without a name
			// child gives a null key, which TreeMap rejects with a NullPointerException that ends
			// the parse.
			groups.put(gName, g);
			Iterator j;
			List ranks = gElem.getChildren(a.a(""));
			if (ranks!=null)
				for (j = ranks.iterator(); j.hasNext();) {
					Element rElem = (Element) j.next();
					String rName = rElem.getChildTextTrim(a.a(""));
					List<String> l = new LinkedList<String>();
					g.put(rName, l);
					Iterator k = null;
					List vals = rElem.getChildren(a.a(""));
					if (vals!=null)
						for (k = vals.iterator(); k.hasNext();) {
							Element vElem = (Element) k.next();
							// Values are stored trimmed, so surrounding whitespace is not written
							// back.
							String value = vElem.getTextTrim();
							l.add(value);
						}
				}
		}
	}

	private Document toXML() {
		// Rebuilds the same group, title and value nesting that parseConfig reads, in sorted key
		// order.
		Element top = new Element(a.a(""));
		for (Iterator i = groups.keySet().iterator(); i.hasNext();) {
			String gName = (String) i.next();
			Element gElem = new Element(a.a(""));
			top.addContent(gElem);
			Element e = new Element(a.a(""));
			e.setText(gName);
			gElem.addContent(e);
			Map<String,List<String>> g = groups.get(gName);
			if (g!=null && !g.isEmpty()) {
				for (Iterator j = g.keySet().iterator(); j.hasNext();) {
					String rName = (String) j.next();
					Element rElem = new Element(a.a(""));
					gElem.addContent(rElem);
					e = new Element(a.a(""));
					e.setText(rName);
					rElem.addContent(e);
					List<String> l = g.get(rName);
					if (l!=null && !l.isEmpty()) {
						for (Iterator k = l.iterator(); k.hasNext();) {
							String value = (String) k.next();
							Element vElem = new Element(a.a(""));
							// For this marker value, the text is copied from the file on disk: an
							// XPath search finds the group's name node and its title's name node,
							// then the value child of that title is read.
							if (a.a("").equals(value)) {
								// take the original value from the file on disk
								try {
									Document d = Functions.parseXML(file, null, false);
									Element root = d.getRootElement();
									XPath xp = XPath.newInstance(a.a("") + gName + a.a(""));
									
									Element Group = (Element) xp.selectSingleNode(root);
									Group = Group.getParentElement();
									
									xp = XPath.newInstance(a.a("") + rName + a.a(""));
									Element P = (Element) xp.selectSingleNode(Group);
									P = P.getParentElement();
									
									P = P.getChild(a.a(""));
									vElem.setText(P.getValue());
								} catch (Exception ex) {
									// If any lookup fails, the error is logged and the value
									// element is still added, with no text.
									logger.error("","",ex);
								}
							} else 
								vElem.setText(value);
							rElem.addContent(vElem);
						}
					}
				}
			}
		}
		Document d = new Document(top);
		d.setProperty(a.a(""), true);
		return d;
	}

	public void writeXmlFile() {
		try {
			Functions.documentToXMLFile(toXML(), file);
		} catch (Exception e) {
			logger.error("","",e);
		}
	}

	public String getFile() {
		return this.file;
	}
	
	public boolean exists (String name, String title) {
		// A title holding a single empty value counts as absent, because its joined text is empty.
		return get(name, title).length() > 0;
	}
}
