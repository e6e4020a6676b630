/*
 * Builds a timing trace of rule execution for each user session and renders it as XML. Instances
 * live in a static registry keyed by system code and then by session ID, and GLOBAL_SESSION_ID
 * names one shared collector. getProfileManager falls back to that shared collector when a
 * session's own collector is inactive. While a rule runs, each mark*Start method appends a
 * ProfileFlow or ProfileExpression to profileData and stores it on the rule's current ProfileFlow.
 * The matching mark*End method stamps that same stored entry, so an end call depends on its start
 * having run while not paused. start, snapshot, finish and abort control activation, and
 * deactivating clears the recorded entries.
 */
package wfr.rules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ProfileManager {
	/**
	 * Session date shown by getActiveSessions; setDate leaves it unchanged on the global manager.
	 */
	private Date date=new Date();
	private String host="";
	private String userAgent;
	private String userName="";
	private boolean global;
	private boolean active;
	private String sessionID;
	private boolean paused;
	/**
	 * Value that validateSecurity compares a request header against, and the user agent given to
	 * the global manager.
	 */
	private static final String MAKER_USER_AGENT="";
	private boolean developmentMode;
	/**
	 * Reserved registry key for the shared collector; getActiveSessions reports it apart from the
	 * per-session managers.
	 */
	public static final String GLOBAL_SESSION_ID="00000000000000000000000000000000";
	/**
	 * Zero while a run is being recorded; snapshot sets it only for rendering, while finish leaves
	 * it set.
	 */
	private long endTime;
	/**
	 * Outer key is WFRSystem.getCode(), inner key is session ID; it is reached only through
	 * getManagers, which creates a system's inner map on first use.
	 */
	private static final Map<String,Map<String,ProfileManager>> profileManagers=new HashMap<String, Map<String,ProfileManager>>();
	/**
	 * Backs getNextId, so the first id issued is 1 and a parentId of 0 marks a flow with no parent
	 * rule.
	 */
	private long idRegister;
	private long startTime;
	private static SimpleDateFormat DATE_FORMAT=new SimpleDateFormat(a.a(""));
	/**
	 * Entries are appended in creation order under this object's lock, so ids increase along the
	 * list.
	 */
	private List<ProfileData> profileData=Collections.synchronizedList(new ArrayList<ProfileData>(1000));
	private WFRSystem system;
	/**
	 * Base of every trace entry; an endTime of 0 means the entry is still open, and entries order
	 * by id alone.
	 */
	public abstract class  ProfileData implements Comparable<ProfileData>{
		public long id;
		public long parentId;
		public long startTime;
		public long endTime;
		public String description="";
		public boolean executed;
		/**
		 * Writes the same markup as toXML but into the caller's builder, so toXML(int,int) needs
		 * no intermediate string per entry.
		 */
		public void appendtoXML(StringBuilder xml){
			String attributes=getExtraAttributes();
			xml.append(a.a("")+getTagName()+
					a.a("")+id+
					a.a("")+parentId+a.a(""));
			xml.append(a.a("")+Functions.stringToXMLString(description)+a.a("")+
					(attributes!=null?attributes:"")+
					a.a(""));
			// An open entry is written with the current nanoTime as its end, so a snapshot shows
			// elapsed time so far while executed stays false.
			xml.append(a.a("")+startTime+a.a("")
					+(endTime>0?endTime:System.nanoTime())+a.a("")
					+executed+
					a.a(""));
		}
		public abstract String getTagName();
		/**
		 * Subclass hook; null adds nothing to the element.
		 */
		public String getExtraAttributes(){
			return null;
		}
		public String toXML(){
			StringBuilder xml=new StringBuilder();
			String attributes=getExtraAttributes();
			xml.append(a.a("")+getTagName()+
					a.a("")+id+
					a.a("")+parentId+a.a(""));
			xml.append(a.a("")+Functions.stringToXMLString(description)+a.a("")+
					(attributes!=null?attributes:"")+
					a.a(""));
			xml.append(a.a("")+startTime+a.a("")
					+(endTime>0?endTime:System.nanoTime())+a.a("")
					+executed+
					a.a(""));
			return xml.toString();
		}
		@Override
		public int compareTo(ProfileData data) {
			if(this.id==data.id)
				return 0;
			else if(this.id>data.id)
				return 1;
			
			return -1;
		}
	}
	/**
	 * One entry per rule invocation; each last* field keeps the newest child entry of its kind so
	 * the matching end mark can close it, and lastProcess supplies nested rules' parentId.
	 */
	public class ProfileFlow extends ProfileData{
		public long recycleCounter;
		public ProfileExpression lastProfileDecision;
		public ProfileExpression lastProcess;
		public ProfileExpression lastProfileExpression;
		public ProfileExpression lastProfileLoop;
		public ProfileExpression lastProfileReturn;
		public int RID;
		public String getTagName() {
			return a.a("");
		}
		public String toString(){
			return toXML();
		}
		@Override
		public String getExtraAttributes(){
			return a.a("")+RID+a.a("")+recycleCounter+a.a("");
		}
	}
	/**
	 * Entry for a single decision, loop, return or expression; name holds the expression text and
	 * description its data type.
	 */
	public class ProfileExpression extends ProfileData{
		public String type;
		public String name;
		public String getTagName() {
			return a.a("");
		}
		@Override
		public String getExtraAttributes(){
			return a.a("")+name+a.a("")+type+a.a("");
		}
		public String toString(){
			return toXML();
		}
	}
	/**
	 * Returns result unchanged so the caller can pass the evaluated value straight through; the
	 * timing goes to the entry markDecisionStart stored in lastProfileDecision.
	 */
	public synchronized boolean markDecisionEnd(WFRRule rule,boolean result) {
		if(!paused){
			long endTime=System.nanoTime();
			rule.getProfileFlow().lastProfileDecision.endTime=endTime;
			rule.getProfileFlow().lastProfileDecision.executed=true;
		}
		return result;
	}
	public String getUserAgent() {
		return userAgent;
	}
	/**
	 * Covers every current entry; like snapshot(int,int) it returns empty text unless active.
	 */
	public synchronized String snapshot(){
		return snapshot(0,profileData.size());
	}
	public void setUserAgent(String userAgent) {
		if(!global)
			this.userAgent = userAgent;
	}
	public boolean isActive(){
		return active;
	}
	/**
	 * Always returns true so it can sit inside a boolean expression; when paused nothing is
	 * recorded and lastProfileLoop keeps its previous entry.
	 */
	public synchronized boolean markLoopStart(WFRRule rule, String expression,String dataType) {
		if(!paused){
			long startTime=System.nanoTime();
			ProfileExpression profileData=new ProfileExpression();
			profileData.id=getNextId();
			profileData.parentId=rule.getProfileFlow().id;
			profileData.name=expression;
			profileData.description=dataType;
			profileData.startTime=startTime;
			profileData.type="";
			rule.getProfileFlow().lastProfileLoop=profileData;
			rule.getProfileFlow().lastProcess=profileData;
			this.profileData.add(profileData);
		}
		return true;
	}
	public synchronized void markFlowEnd(WFRRule rule){
		if(!paused){
			long endTime=System.nanoTime();
			rule.getProfileFlow().endTime=endTime;
			rule.getProfileFlow().executed=true;
		}
	}
	public String getUserName() {
		return userName;
	}
	public synchronized String toXML(){
		return toXML(0,profileData.size());
	}
	/**
	 * Private so instances come only from addProfileManager and are always registered.
	 */
	private ProfileManager(WFRSystem system){
		this.system=system;
	}
	public void setSystem(WFRSystem system) {
		this.system = system;
	}
	/**
	 * Refusals are returned as exception XML rather than thrown: one for an edition that lacks the
	 * feature, and one for activating while a DebugManager for this session is active. An empty
	 * string means accepted.
	 */
	public synchronized String setActive(boolean active) throws Exception{
		if(!WFRSystem.isEnterpriseType()&&!WFRSystem.isExtremeType())
			return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION,""),system.getResources());
		else if(active){
			DebugManager dm=DebugManager.getDebugManager(sessionID,system);
			if(dm.isActive())
				return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), system.getResources());
		}
		// Outside development mode the call returns empty but active stays as it was; an unchanged
		// value is also a no-op.
		if(developmentMode&&this.active!=active){
			this.active=active;
			// Deactivation discards the entries of the manager registered under this session ID.
			if(!active){
				ProfileManager pm=getManagers(getSystem()).get(getSessionID());
				if(pm!=null)
					pm.profileData.clear();
			}
		}
		return "";
	}
	public synchronized int size(){
		return profileData.size();
	}
	/**
	 * Lists each development-mode session manager of the system except the global one, then
	 * appends the global manager's state once. Calling getGlobalProfileManager first guarantees
	 * that pm exists.
	 */
	public static synchronized String getActiveSessions(WFRSystem system) {
		StringBuilder messages=new StringBuilder();
		messages.append(a.a("")+Settings.CHARSET+a.a(""));
		messages.append(a.a(""));
		ProfileManager pm=getGlobalProfileManager(system);
		Collection<ProfileManager> managers=getManagers(system).values();
		for(ProfileManager manager:managers){
			if(manager.isDevelopmentMode()&&!manager.getSessionID().equals(GLOBAL_SESSION_ID)){
				messages.append(a.a("")).append(manager.getSessionID()).append(a.a("")+manager.isActive()+a.a("")+manager.isPaused()+a.a(""));
				messages.append(Functions.formatMessage(a.a(""),manager.getHost()));
				messages.append(Functions.formatMessage(a.a(""),Functions.stringToXMLString(manager.getUserName())));
				messages.append(Functions.formatMessage(a.a(""),DATE_FORMAT.format(manager.getDate())));
				messages.append(Functions.formatMessage(a.a(""),Functions.stringToXMLString(manager.getUserAgent())));
				messages.append(a.a(""));
			}
		}
		messages.append(a.a("")+pm.isActive()+a.a("")+pm.isPaused()+a.a(""));
		messages.append(Functions.formatMessage(a.a(""),pm.getHost()));
		messages.append(Functions.formatMessage(a.a(""),pm.getUserName()));
		messages.append(Functions.formatMessage(a.a(""),DATE_FORMAT.format(pm.getDate())));
		messages.append(Functions.formatMessage(a.a(""),pm.getUserAgent()));
		messages.append(a.a(""));
		messages.append(a.a(""));
		return messages.toString();
	}
	/**
	 * Unlike the other start marks, the caller supplies the type and nothing is returned.
	 */
	public synchronized void markExpressionStart(WFRRule rule, String expression,String dataType,String expressionType) {
		if(!paused){
			long startTime=System.nanoTime();
			ProfileExpression profileData=new ProfileExpression();
			profileData.id=getNextId();
			profileData.parentId=rule.getProfileFlow().id;
			profileData.name=expression;
			profileData.description=dataType;
			profileData.startTime=startTime;
			profileData.type=expressionType;
			rule.getProfileFlow().lastProfileExpression=profileData;
			rule.getProfileFlow().lastProcess=profileData;
			this.profileData.add(profileData);
		}
	}
	/**
	 * Removing an unknown ID does nothing; a later lookup for the ID creates a fresh manager.
	 */
	public final static synchronized void removeProfileManager(WFRSystem system,String sessionID){
		Map<String, ProfileManager> managers=getManagers(system);
		managers.remove(sessionID);
	}
	public synchronized boolean markDecisionStart(WFRRule rule, String expression,String dataType) {
		if(!paused){
			long startTime=System.nanoTime();
			ProfileExpression profileData=new ProfileExpression();
			profileData.id=getNextId();
			profileData.parentId=rule.getProfileFlow().id;
			profileData.name=expression;
			profileData.description=dataType;
			profileData.startTime=startTime;
			profileData.type="";
			rule.getProfileFlow().lastProfileDecision=profileData;
			rule.getProfileFlow().lastProcess=profileData;
			this.profileData.add(profileData);
		}
		return true;
	}
	public String toString(){
		return toXML();
	}
	/**
	 * Only honoured while active; while paused every mark* call neither records nor closes
	 * entries.
	 */
	public void setPaused(boolean paused) {
		if(active){
			this.paused = paused;
		}
	}
	/**
	 * Clamps the range to the list. For example, with 5 entries toXML(-2,10) renders indexes 0 to
	 * 4 and reports a count of 5. If index is past end, no entries are written and the reported
	 * end-index is negative.
	 */
	public synchronized String toXML(int index, int end) {
		int total=profileData.size();
		StringBuilder xml=new StringBuilder();
		if(index<0)
			index=0;
		if(end>total)
			end=total;
		xml.append(a.a("")+Settings.CHARSET+a.a(""));
		xml.append(a.a("")+getSessionID()+
				a.a("")+getStartTime()+
				a.a("")+getEndTime()+
				a.a("")+index+
				a.a("")+end+
				a.a("")+(end-index)+
				a.a("")+total+
				a.a(""));
		ProfileData data;
		for(int i=index;i<end;i++)
			try{
				data=profileData.get(i);
				data.appendtoXML(xml);
				xml.append("\n");
			}catch (Exception e) {
				// entries that fail to serialize are skipped
			}
		xml.append(a.a(""));
		return xml.toString();
	}
	public void setDate(Date date) {
		if(!global)
			this.date = date;
	}
	public WFRSystem getSystem() {
		return system;
	}
	/**
	 * Returns result unchanged and closes the entry markLoopStart stored in lastProfileLoop.
	 */
	public synchronized boolean markLoopEnd(WFRRule rule, boolean result) {
		if(!paused){
			long endTime=System.nanoTime();
			rule.getProfileFlow().lastProfileLoop.endTime=endTime;
			rule.getProfileFlow().lastProfileLoop.executed=true;
		}
		return result;
	}
	/**
	 * Chooses the collector for a session: its own manager when active, else the global one when
	 * that is active, else its own inactive one. For example, if session X is inactive and global
	 * is active, global is returned, so X's rules record into the shared trace. Missing managers
	 * are created and registered.
	 */
	public static final synchronized ProfileManager getProfileManager(WFRSystem system,String sessionID){
		Map<String, ProfileManager> managers=getManagers(system);
		ProfileManager pm=managers.get(sessionID);
		boolean isGlobal=sessionID.equals(GLOBAL_SESSION_ID);
		if(!isGlobal){
			ProfileManager global=getGlobalProfileManager(system);
			if(pm==null)
				pm=addProfileManager(system,sessionID);
			if(pm.isActive())
				return pm;
			else if(global.isActive())
				return global;
			else
				return pm;
		}else{
			if(pm==null)
				pm=addProfileManager(system,sessionID);
			return pm;
		}
	}
	public boolean isGlobal() {
		return global;
	}		
	public boolean isPaused() {
		return paused;
	}
	public void setHost(String host) {
		if(!global)
			this.host = host;
	}
	/**
	 * Deactivation must run before developmentMode is cleared, because setActive only changes
	 * state in development mode; the reverse order would leave active true.
	 */
	public void setDevelopmentMode(boolean developmentMode) throws Exception {
		if(this.developmentMode!=developmentMode){
			if(!developmentMode){
				if(active)
					setActive(false);
			}
			this.developmentMode = developmentMode;
		}
	}
	/**
	 * Replaces any existing entry under the ID. The global manager gets fixed identity fields and
	 * development mode, and setHost, setUserName, setUserAgent and setDate then refuse to change
	 * them.
	 */
	private final static synchronized ProfileManager addProfileManager(WFRSystem system, String sessionID) {
		ProfileManager pm=new ProfileManager(system);
		pm.setSessionID(sessionID);
		Map<String, ProfileManager> managers=getManagers(system);
		managers.put(sessionID, pm);
		if(sessionID.equals(GLOBAL_SESSION_ID)){
			pm.global=true;
			pm.host="";
			pm.userName="";
			pm.userAgent=ProfileManager.MAKER_USER_AGENT;
			pm.date=new Date();
			pm.developmentMode=true;
		}
		return pm;
	}
	public synchronized void markExpressionEnd(WFRRule rule) {
		if(!paused){
			long endTime=System.nanoTime();
			rule.getProfileFlow().lastProfileExpression.endTime=endTime;
			rule.getProfileFlow().lastProfileExpression.executed=true;
		}
	}
	/**
	 * A nested rule's flow is linked to the parent rule's lastProcess, the step running when it
	 * was called. The new flow becomes the rule's current one, so later marks on this rule attach
	 * to it.
	 */
	public synchronized void markFlowStart(WFRRule rule){
		if(!paused){
			long startTime=System.nanoTime();
			ProfileFlow profileData=new ProfileFlow();
			profileData.id=getNextId();
			profileData.RID=rule.getRID();
			profileData.description=rule.getRuleName();
			profileData.startTime=startTime;
			if(rule.getParent()!=null)
				profileData.parentId=rule.getParent().getProfileFlow().lastProcess.id;
			rule.setProfileFlow(profileData);
			this.profileData.add(profileData);
		}
	}
	public String getSessionID() {
		return sessionID;
	}
	/**
	 * Creates and stores an empty per-system map on first use, so callers never receive null.
	 */
	private static final synchronized Map<String,ProfileManager> getManagers(WFRSystem system){
		Map<String, ProfileManager> managers=profileManagers.get(system.getCode());
		if(managers==null){
			managers=new HashMap<String, ProfileManager>();
			profileManagers.put(system.getCode(), managers);
		}
		return managers;
	}
	public boolean isDevelopmentMode() {
		return developmentMode;
	}
	public long getEndTime() {
		return endTime;
	}
	/**
	 * Pre-increment, so ids start at 1; clearing entries does not reset it, so ids stay unique
	 * within a manager.
	 */
	public synchronized long getNextId() {
		return ++idRegister;
	}
	/**
	 * Stamps endTime before rendering so the header carries it, then deactivates, which clears the
	 * entries; returns empty when inactive.
	 */
	public synchronized String finish() throws Exception{
		if(active){
			endTime=System.nanoTime();
			String xml=toXML();
			setActive(false);
			return xml;
		}else
			return "";
	}
	/**
	 * startTime is set even if setActive refuses; the result is setActive's error XML or an empty
	 * string.
	 */
	public synchronized String start() throws Exception{
		startTime=System.nanoTime();
		return setActive(true);
	}
	public String getHost() {
		return host;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * Uses the global branch of getProfileManager, which creates the shared manager when missing.
	 */
	public static final ProfileManager getGlobalProfileManager(WFRSystem system) {
		return getProfileManager(system,ProfileManager.GLOBAL_SESSION_ID);
	}
	public Date getDate() {
		return date;
	}
	public synchronized boolean markReturnStart(WFRRule rule, String expression,String dataType) {
		if(!paused){
			long startTime=System.nanoTime();
			ProfileExpression profileData=new ProfileExpression();
			profileData.id=getNextId();
			profileData.parentId=rule.getProfileFlow().id;
			profileData.name=expression;
			profileData.description=dataType;
			profileData.startTime=startTime;
			profileData.type="";
			rule.getProfileFlow().lastProfileReturn=profileData;
			rule.getProfileFlow().lastProcess=profileData;
			this.profileData.add(profileData);
		}
		return true;
	}
	/**
	 * Returns result unchanged and closes the entry markReturnStart stored in lastProfileReturn.
	 */
	public synchronized Variant markReturnEnd(WFRRule rule, Variant result) {
		if(!paused){
			long endTime=System.nanoTime();
			rule.getProfileFlow().lastProfileReturn.endTime=endTime;
			rule.getProfileFlow().lastProfileReturn.executed=true;
		}
		return result;
	}
	/**
	 * endTime is set only for this rendering and reset to 0 afterwards, so later snapshots and
	 * finish still see the run as ongoing.
	 */
	public synchronized String snapshot(int offset, int end) {
		if(active){
			endTime=System.nanoTime();
			String xml=toXML(offset,end);
			endTime=0;
			return xml;
		}else
			return "";
	}
	public void setUserName(String userName) {
		if(!global)
			this.userName = userName;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * Unlike getProfileManager, never falls back to the global manager: it returns the session's
	 * own, creating it if needed.
	 */
	public static final synchronized ProfileManager getMyProfileManager(WFRSystem system, String sessionID) {
		Map<String, ProfileManager> managers=getManagers(system);
		ProfileManager pm=managers.get(sessionID);
		if(pm==null)
			pm=addProfileManager(system,sessionID);
		return pm;
	}
	/**
	 * Denies access when no request is bound to the current thread, or when the checked header
	 * differs from MAKER_USER_AGENT; a null header also differs.
	 */
	public static void validateSecurity() throws Exception {
		HttpServletRequest request=HTMLInterface.CURRENT_REQUEST.get();
		if(request!=null){
			if(!MAKER_USER_AGENT.equals(request.getHeader(a.a("")))){
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			}
		}else
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}
	/**
	 * Deactivates without rendering, so the recorded entries are discarded just as in finish.
	 */
	public void abort() throws Exception {
		if(active){
			setActive(false);
		}
	}
	private void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public long getStartTime() {
		return startTime;
	}
}
