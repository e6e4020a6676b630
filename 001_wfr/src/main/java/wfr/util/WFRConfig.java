/*
 * Keeps the application's directory paths and Config objects in static fields, resolved lazily and
 * cached until reset. setContext derives the web directory from the servlet context, computes the
 * context name and an upper-case MD5 serverHash, then loads config() to pick filesDir. configDir
 * does nothing until the web directory is set. After that it picks one base directory and fills
 * the config, local, reports, systems and deploy paths from it in one pass, and most accessors
 * call it first for that side effect. reset clears this state and runs setContext and
 * WFRLoader.reloadAll again.
 */
package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.WFRLoader;

public class WFRConfig {

	private static Logger logger = Logger.getLogger(WFRConfig.class);
	private static ServletContext context = null;
	private static String webdir = null;
	/**
	 * confdir, localdir, reportsdir, systemsdir and deploydir are filled together by configDir;
	 * webdir and filesDir come from setContext.
	 */
	private static String confdir = null;
	private static String localdir = null;
	private static String reportsdir = null;
	private static String deploydir = null;
	private static String systemsdir = null;
	private static String generateddir = null;
	private static String filesDir = null;
	/**
	 * Each Config is built on first access from its file under configDir, falling back to the one
	 * under the web directory, and is kept until reset.
	 */
	private static Config admin = null;
	private static Config config = null;
	private static Config database = null;
	private static Config skins = null;
	private static Config users = null;

	public static String schemasDir(){
		return WFRConfig.dir() + File.separatorChar + a.a("");
	}

	private static String contextPath = "";
	private static String drive = null;
	
	/**
	 * Seta o nome de um contexto a ser carregado.
	 */
	public static void setName(String name) {
		WFRConfig.name = name;
	}

	private static String name = "";

	/**
	 * Checking for the file runs configDir, so the paths are resolved before the first Config is
	 * built; the same instance is returned until reset nulls it.
	 */
	public static Config users() {
		if (users == null) {
			if (new File(configDir() + a.a("")).exists()) {
				users = new Config(configDir() + a.a(""));
			} else {
				users = new Config(WFRConfig.dir() + a.a(""));
			}
		}
		return users;
	}

	/**
	 * The shared folder is deleted while serverHash still holds the old value, because
	 * clearServerHashFolder finds the folder by that hash; the fresh GUID is then replaced by the
	 * MD5 value once setContext succeeds.
	 */
	public static void reset(ServletContext servlet, HttpServletRequest req) throws Exception {
		Resources.reset();

		clearServerHashFolder();

		confdir = null;
		localdir = null;
		reportsdir = null;
		systemsdir = null;
		generateddir = null;
		deploydir = null;
		// Nulling webdir is what lets setContext initialise again, since it skips all work while
		// webdir is set.
		webdir = null;
		filesDir = null;
		admin = null;
		config = null;
		database = null;
		skins = null;
		users = null;
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
		
		serverHash = RandomGUID.newGUID();
		contextPath = "";

		setContext(servlet, req);

		WFRLoader.reloadAll();

	}

	/**
	 * On Windows the first two characters of the web directory, e.g. "C:" from "C:\web\app";
	 * elsewhere empty. reset does not clear it.
	 */
	public static String drive() {
		if (drive == null) {
			if (Functions.isWindows()) {
				drive = dir().substring(0, 2);
			} else {
				drive = "";
			}
		}
		return drive;
	}

	public static boolean hasDigitalCaptureSuport() {
		return new File(dir() + a.a("")).exists();
	}

	public static String deployDir() {
		configDir();
		return deploydir;
	}

	private static String SYSTEMS_DIR = null;

	public static String systemsDir() {
		// Appends the context name to systemsdir only when name is non-empty, differs from two
		// excluded values and names an existing subfolder; e.g. name "shop" with such a folder
		// present points into it.
		if (SYSTEMS_DIR == null) {
			configDir();
			SYSTEMS_DIR = systemsdir;
			if (name.length() > 0 && !name.equals(a.a("")) && !name.equals(a.a("")) && new File(systemsdir + a.a("") + name).exists()) {
				SYSTEMS_DIR = SYSTEMS_DIR + a.a("") + name;
			}
		}
		return SYSTEMS_DIR;
	}

	private static String serverHash = RandomGUID.newGUID();
	
	public static void setContext(ServletContext servlet, HttpServletRequest req) throws UnsupportedEncodingException, MalformedURLException {
			// Only the first caller while webdir is null initialises; later calls return without
			// reading the passed context.
			synchronized (semaphore) {
				if (webdir == null) {
					String file="";
					try {
						context = servlet;
						webdir = context.getRealPath("");
						contextPath = context.getContextPath();
	
						if (contextPath.startsWith(a.a(""))) {
							contextPath = contextPath.substring(1, contextPath.length());
						}
	
						// When getRealPath cannot map the path, the directory is rebuilt from a
						// resource URL: URL-decoded, stripped of platform-specific text and cut by
						// one trailing character.
						if (webdir == null && context.getServerInfo().startsWith(a.a(""))) {
							URL resource = context.getResource(a.a(""));
							webdir = URLDecoder.decode(resource.toString(), "");
							if (Functions.isWindows()) {
								webdir = webdir.replace(a.a(""), "");
								webdir = webdir.replace(a.a(""), "");
							} else {
								webdir = webdir.replace(a.a(""), "");
								webdir = webdir.replace(a.a(""), "");
							}
							if (webdir.endsWith(a.a("")) || webdir.endsWith(a.a(""))) {
								webdir = webdir.substring(0, webdir.length() - 1);
							}
						}
						
						name = context.getContextPath().replaceAll(a.a(""), "");
						serverHash = Functions.MD5AsString(webdir + a.a("") + name).toUpperCase();
						
						
						// config() triggers configDir, which needs webdir and serverHash, so both
						// must be set before this line.
						file = config().get(a.a(""), a.a(""));
						
						// A non-blank configured value loses one trailing character if it ends
						// with either tested suffix; a blank one falls back to a folder under
						// confdir.
						if(file.trim().length()>0){
							if(file.endsWith(a.a("")) || file.endsWith(a.a(""))){
								file = file.substring(0, file.length() - 1);
							}
							filesDir = file;
						}else{
							filesDir = confdir + a.a("");
						}
						
						filesDir = Functions.fixPath(filesDir);
						
						logger.debug(a.a("") +  contextPath + a.a("") + webdir + a.a("") + name + a.a("")  + serverHash );
					} catch (Exception f) {
						logger.error("", "", f);
						if (!resetting) {
							resetting = true;
							try {
								reset(servlet, req);
							} catch (Exception f1) {
								logger.error("", "", f1);
							} finally {
								resetting = false;
							}
						}
					}
				}
			}
		
		
	}

	/**
	 * Sets only webdir, without the lock, name, serverHash or filesDir; configDir can resolve
	 * paths afterwards.
	 */
	public static void setContext(String _webdir) {
		webdir = _webdir;
	}

	private static String AUTODEPLOY_DIR = null;

	public static String autodeployDir() {
		if (AUTODEPLOY_DIR == null) {
			AUTODEPLOY_DIR = dir() + a.a("");
		}
		return AUTODEPLOY_DIR;
	}

	private static Object semaphore = new Object();
	private static boolean resetting = false;

	public static String configDir() {
		if (webdir != null && confdir == null) {
			String dir = System.getProperty(a.a("")) + a.a("");
			String appname = name;
			if (appname == null || appname.length() == 0) {
				appname = a.a("");
			}
			String var = null;
			File file = null;
			// First choice is a variable named by a prefix plus the upper-cased app name, e.g.
			// ending in SHOP for name "shop", used only if its path exists.
			if ((var = System.getenv(a.a("") + appname.toUpperCase())) != null && new File(var).exists()) {
				dir = var;
			}else{
				file = new File(dir() + a.a(""));
				logger.debug(a.a("") + file.getAbsolutePath() + a.a("") + file.exists());
				// A configuration folder shipped under the web directory is copied once into a
				// shared folder keyed by serverHash and that copy is used; if the copy still
				// doesn't exist, the shipped folder is used directly.
				if (file.exists()) {
					file = new File(Functions.sharedFolder() + a.a("") + serverHash + a.a(""));
					logger.debug(a.a("") + file.getAbsolutePath() + a.a("") + file.exists());
					if (!file.exists()) {
						// copia a configuracao da aplicacao para a pasta compartilhada do servidor
						try{
							file.mkdirs();
						}catch(Exception f){
							logger.error("", "", f);
						}
						Functions.copyFolderTo(new File(dir() + a.a("")), file, false);
					}
					if (file.exists()) {
						dir = file.getAbsolutePath();
					} else {
						dir = dir() + a.a("");
					}
				} else {
					if ((var = System.getenv("")) != null) {
						if ((file = new File(var)).exists() && file.isDirectory()) {
							dir = var;
						}
					}

					// Reached when the variable is unset or its path is missing; file still holds
					// that missing path or null.
					if (file == null || !file.exists()) {
						file = new File(Functions.systemFolder() + a.a(""));
						if (file.exists()) {
							try {
								// Takes a trimmed substring of the file content as the base; read
								// errors are swallowed and leave dir unchanged.
								StringBuffer buffer = Functions.getFileContent(Functions.systemFolder() + a.a(""));
								dir = buffer.substring(buffer.indexOf("") + 1, buffer.length()).trim();
							} catch (Exception f) {
								;
							}
						}
					}
				}
			}
			localdir = Functions.fixPath(dir);
			confdir = Functions.fixPath(dir + a.a(""));
			reportsdir = Functions.fixPath(dir + a.a(""));
			systemsdir = Functions.fixPath(dir + a.a(""));

			if ((var = System.getenv(a.a(""))) != null) {
				deploydir = var;
			} else {
				deploydir = Functions.fixPath(dir + a.a(""));
			}
			logger.info(a.a("") + localdir + a.a("") + reportsdir + a.a("") + systemsdir + a.a("") + deploydir);

		}
		return confdir;
	}

	public static String dir() {
		return webdir;
	}
	
	/**
	 * Finds the folder by the current serverHash, so it must run before the hash changes.
	 */
	public static void clearServerHashFolder() {
		File folder;
		if ((folder = new File(Functions.sharedFolder() + a.a("") + serverHash)).exists()) {
			Functions.deleteFolder(folder);
		}

	}

	public static Config database() {
		if (database == null) {
			if (new File(configDir() + a.a(""))
					.exists()) {
				database = new Config(configDir() + a.a(""));
			} else {
				database = new Config(WFRConfig.dir() + a.a(""));
			}
		}
		return database;
	}

	public static String helpURL() {
		return a.a("");
	}

	public static String getServletContextName() {
		return contextPath;
	}

	public static String reportsExecutable(String path) {
		// configDir fills localdir first; the command wraps localdir and path, and on Linux gets
		// one more prefix.
		configDir();
		String executable = a.a("") + localdir + a.a("") + path + a.a("") ;
		if(Functions.isLinux()) return a.a("") + executable;
		return executable; 
	}

	public static String reportsExecutable() {
		return reportsExecutable(a.a(""));
	}

	public static Config skins() {
		if (skins == null) {
			if (new File(configDir() + a.a(""))
					.exists()) {
				skins = new Config(configDir() + a.a(""));
			} else {
				skins = new Config(WFRConfig.dir() + a.a(""));
			}
		}
		return skins;
	}

	public static Config admin() {
		if (admin == null) {
			if (new File(configDir() + a.a(""))
					.exists()) {
				admin = new Config(configDir() + a.a(""));
			} else {
				admin = new Config(WFRConfig.dir() + a.a(""));
			}
		}
		return admin;
	}

	public static String reportsGeneratedURL() {
		return a.a("");
	}
	public static String filesDir(){
		return filesDir;
	}

	public static String reportsGeneratedDir() {
		configDir();
		if (generateddir == null && webdir != null) {
			generateddir = Functions.fixPath(webdir + a.a(""));
		}
		return generateddir;
	}

	public static String reportsDir() {
		configDir();
		return reportsdir;
	}

	/**
	 * On first load this also applies proxy settings and copies each key of one section into JVM
	 * system properties; these side effects repeat only after reset.
	 */
	public static Config config() {
		if (config == null) {
			if (new File(configDir() + a.a(""))
					.exists()) {
				config = new Config(configDir() + a.a(""));

			} else {
				config = new Config(WFRConfig.dir() + a.a(""));
			}

			Functions.setProxyServer(config.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")));
			
			Map mapa;
			
			if((mapa = config.getMapItems(a.a(""))) != null){
				Iterator it = mapa.keySet().iterator();
				String key;
				while(it.hasNext()){ 
					key = (String)it.next();
					System.setProperty(key, config.get(a.a(""), key));
				}
			}

		}
		return config;
	}
}
