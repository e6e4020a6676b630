package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 *
 * Handler of a wfre file.
 * This file, has a some interesting information about the wfr that is represented.
 *
 */
public class WFREFile implements Cloneable, Serializable {

    private String folder;
    private Document doc;
    private String instance = "";
    private Map<String, WFREFile> connections;
    private String file;
    private Map<String, String> params;
    private String code;
    private String name;
    private String md5 = "";
    private String wfre64;
    private boolean ADO;
    private boolean deploymentChecked;
    private List<String> connectionsName;
    private String dbtype;
    private Element pe;

    private static Properties processedFiles = new Properties();
    private static boolean processedFilesLoaded;

    private static Logger logger = Logger.getLogger(WFREFile.class);

    private static final long serialVersionUID = -5422926062074541104L;

    /**
     *
     * private method that gets the xml object of the current wfre file.
     *
     * @return <code>String</code> The xml object as string.
     * @throws java.lang.Exception
     *
     */
    private String documentToString() throws Exception {
        OutputFormat of = new OutputFormat(doc);
        StringWriter sw = new StringWriter();
        new XMLSerializer(sw, of).serialize(doc);
        return sw.toString();
    }

    /**
     *
     * Gets the type database; if it is an active directory, a fixed type value is returned.
     *
     * @return <code>String</code> The fixed type value if it is an active directory, the database type otherwise.
     *
     */
    public String getADODBType() {
        if (isADO()) {
            return a.a("");
        }
        return dbtype;
    }

    /**
     *
     * Sets the wfr code number.
     *
     * @param code <code>String</code> The wfr code number.
     *
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     *
     * This method processes all connections that the current wfre file has.
     *
     * @throws java.lang.Exception
     *
     */
    public synchronized void processConnections() throws Exception {
        connections.clear();
        connectionsName.clear();
        String path = folder + getName() + File.separatorChar + a.a("") + File.separatorChar;

        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f != null && f.isFile() && Functions.extensionIS(f, a.a(""))) {
                    WFREFile wf = new WFREFile(f);
                    connections.put(wf.getName(), wf);
                    connectionsName.add(wf.getName());
                    Collections.sort(connectionsName);
                }
            }
        }
    }

    /**
     *
     * This method removes a file from the local computer.
     *
     * @throws java.lang.Exception
     *
     */
    public void remove() throws Exception {
        (new File(getFolder(), getFile())).delete();
    }

    /**
     *
     * This method adds a file into a Properties file, this Properties file is increased with the signature and the absolute path of the file.
     *
     * @param f <code>File</code> Receives a file which is stored in the Properties file.
     *
     */
    private static synchronized void addProcessed(File f) {
        try {
            processedFiles.put(f.getAbsolutePath(), Functions.getSignatureFromFile(f));
            File of = new File(WFRConfig.dir() + a.a(""));
            FileOutputStream outStream = new FileOutputStream(of);
            try {
                processedFiles.store(outStream, "");
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor of the class that creates an empty wfre document inserting all xml tags.
     *
     * @param wfrs <code>WFRSystem</code> Receives the wfr system.
     * @param prop <code>DBConnection.DBConnectionProperties</code> Receives the wfr database connection properties.
     *
     * @throws java.lang.Exception
     *
     */
    public WFREFile(WFRSystem wfrs, DBConnection.DBConnectionProperties prop) throws Exception {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        this.code = wfrs.getRealCode();
        this.dbtype = prop.drivername;
        params = new HashMap<String, String>(5);
        params.put(a.a(""), prop.fullHostname);
        params.put(a.a(""), prop.database);
        params.put(a.a(""), prop.user);
        params.put(a.a(""), prop.password);
        if (prop.port.length() > 0) {
            params.put(a.a(""), prop.port);
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.newDocument();
        Element rootElement = doc.createElement(a.a(""));
        rootElement.setAttribute(a.a(""), a.a(""));
        doc.appendChild(rootElement);
        Element fw = doc.createElement(a.a(""));
        rootElement.appendChild(fw);
        Element sw = doc.createElement(a.a(""));
        fw.appendChild(sw);
        Element iw;
        iw = doc.createElement(a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), "");
        iw.setAttribute(a.a(""), a.a(""));
        sw.appendChild(iw);
        iw = doc.createElement(a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), "");
        iw.setAttribute(a.a(""), a.a(""));
        sw.appendChild(iw);
        iw = doc.createElement(a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), "");
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        sw.appendChild(iw);
        iw = doc.createElement(a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        iw.setAttribute(a.a(""), a.a(""));
        sw.appendChild(iw);
        Element els = doc.createElement("");
        fw.appendChild(els);
        Element cs = doc.createElement(a.a(""));
        rootElement.appendChild(cs);
        Element c = doc.createElement(a.a(""));
        c.setAttribute(a.a(""), wfrs.getRealCode());
        c.setAttribute(a.a(""), prop.drivername);
        c.setAttribute(a.a(""), Functions.mapToString(params, "", a.a("")));
        c.setAttribute(a.a(""), "");
        cs.appendChild(c);
        pe = c;
    }

    /**
     *
     * Checks the deployment of a WFR only once; if a deployed file is configured and exists, it is processed.
     *
     */
    private void checkDeployment() throws Exception {
        if (!deploymentChecked) {
            deploymentChecked = true;
            if (getParameter(a.a("")).length() > 0) {
                File dbf = new File(WFRConfig.deployDir() + a.a("") + getParameter(a.a("")));
                if (dbf.exists()) {
                    file = dbf.getName();
                    folder = dbf.getParent() + File.separatorChar;
                    process(dbf.getAbsolutePath());
                }
            }
        }
    }

    /**
     *
     * Removes a parameter map entry using the received key
     *
     * @param param <code>String</code> The key of the parameter entry to be removed
     *
     */
    public void removeParameter(String param) {
        if (param != null) {
            params.remove(param);
        }
    }

    /**
     *
     * Gets the connections of the actual wfre
     *
     * @return <code>Map<String,WFREFile></code> Map containing the subconnections of the current WFR
     *
     */
    public Map<String, WFREFile> getConnections() {
        return connections;
    }

    /**
     *
     * Gets the file corresponding to the current WFR, with its full path.
     *
     * @return <code>File</code> File corresponding to the current WFR, with its full path.
     *
     */
    public File getLocalFile() {
        return new File(folder + file);
    }

    /**
     *
     * This method extracts a file (.jar file) to the current project.
     *
     * @param jarFile <code>File</code> The .jar file name.
     * @param destDir <code>File</code> The destination folder of the project.
     */
    private void extractJar(File jarFile, File destDir) throws Exception {
        JarFile jar = new JarFile(jarFile);
        String destPath = destDir.getCanonicalPath();
        if (!destPath.endsWith(File.separator)) {
            destPath += File.separator;
        }
        Enumeration<?> enumEntries = jar.entries();
        while (enumEntries.hasMoreElements()) {
            JarEntry file = (JarEntry) enumEntries.nextElement();
            if (file.getName().startsWith(a.a(""))) {
                continue;
            }
            String fileName = file.getName();
            File fullPath = new File(destDir.getAbsoluteFile() + File.separator + fileName);
            if (!fullPath.getCanonicalPath().startsWith(destPath)) {
                throw new Exception("Jar entry is outside of the target folder: " + fileName);
            }
            if (file.isDirectory()) {
                fullPath.mkdirs();
                continue;
            }
            fullPath.getParentFile().mkdirs();
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new BufferedInputStream(jar.getInputStream(file));
                os = new BufferedOutputStream(new FileOutputStream(fullPath));
                byte[] buffer = new byte[2048];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     *
     * Constructor.
     * Receives the folder where the wfre file are placed and the file name as string.
     * The name is derived from the file name and the maps are initialized.
     * After all this process, the 'process' is executed with <code>folder + file</code>.
     *
     * @param path <code>String</code> Receives the folder where the wfre file are placed.
     * @param f <code>String</code> Receives the name of the wfre file.
     * @throws java.lang.Exception
     *
     */
    public WFREFile(String path, String f) throws Exception {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        this.name = f.replaceAll(a.a(""), "");
        file = f;
        folder = path;
        process(folder + file);
    }

    /**
     *
     * Sets the instance name of the current wfre file.
     *
     * @param i <code>java.lang.String</code> The instance name.
     *
     */
    public void setInstance(String i) {
        if (i != null) {
            instance = i;
        }
    }

    /**
     *
     * Saves a .wfre file in the current folder with the current name file.
     * After that, process the file with new data.
     *
     * @return <code>java.lang.String</code> Full path of the current wfre file.
     *
     */
    public String save() throws Exception {
        Functions.saveBytesToFile(saveInMemory(), folder + file);
        process(folder + file);
        return folder + file;
    }

    /**
     *
     * Saves a new wfre file with the received folder and name file parameters.
     *
     * @param folder <code>String</code> The folder of the new wfre file.
     * @param name <code>String</code> The name of the new wfre file.
     *
     */
    public void saveNewWFREFile(String folder, String name) throws Exception {
        setFolder(folder);
        setFile(name);
        byte[] data = fileDecrypt(documentToString().getBytes(""));
        Functions.saveBytesToFile(data, folder + a.a("") + name);
    }

    /**
     *
     * Gets a real wfr code number.
     *
     * @return <code>java.lang.String</code> The real wfr code number.
     *
     */
    public String getRealCode() {
        return code.substring(0, 3);
    }

    /**
     *
     * Clones the current wfre file.
     *
     * @return <code>java.lang.Object</code> A new object of the WFREFile type.
     *
     */
    public Object clone() throws CloneNotSupportedException {
        WFREFile siw = (WFREFile) super.clone();
        siw.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Iterator<String> i = params.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next();
            siw.params.put(k, params.get(k));
        }
        siw.connections = new HashMap<String, WFREFile>();
        i = connections.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next();
            siw.connections.put(k, connections.get(k));
        }
        siw.connectionsName = new ArrayList<String>();
        i = connectionsName.iterator();
        while (i.hasNext()) {
            String k = i.next();
            siw.connectionsName.add(k);
        }
        return siw;
    }

    /**
     *
     * Sets a new parameter to the parameters variable (map).
     *
     * @param param <code>java.lang.String</code> The code parameter.
     * @param value <code>java.lang.String</code> The value parameter.
     *
     */
    public void setParameter(String param, String value) {
        params.put(param, value);
    }

    /**
     *
     * Gets a parameter using the received one, if it isn't a key registered in the map, the empty string is returned.
     *
     * @param key <code>java.lang.String</code> The key to be searched in the map.
     * @return <code>java.lang.String</code> The value of the searched key, if it is found.
     *
     */
    public String getParameter(String key) {
        String param = "";
        if (params.containsKey(key)) {
            param = params.get(key);
        }
        return param;
    }

    /**
     *
     * Sets the target folder.
     *
     * @param folder <code>java.lang.String</code> The target folder.
     *
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     *
     * Gets the md5 code.
     *
     * @return <code>java.lang.String</code> The md5 code.
     *
     */
    public String getMD5() {
        return md5;
    }

    /**
     *
     * Checks if a map contains a parameter.
     *
     * @return <code>java.lang.boolean</code> True if the current map contains the searched parameter.
     *
     */
    public boolean hasParameter(String key) {
        return params.containsKey(key);
    }

    /**
     *
     * Gets the set of keys from the parameters map.
     *
     * @return <code>Object[]</code> The current keys of the current map.
     *
     */
    public Object[] getKeys() {
        return params.keySet().toArray();
    }

    /**
     *
     * The code of the current wfre file.
     *
     * @return <code>java.lang.String</code> The current code of the current wfre file.
     *
     */
    public String getCode() {
        return code;
    }

    /**
     *
     * Gets the current database type.
     *
     * @return <code>java.lang.String</code> The current database type.
     *
     */
    public String getDBType() {
        return dbtype;
    }

    /**
     *
     * Set the current file (name) and derives the name from it.
     *
     * @param f <code>java.lang.String</code> The new current file (name).
     *
     */
    public void setFile(String f) {
        name = f.replaceAll(a.a(""), "");
        file = f;
    }

    /**
     *
     * This method depends on the boolean value received, if useEncoded is true, the content is Base64 decoded, if not,
     * the bytes of the content received in <code>StringBuilder</code> are used.
     *
     * @param content <code>StringBuilder</code> The content of a file.
     * @param useEncoded <code>boolean</code> If is true then the content is Base64 decoded.
     *
     */
    private void process(StringBuilder content, boolean useEncoded) throws Exception {
        byte[] data;
        if (useEncoded) {
            data = Base64Decoder.decodeToBytes(content.toString());
        } else {
            data = content.toString().getBytes();
        }
        md5 = Functions.MD5AsString(data);
        byte[] decrypt = fileDecrypt(data);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Block external entities and DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(decrypt);
            Document doc = db.parse(bais);
            process(doc);
        } finally {
            if (bais != null) {
                bais.close();
            }
        }
    }

    /**
     *
     * Gets name of the actual wfr, in a javascript format
     *
     * @return <code>String</code> name of the actual wfr , in a javascript format
     *
     */
    public String getJsName() {
        return Functions.stringToJs(name);
    }

    /**
     *
     * Gets the Base64 encoded WFRE content.
     *
     * @return <code>String</code> The WFRE content.
     *
     */
    public String getBase64WFRE() {
        return wfre64;
    }

    /**
     *
     * Gets the file name.
     *
     * @return <code>String</code> The file name.
     *
     */
    public String getFile() {
        return file;
    }

    /**
     *
     * Constructor.
     * Receives the file with whole path and name of this file.
     * The name is derived from the file name.
     * Initializes a Map.
     * After all this process, the 'process' is executed with <code>folder + file</code>.
     *
     * @param fw <code>File</code> Receives the whole path and name of the wfre file.
     * @throws java.lang.Exception
     *
     */
    public WFREFile(File fw) throws Exception {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        this.name = fw.getName().replaceAll(a.a(""), "");
        this.file = fw.getName();
        folder = fw.getParent() + File.separatorChar;
        process(folder + file);
    }

    /**
     *
     * The name of the current wfre file.
     *
     * @return <code>String</code> The current name of the current wfre file.
     *
     */
    public String getName() {
        return name;
    }

    /**
     *
     * Gets the value of the instance variable.
     *
     * @return <code>String</code> Value of the instance variable.
     *
     */
    public String getInstance() {
        return instance;
    }

    /**
     *
     * This method recovers the file name (file) and the folder of the file f.
     * After all this process, the save method is executed.
     *
     * @param f <code>File</code> any file.
     * @return <code>String</code> the full name of the file.
     * @throws java.lang.Exception
     *
     */
    public String saveAs(File f) throws Exception {
        setFile(f);
        return save();
    }

    /**
     *
     * This method sets the folder and set the file(name) of the varibles folder and file.
     * Then, it executes the save method.
     *
     * @param folder <code>String</code> the full path of the folder.
     * @param file <code>String</code> the full path of the file.
     * @return <code>String</code> the full name of the file.
     *
     */
    public String saveAs(String folder, String file) throws Exception {
        setFolder(folder);
        setFile(file);
        return save();
    }

    /**
     *
     * This method writes all parameters, the code, the type and the instance to the connection xml element.
     * Then, the document is encrypted, its md5 and Base64 content are stored and it is processed again.
     * After that, the function 'update subconnections' from the system loaded with the received code is executed with the integer code, the code, and a boolean value received as parameter.
     *
     * @param code <code>Integer</code> the wfr code number.
     * @param system <code>String</code> the wfr system code.
     * @param active <code>Boolean</code> the active state of the wfre file.
     * @throws java.lang.Exception
     *
     */
    public void updateAsSubconnection(Integer code, String system, Boolean active) throws Exception {
        deploymentChecked = false;
        String parameters = "";
        Object[] keys = params.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            parameters += keys[i] + "" + params.get(keys[i]) + "\r\n";
        }
        pe.setAttribute(a.a(""), parameters);
        pe.setAttribute(a.a(""), getRealCode());
        pe.setAttribute(a.a(""), getADODBType());
        pe.setAttribute(a.a(""), instance);
        String xml = documentToString();
        byte[] data = fileDecrypt(xml.getBytes(""));
        md5 = Functions.MD5AsString(data);
        wfre64 = Base64Encoder.encode(data);
        process(new StringBuilder(wfre64), true);
        WFRSystem sy = WFRLoader.getSystem(system);
        sy.updateSubconection(code, system, this, active);
    }

    /**
     *
     * Extracts the system archive and directory related to a wfr to the current instance
     *
     */
    public void extractSystem() throws Exception {
        loadProcessedFiles();
        if (name != null && name.length() > 0) {
            String ext = a.a("");
            if (Functions.isDotNetPlatform()) {
                ext = a.a("");
            }

            File jar = new File(WFRConfig.systemsDir() + File.separatorChar + name + ext);
            if (jar.exists()) {
                logger.debug(a.a("") + jar.getAbsolutePath() + a.a(""));
                if (!isProcessed(jar)) {
                    logger.debug(a.a("") + jar.getAbsolutePath() + a.a(""));
                    extractJar(jar, new File(WFRConfig.dir()));
                    addProcessed(jar);
                }
            }

            File dir = new File(WFRConfig.systemsDir() + File.separatorChar + name);
            if (dir.exists()) {
                logger.debug(a.a("") + dir.getAbsolutePath() + a.a(""));
                Functions.copyIfNotExistsFolderTo(dir, new File(WFRConfig.dir()), false);
            }

            File common = new File(WFRConfig.systemsDir() + File.separatorChar + a.a(""));
            if (common.exists()) {
                logger.debug(a.a("") + common.getAbsolutePath() + a.a(""));
                Functions.copyIfNotExistsFolderTo(common, new File(WFRConfig.dir()), false);
            }
        }
    }

    /**
     *
     * This method writes all parameters, the code, the type and the instance to the connection xml element.
     * Then, the document is encrypted, its md5 and Base64 content are stored and it is processed again.
     * After that, the function 'update subconnections' from the class 'WFRSystem' is executed with the integer code, the wfr code, and a boolean value received as parameter.
     *
     * @param code <code>Integer</code> the wfr code number.
     * @param wfrs <code>WFRSystem</code> the wfr object.
     * @param active <code>Boolean</code> the state of the wfre file.
     *
     */
    public void updateAsSubconnection(Integer code, WFRSystem wfrs, Boolean active) throws Exception {
        deploymentChecked = false;
        String parameters = "";
        Object[] keys = params.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            parameters += keys[i] + "" + params.get(keys[i]) + "\r\n";
        }
        pe.setAttribute(a.a(""), parameters);
        pe.setAttribute(a.a(""), getRealCode());
        pe.setAttribute(a.a(""), getADODBType());
        pe.setAttribute(a.a(""), instance);
        String xml = documentToString();
        byte[] data = fileDecrypt(xml.getBytes(""));
        md5 = Functions.MD5AsString(data);
        wfre64 = Base64Encoder.encode(data);
        process(new StringBuilder(wfre64), true);
        wfrs.updateSubconection(code, wfrs.getCode(), this, active);
    }

    /**
     *
     * This method sets the dbtype that was received in the argument to the current dbtype.
     *
     * @param dbtype <code>String</code> type of the database.
     *
     */
    public void setDBType(String dbtype) {
        this.dbtype = dbtype;
    }

    /**
     *
     * Constructor.
     * This method initialize a blank name and file.
     *
     * @param data <code>StringBuilder</code> the Base64 encoded content of a wfre file.
     *
     */
    public WFREFile(StringBuilder data) throws Exception {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        name = "";
        file = "";
        folder = "";
        process(data, true);
    }

    /**
     *
     * Saves the WFRE in memory implementing the xml document, modifying the parameters, and using bytes instead of string.
     * The modified Document is converted to a string and then transform to bytes to save it over the wfre file.
     *
     * @return <code>byte[]</code> returns an encoded array of bytes.
     *
     */
    private byte[] saveInMemory() throws Exception {
        deploymentChecked = false;
        String parameters = "";
        Object[] keys = params.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            parameters += keys[i] + "" + params.get(keys[i]) + "\r\n";
        }
        pe.setAttribute(a.a(""), parameters);
        pe.setAttribute(a.a(""), getRealCode());
        pe.setAttribute(a.a(""), dbtype);
        pe.setAttribute(a.a(""), instance);
        String xml = documentToString();
        return fileDecrypt(xml.getBytes(""));
    }

    /**
     *
     * Saves the current wfre file to another place. It uses the saveInMemory method to save the current wfre file.
     *
     * @param f <code>File</code> The target file.
     * @return <code>java.lang.String</code> Full name of the new wfre file.
     *
     */
    public String saveOtherCopy(File f) throws Exception {
        Functions.saveBytesToFile(saveInMemory(), f.getAbsolutePath());
        return f.getAbsolutePath();
    }

    /**
     *
     * Sets the current name of the wfre file to the name receives as argument.
     *
     * @param name <code>String</code> Name of the wfre file.
     *
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * Gets true or false for respect to ADO.
     *
     * @return <code>boolean</code> ADO value.
     *
     */
    public boolean isADO() {
        return ADO;
    }

    /**
     *
     * Decrypts bytes received using a constant of encryption.
     *
     * @param buf <code>byte[]</code> Data to be decrypted.
     * @return <code>byte[]</code> Decrypted data.
     * @throws java.lang.Exception
     *
     */
    private static byte[] fileDecrypt(byte[] buf) throws Exception {
        byte[] pidb = a.a("").getBytes();
        int bs = buf.length;
        int p = 0;
        byte[] resp = new byte[bs];
        for (int i = 0, m = pidb.length; i < bs; i++) {
            if (p >= m) {
                p = 0;
            }
            resp[i] = (byte) (buf[i] ^ pidb[p]);
            p++;
        }
        return resp;
    }

    /**
     *
     * Gets parameters of the wfre file.
     *
     * @return <code>Map</code> parameters variable.
     *
     */
    public Map<String, String> getParameters() {
        return params;
    }

    /**
     *
     * Sets the current name, file and folder (with a trailing File separator) from the received file.
     *
     * @param f <code>File</code> The file.
     *
     */
    public void setFile(File f) {
        name = f.getName().replaceAll(a.a(""), "");
        file = f.getName();
        folder = f.getParentFile().getPath() + File.separatorChar;
    }

    /**
     *
     * Sets the value received as argument to the variable ADO.
     *
     * @param ADO <code>boolean</code> Value to be asigned to the variable ADO.
     *
     */
    public void setADO(boolean ADO) {
        this.ADO = ADO;
    }

    /**
     *
     * Reads the connection element of the document and takes the instance, code, database type and parameters from it.
     * After all this, the deployment is checked and the subconnections are processed.
     *
     * @param doc <code>Document</code> the Document to be processed.
     *
     */
    private void process(Document doc) throws Exception {
        this.doc = doc;
        Element rootElement = doc.getDocumentElement();
        NodeList nodes = rootElement.getElementsByTagName(a.a(""));
        rootElement = (Element) nodes.item(0);
        nodes = rootElement.getElementsByTagName(a.a(""));
        pe = (Element) nodes.item(0);
        rootElement = pe;
        if (rootElement.getAttribute(a.a("")) != null && rootElement.getAttribute(a.a("")).trim().length() > 0) {
            instance = rootElement.getAttribute(a.a("")).trim();
        }
        code = rootElement.getAttribute(a.a("")).substring(0, 3);
        if (instance.length() > 0) {
            code += a.a("") + RulesFunctions.reduceVariable(instance, true);
        }
        dbtype = rootElement.getAttribute(a.a(""));
        String aux = rootElement.getAttribute(a.a(""));
        if (!dbtype.equals(a.a(""))) {
            aux = aux.replaceAll(a.a(""), "\n");
        }
        params = Functions.stringToMap(aux, "\n", "");
        checkDeployment();
        processConnections();
    }

    /**
     *
     * Checks if a file is processed or not.
     *
     * @param f <code>File</code> The file to be cheked.
     * @return <code>boolean</code> True if the file is processed, false if isn't.
     *
     */
    private static synchronized boolean isProcessed(File f) {
        String already = processedFiles.getProperty(f.getAbsolutePath());
        String newDate = a.a("");
        try {
            newDate = Functions.getSignatureFromFile(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newDate.equalsIgnoreCase(already);
    }

    /**
     *
     * Process method (when constructor was initialized with Folder and File received as parameters).
     * Reads the bytes of the file, stores the md5 and the Base64 of the raw bytes.
     * Then the decrypted content is parsed and processed.
     *
     * @param path <code>String</code> The full path of the file
     *
     */
    private void process(String path) throws Exception {
        byte[] raw = Functions.getBytesFromFile(path);
        byte[] data = fileDecrypt(raw);
        md5 = Functions.MD5AsString(raw);
        wfre64 = Base64Encoder.encode(raw);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Block external entities and DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(data);
            Document doc = db.parse(bais);
            process(doc);
        } catch (SAXException e) {
            throw new WFRException(ExceptionMessage.ERROR_CORRUPTED_FILE, getFile());
        } finally {
            if (bais != null) {
                bais.close();
            }
        }
    }

    /**
     *
     * Returns a comparator that compares WFREFile objects by the given property
     *
     * @param property String
     * @return Comparator<WFREFile>
     */
    public static Comparator<WFREFile> getComparator(final String property) {
        return new Comparator<WFREFile>() {

            @Override
            public int compare(WFREFile o1, WFREFile o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }
                Object val1 = null;
                Object val2 = null;
                Method get = null;
                try {
                    get = WFREFile.class.getMethod(unnamed.a.a("") + Functions.firstToUpper(property).trim(), (Class<?>[]) null);
                    val1 = get.invoke(o1, (Object[]) null);
                    val2 = get.invoke(o2, (Object[]) null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (val1 == null && val2 == null) {
                    return 0;
                } else if (val1 == null) {
                    return -1;
                } else if (val2 == null) {
                    return 1;
                } else if (String.class.isAssignableFrom(get.getReturnType())) {
                    return val1.toString().compareToIgnoreCase(val2.toString());
                } else if (Comparable.class.isInstance(val1)) {
                    Comparable c1 = Comparable.class.cast(val1);
                    return c1.compareTo(val2);
                }
                return 0;
            }
        };
    }

    /**
     *
     * Loads the properties of the processed files, only once.
     *
     */
    private static synchronized void loadProcessedFiles() {
        if (!processedFilesLoaded) {
            try {
                File f = new File(WFRConfig.dir() + a.a(""));
                if (f.exists()) {
                    FileInputStream inStream = new FileInputStream(f);
                    try {
                        processedFiles.load(inStream);
                    } finally {
                        inStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            processedFilesLoaded = true;
        }
    }

    /**
     *
     * Gets a list of the connections names
     *
     * @return <code>List<String></code> List of the connections names
     *
     */
    public List<String> getConnectionsName() {
        return connectionsName;
    }

    /**
     *
     * Gets the value of the Folder variable.
     *
     * @return <code>String</code> Value of the Folder variable.
     *
     */
    public String getFolder() {
        return folder;
    }

    /**
     *
     * Calculates the md5 of the content saved in memory.
     *
     * @return <code>String</code> md5 of the content saved in memory.
     * @throws Exception wfr Exception
     *
     */
    public String caculateMemoryMD5() throws Exception {
        return Functions.MD5AsString(saveInMemory());
    }
}
