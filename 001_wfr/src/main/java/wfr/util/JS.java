/*
 * Keeps a case-insensitive map from script paths to signature strings, which getPath appends to a
 * path so that a changed file yields a different URL. load fills the map once, from a properties
 * file under WFRConfig.dir() or, failing that, by walking that directory and hashing each matching
 * file. A getPath miss hashes the one file through reloadHash. Writes to the shared static map run
 * under semaphore.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import unnamed.a;

/**
 * Cada arquivo possui uma chave assinada; se o arquivo mudar a 
 * assinatura mudará, assim o browser não carregará mais o arquivo antigo.
 */
public class JS {
	/**
	 * Lock shared by loadFromFile, saveToFile, load and createFileHash, so file I/O and map writes
	 * do not interleave.
	 */
	private static Object semaphore = new Object();

	/**
	 * Case-insensitive keys make "js/App.js" and "js/app.js" one entry; keys use forward slashes.
	 */
	private static Map<String, String> paths = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	private static Logger logger = Logger.getLogger(JS.class);

	/**
	 * Read once outside the lock and again inside, so concurrent first calls scan at most once.
	 */
	private static boolean loaded = false;
	
	/**
	 * Carrega as assinaturas gravadas no arquivo especificado.
	 * 
	 * @param file
	 *            O arquivo a ser lido.
	 * 
	 * @return true se o arquivo existir e for carregado.
	 */
	private static boolean loadFromFile(File file) {
		synchronized (semaphore) {
			try {
				if (!file.exists())
					return false;

				logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));

				Properties p = new Properties();

				FileInputStream is = new FileInputStream(file);

				try {
					p.load(is);

					for (Object key : p.keySet()) {
						// Stored keys are rewritten with WFRConfig.dir() and a second
						// substitution, mirroring the rewriting saveToFile applies before storing.
						paths.put(key.toString().replace(a.a(""), WFRConfig.dir()).replace(a.a(""), a.a("")), p.get(key).toString());
					}
				} finally {
					is.close();
				}
				
				// An empty but existing file still returns true, so load skips the directory scan.
				return true;
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		}
	}

	public static String getPath(String path) {

		// Paths containing this marker come back unchanged, with no lookup or hashing.
		if (path.contains(a.a("")))
			return path;

		// Troca \ por /
		path = path.replace('\\', '/');

		if (paths.containsKey(path)) {
			// Procura no mapa

			String p = paths.get(path);

			// Example: for "js/app.js" mapped to S, the result is "js/app.js" followed by S.
			return path + (p != null ? p : "");
		}

		// On a miss the file is hashed relative to WFRConfig.dir() and registered before the
		// second lookup.
		reloadHash(path);

		String x = paths.get(path);
		return path + (x != null ? x : "");
	}

	private static void getJSFiles(File file, List<File> availablePath) {
		File[] files = file.listFiles();

		// listFiles returns null for a non-directory or an I/O error, which ends that branch.
		if (files != null && availablePath != null) {
			for (File f : files) {
				if (f.isDirectory())
					getJSFiles(f, availablePath);
				else if (f.getName().endsWith(a.a("")))
					availablePath.add(f);
			}
		}
	}

	public static boolean saveToFile(File file) {
		synchronized (semaphore) {
			try {

				logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));

				if (file.exists())
					file.delete();

				Properties p = new Properties();

				for (Object key : paths.keySet()) {
					p.put(key.toString().replace(WFRConfig.dir().replace(a.a(""), a.a("")), a.a("")), paths.get(key));
				}

				file.getParentFile().mkdirs();

				FileOutputStream os = new FileOutputStream(file);

				try {
					p.store(os, "");
				} finally {
					os.close();
				}
				
				return true;
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		}
	}

	public static void load() {
		if (loaded)
			return;
		
		synchronized (semaphore) {
			if (loaded)
				return;
			
			// Only when no properties file loads is the tree scanned; the result is saved only if
			// the checked path exists.
			if (!loadFromFile(new File(WFRConfig.dir() + a.a("")))) {
				logger.debug(a.a(""));

				List<File> availablePaths = new ArrayList<File>();

				getJSFiles(new File(WFRConfig.dir()), availablePaths);

				for (File f : availablePaths)
					createFileHash(f);

				if ((new File(WFRConfig.dir() + a.a(""))).exists())
					saveToFile(new File(WFRConfig.dir() + a.a("")));
			}
			
			// Set even when the scan found nothing, so later calls never rescan.
			loaded = true;
		}
	}

	private static String createFileHash(File file) {
		String signature = null;
		
		synchronized (semaphore) {
			// Preset so the GUID stays if reading the file throws.
			signature = RandomGUID.newGUID();

			try {
				signature = Functions.getSignatureFromFile(file);
			} catch (Exception e) {
				logger.error("", "", e);
			}

			if (signature.length() == 0)
				signature = RandomGUID.newGUID();

			signature = a.a("") + signature;

			// Three keys per file, absolute, relative to WFRConfig.dir(), and prefixed with the
			// servlet context name, let getPath hit whichever form a caller passes.
			paths.put(file.getAbsolutePath().replace('\\', '/'), signature);
			paths.put(file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), signature);
			paths.put(a.a("") + WFRConfig.getServletContextName() + a.a("") + file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), signature);
		}
		
		return signature;
	}

	public static void reloadHash(String file) {
		
		File f = new File(Functions.fixPath(WFRConfig.dir() + File.separatorChar + file));
		
		createFileHash(f);		
	}
}
