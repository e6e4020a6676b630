package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 *<h1>Controlling the skins and grid fields.</h1>
 * <p>This class handles the apperance properties: skins, css and the grids.</p>
 * */
public class WFRSkin
{
    public class WFRUserInfo
    {
        private static final String GRID_FILE = "";
        private static final String ADVANCED_QUERY_FILE = "";
        private static final String SKIN_FILE = "";
        private Document grid;
        private WFRData data;
        private String user;
        private String folder;
        private WFRSkinInfo skin;
        private Document aq, aq_org;
        private HashMap<String, Element> loaded = new HashMap<String, Element>();
        public ArrayList<String> getAdvancedFields(String string)
        {
            Element e = getAdvancedFieldsElement(string);
            ArrayList<String> al = null;
            if (e != null)
            {
                List list = e.getChildren();
                al = new ArrayList<String>();
                int size = list.size();
                for (int x = 0; x < size; x++)
                {
                    Element e2 = (Element) list.get(x);
                    al.add(e2.getValue());
                }
                al.trimToSize();
            }
            return al;
        }
        public ArrayList<String> getAdvancedFieldNames(String string)
        {
            ArrayList<String> l = getAdvancedFields(string);
            l.trimToSize();
            ArrayList<String> li = new ArrayList<String>();
            for (int k = 0; k < l.size(); k++)
            {
                String e = l.get(k);
                li.add(e.substring(0, e.indexOf(a.a(""))));
            }
            li.trimToSize();
            return li;
        }
        public void clearAdvancedField(String id)
        {
            Element e = getAdvancedFieldsElement(id);
            e.removeContent();
        }
        /**
         * Changes a search in the <code>Document</code>
         * @param id the mainField
         * @param old the search code
         * @param s the new search
         * */
        public void changeAdvancedField(String id, String old, String s)
        {
            Element e = getAdvancedFieldsElement(id);
            Element x = find(old, e);
            if (x == null)
                addAdvancedField(id, old, s);
            else
                x.setText(old + a.a("") + s);
        }
        private Element find(String string, Element e)
        {
            @SuppressWarnings("unchecked")
            List<Element> al = e.getChildren();
            Element q = null;
            for (int k = 0; k < al.size(); k++)
            {
                Element x = al.get(k);
                String s = x.getValue();
                StringTokenizer st = new StringTokenizer(s, a.a(""));
                String value = st.nextToken().trim();
                if (string.equalsIgnoreCase(value))
                {
                    q = al.get(k);
                    break;
                }
            }
            return q;
        }
        private void removeNotSaved(Element e) throws Exception
        {
            XPath xp = XPath.newInstance(a.a(""));
            @SuppressWarnings("unchecked")
            List<Element> list = xp.selectNodes(e);
            for (int i = 0; i < list.size(); i++)
            {
                Element c = list.get(i);
                e.removeContent(c);
            }
        }
        /**
         *  Loads the user information such as advanced queries, grid definition 
         *  and skin. Empty documents are created when the files do not exist.
         *  @param d the data connection.
         *  @param user the group or user name.
         *  @param h a <code>HashMap</code> with all possible skins for the <code>WFRSystem</code>
         *  @param df the default <code>SkinInfo</code>
         * */
        public WFRUserInfo(WFRData d, String user, HashMap<String, WFRSkinInfo> h, WFRSkinInfo df)
        {
            data = d;
            this.user = user;
            folder = WFRConfig.configDir() + a.a("")
                    + sys.getFolderSettingsCode() + a.a("")
                    + user.replace('\\', '_');
            boolean b = Functions.isExternalUserOrForm(user);
            DBConnection con = d.connection();
            File f = Functions.getDBFile(sys, con, folder + a.a("") + ADVANCED_QUERY_FILE, b);
            if ((f != null) && f.exists())
            {
                try
                {
                    SAXBuilder builder = new SAXBuilder();
                    aq = builder.build(new File(folder + a.a("") + ADVANCED_QUERY_FILE));
                    aq_org = (Document) aq.clone();
                }
                catch (Exception e)
                {
                    logger.error("", "", e);
                }
            }
            else
            {
                aq = new Document(new Element(a.a("")));
                aq.setProperty(a.a(""), true);
                aq_org = new Document(new Element(a.a("")));
                aq.setProperty(a.a(""), true);
            }
            f = Functions.getDBFile(sys, con, folder + a.a("") + GRID_FILE, b);
            if (f != null && f.exists())
            {
                try
                {
                    SAXBuilder builder = new SAXBuilder();
                    grid = builder.build(f);
                }
                catch (Exception e)
                {
                    logger.error("", "", e);
                }
            }
            else
            {
                grid = new Document(new Element(a.a("")));
                grid.setProperty(a.a(""), true);
            }
            f = Functions.getDBFile(sys, con, folder + a.a("") + SKIN_FILE, b);
            if (f != null && !f.exists())
                skin = null;
            if (skin == null)
            {
                skin = df;
            }
        }
        /**
         * Get the values names from the selector element.
         * @param mainfield the selector element
         * @return an <code>ArrayList</code> with the values names
         * */
        public ArrayList<String> getSavedQueries(String mainfield)
        {
            List list = null;
            ArrayList<String> l = null;
            try
            {
                XPath xp = XPath.newInstance(a.a("") + mainfield + a.a(""));
                list = xp.selectNodes(aq_org);
                l = new ArrayList<String>();
                
                for (int k = 0; k < list.size(); k++)
                {
                    Element e = (Element) list.get(k);
                    String s = e.getAttributeValue(a.a(""));
                    if (!s.equals(a.a("")))
                        l.add(s);
                }
                l.trimToSize();
            }
            catch (Exception e)
            {
            }
            return l;
        }
        /**
         * Saves the advanced query in the file and updates the <code>Document</code>
         * @param name the HTML field.
         * @param m the <code>Map</code> with the fields and values.
         * @param queryname the name of the advanced query.
         * @throws Exception for errors saving the query or the repeated query name.
         * */
        public void saveAdvancedField(String name, Map<String, String> m, String queryname)
                throws Exception
        {
            XPath xp = XPath.newInstance(a.a("") + name + a.a("") + queryname
                    + a.a(""));
            
            if (xp.selectSingleNode(aq_org) != null)
                throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME,
                        queryname);
            Object keys[] = m.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
                changeAdvancedField(name, (String) keys[i], m.get(keys[i]));
            Element e = (Element) getAdvancedFieldsElement(name).clone();
            Element eroot = getAdvancedFieldsElement(name, aq_org);
            e.setAttribute(a.a(""), queryname);
            eroot.getParentElement().addContent(e);
            removeNotSaved((Element) eroot.getParent());
            aq = (Document) aq_org.clone();
            loaded.clear();
            xp = XPath.newInstance(a.a("") + name + a.a("") + queryname
                    + a.a(""));
            e = (Element) xp.selectSingleNode(aq);
            loaded.put(name, e);
            saveToFile();
        }
        /**
         * Loads a saved advanced query into the <code>Document</code>.
         * @param id the id of the selector element.
         * @param savedQuery the name of the query.
         * */
        public void restoreAdvancedField(String id, String savedQuery)
        {
            try
            {
                aq = (Document) aq_org.clone();
                XPath xp = XPath.newInstance(a.a("") + id + a.a("") + savedQuery
                        + a.a(""));
                
                Element e = (Element) xp.selectSingleNode(aq);
                if (e != null)
                {
                    if (loaded.containsKey(id))
                        loaded.remove(id);
                    loaded.put(id, e);
                }
            }
            catch (Exception e)
            {
            }
        }
        /**
         * Removes the query from the <code>Document</code> and file.
         * @param id the id of the selector element.
         * @param savedQuery the name of the query to be removed
         * @throws Exception for any errors removing the saved query.
         * */
        public void removeSavedQuery(String id, String savedQuery) throws Exception
        {
            Element e = (Element) XPath.newInstance(
                    a.a("") + id + a.a("") + savedQuery + a.a("")).
                    selectSingleNode(aq_org);
            if (e == null)
                throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
            else
            {
                Element p = (Element) e.getParent();
                p.removeContent(e);
                loaded.clear();
                aq = (Document) aq_org.clone();
                saveToFile();
            }
        }
        /**
         * Saves all the <code>Document</code> information (advanced queries) in the file.
         * @throws Exception for any errors saving
         * */
        private void saveToFile() throws Exception
        {
            String str = Functions.documentToString(aq_org);
            byte p[];
            p = str.getBytes(Settings.CHARSET);
            Functions.saveDBFile(
                    sys,
                    data.connection(),
                    folder + a.a("") + ADVANCED_QUERY_FILE,
                    p,
                    Functions.isExternalUserOrForm(user));
        }
        /**
         * Adds a search to the fields of the selector element.
         * @param id the id of the selector element.
         * @param value the search code.
         * @param end the search value.
         * */
        public void addAdvancedField(String id, String value, String end)
        {
            Element group = getAdvancedFieldsElement(id);
            Element field = new Element(a.a(""));
            field.setText(value + a.a("") + end);
            group.addContent(field);
        }
        private Element getAdvancedFieldsElement(String mainfield)
        {
            Element e = null;
            if (loaded.get(mainfield) == null)
                e = getAdvancedFieldsElement(mainfield, aq);
            else
            {
                e = loaded.get(mainfield);
            }
            loaded.put(mainfield, e);
            return e;
        }
        private Element getAdvancedFieldsElement(String mainfield, Document doc)
        {
            
            Element f = null;
            try
            {
                XPath x = XPath.newInstance(a.a("") + mainfield + "");
                f = (Element) x.selectSingleNode(doc);
                if (f == null)
                {
                    Element g = new Element(a.a(""));
                    g.setAttribute(a.a(""), mainfield);
                    doc.getRootElement().addContent(g);
                    f = g;
                }
                Element g = f.getChild(a.a(""));
                if (g == null)
                {
                    g = new Element(a.a(""));
                    g.setAttribute(a.a(""), a.a(""));
                    f.addContent(g);
                }
                f = g;
                
            }
            catch (Exception ex)
            {
                logger.error("", "", ex);
            }
            return f;
        }
        /**
         * Get the grid fields from the <code>Document</code>
         * @param name the type of grid reference.
         * @param l the default values from the HTML file stored in the <code>List</code> 
         * @return a <code>List</code> with the values from the file that also are in the 
         * <code>List</code> &lt;Field&gt;
         * */
        public List getGridFields(String name, List<?> l)
        {
            Element g = null;
            g = getGridElement(name);
            if (g == null)
            {
                g = new Element(a.a(""));
                g.setAttribute(a.a(""), name);
                grid.getRootElement().addContent(g);
                for (int i = 0; i < l.size(); i++)
                {
                    Element e = new Element(a.a(""));
                    WFRGridShowInterface atrg = (WFRGridShowInterface) l.get(i);
                    
                    e.setText(atrg.getGridField());
                    e.setAttribute(a.a(""), "");
                    e.setAttribute(a.a(""), String.valueOf(atrg.getGridWidth()));
                    g.addContent(e);
                }
            }
            else
            {
                for (int j = 0; j < l.size(); j++)
                {
                    WFRGridShowInterface atrg = (WFRGridShowInterface) l.get(j);
                    
                    if (contentIndexOf(g, atrg.getGridField()) == -1)
                    {
                        Element e = new Element(a.a(""));
                        e.setText(atrg.getGridField());
                        e.setAttribute(a.a(""), "");
                        e.setAttribute(a.a(""), String.valueOf(atrg.getGridWidth()));
                        
                        g.addContent(e);
                    }
                }
            }
            @SuppressWarnings("unchecked")
            List<Element> le = g.getChildren();
            ArrayList al = new ArrayList(l.size());
            List<Element> del = new ArrayList<Element>(l.size());
            
            for (int i1 = 0; i1 < le.size(); i1++)
            {
                Element e = le.get(i1);
                int index = indexOf(l, e.getValue());
                if (index != -1)
                {
                    try
                    {
                        WFRGridShowInterface atrg = (WFRGridShowInterface) l.get(index);
                        
                        atrg = (WFRGridShowInterface) atrg.clone();
                        if (e.getAttributeValue(a.a("")).equals(""))
                            atrg.setGridShow(true);
                        else
                            atrg.setGridShow(false);
                        if (e.getAttributeValue(a.a("")) != null)
                            atrg.setGridWidth(Integer.valueOf(e.getAttributeValue(a.a(""))));
                        al.add(atrg);
                    }
                    catch (Exception ex)
                    {
                        del.add(e);
                    }
                }
                else
                    del.add(e);
            }
            for (int i1 = 0; i1 < del.size(); i1++)
                g.removeContent((Content) del.get(i1));
            al.trimToSize();
            return al;
        }
        private void saveGridToFile() throws Exception
        {
            byte p[];
            String str = Functions.documentToString(grid);
            p = str.getBytes(Settings.CHARSET);
            Functions.saveDBFile(
                    sys,
                    data.connection(),
                    folder + a.a("") + GRID_FILE,
                    p,
                    Functions.isExternalUserOrForm(user));
        }
        /**
         * Change the actual grid definition for a default
         * @param name type of grid reference
         * @throws Exception for possible access errors
         * */
        public void revertDefaultGrid(String name) throws Exception
        {
            Element g = getGridElement(name);
            Parent parent = null;
            if (g != null)
            {
                parent = g.getParent();
                parent.removeContent(g);
                saveGridToFile();
            }
        }
        private int indexOf(List l, String name)
        {
            int r = -1;
            for (int i = 0; i < l.size(); i++)
            {
                WFRGridShowInterface atrg = (WFRGridShowInterface) l.get(i);
                if (atrg.getGridField().equals(name))
                {
                    r = i;
                    break;
                }
            }
            return r;
        }
        private int contentIndexOf(Element e, String name)
        {
            @SuppressWarnings("unchecked")
            ArrayList<Element> list = new ArrayList<Element>(e.getChildren());
            list.trimToSize();
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).getText() != null)
                    if (list.get(i).getText().equals(name))
                        return i;
            }
            
            return -1;
        }
        /**
         * Revert all for the default values
         * */
        public void setGridDefinition()
        {
            boolean b = Functions.isExternalUserOrForm(user);
            File f = Functions.getDBFile(sys, data.connection(),
                    folder + a.a("") + GRID_FILE, b, false);
            if (f != null && f.exists())
            {
                try
                {
                    grid = Functions.parseXML("", null, false);
                }
                catch (Exception e)
                {
                    logger.error(user, sys.getCode(), e);
                }
            }
            else
            {
                grid = new Document(new Element(a.a("")));
                grid.setProperty(a.a(""), true);
            }
        }
        /**
         * Sets an attribute of the field at the given position in the 
         * <i>name</i> grid type.
         * @param name type of grid to be modified.
         * @param count position of the field in the grid.
         * */
        public void setGrid(String name, int count, String value) throws Exception
        {
            Element e;
            e = getGridElement(name);
            if ((e != null))
            {
                int i = count;
                @SuppressWarnings("unchecked")
                List<Element> list2 = e.getChildren();
                Element e2 = list2.get(i);
                
               
                if (value.equals(""))
                    e2.setAttribute(a.a(""), "");
                else
                    e2.setAttribute(a.a(""), "");
                
                saveGridToFile();
            }
        }
        private Element getGridElement(String name)
        {
            Element e = null;
            try
            {
                XPath x = XPath.newInstance(a.a("") + name + a.a(""));
                e = (Element) x.selectSingleNode(grid);
            }
            catch (Exception ex)
            {
                logger.error("", "", ex);
            }
            return e;
        }
        /**
         * Up the field of the type of grid reference.
         * @param name the type of grid reference
         * @param field the position of the field to be moved up
         * */
        public void upGrid(String name, int field) throws Exception
        {
            Element e = getGridElement(name);
            if (e != null && field > 0)
            {
                @SuppressWarnings("unchecked")
                List<Element> list = e.getChildren();
                Element e2;
                Element e1;
                e1 = list.get(field - 1);
                e2 = list.get(field);
                Element ae = (Element) list.get(field).clone();
                
                e2.setAttribute(a.a(""), e1.getAttributeValue(a.a("")));
                e2.setAttribute(a.a(""), e1.getAttributeValue(a.a("")));
                e2.setText(e1.getValue());
                e1.setAttribute(a.a(""), ae.getAttributeValue(a.a("")));
                e1.setAttribute(a.a(""), ae.getAttributeValue(a.a("")));
                e1.setText(ae.getValue());
                saveGridToFile();
            }
        }
        /**
         * Set the width of the column in the grid reference definition.
         * @param name the type of grid reference.
         * @param value the name of the header(column).
         * @param i the new width.
         * */
        public void setGridSize(String name, String value, int i) throws Exception
        {
            Element e = getGridElement(name);
            if (e != null)
            {
                @SuppressWarnings("unchecked")
                List<Element> list = e.getChildren();
                int index = contentIndexOf(e, value);
                if (index != -1)
                {
                    Element e2 = list.get(index);
                    e2.setAttribute(a.a(""), String.valueOf(i));
                    saveGridToFile();
                }
            }
        }
        /**
         * Get the name of the user.
         * @return the name of the user.
         * */
        public String getUser()
        {
            return user;
        }
        /**
         * Get the skin of the user.
         * @return the <code>SkinInfo</code> object of the user.
         * */
        public WFRSkinInfo getSkin()
        {
            return skin;
        }
    }
    /**
     * <h1>Offers skin information.</h1>
     * <p>Set basic skin properties and making it available.</p>
     * */
    public class WFRSkinInfo implements Serializable
    {
        private static final long serialVersionUID = -8771775818952672247L;
        private String name;
        private String dir;
        /**
         * Get the name of the skin.
         * @return the name of the skin.
         * */
        public String getName()
        {
            return name;
        }
        /**
         * Get the path of the css file.
         * @return the path for the css file.
         * */
        public String getCss()
        {
            return dir + a.a("");
        }
        /**
         * Load the skin properties for the <code>SkinInfo</code> object.
         * @param s the skin directory.
         * */
        public WFRSkinInfo(String s)
        {
            dir = s;
            Config csys = new Config(WFRConfig.dir() + a.a("") + s + a.a(""));
            name = csys.get(a.a(""), a.a(""));
            
        }
        /**
         * Get the directory of the skin.
         * @return the path for the folder of the skin.
         * */
        public String getDir()
        {
            return dir;
        }
    }
    private HashMap<String, WFRSkinInfo> skins = new HashMap<String, WFRSkinInfo>();
    private WFRSystem sys;
    private static Logger logger = Logger.getLogger(WFRSkin.class);
    private WFRSkinInfo sdefault = null;
    /**
     * Get the default skin properties.
     * @return the <code>SkinInfo</code> object with the default skin
     * properties.
     * */
    public WFRSkinInfo getDefaultSkin()
    {
        return sdefault;
    }
    /**
     * Constructor for <code>WFRSkin</code> and load the fields needed.
     * @param s <code>WFRSystem</code> object
     * */
    public WFRSkin(WFRSystem s, WFRAccess wfrAcess) throws WFRException
    {
        sys = s;
        String css = sys.getProperty(ComponentProperty.SKIN);
        boolean error = true;
        if (css != null && css.length() > 0)
        {
        	if (!Functions.exists(WFRConfig.dir() + File.separator + a.a("") + File.separator + css + File.separator))
        	{
        		css = a.a("");
        		error = false;
        	}
            if (!Functions.exists(WFRConfig.dir() + File.separator + a.a("") + File.separator + a.a("") + File.separator)
            		&& !error)
                		throw new WFRException(ExceptionMessage.ERROR_SKIN_DEFINED_NOT_FOUND, css);
            WFRSkinInfo info = new WFRSkinInfo(a.a("") + css + a.a(""));
            skins.put(css,info);
            sdefault = info;
        }
        List list = WFRConfig.skins().getList(a.a(""), a.a(""));
        for (int i = 0; i < list.size(); i++)
        {
        	WFRSkinInfo info = new WFRSkinInfo((String)list.get(i));
            skins.put((String) list.get(i), info);
            if (sdefault == null)
            	sdefault = info;
        }
    }
    /**
     * Get the <code>SkinInfo</code> object for a certain connection and group.
     * @param data <code>WFRData</code> object.
     * @param user the name of the group or user.
     * @return the <code>SkinInfo</code> object for <i>data</i> and <i>user</i>
     * */
    public WFRSkinInfo getSkin(WFRData data, String user)
    {
        return getUserInfo(data, user).getSkin();
    }
    /**
     * Reset the grid fields to default values.
     * @param data <code>WFRData</code> object.
     * @param user the name of the group or user.
     * */
    public void setGridDefinition(WFRData data, String user)
    {
        WFRUserInfo info = getUserInfo(data, user);
        info.setGridDefinition();
    }
    /**
     * Get the <code>WFRUserInfo</code> object for the <i>data</i> 
     * and <i>user</i> params.  If <i>data</i> is <code>NULL</code> a new 
     * one will be loaded.
     * @param data <code>WFRData</code> object.
     * @param user the name of the group or user.
     * @return the <code>WFRUserInfo</code> object or <code>NULL</code>
     * */
    public WFRUserInfo getUserInfo(WFRData data, String user)
    {
        WFRUserInfo info = null;
        if (user.length() == 0)
            user = a.a("");
        if (data == null)
        {
            try
            {
                info = this.new WFRUserInfo(new WFRData(sys), user, skins, sdefault);
            }
            catch (Exception e)
            {
                logger.error("", "", e);
            }
        }
        else
            info = this.new WFRUserInfo(data, user, skins, sdefault);
        return info;
    }
}
