/*
 * Keeps a registry of system definition files found in the systems directory, keyed by code and by
 * alias, and builds a WFR for a code only when it is first requested, caching it in loadedSystems.
 * Static initialization starts the report-cleaning scheduler and a hot-deploy timer, processes
 * i18n scripts, checks the admin settings and reads component dependencies from XML. The public
 * entry points getWFR, addWFRE and systemsList each create the scheduler and registry if missing,
 * so callers need no setup order. A daemon timer calls hotDeploy, which fingerprints the directory
 * and adds, replaces or removes entries under systemsLock.
 */
package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRLoader {
    /**
     * Created at most once; createScheduler guards it with double-checked locking on
     * schedulerLock.
     */
    private static WFRScheduler scheduler = null;

    /**
     * Fingerprint of the directory listing seen by the previous hotDeploy run; a differing
     * fingerprint triggers a full comparison.
     */
    private static long lastHash = 0l;

    /**
     * Maps every code and alias to its file descriptor; stays null until createWFREList runs, and
     * reloadAll resets it so the next access rebuilds it from disk.
     */
    private static Map<String,WFREFile> wfre = null;
    /**
     * Holds one entry per accepted file, while wfre may hold an extra alias key for the same file.
     */
    private static List<WFREFile> systemsList = null; 
    private static Logger logger = Logger.getLogger(WFRLoader.class);
    /**
     * Shared suffix counter for aliases that are already taken; only reloadAll resets it.
     */
    private static int collisions = 0; 
    /**
     * Cache of built systems by code, filled by createSystem and emptied or replaced by
     * removeWFRE, reloadSystem and reloadAll.
     */
    private static Map<String,WFR> loadedSystems = null;
    public static final ErrorMessagesManager errorMessagesManager;
    private static Object schedulerLock = new Object();
    /**
     * Guards every change to wfre and systemsList; it is reentrant, so hotDeploy can call addWFRE
     * and removeWFRE while holding it.
     */
    private static Object systemsLock  = new Object();    
    /**
     * Component name mapped to its transitive dependency list, which ends with the component
     * itself; filled once during static initialization.
     */
    private static final Map<String,List<String>> componentDependences = new HashMap<String,List<String>>();
    
    /**
     * Daemon timer, so it does not keep the JVM running.
     */
    private static Timer hotDeployTimer = new Timer(true);

    static {
        errorMessagesManager = new ErrorMessagesManager();
        // Any failure stops the remaining steps, but it is only logged, so loading the class still
        // succeeds.
        try {
            logger.info("","",a.a(""));
            logger.info("","",a.a("")+Settings.CHARSET);
            logger.info("","",a.a("")+Settings.JRE);
            loadedSystems = new HashMap<String,WFR>();
            createScheduler();
            WFRRuleJSSystemManager.processI18NJs();
            checkForDefaultPasswords();   
            defineComponentDependences();            
        } catch (Exception e) {
            logger.info("","",a.a("")+e.getMessage());
        }
    }
    
    /**
     * Merges each named component's list in order and skips repeats, so dependencies keep their
     * first-seen order; for example, with A mapped to [A] and B mapped to [A, B], the names [B, A]
     * give [A, B].
     */
    public static List<String> getComponentDependences(List<String> componentNames) {
        List<String> deps = new ArrayList<String>();
        for(String componentName : componentNames) {            
            for(String dependence : componentDependences.get(componentName)) {
                if(!deps.contains(dependence)) {
                    deps.add(dependence);
                }
            }            
        }
        return deps;
    }
    
    /**
     * Components are processed in document order, and each dependency's list is read at that
     * point, so a dependency must be declared before the components that depend on it.
     */
    private static void defineComponentDependences() throws Exception {
        Element componentsXML = Functions.parseXML(WFRConfig.dir()+a.a(""), null, false).getRootElement();
        for(Element component : (List<Element>) componentsXML.getChildren(a.a(""))) {
            defineComponentDependences(component);  
        }
    }
    
    /**
     * Empties the cache and registry; the next call to getWFR or systemsList rescans the
     * directory, and systems are rebuilt on demand.
     */
    public synchronized static String reloadAll() {
         loadedSystems.clear();
         wfre = null;
         systemsList = null;
         collisions = 0;
       return "";        
    }
    
    /**
     * Registers one file without building its system; building waits for the first getWFR call.
     */
    public static void addWFRE(File file) throws Exception {
        configureDebugMode();
        if(scheduler == null) {
            createScheduler();
        }
        if(wfre == null) {
            createWFREList();
        }          
        addWFRE(file,wfre,systemsList,false);
    }
    
    /**
     * Starts the component with an empty list and appends each declared dependency's
     * already-transitive list without repeats, then the component itself; for example, C depending
     * on A and B, where B maps to [A, B], gets [A, B, C].
     */
    private static void defineComponentDependences(Element component) throws Exception {
        String componentName = component.getAttributeValue(a.a("")).trim();
        componentDependences.put(componentName, new ArrayList<String>());
        List<Element> deps;
        
        if((deps = (List<Element>) component.getChildren(a.a(""))) != null) {
            for(Element dep : deps) {
                String depName = dep.getText();
                List<String> dependencies = componentDependences.get(depName);
                List<String> myDependencies = componentDependences.get(componentName);
                
                for(String dependency : dependencies) {
                    if(!myDependencies.contains(dependency)) {
                        myDependencies.add(dependency);
                    }
                }                            
            }
        }
        // Appending the component last keeps its dependencies ahead of it in any merged list.
        componentDependences.get(componentName).add(componentName);        
    }    
    
    /**
     * A null or empty code raises SystemNotFoundException; otherwise the result comes from the
     * cache, or from createSystem on a miss.
     */
    public static WFR getWFR(String code) throws Exception {
        if(scheduler == null) {
            createScheduler();
        }          
        if(wfre == null) {
            createWFREList();
        }
        WFR sys = null;
        if(code != null && code.length() != 0) {
            // This unsynchronized check is only a fast path; createSystem checks the cache again
            // under the class lock.
            if((sys = loadedSystems.get(code)) == null) {
                sys = createSystem(code);            
            }
        } else {
            throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
        }
        return sys;
    }
    
    /**
     * Returns null when the code has not been loaded yet; it never triggers loading.
     */
    public static WFRSystem getSystem(String code) {
        WFRSystem sys = null;
        if(loadedSystems != null) {
            if(loadedSystems.containsKey(code)) {
                sys = loadedSystems.get(code).getSystem();
            }
        }
        return sys;
    }
     


    /**
     * Returns null if the WFREFile constructor fails for any reason.
     */
    public static WFREFile createWFREFile(File wfreFile) {
        WFREFile wFile = null;
        try {
            wFile = new WFREFile(wfreFile);
        } catch(Exception e){}
        return wFile;
    }  
    
    /**
     * Only files with the expected extension are accepted. The first file with a given code is
     * stored under its code and under an alias built from the code and the reduced upper-cased
     * file name. A later file with the same code is stored only under such an alias, and its own
     * code is changed to that alias.
     */
    private static void addWFRE(File wf, Map<String,WFREFile> wfre, List<WFREFile> systemsList, boolean loadSystems) throws Exception {
        synchronized (systemsLock) {
            logger.info(a.a("")+wf.getName()+a.a(""));
            if(Functions.extensionIS(wf,a.a(""))) {
                WFREFile wfreFile = new WFREFile(WFRConfig.systemsDir()+File.separatorChar,wf.getName());                        
                
                if(!wfre.containsKey(wfreFile.getCode())) {
                    wfre.put(wfreFile.getCode(), wfreFile);
                    systemsList.add(
                            wfreFile
                    );
                    // A separate instance is used for the alias so that setCode does not change
                    // the code of the primary entry.
                    WFREFile aliasFile = new WFREFile(WFRConfig.systemsDir()+File.separatorChar,wf.getName());
                    String alias = aliasFile.getCode()+ a.a("") 
                        + Functions.reduceVariable(wf.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase();
                    aliasFile.setCode(alias);
                    wfre.put(alias, aliasFile);
                    if(loadSystems) {
                        getWFR(wfreFile.getCode());
                    }
                } else {  // Deal with uniques code problem
                    String alias = wfreFile.getCode() + a.a("") 
                        + Functions.reduceVariable(wf.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase();
                    if(wfre.containsKey(alias)) {
                        // If the alias is already taken, the counter is incremented and appended;
                        // for example, with the counter at 0, the alias gets the suffix 1.
                        collisions++;
                        alias = alias + a.a("") + collisions;
                    }
                    wfre.put(alias, wfreFile);
                    systemsList.add(wfreFile);
                    wfreFile.setCode(alias);
                    if(loadSystems) {
                        getWFR(wfreFile.getCode());
                    }
                }
                // Sorting after each addition keeps systemsList ordered at all times.
                Collections.sort(systemsList,  wfr.com.WFREFile.getComparator(a.a("")));
            }    
        }        
    }     
    
    /**
     * Synchronized on the class and rechecks the cache, so two threads asking for the same code
     * build only one WFR; a code missing from the registry raises SystemNotFoundException.
     */
    private synchronized static WFR createSystem(String code) throws Exception {
        WFR sys = null;
        if((sys = loadedSystems.get(code)) == null) {
            configureDebugMode();
            if(wfre.containsKey(code)) {
                WFREFile wf = wfre.get(code);
                sys = new WFR(wf);
                loadedSystems.put(code, sys);
            } else {
                throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
            }                
        }    
        return sys;
    }

    public static WFREFile getWFREFile(String code) {        
        return wfre.get(code);
    }
    
    /**
     * A non-positive cleaning interval falls back to 600000 ms (10 minutes), and a non-positive
     * hot-deploy interval falls back to 30000 ms (30 seconds); both timers first fire after one
     * interval.
     */
    private static void createScheduler() throws Exception {
        if(scheduler == null) {
            synchronized (schedulerLock) {
                if(scheduler == null) {
                    int reportCleaningInterval = WFRConfig.config().getInt(a.a(""), a.a(""));
                    if(reportCleaningInterval <= 0) {
                      reportCleaningInterval = 600000;  
                    }
                    scheduler = new WFRScheduler(reportCleaningInterval);
                    long hotDeployInterval = WFRConfig.config().getInt(a.a(""), a.a(""));
                    if(hotDeployInterval <= 0) {
                        hotDeployInterval = 30000;
                    }                    
                    hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), hotDeployInterval, hotDeployInterval);                    
                }
            }
        }
    }
    
    /**
     * A blank setting leaves Logger.debugMode unchanged.
     */
    private static void configureDebugMode() {
        String debugMode = WFRConfig.config().get(a.a(""), a.a("")).trim().toLowerCase();
        if(debugMode.length() > 0) {
            Logger.debugMode = Functions.stringToBoolean(debugMode);
        }        
    }

    public static List<String> getComponentDependences(String ... context) {
        return getComponentDependences(Arrays.asList(context));
    }
    
    /**
     * Acts only on systems that are already loaded. It builds the replacement first, swaps it into
     * the cache, points the global debug and profile managers at it, and only then closes the old
     * system. Failures are logged and returned as a localized message instead of being thrown.
     */
    public static synchronized String reloadSystem(String systemCode)  throws Exception {
        try {
            if(loadedSystems != null) {
                if(loadedSystems.containsKey(systemCode)) {
                    WFRSystem oldSystem = getSystem(systemCode);
                    WFR loadedSystem = new WFR(wfre.get(systemCode));
                    loadedSystems.put(systemCode,loadedSystem);
                    DebugManager.getGlobalDebugManager(oldSystem).setSystem(loadedSystem.getSystem());
                    ProfileManager.getGlobalProfileManager(oldSystem).setSystem(loadedSystem.getSystem());
                    oldSystem.close();
                    return Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM,oldSystem.getDescription());
                }
            }
            return Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
        } catch(Exception e) {
            logger.error("",systemCode,a.a("")+e.getMessage(),e);
            return Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED, e.getMessage());
        }
    }
    
    /**
     * Logs a localized notice when both admin settings equal the compared values.
     */
    private static void checkForDefaultPasswords() {
        Config config = WFRConfig.admin();
        String webAdmin = config.get(a.a(""),a.a(""));
        if(webAdmin.equals(a.a("")) && config.get(a.a(""),a.a("")).equals(a.a(""))) {
            logger.info("","",a.a("")+Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get()).getString(ExceptionMessage.INFO_SECURITY_DEFAULT_ADMIN_PASSWORD));
        }
    }
    
    /**
     * Catches everything, because an uncaught exception would end the timer's thread and stop all
     * later hot-deploy runs.
     */
    private static class HotWFREDeploy extends TimerTask {
        @Override
        public void run() {
            try {
                hotDeploy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }      
    }
    
    /**
     * Returns false until the registry exists. When the fingerprint built from the name,
     * modification time and size of the matching files is unchanged, nothing is done; otherwise
     * every listed entry starts as a removal candidate.
     */
    public static synchronized boolean hotDeploy() throws Exception {
        boolean changed = false;
        if(systemsList == null) {
            return changed;
        }
        synchronized (systemsLock) {
            File [] files = new File(WFRConfig.systemsDir() + a.a("")).listFiles();            
            if(files != null) {
                int i = 0;
                int n = files.length;                
                long hash = 0;
                StringBuffer sb = new StringBuffer();
                for (; i < n; i++) {
                    File f = files[i];
                    if(f.isFile() && f.getName().endsWith(a.a(""))) {
                        sb.append(f.getName()+""+f.lastModified()+""+f.length());
                    }
                }
                hash = sb.toString().hashCode();
                if(hash != lastHash) {
                    lastHash = hash;
                    List<WFREFile> systemsToRemove = new ArrayList<WFREFile>(systemsList.size());
                    for(i = 0; i < systemsList.size(); i++) {
                        systemsToRemove.add(systemsList.get(i));
                    }                    
                    for(i = 0; i < n; i++) {
                        File f = files[i];
                        if(f.isFile() && f.getName().endsWith(a.a(""))) {
                            boolean found = false;
                            for(int j = 0; j < systemsList.size(); j++) {
                                WFREFile systemFile = systemsList.get(j);
                                WFREFile deployFile = new WFREFile(f);
                                // A file that matches is kept; if its MD5 differs, it is removed,
                                // which closes any loaded system, and then registered again for
                                // lazy reloading.
                                if(systemFile.getFile().equals(deployFile.getFile())) {
                                    found = true;
                                    systemsToRemove.remove(systemFile);
                                    if(!systemFile.getMD5().equals(deployFile.getMD5())) {
                                        changed = true;
                                        removeWFRE(systemFile.getCode());
                                        addWFRE(f);
                                    }
                                    break;
                                }   
                            }
                            // Files not present in the list are new deployments.
                            if(!found) {
                                changed = true;
                                addWFRE(f);
                            }
                        }                                                
                    }  
                    // Entries whose files are no longer on disk are removed, and their loaded
                    // systems are closed.
                    for(i = 0; i < systemsToRemove.size(); i++) {
                        changed = true;
                        WFREFile systemFile = systemsToRemove.get(i);
                        removeWFRE(systemFile.getCode());
                    }
                }
            }            
        }
        return changed;
    }
    
    /**
     * Fills a local map and list and only then publishes them, so other threads see either null or
     * a complete registry. When the sequence setting is 1, every system is also built eagerly.
     */
    private static void createWFREList() throws Exception {
        if(wfre == null) {
            synchronized (systemsLock) {
                if(wfre == null) {
                    int sequence = WFRConfig.config().getInt(a.a(""), a.a(""));
                    
                    Map<String,WFREFile> _wfre = new TreeMap<String,WFREFile>();
                    List<WFREFile> _systemsList = new ArrayList<WFREFile>();
                    File [] files = new File(WFRConfig.systemsDir() + a.a("")).listFiles();
                    if(files != null) {
                        int i = 0;
                        int n = files.length;
                        for (; i < n; i++) {
                            File wf = files[i];
                            if(wf != null) {
                                if(wf.isFile()) {
                                    addWFRE(wf, _wfre, _systemsList, false);
                                }
                            }
                        }                                            
                    }
                    wfre = _wfre;  
                    systemsList = _systemsList;
                    if(sequence == 1) {
                        for(WFREFile wf : _systemsList) {
                            getWFR(wf.getCode());
                        }
                    }
                }
            }
        }                
    }   
    
    /**
     * Closes a loaded system before dropping its code from the registry, the list and the cache;
     * an unknown code is ignored.
     */
    public static void removeWFRE(String code) throws Exception {
        synchronized (systemsLock) {
            WFREFile oldWFREFile = null;
            if((oldWFREFile = wfre.get(code)) != null) {
                if(loadedSystems != null && loadedSystems.containsKey(code)) {
                    getSystem(code).close();
                }
                wfre.remove(code);  
                systemsList.remove(oldWFREFile);
                loadedSystems.remove(code);            
            }                    
        }
    }
    
    /**
     * Returns the shared list itself, so callers see later hot-deploy changes.
     */
    public static List<WFREFile> systemsList() throws Exception {
        configureDebugMode();
        if(scheduler == null) {
            createScheduler();
        }          
        if(wfre == null) {
            createWFREList();
        }                
        return systemsList;
    }

}
