/*
 * Keeps one user's state for one system across HTTP requests and renders that system's pages
 * through servlet calls. getInstance finds the instance in the session under a key built from the
 * system code, or creates and stores it there. The instance holds the logged-in user, password,
 * access type, data connection (WFRData), skin and per-form caches. logonSys swaps in the data
 * returned by the system's logon, counts failed attempts and writes the start page. The other
 * methods use that data to render forms, reports, search results and images, and to run rule
 * actions inside a transaction. The CURRENT_REQUEST and CURRENT_RESPONSE thread locals are only
 * read here, so callers must fill them before the methods that use them.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAccess;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * The container calls valueBound when getInstance stores the instance in the session, and
 * valueUnbound when the session ends. sys is transient, so after deserialization getSystem()
 * returns null, and getInstance then builds a new instance.
 */
public class HTMLInterface implements HttpSessionBindingListener, Serializable{
    /**
     * Passed as the type to checkAccess; any value other than ACCESS_TYPE_REPORT runs the full
     * credential check.
     */
    public static final int ACCESS_TYPE_ALL = 1;
	/**
	 * Created in the constructor with the user field's initial value; logonSys sets its max age
	 * and adds it to the response when the attempt limit is first passed.
	 */
	private final  Cookie cookie;
    private String remoteAddress = "";
    private static Logger logger = Logger.getLogger(HTMLInterface.class);
    /**
     * Used in executeRule to recognise a literal action parameter; group 1 holds the literal text
     * passed to VariantPool.
     */
    private static final Pattern literalPattern = Pattern.compile(a.a(""));

	private static final long serialVersionUID = -8933230054373894904L;

	private String user = "";

	private boolean webModule;

	/**
	 * For this type, checkAccess skips the credential check while webModule is set.
	 */
	public static final int ACCESS_TYPE_REPORT = 2;

	/**
	 * Runs the form's SQL through doMasterDetail on the form's own connection, filtered by the
	 * given criteria, then streams fieldName from the result. The result set is closed in the
	 * finally block even when writeStream throws.
	 */
	public void designImageStream(String formCode, String fieldName, 
		String criteria, HttpServletResponse response, HttpServletRequest request,
		ServletContext servletContext) throws Exception { 

		ResultSet rs = null;
		WFRForm form = sys.getForm(formCode,data.connection());
		try {
			rs = data.doMasterDetail((ResultSet)null,form.getSQL(),new Criteria(criteria),false,form.
				getConnection(data.connection()));
			writeStream(rs,fieldName,response,servletContext);
		} finally {
			DBConnection.close(rs);
		}

	}

    /**
     * The lookup uses sessionID, which stays empty until valueBound has run for this instance.
     */
    public DebugManager getDebugManager(){
        return DebugManager.getDebugManager(sessionID,getSystem());
    }

    /**
     * The system code comes from a request parameter, or from a request attribute when the
     * parameter is missing; if both are absent, null is passed on.
     */
    public static HTMLInterface getInstance(HttpServletRequest request)
		throws Exception {
		String sysCode = null;

		sysCode = request.getParameter(a.a(""));
		if( sysCode == null && request.getAttribute(a.a("")) != null)
			sysCode = String.valueOf(request.getAttribute(a.a("")));

		return getInstance(request,sysCode);
	}

	/**
	 * Counts failed logons since the last successful one; logonSys compares it with maxTries.
	 */
	public int getTries(){
		return tries;
	}

	/**
	 * Authenticated users pass without checks. An anonymous user may run a rule only if it is in
	 * the system's external rules or, under security version 1, the form marks it as an external
	 * form-dependent rule. A failed form lookup is ignored, which leaves only the system list.
	 */
	public void checkRuleAuthorization(String ruleName,String formCode) throws Exception{
		if (!this.isAuthenticated()){
			WFRForm form =  null;
			if(sys.isSecurityVersion1()){
				try{
					form = sys.getForm(formCode,null);
				} catch (Exception e) {

				}
			}
			if (sys.getExternalRules().contains(ruleName) || (sys.isSecurityVersion1() && form!= null && form.isExternalFormDependentRule(ruleName))){
				return;
			} else {
				throw new WFRException(ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE,ruleName);
			}
		}
	}

	/**
	 * Returns null for an empty string and the argument otherwise; a null argument throws
	 * NullPointerException from equals.
	 */
	public String checkNull(String param) {

		if (param.equals("") || param.equals("")) {
			param = null;
		}

		return param;
	}

	/**
	 * tagscript is a Boolean unboxed here, so a null passed to setTagScript makes this throw
	 * NullPointerException.
	 */
	public String getCloseTagScript() {
		if (tagscript){
			return "";
		} else {
			return "";
		}
	}

	public HTMLShortcut getShortcut() {
		return shortcut;
	}

	/**
	 * Runs the serial check on a newly opened connection; if the check throws, it closes that
	 * connection and rethrows the same exception.
	 */
	public void checkSerial() throws Exception {
		DBConnection con =  sys.getNewDBConnection();
		try{
			sys.checkSerial(con);
		} catch (Exception e){
			con.closeConnection();
			throw e;
		}
	}

	/**
	 * With no access user the answer is false.
	 */
	public boolean isRootManager() {
		if(accessuser != null)
			return accessuser.isRootManager();
		else
			return false;
	}

	/**
	 * Loaded on first use: the user's own skin when a login is set, otherwise the system default.
	 * It stays cached until logonSys clears it.
	 */
	public WFRSkin.WFRSkinInfo getSkin() {
		if (skin == null)
			skin = user.length() > 0 ? sys.getSkin().getSkin(data,user):sys.getSkin().getDefaultSkin();

		return skin;
	}

	/**
	 * The key joins a fixed prefix, the system code and the form code. A missing entry yields a
	 * fresh WFRGridOrder that is not stored, so changes to it are lost unless the caller puts it
	 * into getOrders().
	 */
	public WFRGridOrder getOrder(String formCode) {
		WFRGridOrder order = this.orders.get(a.a("") + sys.getCode() + formCode);

		if ( order == null )
			order = new WFRGridOrder();

		return order;
	}

	public WFRData getData() {
		return data;
	}

	/**
	 * An empty criteria string builds the form without a Criteria; any other value is parsed into
	 * one. A null criteria throws NullPointerException.
	 */
	public HTMLForm createForm(String formCode,PrintWriter out,
		HttpServletRequest request, HttpServletResponse response,
		String criteria,boolean allowEdit) throws Exception {
		HTMLForm form = null;

		if(criteria.length() == 0) {
			form = new HTMLForm(this,sys,formCode,data,out,allowEdit,true,request);
		} else {
			form = new HTMLForm(this,sys,formCode,data,out,new Criteria(criteria),allowEdit,true,false,request);
		}

		form.setHttpServletRequest(request);
		form.setHttpServletResponse(response);
		form.setAccess(getAccess());

		return form;
	}

	/**
	 * rs must already be on a row. For a binary column the bytes are copied in 1024-byte chunks
	 * and the total is counted. Otherwise the column holds a path relative to the files directory:
	 * the file is copied under the application directory if it is not there yet and the client is
	 * redirected to the copy. When the source file is missing, the client is redirected to the
	 * stored value itself.
	 */
	public void writeStream(ResultSet rs, String fieldName, 
		HttpServletResponse response, ServletContext servletContext) throws Exception {
		InputStream in = null;

		if (WFRData.isBinary(rs, fieldName)) {
			// imagem esta no banco de dados.
			// preparar para escrever ... streaming
			in = rs.getBinaryStream(fieldName);
			response.setContentType(a.a(""));

			if (in != null) {
				int bytes = 0;
				int n = 0;
				OutputStream out = response.getOutputStream();

				try {
					byte[] buffer = new byte[1024];
					while (( n = in.read(buffer)) >= 0) {
                        out.write(buffer,0,n);
		                bytes += n;
					}
					// The length is known only after the full copy, so it is set after the body
					// has been written.
					response.setContentLength(bytes);
				} finally {
					in.close();
					out.close();
				}
			}
		} else {

			// imagem esta em um arquivo
			// forcar a direcao
			String dir = WFRConfig.filesDir();
			// The parent directories are created even when the file turns out not to exist.
			File f = new File(dir + File.separator + rs.getString(fieldName));
			new File(f.getParent()).mkdirs();

			if (f.exists()) {
				File fdestiny = new File(WFRConfig.dir() + a.a("") + rs.getString(fieldName));
				new File(fdestiny.getParent()).mkdirs();

				// The copy is made only once, so a later change to the source file does not reach
				// a copy that already exists.
				if (!fdestiny.exists()) {
					Functions.copyFileTo(f, fdestiny);
				}

				response.sendRedirect(a.a("") + rs.getString(fieldName));
			} else {
				response.sendRedirect(rs.getString(fieldName));
			}
		}
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * The timeout comes from configuration, with 120 as the default, and becomes the session's max
	 * inactive interval, which the servlet API counts in seconds. The session id saved here is the
	 * key for the debug and profile managers.
	 */
	public void valueBound(HttpSessionBindingEvent bindEvent) {
		sessionTime = WFRConfig.config().getInt(a.a(""), a.a(""), 120);

		bindEvent.getSession().setMaxInactiveInterval(sessionTime);
		logger.info(getUser(), getSystem().getCode(), a.a("")
			+ bindEvent.getSession().getId() + a.a("") 
			+ bindEvent.getSession().getMaxInactiveInterval() + a.a(""));
        sessionID = bindEvent.getSession().getId();
    }

	public AccessType getAccess() {
		return access;
	}

	/**
	 * Uses the request from CURRENT_REQUEST, which must be set. A stored image file for the form
	 * is forwarded if it exists. Otherwise a cache file named after the form code is filled from
	 * the database blob on first use and forwarded. On servers whose info string starts with the
	 * checked prefix, the file is sent through Functions.forwardResource instead of the request
	 * dispatcher.
	 */
	public void designImageStream(String formCode, 
		HttpServletResponse response, ServletContext servletContext) 
		throws Exception {

		HttpServletRequest request = CURRENT_REQUEST.get();

		response.addHeader(a.a(""),a.a(""));
		response.addHeader(a.a(""),a.a(""));

		boolean isResin = servletContext.getServerInfo().startsWith(a.a(""));

		File f = new File(WFRConfig.dir() + a.a("") + WFRImage.getImagePath(sys.getCode(),formCode));



		if (f.exists()) {

			if (isResin) {
				Functions.forwardResource(request, response, f);
			} else {
				request.getRequestDispatcher(WFRImage.getImagePath(sys.getCode(),formCode)).forward(request, response);
			}
		} else {

			// The getParentFile().mkdirs() call below makes sure the cache folder exists before
			// the stream writes into it.
			File fCache = new File(WFRConfig.dir() + a.a("") + formCode + a.a(""));

			fCache.getParentFile().mkdirs();

			// The database is queried only while the cache file is absent, so a cached image stays
			// until the file is removed.
			if (!fCache.exists()) {
				InputStream in = null;

				ResultSet rs = null;
				try {
					rs = data.connection().getResultSet(a.a("") + formCode + a.a(""));
					// With no row or a null blob, no cache file is written, yet the request is
					// still forwarded to its path.
					if (rs.next()) {
						OutputStream out = null;
						try {
							in = rs.getBinaryStream(a.a(""));

							if (in != null) {
								int bytes = 0;
								int n = 0;

								out = new FileOutputStream(fCache);
								byte[] buffer = new byte[1024];

								while (( n = in.read(buffer)) >= 0) {
									out.write(buffer,0,n);
									bytes += n;
								}
							}
						} finally {
							if (in != null)
								in.close();

							if (out != null)
								out.close();
						}
					}
				} finally {
					DBConnection.close(rs);
				}
			}

			if (isResin) {
				Functions.forwardResource(request, response, fCache);
			} else {
				request.getRequestDispatcher(a.a("") + formCode + a.a("")).forward(request, response);
			}
		}
	}

	/**
	 * Authenticated users pass. An anonymous user needs the form to be loaded, and its GUID must
	 * be in the system's external forms. Otherwise a config flag chooses between throwing and
	 * writing an error message to CURRENT_RESPONSE; after the write the method returns normally.
	 * External forms also go through the browser requirements check.
	 */
	public void checkFormAuthorization(String formCode) throws Exception{
		if (!this.isAuthenticated()){

			if (!sys.formIsLoaded(formCode)){
				throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
			}
			WFRForm form = sys.getForm(formCode,null);
			if (!sys.getExternalForms().contains(form.getGuid())){
				if (!WFRConfig.config().getBoolean(a.a(""),a.a(""))){
					throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM);
				} else {
					HttpServletResponse response = CURRENT_RESPONSE.get();
					String message = a.a("") + sysCode + a.a("") + WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM)) + a.a("");
					response.getWriter().write(message);
				}
			} else {
				Functions.checkBroserRequirements(CURRENT_REQUEST.get(),CURRENT_RESPONSE.get());
			}

		}
	}

    public int getSessionTime() {
        return sessionTime;
    }

	/**
	 * Only checks that both login and password are non-empty; no logon is attempted.
	 */
	public void checkLogon() throws WFRUserNotLogged{

		if(user.length() == 0 || password.length() == 0) {
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
    }

	/**
	 * Both branches pass the criteria text along; a null criteria throws NullPointerException at
	 * the length check.
	 */
	public HTMLReportBuilder createReport(String formCode, PrintWriter out,
		HttpServletRequest request, HttpServletResponse response,
		String criteria, boolean allowEdit) throws Exception {
		HTMLReportBuilder form = null;

		if(criteria.length() == 0) {
			form = new HTMLReportBuilder(this,sys,formCode,data,out,"",allowEdit,true,true);
		} else {
			form = new HTMLReportBuilder(this,sys,formCode,data,out,criteria,allowEdit,true,true);
		}

		form.setHttpServletRequest(request);
		form.setHttpServletResponse(response);

		return form;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * Switches development mode on this session's debug and profile managers, so they follow
	 * whether the access is DEVELOPMENT.
	 */
	public void setAccess(AccessType access) throws Exception {
		this.access = access;
        DebugManager.getMyDebugManager(sessionID,sys).setDevelopmentMode(access==AccessType.DEVELOPMENT);
        ProfileManager.getMyProfileManager(sys,sessionID).setDevelopmentMode(access==AccessType.DEVELOPMENT);
	}

	public static HTMLInterface getInstance(HttpServletRequest request,String sysCode)
        throws Exception {
        return getInstance(request,sysCode,null);
    }

    public Map<String,List<WFRTabableField>> getTabableFieldMap(){
        return tabableFieldMap;
        
    }

	/**
	 * Releases the data connection when no login is set, for example after a failed logon has
	 * cleared the user.
	 */
	public void disconnectIfNotLogged(){
		if(user == null || user.length() == 0)
			disconnect();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Errors from close are ignored, and data is set to null in every case, so the next connect
	 * builds a new WFRData.
	 */
	public void disconnect() {

		try {
			if(data != null)
				data.close(null);

		} catch (Exception e) {
		} finally {
			data = null;
		}

	}

	public String getRemoteAddress(){
		return this.remoteAddress;
	}

	/**
	 * Builds the form with createForm and renders it with the same absolute and edit values as the
	 * HTMLForm overload.
	 */
	public void designForm(String formCode, PrintWriter out, 
		HttpServletRequest request, HttpServletResponse response,
		String criteria, 
		int absolute, boolean allowEdit, int edit) throws Exception { 

		HTMLForm form = createForm(formCode, out, request, response, criteria,allowEdit);
		designForm(form,absolute,edit);
	}

	/**
	 * The first request for a form loads all of its field defaults into a map cached under the
	 * form code; later calls reuse that map. An unknown field name returns null.
	 */
	public WFRFieldDefaultValue getFieldDefaultValue(WFRForm form,String fieldName){
		WFRFieldDefaultValue defaultFieldValue = null;
		Map defaultMap = defaultValuesMap.get(form.getCodeStr());
		if (defaultMap == null){
			defaultMap = new HashMap();
			WFRDefaultValue defaultValue = new WFRDefaultValue(this,form);
			defaultValue.loadFieldDefaultValuesMap(defaultMap);
			defaultValuesMap.put(form.getCodeStr(),defaultMap);
		}
		defaultFieldValue = (WFRFieldDefaultValue)defaultMap.get(fieldName);
		return defaultFieldValue;
	}

    public Map<String,WFRGridOrder> getOrders() {
        return orders;
    }

    /**
     * With no credentials, a system whose authentication property matches the checked value is
     * logged on with fixed credentials, not multi-user, and the logged page is printed. Any other
     * system gets WFRUserNotLogged.
     */
    public void checkLogon(HttpServletRequest request, HttpServletResponse response,
        PrintWriter out) throws Exception {

        if(user.length() == 0 || password.length() == 0) {
            if(sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))) {
                logonSys(out,a.a(""),a.a(""),null,request,response,false,true);
            } else {
                throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
            }
        }
    }

	/**
	 * Only reloadable systems can be in development mode: through DEVELOPMENT access, or through
	 * an active global debug or profile manager.
	 */
	public boolean isDevelopmentMode(){
        if(sys.isReloadable()){
            return getAccess() == AccessType.DEVELOPMENT
                    || DebugManager.getGlobalDebugManager(sys).isActive() || ProfileManager.getGlobalProfileManager(sys).isActive();
        } else {
            return false;
        }
	}

	/**
	 * The while(true) loop runs once and exits at its break. For report access in web-module mode
	 * no check is made; every other type, including ACCESS_TYPE_ALL, goes to doCheckAccess.
	 */
	public void checkAccess(boolean flagSerial, int type)
		throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
		switch (type) {
			case ACCESS_TYPE_REPORT:
				while(true){
					if (!webModule) {
						doCheckAccess(flagSerial);
					} 
					break;
				}
				break;
			default:
				doCheckAccess(flagSerial);
		}
	}

	public String getRemoteHost(){
		return remoteHost;
	}

    public ProfileManager getProfileManager(){
        return ProfileManager.getProfileManager(getSystem(),sessionID);
    }

    /**
     * The grid sort state kept per system and form in orders; both collections are raw types.
     */
    public class WFRGridOrder {
		public HashMap fields = new HashMap();

		public ArrayList order = new ArrayList();

	}
	/**
	 * Transient, so it is lost on serialization; getInstance replaces instances whose system is
	 * null.
	 */
	private transient WFRSystem sys;
	private String sysCode;
	private int tries = 0;
	private HTMLShortcut shortcut = new HTMLShortcut();
	/**
	 * Static and per thread, so the values are shared by every instance served on the same thread
	 * until they are reset.
	 */
	public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	public static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<HttpServletResponse>();
	private String sessionID = ""; //Para o debugManager

    private String password = "";

	private WFRSkin.WFRSkinInfo skin;

	private AccessType access = AccessType.NORMAL;

	private WFRData data;



	/**
	 * Keyed as in getOrder: prefix, system code and form code.
	 */
	private Map<String,WFRGridOrder> orders = new HashMap();
	/**
	 * Starts as the anonymous user; logonSys replaces it with the user from the logon data.
	 */
	private WFRAccessUser accessuser = WFRAccessUser.ANONYMOUS_USER;
	private WFRSkin.WFRUserInfo userInfo; //Armazena informações adicionais do usuário.
	/**
	 * Copied once when the instance is created; later changes to WFRAccess.existColumnLogIp do not
	 * reach it.
	 */
	private boolean ipColumnExist = WFRAccess.existColumnLogIp;

	private boolean isinternal = true;

	/**
	 * Read from an advanced system property in the constructor; a non-numeric value makes
	 * construction fail with NumberFormatException.
	 */
	private final int maxTries;

	/**
	 * Maps a form code to the map of field name to default, filled by getFieldDefaultValue.
	 */
	private Map<String,Map<String,WFRFieldDefaultValue>> defaultValuesMap = new HashMap();
	private Resources resources;

    private Map<String,List<WFRTabableField>> tabableFieldMap = new HashMap();

	private String remoteHost= "";
	/**
	 * Replaced in valueBound by the configured value.
	 */
	private int sessionTime  = 120;
	private Boolean tagscript = true;
	private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));

	private static final Pattern fieldPattern = Pattern.compile(a.a(""));

	/**
	 * Creates a new <code>HTMLInterface</code> instance.
	 *
	 * @param sys a <code>WFRSystem</code> value
	 */
	private HTMLInterface(WFRSystem sys) {
		// Private, so instances are only created by getInstance, which stores them in the session.
		this.sys = sys;
		sysCode = sys.getCode();
        this.maxTries = Integer.parseInt(sys.getAdvancedProperty(a.a(""),a.a("")));
		cookie = new Cookie(a.a(""),user);
	}

	public WFRAccessUser getAcessUser() {
		return accessuser;
	}

	/**
	 * Does nothing when no data connection is open.
	 */
	public void endWork(HttpServletRequest request) {
		if(data != null) {
			data.endWork(request);
		}
	}

	private void setResources(Resources resources) throws Exception {
		this.resources = resources;
	}

	
    /**
     * Uses type 1, ACCESS_TYPE_ALL, so the credential check always runs.
     */
    public void checkJSPAccess(Writer out, boolean flagSerial) throws Exception {
        checkJSPAccess(out, flagSerial, 1);
    }

	/**
	 * Like doCheckAccess, except that the access user's check runs without a serial flag being
	 * needed.
	 */
	public void checkAuthentication() throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword{

		if(user.length() == 0 || password.length() == 0) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		} else {

			if(accessuser != null) {
				accessuser.checkAccess(false);
			}
		}

	}

	public void setSessionTime(int sessionTime){
		this.sessionTime = sessionTime;
	}

	public boolean getIpColumnExist(){
		return ipColumnExist;
	}

	public void setRemoteHost(String remoteHost){
		this.remoteHost = remoteHost;

	}

	/**
	 * Logs the logout if a user was set and closes the data with the ending session. Exceptions
	 * from those steps are swallowed, so the debug and profile managers are still removed.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		try {
			if(user.length() > 0) {
				logger.info(getUser(), getSystem().getCode(),a.a(""), a.a("") + 
					getUser() + a.a("") + 
					new Date() + a.a("") + 
					sys.getCode());
			}

			if (this.data != null){
				this.data.close(event.getSession());
			}

			logger.info(getUser(), getSystem().getCode(), a.a("")
				+ event.getSession().getId());
		} catch (Exception e) {} 
        DebugManager.removeDebugManager(event.getSession().getId(),getSystem());
        ProfileManager.removeProfileManager(getSystem(),event.getSession().getId());
	}

	/**
	 * Same as the full overload with printLoginPage set to true.
	 */
	public void logonSys(PrintWriter out, String user, String password,
        String openFormCode, HttpServletRequest request,
        HttpServletResponse response, boolean multiUser, boolean printLoggedPage)
        throws Exception{
        logonSys(out,user,password,openFormCode,request,response,multiUser,printLoggedPage,true);
    }

    public void updateGridUserInfo(){
		sys.getSkin().setGridDefinition(data,user);
	}

	public boolean isInternal(){
		return isinternal;
	}

	/**
	 * The exception's message is registered with errorMessagesManager, and the returned key is
	 * appended to the start page URL. The stack trace is stored in the session as a JavaScript
	 * string, and a script is written to out. Any exception is swallowed, which can leave the page
	 * partly written.
	 */
	public void designLogon(PrintWriter out, HttpServletRequest request, 
            WFRCompileException e, Resources res,String openFormCode) {

		try {
			String message = "";
			if(e != null) {
				message = WFRLoader.errorMessagesManager.put(e.getShowMessage(res));
                message = a.a("") + message;
			}
            String startPage = a.a("") + Settings.PAGES_EXTENSION + a.a("") + sys.getCode() 
                + message;
			request.getSession().setAttribute(a.a("")
                , Functions.stringToJs(Functions.getStackTrace(e,res))
                );
            out.println(a.a("") 
                + JS.getPath(a.a("")) + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + startPage +a.a(""));
            out.println(a.a(""));
            out.println("");
        } catch(Exception ex) {
        }
    }

	public boolean isExternalUserOrForm(){
		return Functions.isExternalUserOrForm(user);
	}

	/**
	 * Builds the data connection on first call. Later calls replace it only for a non-empty name
	 * that differs from the current connection; a null or empty name keeps the current one.
	 */
	public void connect(String connectionName) throws Exception {
		if(data == null){
			data = new WFRData(sys,this,connectionName);
			data.setUser(accessuser);
        } else {
			if (connectionName != null && connectionName.length() > 0 && !connectionName.equals(data.getDataConnection())){
				data.close();
				data = new WFRData(sys,this,connectionName);
				data.setUser(accessuser);
			}
		}
	}

	public void setWebModule(boolean webModule){
		this.webModule = webModule;
	}

	public void setTagScript(Boolean tagscript){
		this.tagscript = tagscript;
	}

	public void beginWork(HttpServletRequest request) {
		if(data != null) {
			data.beginWork(request);
		}
	}

	/**
	 * Resolves to the six-argument overload with the system as the component and the name as the
	 * action code. Request, output and response are null, so no form refresh is written.
	 */
	public void executeRule(String ruleName) throws Exception {
		executeRule(getSystem(), ruleName, new WFRFormData(), null, null, null);
	}

	/**
	 * Same output as the other designLogon, for a logon failure.
	 */
	public void designLogon(PrintWriter out, HttpServletRequest request,
		WFRUserNotLogged e, Resources res) {
		try	{

			String message = "";
			if(e != null) {
				message = WFRLoader.errorMessagesManager
						.put(e.getShowMessage(res));
                message = a.a("") + message;
			}

            String startPage = a.a("") + Settings.PAGES_EXTENSION + a.a("") + sys.getCode() 
                + message;
			request.getSession().setAttribute(a.a(""),
				Functions.stringToJs(Functions.getStackTrace(e,res)));

            out.println(a.a("") 
                + JS.getPath(a.a("")) + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + startPage +a.a(""));
            out.println(a.a(""));
            out.println("");
        } catch (Exception eEx) {
        }

    }

	/**
	 * Like the overload that takes a request, but doMasterDetail is called without the form's own
	 * connection.
	 */
	public void designImageStream(String formCode, String fieldName, String criteria, HttpServletResponse response, ServletContext servletContext) 
		throws Exception {

		WFRForm form = sys.getForm(formCode,data.connection());
		ResultSet rs = null;
		try {
			rs = data.doMasterDetail((ResultSet)null,form.getSQL(),new Criteria(criteria),false);
			writeStream(rs,fieldName,response,servletContext);
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * On any failure a script carrying the exception message is written to out and the same
	 * exception is rethrown, so callers still see it.
	 */
	public void checkJSPAccess(Writer out, boolean flagSerial, int access)
		throws Exception {

		PrintWriter pw = new PrintWriter(out);

		try {
			checkAccess(flagSerial,access);
			return;
		} catch (Exception e) {
			pw.println(a.a("")
				+ JS.getPath(a.a("")) + a.a(""));
			pw.println("");
			pw.println(a.a(""));
			pw.println(a.a("") + e.getMessage()
				+ a.a(""));
			pw.println(a.a(""));
			pw.println("");
			throw e;
		}
	}

	public String getOpenTagScript() {
		if (tagscript){
			return "";
		} else {
			return "";
		}
	}

	public void setRemoteAddress(String addr) {
		this.remoteAddress = addr;
	}

	/**
	 * Writes the uploaded file into every field of the component, through a new HTMLForm opened
	 * without criteria and with editing allowed.
	 */
	public void updateFile(String formCode, String componentName,
		File f, PrintWriter out, HttpServletRequest request,
		HttpServletResponse response) throws Exception {

		// obter o campo
		WFRForm form = sys.getForm(formCode,data.connection());
		WFRComponent comp = form.getComponent(componentName);
		HTMLForm htmlForm = createForm(formCode, out, request, response, "",true);

		String[] cnt = comp.getFields();
		for (int i = 0; i < cnt.length; i++) {
			String fname = cnt[i];
			htmlForm.writeFileToStream(fname,f);
		}
	}

	/**
	 * An edit value of 0 puts the form in edit mode and 1 in include mode; any other value renders
	 * it with neither.
	 */
	public void designForm(HTMLForm form,int absolute, int edit) throws Exception {
		form.setAccess(access);
		form.absolute(absolute);

		if(edit == 0) {
			form.edit();
		}

        if(edit == 1) {
            form.include();
        }

		form.design();
	}

	/**
	 * Checks only the login; password presence is checked by checkAccess and checkAuthentication.
	 */
	public boolean isAuthenticated() {
		return (user != null) && (user.length() > 0);
	}

	public void executeRule(ComponentInterface uiComp,String actionCode, WFRFormData formData, PrintWriter out,HttpServletRequest request,HttpServletResponse response)
		throws Exception {
		executeRule(uiComp,actionCode,formData,out,request,response,false);
	}

	
	public String getUser() {
		return user;
	}

	/**
	 * The Writer is wrapped in a new PrintWriter on each call.
	 */
	public WFRExport getExport(Writer out) {
		PrintWriter pw = new PrintWriter(out);
		return new WFRExport(data.connection(),pw);
	}

    /**
     * Lockout example with maxTries 3: four failures raise tries to 4. The next call sees 4 > 3
     * with a difference of 1, so it sets the cookie's max age, adds it and throws; the catch then
     * raises tries to 5. From then on only a request cookie with the checked name and a negative
     * max age blocks the logon.
     */
    public void logonSys(PrintWriter out, String user, String password,
        String openFormCode, HttpServletRequest request,
        HttpServletResponse response, boolean multiUser, boolean printLoggedPage,boolean printLoginPage)
        throws Exception{
        try {
            //Se o usuario estourar o limite de tentativas de acesso sera gravado
            //no cache (COOKIE) o tempo de espera para liberar o acesso.
            if(tries > maxTries) {
                Cookie cookies [] = request.getCookies();
                int maxAge = 0;
                for (int i = 0; i < cookies.length; i++) {
                    if(cookies [i].getName().equals(a.a(""))) {
                        maxAge = cookies [i].getMaxAge();
                    }
                }

                if (maxAge < 0) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED,user,password);
                }

                if((tries - maxTries) == 1) {
                    cookie.setMaxAge(Integer.parseInt(sys.getAdvancedProperty(a.a(""),a.a(""))));
                    response.addCookie(cookie);
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED,user,password);
                }
            }

            
			String sysLoginForm = this.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
			// The reCaptcha check runs only when Functions requires it for the current try count,
			// the URL contains the checked marker, and the system has no custom login form.
			if(Functions.isReCaptchaDefined(tries) && request.getRequestURL().indexOf(a.a("")) != -1 && (sysLoginForm == null || sysLoginForm.length() <= 0 || sysLoginForm == "") ){
				Functions.checkLoginReCaptcha(request);
			}

			// The previous data is not closed here; it is kept as a request attribute so it stays
			// reachable for the rest of this request.
			WFRData oldData = data;
			data = sys.logon(user,password,openFormCode,multiUser,request.getRemoteHost(),request.getRemoteAddr(),getAccess()==AccessType.DEVELOPMENT,out,request,this);
			
			if (oldData != null){
				request.setAttribute(a.a(""),oldData);
			}

			// Prefers the login of the user returned by the logon and falls back to the name that
			// was typed.
			this.user = data.getUser() != null ? data.getUser().getLogin() : user;
			this.password = password;
			accessuser = data.getUser();

            this.isinternal = accessuser.isInternal();

            // Clearing the skin makes getSkin load the new user's skin, and the access type
            // returns to NORMAL after each logon.
            skin = null;
            access = AccessType.NORMAL;

            // The must-change-password check is skipped only for the fixed automatic-logon
            // credentials on systems whose authentication property matches.
            if(sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) && user.equals(a.a("")) && password.equals(a.a(""))) {
                ;
            } else {
				accessuser.checkMustChangePasswordAtLogon();
            }

            if(sys.getFileTableExists()) {
                updateGridUserInfo();
            }

			boolean removeNewLine = WFRConfig.config().getBoolean(a.a(""),a.a(""));
            if(printLoggedPage) {
				if (!removeNewLine){
					out.println("");
				}
                String startPage = a.a("");
				String sysLoginFormName = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
        	    if (sysLoginFormName != null && sysLoginFormName.length() > 0 && sysLoginFormName != ""){
					startPage = a.a("");
				}

                // The decoded query string is escaped for JavaScript before being added; with no
                // query string, the system code is added.
                if(request.getQueryString() != null && request.getQueryString().length() > 0) {
                    startPage += Functions.stringToJs(URLDecoder.decode(request.getQueryString(),Settings.CHARSET));
                } else {
                    startPage += a.a("") + sys.getCode();
                }
                if (!printLoginPage){
                    startPage += a.a("");
                }
                startPage += a.a("");

				// force start page
				if(openFormCode!=null && openFormCode.length() > 0) {
					int initPos = startPage.indexOf(a.a(""));

					if(initPos != -1) {
						// tem abertura de formulário
						int endPos = startPage.indexOf(a.a(""),initPos + 1);

						if(endPos!=-1){
							startPage = startPage.replace(startPage.subSequence(initPos,endPos),"");
						}else{
							startPage = startPage.subSequence(0,initPos).toString() 
								+ a.a("");
						}
					}
				}

				// Removes the user and password fragments from the start page, so credentials from
				// the query string are not written back to the client.
				startPage = startPage.replace(a.a("") + Functions.stringToJs(user),"");
                
				startPage = startPage.replace(a.a("") + Functions.stringToJs(password),""); 
				out.println(startPage);
				if (!removeNewLine){
					out.println("");
				}
            }
			// A successful logon resets the failed-attempt count.
			tries = 0;
            logger.info(getUser(),getSystem().getCode(),a.a(""),
                a.a("")+this.user + a.a("")+new Date()
                    + a.a("")+sys.getCode()
                    + a.a("")+request.getRemoteAddr());
        } catch(Exception e) {
            // Every failure counts as an attempt. Credentials are cleared unless the password must
            // be changed, so that flow still has the user.
            tries++;
            
            if (! (e instanceof WFRMustChangePassword)){
	            this.user = "";
                this.password = "";
            }
            throw e;
        }
        // Reached only after a successful logon, so failed attempts leave the debug and profile
        // managers unchanged.
        DebugManager.getMyDebugManager(sessionID,sys).setHost(request.getRemoteAddr());
        DebugManager.getMyDebugManager(sessionID,sys).setUserName(user);
        DebugManager.getMyDebugManager(sessionID,sys).setDate(new Date());
        DebugManager.getMyDebugManager(sessionID,sys).setUserAgent(request.getHeader(a.a("")));

        ProfileManager.getMyProfileManager(sys,sessionID).setHost(request.getRemoteAddr());
        ProfileManager.getMyProfileManager(sys,sessionID).setUserName(user);
        ProfileManager.getMyProfileManager(sys,sessionID).setDate(new Date());
        ProfileManager.getMyProfileManager(sys,sessionID).setUserAgent(request.getHeader(a.a("")));
    }

    /**
     * Resources are refreshed from the request on every call, even for an instance already in the
     * session. A new instance is stored when none exists or its system was lost; storing it
     * triggers valueBound.
     */
    public static HTMLInterface getInstance(HttpServletRequest request, String sysCode
		,String resourceName) throws Exception {
		//1- ver se está em sessão
		HTMLInterface wfr = (HTMLInterface) request.getSession()
            .getAttribute(a.a("") + sysCode);

		//2- Criar uma nova, senão encontrada
		//a- obter o sistema;
		//b- instanciar o WFR
		//c- guarda-lo na sessão;
		
		Resources res = null;

		if (resourceName == null || resourceName.trim().length() == 0){
            res = Resources.getInstance(request);           
        } else {
            res = Resources.getInstance(request,resourceName);
        }
		
		if(wfr == null || wfr.getSystem() == null) {
			WFRSystem sys = WFRLoader.getWFR(sysCode).getSystem();
			wfr = new HTMLInterface(sys);
			request.getSession().setAttribute(a.a("") + sysCode, wfr);
		} 

        wfr.setResources(res);

		return wfr;
	}

	/**
	 * Each field of the component receives the fingerprint data together with the component's
	 * digital-code property.
	 */
	public void updateDigital(String formCode, String componentName,
		byte[] digital, String digitalType, boolean isTemplate,PrintWriter out,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		// obter o campo
		WFRForm form = sys.getForm(formCode,data.connection());
		WFRComponent comp = form.getComponent(componentName);
		HTMLForm htmlForm = createForm(formCode, out, request, response, "",true);

		String[] cnt = comp.getFields();
		for (int i = 0; i < cnt.length; i++) {
			String fname = cnt[i];
			htmlForm.writeDigitalToStream(fname,comp.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL),
				digital,digitalType, isTemplate);
		}
	}

	/**
	 * Reloaded whenever the cached info belongs to a different login than the current user.
	 */
	public WFRSkin.WFRUserInfo getUserInfo(){
        
		if (userInfo == null || !userInfo.getUser().equals(user)){
			userInfo = sys.getSkin().getUserInfo(data,user);
		}

		return userInfo;
    }
	/**
	 * Anonymous users may view only reports listed as external for the system.
	 */
	public void checkReportAuthorization(String reportCode) throws Exception{
		if (!this.isAuthenticated() && !sys.getExternalReports().contains(reportCode))
			throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT,reportCode);
	}

	/**
	 * The key names go into the SQL text, while keyValues are passed as parameters in the same
	 * order, so both lists must line up. With no keys there is no filter. Only the first row is
	 * streamed, and nothing is written when no row matches.
	 */
	public void writeStream(String formCode, String fieldName,List keys,List keyValues, HttpServletResponse response, ServletContext servletContext) 
		throws Exception {

		String strWhere = "";
		for(int i=0;i<keys.size();i++){
			if (i == 0){
				strWhere = a.a("");
			}else {
				strWhere+=a.a("");
			}
			strWhere += (String)keys.get(i)+a.a("");
		}

		ResultSet rs = null;

		try {

			rs = data.connection().getResultSet(a.a("") + fieldName + a.a("") + formCode + strWhere, keyValues);

			if(rs.next()) {
				writeStream(rs,fieldName,response,servletContext);
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * In web-module mode the form must be in the configured list or among the system's external
	 * forms. Export and print set headers and skip the HTML wrapper. A component code of -1 means
	 * a search over several fields; any other code searches through that single component's
	 * navigation.
	 */
	public void designComSearch(int searchType, int showType,
		HttpServletRequest request, HttpServletResponse response,
		PrintWriter out) throws Exception {

		ArrayList fieldNames = new ArrayList();
		ArrayList fieldValues = new ArrayList();
		ArrayList fieldValuesNoInternationalized = new ArrayList();
		ArrayList fieldDescriptions = new ArrayList();

		String formCode = Functions.fromISOtoBASE(request.getParameter(a.a("")));

		String componentCode = request.getParameter(a.a(""));
		String fieldValue = request.getParameter(a.a(""));
		String lostFocus= Functions.fromISOtoBASE(request.getParameter(a.a("")));

		boolean exporta = false, imprime = false;
		int rowPosition = -1;

		if(request.getParameter(a.a("")) != null && 
			request.getParameter(a.a("")).equals("")) {
			exporta = true;
		}

		if(request.getParameter(a.a("")) != null && 
			request.getParameter(a.a("")).equals("")) {
			imprime = true;
		}

		// A row position parameter that is not numeric throws NumberFormatException.
		if(request.getParameter(a.a("")) != null)
			rowPosition = Integer.parseInt(request.getParameter(a.a("")));

		WFRForm form  = sys.getForm(formCode,data.connection());

		if ( webModule) {

			boolean isValidForm = WFRConfig.config().getList(a.a(""),a.a("")).indexOf(formCode) != -1;

			if ( (!isValidForm) &&  !(sys.getExternalForms().indexOf(form.getGuid()) != -1)){

				throw new WFRException(ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
			}
		}

		// Manter o encoding do cliente.
		if (exporta) {
			response.setContentType(a.a("") + Settings.CHARSET);
		}
		if (exporta || imprime) {
			response.setHeader(a.a(""),
				a.a(""));

			response.setHeader(a.a(""), a.a(""));

			response.setDateHeader(a.a(""), 0);
		}

		if (fieldValue == null) {
			fieldValue = "";
		}

		// -1: pesquisa por varios campos
		if (Integer.parseInt(componentCode) == -1) {

			ArrayList aFieldsAux = (ArrayList) Functions
				.stringToList(fieldValue,a.a(""));
			ArrayList aDescriptionsAux = (ArrayList) Functions
				.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))),a.a(""));


			aFieldsAux.trimToSize();
			aDescriptionsAux.trimToSize();

			// Index i is kept only when the indexed value parameter is non-empty; a missing
			// parameter throws NullPointerException.
			for (int i = 0; i < aFieldsAux.size(); i++) {
				if(request.getParameter(a.a("") + i).length() > 0) {
					fieldValues.add(Functions.fromISOtoBASE(request
						.getParameter(a.a("") + i)));
					fieldNames.add(aFieldsAux.get(i));
					fieldValuesNoInternationalized.add(request.getParameter(a.a("") + i));
					fieldDescriptions.add(aDescriptionsAux.get(i));
				}
			}
		} else {
			// In single-component mode the value parameter read above holds the field name.
			fieldNames.add(fieldValue);
			fieldValues.add(Functions.fromISOtoBASE(request.getParameter(a.a(""))));
			fieldValuesNoInternationalized.add(request.getParameter(a.a("")));
		}

		fieldNames.trimToSize();
		fieldValues.trimToSize();
		fieldValuesNoInternationalized.trimToSize();
		fieldDescriptions.trimToSize();

		if(!exporta && !imprime) {
			out.println(a.a(""));
			
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getCss() + a.a(""));
			out.println(a.a("") + getSkin().getDir() 
				+ a.a(""));
			out.println(a.a("") 
				+ JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") 
				+ JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") 
				+ JS.getPath(a.a("")) + a.a(""));

			out.println(a.a("") + Settings.CHARSET + a.a(""));
			out.println(a.a(""));
			out.println("");
			
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getDir() + a.a("")); 
			out.println(a.a(""));
			out.println("");
			
			out.println(a.a(""));
		}

		HTMLNavigationShow navigationShow = null; 

		// The component search uses the form's result set. The multi-field search uses the
		// HTMLForm's search element and converts each value for the first component matching its
		// description: encrypted for encrypted components, otherwise converted by the field's data
		// type.
		if(Integer.parseInt(componentCode) != -1) {
			// Como veio apenas o código do form e do componente, não temos um formulario.
			ResultSet rs = data.getFormResultSet(formCode,request);
			WFRComponent compSearch = form.getComponent(componentCode);

			navigationShow = (HTMLNavigationShow)(HTMLElementFactory.getInstance(this,data,
				compSearch,sys,rs,out));

			((HTMLElement)navigationShow).setHttpServletRequest(request);
		} else {
			HTMLForm htmlForm = createForm(formCode, out, request, response, "",false);

			navigationShow = htmlForm.getSearch();

			((HTMLFormSearch)navigationShow).setShowType(showType);

			for(int i=0;i<fieldDescriptions.size();i++){
				List l =  htmlForm.getWFRForm().getComponentsByField2(
					(String)fieldDescriptions.get(i));
				if (!l.isEmpty()){
					WFRComponent comp =  (WFRComponent)l.get(0);
					String value = (String)fieldValues.get(i);

					if(comp.isCrypt()) {
						fieldValues.set(i,Functions.encrypt(value));
					} else {
						fieldValues.set(i,comp.getDataField().getDataType().getUpdateObjectValue(value));
					}

				}
			}
		}

		if(lostFocus == null) {
			lostFocus = a.a("");
		}

		// Moves the navigation result set only when a positive position differs from the current
		// row.
		if(rowPosition > 0 && navigationShow.getNavigationResultSet() != null 
			&& rowPosition != navigationShow.getNavigationResultSet().getRow()) {
			navigationShow.getNavigationResultSet().absolute(rowPosition);
		}

		// Search type 1 filters by the collected fields; any other type navigates using lostFocus.
		if(searchType == 1) {
			navigationShow.searchResults(fieldNames, fieldValues,fieldValuesNoInternationalized,
				exporta,imprime);
		} else {
			navigationShow.navigateResults(lostFocus, exporta,
				imprime);
		}

		if(!exporta && !imprime) {

			// The closing markup is written only for show type 1; for codes of 0 or less, a script
			// first reports whether the form has links.
			if(showType == 1) {
				if(Integer.parseInt(componentCode) <= 0) {
					out.println("");
					out.println(a.a("") + (getData().getFormLink(formCode).size() != 0 )+a.a(""));
					out.println(a.a(""));
					out.println("");
				}

				out.println(a.a(""));
				out.println(a.a(""));
			}
		}
	}

    /**
     * With no access user the answer is false.
     */
    public boolean isManager() {
        if(accessuser != null)
            return accessuser.isManagerOf(sys.getRealCode());
        else
            return false;
    }

	public String getPassword() {
		return password;
	}

    public void checkAccess(boolean flagSerial) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword{
        checkAccess(flagSerial, 1);
    }

    /**
     * Empty login or password is denied. The access user's own check runs only when flagSerial is
     * set.
     */
    private void doCheckAccess(boolean flagSerial)
            throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {

        if(user.length() == 0 || password.length() == 0) {
            throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
        } else {

            if(flagSerial && accessuser != null) {
                accessuser.checkAccess(false);
            }
        }
    }

/**
 * Only the first action for the code is used, and only action code 12, rule execution, is handled;
 * other codes do nothing. Each input starts as VARIANT_NULL, and action parameters fill inputs by
 * position. The parameter list must not be longer than the rule's inputs, or the array index
 * fails.
 */
public void executeRule(ComponentInterface uiComp,String actionCode, WFRFormData formData, PrintWriter out,HttpServletRequest request,HttpServletResponse response, boolean returnJSComp)
		throws Exception {


		List actions = uiComp.getActions(actionCode);

		if(actions != null && actions.size() > 0) {
			WFRAction action = (WFRAction) actions.get(0);

			// somente acoes de execucao de regra (codigo 12)
			switch (action.getCode()) {
				case 12:
					String ruleName = action.getParam(a.a(""));
					if (action.getParam(a.a("")) != null && action.getParam(a.a("")).equals("")){
						return;
					}

					if (sys.getJSManager().isJSRule(ruleName)){
						return;
					} else {
						try {

							WFRRuleClient uiResource = new WFRRuleClient(sys,data,out,request);

							WFRRule rule = this.getSystem().getRuleManager().getRuleClass(
									ruleName,uiResource,data.connection(),formData, isDevelopmentMode());

							List fsList = Functions.stringToList(action.getParam(a.a("")), a.a(""));
							Variant hashv[] = new Variant[rule.getInputNames().length];

							for(int i=0;i<hashv.length;i++){
								hashv[i] = Variant.VARIANT_NULL;
							}

							for (int i = 0; i < fsList.size(); i++) {
								String value = (String) fsList.get(i);
								Matcher m = null;

								if ((m = literalPattern.matcher(value)).find()) {
									// é um literal,
									hashv[i] = VariantPool.get(m.group(1));
								} else if((m = fieldNoDBAwarePattern.matcher(value)).find()){
									String fName = m.group(1);
									Object obj = formData.getValue(new String[]{fName});
									// A field missing from the form data is read from the request
									// parameter for its component code, taken from
									// CURRENT_REQUEST.
									if (obj == null && uiComp.getForm()!= null){
										WFRComponent comp = uiComp.getForm().getComponentByName(fName);
										HttpServletRequest req = CURRENT_REQUEST.get();
										if (comp != null && req != null){
											obj = req.getParameter(a.a("") + comp.getCode());
										}
									}

									if(obj == null) {
										hashv[i] = Variant.VARIANT_NULL;
									} else {
										hashv[i] = new Variant(rule.getMetaData().get(i), obj.toString());
									}
								} else if((m = fieldPattern.matcher(value)).find()){ 
									String fName = m.group(1);
									Object value2 = formData.getValue(new String[]{fName});
									if(value2 == null) {
										hashv[i] = Variant.VARIANT_NULL;
									} else if (value2 instanceof  Data){
										hashv[i] = new Variant(value2);
									}else {
										hashv[i] = new Variant(rule.getMetaData().get(i), value2.toString());
									}}

							}

							String formCode = request != null ? request.getParameter(a.a("")) : null;
							if (returnJSComp){
								out.println(a.a("") + sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
								WFRForm form = sys.getForm(formCode,data.connection());
								if (form.getRuleJSManager() != null){
									out.println(a.a("") + form.getRuleJSManager().getJsName(this) + a.a(""));
								}
							}

							// Commits after the rule runs; any exception from building or running
							// it rolls back on the data connection and is rethrown.
							data.connection().startTransactionIfNecessary();

							rule.execute(hashv);

							data.connection().commitTransaction();

							// After a server-side run with a request and a form code, components
							// changed in the form data are rendered again. The script wrapper is
							// left out when out is an InnerPrintWriter.
							if (!returnJSComp){
								if (request != null){
									boolean hasForm = formCode != null && formCode.length() > 0;
									if (hasForm){
										List l = formData.updateResultSetWithChanged(data);
										if (!(out instanceof InnerPrintWriter)){
											out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));	
											out.println(a.a(""));
										}
										for(int i=0;i<l.size();i++){
											HTMLElement element = HTMLElementFactory.getInstance(this,data,(WFRComponent)l.get(i),
												sys,formData.getResultSet(),out);
											element.setHttpServletRequest(request);
											element.setHttpServletResponse(response);
											element.innerHTML(new WFRPrintWriter(out),"");
										}
										if (!(out instanceof InnerPrintWriter)){
											out.println(a.a(""));	
										}
									}
								}
							}
						} catch (Exception e) {
							if (data != null){
								data.connection().rollbackTransaction();
							}
							throw e;
						}
					}
					break;
			}
		}
	}

	/**
	 * Returns the web-module flag only while no login or password is set; once logged in, the
	 * answer is false.
	 */
	public boolean getWebModule(){
		if(user.length() == 0 || password.length() == 0) {
			return this.webModule;
		}
		return false;
	}

	public Map<String,Map<String,WFRFieldDefaultValue>> getDefaultValuesMap(){
		return defaultValuesMap;
	}

    /**
     * The result set comes from getFormResultSet and is not closed here.
     */
    public void designImageStream(String formCode, String fieldName, String criteria, PrintWriter out, HttpServletResponse response, ServletContext servletContext) throws Exception {
        
        ResultSet rs = data.getFormResultSet(formCode);
        writeStream(rs,fieldName,response,servletContext);
    }
}
