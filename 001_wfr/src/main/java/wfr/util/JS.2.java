package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import unnamed.a;

public class JS {

  private static Map<String, String> paths = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private static boolean loaded = false;

  private static Object semaphore = new Object();
  private static Logger logger = Logger.getLogger(JS.class);

  private static boolean loadFromFile(File file) {

    synchronized (semaphore) {
      try {
        if (!file.exists()) {
          return false;
        }
        logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(file);
        try {
          properties.load(fis);
          for (Object key : properties.keySet()) {
            paths.put(key.toString().replace(a.a(""), WFRConfig.dir()).replace(a.a(""), a.a("")), properties.get(key).toString());
          }
        } finally {
          fis.close();
        }
        return true;
      } catch (Exception e) {
        logger.error(e);
        return false;
      }
    }
  }

  public static boolean saveToFile(File file) {

    synchronized (semaphore) {
      try {
        logger.debug(a.a("")
            + file.getAbsolutePath() + a.a(""));
        if (file.exists()) {
          file.delete();
        }
        Properties properties = new Properties();
        for (Object key : paths.keySet()) {
          properties.put(key.toString().replace(WFRConfig.dir().replace(a.a(""), a.a("")), a.a("")), paths.get(key));
        }
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        try {
          properties.store(fos, "");
        } finally {
          fos.close();
        }
        return true;
      } catch (Exception e) {
        logger.error(e);
        return false;
      }
    }
  }

  public static void reloadHash(String name) {
    createFileHash(new File(Functions.fixPath(WFRConfig.dir() + File.separatorChar + name)));
  }

  public static void load() {

    if (!loaded) {
      synchronized (semaphore) {
        if (!loaded) {
          if (!loadFromFile(new File(WFRConfig.dir() + a.a("")))) {
            logger.debug(a.a(""));
            List<File> fileList = new ArrayList<File>();
            JS.getJSFiles(new File(WFRConfig.dir()), fileList);
            for (File jsFile : fileList) {
              JS.createFileHash(jsFile);
            }
            if (new File(WFRConfig.dir() + a.a("")).exists()) {
              JS.saveToFile(new File(WFRConfig.dir() + a.a("")));
            }
          }
          loaded = true;
        }
      }
    }
  }

  public static String getPath(String file) {

    if (file.contains(a.a(""))) {
      return file;
    }
    file = file.replace('\\', '/');
    if (paths.containsKey(file)) {
      String signature = paths.get(file);
      signature = (signature != null ? signature : "");
      return file + signature;
    } else {
      reloadHash(file);
      String signature = paths.get(file);
      signature = (signature != null ? signature : "");
      return file + signature;
    }
  }

  private static void getJSFiles(File path, List<File> jsFileList) {

    File[] files = path.listFiles();
    if (files != null && jsFileList != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          getJSFiles(file, jsFileList);
        } else if (file.getName().endsWith(a.a(""))) {
          jsFileList.add(file);
        }
      }
    }
  }

  private static String createFileHash(File file) {

    String guid = null;
    synchronized (semaphore) {
      guid = RandomGUID.newGUID();
      try {
        guid = Functions.getSignatureFromFile(file);
      } catch (Exception e) {
        logger.error("", "", e);
      }
      if (guid.length() == 0) {
        guid = RandomGUID.newGUID();
      }
      guid = a.a("") + guid;
      paths.put(file.getAbsolutePath().replace('\\', '/'), guid);
      paths.put(file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), guid);
      paths.put(a.a("") + WFRConfig.getServletContextName() + a.a("")
          + file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), guid);
    }
    return guid;
  }
}
