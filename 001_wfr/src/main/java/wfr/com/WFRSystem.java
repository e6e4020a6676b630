/*
 * Builds and runs one application loaded from a system file: it opens the main database connection
 * and its sub-connections, reads the advanced and security properties, and loads the data
 * dictionary, data types, forms, menus, flow rules and JavaScript rules. It also checks that the
 * system passport or serial key is valid, authenticates users at logon and resolves the named
 * constants that flows and forms ask for. The create method fixes the start-up order: connection,
 * properties, dictionary, flow managers, system data with its passport check, access, scheduled
 * jobs, external items, preloads and hooks. The connection is then closed, so later work opens new
 * connections through getNewDBConnection. Forms are kept in two maps, one by code and one by GUID,
 * and access objects are cached per data connection name.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.DBPool;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.rules.FlowMethodsManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.rules.WebServiceExporter;
import wfr.rules.WebServiceExporterFactoryInterface;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.HTMLInterface.HTMLUpload;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.ApplicationResources;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * Subclasses supply the parts that depend on where the definitions are stored: form, menu, data
 * type and dictionary lists, reports, actions, component properties and reloading. This class
 * keeps the shared state and runs the load order. Call create once before any other method,
 * because most fields stay null until it runs.
 */
public abstract class WFRSystem implements Serializable, ComponentInterface {
	
	private static final long serialVersionUID = -2139687594612026194L;
	
	/** GUID cache */
	protected HashMap<String, Integer> formGuid = new HashMap<String, Integer>();
	/**
	 * Holds the same form objects as forms, keyed by GUID. createForms and addForm update both
	 * maps together, so a lookup by code or by GUID finds the same instance.
	 */
	protected HashMap<String, WFRForm> formsByGuid;
	
	/** Entity name variables */
	protected String entityName;
	/**
	 * Set by loadSystem from the main table of the entity SQL. setSerial uses it to build the
	 * entity update.
	 */
	protected String entityTable;
	/**
	 * Column name of the first result column of the entity SQL. setSerial writes the new entity
	 * name into this column.
	 */
	protected String entityField;
	
	/** API version supported by this runtime */
	public static final String[] API_VERSION = new String[]{
		a.a("")
	};
	
	/** SQL used to get entity name */
	protected String SQLEntityData;
	
	/** SQL used to get expiration date */
	protected String SQLLimitDate;
	
	/** Version of the system database */
	protected long dbVersion = 1000000000000L;

	/** System resume */
	protected String resume;

	/** System description */
	protected String description;
	
	/** Has embedded reports or not */
	protected boolean hasEmbeddedReports;
	
	/** SQL for extra info */
	protected String SQLInfoData;
	
	/** Digital capture properties */
	protected WFRDigitalCapture cap;
	
	/** Main system picture */
	protected WFRImage image;
	
	/** System icon image */
	protected WFRImage iconImage;
	
	/** Menus list */
	protected List<WFRMenu> menus;
	
	/** Menu reference by access code */
	protected HashMap<String, WFRMenu> menuByCode = new HashMap<String, WFRMenu>();
	
	/** List of loaded forms */
	protected HashMap<String, WFRForm> forms;
	
	/** System's reports, key is the DB code */
	protected HashMap<String,Object> reports = new HashMap<String,Object>();
	
	/**
	 * Reports keyed by name. reportIsLoaded uses this map for non-numeric codes and uses reports
	 * for numeric ones.
	 */
	protected HashMap<String,Object> reportsByName = new HashMap<String,Object>();
	
	/** Original system name */
	protected String code;

	/** Flow jobs flag */
	protected boolean isJobActivated;
	
	/** Live update flag */
	protected boolean isLiveUpdateActivated;
	
	/** System short name */
	protected String realCode;
	
	/** Upload allowed */
	protected boolean uploadAllowedOnExternalForm = true;

	/** Serial key */
	protected String check;
	
	/** List of sub-connections */
	protected String subConnectionsList = "";
	
	/** List of sub-connections names */
	protected List <String>subConnectionsName;
	
	/** Connection pool properties */
	protected DBPool.DBPoolProperties poolProperties;
	
	/** List of configured properties */
	protected WebrunProperties properties = new WebrunProperties();
	
	/** Advanced properties */
	protected Map<String, String> advancedProperties = new HashMap<String, String>(); 
	
	/** Whether the files table exists */
	protected boolean fileTableExists;
	
	/** Webrun versions in constants */
	protected static final String LEGACY = "";
	/**
	 * passportCalculate compares its version argument with these constants through equals to
	 * choose which hash branch runs.
	 */
	protected static final String STANDARD = "";
	protected static final String PROFESSIONAL = "";
	protected static final String EXTREME = "";
	protected static final String ENTERPRISE = "";
	
	/** Webrun type */
	public static final String WEBRUN_TYPE = "";
	
	/** Webrun version */
	public static final String WEBRUN_VERSION = "";
	
	/** Whether the system passport matched */
	protected boolean freePassport;

	/** External forms */
	protected List<String> externalForms;
	
	/** External reports */
	protected List<String> externalReports;

	/** External flows */
	protected List<String> externalRules;
	
	/** System file */
	protected WFREFile file;
	
	/** Web service rules */
	protected List<String> webServicesRules;
	
	/** Web flows */
	protected List<String> webRules;
	
	/** Upload handler */
	protected HTMLUpload htmlUpload;
	
	/** Main connection */
	protected DBConnection db;
	
	/** Database type */
	protected String database;
	
	/** Data dictionary fields */
	protected HashMap<String,WFRField> defaults;

	/** List of data types */
	protected HashMap<String,WFRDataType> dataTypes;
	
	/** List of data types by name */
	protected HashMap<String,WFRDataType> dataTypesByName;
	
	/** DB metadata */
	private DBMetadata metadata;
	
	/** Authentication flag */
	private boolean defaultAuthentication;
	
	/** Whether the password can be changed */ 
	private boolean canChangePassword;
	
	/** Serial form */
	protected WFRForm serialForm;
	
	/** Database authentication flag */
	protected boolean dbAuthentication;
	
	protected boolean externalAccess;

	protected String encoding;

	/** Access control by data connection */
	protected Map<String,WFRAccess> access = new HashMap<String, WFRAccess>(); 
	
	/** Use the groups default permission */
	protected boolean useGroupsDefaultPermission = true;
	
	/** System Skin information */
	protected WFRSkin skin;
	
	/** Translation mechanism */
	protected ApplicationResources applicationResources;
	
	/** Database configuration */
	protected Config config;
	
	/** Reloading flag */
	protected boolean reloading;

	/** Closed flag */
	protected boolean closed;
	
	/** Flow functions manager */
	protected FlowMethodsManager flowMethodsManager;
	
	/** Flow components maker */
	private MakerFlowComponents makerFlowComponents;

	/** Class to manage WF components */
	protected WFRRuleManager ruleManager;

	/** Class to manage WF Javascript components */
	protected WFRRuleJSSystemManager jsManager;

	/** Valid serial flag */
	public boolean serialVerify = true;
	
	/** Editable flag */
	protected boolean editable;
	
	/** Class to manage Jobs */
	protected transient FlowJobController flowJob;
	
	/**
	 * create fills in its flags from advanced properties after the advanced property map has been
	 * built.
	 */
	protected SystemAdvancedProperties systemAdvancedProperties = new SystemAdvancedProperties();
	
	/** Import all Javascript scripts */
	protected boolean importAllJSScripts = true;
	/** Dynamically import js rule */
	protected boolean dynamicallyImportJSRule;
	
	/** Timer of the flow job controller */
	protected Timer FLOW_JOB_CONTROLLER_TIMER = new Timer();
	
	/**
	 * One logger for all instances. Each call passes the system code so that log lines can be told
	 * apart.
	 */
	private static Logger logger = Logger.getLogger(WFRSystem.class);

	/** Enable code generation mode */
	private boolean forCodeGeneration;
	
	/** Security version */
	protected String securityVersion;
	
	/** Multiply using high precision values */
	protected boolean multiplyUsingHighPrecisionValue;

	/** Security properties */
	protected SystemSecurityProperties securityProperties;
	/** reports menu version that supports new permissions model */
	public static final long REPORTS_MENU_SUPPORT = 1000600000000L; 

	public static final String DEFAULT_USER = "";
	
	public static final String DEFAULT_SYSTEM = "";

	/**Version that supports the new permissions */
	public static final long NEW_PERMISSIONS_SUPPPORT = 1000600000000L;

	/** Web service exporter */
	public static WebServiceExporterFactoryInterface WEBSERVICE_EXPORTER = new WebServiceExporter();

	/**
	 * Returns the system advanced properties.
	 * @return
	 */
	public SystemAdvancedProperties getAdvancedProperties(){
		return systemAdvancedProperties;
	}
	
	/**
	 * Returns the security properties manager.
	 * @see SystemSecurityProperties
	 * @return
	 */
	public SystemSecurityProperties getSecurityProperties(){
		return securityProperties;
	}

	/**
	 * Leaves every field at its default, with forms and formsByGuid null. A subclass that uses
	 * this constructor has to call create itself.
	 */
	public WFRSystem(){
	}
	
	public WFRSystem(WFREFile file) throws Exception{
		// Builds the whole system at once. create(file) runs with reloading true, so both form
		// maps are created empty before any form is registered.
		create(file);
	}
	
	public boolean isReloadable(){
		// Subclasses may override this. A true value turns off the metadata cache in the
		// connections, makes create look up external reports in the database, and enables
		// auto-deploy, forced compilation and rule preloading.
		return true;
	}
	
	/* Start Serial methods */
	
	/**
	 * Validates the serial key and the expiration dates of the system.
	 */
	public void checkSerial(DBConnection db) throws Exception {
		// The local copies start from the fields filled in by loadSystem. When the database branch
		// below is skipped, the check runs on those stored values.
		String verifyEntityName = entityName;
		String verifyCheck = check;
		String verifySQLLimitDate = SQLLimitDate;
		String verifySQLEntityData = SQLEntityData;
		
		// The stored data is read again only when the file has sub-connections and the advanced
		// flag is off. setSerial updates the in-memory fields in exactly the opposite case.
		if (file.getConnections().size() > 0 && !Functions.stringToBoolean(getAdvancedProperty(a.a("")))){
			
			ResultSet set = null;
			ResultSet rs = null;
	
			try { 
				// Reads the entity SQL, the limit-date SQL and the key that are stored for this
				// system, selected by its three-character realCode. If no row is found, the field
				// values are kept.
				set = db.getResultSetParameterized(
						a.a(""), 
						realCode);
				if (set.next()){
					verifySQLEntityData = set.getString(a.a(""));
					verifySQLLimitDate = set.getString(a.a(""));
					verifyCheck = set.getString(a.a(""));
				}
				
				// A length above three is required because a signed value starts with a
				// three-character marker and needs content after it.
				if (verifySQLEntityData == null || verifySQLEntityData.trim().length() <= 3) throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
				if (verifySQLLimitDate == null || verifySQLLimitDate.trim().length() <= 3) throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
				// Decoding runs only when both SQL strings are signed: strip the three-character
				// marker, Base64-decode, then XOR-decrypt. If only one is signed, both are used
				// exactly as stored.
				if (isSignatured(verifySQLEntityData) && isSignatured(verifySQLLimitDate)){
					verifySQLEntityData = Base64Decoder.decode(verifySQLEntityData.substring(3));
					verifySQLLimitDate = Base64Decoder.decode(verifySQLLimitDate.substring(3));
					verifySQLEntityData = Functions.xorDecrypt(verifySQLEntityData);
					verifySQLLimitDate = Functions.xorDecrypt(verifySQLLimitDate);
				}
				
				rs = db.getResultSet(verifySQLEntityData);
				if (rs.next()) verifyEntityName = rs.getString(1);
			} finally {
				// Closes both result sets together, whether the block succeeded or threw.
				DBConnection.close(rs, set);
			}
		
			
		}
		
		// The serial object is built from the entity name, the system code and the key.
		// getDataValidade below takes the expiry date from it.
		WFRSerial serial = new WFRSerial();
		serial.setNomeEntidade(verifyEntityName);
		serial.setCodigoSistema(realCode);
		
		ResultSet rs2 = null;
		try {
			rs2 = db.getResultSetParameterized(
					a.a(""), 
					realCode);
			
			// Every matching row is read and the last non-null key wins. Null keys never clear a
			// key found earlier or taken from the field.
			while(rs2.next()){
				String checkaux2 = rs2.getString(a.a(""));
				if (checkaux2 != null) verifyCheck = checkaux2; 
			}
		} finally {
			DBConnection.close(rs2);
		}
		

		serial.setChaveSerial(verifyCheck);
		
		//System Expiration
		java.util.Date sysdate = Calendar.getInstance().getTime();
		java.util.Date sysexp = serial.getDataValidade().getTime();
		// If the current time is later than the key's expiry, the system counts as expired for
		// this entity.
		if (sysdate.compareTo(sysexp) > 0) throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED, verifyEntityName);
		
		ResultSet set_e = null;
		//Rules Expiration
		try{
			// Every non-null date returned by the limit SQL must be on or before the key's expiry.
			// The first later date raises the expiration exception.
			set_e = db.getResultSet(verifySQLLimitDate);
			java.util.Date limitdate = null;
			while (set_e.next()){
				limitdate = set_e.getDate(1);
				if (limitdate != null && limitdate.compareTo(sysexp) > 0){
					throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED, verifyEntityName);
				}
			}

		} finally {
			DBConnection.close(set_e);
		}
	}
	
	/**
	 * Sums the characters of a key, skipping the separator positions of a 24-character key.
	 */
	public static int extractPassword(String check){
		// Works case-insensitively by upper-casing the key first. The result is the sum of the
		// character codes, so "ab" gives 65 + 66 = 131. A 24-character key leaves out positions 5,
		// 11, 17 and 23.
		check = check.toUpperCase();
		int i = 0;
		int checkvalue = 0;
		for (i = 0; i < check.length(); i++){
			// These four indices are skipped only when the key is exactly 24 characters long. Keys
			// of any other length are summed in full.
			if (check.length() == 24 && (i == 5 || i==11 || i==17 ||i==23)){
			} else {
				checkvalue += check.charAt(i);
			}				
		}
		return checkvalue;
	}
	
	/**
	 * Calculates the passport value of a system for the given webrun type.
	 */
	public static int passportCalculate(String v, String c, String d, String r) throws WFRException{
		String passport = "";
		String hash = "";
		
		// Trims c and d. r is also trimmed, and when it lacks a marker string but contains bare
		// line feeds they become CR LF first. This gives the same text the same hash whatever line
		// endings it was stored with.
		if (c != null) c = c.trim();
		if (d != null) d = d.trim();
		if (r != null) {
			if (!r.contains(a.a("")) && r.contains("\n")){
				r = r.replaceAll("\n", "\r\n");
			}
			r = r.trim();
		}
		
		// A null system code counts as empty, and a code shorter than three characters ends in the
		// invalid-version exception.
		if (c == null) c = "";
		if (c.length() >= 3){
			if (v.equals(PROFESSIONAL)){
				String aux = "";
				// The PROFESSIONAL branch chains MD5 over c, v, r and reversed concatenations. It
				// adds three five-character slices taken from hashes of growing hash suffixes,
				// then a fifth slice that mixes in r's length times 1024. Finally it swaps and
				// reverses the two halves.
				hash = Functions.MD5AsString(c + v + r + a.a(""), "");
				hash = Functions.MD5AsString(hash + Functions.invert(d + c + r), "");
				for (int j = 1; j < 4; j++){
					String hash_aux = Functions.MD5AsString(hash.substring(hash.length() - (2*j)) + Functions.invert(c + d + v), "");
					aux += hash_aux.substring(6,11);
				}
				String hash_final = Functions.MD5AsString(aux + Functions.invert(c + d) + Functions.invert(v + d) + Functions.invert(c + v) + String.valueOf(r.length()*1024), "").substring(6,11);  
				passport = aux + hash_final;
				passport = Functions.invert(passport.substring(passport.length()/2,passport.length())) 
						+ Functions.invert(passport.substring(0,passport.length()/2));
			} 
			
			// The first STANDARD block hashes each of the first three characters of c on its own.
			// When both STANDARD blocks run, the second one overwrites passport, so its value is
			// the one returned.
			if (v.equals(STANDARD)){
				String aux = "";
				for (int i = 0; i < 3; i++){
					String hash_aux = Functions.MD5AsString(String.valueOf(c.charAt(i)), "");
					aux += hash_aux.substring(0,5);
				}
				String hash_final = Functions.MD5AsString(aux, "").substring(0,5);
				passport = aux + hash_final;
			}
			
			if (v.equals(STANDARD)){
				String aux = "";
				// Hashes c, d and v, appends reversed r and hashes again, then takes three
				// five-character slices from hashes of the last 2, 4 and 6 characters plus
				// reversed c.
				hash = Functions.MD5AsString(Functions.MD5AsString(c + d + v, "") + Functions.invert(r), "");
				for (int i = 1; i < 4; i++){
					String hash_aux = Functions.MD5AsString(hash.substring(hash.length() - (2*i)) + Functions.invert(c), "");
					aux += hash_aux.substring(0,5);
				}
				String hash_final = Functions.MD5AsString(aux + Functions.invert(v) + Functions.invert(c) + String.valueOf(r.length()*1024), "").substring(0,5);
				passport = aux + hash_final;
			}
	
			if (v.equals(LEGACY)){
				String aux = "";
				for (int i = 0; i < 3; i++){
					// Each of the first three characters of c is hashed with reversed d, r and d's
					// length times 3142. Each slice is prepended, so the third character's slice
					// comes first.
					String hash_aux = Functions.MD5AsString(String.valueOf(c.charAt(i)) + Functions.invert(d) + r + String.valueOf(d.length()*3142), "");
					aux = hash_aux.substring(0,5) + aux;
				}
				String hash_final = Functions.MD5AsString(aux + Functions.MD5AsString(aux + Functions.invert(r) + v), "").substring(0,5);
				passport = aux + hash_final;
			}

			if (v.equals(EXTREME)){
				String aux = "";
				// Builds an upper-case hash from reversed c, reversed r and reversed d. Slices are
				// then taken from hashes of its suffixes starting at indices 0, 1 and 2, each
				// followed by c.
				hash = Functions.MD5AsString(Functions.invert(c), "");
				hash += Functions.MD5AsString(Functions.invert(r) + Functions.invert(d), "");
				hash = Functions.MD5AsString(hash + c, "").toUpperCase();
				for (int i = 0; i < 3; i++){
					String hash_aux = Functions.MD5AsString(hash.substring(i) + c, "");
					aux += hash_aux.substring(0,5);
				}
				String hash_final = Functions.MD5AsString(aux, "").substring(0,5);
				passport = aux + hash_final;
			}		
			// Whichever branch ran, the passport string is reduced to a character-code sum. If v
			// matches no constant, passport stays empty and the sum is 0.
			return extractPassword(passport);
		} 

		throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "");
	}
	
	/**
	 * Sets the serial key and entity name of the system.
	 */
	public void setSerial(HttpServletRequest request, String entity, String serialKey) throws Exception {
		// logon stores its serial data under this session attribute while checkSerial runs, so a
		// serial form submitted during logon can reuse that connection.
		WFRData dataserial = (WFRData) request.getSession().getAttribute("");
		DBConnection connection = null;
		try {
			if (dataserial == null) {
				// When no logon is in progress, a new connection is taken from the request's
				// interface data for this system code.
				connection = HTMLInterface.getInstance(request, code).getData().connection().getNewDBConnection();
			} else {
				connection = dataserial.connection().getNewDBConnection();
			}
			WFRSerial serial = new WFRSerial();
			serial.setNomeEntidade(entity);
			serial.setCodigoSistema(realCode);
			serial.setChaveSerial(serialKey);
			// The key update and the entity-name update run in one transaction, so either both are
			// stored or both are rolled back.
			connection.startTransaction();
			PreparedStatement statement = null;
			try {
				try {
					// The new key is bound first and the system code second, matching the order of
					// the parameters in the prepared statement.
					statement = connection.getPreparedStatement(a.a(""));
					statement.setString(1, serialKey);
					statement.setString(2, realCode);
					statement.execute();
				} finally {
					DBConnection.close(statement);
				}
				statement = null;
				try {
					// The table and column names come from the entity SQL loaded earlier and are
					// joined into the statement text. Only the entity value is bound as a
					// parameter.
					statement = connection.getPreparedStatement(a.a("") + entityTable + a.a("") + entityField + a.a(""));
					statement.setString(1, entity);
					statement.execute();
				} finally {
					DBConnection.close(statement);
				}
				connection.commitTransaction();
			} catch (Exception e) {
				logger.error("", getCode(), e);
				connection.rollbackTransaction();
			}
			// The fields change only when checkSerial would not re-read them from the database,
			// that is with no sub-connections or with the advanced flag on.
			if (file.getConnections().size() > 0 && Functions.stringToBoolean(getAdvancedProperty(a.a("")))
					|| file.getConnections().size() == 0) {
				entityName = entity;
				check = serialKey;
			}
			request.getSession().removeAttribute("");
		} finally {
			// The connection was opened just for this call, so it is always closed here, also
			// after a failure.
			DBConnection.closeObject(connection);
		}
	}
	
	/* End Serial methods */
	
	public WebrunProperties getProperties() {
		return properties;
	}

	public boolean isClosed() {
		return closed;
	}

	public List<String> getExternalForms() {
		return externalForms;
	}

	public List<String> getExternalReports() {
		return externalReports;
	}

	public List<String> getExternalRules(){
		return externalRules;
	}
	
	public List<String> getWebServicesRules() {
		return webServicesRules;
	}
	
	public List<String> getWebRules() {
		return webRules;
	}
	
	public List<String> getSubConnectionsName() {
		return subConnectionsName;
	}
	
	/**
	 * Hook for managing uploads on external forms.
	 */
	public void manageUploadOnExternalForms() throws Exception{
		
	}
	
	private DBPool.DBPoolProperties getPoolProperties(){
		// Built on the first call and reused after that, so pool settings changed later do not
		// affect this instance. The random id is combined with sub-connection names in close to
		// find their pools.
		if (poolProperties == null){
			poolProperties = new DBPool.DBPoolProperties();
			poolProperties.id = RandomGUID.newGUID();
			// Each pool size or timeout is set only when its advanced property is non-empty. A
			// non-numeric value throws NumberFormatException out of the getter.
			if (getAdvancedProperty(a.a("")).length() > 0){
				poolProperties.initialSize = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0){
				poolProperties.maxActive = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0){
				poolProperties.maxWait = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0){
				poolProperties.minIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0){
				poolProperties.maxIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
		}
		
		return poolProperties;
	}
	
	/**
	 * Creates a new database connection based on the connection properties.
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(String login, String password, String entidade, WFRData data)throws Exception{
		boolean useConnectionPool = false; 
		boolean isAlternate = false;
		// Both flags stay false unless their advanced properties are set. An empty property means
		// the default.
		if (getAdvancedProperty(a.a("")).length() > 0){
			isAlternate = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}
				
		if (getAdvancedProperty(a.a("")).length() > 0){
			useConnectionPool = Functions.stringToBoolean(getAdvancedProperty(a.a(""))); 
		}
		
		// Any non-empty value of this file parameter turns pooling on, whatever the advanced
		// property says.
		if (file.getParameter(a.a("")).length() > 0){
			useConnectionPool = true; //Set in the system file, overrides the advanced property
		} 

		DBConnection dbnovo = null;
		// A non-empty entity name picks one of the file's named connections instead of cloning the
		// main one. An unknown name is logged and raises the entity-not-found exception.
		if (entidade != null && entidade.length() > 0){
			if (!file.getConnections().containsKey(entidade)) {
				logger.error("", code, a.a("") + entidade + a.a(""));
				throw new WFRException(ExceptionMessage.ERROR_ENTITY_NOT_FOUND, entidade);
			}
			dbnovo = DBConnection.createConnection(file.getConnections().get(entidade));
			if (data != null){
				// The caller's data object is pointed at the chosen connection's file, so later
				// work on that data uses the same entity.
				data.setFile(file.getConnections().get(entidade));
			}
			logger.debug("", code, a.a("") + file.getConnections().get(entidade).getFile() + a.a(""));
		}
		
		if (dbnovo == null){
			// Without an entity, the new connection is derived from the main one with the pool,
			// alternate and credential settings gathered above.
			dbnovo = db.getNewDBConnection(useConnectionPool, getPoolProperties(), isAlternate, login, password, dbAuthentication);
		}	
		// Cursor paging, the page limit and sub-connection transaction control are applied only
		// when their advanced properties are set. The page limit also has to be numeric.
		if (getAdvancedProperty(a.a("")).length() > 0 && Functions.stringToBoolean(getAdvancedProperty(a.a("")))){
			dbnovo.setOpenCursorOnNewPage(true);
		}
		if (getAdvancedProperty(a.a("")).length() > 0 && Functions.isNumeric(getAdvancedProperty(a.a("")))){
			dbnovo.setMaxPages(Integer.parseInt(getAdvancedProperty(a.a(""))));
		}
		if (getAdvancedProperty(a.a("")).length() > 0){
			dbnovo.controlSubConnectionsTransactions( Functions.stringToBoolean(getAdvancedProperty(a.a("")))); 
		}
		dbnovo.setWfreFile(getFile());
		dbnovo.setMetadataCacheFolder(db.getMetadataCacheFolder());
		// New connections use the metadata cache only when the system is not reloadable and never
		// save it. Only createConnection in code-generation mode writes the cache.
		dbnovo.setUseMetadataCache(!isReloadable());
		dbnovo.setSaveMetadataCache(false);
		return dbnovo;
	}
	
	
	/**
	 * Create a new connection using current connection information.
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection()throws Exception{
		// Reuses the main connection's stored user and password.
		return getNewDBConnection(db.getProperties().user, db.getProperties().password);
	}

	public DBConnection getNewDBConnection(String login, WFRData data) throws Exception{
		// Its first argument becomes the entity key of the four-argument form, with the main
		// connection's credentials, so it selects one of the file's named connections.
		return getNewDBConnection(db.getProperties().user, db.getProperties().password,login, data);
	}
	
	/**
	 * Create a new connection
	 * @param login
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public DBConnection getNewDBConnection(String login, String password) throws Exception {
		return getNewDBConnection(login, password, null, null);
	}
	
	public void closeTempConnection(DBConnection connection) {
		// Only connections marked temporary are closed, such as those returned by getFRConnection
		// and getAccessConnection. Shared connections passed in are left open, and close errors
		// are logged.
		if (connection != null && connection.isTempConnection()) {
			try {
				connection.closeConnection();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	public boolean getExternalAccess(){
		return externalAccess;
	}
	
	protected void createServerXMLRules(List<Element> list, boolean advanced){
		// Created lazily so that rule loading can run before create has filled the list from
		// properties.
		if (externalRules == null) externalRules = new ArrayList<String>();
		try {

			if (list != null){
				Element el = null;
				XPath xPath = null;
				Iterator<Element> i = list.iterator();
				while (i.hasNext()) {
					el = i.next();
					xPath = XPath.newInstance(a.a("")); 
					Element isServer = Element.class.cast(xPath.selectSingleNode(el));
					// Only elements whose selected flag parses to 2 become server rules. A missing
					// flag skips the element, and a non-numeric flag throws and ends the loop
					// through the catch below.
					if (isServer != null && Integer.parseInt(isServer.getTextTrim()) == 2){
						ruleManager.createFromXML(db, el);
						if (advanced){
							xPath  = XPath.newInstance(a.a("")); //CODE
							String code = ((Element)xPath.selectSingleNode(el)).getTextTrim();
							// Records the rule code as external only in advanced mode.
							externalRules.add(code);
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure is logged and swallowed, so rules after the failing element are not
			// loaded and the caller keeps going.
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}
	
	/**
	 * Here we manage control panel scripts.
	 * @param list
	 * @param advanced
	 * @throws Exception
	 */
	protected void createJSXMLRulesFromFileList(List<Element> list, boolean advanced) throws Exception{
		if (externalRules == null) externalRules = new ArrayList<String>();
		Element el = null;
		XPath xPath = null;
		if (list != null){
			Iterator<Element> i = list.iterator();
			List<Element> listExtract = new ArrayList<Element>();
			while (i.hasNext()) {
				el = i.next();
				xPath = XPath.newInstance(a.a(""));
				// Each outer element can hold several candidate nodes. Only those flagged 1 are
				// gathered as scripts.
				List<Element> elList = xPath.selectNodes(el);
				Iterator<Element> i2 = elList.iterator();
				while (i2.hasNext()) {
					Element el2 = i2.next();
					xPath  = XPath.newInstance(a.a(""));
					Element isScript = Element.class.cast(xPath.selectSingleNode(el2));
					if (isScript != null && Integer.parseInt(isScript.getTextTrim()) == 1){
						listExtract.add(el2);
						if (advanced){
							xPath  = XPath.newInstance(a.a("")); //CODE
							String code = ((Element)xPath.selectSingleNode(el2)).getTextTrim();
							externalRules.add(code);
						}
					}
				}				
			}
			// All scripts go to the JavaScript manager in one batch, and only when there is at
			// least one. Unlike the other loaders, parse errors here reach the caller.
			if (listExtract.size() > 0){
				jsManager.createFromXML(listExtract);
			}
		}
	}
	
	/**
	 * Load javascript for control panel.
	 * @param xml
	 * @param export
	 */
	protected void createJSXMLRulesFromFile(String xml, boolean export)throws Exception{
		if (externalRules == null) externalRules = new ArrayList<String>();
		try {
			Document doc = Functions.parseXML(xml, null, false);
			XPath xPath = XPath.newInstance(a.a(""));
			List<Element> list = xPath.selectNodes(doc);
			List<Element> listExtract = new ArrayList<Element>();
			if (list != null){
				Iterator<Element> i = list.iterator();
				Element el = null;
				while (i.hasNext()) {
					String code = null;
					el = i.next();
					xPath = XPath.newInstance(a.a(""));
					Element isScript = Element.class.cast(xPath.selectSingleNode(el));
					// Scripts flagged 1 are collected. In export mode the other elements are
					// recorded as external rule codes and are not given to the rule manager.
					if (isScript != null && Integer.parseInt(isScript.getTextTrim()) == 1){
						listExtract.add(el);
					} else if (export){
						xPath  = XPath.newInstance(a.a("")); //CODE
						code = ((Element)xPath.selectSingleNode(el)).getTextTrim();
						externalRules.add(code);
					}	
				}
				// Called even with an empty batch whenever the XPath query returned a list.
				jsManager.createFromXML(listExtract);
			}
		} catch (Exception e){
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}
	
	/**
	 * Create rules from file.
	 * @param file
	 * @param export
	 * @throws Exception
	 */
	protected void createXMLRules(File file, boolean export) throws Exception {
		// Passes the canonical path to the string form, which parses it as an XML source.
		createXMLRules(file.getCanonicalPath(), export);
	}
	
	
	
	/**
	 * Create rules from file.
	 * @param xml
	 * @param export
	 * @throws Exception
	 */
	protected void createXMLRules(String xml, boolean export) throws Exception {
		
		if (externalRules == null) externalRules = new ArrayList<String>();
		
		try {
			Document doc = Functions.parseXML(xml, null, false);

			XPath xPath = XPath.newInstance(a.a(""));
			List<Element> list = xPath.selectNodes(doc);
			if (list != null){
				Iterator<Element> i = list.iterator();
				Element el = null;
				while (i.hasNext()) {
					String code = null;
					el = i.next();
					// Every selected element becomes a rule, with no type flag checked. Export
					// mode also records each code as external.
					ruleManager.createFromXML(db, el);
					if (export){
						xPath  = XPath.newInstance(a.a("")); //CODE
						code = ((Element)xPath.selectSingleNode(el)).getTextTrim();
						externalRules.add(code);
					}
				}
			}
		} catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}
	
	/* Start procedures with data loaded from file. */
	
	/**
	 * Saves the images of the given elements to the images folder.
	 * @param list
	 */
	public void createImagesFromFile(List<Element> list){
		if (list != null){
			try {   
				Iterator<Element> i = list.iterator();
				Element el;
				while (i.hasNext()) {
					String code = null;
					el = i.next();
					// Each element's attribute names the image, and its text is Base64 content
					// written to the path WFRImage derives from the system code and that name. One
					// failure stops the remaining images and is logged.
					code = el.getAttribute(a.a("")).getValue();
					String fileName = WFRImage.getImagePath(this.code, code);
					Functions.saveBytesToFile(Functions.getFromBase64(el.getText()), WFRConfig.dir() + File.separatorChar + fileName);
				}
			}
			catch (Exception e) {
				logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
			}
		}
	}

	/**
	 * Marks the given form as external.
	 * @param form
	 */
	public synchronized void setFormAsExternal(WFRForm form){
		String encodedCode = a.a("");
		// Forms whose GUID equals this fixed value are never marked external.
		if (!form.getGuid().equals(encodedCode)){
			// Each remove drops one earlier entry, so marking a form again leaves its code and
			// GUID near the end of the list instead of adding extra copies.
			externalForms.remove(form.getCodeStr()); //If already external, remove it before adding again
			externalForms.remove(form.getGuid());
			externalForms.add(form.getCodeStr());
			externalForms.add(form.getGuid());
		} 
		
	}

	protected void createXMLForms(File file, boolean export) throws Exception {
		createXMLForms(file.getCanonicalPath(), export);
	}
	
	
	/**
	 * Create forms from V5 file elements.
	 * @param xml
	 * @param export
	 * @throws Exception
	 */
	protected void createXMLForms(String xml, boolean export) throws Exception{
		try {
			Document doc = Functions.parseXML(xml, null, false);
			XPath xPath = XPath.newInstance(a.a(""));
			WFRForm form = null;
			List<Element> list = xPath.selectNodes(doc);
			if (list != null){
				Iterator<Element> i = list.iterator();
				Element el = null;
				while (i.hasNext()) {
					el = i.next();
					// Form elements in the older layout use the three-argument constructor. The
					// list overload passes true for the newer layout.
					form = new WFRXMLForm(this, db, el);
					addForm(form);
					// addForm keeps an already loaded form with the same code, but the new object
					// is still marked external.
					if (export) setFormAsExternal(form);
				}
			}
		} catch (Exception e){
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}
	
	/**
	 * Create forms from V6 file elements.
	 * @param list
	 */
	protected void createXMLForms(List<Element> list, boolean export) throws Exception{
		if (list != null){
			Iterator<Element>  i = list.iterator();
			Element el = null;
			while (i.hasNext()) {
				el = i.next();
				WFRForm form = new WFRXMLForm(this, db, el, true);
				addForm(form);
				// Unlike the string overload, construction errors here reach the caller.
				if (export) setFormAsExternal(form);
			}
		}
	}
	
	/**
	 * Creates the access control forms.
	 */
	protected void createAccessForms() {
		try {
			XPath xPath = XPath.newInstance(a.a(""));
			// A definition file for the current database driver wins. Otherwise the generic file
			// is used.
			String path = WFRConfig.dir() + a.a("") + db.getDriverName() + a.a("");
			if (!new File(path).exists()) {
				path = WFRConfig.dir() + a.a("");
			}
			Document doc = Functions.parseXML(path, null, false);
			List<?> list = xPath.selectNodes(doc);
			for (int i = 0; i < list.size(); i++) {
				WFRForm accessForm = new WFRXMLForm(this, db, (Element) list.get(i));
				// Access-control forms are visible only to managers, get a fixed base language and
				// are flagged administrator-only before they are registered.
				accessForm.setOnlyManager(true);
				accessForm.setProperty(ComponentProperty.IDIOMA_BASE, a.a(""));
				accessForm.setProperty(ComponentProperty.SOMENTE_ADMINISTRADOR, "");
				addForm(accessForm);
			}
		} catch (Exception e) {
			// A missing or invalid definition file is logged, and the system loads without access
			// forms.
			logger.error("", code, e);
		}
	}
	
	public boolean formIsLoaded(String dbcode) throws Exception{
		// Codes and GUIDs are both accepted. Forms that loadForm would still fetch on demand
		// report false.
		return forms.containsKey(dbcode) || formsByGuid.containsKey(dbcode);
	}
	
	/**
	 * Reloads a form.
	 * @param code
	 * @param db
	 * @throws Exception
	 */
	public abstract void reloadForm(String code, DBConnection db) throws Exception;

	public long getDBVersion() {
		return dbVersion;
	}

	/**
	 * Creates the initial list of forms.
	 * @return
	 * @throws Exception
	 */
	protected abstract List<WFRForm> createFormList() throws Exception;
	/**
	 * Registers the given forms by code and GUID.
	 */
	private void createForms( List<WFRForm> list) throws Exception {
		// Unlike addForm, an entry with the same code or GUID is overwritten.
		Iterator<WFRForm> i = list.iterator();
		WFRForm f = null;
		while (i.hasNext()) {
			f = i.next();
			forms.put(f.getCodeStr(), f);
			formsByGuid.put(f.getGuid(), f);
		}
	}

	/**
	 * Loads the system data types.
	 * @throws Exception
	 */
	protected abstract List<WebrunProperties> createSystemDataTypes() throws Exception;
	protected abstract List<WFRMenu> createSystemMenus(DBConnection db) throws Exception;
	/**
	 * Loads the system data dictionary.
	 * @throws Exception
	 */
	protected abstract List<WebrunProperties> createSystemDataDictionary() throws Exception;
	protected abstract void createSystemProperties() throws Exception;
	
	/**
	 * Loads a form that is not loaded yet.
	 */
	protected abstract WFRForm loadForm(DBConnection db, String formCode) throws Exception;
	
	public abstract void updateSubconection(Integer code, String name, WFREFile file, Boolean reload) throws Exception;
	
	/**
	 * Hook executed before the system is created.
	 * @throws Exception
	 */
	protected void beforeCreate() throws Exception{
		
	}
	
	/**
	 * Hook executed after the system is created.
	 * @throws Exception
	 */
	protected void afterCreate() throws Exception{
		
	}
	
	/**
	 * Deletes images related to this system
	 * @throws Exception
	 */
	protected void deleteImages() throws Exception{
		// A missing images folder gives null, and nothing is deleted.
		File[] files = new File(WFRConfig.dir() + a.a("")).listFiles();
		// The variable is true when the code does not contain the marker. In that case only files
		// whose names also lack the marker are removed, so images of systems whose codes extend
		// this one with the marker are kept.
		boolean hasSeparator = code.indexOf(a.a("")) == -1;
		if (files != null){
			for (File f : files){
				if (f.getName().startsWith(a.a("") + code) && (!hasSeparator || (hasSeparator && f.getName().indexOf(a.a("")) == -1))){
					try {
						// Deletion failures are ignored. An image left behind is overwritten when
						// images are loaded again.
						f.delete();
					} catch (Exception e){}
				}
			}
		}
	}
	
	public boolean isLiveUpdateActivated(){
		return isLiveUpdateActivated;
	}
	
	@Override
	public abstract Map<String, List<WFRAction>> getAllActions();
	
	/**
	 * Return system actions of the given type, if any.
	 * 
	 * @param junction
	 * @return List<WFRAction>
	 */
	@Override
	public abstract List<WFRAction> getActions(String junction);

	/**
	 * Return the form by code or guid, loading it if needed.
	 * @param formCode
	 * @return
	 */
	public WFRForm getForm(String formCode, DBConnection db) throws Exception {
		// Lookup order is by code, then by GUID, then through loadForm, which may return null for
		// an unknown form.
		WFRForm form = forms.get(formCode);
		if (form == null) {
			form = formsByGuid.get(formCode);
		}
		if (form == null) {
			form = loadForm(db, formCode);
		}
		return form;
	}
	
	/**
	 * Returns the system's initial form.
	 */
	@Override
	public abstract WFRForm getForm(); 

	public WFRForm getFormByGuid(String guid){
		return formsByGuid.get(guid);
	}
	
	public Map<String, WFRForm> getForms() {
		return forms;
	}
	
	public Map<String, WFRForm> getFormsClone() {
		// The copy is shallow: the map is new but the form objects are shared.
		return (Map<String, WFRForm>)forms.clone();
	}	
	
	/**
	 * Whether the system is editable.
	 */
	public boolean isEditable() {
		return editable;
	}
	
	public boolean reportIsLoaded(String code) throws Exception{
		// A code counts as present if either map has it.
		boolean isloaded = reports.containsKey(code) || reportsByName.containsKey(code); 
		if (isloaded){
			Object obj = null;
			// Numeric codes are read from the code map and others from the name map, so a numeric
			// name found only in reportsByName returns false.
			if (Functions.isNumeric(code)){
				obj = reports.get(code);
			} else {
				obj = reportsByName.get(code);
			}
			// Menu report entries say whether their report has actually been built. Any other
			// non-null object counts as loaded.
			if (obj instanceof WFRMenuReport){
				return ((WFRMenuReport)obj).isLoaded();
			} else {
				return obj != null;
			}
		} else {
			return isloaded;
		}
	}
	/**
	 * Returns a report by code.
	 * @return
	 */
	public abstract WFRReport getReport(String code, DBConnection db) throws Exception;
	
	/**
	 * Force a report reload in this system
	 * @param code
	 * @throws Exception
	 */
	public abstract void reloadReport(String code) throws Exception ;
	
	public void addReport(WFRMenuReport menu) throws Exception{
		// Keyed by the DB code as a string, matching the numeric lookup in reportIsLoaded.
		reports.put(String.valueOf(menu.getDBCode()), menu);
	}

	/**
	 * Loads the data of a system from a user name and password.
	 * @param user
	 * @param pwd
	 * @param v6system
	 * @return
	 * @throws Exception
	 */
	public WFRData logon(String user, String pwd, String entity, boolean v6system, String sessionId, String remoteAddress) throws Exception{
		// Logs on with debugging off, output thrown away, and no request or interface. Session
		// attributes and the request-based password bypass are therefore skipped.
		return logon(user, pwd, entity, v6system, sessionId, remoteAddress, false, new PrintWriter(new StringWriter()), null, null);
	}
	
	public WFRData logon(String user, String pwd, String entity, boolean v6system, String sessionId, String remoteAddress, boolean debugMode, PrintWriter out, HttpServletRequest request, HTMLInterface htmlinterface) throws Exception{
		WFRData data  = null;
		ResultSet set = null;
		ResultSet rs4 = null;
		WFRData dataserial = null;
		boolean openedDB = false;
		try {
			
			// With database authentication, the user and password become the connection
			// credentials in a private copy of the system file. v6system is forced false, so the
			// password hash check further down never runs.
			if (isDbAuthentication()){
				data = new WFRData(this, htmlinterface, user, pwd, entity);
				v6system = false;
				WFREFile tempFile = new WFREFile(this.file.getLocalFile());
				tempFile.setParameter(config.get(database, a.a("")), user);
				tempFile.setParameter(config.get(database, a.a("")), pwd);
				
				// The copy is saved under the MD5 of its content, so logons with the same
				// credentials share one file instead of writing a new one each time.
				File monitoredFile = new File(Functions.temporaryFolder() + File.separatorChar + a.a("") + File.separatorChar + tempFile.caculateMemoryMD5() + a.a(""));
				if (!monitoredFile.exists()){
					tempFile.saveAs(monitoredFile);
				} else {
					tempFile = new WFREFile(monitoredFile);
				}
				
				data.setFile(tempFile);
			} else {
				data = new WFRData(this, htmlinterface, entity);
			}
			dataserial = data;
			// With this flag, serial checks and user lookups run on a separate data object. Its
			// connection is registered as a named sub-connection of the user's connection.
			if (Functions.stringToBoolean(getAdvancedProperty(a.a("")))){
				if (isDbAuthentication()){
					dataserial = new WFRData(this, htmlinterface, user, pwd);
					
					WFREFile tempFile2 = new WFREFile(this.file.getLocalFile());
					tempFile2.setParameter(config.get(database, a.a("")), user);
					tempFile2.setParameter(config.get(database, a.a("")), pwd);
					
					File monitoredFile2 = new File(Functions.temporaryFolder() + File.separatorChar + a.a("") + File.separatorChar + tempFile2.caculateMemoryMD5() + a.a(""));
					if (!monitoredFile2.exists()){
						tempFile2.saveAs(monitoredFile2);
					} else {
						tempFile2 = new WFREFile(monitoredFile2);
					}
					
					dataserial.setFile(tempFile2);
				} else {
					dataserial = new WFRData(this, htmlinterface);
				}
				
				data.connection().createSubconnection(a.a(""), dataserial.connection());
			}
			
			if (request != null) {
				// Makes the serial data available to setSerial while a serial form may be shown.
				// The attribute is removed right after the check.
				request.getSession().setAttribute("", dataserial);
			}
			checkSerial(dataserial, out, request, debugMode, htmlinterface);
			if (request != null) {
				request.getSession().removeAttribute("");
			}
			// From here on the serial data holds an open connection, so the catch block knows it
			// has to close it.
			openedDB = true;
			
			WFRAccessUser access = null;
			boolean acesso = true;
			// Authentication is skipped only when the requirement property and the user and
			// password all match fixed values. The default user is then assigned.
			if (!getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))
					|| !user.equals(a.a(""))
					|| !pwd.equals(a.a(""))){
				// Logins or passwords containing the control marker are rejected before any query
				// or rule runs.
				if (pwd.indexOf(a.a("")) != -1 || user.indexOf(a.a("")) != -1 ) { //Verify control characters
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_LOGON_INVALID_CHARACTERS);
				}
				if (user.length() == 0 || pwd.length() == 0){
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, pwd);
				}

				//If a logon rule is defined its return decides the user: a non numeric value is the login,
				//-1 denies access and -9 marks a root user.
				Variant vret = new Variant(-1L);
				boolean getdata = true;
				WFRRule rule = null;
				String ruleKey = null;
				List<WFRAction> logonActions = getActions(a.a(""));
				
				// Only the first logon action counts, and its parameter names the rule.
				if (logonActions != null && logonActions.size() > 0){
					WFRAction logonAction = logonActions.get(0);
					ruleKey = logonAction.getParam(a.a(""));
				}
				
				if (ruleKey != null){
					try {
						
						WFRRuleClient client = new WFRRuleClient(this, dataserial, out, request);
						WFRFormData formData = new WFRFormData();
						// getdata is set to false before the rule runs, so the rule's return value
						// decides what happens next.
						rule = ruleManager.getRuleClass(ruleKey, client, dataserial.connection(), formData, debugMode);
						getdata = false;
						dataserial.connection().startTransactionIfNecessary();
						// The rule runs in its own transaction with the user and password as
						// arguments. Compile errors are rolled back and rethrown.
						vret = rule.execute(VariantPool.get(user), VariantPool.get(pwd));
						dataserial.connection().commitTransaction();
					} catch (WFRCompileException e){
						logger.error("", code, a.a("") + ruleKey +  a.a(""), e);
						//If there is an error on transaction close it
						//in order to release table locks, but dont show message for user.
						try {
							if (dataserial != null){
								dataserial.connection().rollbackTransaction();
							}
						} catch (Exception sre){
							logger.error("", code, a.a("") + ruleKey + a.a(""), sre);
						}
						throw e;
					}
				}

				// A non-numeric result replaces the login with that text and forces the lookup
				// path without a password check. 0 also uses the lookup path but keeps the
				// password check.
				if (!Functions.isNumeric(vret.getString())){
					user  = vret.getString();
					v6system = false;
					getdata =  true;
				} else if (vret.getLong().longValue() == 0L){
					getdata =  true;
				}

				if (!getdata){
					//-1 Denied
					if (vret.getLong().longValue() == -1L){
						// With a rule, -1 denies access. Without a rule the initial -1 is never
						// reached here, because getdata is still true.
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, pwd, getDescription());
					}
					
					boolean root = false;
					if (vret.getLong().longValue() == -9L){
						root = true; //Super user -9
					}
					
					dataserial.connection().setSession(getRealCode(), user, user, sessionId, remoteAddress);
					// Any other numeric result is passed as the user's code, with -9 flagging a
					// root user.
					access = getAccess(entity, data).getUser(user, data.connection(), vret.getLong().intValue(), 'N', -1, new java.sql.Date(new java.util.Date().getTime()), root);
				} else {
					set = dataserial.connection().getResultSetParameterized2(
							a.a(""), 
							user);
					
					// When the exact login is not found and contains no marker, a second query
					// looks for a stored login ending in the marker plus the typed name. The first
					// such login replaces the typed one.
					if (!set.next()){
						if (user.contains(a.a(""))){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, pwd);
						}
						DBConnection.close(set);
						set = dataserial.connection().getResultSetParameterized2(
								a.a(""), 
								a.a("") + user);
						boolean found = false;
						while (set.next()){
							if (set.getString(a.a("")).endsWith(a.a("") +user)){
								user = set.getString(a.a(""));
								found = true;
								break;
							}
						}
						if (!found) throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, pwd);
					}

					// The password is checked only for v6 systems, and not when the request
					// carries this password as a transparently authenticated value.
					if (v6system && (request == null || !pwd.equals(request.getAttribute(a.a(""))))){ //Check transparent form authentication
						if (user.contains(a.a(""))){
							// A login containing the marker is split into domain and user name and
							// checked by a directory bind through JNDI. Any bind failure counts as
							// a wrong password.
							String domain =  user.split(a.a(""))[0];
				        	String username = user.split(a.a(""))[1];
				        	
				        	Hashtable<String,String> pro = new Hashtable<String,String>();
				        	pro.put(a.a(""), a.a(""));
				        	pro.put(a.a(""), username + a.a("") + domain);
				        	pro.put(a.a(""), pwd);
				        	pro.put(a.a(""), a.a(""));
				        	pro.put(a.a(""), a.a("") + domain + a.a("") + a.a("") + domain);
				        	
				        	try{
				        		DirContext ctx = new InitialDirContext(pro);
				        		ctx.close();
				        	} catch (Exception e){
				        		throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, pwd);
				        	} 
						} else {
							// Otherwise the MD5 of one stored column followed by the typed
							// password has to equal the stored hash column.
							String tempPassword = Functions.MD5AsString(set.getString(a.a("")) + pwd);
							if (!tempPassword.equals(set.getString(a.a("")))){
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, pwd);
							}
						}
					}
					
					//Second, lets get group information
					dataserial.connection().setSession(getRealCode(), user, user, sessionId, remoteAddress);
					access = getAccess(entity, dataserial).getUser(user, dataserial.connection());
					if (!access.isManagerOf(getCode())){ //Skipped when the user manages the system
						// Non-managers need a permission row for their group and this system. A
						// fixed column value in that row denies access, and another column tells
						// whether access from outside is allowed.
						rs4 = dataserial.connection().getResultSetParameterized(
								a.a(""), 
								set.getInt(a.a("")),
								getRealCode());
						if (!rs4.next()){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, pwd, getDescription());
						}
						if (!rs4.getString(a.a("")).equals("")){
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, pwd, getDescription());
						}
						acesso = rs4.getString(a.a("")).equals("");
					}
				}
				
				//Access check by the remote IP and the configured lists
				String ip = remoteAddress;
				boolean authorizedIP = true;
				List<String> unauthorizedIPList = WFRConfig.config().getList(a.a(""), a.a(""));
				Pattern pattern = null;
				Matcher matcher = null;
				// A full match against any pattern in the first list blocks the address. For
				// example, the pattern 10\..* blocks 10.1.2.3.
				for (int i = 0; i < unauthorizedIPList.size(); i++){
					pattern = Pattern.compile(unauthorizedIPList.get(i));
					matcher = pattern.matcher(ip);
					if (matcher.matches()){
						authorizedIP = false;
						break;
					}
				}
				
				if (authorizedIP){
					List<String> unauthorizedIPPList = WFRConfig.config().getList(a.a(""), a.a(""));
					// If the address was not blocked, an empty second list allows it. A non-empty
					// second list allows only addresses that fully match one of its patterns.
					authorizedIP = unauthorizedIPPList.size() <= 0;
					for (int i = 0; i < unauthorizedIPPList.size(); i++){
						pattern = Pattern.compile(unauthorizedIPPList.get(i));
						matcher = pattern.matcher(ip);
						if (matcher.matches()){
							authorizedIP = true;
							break;
						}
					}
				}
				
				if (!access.isManagerOf(getCode())){
					// Non-managers without any group are rejected. The address rules apply only to
					// them.
					if (access.getGroups().isEmpty()){
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_GROUP_NOT_ASSOCIATED, user, pwd);
					}
					// An address outside the allowed patterns is accepted only when the group
					// permits external access.
					if (!acesso && !authorizedIP) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_INTERNAL_ACCESS_ONLY, user, pwd);
					}
				
					// Addresses fully matching any pattern in this third list are blocked outright
					// for non-managers.
					List<String> unauthorizedIPData = WFRConfig.config().getList(a.a(""), a.a(""));
					boolean authorizedIPData = true;
					for (int i = 0; i < unauthorizedIPData.size(); i++){
						pattern = Pattern.compile(unauthorizedIPData.get(i));
						if (pattern.matcher(ip).matches()){
							authorizedIPData = false;
							break;
						}
					}
					
					if (!authorizedIPData){
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_BLOCKED_IP, user, pwd);
					}
				}
				
				access.checkAccessPeriodExpiredAtLogon();
				// Stores whether the address counted as authorized, so later checks can treat the
				// session as internal.
				access.setInternal(authorizedIP);
			} else {
				access =  WFRAccessUser.DEFAULT_USER;
			}
			// Both data objects carry the same access user. When they are one and the same object,
			// this is a single assignment.
			dataserial.setUser(access);
			data.setUser(access);
		} catch (Exception e) {
			// On failure the serial data is closed only after its connection was opened, and then
			// the exception is rethrown.
			if (dataserial != null && openedDB) dataserial.close();
			throw e;
		} finally {
			DBConnection.close(set);
			DBConnection.close(rs4);
			// A separate serial data object is closed after a successful logon as well, so only
			// the returned data stays open.
			if (dataserial != null && dataserial != data && openedDB )dataserial.close(null, false);
		}
		return data;
	}
	
	/**
	 * Get a connection for the form access data
	 * @return
	 * @throws Exception
	 */
	public DBConnection getFRConnection(DBConnection db) throws Exception {
		// A form-access sub-connection on the caller's connection wins. Without any named
		// connections in the file, the caller's connection is reused.
		if (db != null && db.existsSubconnection(a.a(""))){
			return db.getSubconnection(a.a(""));
		} else if ( (db != null && file.getConnections().size() <= 0)){
				return db;
		}
		DBConnection newConnection = getNewDBConnection();
		// Otherwise a new connection is marked temporary so that closeTempConnection will close
		// it.
		newConnection.setTempConnection(true);
		return newConnection;
	}

	public DBConnection getAccessConnection(DBConnection db) throws Exception{
		// Like getFRConnection, but the caller's connection is also reused when the global-access
		// flag is off.
		if (db != null && db.existsSubconnection(a.a(""))){
			return db.getSubconnection(a.a(""));
		} else if (db != null && (file.getConnections().size() <= 0 || !Functions.stringToBoolean(getAdvancedProperty(a.a(""))))){ 
			//Without sub connections or global access use the current connection
			return db;
		}
		
		DBConnection d = getNewDBConnection();
		d.setTempConnection(true);
		return d;
	}
	
	public String getSubConnectionsList(){
		return subConnectionsList;
	}
	
	public HTMLUpload getHtmlUpload()
	{
		return this.htmlUpload;
	}
	
	public String getInfoData(DBConnection db) throws Exception {
		String infoText = "";
		// Runs only when the info SQL is non-empty. The first column of the first row is wrapped
		// in fixed text, and query errors are logged and give an empty result.
		if (SQLInfoData.length() > 0){
			try{
				ResultSet rs = null;
				try {
					rs = db.getResultSet(SQLInfoData, 1);
					if (rs.next()){
						infoText = a.a("") + rs.getString(1) + a.a("");
					}
				} finally {
					DBConnection.close(rs);
				}
			} catch (Exception e){
				logger.error("", code, a.a(""), e);
			}
		}
		return infoText;
	}

	/**
	 * Whether the given SQL is signed.
	 */
	private boolean isSignatured(String row){
		// Signed values start with a three-character marker. Strings shorter than three characters
		// are never signed.
		return row.length() >= 3 && row.substring(0, 3).equals(a.a(""));
	}
	
	/* Start Data Dictionary Information */
	
	/**
	 * Reloads the data dictionary and the data types.
	 */
	public void loadDataDictonary() throws Exception{
		// Rebuilds both from the subclass sources. loadDefaults replaces the maps, so the old
		// definitions are dropped.
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
	}
	
	/**
	 * Creates the data types and the data dictionary defaults.
	 */
	public void loadDefaults(List<WebrunProperties> listTP, List<WebrunProperties> list) throws Exception{
		logger.info("", code, a.a(""));
		WebrunProperties row =  null;
    	// New maps are assigned before they are filled. A reader during the reload can therefore
    	// see partly filled maps.
    	defaults = new HashMap<String,WFRField>();
    	dataTypes = new HashMap<String,WFRDataType>();
    	dataTypesByName = new HashMap<String,WFRDataType>();
    	

    	Iterator<WebrunProperties> i2 = listTP.iterator();
    	while (i2.hasNext()){
    		row = i2.next();
    		WFRDataType temp = new WFRDataType(row.getInt(a.a("")), row.getString(a.a("")), row.getString(a.a("")), row.getString(a.a("")),this);
    		// Data types are keyed by their trimmed code. The name map uses the trimmed name, or
    		// an empty key when the name is null.
    		dataTypes.put(row.getString(a.a("")).trim(), temp);
    		dataTypesByName.put(row.getString(a.a(""))!=null?row.getString(a.a("")).trim():"", temp);
    	}
    	i2 = null;
    	
    	WFRField sfield = null;
    	WFRDataType dt = null;
    	
    	Iterator<WebrunProperties> i = list.iterator();
    	while (i.hasNext()){
    		row = i.next();
    		dt = null;
    		// A dictionary row without a type code, or with a code not in the data type map, gets
    		// a null data type.
    		if (row.getString(a.a(""))!= null){
    			 dt = dataTypes.get(row.getString(a.a("")).trim());
    		}
    		sfield = new WFRField(this, row.getString(a.a("")), row.getString(a.a("")), row.getString(a.a("")), row.getString(a.a("")), dt);	
    	    // Keys are table and field joined by a marker and upper-cased, so lookups in getField
    	    // work without regard to case.
    	    defaults.put((sfield.getTable().trim() + a.a("") + sfield.getField().trim()).toUpperCase(), sfield);
    	}
    	row = null;
    	sfield = null;
    	dt = null;
	}
	
	
	/**
	 * Collect the default field type of a field
	 * @param table
	 * @param field
	 * @return
	 */
	public WFRField getField(String table, String field, String type){
		
		String appendTo = "";
		// The part up to and including the separator is kept as a prefix on both lookup keys. The
		// rest is used as the field name.
		if (field != null && field.contains("")){
			int i = field.indexOf("");
			appendTo = field.substring(0,i + 1);
			field = field.substring(i + 1);
		}
		
		WFRField p = null;
		// The table-qualified entry is tried first, and the entry without a table is the fallback.
		if (table != null && table.length() > 0){ 
	    	p =  defaults.get((appendTo + table + a.a("") + field + a.a("") + type).toUpperCase());
			if (p != null) return p;
		}
		p =  defaults.get((appendTo + field + a.a("") + type).toUpperCase());
		return p;
	}
	
	public WFRField getField(String field, String type){
		return getField(null, field, type);
	}
	
	public WFRField getField(String field){
		// Expects the already joined key. It is only trimmed and upper-cased.
		return defaults.get(field.trim().toUpperCase());
	}
	
	public Map<String,WFRField> getAllFields(){
		return defaults;
	}
	
	public Map<String,WFRDataType> getAllDataTypes(){
		return dataTypes;
	}
	
	public Map<String,WFRDataType> getAllDataTypesByName(){
		return dataTypesByName;
	}
	
	/* End  Data Dictionary Information */
	
	/**
	 * Adds a form if it is not loaded yet.
	 * @param form
	 */
	public void addForm(WFRForm form){
		// The first form with a given code wins. A later form with that code does not update the
		// GUID map either.
		if (!forms.containsKey(form.getCodeStr())){
			forms.put(form.getCodeStr(), form);
			formsByGuid.put(form.getGuid(), form);
		}
	}
	
	/**
	 * Adds a form by its code.
	 * @param form
	 */
	public void addForm(WFRForm form, WFRMenuItem menuitem){
		// Keyed only by the numeric code and only in the code map. The menu item is not used.
		forms.put(String.valueOf(form.getCode()),form);
	}
	
	public WFRSkin getSkin(){
		return skin;
	}
	
	public List<WFRMenu> getMenus(){
		return menus;
	}

	/**
	 * Get main system picture.
	 * @return
	 */
	public  WFRImage getImage() {
		return image;
	}
	
	public WFRImage getIconImage() {
		return iconImage;
	}
	
	/* HTML - UI informations */
	
	/**
	 * Implementation property by system type in subclass.
	 * @param code
	 * @return
	 */
	@Override
	public abstract String getProperty(ComponentProperty code);
	
	/**
	 * Get advanced properties set by user.
	 * 
	 * @param code
	 * @return
	 */
	public String getAdvancedProperty(String code){
		// Absent properties give an empty string, which is why callers test length() before
		// parsing.
		if (advancedProperties.containsKey(code)){
			return advancedProperties.get(code);
		} else{
			return "";
		}
	}
	
	public String getAdvancedProperty(String code, String defaultReturn){
		if (advancedProperties.containsKey(code)){
			return advancedProperties.get(code);
		} else{
			return defaultReturn;
		}
	}
	
	/**
	 * Try to instantiate the correct class from file
	 * @param file
	 * @return
	 */
	public static WFRSystem getInstance(WFREFile file) throws Exception{
		return getInstance(file, false, false);
	}

	/**
	 * Try to instantiate the correct class from file considering first CommandLine
	 * @param file
	 * @return
	 */
	public static WFRSystem getInstance(WFREFile file,boolean forCommandLine, boolean reloading) throws Exception{
		try {
			// Command-line runs always use the database-backed system, whatever class files exist.
			if (forCommandLine){
				
				return new WFRDBSystem(file, reloading);
				
			}else {
				
				// Order of choice: a class in the runtime class loader, then a compiled class file
				// in the class folder, then a command-line system when the file flag is set. If
				// none applies, the database-backed system is used.
				if (WebrunClassLoader.classFileExists(a.a("") + file.getCode().toLowerCase()  + a.a("") + file.getRealCode().toUpperCase()  + a.a(""))) {
					Class cls = WebrunClassLoader.forName(a.a("") + file.getCode().toLowerCase()  + a.a("") + file.getRealCode().toUpperCase()  + a.a(""));
					Constructor constructor = cls.getConstructor(new Class[]{WFREFile.class});
					return (WFRSystem)constructor.newInstance(new Object[]{file});
				} else {
					File systemFile = new File(Functions.classFolder() + a.a("") + file.getCode().toLowerCase() + File.separatorChar 
							+ file.getRealCode().toUpperCase() + a.a(""));
					if (systemFile.exists()){
						Class cls = Class.forName(a.a("") + file.getCode().toLowerCase()  + a.a("") + file.getRealCode().toUpperCase()  + a.a(""));
						Constructor constructor = cls.getConstructor(new Class[]{WFREFile.class});
						return (WFRSystem)constructor.newInstance(new Object[]{file});
					} else if (Functions.stringToBoolean(file.getParameter(a.a("")))){
						return new CommandLineSystem(file);
					}
				}
			
			}
			
			return new WFRDBSystem(file, reloading);
		} catch (Exception e){
			// Constructor failures arrive wrapped, so the cause is rethrown to report the real
			// error. Causes that are not Exceptions keep the wrapper.
			if (e instanceof InvocationTargetException){
				if (e.getCause() != null && e.getCause() instanceof Exception){
					throw ((Exception)e.getCause());
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}
	
	
	public String getCode(){
		return code;
	}
	
	public String getRealCode(){
		return realCode;
	}
	
	public WFREFile getFile(){
		return file;
	}
	

	/**
	 * Flags filled in by create from advanced properties. They stay false until then.
	 */
	public class SystemAdvancedProperties {
		
		/**
		 * Disable shortcuts
		 */
		public boolean disableShortcuts = false;
		public boolean callOnClickOnFormEnter = false;
	}
	
	/**
	 * A non-static inner class that reads the outer system's advanced properties once, in its
	 * constructor. create builds it only after the property map exists.
	 */
	public class SystemSecurityProperties {
		private List<String> uploadAllowedFolders;
		private boolean formRemoveDBName;
		private boolean formValidateNavigatorAction;
		private boolean permissionRemoveInvisibleFields;
		private List<String> uploadBlockedExtensions;
		
		SystemSecurityProperties() {
			permissionRemoveInvisibleFields = Functions.stringToBoolean(WFRSystem.this.getAdvancedProperty(a.a("")));
			formRemoveDBName = Functions.stringToBoolean(WFRSystem.this.getAdvancedProperty(a.a("")));
			formValidateNavigatorAction = Functions.stringToBoolean(WFRSystem.this.getAdvancedProperty(a.a("")));
			String allowedFolders = WFRSystem.this.getAdvancedProperty(a.a("")).trim();
			// An empty value or a fixed marker gives an empty list, which uploadFolderAllowed
			// treats as no restriction.
			if (allowedFolders.length() > 0 && !allowedFolders.equals(a.a(""))) {
				uploadAllowedFolders = Arrays.asList(allowedFolders.split(a.a("")));
			} else {
				uploadAllowedFolders = Collections.emptyList();
			}
			String blockedExtensions = WFRSystem.this.getAdvancedProperty(a.a("")).trim();
			// A non-empty property is split into a list. An empty one gives no blocked extensions
			// if it equals the fixed value, and otherwise the default twelve-entry list.
			if (blockedExtensions.length() > 0) {
				uploadBlockedExtensions = Arrays.asList(blockedExtensions.split(a.a("")));
			} else if (blockedExtensions.equals(a.a(""))) {
				uploadBlockedExtensions = Collections.emptyList();
			} else {
				uploadBlockedExtensions = Arrays.asList(new String[]{a.a(""), a.a(""), a.a(""), a.a(""),
						a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")});
			}
		}
		
		public boolean formRemoveDBName() {
			return formRemoveDBName;
		}
		
		public boolean formValidateNavigatorAction() {
			return formValidateNavigatorAction;
		}
		
		public boolean permissionRemoveInvisibleFields() {
			return permissionRemoveInvisibleFields;
		}
		
		public boolean uploadFolderAllowed(String folder) {
			// Folder and extension limits apply only under security version 1. Other versions
			// allow everything.
			if (!WFRSystem.this.isSecurityVersion1()) {
				return true;
			}
			if (uploadAllowedFolders.isEmpty()) {
				return true;
			}
			Iterator<String> i = uploadAllowedFolders.iterator();
			while (i.hasNext()) {
				// Both paths are made absolute, normalized and lower-cased before a prefix match.
				// Any folder below an allowed one is accepted.
				String allowed = Functions.getAbsoluteFolder(i.next()).replace(a.a(""), "")
						.replace(a.a(""), a.a("")).toLowerCase();
				String target = Functions.getAbsoluteFolder(folder).replace(a.a(""), "").replace(a.a(""), a.a(""))
						.toLowerCase();
				if (target.startsWith(allowed)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean uploadExtensionBlocked(String extension) {
			if (!WFRSystem.this.isSecurityVersion1()) {
				return false;
			}
			if (uploadBlockedExtensions.isEmpty()) {
				return false;
			}
			Iterator<String> i = uploadBlockedExtensions.iterator();
			while (i.hasNext()) {
				// Compared without regard to case, so "EXE" and "exe" are treated alike.
				if (i.next().equalsIgnoreCase(extension)) {
					return true;
				}
			}
			return false;
		}
		
		public void uploadValidateExtension(File uploaded) throws Exception {
			// The extension is taken from the absolute path with a regular expression.
			String extension = uploaded.getAbsolutePath().replaceFirst(a.a(""), "");
			if (uploadExtensionBlocked(extension)) {
				// A blocked file is deleted before the exception, so a rejected upload does not
				// stay on disk.
				uploaded.delete();
				throw new Exception(a.a("") + extension.toUpperCase() + a.a(""));
			}
		}
	}
	
	@Override
	public String toString(){
		// Returns the system code, which is null before create runs.
		return code;
	}	
	
	public static boolean isStandardType() {
		return "".equals(WFRSystem.STANDARD);
	}

	public static boolean isProfessionalType() {
		return "".equals(WFRSystem.PROFESSIONAL);
	}
	
	public static boolean isExtremeType() {
		return "".equals(WFRSystem.EXTREME);
	}

	public static boolean isEnterpriseType() {
		return "".equals(WFRSystem.ENTERPRISE);
	}

	public boolean isLegacy() {
		// An explicit advanced property decides. Otherwise a system without a valid passport
		// counts as legacy.
		if (getAdvancedProperty(a.a("")).length() > 0){
			return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}
		return !freePassport;
	}
	
	public boolean getFreePassport(){
		return freePassport;
	}
	
	public String getFolderSettingsCode(){
		return code + a.a("");
	}
	
	public boolean isAuthControlEnabled() {
		// Default authentication can still be turned off by an advanced property.
		return defaultAuthentication && !Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}
	
	public boolean isAuthChangePasswordEnabled() {
		return canChangePassword;
	}
	
	public boolean isDbAuthentication() {
		return dbAuthentication;
	}
	
	public void setDbAuthentication(boolean dbAuthentication) {
		this.dbAuthentication = dbAuthentication;
	}
	
	public boolean isReloadFunctionEnabled() {
		// Reload is offered only to reloadable systems without named connections.
		return isReloadable() && file.getConnections().size() == 0;
	}
	
	public boolean getFileTableExists() {
		return fileTableExists;
	}
	
	public String getSecurityVersion() {
		return securityVersion;
	}
	
	public boolean isSecurityVersion1() {
		return "".equals(securityVersion);
	}
	
	public boolean isUploadAllowedOnExternalForm() {
		return uploadAllowedOnExternalForm;
	}
	
	public boolean useGroupsDefaultPermission() {
		return useGroupsDefaultPermission;
	}
	
	public boolean multiplyUsingHighPrecisionValue() {
		return multiplyUsingHighPrecisionValue;
	}
	
	public boolean hasEmbeddedReports() {
		return hasEmbeddedReports;
	}
	
	public WFRForm getSerialForm() {
		return serialForm;
	}
	
	public WFRDigitalCapture getDigitalCapture() {
		return cap;
	}
	
	public FlowMethodsManager getFlowMethodsManager() {
		return flowMethodsManager;
	}
	
	public ApplicationResources getApplicationResources() {
		return applicationResources;
	}
	
	public Resources getResources() {
		return Resources.getThreadResources();
	}
	
	public String getSQLEntityData() {
		return SQLEntityData;
	}
	
	public String getSQLLimitDate() {
		return SQLLimitDate;
	}
	
	public String getSQLInfoData() {
		return SQLInfoData;
	}
	
	public String getDescription() {
		// The description is translated through the system's resources on every call.
		return Functions.translate(description, (String) null, applicationResources);
	}
	
	public String getConfig(String key) {
		return config.get(database, key);
	}
	
	public int getGuidCode(String guid) {
		// Equal GUIDs always give equal codes. Different GUIDs can share one.
		return Math.abs(guid.hashCode());
	}
	
	public void endReload() {
		// Only clears the flag. It does not reload anything.
		reloading = false;
	}
	
	public boolean isForCodeGeneration() {
		return forCodeGeneration;
	}
	
	public void setForCodeGeneration(boolean forCodeGeneration) {
		this.forCodeGeneration = forCodeGeneration;
	}
	
	/**
	 * Closes the connection pools and stops the flow jobs.
	 */
	public void close() {
		// Looks at up to ten numbered sub-connection properties. Each non-empty one is resolved to
		// its settings file or inline content to find the name its pool was registered under.
		for (int i = 1; i <= 10; i++) {
			ComponentProperty property = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
			if (property != null && getProperty(property).length() > 0) {
				try {
					String name = getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a("")));
					File settingsFile = new File(WFRConfig.configDir() + a.a("") + getFolderSettingsCode() + a.a(""), name + a.a(""));
					WFREFile connectionFile;
					if (settingsFile.exists()) {
						logger.info("", getCode(), a.a("") + settingsFile.getAbsoluteFile());
						connectionFile = new WFREFile(settingsFile);
					} else {
						StringBuilder content = new StringBuilder(getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a(""))));
						connectionFile = new WFREFile(content);
						connectionFile.setName(name);
					}
					if (poolProperties != null) {
						// Sub-connection pools are keyed by the main pool id plus the connection
						// name, and are closed only if the main pool properties were ever built.
						DBPool.close(poolProperties.id + connectionFile.getName());
					}
				} catch (Exception e) {
					logger.error("", getCode(), e);
				}
			}
		}
		try {
			// Errors while closing the main pool are ignored so that job shutdown still runs.
			DBPool.close(poolProperties);
		} catch (Exception e) {}
		if (flowJob != null) {
			flowJob.killAll();
		}
		// A cancelled Timer cannot take new tasks, so this instance cannot schedule jobs again
		// after close.
		FLOW_JOB_CONTROLLER_TIMER.cancel();
		closed = true;
	}
	
	public void checkAPIVersion() throws Exception {
		// Nothing is checked when the system declares no required API version.
		if (getProperty(ComponentProperty.CURRENT_API_VERSION).trim().length() > 0) {
			checkAPIVersion(API_VERSION, getProperty(ComponentProperty.CURRENT_API_VERSION));
		}
	}
	
	public void checkAPIVersion(String[] apiVersions, String requiredVersion) throws Exception {
		// Every supported version string must satisfy the requirement. An empty list accepts
		// everything.
		if (apiVersions != null && apiVersions.length > 0) {
			for (String apiVersion : apiVersions) {
				checkAPIVersion(apiVersion, requiredVersion);
			}
		}
	}
	
	public void checkAPIVersion(String apiVersion, String requiredVersion) throws Exception {
		if (apiVersion != null && apiVersion.trim().length() > 0 && requiredVersion != null && requiredVersion.trim().length() > 0) {
			// Parts are compared as integers from left to right, only as far as both versions go.
			// Against 2.5.1, a requirement of 2.6 fails at the second part, while 2.4.9 passes
			// because 4 < 5 ends the loop. Non-numeric parts throw NumberFormatException.
			String[] apiParts = apiVersion.split(a.a(""));
			String[] requiredParts = requiredVersion.trim().split(a.a(""));
			for (int i = 0; i < apiParts.length && i < requiredParts.length; i++) {
				int available = Integer.parseInt(apiParts[i].trim());
				int required = Integer.parseInt(requiredParts[i].trim());
				if (required > available) {
					throw new WFRException(ExceptionMessage.ERROR_INCOMPATIBLE_API_VERSION, requiredVersion, apiVersion);
				}
				if (required < available) {
					break;
				}
			}
		}
	}

	/**
	 * Creates the system from a file.
	 * 
	 * @param file
	 * @throws Exception
	 */
	protected void create(WFREFile file) throws Exception {
		// The single-argument form always resets the form maps.
		create(file, true);
	}
	
	/**
	 * Create an instance of a system from a file.
	 * 
	 * @param file
	 * @param reloading
	 * @throws Exception
	 */
	protected void create(WFREFile file, boolean reloading) throws Exception {
		// The hook runs before any field is set, so it cannot use the file or code.
		this.beforeCreate();
		this.file = file;
		this.code = file.getCode();
		// The short code is the first three characters of the full code. Codes shorter than three
		// characters throw here.
		this.realCode = code.substring(0,3);
		dbAuthentication = Functions.stringToBoolean(file.getParameter(a.a("")));
		
		// Only a reloading create replaces the form maps. Otherwise the existing maps are kept,
		// and are null if none exist yet.
		if (reloading) {
			forms = new HashMap<String, WFRForm>();
			formsByGuid = new HashMap<String, WFRForm>();
		}
		
		editable = WFRConfig.config().getList(a.a(""), a.a("")).contains(realCode);
		
		//Create DOTNET directory if not exists
		if (Functions.isDotNetPlatform()){
			new File(WFRConfig.dir() + File.separator + a.a("")).mkdir();
		}
		
		// Old images are removed before loading so that the image loader writes a fresh set.
		deleteImages();
		// Must run before the property steps below, because createSystemProperties and the
		// component properties need the open connection.
		createConnection(); //Here database will be opened in order to initialize system
		String advanced = Functions.mapToString(WFRConfig.config().getMapStringItems(a.a("")), "", "\n").trim();
		String advanced2 = getProperty(ComponentProperty.AVANCADO).trim();
		if (advanced.length() > 0){
			if (advanced2.length() > 0){
				advanced2 = "" + advanced2;
			}
			advanced2 =advanced + advanced2; //Global properties come first
		}
		// The advanced property map is built from global and system text. Everything below that
		// reads advanced properties depends on it.
		advancedProperties = Functions.stringToMap(advanced2, "\n", "");
		// Has to follow the property map, because the constructor reads its values only once.
		securityProperties = new SystemSecurityProperties();
		useGroupsDefaultPermission = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
		htmlUpload = new HTMLUpload(this);
		
		securityVersion = getAdvancedProperty(a.a(""), ""); 
	
		systemAdvancedProperties.disableShortcuts = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		
		systemAdvancedProperties.callOnClickOnFormEnter = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		
		importAllJSScripts =  Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
		dynamicallyImportJSRule = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		// The dictionary and data types are loaded before the translation resources and flow
		// managers, which may look up fields.
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
		applicationResources = new ApplicationResources(this, db);

		applicationResources.generateTranslationsFile();
		if (Functions.isDotNetPlatform()){
			flowMethodsManager = new DotNetFlowMethodsManager(this);
		} else {
			flowMethodsManager = new FlowMethodsManager(this);
		}
		// Flow functions are bound to the main connection and compiled for both Java and
		// JavaScript before any rule manager exists.
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.compileJavascriptFunctions();
		flowMethodsManager.removeFromSession();
		
		jsManager = new WFRRuleJSSystemManager(this);
		setMakerFlowComponents(new MakerFlowComponents(this));
		getMakerFlowComponents().process();
	
		// Only the database-backed system processes its JavaScript rules at this point.
		if (this instanceof WFRDBSystem) {
			jsManager.processRules(db);
		}
		
		ruleManager = new WFRRuleManager(this);
		
		// External lists come from newline-separated component properties. The loops near the end
		// add resolved codes to them.
		externalForms = Functions.stringToList(getProperty(ComponentProperty.FORMULARIOS_EXTERNOS), "\n");
		externalReports = Functions.stringToList(getProperty(ComponentProperty.RELATORIOS_EXTERNOS), "\n");
		externalRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_EXTERNOS), "\n");
		webServicesRules = Functions.stringToList(getProperty(ComponentProperty.WEB_SERVICES), "\n");
		webRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_WEB), "\n");

		// Loads descriptions, images, passport, entity data, forms and menus. An invalid passport
		// throws here and aborts the create.
		loadSystem(properties);
		
		fileTableExists = Functions.tableExists(a.a(""), db);
	
		// Default authentication applies when there are no custom logon actions and the
		// requirement property does not match the fixed value.
		defaultAuthentication = (getActions(a.a("")) == null || getActions(a.a("")).size() == 0) &&
				!getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""));
		
		canChangePassword = defaultAuthentication || (getActions(a.a("")) != null && getActions(a.a("")).size() > 0); 
		
		boolean useLocalAccess = isAuthControlEnabled();
		// Local access forms are created only when authentication control is on and there is still
		// no logon action.
		if (useLocalAccess){
			List<WFRAction> actionList = getActions(a.a(""));
			useLocalAccess = actionList == null || actionList.size() == 0;
		}
		
		if (useLocalAccess) createAccessForms();
		
		// The default access entry is keyed by a fixed name, which getAccess uses when no request
		// data names a connection.
		access.put(a.a(""), new WFRAccess(this,db));
		
		skin = new WFRSkin(this, getAccess());

		String AUTO_FLOW_SCHEDULER_USER = WFRConfig.config().get(a.a(""), a.a(""));
		if (AUTO_FLOW_SCHEDULER_USER.trim().length() == 0) AUTO_FLOW_SCHEDULER_USER = "";
		
		// Jobs need the scheduler flag and three tables. The controller task then runs at once and
		// every 60000 ms, that is every minute.
		isJobActivated =  Functions.stringToBoolean(AUTO_FLOW_SCHEDULER_USER) && Functions.tableExists(a.a(""), db) && Functions.tableExists(a.a(""), db) && 
					Functions.tableExists(a.a(""), db);

		if (isJobActivated)
		{
			FLOW_JOB_CONTROLLER_TIMER.scheduleAtFixedRate(new FlowJobTaskController(this), 0L, 60000L);
			logger.info("", code, a.a(""));
		}else{
			logger.info("", code, a.a(""));
		}
		
		String LIVE_UPDATE = getAdvancedProperty(a.a(""));
		isLiveUpdateActivated = LIVE_UPDATE.length() > 0;
		
		String serialCode = getProperty(ComponentProperty.FORMULARIO_DO_SERIAL);
		// The serial form is loaded now and marked external, so it can be opened before a user
		// logs on.
		if (serialCode.length() > 0 && !serialCode.equals("")){
			serialForm = getForm(serialCode, db);
			setFormAsExternal(serialForm);
		}
		
		logger.debug(a.a(""));

		//Invoked after the initialization of db and forms
		WEBSERVICE_EXPORTER.export(this, db);
		
		
		// The count is read before the loop, so the codes it appends are not visited again. Forms
		// that fail to load are skipped without a log entry.
		int externalFormsCount = externalForms.size();
		for (int i = 0; i < externalFormsCount; i++){
			try {	
				WFRForm tempForm = getForm(externalForms.get(i), db);
				externalForms.add(tempForm.getCodeStr());
			} catch (Exception e){}
		}
		
		externalFormsCount = externalReports.size();
		for (int i = 0; i < externalFormsCount; i++){
			String reportCode = externalReports.get(i);
			// Reloadable systems resolve report codes through the database. Others read a code map
			// from the reports file, where an unknown code appends null.
			if (isReloadable()){
				ResultSet set = null;
				try {
					set = db.getResultSetParameterized(
							a.a(""), 
							realCode,
							reportCode);
					if (set.next()){
						externalReports.add(set.getString(a.a("")));
					}
				} finally {
					DBConnection.close(set);
				}
			} else {
				String reportsPath = WFRConfig.dir() + File.separator + a.a("") + File.separator + a.a("") + getCode().toLowerCase() + File.separator + a.a("");
				Map<String, String> map = Functions.stringToMap(Functions.getFileContent(reportsPath).toString(), "\n", "");
				String value = map.get(reportCode);
				externalReports.add(value);
			}
		}
		
		boolean AUTO_DEPLOY = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
        // Auto-deploy never runs for non-reloadable systems or in code-generation mode.
        if (AUTO_DEPLOY && isReloadable() && !isForCodeGeneration()){
			new AutoDeploy(this).process();
        }
        
		boolean USE_JAVASCRIPT_JAVA_FORCE_COMPILATION = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
		if (USE_JAVASCRIPT_JAVA_FORCE_COMPILATION && isReloadable()){ 
			logger.debug("", code, a.a(""));
			// Deleting the compiled archive makes compile rebuild the flow components from
			// scratch.
			File zip_file = new File(WFRConfig.dir() + a.a("") + getCode() + a.a("") + "" + a.a(""));
			zip_file.delete();
			getMakerFlowComponents().compile();
			logger.debug("", code, a.a(""));
		}
		
		String REPORT_WFR_EMBEDDED = WFRConfig.dir() + File.separator +  a.a("") + File.separator + a.a("") + getRealCode().toLowerCase();
		hasEmbeddedReports = new File(REPORT_WFR_EMBEDDED).exists();

		multiplyUsingHighPrecisionValue = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		
		// Preloading applies only to reloadable systems. Rules built while a debug or profile
		// session is active in the current request are tagged with that session id.
		boolean preloadRules = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		if (isReloadable() && preloadRules) {
			ResultSet rule_set = null;
			try {			
				rule_set = db.getResultSet(a.a(""));
				while (rule_set.next()) {
					String formCode = "";
					boolean debugActive = false;
					boolean runProfiling = false; 
					HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
					
					if (request != null) {
						DebugManager debugManager = DebugManager.getDebugManager( request.getSession().getId(), this );
						ProfileManager profileManager =  ProfileManager.getProfileManager(this, request.getSession().getId());

						
						if (debugManager.isActive()) {
							debugActive = true;
							formCode = a.a("") + debugManager.getSessionID();
						}else if(profileManager.isActive()){
							runProfiling = true;
							formCode =  a.a("") + profileManager.getSessionID();
						}
					}
						
					try {
						// A rule that fails to build is skipped. Errors in the query itself are
						// printed and end the preload.
						ruleManager.create(db, rule_set.getString(a.a("")), formCode, true, true, debugActive, runProfiling, true);
					} catch (Exception e2){}
				}
			} catch (Exception e){
				e.printStackTrace();
			}	finally {
				DBConnection.close(rule_set);
			}
		}
		
		manageUploadOnExternalForms();
		
		afterCreate();
		
		// The main connection is closed once loading is done. Later database work opens new
		// connections from its settings.
		db.closeConnection();
	}
	
	/**
	 * Opens the main connection and its sub connections.
	 */
	private void createConnection() throws Exception {
		// The main connection is created from the system file itself.
		db = DBConnection.createConnection(file);
		db.setSaveMetadataCache(isForCodeGeneration());
		db.setUseMetadataCache(!isReloadable());
		// In code-generation mode the cache folder is emptied and the metadata cache is written
		// there. Otherwise the cache in the class folder is read, and only by non-reloadable
		// systems.
		if (isForCodeGeneration()) {
			String cacheFolder = WFRConfig.dir() + File.separatorChar + a.a("") + file.getCode().toLowerCase();
			Functions.cleanPath(new File(cacheFolder));
			db.setMetadataCacheFolder(cacheFolder);
		} else {
			db.setMetadataCacheFolder(Functions.classFolder() + File.separatorChar + a.a("")
					+ file.getCode().toLowerCase() + File.separatorChar + a.a(""));
		}
		// Properties have to be loaded before sub-connections are created, because the
		// sub-connection settings come from them.
		createSystemProperties();
		db.createSubconnections(this);
		// The sub-connection list is saved to a file named after the system code. Its result is
		// kept for getSubConnectionsList.
		subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + getCode() + a.a(""));
		subConnectionsName = new ArrayList<>(db.getSubConnections().keySet());
		config = WFRConfig.database();
		database = DBConnection.convert(file).getDBType();
		String captureServer = WFRConfig.config().get(a.a(""), a.a(""));
		String capturePort = WFRConfig.config().get(a.a(""), a.a(""));
		// The capture server defaults to the database server. The port stays 9192 when the
		// configured value is missing or not a number.
		String server = captureServer.length() > 0 ? captureServer : db.getServer().trim();
		Integer port = 9192;
		try {
			port = new Integer(capturePort);
		} catch (Exception e) {}
		cap = new WFRDigitalCapture(server, port);
		metadata = db.getMetaData();
	}
	
	/**
	 * Loads the system properties and validates its passport.
	 */
	protected void loadSystem(WebrunProperties props) throws Exception {
		try {
			// A missing or unparsable version leaves dbVersion at its default of 1000000000000,
			// which is below the permission-support constants.
			if (props.getString(a.a("")) != null) {
				dbVersion = Functions.convertVersion(props.getString(a.a("")));
			}
		} catch (Exception e) {}
		logger.info("", code, a.a("") + props.getString(a.a("")) + a.a(""));
		description = props.getString(a.a(""));
		resume = props.getString(a.a(""));
		image = new WFRImage(this, db, props.getInt(a.a("")));
		iconImage = new WFRImage(this, db, props.getInt(a.a("")));
		SQLLimitDate = props.getString(a.a(""));
		SQLEntityData = props.getString(a.a(""));
		SQLInfoData = "";
		// The default is replaced by the value read with the extra flag, so the info SQL comes
		// straight from the properties.
		SQLInfoData = props.getString(a.a(""), true);
		check = props.getString(a.a(""));
		boolean checkRequired = true;
		if ("".equals("")) {
			// A 24-character key is valid when its character sum equals a computed passport sum,
			// tried for more than one version name. A 25-character key marks a system without a
			// passport that still needs no passport match.
			if (check.length() == 24) {
				freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				if (!freePassport) {
					freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				}
			} else if (check.length() == 25) {
				freePassport = false;
				checkRequired = false;
			}
		} else if ("".equals("")) {
			if (check.length() == 24) {
				freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				if (!freePassport) {
					freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				}
				if (!freePassport) {
					freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				}
				if (!freePassport) {
					freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
				}
			} else if (check.length() == 25) {
				freePassport = false;
				checkRequired = false;
			}
		} else if ("".equals("")) {
			freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
			if (!freePassport) {
				freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
			}
		} else if ("".equals("")) {
			freePassport = passportCalculate("", realCode, description, resume) == extractPassword(check);
		}
		// In the length-checking branches, any other key length leaves the passport unmatched and
		// still required, so the system is rejected as an invalid version.
		if (!freePassport && checkRequired) {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "");
		}
		// Systems without a passport need entity and expiry SQL of a usable length, decoded as in
		// checkSerial when both are signed.
		if (!freePassport) {
			if (SQLEntityData == null || SQLEntityData.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
			}
			if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
			}
			if (isSignatured(SQLEntityData) && isSignatured(SQLLimitDate)) {
				SQLEntityData = Functions.xorDecrypt(Base64Decoder.decode(SQLEntityData.substring(3)));
				SQLLimitDate = Functions.xorDecrypt(Base64Decoder.decode(SQLLimitDate.substring(3)));
			}
			ResultSet set = null;
			try {
				set = db.getResultSet(SQLEntityData);
				if (set.next()) {
					// The entity name and its column come from the first row. The table comes from
					// parsing the SQL, so setSerial can update it.
					entityName = set.getString(1);
					entityField = set.getMetaData().getColumnName(1);
				}
				entityTable = WFRData.getMainTable(SQLEntityData);
			} finally {
				DBConnection.close(set);
			}
		}
		// Forms and menus are loaded only after the passport check has passed.
		createForms(createFormList());
		menus = createSystemMenus(db);
		logger.info("", code, a.a("") + props.getString(a.a("")) + a.a(""));
	}
	
	
	public MakerFlowComponents getMakerFlowComponents() {
		return makerFlowComponents;
	}

	public void setMakerFlowComponents(MakerFlowComponents makerFlowComponents) {
		this.makerFlowComponents = makerFlowComponents;
	}

	/**
	 * JS and rule managers.
	 */	
	public WFRRuleJSSystemManager getJSManager(){
		return jsManager;
	}
	public WFRRuleManager getRuleManager(){
		return ruleManager;
	}
	
	/**
	 * Checks if the given rule is a web flow.
	 * @param sServiceCode rule code
	 * @return if the rule is a web flow
	 */
	public boolean ruleTypeIsWebFlow(String sServiceCode) {
		boolean bResult = false;
		if (sServiceCode != null && sServiceCode.trim().length() > 0) {
			// A rule counts as a web flow when it is listed in the web flows property or when
			// either of two prefixed advanced properties for its code is true.
			bResult = webRules.contains(sServiceCode);
			if (!bResult) {
				bResult = Functions.stringToBoolean(advancedProperties.get(a.a("") + sServiceCode));
			}
			if (!bResult) {
				bResult = Functions.stringToBoolean(advancedProperties.get(a.a("") + sServiceCode));
			}
		}
		return bResult;
	}
	
	public boolean importAllJSScripts() {
		return this.importAllJSScripts;
	}
	
	public boolean isDynamicallyImportJSRule(){
		return this.dynamicallyImportJSRule;
	}
	
	public DBMetadata getMetadata() {
		return metadata;
	}
	
	/**
	 * Reloads menus using the given connection.
	 * @param db
	 * @throws Exception
	 */
	public synchronized void reloadMenus(DBConnection db) throws Exception{
		logger.info("", code, a.a(""));
		// Replaces the main connection reference as well, so later calls that use db work on the
		// given connection.
		this.db = db;
		menus = createSystemMenus(db);
	}
	
	public void redoAccess(DBConnection connection) throws Exception {
		logger.info("", code, a.a(""));
		newAccess(connection);
		// The skin depends on access, so it is rebuilt after the access entry is replaced.
		skin = new WFRSkin(this, getAccess());
	}
	
	private void newAccess(DBConnection connection) throws Exception {
		WFRData data = null;
		String connectionName = a.a("");
		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			HTMLInterface htmlInterface;
			// The access entry replaced is the one for the current request's data connection.
			// Without a request it is the default entry.
			if (request != null && (htmlInterface = (HTMLInterface) request.getAttribute(a.a(""))) != null
					&& htmlInterface.getData() != null) {
				data = htmlInterface.getData();
				connectionName = data.getDataConnection();
			}
		} catch (Exception e) {
			logger.error(e);
		}
		access.put(connectionName, new WFRAccess(this, connection));
	}
	
	public WFRAccess getAccess() {
		try {
			String connectionName = a.a("");
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			HTMLInterface htmlInterface;
			// With request data, the access for that data connection is returned and created if
			// needed. Otherwise, or after a logged error, the default entry is returned.
			if (request != null && (htmlInterface = (HTMLInterface) request.getAttribute(a.a(""))) != null
					&& htmlInterface.getData() != null) {
				WFRData data = htmlInterface.getData();
				connectionName = data.getDataConnection();
				return getAccess(connectionName, data);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return access.get(a.a(""));
	}
	
	private WFRAccess getAccess(String connectionName, WFRData data) throws Exception {
		// A null or blank name falls back to the default key.
		if (connectionName == null || connectionName.trim().length() == 0) {
			connectionName = a.a("");
		}
		// Checked again inside the lock, so two concurrent first calls build only one access
		// object. data has to be non-null when the entry is missing.
		if (!access.containsKey(connectionName)) {
			synchronized (access) {
				if (!access.containsKey(connectionName)) {
					WFRAccess newAccess = new WFRAccess(this, data.connection());
					access.put(connectionName, newAccess);
					return newAccess;
				}
			}
		}
		return access.get(connectionName);
	}
	
	public String getEntityName() throws Exception {
		return entityName;
	}
	
	
	/**
	 * Get entity name 
	 * @param data
	 * @return
	 */
	public String getEntityName(WFRData data) throws Exception{
		if (data != null) {
			DBConnection db = data.connection();
			ResultSet set = null;
			try {
				set = db.getResultSetParameterized(
						a.a(""), 
						realCode);
				String SQLEntitySQL;
				// The stored entity value is read through the caller's connection. A signed value
				// is decoded and run as SQL, taking the first column. An unsigned value is
				// returned as stored.
				if (set.next() && (SQLEntitySQL = set.getString(a.a(""))) != null && SQLEntitySQL.length() > 0){
					if (isSignatured(SQLEntitySQL)){
						String query = Base64Decoder.decode(SQLEntitySQL.substring(3));
						query = Functions.xorDecrypt(query);
						
						ResultSet rs = null;
						try {
							rs = db.getResultSet(query);
							if (rs.next()){
								SQLEntitySQL = rs.getString(1);
							}
						} finally {
							DBConnection.close(rs);
						}	
					}
					return SQLEntitySQL;
				}
			} finally {
				DBConnection.close(set);
			}
		}
		
		// With no data, or no stored value, the entity name loaded at start-up is returned.
		return getEntityName();
	}
	
	public Object getSystemConstant(
			DBConnection db, 
			WFRData session, 
			boolean fromWebRuntime, 
			String constant) throws Exception{
		return getSystemConstant(db, session, fromWebRuntime, constant, null); 
		
	}
	
	public Object getSystemConstant(
			DBConnection db, 
			HTMLInterface htmlinterface, 
			String constant) throws Exception{
		// Uses the interface's session data, and its development mode decides debug behaviour for
		// rule constants.
		return getSystemConstant(db, htmlinterface.getData(), htmlinterface.isDevelopmentMode(), constant, null); 
	}
	
	public Object getSystemConstant(
			DBConnection db, 
			HTMLInterface htmlinterface, 
			String constant, HttpServletRequest request) throws Exception{
		return getSystemConstant(db, htmlinterface.getData(), htmlinterface.isDevelopmentMode(), constant, request); 
	}
	
	public Object getSystemConstant(DBConnection db, WFRData session, boolean fromWebRuntime, String constant, HttpServletRequest request) throws Exception {
		
		if (request == null) {
			// Falls back to the request bound to the current thread. The request-based constants
			// need one.
			request = HTMLInterface.CURRENT_REQUEST.get();
		}
		
		Object obj = null;
		      // Exact names are matched without regard to case, checked in order, and the first
		      // match wins. A name that matches nothing returns null.
		      if (constant.equalsIgnoreCase(a.a(""))     )   obj = new java.sql.Date((new java.util.Date()).getTime()); 
		 else if (constant.equalsIgnoreCase(a.a(""))     )   obj = new Timestamp((new java.util.Date()).getTime()); 
		 else if (constant.equalsIgnoreCase(a.a(""))      ||
				  constant.equalsIgnoreCase(a.a(""))        ||
				  constant.equalsIgnoreCase(a.a(""))       )   obj = db.getAccessUser().getCode();
		 else if (constant.equalsIgnoreCase(a.a(""))        ||
				  constant.equalsIgnoreCase(a.a(""))          )   obj = db.getAccessUser().getLogin(); 
		 else if (constant.equalsIgnoreCase(a.a(""))    ||
				  constant.equalsIgnoreCase(a.a(""))      )   obj = db.getAccessUser().isRootManager() ? "" : "";
		 else if (constant.equalsIgnoreCase(a.a(""))          )   obj = new java.sql.Date((new java.util.Date()).getTime());
		 else if (constant.equalsIgnoreCase(a.a(""))        )   obj = new java.sql.Date((new java.util.Date()).getTime()); 
		 else if (constant.equalsIgnoreCase(a.a(""))    	  ){	SimpleDateFormat sdf = new SimpleDateFormat(a.a("")); 
																// Date parts are formatted with the pattern and
																// parsed to Integer, so leading zeros are lost.
																obj = Integer.parseInt(sdf.format(new java.util.Date()));															
		}	 	else if (constant.equalsIgnoreCase(a.a(""))   	  ){	SimpleDateFormat sdf = new SimpleDateFormat(a.a(""));
																obj = Integer.parseInt(sdf.format(new java.util.Date()));
		}	 	else if (constant.equalsIgnoreCase(a.a(""))     	  ){	SimpleDateFormat sdf = new SimpleDateFormat(a.a(""));
																obj = Integer.parseInt(sdf.format(new java.util.Date()));
		}	 												
		 else if (constant.equalsIgnoreCase(a.a(""))        ) 	obj = (new RandomGUID()).toString(); 
		 else if (constant.equalsIgnoreCase(a.a(""))   )		obj = session.connection().getConnectionID();
		 else if (constant.equalsIgnoreCase(a.a(""))      ) 		obj = session.connection().getConnectionGUID();
		else if (constant.equalsIgnoreCase(a.a(""))          ) 		obj = session.getHtmlInterface().getRemoteAddress();
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = session.getHtmlInterface().getRemoteHost();
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 9)); 
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 99)); 
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 999)); 
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 9999)); 
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 99999)); 
		else if (constant.equalsIgnoreCase(a.a(""))   )		obj = (Math.round(Math.random() * 999999)); 
		else if (constant.equalsIgnoreCase(a.a(""))  ||
				  constant.equalsIgnoreCase(a.a(""))    )		obj = getRealCode();
		else if (constant.equalsIgnoreCase(a.a(""))      )		obj = getDescription();
		else if (constant.equalsIgnoreCase(a.a(""))  ){
			
				obj = session.getDataConnection();
		
			
		} else if (constant.toLowerCase().startsWith(a.a("")) ) {
			// Prefixed constants take their argument from the split parts: database config, global
			// config section and property, component property or advanced property.
			String temp = constant.split("")[1].trim();
			obj = getConfig(temp);
		} else if (constant.toLowerCase().startsWith(a.a("")) ) {
			String field = constant.split("")[1].trim();
			String property = constant.split("")[2].trim();
			obj = WFRConfig.config().get(field, property);
		} else if (constant.toLowerCase().startsWith(a.a(""))) {
			String temp = constant.split("")[1].trim();
			obj = getProperty(ComponentProperty.getByDescription(temp));
		} else if (constant.toLowerCase().startsWith(a.a(""))) {
			String temp = constant.split("")[1].trim();
			obj = getAdvancedProperty(temp);
		} else if (constant.toLowerCase().startsWith(a.a(""))) {
			// The form reference is the first part. The remaining parts are joined back with a
			// separator to form the column name, so the name may contain the split character.
			String temp[] = constant.split("");
			String formCode = temp[1].trim();
			
			String column = "";
			for (int i=2; i < temp.length; i++){
				if (column.length() != 0)column += a.a("");
				column += temp[i].trim();
			}
			
			WFRForm form = null;
			if (!Functions.isNumeric(formCode) && !formCode.startsWith(a.a(""))){
				// A bare 32-character hex code is regrouped 8-4-4-4-12 with separators and
				// wrappers so it matches the stored GUID form.
				if (formCode.length() == 32){
					formCode = a.a("") + 
					formCode.subSequence(0, 8) + a.a("") +
					formCode.subSequence(8, 12) + a.a("") +
					formCode.subSequence(12, 16) + a.a("") + 
					formCode.subSequence(16, 20) + a.a("") +
					formCode.substring(20)+ a.a("");
				}
			}
			form = getForm(formCode, db);
			
			ResultSet rs = session.getFormResultSet(form.getCodeStr());
			// The value is read only when the session has a current record for that form.
			// Otherwise null is returned.
			if (session.hasData(rs)){
				obj = rs.getObject(column);
			}
		
		} else if (constant.toLowerCase().startsWith(a.a(""))) {
			String key = constant.split("")[1].trim();
			Object valueAux  = request.getSession().getAttribute(key);
			// Variant session values are unwrapped to their plain object.
			if (valueAux instanceof Variant){
				obj = ((Variant)valueAux).getObject();
			} else {
				obj = valueAux;
			}
			
			if (obj instanceof java.util.Date) {
				java.util.Date objAux = (java.util.Date) obj; 
				Calendar cal = Calendar.getInstance();
				cal.setTime(objAux);
				// A date with any time part becomes a Timestamp. Midnight values stay plain dates.
				if (cal.get(Calendar.HOUR_OF_DAY) > 0 ||
					cal.get(Calendar.MINUTE) > 0 ||
					cal.get(Calendar.SECOND) > 0 
				) {
					obj = new Timestamp(objAux.getTime());	
				}
			}
		
		
		} else if (constant.toLowerCase().startsWith(a.a(""))) {
			String ruleCode = constant.split("")[1].trim();
			try {
				WFRRuleClient client = new WFRRuleClient(this, session, new PrintWriter(new StringWriter()), request);
				WFRFormData formData = new WFRFormData();
				WFRRule rule = ruleManager.getRuleClass(ruleCode, client, session.connection(), formData, fromWebRuntime);
				// The rule runs in its own transaction with no arguments. On error it is rolled
				// back and logged, and null is returned.
				session.connection().startTransactionIfNecessary();
				Variant vobj = rule.execute();
				session.connection().commitTransaction();
				
				obj = vobj.getObject();
				
				if (obj instanceof java.util.Date) {
					java.util.Date objAux = (java.util.Date) obj; 
					Calendar cal = Calendar.getInstance();
					cal.setTime(objAux);
					if (cal.get(Calendar.HOUR_OF_DAY) > 0 ||
						cal.get(Calendar.MINUTE) > 0 ||
						cal.get(Calendar.SECOND) > 0 
					) {
						obj = new Timestamp(objAux.getTime());	
					}
				}
				
			} catch (Exception e){
				session.connection().rollbackTransaction();
				logger.error("", code, a.a("") + ruleCode + a.a(""), e);
			}
		
		} else if (constant.toLowerCase().startsWith(a.a("")) && request != null) {
			String key = constant.split("")[1].trim();
			// The form comes from the request parameter, and the component is found by name. Its
			// value is taken from the parameter that carries the component code, or from the first
			// parameter name ending in it.
			WFRForm form = session.getSystem().getForm(request.getParameter(a.a("")), session.connection());
			if (form != null) {
				WFRComponent aux = form.getComponentByName(key);
				if (aux != null) {
					String value = request.getParameter(a.a("") + aux.getCode());
					
					if (value == null) {
						Enumeration enume =  request.getParameterNames();
						
						while (enume.hasMoreElements() && value == null){
							String element = (String) enume.nextElement();
							
							if (element.endsWith(a.a("") + aux.getCode())){
								value = request.getParameter(element);
							}	
						}
					}
					
					// An empty submitted value becomes null. Dates for one driver are parsed into
					// Date objects, and other values stay strings.
					if (value != null && value.length() == 0) {
						obj = null;
					} else if (db.getDriverName().equals("") && value != null && isValidateDate(value)) {
						obj = parseDateInterbase(value, session);
					} else {
						obj = value;
					}
				}
			}
		}
		return obj;
	}

	public boolean isValidateDate(String value) {
		Pattern pattern = null;
		// The position of the first separator chooses the pattern: index 4 means year first, index
		// 2 means day or month first. Any other position is not a date.
		if (value.indexOf(a.a("")) == 4 || value.indexOf(a.a("")) == 4 || value.indexOf(a.a("")) == 4) {
			pattern = Pattern.compile(a.a(""));
		} else if (value.indexOf(a.a("")) == 2 || value.indexOf(a.a("")) == 2 || value.indexOf(a.a("")) == 2) {
			pattern = Pattern.compile(a.a(""));
		}
		
		if (pattern != null) {
			Matcher matcher = pattern.matcher(value);
			// find() accepts a match anywhere, so trailing text after a valid date still passes.
			if(matcher.find()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	private Object parseDateInterbase(String value, WFRData session) throws Exception {
		java.util.Date data = null;
		try {
			SimpleDateFormat sdf = null;
			// Separators are normalized first, and the format is chosen by separator position and
			// by whether a time part is present.
			value = value.replaceAll(a.a(""), a.a(""));
			value = value.replaceAll(a.a(""), a.a(""));
			
			if (value.indexOf(a.a("")) == 2) {
				if  (value.indexOf("") < 0) {
					sdf = new SimpleDateFormat(a.a("")); 
				} else {
					sdf = new SimpleDateFormat(a.a("")); 
				}
			} else if (value.indexOf(a.a("")) == 4) {
				if  (value.indexOf("") < 0) {
					sdf = new SimpleDateFormat(a.a("")); 
				} else {
					sdf = new SimpleDateFormat(a.a("")); 
				}
			}
			// Unparsable values, or values whose separator position chose no format, are printed
			// and give null.
			data = sdf.parse(value);
		} catch (Exception e ){
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Checks serial
	 * @param dataserial 
	 * @param out 
	 * @throws Exception
	 */
	private void checkSerial(WFRData dataserial, PrintWriter out, HttpServletRequest request, boolean debugMode, HTMLInterface htmlinterface) throws Exception {
		// Systems with a passport use the serial rule and the serial form. Systems without one
		// check the stored key and expiry dates in the database.
		if (freePassport){
			List<WFRAction> actions = getActions(a.a(""));
			serialVerify = true;
			// Only the first serial action counts. Its rule returns a boolean that decides whether
			// the serial is valid.
			if (actions != null && !actions.isEmpty() ){
				WFRAction action = actions.get(0);
				String p = action.getParam(a.a(""));
				try {
					WFRRuleClient client = new WFRRuleClient(this, dataserial, out, request);
					WFRFormData formData = new WFRFormData();
					WFRRule rule = ruleManager.getRuleClass(p, client, dataserial.connection(), formData, debugMode);
					
					dataserial.connection().startTransactionIfNecessary();
					serialVerify = rule.execute().getBoolean();
					dataserial.connection().commitTransaction();
					
					
				} catch (Exception e){
					logger.error("", code, a.a("") + p + a.a(""), e);
					//If there is an error on transaction close it
					//in order to release table locks, but dont show message for user.
					try {
						if (dataserial != null){
							dataserial.connection().rollbackTransaction();
						}
					} catch (Exception sre){
						logger.error("", code, a.a("") + p + a.a(""), sre);
					}
					
					// Any rule failure is rolled back, logged and replaced by a serial-check
					// exception naming the rule.
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_EXECUTION_ON_SERIAL_CHECK, p);
				}
			}
			
			// An invalid serial without a serial form lets the logon continue. With a form, its
			// open command is written to the output and an info exception stops the logon.
			if (!serialVerify && serialForm != null){ //Verify if we must show serial form
				HTMLForm htmlform = new HTMLForm(htmlinterface, this, serialForm.getCodeStr(), dataserial, out, true, true, request);
				out.println("");
				out.println(htmlform.getFormOpenCommand());
				out.println("");
				throw new WFRException(ExceptionMessage.INFO_SYSTEM_SERIAL_DEFINITION_TRY, getCode());
			}	
		} else {
			// Uses the serial data's connection, so the check reads the same database as the
			// logon.
			checkSerial(dataserial.connection());
		}
	}
}
