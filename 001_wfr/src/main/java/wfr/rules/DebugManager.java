/*
 * Keeps one debug session per session ID for each system, in a static map keyed first by system
 * code and then by session ID, and lets a client drive running rules through it. Callers get a
 * manager from getDebugManager, which falls back to the shared global session when the caller's
 * own session is inactive but the global one is active. An active manager holds breakpoints, a
 * step target rule ID and a status; rules ask existsBreakPoint whether to pause, and the client
 * steps or resumes them with defineNextDebugStep. Activation needs development mode, and state is
 * reported as XML call stacks of the running rules.
 */
package wfr.rules;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

/**
 * Administrador de debug.
 */
public class DebugManager
{
	/**
	 * Step commands passed as the status argument of defineNextDebugStep; NOSTATUS is the value
	 * removeStepFlag resets to.
	 */
	public static final int NOSTATUS = 0;
	public static final int STEPINTO = 1;
	public static final int RESUME = 2;
	public static final int RESUMEALL = 3;
	public static final int STOP = 4;
	public static final int STEPOVER = 5;
	public static final int STEPRETURN = 6;
	
	/**
	 * Session ID of the shared global manager; addDebugManager marks it global and in development
	 * mode, so the setters for host, user, date and agent leave its identity unchanged.
	 */
	public static final String GLOBAL_SESSION_ID = "00000000000000000000000000000000";
	
	/**
	 * One breakpoint, stored in breakPoints under the key flowID followed by expressionID.
	 */
	public class BreakPointInfo
	{
		public String flowID;
		public String expressionID;
	}
	
	/**
	 * Thrown by defineNextDebugStep when the rule ID matches no running rule.
	 */
	public class DubugRuleNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1604543753634885025L;

		public DubugRuleNotFoundException(String msg)
		{
			super(msg);
		}
	}
	
	private static final String IDENT = "  ";
	
	/**
	 * SimpleDateFormat is not thread-safe; its only use is inside getActiveSessions, which is
	 * synchronized on the class, so calls never overlap.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(a.a(""));
	
	private static final String MAKER_USER_AGENT = "";
	
	private static final Logger logger = Logger.getLogger(DebugManager.class);
	
	/**
	 * System code to session ID to manager; every static accessor is synchronized on the class, so
	 * all access to these maps is serialized.
	 */
	private static final Map<String, Map<String, DebugManager>> debugManagers = new HashMap<String, Map<String, DebugManager>>(0);
	
	/**
	 * Registers a new manager, replacing any existing entry for the same ID, and for the global ID
	 * fills a fixed identity and turns on development mode.
	 */
	private static final synchronized DebugManager addDebugManager(String sessionID, WFRSystem system)
	{
		DebugManager debugManager = new DebugManager(system);
		debugManager.setSessionID(sessionID);
		
		Map<String, DebugManager> debugList = getMap(system);
		debugList.put(sessionID, debugManager);
		
		if (sessionID.equals(DebugManager.GLOBAL_SESSION_ID))
		{
			debugManager.global = true;
			debugManager.host = MAKER_USER_AGENT;
			debugManager.username = MAKER_USER_AGENT;
			debugManager.userAgent = MAKER_USER_AGENT;
			debugManager.date = new Date();
			
			debugManager.developmentMode = true;
		}

		
		return debugManager;
	}
	
	public static final DebugManager getGlobalDebugManager(WFRSystem system)
	{
		return getDebugManager(DebugManager.GLOBAL_SESSION_ID, system);
	}
	
	/**
	 * Always creates the global manager and the caller's own manager if either is missing.
	 * Example: session S1 inactive and global active returns the global manager, so S1's rules are
	 * debugged by the global session; if neither is active, S1's own manager is returned.
	 */
	public static final synchronized DebugManager getDebugManager(String sessionID, WFRSystem system)
	{
		DebugManager debugManager = getMap(system).get(sessionID);
		if (sessionID.equals(DebugManager.GLOBAL_SESSION_ID))
		{
			if (debugManager == null)
				debugManager = addDebugManager(sessionID, system);
			
			return debugManager;
		}
		else
		{
			DebugManager global = getGlobalDebugManager(system); // Sesion global.
			
			if (debugManager == null)
				debugManager = addDebugManager(sessionID, system);
			
			if (debugManager.isActive())
				return debugManager;
			else if (global.isActive())
				return global;
			
			return debugManager;
		}
	}
	
	/**
	 * Unlike getDebugManager, never falls back to the global manager, so it is used to act on the
	 * caller's own session.
	 */
	public static final synchronized DebugManager getMyDebugManager(String sessionID, WFRSystem system)
	{
		DebugManager debugManager = getMap(system).get(sessionID);
		if (debugManager == null)
			debugManager = addDebugManager(sessionID, system);
			
		return debugManager;
	}
	
	/**
	 * A later lookup for the same ID creates a fresh, inactive manager.
	 */
	public static final synchronized void removeDebugManager(String sessionID, WFRSystem system)
	{
		getMap(system).remove(sessionID);
	}
	
	/**
	 * Creates the per-system map on first use.
	 */
	private static final synchronized Map<String, DebugManager> getMap(WFRSystem system)
	{
		Map<String, DebugManager> map = DebugManager.debugManagers.get(system.getCode());
		if (map == null)
		{
			map = new HashMap<String, DebugManager>();
			DebugManager.debugManagers.put(system.getCode(), map);
		}
		
		return map;
	}
	
	/**
	 * Throws access denied when no request is bound to the current thread or when a request header
	 * does not equal the expected value.
	 */
	public static void validateSecurity() throws Exception
	{
		HttpServletRequest req = HTMLInterface.CURRENT_REQUEST.get();
		if (req != null)
		{
			if (!"".equals(req.getHeader(a.a(""))))
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
		else
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	/**
	 * Writes every development-mode session except the global one, each with its active and paused
	 * flags, host, user, start date and user agent, then the global session last; the global
	 * manager is created here if it did not exist.
	 */
	public static synchronized String getActiveSessions(WFRSystem system)
	{
		
		StringBuilder str = new StringBuilder();
		
		//Encabezado XML
		str.append(a.a("") + Settings.CHARSET + a.a(""));
		
		str.append(a.a(""));
		DebugManager global = DebugManager.getGlobalDebugManager(system);
		Map<String, DebugManager> debugList = DebugManager.getMap(system);
		for (DebugManager debugManager : debugList.values())
		{
			// Sessions outside development mode are left out of the list.
			if (debugManager.isDevelopmentMode() && !debugManager.getSessionID().equals(DebugManager.GLOBAL_SESSION_ID))
			{
				str.append(IDENT).append(a.a(""))
				.append(debugManager.getSessionID())
				.append(a.a("") + debugManager.isActive() + a.a(""))
				.append(debugManager.isPaused())
				.append(a.a(""));
	
				str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), debugManager.getHost()));
				str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(debugManager.getUserName())));
				str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(debugManager.getDate())));
				str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(debugManager.getUserAgent())));
				str.append(IDENT).append(a.a(""));
			}
		}
		
		str.append(IDENT).append(a.a("") + global.isActive() + a.a("") + global.isPaused() + a.a(""));
		str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getHost()));
		str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getUserName()));
		str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(global.getDate())));
		str.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getUserAgent()));
		str.append(IDENT).append(a.a(""));
		str.append(a.a(""));

		return str.toString();
	}
	
	private WFRSystem system;
	
	/**
	 * Replaced as a whole by defineBreakPoints rather than edited in place.
	 */
	private Map<String, BreakPointInfo> breakPoints = new HashMap<String, BreakPointInfo>(0);
	
	private boolean active = false;
	private boolean developmentMode = false;
	/**
	 * RID of the root rule being stepped; existsBreakPoint pauses on any check made with this ID.
	 * It is -1 when no step is pending.
	 */
	private int stepBreak = -1;
	private String host = ""; // IP.
	private String username = ""; // Nombre de usuario.
	private Date date = new Date(); // Fecha de inicio de sesion.
	
	private String sessionID = ""; // Session ID.
	
	private String userAgent = "";

	private boolean global = false;
	
	private int currentStatus = DebugManager.NOSTATUS;
	
	private DebugManager(WFRSystem system)
	{
		this.system = system;
	}

	

	
	/**
	 * Writes one rule element and, unless isPaused is true, its inputs, variables and child rules,
	 * with children written recursively two indents deeper. With isPaused true only the single
	 * rule element is written, as getDebugState needs.
	 */
	private void addRuleToCallStack(WFRRule rule, StringBuilder xmlStr, String ident, boolean isPaused) throws Exception
	{
		// REGLA
		xmlStr.append(ident).append(Functions.formatMessage(a.a("") + (isPaused ? a.a("") : "") + a.a(""), Functions.stringToXMLString(rule.getRuleName()), String.valueOf(rule.getRID()), Functions.stringToXMLString(rule.getLastAnalyzedBreakPointName()), rule.getStatusCode(), (rule instanceof WFRJSRule ? a.a("") : a.a("")), String.valueOf(rule.getCurrentStepTime())));

		if (!isPaused)
		{
			
			// PARAMETROS DE ENTRADA
			xmlStr.append(ident).append(IDENT).append(a.a(""));
			
			String[] nameList = rule.getInputNames();
			for (int i = 0; i < nameList.length; i++)
			{
				String tmp = nameList[i];
				Variant varTmp = rule.getVariableValueByName(tmp);
				Variant.VariantReducedInfo infoTmp = varTmp.getReducedString();
				xmlStr.append(ident).append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(tmp), varTmp.getType().getFlowName(), infoTmp.reduced, varTmp.isNull(), Functions.stringToXMLString(infoTmp.value)));
			}

			xmlStr.append(ident).append(IDENT).append(a.a(""));
			
			//VARIABLES.
			xmlStr.append(ident).append(IDENT).append(a.a(""));
			
			nameList = rule.getVariableNames();
			for (int i = 0; i < nameList.length; i++)
			{
				String tmp = nameList[i];
				Variant varTmp = rule.getVariableValueByName(tmp);
				Variant.VariantReducedInfo infoTmp = varTmp.getReducedString();
				xmlStr.append(ident).append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(tmp), varTmp.getType().getFlowName(), infoTmp.reduced, varTmp.isNull(), Functions.stringToXMLString(infoTmp.value)));
			}

			xmlStr.append(ident).append(IDENT).append(a.a(""));
			
			// SUBREGLA.
			xmlStr.append(ident).append(IDENT).append(a.a(""));
			
			// Iterates a copy of the children; a child whose parent is not this rule is skipped.
			Object[] children = rule.getChildren().toArray();
			for (Object tmp : children)
			{
				if (((WFRRule)tmp).getParent() == rule)
				{
					addRuleToCallStack((WFRRule)tmp, xmlStr, ident + IDENT + IDENT, false);
				}
			}

			xmlStr.append(ident).append(IDENT).append(a.a(""));
			xmlStr.append(ident).append(a.a(""));
		}
	}
	
	/**
	 * Returns null both when no running rule has this ID and when the lookup throws, so callers
	 * treat both as a missing rule.
	 */
	private WFRRule getRule(int rid)
	{
		WFRRule rule = null;
		try
		{
			rule = this.getRuleManager().getRunningRule(rid);
		}
		catch(Exception e)
		{
		}
		
		return rule;
	}

	/**
	 * True only while active, when either the rule is the step target or the pair is a breakpoint.
	 * Example: flowID F1 and expressionID E2 look up key F1E2.
	 */
	public boolean existsBreakPoint(int ruleID, String flowID, String expressionID)
	{
		if (this.active && (this.stepBreak == ruleID || this.breakPoints.containsKey(flowID + expressionID)))
			return true;
		
		return false;
	}

	public int getCurrentStatus()
	{
		return this.currentStatus;
	}
	
	/**
	 * Obtiene la configuracion del debug.
	 * @return
	 * @throws Exception
	 */
	public String getDebugInfo() throws Exception
	{
		// Only root rules (no parent) that are not stopped are expanded, and their children appear
		// nested through addRuleToCallStack. Any exception is logged at debug level and rethrown.
		StringBuilder str = new StringBuilder();
		try
		{
			WFRRule tmpRoot = null;
			
			//Encabezado XML
			str.append(a.a("") + Settings.CHARSET + a.a(""));

			str.append(a.a("") + this.isActive() + a.a(""));

			str.append(IDENT).append(a.a(""));
			
			if (this.active)
			{
				Object[] ruleList = this.getRuleManager().getRunningRules();
				for (int i = 0; i < ruleList.length; i++)
				{
					tmpRoot = (WFRRule)ruleList[i];
					if (tmpRoot.getParent() == null && tmpRoot.getStatusId() != WFRRule.STOPPED)
						this.addRuleToCallStack((WFRRule)ruleList[i], str, IDENT + IDENT, false);
				}
			}

			str.append(IDENT).append(a.a(""));
			
			str.append(a.a(""));
		}
		catch(Exception e)
		{
			DebugManager.logger.debug(e);
			throw e;
		}
		
		return str.toString();
	}
	
	/**
	 * The useComma flag puts a separator between entries but not before the first; while inactive
	 * no entries are written.
	 */
	public String getJsonBreakPoints()
	{
		StringBuilder json = new StringBuilder();
		json.append("");
		if (this.isActive())
		{
			if (this.breakPoints.size() > 0)
			{
				boolean useComma = false;
				for (BreakPointInfo breakPoint : this.breakPoints.values())
				{
					if (!useComma)
					{
						useComma = true;
					}
					else
					{
						json.append(a.a(""));
					}
					
					json.append(a.a("")).append(breakPoint.flowID).append(a.a("")); 
					json.append(a.a("")).append(breakPoint.expressionID).append(a.a(""));
				}
			}
		}
		
		json.append("");
		
		return json.toString();
	}
	
	/**
	 * Lists only paused running rules, each as a bare rule element without inputs, variables or
	 * children.
	 */
	public String getDebugState() throws Exception
	{
		StringBuilder str = new StringBuilder();
		
		//Encabezado XML
		str.append(a.a("") + Settings.CHARSET + a.a(""));
		str.append(a.a(""));
		
		if (this.active)
		{
			Object[] ruleList = this.getRuleManager().getRunningRules();
			for (int i = 0; i < ruleList.length; i++)
				if (((WFRRule)ruleList[i]).isPaused())
					this.addRuleToCallStack((WFRRule)ruleList[i], str, IDENT, true);
		}
		
		str.append(a.a(""));
		
		return str.toString();
	}

	public WFRSystem getSystem()
	{
		return system;
	}
	
	public void setSystem(WFRSystem system)
	{
		this.system = system;
	}
	
	/**
	 * Ignored on the global manager, as are the other identity setters, to keep its fixed
	 * identity.
	 */
	public void setUserName(String userName)
	{
		if (!this.global)
			this.username = userName;
	}
	
public String getUserName()
	{
		return this.username;
	}

	public void setHost(String host)
	{
		if (!this.global)
			this.host = host;
	}

	public String getHost()
	{
		return this.host;
	}

	public void setDate(Date date)
	{
		if (!this.global)
			this.date = date;
	}

	public Date getDate()
	{
		return this.date;
	}
	
	/**
	 * Checks every running rule of the system, not only those of this session, and is false while
	 * inactive.
	 */
	public boolean isPaused()
	{
		if (this.active)
		{
			Object[] ruleList = this.getRuleManager().getRunningRules();
			for (int i = 0; i < ruleList.length; i++)
				if (((WFRRule)ruleList[i]).isPaused())
					return true;
		}
		
		return false;		
	}
	
	/**
	 * Builds a new map and swaps it in, so breakpoints not in the XML are removed; a repeated flow
	 * and expression pair keeps the last one read. Ignored while inactive.
	 */
	public void defineBreakPoints(String xml)
	{
		if (this.active)
		{
			Document flow = this.getDocument(xml);
	
			Element root = flow.getRootElement();
			List<Element> breakPoints = root.getChildren(a.a(""));
			Map<String, BreakPointInfo> breakPointList = new HashMap<String, BreakPointInfo>(breakPoints.size());
			for (Element breakPoint : breakPoints)
			{
				BreakPointInfo breakPointInfo = new BreakPointInfo();
				breakPointInfo.flowID = breakPoint.getAttributeValue(a.a(""));
				breakPointInfo.expressionID = breakPoint.getAttributeValue(a.a(""));
				
				breakPointList.put(breakPointInfo.flowID + breakPointInfo.expressionID, breakPointInfo);
			}
			
			this.breakPoints = breakPointList;
		}
	}
	
	/**
	 * Activa o desactiva el debug.
	 * @param activate
	 */
	public synchronized String setActive(boolean activate) throws Exception
	{
		// Errors are returned as an XML string rather than thrown; an empty string means the call
		// went through.
		if (!WFRSystem.isEnterpriseType() && !WFRSystem.isExtremeType())
			 return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION, ""), this.system.getResources());
		
		if (activate)
		{
			// Si el profile manager esta activo emite un error.
			ProfileManager wfrProfile = ProfileManager.getProfileManager(this.system, this.sessionID);
			if (wfrProfile.isActive())
			{
				 return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), this.system.getResources());
			}
		}
		
		// Nothing changes outside development mode or when already in the requested state.
		if (this.developmentMode && this.active != activate)
		{
			this.active = activate;
			
			// Si se desactiva el debug.
			if (!activate)
			{
				// Si hay alguna regla corriendo se libera hasta finalizar.
				Object[] ruleList = this.getRuleManager().getRunningRules();
				// Deactivation resumes only the first running rule whose manager has this session
				// ID, then leaves the loop.
				if (ruleList.length > 0)
				{
					for (Object tmpRule : ruleList)
					{
						// Si la sesion es la propietara del debug se libera.
						if (((WFRRule)tmpRule).getDebugManager().getSessionID().equals(this.sessionID))
						{
							((WFRRule)tmpRule).resumeAll();
							break;
						}
					}
				}
			}
		}
		
		return "";
	}

	public boolean isActive()
	{
		return this.active;
	}

	private void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public String getSessionID()
	{
		return this.sessionID;
	}

	public boolean isGlobal()
	{
		return this.global;
	}

	/**
	 * currentStatus is set before the rule lookup, so it changes even when the rule is not found
	 * and the exception is thrown. An unknown status only changes currentStatus.
	 */
	public void defineNextDebugStep(int rid, int status) throws Exception
	{
		if (this.active)
		{
			this.currentStatus = status;
			WFRRule rule = getRule(rid);
			if (rule != null)
			{
				WFRRule root = rule.getRoot();
				switch (status)
				{
					case STEPINTO:
						// Stepping modes target the root rule's RID, so existsBreakPoint pauses on
						// the next check made with that ID; RESUME, RESUMEALL and STOP clear the
						// target.
						this.stepBreak = root.getRID();
						if (rule != null)
							rule.resumeInto();
						break;
					case STEPOVER:
						this.stepBreak = root.getRID();
						if (rule != null)
							rule.resumeNextChild();
						break;
					case RESUME:
						this.stepBreak = -1;
						if (rule != null)
							rule.resumeNext();
						break;
					case RESUMEALL:
						this.stepBreak = -1;
						if (rule != null)
							rule.resumeAll();
						break;
					case STEPRETURN:
						this.stepBreak = root.getRID();
						if (rule != null)
							rule.resumeCurrent();
						break;
					case STOP:
						this.stepBreak = -1;
						if (rule != null)
						{
							rule.stop();
						}
						break;
				}
			}
			else
			{
				throw new DubugRuleNotFoundException(a.a(""));
			}
		}
	}
	
	/**
	 * Returns true when the XML parses, even if the XPath finds nothing and no rule is created;
	 * any exception gives false. The connection is opened only when a rule is created and closed
	 * in finally, with null when none was opened.
	 */
	public boolean defineExpression(String xml) throws Exception
	{
		if (this.active)
		{
			DBConnection con = null;
			try
			{
				Document expressionDocument = Functions.parseXMLString(xml, null, false);
				XPath xpath = XPath.newInstance(a.a(""));
				Element rootRule = (Element)xpath.selectSingleNode(expressionDocument.getRootElement());
				
				if (rootRule != null)
				{
					con = this.system.getNewDBConnection();
					this.system.getRuleManager().createFromXML(con, expressionDocument.getRootElement(), this.sessionID);
				}

				return true;
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				DBConnection.closeObject(con);
			}
		}
		
		return false;
	}
	
	/**
	 * The instance is looked up under expressionID followed by this session ID, the same session
	 * ID defineExpression passes when creating it. It runs with the paused rule's variables and
	 * inputs; inactive, missing rule or missing instance give the empty string variant's XML.
	 */
	public String runExpression(String expressionID, int rid) throws Exception
	{
		if (this.active)
		{
			WFRRule rule = this.getRule(rid);
			if (rule != null)
			{
				// Debe crear una instancia de la expresion.
				WFRRule currentInstance = this.system.getRuleManager().getRuleInstance(expressionID + this.sessionID, rule.connection, rule.getClient(), rule.fields);
				
				if (currentInstance != null)
				{
					currentInstance.setCurrentVariables(rule.getCurrentVariables());
					return currentInstance.start(rule.getCurrentInputs()).getXMLString();
				}
			}
		}
		
		
		return Variant.VARIANT_STRING_EMPTY.getXMLString();
	}
	
	/**
	 * Trims the input and refuses documents with a DOCTYPE; on any parse failure it logs and
	 * returns null.
	 */
	private Document getDocument(String xml)
	{
		try
		{
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader(xml.trim()));
			SAXBuilder builder = new SAXBuilder();
			// Sin DOCTYPE: evita entidades externas.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return builder.build(input);
		}
		catch(Exception e)
		{
			DebugManager.logger.error("", "", e);
			return null;
		}
	}
	
	/**
	 * Sets null when isNull is true or value is null; decodes Base64 when varBase64Encoding equals
	 * the fixed marker, otherwise converts the text to the named type. Ignored while inactive or
	 * when the rule is missing.
	 */
	public void defineVariableValue(int rid, String varName, String value, String varType, String varBase64Encoding, boolean isNull) throws Exception
	{
		if (this.active)
		{
			WFRRule rule = this.getRule(rid);
			if (rule != null)
			{
				if (isNull || value == null)
					rule.setVariableValue(varName, Variant.VARIANT_NULL);
				else
				{
					if (a.a("").equals(varBase64Encoding) && value != null)
						rule.setVariableValue(varName, new Variant(Functions.getFromBase64(value)));
					else
						rule.setVariableValue(varName, new Variant(WFRRuleType.get(varType), value, false));
				}
			}
		}
	}
	
	/**
	 * Returns the empty string while inactive or when the rule is not found.
	 */
	public String getVariableValue(int rid, String varName) throws Exception
	{
		if (this.active)
		{
			WFRRule rule = this.getRule(rid);
			if (rule != null)
			{
				return rule.getVariableValueByName(varName).getXMLString();
			}
		}
		
		return ""; 
	}

	private WFRRuleManager getRuleManager()
	{
		return this.system.getRuleManager();
	}

	public void setUserAgent(String userAgent)
	{
		if (!this.global)
			this.userAgent = userAgent;
	}

	public String getUserAgent()
	{
		return this.userAgent;
	}

	public boolean isDevelopmentMode()
	{
		return this.developmentMode;
	}

	/**
	 * When turning development mode off, deactivation runs first, because setActive only acts
	 * while developmentMode is still true; reversing the order would leave the session active.
	 */
	public void setDevelopmentMode(boolean developmentMode)
			throws Exception
	{
		if (this.developmentMode != developmentMode)
		{
			if (!developmentMode)
			{
				if (this.active)
					this.setActive(false);
			}
			
			this.developmentMode = developmentMode;
		}
	}

	/**
	 * Clears the step target and status so breakpoint checks fall back to explicit breakpoints
	 * only.
	 */
	public void removeStepFlag()
	{
		this.stepBreak = -1;
		this.currentStatus = DebugManager.NOSTATUS;
	}
}
