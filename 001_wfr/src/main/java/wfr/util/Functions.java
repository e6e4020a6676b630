/*
 * Provides static helpers used across the program: text escaping for HTML, XML, JavaScript and
 * Java, file copying and hashing, Base64 and GZIP, date and number parsing, JDBC parameter
 * binding, cookies and URL reads, error output to responses, and in-process compilation. Most
 * methods work only on their arguments, but several folder, OS and platform lookups are computed
 * on first call and kept in private static fields without synchronization. The static initializer
 * fills the content-type table and calls acceptSSL, so the first use of this class replaces the
 * JVM-wide default HTTPS socket factory. saveDBFile and getDBFile share a per-name StringSemaphore
 * lock and use the lower-cased, forward-slashed file name as the database key, so both must
 * normalize names the same way.
 */
package wfr.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;
import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import oracle.jdbc.OracleTypes;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.xerces.parsers.DOMParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.json.JSONObject;
import org.json.XML;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

public class Functions {

  /**
   * Public, mutable and shared by the whole process; it starts as null.
   */
  public static BridgedFunctions BRIDGED_FUNCTIONS = null;

  private static Logger logger = Logger.getLogger(Functions.class);

  /**
   * Takes the target language from the Resources bound to the current thread when there is one,
   * otherwise from the application's base language, and translates from lang into it. Placeholders
   * such as {0} are filled through formatMessage only when parameters are given, so with no
   * parameters any braces in the text stay as written.
   */
  public static String translate(String text, String lang, ApplicationResources resources, Object... parameters) {
    String targetLang = resources.getBaseLanguage();
    Resources localResources = Resources.getThreadResources();
    if (localResources != null) {
      targetLang = localResources.getLocale().toString();
    }
    String result = resources.translate(text, lang, targetLang);
    if (parameters != null && parameters.length > 0) {
      result = formatMessage(result, parameters);
    }
    return result;
  }

  /**
   * Delegates with upperCaseKey false, so keys keep their original spelling.
   */
  public static Map<String, String> stringToMap(String str, String delimitelist, String delimitmap) {
    return stringToMap(str, delimitelist, delimitmap, false);
  }

  /**
   * Delegates with createdOnly true.
   */
  public static String classFolder(Class<?> clazz) {
    return classFolder(clazz, true);
  }

  /**
   * An empty format makes toDate try only its built-in list.
   */
  public static Date toDate(String str) {
    return toDate(str, "");
  }

  /**
   * Null in gives null out. A WebrunException supplies its own display text, with translation
   * controlled by the flag; other throwables fall back to getMessage, which may itself be null.
   */
  public static String getExceptionMessage(Throwable thr, Resources res, boolean translate) {
    if (thr == null) return null;
    String error;
    if (thr instanceof WebrunException) {
      error = (((WebrunException) thr).getShowMessage(res, false, translate));
    } else {
      error = thr.getMessage();
    }
    return error;
  }

  /**
   * Builds a Date whose time of day comes from the text, so callers can compare or format only the
   * clock part; null is returned when isTime rejects the text.
   */
  public static Date getTimeAsDate(String timeStr) {
    if (!isTime(timeStr))
      return null;
    Calendar calendar = Calendar.getInstance();
    // The date part is pinned to 1 January 1980 so two results differ only in their time.
    calendar.set(1980, 0, 1);
    Pattern pattern = Pattern.compile(a.a(""));
    Matcher matcher = pattern.matcher(timeStr);

    // Groups used: 1 hour, 2 minutes, 3 optional seconds, 4 optional milliseconds, 5 optional
    // meridian marker. Missing seconds and milliseconds are forced to zero so the calendar's
    // current values do not leak into the result.
    if (matcher.find()) {
      String meridianStr = matcher.group(5);
      // With a meridian marker the hour goes into the 12-hour field and the marker selects PM when
      // it equals the compared text, AM otherwise; without one the hour is read on the 24-hour
      // field.
      if (meridianStr != null) {
        calendar.set(Calendar.HOUR, Integer.parseInt(matcher.group(1)));
        calendar.set(Calendar.AM_PM, meridianStr.equalsIgnoreCase(a.a("")) ? Calendar.PM : Calendar.AM);
      } else {
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
      }
      calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
      String secondStr = matcher.group(3);
      if (secondStr != null) {
        calendar.set(Calendar.SECOND, Integer.parseInt(secondStr));
      } else {
        calendar.set(Calendar.SECOND, 0);
      }
      String milisecondStr = matcher.group(4);
      if (milisecondStr != null) {
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(milisecondStr));
      } else {
        calendar.set(Calendar.MILLISECOND, 0);
      }
    }

    return calendar.getTime();
  }

  /**
   * Decides whether the captcha must be shown. An empty first setting disables it outright; the
   * second setting is a threshold clamped to 0..5, and unparsable text counts as 0, which means
   * the captcha is always required. Example: threshold 3 with filledFields 2 gives false and with
   * 3 gives true; a setting of 9 is clamped to 5.
   */
  public static boolean isReCaptchaDefined(int filledFields) {
    if (WFRConfig.config().get(a.a(""), a.a("")).trim().length() == 0) {
      return false;
    }
    int fieldsUtilRequiringCaptcha = 0;
    String aux = WFRConfig.config().get(a.a(""), a.a("")).trim();
    if (aux.length() > 0) {
      try {
        fieldsUtilRequiringCaptcha = Integer.parseInt(aux);
        // Clamping keeps the threshold inside 0..5, so negative settings behave like 0 and large
        // ones like 5.
        fieldsUtilRequiringCaptcha = Math.max(fieldsUtilRequiringCaptcha, 0);
        fieldsUtilRequiringCaptcha = Math.min(fieldsUtilRequiringCaptcha, 5);
      } catch (NumberFormatException e) {
      }
    }

    if (fieldsUtilRequiringCaptcha <= 0) {
      return true;
    }

    if (filledFields >= fieldsUtilRequiringCaptcha) {
      return true;
    }

    return false;
  }

  /**
   * Null passes through as null, so callers can encode optional data without a check.
   */
  public static String encodeStringToBase64(byte[] in) {
    if (in == null)
      return null;
    return Base64Encoder.encode(in);
  }

  /**
   * Digests the bytes with MessageDigest, widens each digest byte through convertBytes so
   * Integer.toHexString never sees a negative value, and joins the hex pieces after fix2Zeros. Any
   * failure, including a null array, yields an empty string instead of an exception.
   */
  public static String MD5AsString(byte[] inBytes) {
    try {
      MessageDigest md = MessageDigest.getInstance(a.a(""));
      md.update(inBytes);
      int[] digestBytes = Functions.convertBytes(md.digest());
      String result = "";
      for (int i = 0; i < digestBytes.length; i++)
        result += fix2Zeros(Integer.toHexString(digestBytes[i]));
      return result;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Replaces each character found in the first table with the character at the same index of the
   * second table, so the two tables must stay aligned position by position; characters not in the
   * first table are copied unchanged. A null origStr throws.
   */
  public static String translateAcentos(String origStr) {
    final String sAcentos = a.a("");
    final String sSemAcento = a.a("");

    StringBuilder auxReplace = new StringBuilder();
    for (int x = 0; x < origStr.length(); x++) {
      int pos;
      if ((pos = sAcentos.indexOf(origStr.charAt(x))) != -1) {
        auxReplace.append(sSemAcento.charAt(pos));
      } else {
        auxReplace.append(origStr.charAt(x));
      }
    }

    return auxReplace.toString();
  }

  private static String TEMP_FOLDER;

  /**
   * Reads a system property on first use and caches it without any trailing separator, so callers
   * append File.separator themselves.
   */
  public static String temporaryFolder() {
    if (TEMP_FOLDER == null) {
      TEMP_FOLDER = System.getProperty(a.a(""));
      if (TEMP_FOLDER.endsWith(File.separator)) TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length() - 1);
    }
    return TEMP_FOLDER;
  }

  /**
   * A table counts as present when fetching its metadata succeeds; any exception, whether a
   * missing table or a broken connection, is read as absent. A null connection or blank name also
   * gives false, and the result set is closed in every case.
   */
  public static boolean tableExists(String Table, DBConnection conn, boolean userInfo) {
    ResultSet res = null;
    boolean result = false;
    if (conn != null && Table != null && Table.trim().length() > 0) {
      try {
        res = conn.getResultSet4Metadata(a.a("") + Table.trim(), userInfo);
        result = true;
      } catch (Exception e) {
      } finally {
        DBConnection.close(res);
      }
    }
    return result;
  }

  /**
   * Escapes text for XML: spaces and newlines are kept, quote, ampersand, angle brackets and
   * carriage return become entity texts, and every character from code 160 upward becomes a
   * numeric reference. Example: a character with code 233 is written as the reference prefix, then
   * 233, then a semicolon. Null input gives an empty string.
   */
  public static String stringToXMLString(String str) {
    StringBuffer strOut
        = new StringBuffer();
    if (str != null) {
      int len = str.length();
      for (int i = 0; i < len; ++i) {
        char ch = str.charAt(i);
        if (ch == ' ')
          strOut.append(' ');
        else if (ch == '"')
          strOut.append(a.a(""));
        else if (ch == '&')
          strOut.append(a.a(""));
        else if (ch == '<')
          strOut.append(a.a(""));
        else if (ch == '>')
          strOut.append(a.a(""));
        else if (ch == '\n')
          strOut.append("\n");
        else if (ch == '\r')
          strOut.append(a.a(""));
        else {
          // Masking with 0xffff gives the char's code as a non-negative int; codes below 160 are
          // copied as they are.
          int ascii = 0xffff & ch;
          if (ascii < 160)
            strOut.append(ch);
          else {
            strOut.append(a.a(""));
            strOut.append(Integer.toString(ascii));
            strOut.append(';');
          }//else
        }//else
      }//for
    }//if

    return strOut.toString();
  }

  /**
   * Decodes Base64 into text. On Linux the decoded bytes are turned into text with
   * Settings.CHARSET; elsewhere the library's own string decoding is used. Null, empty or
   * undecodable input returns null.
   */
  public static String getStringFromBase64(String in) {
    String result = null;
    if (in != null && in.length() > 0) {
      try {
        if (isLinux()) {
          result = new String(Base64Decoder.decodeToBytes(in), Settings.CHARSET);
        } else {
          result = Base64Decoder.decode(in);
        }
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Runs the command through WebrunShell and returns its result text.
   */
  public static String exec2(String command) throws Exception {
    return WebrunShell.exec2(command);
  }

  private static String SHARED_FOLDER;

  /**
   * Resolves the shared folder once and caches it: on Windows from an environment variable, on
   * Linux the user folder unless it is empty or equals the excluded value (then the temporary
   * folder), on any other system the temporary folder. A trailing separator is removed before
   * caching.
   */
  public static String sharedFolder() {
    if (SHARED_FOLDER == null) {
      if (isWindows()) {
        SHARED_FOLDER = System.getenv(a.a(""));
      } else if (isLinux()) {
        SHARED_FOLDER = userFolder();
        if (SHARED_FOLDER.equals(a.a("")) || SHARED_FOLDER.length() == 0) {
          SHARED_FOLDER = temporaryFolder();
        }
      } else {
        SHARED_FOLDER = temporaryFolder();
      }
      if (SHARED_FOLDER.endsWith(File.separator)) SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length() - 1);
    }
    return SHARED_FOLDER;
  }

  /**
   * A null file is reported as not having the extension.
   */
  public static boolean extensionIS(File file, String extension) {
    if (file == null) return false;
    return extensionIS(file.getName(), extension);
  }

  /**
   * BIGINT, INTEGER, SMALLINT and TINYINT always count. DECIMAL(10,2) is rejected here because its
   * precision is not zero, and isSQLDouble accepts it instead.
   */
  public static boolean isSQLInteger(int type, int precision, int scale) {
    //NUMERIC/DECIMAL with precision 0 and a non-zero scale => INTEGER
    if (type == Types.BIGINT
        || type == Types.INTEGER
        || type == Types.SMALLINT
        || type == Types.TINYINT
        || ((type == Types.NUMERIC || type == Types.DECIMAL)
        && precision == 0
        && scale != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Builds an HTMLError for a form-level failure, with no component.
   */
  public static HTMLError formatHTMLError(Exception e, WFRForm form) {
    return formatHTMLError(e, null, form);
  }

  /**
   * Delegates with no form and no application resources, so user messages are extracted but not
   * translated.
   */
  public static void formatFinalException(Throwable th, PrintWriter printWriter, HttpServletResponse response, Resources res) {
    formatFinalException(th, printWriter, response, res, null, null);
  }

  /**
   * Builds the error payload returned for an interaction: the message (show text for a
   * WebrunException, getMessage otherwise, or the not-specified text when blank) is escaped with
   * stringToJs and wrapped, then the escaped stack trace is appended. e must not be null, since
   * getMessage is called on it directly.
   */
  public static String getInteractionErrorMessage(Throwable e, Resources res) {
    String mensagem;
    if (e instanceof WebrunException) {
      mensagem = ((WebrunException) e).getShowMessage(res);
    } else {
      mensagem = e.getMessage();
    }
    if (mensagem == null || mensagem.trim().length() == 0) {
      mensagem = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }

    StringBuilder result = new StringBuilder();
    result.append(a.a("") + stringToJs(mensagem) + a.a(""));
    String stack;
    // getStackTrace returns null only for a null throwable, so for a real exception the stack part
    // is always added.
    if ((stack = getStackTrace(e, res)) != null) {
      result.append(a.a("")).append(stringToJs(stack)).append(a.a(""));
    }
    result.append(a.a(""));
    return result.toString();
  }

  /**
   * Delegates with translation turned on.
   */
  public static String getExceptionMessage(Throwable thr, Resources res) {
    return getExceptionMessage(thr, res, true);
  }

  /**
   * Collects values by reflection: each public no-argument method whose name starts with the
   * prefix is invoked and its value stored under the name minus its first three characters. When
   * an invocation fails, the full method name is stored with null instead, so a failing method
   * shows up under a different key. A null object gives an immutable empty map.
   */
  public static Map<String, Object> objectToMap(Object o) {
    if (o == null) return Collections.emptyMap();
    Map<String, Object> result = new HashMap<String, Object>();
    Method[] methods = o.getClass().getMethods();
    for (Method method : methods) {
      String methodName = method.getName();
      if (methodName.startsWith(a.a("")) && method.getParameterTypes().length == 0) {
        try {
          result.put(methodName.substring(3), method.invoke(o));
        } catch (Exception e) {
          result.put(methodName, null);
        }
      }
    }

    return result;
  }

  /**
   * Converts multi-line text one line at a time: each line is trimmed, two patterns are removed,
   * and the line goes through delphiStringToJavaStringSingleLine. The converted lines are joined
   * with nothing between them, so the line breaks are dropped.
   */
  public static String delphiStringToJavaString(String str) {
    StringBuilder result = new StringBuilder();
    if (str != null && str.length() > 0) {
      String[] linhas = str.split("\n");
      for (String linha : linhas) {
        linha = linha.trim().replaceAll(a.a(""), "").replaceAll(a.a(""), "");
        linha = delphiStringToJavaStringSingleLine(linha);
        result.append(linha);
      }
    }
    return result.toString();
  }

  /**
   * Reads the hash column of the first row returned for the rule code; no row gives an empty
   * string.
   */
  public static String getRuleHash(String ruleCode, DBConnection conn) throws Exception {
    ResultSet res = conn.getResultSetParameterized(a.a(""), ruleCode);
    String result = "";
    if (res.next()) {
      result = res.getString(a.a(""));
    }
    return result;
  }

  /**
   * True when the file named from the reports directory, the system code and OS_SYSTEM exists on
   * disk.
   */
  public static boolean reportHasBridge(WFRSystem system, String OS_SYSTEM) {
    return new File(WFRConfig.reportsDir() + a.a("") + system.getCode() + a.a("") + OS_SYSTEM + a.a("")).exists();
  }

  /**
   * Parses with the separators of Resources.BRAZIL; see toNumber(String, Locale).
   */
  public static Number toNumber(String text) {
    return toNumber(text, Resources.BRAZIL);
  }

  public static final Map<String, String> fromJson(String jsonString) {
    if (jsonString == null) {
      jsonString = "";//we should return the empty Map if we're passed a null object
    }
    Gson gson = new GsonBuilder().create();
    Type type = new TypeToken<Map<String, String>>() {
    }.getType();
    // Gson returns null for empty text, so a null or empty argument reaches the check below and
    // becomes an immutable empty map; malformed JSON makes Gson throw.
    Map<String, String> params = gson.fromJson(jsonString, type);
    if (params == null) {
      return Collections.emptyMap();
    }
    return params;
  }

  /**
   * Keeps the first occurrence of each element in its original order, comparing with equals.
   * contains makes this quadratic: 1,000 distinct items cost about half a million comparisons.
   */
  public static <E> List<E> extractDistinctList(List<E> original) {
    List<E> result = new ArrayList<E>(original.size());
    for (E e : original) {
      if (!result.contains(e)) {
        result.add(e);
      }
    }
    return result;
  }

  public static boolean implementsOrExtends(Class<?> toCheck, Class<?> iface) {
    return iface.isAssignableFrom(toCheck);
  }

  /**
   * Converts a JSON object text to XML with org.json; text that is not a JSON object raises a
   * JSONException.
   */
  public static String jsonToXml(String json) throws Exception {
    JSONObject object = new JSONObject(json);
    return XML.toString(object);
  }

  /**
   * Delegates with Windows-style line handling (unixLines false).
   */
  public static String stringToJava(String s) {
    return stringToJava(s, false);
  }

  /**
   * Delegates without application resources, so extracted user messages are not translated.
   */
  public static void showException(JspWriter out, Exception e, Resources res, WFRForm form) {
    showException(out, e, res, form, null);
  }

  /**
   * Null or empty input returns null rather than an empty array.
   */
  public static byte[] getFromBase64(String in) {
    byte[] bb = null;
    if (in != null && !in.equals("")) {
      bb = Base64Decoder.decodeToBytes(in);
    }
    return bb;
  }

  /**
   * Compares without accent removal, case folding or trimming.
   */
  public static <T> boolean compareObjects(T first, T second, String... fields) throws Exception {
    return compareObjects(first, second, false, false, false, fields);
  }

  /**
   * Compiles the given sources into baseDir. A user-defined compiler takes over completely when
   * one is present; otherwise the in-process javac runs with five option pairs built from
   * Settings.CHARSET, Settings.JRE (twice), a classpath and baseDir, followed by the source paths,
   * and its diagnostics are captured in memory.
   */
  public static void compileFile(String codePath[], String className, String compilerOutput, String baseDir) throws Exception {

    logger.info("", "", a.a("") + className);

    if (WebrunCompiler.hasUserDefinedCompiler()) {
      WebrunCompiler.compileFile(codePath, className, baseDir);
    } else {
      // baseDir is created first so the compiler has an output folder.
      new File(baseDir).mkdirs();
      // When classFolder() is empty nothing is compiled and no error is raised.
      if (classFolder().length() > 0) {
        int pos = classFolder().lastIndexOf(a.a(""));
        // basePath is classFolder() cut at its last separator text, the same parent getJarsPath
        // derives; the classpath is every entry from getJarsPath, then basePath, then the class
        // folder itself.
        String basePath = classFolder().substring(0, pos);

        String[] defaultParams = new String[]{
            a.a(""), Settings.CHARSET,
            a.a(""), Settings.JRE,
            a.a(""), Settings.JRE,
            a.a(""), getJarsPath() + basePath + File.pathSeparatorChar + classFolder(),
            a.a(""), baseDir
        };

        // The ten option entries come first and the source paths are appended after them with
        // arraycopy.
        String[] params = new String[defaultParams.length + codePath.length];
        System.arraycopy(defaultParams, 0, params, 0, defaultParams.length);
        System.arraycopy(codePath, 0, params, defaultParams.length, codePath.length);

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        // A non-zero return code means compilation failed: the captured diagnostics become the
        // exception text, are logged together with compilerOutput when that is non-blank, and are
        // rethrown wrapped in WFRCompileException naming the class.
        int returnCode = Main.compile(params, printWriter);
        if (returnCode != 0) {
          Exception e = new Exception(writer.getBuffer().toString());
          if (compilerOutput != null && compilerOutput.trim().length() != 0) {
            logger.error("", "", a.a("") + className, compilerOutput, e);
          } else {
            logger.error("", "", a.a("") + className, e);
          }
          throw new WFRCompileException(e, ExceptionMessage.ERROR_COMPILE_FAIL, className);
        }

        logger.info("", "", "" + className + a.a(""));
      }
    }
  }

  /**
   * True only for text Integer.parseInt accepts: "42" and "-7" pass, while "12.5", "3000000000"
   * and null return false. The Object overload checks the type instead, and the argument's
   * compile-time type decides which one runs.
   */
  public static boolean isNumeric(String o) {
    try {
      Integer.parseInt(o);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static String SO;

  /**
   * Caches an OS name read from a system property, cut at the first space (code 32), so a value
   * such as "Sun OS" would be kept as "Sun". isLinux, isWindows and drive all compare against this
   * cached value.
   */
  public static String so() {
    if (SO == null) {
      SO = System.getProperty(a.a(""));
      if (SO.indexOf(32) > -1) {
        SO = SO.substring(0, SO.indexOf(32));
      }
    }
    return SO;
  }

  /**
   * Splits the text into Locale parts: one part gives language only, two give language and
   * country, three or more give language, country and variant, with extra parts ignored. Example:
   * parts "pt" and "BR" give new Locale("pt", "BR", ""). Blank or null input returns
   * Resources.DEFAULT_LOCALE.
   */
  public static java.util.Locale getLocale(String locale) {
    Locale result = null;
    if (locale != null && locale.trim().length() > 0) {
      String[] vals = locale.split(a.a(""));

      if (vals.length == 1) {//LINGUA
        result = new Locale(vals[0], "", "");
      } else if (vals.length == 2) {//LINGUA_PAIS
        result = new Locale(vals[0], vals[1], "");
      } else {//LINGUA_PAIS_STATE
        result = new Locale(vals[0], vals[1], vals[2]);
      }
    } else {
      result = Resources.DEFAULT_LOCALE;
    }
    return result;
  }

  /**
   * Returns the trimmed text after the last separator in the absolute path; when the separator is
   * absent lastIndexOf gives -1 and the whole absolute path is returned.
   */
  public static String getFileExtension(File file) {
    String fileName = file.getAbsolutePath();
    int index = fileName.lastIndexOf(a.a(""));
    return fileName.substring(index + 1).trim();
  }

  /**
   * Streams inFile into a new GZIP file in 1 KB chunks. Closing the GZIP stream writes the
   * compression trailer, so outFile is complete only after the finally block has run.
   */
  public static void compressWithGZIP(File inFile, File outFile) throws Exception {
    GZIPOutputStream out = null;
    FileInputStream in = null;

    try {
      in = new FileInputStream(inFile);
      out = new GZIPOutputStream(new FileOutputStream(outFile));
      byte buffer[] = new byte[1024];
      int size;
      while ((size = in.read(buffer)) > 0)
        out.write(buffer, 0, size);
    } finally {
      if (in != null) in.close();
      if (out != null) out.close();
    }
  }

  /**
   * Same escaping as stringToXMLString except that a newline becomes a markup text and a carriage
   * return has no branch of its own, so it is copied as is (its code is below 160).
   */
  public static String stringToHTMLString(String str) {
    StringBuffer strOut
        = new StringBuffer();
    if (str != null) {
      int len = str.length();
      for (int i = 0; i < len; ++i) {
        char ch = str.charAt(i);
        if (ch == ' ')
          strOut.append(' ');
        else if (ch == '"')
          strOut.append(a.a(""));
        else if (ch == '&')
          strOut.append(a.a(""));
        else if (ch == '<')
          strOut.append(a.a(""));
        else if (ch == '>')
          strOut.append(a.a(""));
        else if (ch == '\n')
          strOut.append(a.a(""));
        else {
          int ascii = 0xffff & ch;
          if (ascii < 160)
            strOut.append(ch);
          else {
            strOut.append(a.a(""));
            strOut.append(Integer.toString(ascii));
            strOut.append(';');
          }//else
        }//else
      }//for
    }//if
    return strOut.toString();
  }

  /**
   * Normalizes an expression in two stages. First a fixed sequence of regex rewrites runs, where
   * order matters because later patterns see the output of earlier ones. Then, while a
   * five-character operator text remains, its two operands are found and the pair is rewritten
   * into a wrapped form; that form must not contain the operator again, or the loop would not end.
   * The final result is wrapped once more.
   */
  public static String normalizeExpression(String str) {
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), "");
    str = str.replaceAll(a.a(""), a.a(""));

    str = str.replaceAll(a.a(""), "");
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));

    str = str.replaceAll("", a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), a.a(""));
    String newString = str;
    while (newString.contains(a.a(""))) {
      int posIs = str.indexOf(a.a(""));
      String left = str.substring(0, posIs).trim();
      String right = str.substring(posIs + 5).trim();
      String[] toks;
      String aux1 = null;
      String aux2 = null;
      int which = 0;
      // A left operand that does not end in ')' is just the last token. One that does is grown
      // token by token from the right until its parentheses balance: with tokens "(b" and "c)" at
      // the end, c) is taken first, then (b is prepended, and the loop stops when both counts are
      // 1.
      if (left.charAt(left.length() - 1) != ')') {
        toks = left.split(a.a(""));
        aux1 = toks[toks.length - 1];
      } else {
        toks = left.split(a.a(""));
        which = toks.length - 1;
        aux1 = a.a("").concat(toks[which--]);
        while (countOpenParenthesis(aux1) != countCloseParenthesis(aux1)) {
          aux1 = a.a("").concat(toks[which--]).concat(aux1);
        }
      }

      // The right operand mirrors this, growing from a token that starts with '(' until its
      // parentheses balance.
      if (right.charAt(0) != '(') {
        toks = right.split(a.a(""));
        aux2 = toks[0];
      } else {
        toks = right.split(a.a(""));
        which = 0;
        aux2 = toks[which++].concat(a.a(""));
        while (countOpenParenthesis(aux2) != countCloseParenthesis(aux2)) {
          aux2 = toks[which++].concat(a.a("")).concat(aux2);
        }
      }
      // String.replace swaps every literal occurrence of operand, operator and operand at once, so
      // identical sub-expressions are all rewritten in the same pass.
      newString = str.replace(aux1.concat(a.a("")).concat(aux2), a.a("").concat(aux1).concat(a.a("")).concat(aux2).concat(a.a("")));
      str = newString;
    }
    return a.a("").concat(str).concat(a.a(""));
  }

  /**
   * Turns baseDir into a folder path. Blank input yields WFRConfig.dir() plus a separator;
   * otherwise the trimmed text gets a separator appended when it matches the first pattern, and is
   * placed under WFRConfig.dir() when it does not match the second.
   */
  public static String getAbsoluteFolder(String baseDir) {
    if (baseDir == null || baseDir.trim().length() == 0) {
      return WFRConfig.dir() + File.separator;
    } else {
      baseDir = baseDir.trim();
      if (baseDir.matches(a.a("")))
        baseDir += File.separator;
    }
    if (!baseDir.matches(a.a("")))
      baseDir = WFRConfig.dir() + File.separator + baseDir;
    return baseDir;
  }

  /**
   * Reduces free text to an identifier-like name. With lower true the text is upper-cased,
   * stripped of accents and trimmed before regex cleanup. With lower false accents are removed,
   * two patterns are stripped, and the text is title-cased around a one-character marker, so
   * segments "ORDER" and "item" joined by the marker become "OrderItem".
   */
  public static String reduceVariable(String var, boolean lower) {
    String result = null;
    if (var != null) {
      if (lower) {
        result = translateAcentos(var.toUpperCase()).trim().replaceAll("", a.a(""));
        Pattern pattern = Pattern.compile(a.a(""));
        Matcher matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a(""));
      } else {
        result = translateAcentos(var);
        Pattern pattern = Pattern.compile(a.a(""));
        Matcher matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a("")).trim();
        pattern = Pattern.compile(a.a(""));
        matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a("")).trim();
        result = firstToUpper(result.replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a("")).trim());
        int index;
        // Each pass removes one marker character and capitalizes what follows; firstToUpper also
        // lower-cases the rest of the string, so capitals later in a segment are lost.
        while ((index = result.indexOf(a.a(""))) != -1) {
          result = result.substring(0, index) + firstToUpper(result.substring(index + 1));
        }
      }
    }

    // An empty outcome is retried with a prefix placed in front of var.
    if (result == null || result.trim().length() == 0) {
      result = reduceVariable(a.a("") + var, lower);
    }
    return result;
  }

  /**
   * Creates the folder and any parents when missing; the mkdirs result is not checked, so the
   * returned File may still not exist.
   */
  public static File getDir(String path) {
    File f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }
    return f;
  }

  /**
   * Evaluates a boolean expression against the current row with Rhino. The expression's operators
   * are rewritten first, then a script is built that defines one variable per column, named after
   * the column and set from getString, followed by the expression itself. Anything that goes
   * wrong, including a result that is not a Boolean, returns false.
   */
  public static boolean evaluate(String expression, ResultSet resultset) {
    Context cx = Context.enter();
    Scriptable scope = cx.initStandardObjects();
    try {
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll("", a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      StringBuilder defStmnt = new StringBuilder();
      for (int i = 1; i <= resultset.getMetaData().getColumnCount(); i++) {
        String columnName = resultset.getMetaData().getColumnName(i);
        String columnValue = resultset.getString(i);
        defStmnt.append(columnName + a.a("") + columnValue + a.a(""));
      }
      defStmnt.append(a.a("") + expression + a.a(""));

      // The script's value is that of its last statement, the expression, and the cast below turns
      // any other type into an exception that is caught as false.
      Object result = cx.evaluateString(scope, defStmnt.toString(), a.a(""), 1, null);
      return (Boolean) result;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns capture group 1 of the first match of a pattern built around paramName, or an empty
   * string. paramName enters the regex as written, so characters such as '.' or '(' in it act as
   * regex syntax.
   */
  public static String getIniString(String source, String paramName) {
    String result = "";
    Pattern pattern = Pattern.compile(a.a("") + paramName + a.a(""));
    Matcher matcher = pattern.matcher(source);
    if (matcher.find()) {
      result = matcher.group(1);
    }
    return result;
  }

  public static Document parseXML(String fileName, String schemaPath) throws Exception {
    return parseXML(fileName, schemaPath, true);
  }

  /**
   * Streams a file to the response with caching headers. The content type comes from the request
   * path's last segment, lower-cased, while the date and hash headers come from the file mapped
   * from the request URL under WFRConfig.dir(), not from resource. Read errors are logged and
   * swallowed; only the input stream is closed, and the response stream stays with the container.
   */
  public static void forwardResource(HttpServletRequest request, HttpServletResponse response, File resource) throws Exception {
    OutputStream writer = null;
    SimpleDateFormat sdf = new SimpleDateFormat(a.a(""), Locale.US);
    URL u = new URL(URLDecoder.decode(request.getRequestURL().toString(), ""));
    String fileName = u.getFile().toLowerCase().substring(u.getFile().toLowerCase().lastIndexOf(a.a("")) + 1);
    File classes = new File(WFRConfig.dir() + u.getFile().replaceFirst(request.getContextPath(), ""));
    // Headers are added before any body is written, because they can no longer change once the
    // response is committed.
    response.addHeader(a.a(""), getContentType(fileName));
    response.addHeader(a.a(""), sdf.format(new Date(classes.lastModified())));
    response.addHeader(a.a(""), String.valueOf(Math.abs(classes.hashCode())));
    response.addHeader(a.a(""), a.a(""));
    response.addHeader(a.a(""), a.a(""));
    InputStream in = null;
    try {
      in = new FileInputStream(resource);
      writer = response.getOutputStream();
      int count = 0;
      byte[] buffer = new byte[1024];
      while ((count = in.read(buffer)) >= 0) {
        writer.write(buffer, 0, count);
      }
      writer.flush();
    } catch (IOException e) {
      logger.error("", "", e);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello"; strings
   * shorter than two characters are simply upper-cased, and null throws.
   */
  public static String firstToUpper(String str) {
    if (str.length() >= 2) {
      return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    } else {
      return str.toUpperCase();
    }
  }

  /**
   * Writes the interaction error payload for ex. A blank message falls back to the not-specified
   * text; otherwise handleUserErrorMessage recomputes it so that messages matching
   * USER_ERROR_MESSAGE_PATTERN are extracted and translated. A null ex writes nothing.
   */
  public static void showException(Exception ex, PrintWriter out, Resources res, WFRForm form, ApplicationResources resources) {
    if (ex == null) {
      return;
    }
    String mensagemErro = getExceptionMessage(ex, res);
    if (mensagemErro == null || mensagemErro.trim().length() <= 0) {
      mensagemErro = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    } else {
      mensagemErro = handleUserErrorMessage(ex, res, form, resources);
    }
    out.println(getInteractionErrorMessage(mensagemErro, ex, res));
  }

  /**
   * Uses the exception's show text, with the not-specified text for blank messages.
   */
  public static String getInteractionErrorMessage(WebrunException e, Resources res) {
    String mensagem = e.getShowMessage(res);
    if (mensagem == null || mensagem.trim().length() == 0) {
      mensagem = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }
    return getInteractionErrorMessage(mensagem, e, res);
  }

  /**
   * Delegates with verbose off, so every file is copied without a signature check.
   */
  public static void copyFolder(File src, File dest, boolean deleteSrcAfterCopy) {
    copyFolder(src, dest, deleteSrcAfterCopy, false);
  }

  /**
   * True only when the first row's type column equals 1; a missing row leaves -1 and gives false.
   */
  public static boolean isJSRule(String ruleCode, DBConnection conn) throws Exception {
    ResultSet res = conn.getResultSetParameterized(a.a(""), ruleCode);
    int type = -1;
    if (res.next()) {
      type = res.getInt(a.a(""));
    }
    return type == 1;
  }

  /**
   * -1 marks the counter as unseeded. The first call seeds it with a random value in 0..65535 and
   * every call increments it, so names vary between runs; it is not synchronized.
   */
  private static int tmpCounter = -1;

  /**
   * Builds a temp file name from prefix, counter and suffix; nothing is created on disk. A blank
   * suffix gets a default; a suffix starting with '.' needs at least three characters after the
   * dot or WFRException is thrown; any other suffix is followed by an extra text. Example: seed
   * 40999, prefix "rep" and suffix ".pdf" give "rep41000.pdf".
   */
  public static File generateTempFile(String prefix, String sufix, File destinationFolder) throws Exception {
    if (tmpCounter == -1) {
      tmpCounter = new Random().nextInt() & 0xFFFF;
    }
    tmpCounter++;
    StringBuilder tempName = new StringBuilder();
    if (prefix != null && !prefix.equals("")) {
      tempName.append(prefix);
    }
    tempName.append(tmpCounter);

    if (sufix == null || sufix.trim().equals("")) {
      tempName.append(a.a(""));//default sufix
    } else {
      sufix = sufix.trim();
      if (sufix.charAt(0) == '.') {
        if (sufix.length() < 4) {
          throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
        }
        tempName.append(sufix);
      } else {
        tempName.append(sufix).append(a.a(""));
      }
    }

    File result;
    // Without a destination the file goes under WFRConfig.dir() on .NET and under a folder from a
    // system property on Java.
    if (destinationFolder == null) {
      if (Functions.isDotNetPlatform()) {
        result = new File(WFRConfig.dir() + a.a("") + tempName.toString());
      } else {
        result = new File(System.getProperty(a.a("")) + a.a("") + tempName.toString());
      }
    } else {
      result = new File(destinationFolder, tempName.toString());
    }
    return result;
  }

  /**
   * Returns false instead of throwing when the admin interface cannot be built or rejects access;
   * the error is logged.
   */
  public static boolean checkJSPAccess(HttpServletRequest request, Writer writer) throws Exception {
    boolean result = true;
    HTMLAdminInterface adminInterface = null;
    try {

      // The interface is cached in the session, and the session's idle timeout is set only when it
      // is first created, so that change happens once per session.
      adminInterface = (HTMLAdminInterface) request.getSession().getAttribute(a.a(""));
      if (adminInterface == null) {
        Resources res = Resources.getInstance(request);
        adminInterface = new HTMLAdminInterface(res);
        request.getSession().setAttribute(a.a(""), adminInterface);//we can cache it, session wide
        request.getSession().setMaxInactiveInterval(3600);//one hour
      }

      adminInterface.checkJSPAccess(writer);

    } catch (Exception e) {
      result = false;
      logger.error("", "", e.getMessage(), e);
    }

    return result;
  }

  /**
   * Copies every character except remove, dropping all its occurrences.
   */
  public static String removeChar(String source, char remove) {
    StringBuffer result = new StringBuffer();

    for (int x = 0; x < source.length(); x++) {
      if (source.charAt(x) != remove) {
        result.append(source.charAt(x));

      }
    }

    return result.toString();
  }

  /**
   * Formats a numeric string by magnitude: values below 10 and below 100 each get their own
   * prefix, larger values are written plainly. Parsing drops leading zeros, so "007" is treated as
   * 7; non-numeric text throws NumberFormatException, and negative numbers fall into the first
   * branch.
   */
  public static String fix4Zeros(String number) {
    int number2 = Integer.parseInt(number);
    if (number2 < 10)
      return a.a("") + number2;
    else if (number2 < 100)
      return a.a("") + number2;
    else if (number2 < 1000)
      return "" + number2;
    return String.valueOf(number2);
  }

  /**
   * Deletes a folder tree depth first. Results of deleting children are ignored, so the returned
   * value reports only whether dir itself was removed, which fails if anything remained inside.
   */
  public static boolean deleteFolder(File dir) {
    if (dir.isDirectory()) {
      File[] children = dir.listFiles();
      for (int i = 0; i < children.length; i++) {
        if (children[i].isDirectory()) {
          deleteFolder(children[i]);
        } else {
          children[i].delete();
        }
      }
    }
    return dir.delete();
  }

  /**
   * Rewrites every match of the pattern: whichever of groups 1 or 2 matched is passed through
   * splitValue, while all text outside that group, including the rest of the match, is copied
   * unchanged. Example: a group holding "abcd" becomes "ab", the separator, then "cd".
   */
  public static String splitTags(String str) {
    StringBuilder result = new StringBuilder();
    Pattern p = Pattern.compile(a.a(""));
    Matcher m = p.matcher(str);
    int posLastMatch = 0;
    String value;
    int indexBegin;
    int indexFinal;
    while (m.find()) {
      value = m.group(1);
      if (value != null) {
        indexBegin = m.start(1);
        indexFinal = m.end(1);
      } else {
        indexBegin = m.start(2);
        indexFinal = m.end(2);
        value = m.group(2);
      }
      result.append(str.substring(posLastMatch, indexBegin));
      result.append(splitValue(value, a.a("")));
      posLastMatch = indexFinal;
    }
    result.append(str.substring(posLastMatch));
    return result.toString();
  }

  /**
   * Overrides the cached class folder; classFolder() and everything built on it use this value
   * from then on.
   */
  public static void setClassFolder(String CLASS_FOLDER) {
    Functions.CLASS_FOLDER = CLASS_FOLDER;
  }

  /**
   * Writes the bytes to filePath after creating its parent folders, appending or truncating
   * according to appendData. Both streams are closed in finally even when the write fails.
   */
  public static void saveBytesToFile(byte[] in, String filePath, boolean appendData) throws IOException {
    new File(new File(filePath).getParent()).mkdirs();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = new ByteArrayInputStream(in);
      outputStream = new FileOutputStream(filePath, appendData);
      byte[] buffer = new byte[1024];
      int cont = 0;
      int curr = 0;
      while ((curr = inputStream.read(buffer)) >= 0) {
        outputStream.write(buffer, 0, curr);
        cont += curr;
      }
    } finally {
      if (inputStream != null) inputStream.close();
      if (outputStream != null) outputStream.close();
    }
  }

  /**
   * Cuts the request URL where the servlet path begins, keeping scheme, host, port and context
   * path, and adds a suffix.
   */
  public static String getURL(HttpServletRequest request) {
    String url = request.getRequestURL().toString();
    url = url.substring(0, url.indexOf(request.getServletPath()));
    return url + a.a("");
  }

  /**
   * Generates/saves the file from the DB/original location, checking its modification date and existence
   * @param system
   * @param conn
   * @param fileName
   * @param originalData         if given, use this data to see if it need to update the modification date and time of the DB file
   */
  public static void saveDBFile(WFRSystem system, DBConnection conn, String fileName, byte[] originalData, boolean forceSaveToFile) {
    // When forceSaveToFile is true the method returns at once, touching neither the database nor
    // the disk.
    if (forceSaveToFile) {
      return;
    }

    // Backslashes become '/' so the lock key and database key match those used by getDBFile for
    // the same file.
    fileName = fileName.replace('\\', '/');
    File file = new File(fileName);
    boolean saveToFile = false;
    // Waits up to 10 seconds for the per-name lock; the finally block below releases it on every
    // path.
    StringSemaphore.acquire(fileName, 10000);//10 seconds wait
    try {
      if (system.getFileTableExists()) {
        boolean exists = false;
        ResultSet res = null;
        Timestamp newModiTS = new Timestamp(Calendar.getInstance().getTimeInMillis());
        try {
          // Names are stored lower-cased, so files whose names differ only in letter case share
          // one database row.
          res = conn.getResultSetParameterized(a.a(""), fileName.toLowerCase());
          exists = res.next();
        } catch (Exception e) {
          logger.error("", system.getCode(), e);
        } finally {
          DBConnection.close(res);
        }

        String query;
        // Both statements must list placeholders in the order bound below: data, MD5 of the data,
        // the extra timestamp only the insert takes, the timestamp, then the name.
        if (exists) {
          query = a.a("");
        } else {
          query = a.a("");
        }

        PreparedStatement stmnt = null;
        int param = 1;
        try {
          stmnt = conn.getPreparedStatement(query);
          stmnt.setBytes(param++, originalData);
          stmnt.setString(param++, Functions.MD5AsString(originalData));

          if (!exists) {
            stmnt.setTimestamp(param++, newModiTS);
          }
          stmnt.setTimestamp(param++, newModiTS);
          stmnt.setString(param++, fileName.toLowerCase());
          stmnt.executeUpdate();
        } catch (Exception e) {
          logger.error("", system.getCode(), e);
        } finally {
          DBConnection.close(stmnt);
        }

        // The disk copy is written when the row was new or the local file is missing; otherwise
        // only the database row is refreshed.
        if (!exists || !file.exists()) {
          saveToFile = true;
          file.setLastModified(newModiTS.getTime());
        }
      } else {
        // Without a file table the bytes always go to disk.
        saveToFile = true;
      }

      if (saveToFile) {
        try {
          saveBytesToFile(originalData, file);
        } catch (IOException e) {
          logger.error("", system.getCode(), e);
        }
      }
    } finally {
      StringSemaphore.release(fileName);
    }
    return;
  }

  public static Date getLastModifiedDate(String fileName) throws Exception {
    File targetFile = new File(fileName);
    return getLastModifiedDate(targetFile);
  }

  /**
   * Splits a command line into arguments: spaces separate unquoted text, double quotes group text
   * that may contain spaces, and the quotes themselves are dropped. Example: cmd "a b" x"y" gives
   * cmd, a b and xy. A closing quote adds its token even when empty, an unclosed quote keeps the
   * rest as one token, and blank input gives an immutable empty list.
   */
  public static List<String> commandToList(String cmd) {
    if (cmd == null || cmd.trim().length() == 0) return Collections.emptyList();
    ArrayList<String> result = new ArrayList<String>();

    String aux = "";
    boolean quote = false;
    boolean begin = false;
    int p = 0;
    int len = cmd.length();
    char ch;
    while (p < len) {
      ch = cmd.charAt(p);
      if (ch == '"') {
        if (!quote) {
          quote = true;
          begin = true;
        } else {
          result.add(aux);
          quote = false;
          begin = false;
          aux = "";
        }
      } else {
        if (!begin) {
          begin = true;
        }

        // Inside quotes every character is kept; outside them spaces are skipped.
        if (begin && (quote || ch != ' ')) {
          aux += ch;
        }

        // An unquoted space ends the current token; repeated spaces add nothing because aux is
        // then empty.
        if (begin && ch == ' ' && !quote) {
          if (aux.length() > 0) result.add(aux);
          begin = false;
          aux = "";
        }
      }
      p++;
    }
    if (aux.length() > 0) result.add(aux);

    result.trimToSize();

    return result;
  }

  /**
   * Uses the form's base-language property as the source language; without a form the source
   * language is null.
   */
  public static String translate(String text, WFRForm form, ApplicationResources resources, Object... parameters) {
    if (form == null) {
      return translate(text, (String) null, resources, parameters);
    } else {
      return translate(text, form.getProperty(ComponentProperty.IDIOMA_BASE), resources, parameters);
    }
  }

  /**
   * Inflates a complete GZIP buffer in memory and decodes the result with the JVM default charset,
   * not Settings.CHARSET. Corrupt data raises an IOException.
   */
  public static String uncompressing(byte[] inBytes) throws IOException {
    GZIPInputStream in = null;
    ByteArrayOutputStream outStream = null;
    try {
      in = new GZIPInputStream(new ByteArrayInputStream(inBytes));
      outStream = new ByteArrayOutputStream();
      byte[] bytesIn = new byte[1024];
      int count;
      while ((count = in.read(bytesIn)) > 0) {
        outStream.write(bytesIn, 0, count);
      }
    } finally {
      if (in != null) in.close();
      if (outStream != null) outStream.close();
    }
    if (outStream == null) {
      return null;
    }
    return new String(outStream.toByteArray());
  }

  /**
   * Opens a connection to url and returns its input stream, which the caller must close. When a
   * given system property is set and the URL starts with none of four listed prefixes, a request
   * header is added holding the Base64 of two other system properties joined together.
   */
  public static InputStream getURLInputStream(String url, String userName, long size, String pass, String encoding) throws Exception {

    URLConnection urlCon = new URL(url).openConnection();

    if (System.getProperty(a.a("")) != null
        && !url.toLowerCase().startsWith(a.a(""))
        && !url.toLowerCase().startsWith(a.a(""))
        && !url.toLowerCase().startsWith(a.a(""))
        && !url.toLowerCase().startsWith(a.a(""))) {

      String encoded = System.getProperty(a.a("")) + "" + System.getProperty(a.a(""));
      String encode = new com.thoughtworks.xstream.core.util.Base64Encoder().encode(encoded.getBytes());

      urlCon.setRequestProperty(a.a(""), a.a("") + encode);

    }

    urlCon.setDoInput(true);
    urlCon.setDoOutput(true);
    urlCon.setAllowUserInteraction(false);
    return urlCon.getInputStream();

  }

  public static File getDBFile(WFRSystem system, DBConnection conn, String fileName, boolean forceSaveToFile) {
    return getDBFile(system, conn, fileName, forceSaveToFile, true);
  }

  /**
   * Reads the whole URL into a string with the default charset. On failure it returns a prefix
   * plus the exception message instead of throwing, so callers receive error text in place of
   * content.
   */
  public static String getURL(String urlStr) {
    logger.info("", "", a.a("") + urlStr);
    String buf = "";
    try {
      URL u = new URL(urlStr);
      InputStream in = u.openStream();
      byte cbuf[] = new byte[10 * 1024];
      int count = -1;
      while ((count = in.read(cbuf)) >= 0) {
        buf += new String(cbuf, 0, count);
      }
      in.close();
    } catch (Exception e) {
      buf = a.a("") + e.getMessage();
      logger.error("", "", e);
    }
    return buf;
  }

  public static final String startCompositeValue = "";
  public static final String regexStartCompositeValue = "";
  public static final String middleCompositeValue = "";
  public static final String finalCompositeValue = "";
  public static final String regexFinalCompositeValue = "";

  /**
   * Widens each signed byte to 0..255, for example -1 becomes 255, so Integer.toHexString gives
   * "ff" instead of "ffffffff".
   */
  public static int[] convertBytes(byte[] in) {
    int[] out = new int[in.length];

    for (int i = 0; i < in.length; i++) {
      out[i] = 0xFF & in[i];
    }//For

    return out;
  }

  /**
   * Return the string in reverse order
   *
   * @param str
   * @return
   */
  public static String invert(String str) {
    // Swaps characters from both ends toward the middle; the middle character of an odd-length
    // string stays put, so "abc" becomes "cba" after a single swap. Null throws.
    StringBuffer c = new StringBuffer(str);

    int len = c.length();
    for (int i = 0; i < len / 2; i++) {
      char aux = c.charAt(i);
      c.setCharAt(i, c.charAt(len - i - 1));
      c.setCharAt(len - i - 1, aux);
    }

    return c.toString();
  }

  /**
   * Null gives false. Otherwise the trimmed text is compared with a fixed list of accepted
   * spellings, ignoring case for all but the first comparison; anything else gives false.
   */
  public static boolean stringToBoolean(String str) {
    if (str == null) return false;
    str = str.trim();
    return str.equals("")
        || str.equalsIgnoreCase("")
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase("")
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""))
        || str.equalsIgnoreCase(a.a(""));
  }

  /**
   * XML parser to build a Document object of the XML file
   *
   * @param fileName       Name of the file to parse
   * @param schemaFileName Name of the XSD file
   * @param useSchema      Indicates if the Schema file should be used
   * @return return a JDOM Document
   * @throws Exception if Document is unable to be created
   */
  public static Document parseXML(String fileName, String schemaFileName, boolean useSchema) throws Exception {
    Document result = null;
    // A missing file returns null without reading. getFileContent returns an empty buffer when
    // reading fails and parseXMLString returns null for blank text, so an unreadable file also
    // ends as null rather than an exception.
    if (exists(fileName)) {//Check if XML file exists
      result = parseXMLString(getFileContent(fileName).toString(), schemaFileName, useSchema);
    }
    return result;
  }

  public static void appendBytesToFile(byte[] in, String outputFileName) throws IOException {
    saveBytesToFile(in, outputFileName, true);
  }

  /**
   * Cached result of classFolder(Functions.class, false), or the value given to setClassFolder.
   */
  private static String CLASS_FOLDER;

  public static String classFolder() {
    // When the lookup fails it returns null, the cache stays unset and the lookup is retried on
    // the next call.
    if (CLASS_FOLDER == null) {
      CLASS_FOLDER = Functions.classFolder(Functions.class, false);
    }
    return CLASS_FOLDER;
  }

  /**
   * Recursively deletes a folder's contents and then the folder. Per-file errors are swallowed and
   * delete results ignored, so leftovers go unreported; a plain file passed in is simply deleted,
   * because listFiles returns null for it.
   */
  public static void cleanPath(File folder) {
    File[] pathFiles;
    if ((pathFiles = folder.listFiles()) != null) {
      for (File file : pathFiles) {
        try {
          if (file.isDirectory()) {
            cleanPath(file);
          } else {
            file.delete();
          }
        } catch (Exception e) {
        }
      }
    }
    folder.delete();
  }

  /**
   * Binds Variant values to 1-based placeholders in list order, choosing the setter from each
   * Variant's rule type. DATE values go in as Timestamps so their time part is kept, and other
   * types fall back to setObject. A null statement or list does nothing.
   */
  public static void setStatementParams(List<Variant> params, PreparedStatement stmnt) throws Exception {
    if (stmnt == null || params == null) {
      return;
    }
    Variant currentParam;
    for (int i = 0; i < params.size(); i++) {
      currentParam = params.get(i);
      if (currentParam.getType() == WFRRuleType.NULL) {
        // Typed NULLs use the parameter type the driver reports; drivers that cannot report
        // parameter metadata fall back to Types.NULL.
        try {
          stmnt.setNull(i + 1, stmnt.getParameterMetaData().getParameterType(i + 1));
        } catch (Exception e) {
          stmnt.setNull(i + 1, Types.NULL);
        }
      } else if (currentParam.getType() == WFRRuleType.LONG) {
        stmnt.setLong(i + 1, currentParam.getLong());
      } else if (currentParam.getType() == WFRRuleType.DOUBLE) {
        stmnt.setDouble(i + 1, currentParam.getDouble());
      } else if (currentParam.getType() == WFRRuleType.BOOLEAN) {
        stmnt.setBoolean(i + 1, currentParam.getBoolean());
      } else if (currentParam.getType() == WFRRuleType.DATE) {
        stmnt.setTimestamp(i + 1, new Timestamp(currentParam.getDate().getTime()));
      } else if (currentParam.getType() == WFRRuleType.STRING) {
        stmnt.setString(i + 1, currentParam.getString());
      } else {
        stmnt.setObject(i + 1, currentParam.getObject());
      }
    }
  }

  /**
   * A null exception gives null; otherwise its message goes through the string version.
   */
  public static String handleUserErrorMessage(Exception e, Resources res, WFRForm form, ApplicationResources resources) {
    if (e == null) {
      return null;
    } else {
      return handleUserErrorMessage(getExceptionMessage(e, res), form, resources);
    }
  }

  public static boolean isSQLChar(int type) {
    if (type == Types.CHAR) {
      return true;
    }
    return false;
  }

  /**
   * Reverses encrypt by subtracting the same key offsets that encrypt adds, with byte arithmetic
   * wrapping both ways. Offsets cycle through the first keyLen-2 key bytes and then 0, and the
   * last two bytes stay unchanged because each step adjusts index i-1 and the loop stops at
   * criptedLen-2. Null input or any exception returns "".
   */
  public static String dencrypt(String word) {
    try {
      if (word == null) {
        return "";
      }

      String encripted = new String(word);
      byte criptedBytes[] = encripted.getBytes(Settings.CHARSET);
      byte key[] = a.a("").getBytes(Settings.CHARSET);
      int criptedLen = criptedBytes.length;
      int keyLen = key.length;
      // Example with a five-byte key: positions 0, 1 and 2 take key[0], key[1] and key[2],
      // position 3 takes 0, and the cycle restarts with key[0] at position 4.
      for (int i = 0, k = 0; i <= criptedLen - 2; i++) {
        if (i != 0) {
          int auxCript = criptedBytes[i - 1];
          int auxKey = 0;
          if (k != 0) auxKey = key[k - 1];
          criptedBytes[i - 1] = (byte) (auxCript - auxKey);
        }
        if (++k == keyLen - 1) k = 0;
      }

      return new String(criptedBytes, Settings.CHARSET);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Serializes with documentToString and writes the text in Settings.CHARSET, replacing any
   * existing file.
   */
  public static void documentToXMLFile(org.jdom.Document d, String fileName) throws Exception {
    byte[] bytes = documentToString(d).getBytes(Settings.CHARSET);
    saveBytesToFile(bytes, fileName);
  }

  public static void appendBytesToFile(StringBuffer buf, String fileName) throws IOException {
    appendBytesToFile(buf.toString(), fileName);
  }

  /**
   * Binds without writing a log.
   */
  public static void setParams(PreparedStatement stmnt, List<?> params) throws SQLException {
    setParams(stmnt, params, null);
  }

  /**
   * Attaches res to the error before toString is called, then reuses the three-argument builder
   * with the error's exception for the stack part.
   */
  public static String getInteractionErrorMessage(HTMLError error, Resources res) {
    error.setResources(res);
    return getInteractionErrorMessage(error.toString(), error.EXCEPTION, res);
  }

  /**
   * Pairs keys and values by index, so valores must be at least as long as chaves; null elements
   * print as "null", and pairs are joined by a separator.
   */
  public static String listToMapString(List<?> chaves, List<?> valores, String delimit) {
    String result = "";
    for (int i = 0; i < chaves.size(); i++) {
      if (result.length() > 0) result += a.a("");
      result += chaves.get(i) + delimit + valores.get(i);
    }
    return result;
  }

  public static void exec(String command) {
    WebrunShell.exec(command);
  }

  /**
   * Validates the login captcha. Challenge and response come from request parameters and must both
   * be present; the private key comes from configuration. A failed check is mapped from the
   * service's error code to a specific WFRUserNotLogged message, and unknown codes count as an
   * incorrect captcha.
   */
  public static void checkLoginReCaptcha(HttpServletRequest request) throws WFRUserNotLogged {
    ReCaptchaResponse reCaptchaResponse;
    String privateKey = WFRConfig.config().get(a.a(""), a.a(""));
    String challenge = request.getParameter(a.a(""));
    String response = request.getParameter(a.a(""));
    // Request attributes are used only when the matching parameter is absent.
    if (challenge == null && request.getAttribute(a.a("")) != null) {
      challenge = request.getAttribute(a.a("")).toString();
    }
    if (response == null && request.getAttribute(a.a("")) != null) {
      response = request.getAttribute(a.a("")).toString();
    }
    if (challenge == null || response == null) {
      throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
    }
    reCaptchaResponse = getReCaptchaResponse(request, privateKey, challenge, response);
    if (!reCaptchaResponse.isValid()) {
      String error = reCaptchaResponse.getErrorMessage();
      if (a.a("").equals(error)) {
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
      } else if (a.a("").equals(error)) {
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
      } else if (a.a("").equals(error)) {
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_PRIVATE_KEY);
      } else {
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
      }
    }
  }

  /**
   * Joins trimmed string forms with the delimiter; a null element contributes an empty string but
   * keeps its delimiter. Example: " a", null and "b" with "," give "a,,b".
   */
  public static String listToString(List<?> lista, String delimitador) {
    String result = "";
    for (int i = 0; i < lista.size(); i++) {
      if (i != 0) result += delimitador;
      result += (lista.get(i) == null) ? "" : lista.get(i).toString().trim();
    }
    return result;
  }

  /**
   * True only for the whole-number box types and BigDecimal; a BigDecimal with a fraction, such as
   * 1.5, also counts. Null gives false.
   */
  public static boolean isLong(Object o) {
    if (o == null || o.toString().length() == 0) {
      return false;
    }
    if (o instanceof Integer || o instanceof Long || o instanceof Byte || o instanceof BigDecimal || o instanceof Short) {
      return true;
    }
    return false;
  }

  public static void saveBytesToFile(StringBuffer in, String outputFileName) throws IOException {
    saveBytesToFile(in.toString(), outputFileName);
  }

  public static File generateTempFile(String prefix, String sufix) throws Exception {
    return generateTempFile(prefix, sufix, null);
  }

  public static String stringToJs(String s, boolean unixLines) {
    return stringToJs(s, unixLines, false);
  }

  /**
   * Removes every match of the pattern and keeps the text between matches.
   */
  public static String removeTags(String text) {
    StringBuffer result = new StringBuffer();
    Pattern p = Pattern.compile(a.a(""));
    Matcher m = p.matcher(text);
    while (m.find()) {
      m.appendReplacement(result, "");
    }
    m.appendTail(result);
    return result.toString();
  }

  /**
   * Compares the hex text of the first two bytes with two expected strings; arrays of ten bytes or
   * fewer are rejected without looking.
   */
  public static boolean isGZipCompressed(byte[] data) {
    return data != null && data.length > 10 && byteToHexString(data[0]).equals(a.a("")) && byteToHexString(data[1]).equals(a.a(""));
  }

  /**
   * Splits at floor(length/2) and inserts separator: "abcde" gives index 2, so "ab", separator,
   * "cde". Null returns null, and strings of length 0 or 1 come back unchanged.
   */
  public static String splitValue(String values, String separator) {
    if (values == null) return null;
    if (values.length() <= 1) return values;
    int index = (int) Math.floor(values.length() / 2.0);
    return values.substring(0, index) + separator + values.substring(index, values.length());
  }

  /**
   * Drops every character that appears anywhere in charsToRemove.
   */
  public static String removeChars(String str, String charsToRemove) {
    StringBuffer result = new StringBuffer();

    for (int x = 0; x < str.length(); x++) {
      if (charsToRemove.indexOf(str.charAt(x)) == -1) {
        result.append(str.charAt(x));
      }
    }

    return result.toString();
  }

  /**
   * Builds a change marker from the File's hash and its last-modified time, then removes a pattern
   * from the text; it changes when the file is touched, and a missing file contributes time 0.
   */
  public static String hashCode(String absoluteFileName) {
    File file = new File(absoluteFileName);
    return (file.hashCode() + "" + file.lastModified()).replaceAll(a.a(""), "");
  }

  /**
   * Reads a whole file into one array sized from its length, so files must fit an int-sized array.
   * The loop keeps reading until the array is full or the stream ends; ending early, for example
   * because the file shrank, raises WFRException.
   */
  public static byte[] getBytesFromFile(String absolutePath) throws Exception {
    File file = new File(absolutePath);
    InputStream is = null;
    byte[] bytes = null;
    try {
      is = new FileInputStream(file);
      bytes = new byte[(int) file.length()];
      int offset = 0;
      int numRead = 0;
      while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }
      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
        throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, file.getName());
      }
    } finally {
      if (is != null) is.close();
    }
    return bytes;
  }

  /**
   * Copies src's files into dest, or into dest/srcName when createSubFolders is true; both must
   * already be directories or nothing happens. Subfolders always recurse with createSubFolders
   * true, so the tree shape is kept. With verboseCopy each copy is logged and files whose
   * signature (size plus modification time) matches the target are skipped; without it every file
   * is copied. The first exception is logged and stops the rest.
   */
  public static void copyFolderTo(File src, File dest, boolean createSubFolders, boolean verboseCopy) {
    try {
      if (src.isDirectory() && dest.isDirectory()) {
        File currentDestFolder = null;
        if (createSubFolders) {
          currentDestFolder = new File(dest.getAbsolutePath() + File.separatorChar + src.getName());
        } else {
          currentDestFolder = dest;
        }

        currentDestFolder.mkdirs();
        File[] children = src.listFiles();
        if (children != null) {
          for (int x = 0; x < children.length; x++) {
            if (children[x].isFile()) {
              File dstFile = new File(currentDestFolder.getAbsolutePath() + File.separatorChar + children[x].getName());
              boolean copy = true;
              if (verboseCopy) {
                logger.debug(a.a("") + children[x].getAbsolutePath() + a.a(""));
                if (dstFile.exists()) {
                  copy = !getSignatureFromFile(children[x]).equals(getSignatureFromFile(dstFile));
                }
                if (copy) {
                  logger.debug(a.a("") + children[x].getAbsolutePath() + a.a(""));
                }
              }
              if (copy) {
                copyFileTo(children[x], dstFile);
              }
            } else if (children[x].isDirectory()) {
              copyFolderTo(children[x], currentDestFolder, true, verboseCopy);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("", "", e.getMessage(), e);
    }
  }

  /**
   * Encodes with Settings.CHARSET and overwrites the file.
   */
  public static void saveBytesToFile(String in, String outputFileName) throws IOException {
    saveBytesToFile(in.getBytes(Settings.CHARSET), outputFileName);
  }

  /**
   * Rebuilds the full URL with its query: each parameter's value is converted by fromISOtoBASE and
   * URL-encoded in Settings.CHARSET, while names are appended as they are. The first pair follows
   * one separator and later pairs another; extra values of repeated parameters are lost because
   * getParameter returns only the first.
   */
  public static String getURLTotal(HttpServletRequest request) throws Exception {
    String url = request.getRequestURL().toString();

    Enumeration<String> e = request.getParameterNames();
    StringBuffer params = new StringBuffer();
    while (e.hasMoreElements()) {
      if (params.length() == 0)//1a vez
      {
        params.append(a.a(""));
      } else {
        params.append(a.a(""));
      }

      String key = e.nextElement();
      params.append(key).append("").append(URLEncoder.encode(fromISOtoBASE(request.getParameter(key)), Settings.CHARSET));
    }//fim do while dos campos
    url += params.toString();
    return url;
  }

  public static <T> boolean listFindObject(List<T> list, T o, String... fields) throws Exception {
    return listFindObject(list, o, false, false, false, fields);
  }

  public static String getWebrunSelectedSystemCookie(HttpServletRequest request) {
    return getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);
  }

  /**
   * Escapes the message for JavaScript and wraps it, then appends the escaped stack trace whenever
   * e is not null.
   */
  public static String getInteractionErrorMessage(String mensagem, Throwable e, Resources res) {
    StringBuilder result = new StringBuilder();
    result.append(a.a("") + stringToJs(mensagem) + a.a(""));
    String stack;
    if ((stack = getStackTrace(e, res)) != null) {
      result.append(a.a("")).append(stringToJs(stack)).append(a.a(""));
    }
    result.append(a.a(""));
    return result.toString();
  }

  /**
   * True for any Number subtype. With a String-typed argument the String overload runs instead,
   * which parses rather than checks the type.
   */
  public static boolean isNumeric(Object o) {
    return o instanceof Number;
  }

  /**
   * Prefers the value of a named cookie, otherwise the servlet session id. getSession() creates a
   * session when none exists, so this call can start one; the empty string is returned only for a
   * null request.
   */
  public static String getSessionID(HttpServletRequest request) {
    if (request != null) {
      if (request.getCookies() != null) {
        for (Cookie ck : request.getCookies()) {
          if (a.a("").equals(ck.getName())) {
            return ck.getValue();
          }
        }
      }
      if (request.getSession() != null) {
        return request.getSession().getId();
      }
    }
    return "";
  }

  /**
   * Writes a result set into a DBF file through a JDBC driver loaded by class name. The target
   * folder is created and an existing file deleted; the table is named after the file, upper-cased
   * with a pattern removed. One CREATE is built from column names and getDBFType, then one INSERT
   * per row, each committed on its own.
   */
  public static void exportResultSetToDBF(ResultSet res, String dbFileName) throws Exception {
    dbFileName = dbFileName.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    Connection conn = null;
    Statement stmnt = null;
    Class.forName(a.a(""));
    File dbF = new File(dbFileName);
    File dbFF = new File(dbF.getParent());
    dbFF.mkdirs();
    String tableName = dbF.getName();
    if (dbF.exists()) dbF.delete();
    tableName = tableName.toUpperCase().replaceFirst(a.a(""), "");
    Properties prop = new Properties();
    prop.setProperty(a.a(""), a.a(""));
    if (Functions.isLinux()) {
      conn = DriverManager.getConnection(a.a("") + dbF.getParent(), prop);
    } else {
      conn = DriverManager.getConnection(a.a("") + dbF.getParent(), prop);
    }

    String createStatement = a.a("") + tableName + a.a("");
    ResultSetMetaData resMetaData = res.getMetaData();

    for (int posCol = 1; posCol <= resMetaData.getColumnCount(); posCol++) {
      createStatement += resMetaData.getColumnName(posCol) + a.a("") + getDBFType(res, posCol);
      if (posCol != resMetaData.getColumnCount()) {
        createStatement += a.a("");
      }
    }
    createStatement += a.a("");

    try {
      stmnt = conn.createStatement();
      stmnt.executeUpdate(createStatement);
    } finally {
      DBConnection.close(stmnt);
    }
    // The do-while inserts the current row before advancing, so the caller must already have moved
    // res onto its first row; a failing row is logged and skipped.
    do {
      try {
        String insertStatement = a.a("") + tableName + a.a("");

        for (int posCol = 1; posCol <= resMetaData.getColumnCount(); posCol++) {
          insertStatement += a.a("");
          if (posCol != resMetaData.getColumnCount()) {
            insertStatement += a.a("");
          }
        }
        insertStatement += a.a("");

        PreparedStatement prepStmnt = null;
        try {
          prepStmnt = conn.prepareStatement(insertStatement);
          for (int posCol = 1; posCol <= resMetaData.getColumnCount(); posCol++) {
            // Integers use setInt, other values setObject, and nulls setNull with Types.NULL.
            if (res.getObject(posCol) != null)
              if (res.getObject(posCol) instanceof Integer) {
                prepStmnt.setInt(posCol, (Integer) res.getObject(posCol));
              } else {
                prepStmnt.setObject(posCol, res.getObject(posCol));
              }
            else {
              prepStmnt.setNull(posCol, Types.NULL);
            }
          }
          prepStmnt.execute();
          conn.commit();
        } finally {
          DBConnection.close(prepStmnt);
        }
      } catch (Exception e) {
        logger.error("", "", e);
      }
    } while (res.next());

    conn.close();
  }

  /**
   * Streams the file through MessageDigest in 254-byte reads and formats the hex the same way as
   * MD5AsString. available() reports the bytes left in a FileInputStream, so the loop ends at end
   * of file; both streams are closed in finally.
   */
  public static String MD5AsStringFromFile(File f) throws Exception {
    MessageDigest md = java.security.MessageDigest.getInstance(a.a(""));
    DataInputStream DI = null;
    FileInputStream FIS = null;
    try {
      FIS = new FileInputStream(f);
      DI = new DataInputStream(FIS);
      byte[] buf = new byte[254];
      while (DI.available() != 0) {
        int len = DI.read(buf);
        md.update(buf, 0, len);
      }

      int[] digestBytes = Functions.convertBytes(md.digest());
      String result = "";
      for (int i = 0; i < digestBytes.length; i++)
        result += fix2Zeros(Integer.toHexString(digestBytes[i]));
      return result;
    } finally {
      if (DI != null) {
        DI.close();
      }
      if (FIS != null) {
        FIS.close();
      }
    }
  }

  /**
   * Builds the user-facing error text. The message is the show text of a WebrunException, else
   * getMessage, else the not-specified text; it is placed in the component template, with the
   * component name from HTMLElementFactory, or in the form template. form must not be null in
   * either case.
   */
  public static String formatError(Exception e, WFRComponent component, WFRForm form, Resources res) {
    String message;
    if (e instanceof WebrunException) {
      message = ((WebrunException) e).getShowMessage(res);
    } else if (e.getMessage() != null) {
      message = e.getMessage();
    } else {
      message = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }

    if (component != null) {
      return formatMessage(res.getString(ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR, form.getDescription(), form.getCodeStr(),
          component.getDescription(), component.getCodeStr(), HTMLElementFactory.getComponentName(component, res), message));
    } else {
      return formatMessage(res.getString(ExceptionMessage.ERROR_FORMATED_FORM_ERROR, form.getDescription(), form.getCodeStr(), message));
    }
  }

  /**
   * Encodes the text with Settings.CHARSET before hashing.
   */
  public static String MD5AsString(String str) {
    return MD5AsString(str, Settings.CHARSET);
  }

  public static String execCommandAsList(String cmd) throws Exception {
    return WebrunShell.execCommandAsList(cmd);
  }

  /**
   * Uses the folder-settings code when the advanced property reads as true through
   * stringToBoolean, otherwise the system code.
   */
  public static String getMemoryReportSubconnectionFolder(WFRSystem system) {
    String result;

    if (Functions.stringToBoolean(system.getAdvancedProperty(a.a("")))) {
      result = WFRConfig.systemsDir() + a.a("") + system.getFolderSettingsCode();
    } else {
      result = WFRConfig.systemsDir() + a.a("") + system.getCode();
    }
    return result;
  }

  /**
   * Builds the classpath prefix for compileFile: canonical paths of files with either of two
   * endings in a folder under classFolder()'s parent, then the locations holding the servlet API
   * classes. Every entry ends with File.pathSeparatorChar, which lets compileFile append basePath
   * directly. A missing folder only skips the jar part.
   */
  public static String getJarsPath() throws Exception {
    String basePath = "";
    String classFolder = classFolder();
    int pos = classFolder.lastIndexOf(a.a(""));
    basePath = classFolder.substring(0, pos);

    StringBuilder result = new StringBuilder();

    File elements = new File(basePath + a.a(""));
    if (elements.exists() && elements.isDirectory()) {
      File[] children = elements.listFiles();
      for (File file : children) {
        String canonicalPath = file.getCanonicalPath();
        if (canonicalPath.endsWith(a.a("")) || canonicalPath.endsWith(a.a(""))) {
          result.append(canonicalPath).append(File.pathSeparatorChar);
        }
      }
    }

    result.append(getClassPathFromClass(ServletRequest.class));
    result.append(getClassPathFromClass(ServletResponse.class));
    result.append(getClassPathFromClass(HttpServletRequest.class));
    result.append(getClassPathFromClass(HttpServletResponse.class));
    return result.toString();
  }

  private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "";

  /**
   * Only a non-blank name is stored, trimmed, through setCookie's long-lived cookie.
   */
  public static void setWebrunSelectedSystemCookie(HttpServletResponse response, String userName) {
    if (userName != null && userName.trim().length() > 0) {
      setCookie(response, WEBRUN_SELECTED_SYSTEM_COOKIE, userName.trim(), a.a(""));
    }
  }

  /**
   * Only fills the public fields; the text is produced later when the HTMLError is rendered.
   */
  public static HTMLError formatHTMLError(Exception e, WFRComponent component, WFRForm form) {
    HTMLError result = new HTMLError();
    result.COMPONENT = component;
    result.FORM = form;
    result.EXCEPTION = e;
    return result;
  }

  /**
   * Binds each value with setParam at index i+1. When log is given, each parameter adds a line
   * with its number and either its value or a null marker.
   */
  public static void setParams(PreparedStatement stmnt, List<?> params, StringBuffer log) throws SQLException {
    for (int i = 0; i < params.size(); i++) {
      setParam(stmnt, i + 1, params.get(i));
      if (log != null) {
        if (params.get(i) == null)
          log.append("\n").append(i + 1).append(a.a(""));
        else
          log.append("\n").append(i + 1).append(a.a("") + params.get(i).toString());
      }
    }
  }

  /**
   * Turns every regex match into the list delimiter before splitting, so several different
   * separators act as one. delimitList is used as a replacement string, where '$' and '\' have
   * special meaning.
   */
  public static Map<String, String> stringToMap(String str, String delimitList, String delimitMap, String regex) {
    if (str != null) {
      return stringToMap(str.replaceAll(regex, delimitList), delimitList, delimitMap);
    } else {
      return stringToMap(str, delimitList, delimitMap);
    }
  }

  /**
   * Null, empty, or either of two reserved values counts as external.
   */
  public static boolean isExternalUserOrForm(String loginOrCode) {
    return loginOrCode == null || loginOrCode.length() == 0 || a.a("").equals(loginOrCode) || a.a("").equals(loginOrCode);
  }

  /**
   * Renders the trace of e and up to ten causes, each under a translated label, with HTML or plain
   * line breaks. Returns null only for a null throwable. Example: e caused by c1 caused by c2
   * gives a header with e's trace followed by two cause sections.
   */
  public static String getStackTrace(Throwable e, Resources res, boolean htmlLineBreak) {
    final int maxDepth = 10;
    StringBuilder sb = null;
    if (e != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      sb = new StringBuilder();

      sb.append(htmlLineBreak ? a.a("") : "").append(res.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION)).append("").append(htmlLineBreak ? a.a("") : "\n");
      sb.append(sw.getBuffer().toString().trim());

      Throwable cause = e.getCause();
      int depth = 0;
      while (cause != null && ++depth <= maxDepth) {
        sw = new StringWriter();
        pw = new PrintWriter(sw);
        cause.printStackTrace(pw);

        sb.append(htmlLineBreak ? a.a("") : a.a("")).append(res.getString(ExceptionMessage.LABEL_CAUSE)).append("").append(htmlLineBreak ? a.a("") : "\n");
        sb.append(sw.getBuffer().toString().trim());
        // A cause that is its own cause ends the walk, and the ten-step cap ends longer cycles.
        if (cause == cause.getCause()) {
          cause = null;
        } else {
          cause = cause.getCause();
        }
      }
    }//if

    return sb == null ? null : sb.toString();
  }

  /**
   * Null gives false; otherwise true when USER_ERROR_MESSAGE_PATTERN matches anywhere in the
   * message.
   */
  public static boolean isPipeUserErrorMessage(String message) {
    if (message == null) {
      return false;
    }
    return USER_ERROR_MESSAGE_PATTERN.matcher(message).find();
  }

  private static String USER_FOLDER;

  /**
   * Reads a system property once, removes a trailing separator and caches it; sharedFolder relies
   * on it on Linux.
   */
  public static String userFolder() {
    if (USER_FOLDER == null) {
      USER_FOLDER = System.getProperty(a.a(""));
      if (USER_FOLDER.endsWith(File.separator)) USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length() - 1);
    }
    return USER_FOLDER;
  }

  /**
   * Re-reads the text's bytes in charset antigo as charset novo. Example: text whose bytes were
   * really UTF-8 but were decoded as ISO-8859-1 is repaired with antigo ISO-8859-1 and novo UTF-8.
   * Null and empty strings come back as given, and unknown charset names throw.
   */
  public static String changeStringCharset(String origem, String antigo, String novo) throws UnsupportedEncodingException {
    if (origem == null || origem.equals("")) {
      return origem;
    } else {
      return new String(origem.getBytes(antigo), novo);
    }
  }

  /**
   * Adds repeating key offsets to the bytes of word in Settings.CHARSET and decodes the result
   * with the same charset; dencrypt subtracts the same schedule, which also leaves the last two
   * bytes untouched. A null word fails inside the try and returns "".
   */
  public static String encrypt(String word) {
    try {
      byte criptedBytes[] = word.getBytes(Settings.CHARSET);
      byte key[] = a.a("").getBytes(Settings.CHARSET);
      char criptedChars[] = word.toCharArray();
      int criptedLen = criptedBytes.length;
      int keyLen = key.length;
      for (int i = 0, k = 0; i <= criptedLen - 2; i++) {
        if (i != 0) {
          int auxCript = criptedBytes[i - 1];
          int auxKey = 0;
          if (k != 0) auxKey = key[k - 1];
          criptedBytes[i - 1] = (byte) (auxCript + auxKey);
          criptedChars[i - 1] = (char) (auxCript + auxKey);
        }
        if (++k == keyLen - 1) k = 0;
      }

      return new String(criptedBytes, Settings.CHARSET);
    } catch (Exception e) {
      return "";
    }
  }

  private static String SYSTEM_FOLDER;

  /**
   * Caches a system folder: on Windows one of two folders under an environment variable, chosen by
   * whether the first exists; on Linux the empty string. On other systems the field stays null, so
   * every call recomputes and returns null.
   */
  public static String systemFolder() {
    if (SYSTEM_FOLDER == null) {
      if (isWindows()) {
        if (exists(System.getenv(a.a("")) + a.a(""))) {
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
        } else {
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
        }
      } else if (isLinux()) {
        SYSTEM_FOLDER = "";
      }
    }
    return SYSTEM_FOLDER;
  }

  /**
   * Sets JVM-wide proxy system properties, which affect every later connection in the process.
   * Nothing happens unless the host is non-blank and the port non-null; user and password are set
   * only when given, so earlier values stay in place otherwise.
   */
  public static void setProxyServer(String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
    if (proxyHost != null && proxyHost.trim().length() > 0 && proxyPort != null) {
      System.setProperty(a.a(""), "");
      System.setProperty(a.a(""), proxyHost);
      System.setProperty(a.a(""), proxyPort);
      System.setProperty(a.a(""), a.a(""));
      if (proxyUser != null) {
        System.setProperty(a.a(""), proxyUser);
      }
      if (proxyPassword != null) {
        System.setProperty(a.a(""), proxyPassword);
      }
    }
  }

  /**
   * Builds a log folder under a base folder from a system property, named from the hash of a
   * class-loader resource URL with a pattern removed, so deployments loading classes from
   * different places usually get different folders. The result ends with a separator.
   */
  public static String logFolder() {
    URL url = Functions.class.getClassLoader().getResource(a.a(""));
    if (url == null) {
      url = Functions.class.getClassLoader().getResource(a.a(""));
    }

    String baseFolderLinux = System.getProperty(a.a(""));
    if (baseFolderLinux.endsWith(File.separator)) baseFolderLinux = baseFolderLinux.substring(0, baseFolderLinux.length() - 1);
    return baseFolderLinux + File.separator + a.a("") + File.separator + String.valueOf(url.toString().hashCode()).replaceAll(a.a(""), "") + File.separator;
  }

  /**
   * Writes a block of lines with additionalString and the locale inserted in the middle;
   * carriageReturn adds an empty line before and after.
   */
  public static void createLoading(PrintWriter out, String additionalString, boolean carriageReturn, Resources resources) {
    if (carriageReturn) out.println("");
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a("") + additionalString
        + a.a("") + resources.getLocale() + a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    if (carriageReturn) out.println("");
  }

  /**
   * Same lookup as getIniString but returns capture group 2; paramName is regex text here too.
   */
  public static String getEndString(String originalString, String paramName) {
    String result = "";
    Pattern pattern = Pattern.compile(a.a("") + paramName + a.a(""));
    Matcher matcher = pattern.matcher(originalString);
    if (matcher.find()) {
      result = matcher.group(2);
    }
    return result;
  }

  /**
   * Both values first pass through Data.getObject. Two nulls are equal and one null is not; two
   * Numbers are compared by doubleValue, so Integer 1, Long 1 and Double 1.0 are equal, while
   * other types use equals.
   */
  public static boolean objectEquals(Object origem, Object destino) {
    origem = Data.getObject(origem);
    destino = Data.getObject(destino);

    if (origem == null && destino == null) {
      return true;
    } else if (origem == null || destino == null) {
      return false;
    }
    if (isNumeric(origem) && isNumeric(destino)) {
      return ((Number) origem).doubleValue() == ((Number) destino).doubleValue();
    }//if
    return origem.equals(destino);
  }

  public static boolean exists(String fileName) {
    return (new File(fileName)).exists();
  }

  /**
   * Reads the stream to its end and decodes it with the JVM default charset. Closing the wrapper
   * also closes the caller's stream, which cannot be reused afterwards. On error the buffer comes
   * back empty, because the bytes are appended only after the read loop.
   */
  public static StringBuffer getFileContent(FileInputStream arq) {
    StringBuffer result = new StringBuffer();
    DataInputStream DI = null;
    try {
      DI = new DataInputStream(arq);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[254];
      while (DI.available() != 0) {
        int len = DI.read(buf);
        bytes.write(buf, 0, len);
      }
      result.append(bytes.toString());
    } catch (Exception e) {
      logger.error("", "", e.getMessage(), e);
    } finally {
      if (DI != null) {
        try {
          DI.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  public static String reduceVariable(String var) {
    return reduceVariable(var, false);
  }

  /**
   * Tries dateFormat first, then a fixed list, returning the first successful parse or null.
   * SimpleDateFormat is lenient by default and parse(String) may stop before the end of the text,
   * so an earlier shorter format can win over a later exact one; list order matters.
   */
  public static Date toDate(String str, String dateFormat) {
    if (str == null) {
      return null;
    }

    String formats[] = new String[]{
        "",
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a("")

    };
    // The first slot is replaced by dateFormat; a null or blank value there is skipped by the
    // loop.
    formats[0] = dateFormat;

    Date result = null;
    for (int i = 0; i < formats.length; i++) {
      if (formats[i] != null && formats[i].length() > 0) {
        try {
          SimpleDateFormat sdf = new SimpleDateFormat(formats[i]);
          result = sdf.parse(str);
          break;
        } catch (Exception e) {
        }
      }
    }
    return result;
  }

  public static boolean isJavaPlatform() {
    return platform() == JAVA;
  }

  /**
   * Unlike stringToList this keeps case, removes no trailing marker and returns a plain ArrayList;
   * tokens are trimmed and empty ones dropped, and each character of delim is a separator.
   */
  public static List<String> clearStringToList(String str, String delim) {
    List<String> result = new ArrayList<String>();
    if (str != null) {
      StringTokenizer tok = new StringTokenizer(str.trim(), delim);
      while (tok.hasMoreTokens()) {
        String item = tok.nextToken().trim();
        if (item.length() > 0) {
          result.add(item);
        }
      }
    }
    return result;
  }

  /**
   * Follows a reference attribute: an XPath built from the element's name and the reference value
   * is evaluated from rule, and the element it finds replaces rule. The reference goes into the
   * XPath text as written. A reference that finds nothing throws WFRException; an element without
   * the attribute is returned unchanged.
   */
  public static Element checkRuleReference(Element rule) throws Exception {
    String reference;
    if ((reference = rule.getAttributeValue("")) != null) {
      XPath xpathReference = XPath.newInstance(a.a("") + rule.getName() + a.a("") + reference + a.a(""));
      Element referencedRule;
      if ((referencedRule = (Element) xpathReference.selectSingleNode(rule)) != null) {
        rule = referencedRule;
      } else {
        throw new WFRException(ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND, reference);
      }
    }
    return rule;
  }

  public static boolean tableExists(String table, DBConnection conn) {
    return tableExists(table, conn, false);
  }

  /**
   * Overwrites file with the bytes after creating its parent folders.
   */
  public static void saveBytesToFile(byte[] in, File file) throws IOException {
    new File(file.getParent()).mkdirs();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = new ByteArrayInputStream(in);
      outputStream = new FileOutputStream(file);
      byte[] buffer = new byte[1024];
      int cont = 0;
      int curr = 0;
      while ((curr = inputStream.read(buffer)) >= 0) {
        outputStream.write(buffer, 0, curr);
        cont += curr;
      }
    } finally {
      if (inputStream != null) inputStream.close();
      if (outputStream != null) outputStream.close();
    }
  }

  /**
   * Same as getURL(String) but collects into a StringBuffer; on failure the buffer is replaced so
   * it holds only the error text.
   */
  public static StringBuffer getSBURL(String urlStr) {
    logger.info("", "", a.a("") + urlStr);
    StringBuffer buf = new StringBuffer();
    try {
      URL u = new URL(urlStr);
      InputStream in = u.openStream();
      byte cbuf[] = new byte[10 * 1024];
      int count = -1;
      while ((count = in.read(cbuf)) >= 0) {
        buf.append(new String(cbuf, 0, count));
      }
      in.close();
    } catch (Exception e) {
      buf = new StringBuffer();
      buf.append(a.a("") + e.getMessage());
      logger.error("", "", e);
    }
    return buf;
  }

  /**
   * Only the empty string is changed, into a fixed text; strings of one or more characters come
   * back as given.
   */
  public static String fix2Zeros(String str) {
    if (str.length() == 0)
      return a.a("");
    else if (str.length() == 1)
      return "" + str;
    else
      return str;
  }

  /**
   * Turns on verbose mode, which is what enables the signature check, so files whose size and
   * modification time already match are not copied again.
   */
  public static void copyIfNotExistsFolderTo(File src, File dest, boolean createSubFolders) {
    copyFolderTo(src, dest, createSubFolders, true);
  }

  /**
   * A count of zero or less gives an empty string.
   */
  public static String stringRepeat(String str, int times) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < times; i++) {
      result.append(str);
    }
    return result.toString();
  }

  /**
   * NUMERIC with precision and scale 0 counts here, while NUMERIC or DECIMAL with precision 0 and
   * non-zero scale goes to isSQLInteger. NUMERIC(10,2) is accepted both here and by isSQLNumeric,
   * so the caller's test order decides; DECIMAL with precision and scale 0 matches none of the
   * three.
   */
  public static boolean isSQLDouble(int type, int precision, int scale) {
    //NUMERIC/DECIMAL with precision > 0 => DOUBLE
    if (type == Types.FLOAT
        || type == Types.DOUBLE
        || type == Types.REAL
        || type == OracleTypes.BINARY_DOUBLE
        || type == OracleTypes.BINARY_FLOAT
        || (type == Types.NUMERIC && precision == 0 && scale == 0)
        || ((type == Types.NUMERIC || type == Types.DECIMAL) && precision != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Converts one line: outside single quotes, '#' followed by digits becomes the character with
   * that code, so 'a'#65'b' becomes 'a'A'b'. The inserted character sits at index i and is not
   * examined again, so #39 does not flip the quote state. Three regex replacements then finish the
   * line.
   */
  public static String delphiStringToJavaStringSingleLine(String str) {

    boolean quote = false;

    if (str == null || str.equals(a.a(""))) str = "";
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '\'') quote = !quote;
      if (!quote && str.charAt(i) == '#') {
        String digits = "";
        // Digits are collected until a space, a non-digit or the end; isNumeric(String) accepts
        // each single digit.
        for (int j = i + 1; j < str.length() && str.charAt(j) != ' ' && isNumeric(String.valueOf(str.charAt(j))); j++) {
          digits += str.charAt(j);
        }
        if (digits.length() > 0) {
          // The string shrinks by the digit count, and the loop continues from i+1 over the new
          // text.
          str = str.substring(0, i) + (char) Integer.parseInt(digits) + str.substring(i + digits.length() + 1, str.length());
        }
      }
    }
    str = new String(str);
    str = str.replaceAll(a.a(""), a.a(""));
    str = str.replaceAll(a.a(""), "");
    str = str.replaceAll(a.a(""), a.a(""));
    return str;
  }

  /**
   * readLine strips the line ends and the lines are joined with nothing between them, so the
   * content comes back as one line.
   */
  public static String getURLContent(String url) throws Exception {
    return getURL(url, null, 0, null, null);
  }

  /**
   * Returns one of two names depending on platform().
   */
  public static String platformName() {
    if (Functions.platform() == Functions.JAVA) {
      return a.a("");
    } else {
      return a.a("");
    }
  }

  /**
   * Makes both slash kinds the local separator.
   */
  public static String adjustPath(String path) {
    return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
  }

  public static Date toDate(String str, Resources res) {
    return toDate(str, "", res);
  }

  /**
   * True when the whole file name matches a regex built around extension; extension is regex text,
   * so '.' in it matches any character. A null extension counts as empty and a null name gives
   * false.
   */
  public static boolean extensionIS(String fileName, String extension) {
    if (fileName == null) return false;
    if (extension == null) extension = "";
    return fileName.matches(a.a("") + extension + a.a(""));
  }

  /**
   * Drops the last segment and rejoins the rest: segments wfr, util and Functions give wfr and
   * util joined by the separator; a single segment gives an empty string.
   */
  public static String getPackage(String string) {
    String[] pcks = string.split(a.a(""));
    String result = "";
    for (int i = 0; i < pcks.length - 1; i++) {
      if (result.length() > 0) result += a.a("");
      result += pcks[i];
    }
    return result;
  }

  /**
   * Extension-to-type table, filled once in the static initializer and only read afterwards.
   */
  private static HashMap<String, String> contentType = new HashMap<String, String>();

  static {
    contentType.put(a.a(""), a.a("") + Settings.CHARSET);
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put("png", a.a(""));

    contentType.put(a.a(""), "");
    contentType.put(a.a(""), "");

    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));

    // Runs at class load, so the first use of this class replaces the default HTTPS socket factory
    // for the whole JVM.
    acceptSSL();
  }

  /**
   * Extensions not in the table get a fallback type.
   */
  public static String getContentType(String extension) {
    if (contentType.containsKey(extension)) {
      return contentType.get(extension.toLowerCase());
    } else {
      return a.a("");
    }
  }

  public static boolean isLinux() {
    return (so().equalsIgnoreCase(a.a("")));
  }

  public static String stringToJs(String s) {
    return stringToJs(s, false);
  }

  /**
   * Copies src over dest after creating parent folders, then copies the modification time except
   * on .NET; that step runs in finally, even when the copy fails. Null arguments do nothing.
   */
  public static void copyFileTo(File src, File dest) throws Exception {
    if (src == null || dest == null) {
      return;
    }
    if (!dest.exists()) {
      dest.getParentFile().mkdirs();
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(src);
      out = new FileOutputStream(dest);
      dest.getParentFile().mkdirs();
      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      if (in != null) in.close();
      if (out != null) out.close();
      if (!isDotNetPlatform()) {
        dest.setLastModified(src.lastModified());
      }
    }
  }

  /**
   * Null text or an unknown encoding gives an empty string rather than an exception.
   */
  public static String MD5AsString(String str, String encoding) {
    if (str != null) {
      try {
        return MD5AsString(str.getBytes(encoding));
      } catch (UnsupportedEncodingException e) {
        return "";
      }
    } else {
      return "";
    }
  }

  /**
   * A null request falls back to the request HTMLInterface bound to the current thread. Returns
   * the value of the first cookie whose name matches exactly, or null.
   */
  public static String getCookie(HttpServletRequest request, String cookieName) {
    if (request == null) {
      request = HTMLInterface.CURRENT_REQUEST.get();
    }
    String result = null;
    Cookie[] cookies;
    if ((cookies = request.getCookies()) != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(cookieName)) {
          result = cookie.getValue();
          return result;
        }
      }
    }
    return result;
  }

  private static String SOURCE_FOLDER;

  public static void setSourceFolder(String SOURCE_FOLDER) {
    Functions.SOURCE_FOLDER = SOURCE_FOLDER;
  }

  public static void saveBytesToFile(byte[] in, String outputFileName) throws IOException {
    saveBytesToFile(in, outputFileName, false);
  }

  /**
   * Lists the classpath entries associated with clazz: its code-source location, then the URLs of
   * its class loader, each decoded and with two texts removed depending on the OS. Every entry
   * ends with File.pathSeparatorChar, and any error returns an empty string.
   */
  public static String getClassPathFromClass(Class<?> clazz) {
    try {
      String path = null;
      String decode;
      try {
        ProtectionDomain pd = clazz.getProtectionDomain();
        if (pd != null) {
          CodeSource cs = pd.getCodeSource();
          if (cs != null) {
            decode = cs.getLocation().toString();
            path = URLDecoder.decode(decode, "");
            if (isWindows()) {
              path = path.replace(a.a(""), "");
              path = path.replace(a.a(""), "");
            } else {
              path = path.replace(a.a(""), "");
              path = path.replace(a.a(""), "");
            }
          }
        }
      } catch (Throwable t) {
        logger.error(t);
      }

      StringBuilder result = new StringBuilder();

      if (path != null && path.length() > 0) {
        result.append(path).append(File.pathSeparatorChar);
      }

      if (clazz != null) {
        URL[] urls = new URL[0];
        ClassLoader cl = clazz.getClassLoader();
        // Classes loaded by the bootstrap loader report a null loader, so the thread's context
        // loader is used instead.
        if (cl == null) {
          cl = Thread.currentThread().getContextClassLoader();
        }
        // A loader with a public no-argument method of the given name is asked through reflection;
        // otherwise URLClassLoader's getURLs is used.
        if (getMethod(cl, a.a("")) != null) {
          urls = (URL[]) getMethod(cl, a.a("")).invoke(cl);
        } else if (cl instanceof URLClassLoader) {
          urls = ((URLClassLoader) cl).getURLs();
        }

        // When nothing was found, the context loader is tried as a last source.
        if (urls.length == 0 && ((cl = Thread.currentThread().getContextClassLoader()) instanceof URLClassLoader)) {
          urls = ((URLClassLoader) cl).getURLs();
        }

        for (int i = 0; i < urls.length; i++) {
          path = urls[i].toString();
          path = URLDecoder.decode(path, "");
          if (isWindows()) {
            path = path.replace(a.a(""), "");
            path = path.replace(a.a(""), "");
          } else {
            path = path.replace(a.a(""), "");
            path = path.replace(a.a(""), "");
          }
          result.append(path).append(File.pathSeparatorChar);
        }
      }
      return result.toString();
    } catch (Exception e) {
      logger.error(e);
      return "";
    }
  }

  public static List<String> stringToList(String values, String delim) {
    return stringToList(values, delim, false);
  }

  /**
   * XORs each byte with a repeating key, using the platform default charset both ways; XOR undoes
   * itself, so the same call also produces the encoded form. j cycles from 0 to key.length-1 and
   * wraps.
   */
  public static String xorDecrypt(String str) throws Exception {
    byte[] crip = str.getBytes();
    byte[] key = a.a("").getBytes();
    for (int i = 0, j = -1; i < crip.length; i++) {
      crip[i] ^= key[++j >= key.length ? j = 0 : j];
    }
    return new String(crip);
  }

  /**
   * Parses XML into org.json objects and prints them as JSON text.
   */
  public static String xmlToJson(String xml) throws Exception {
    JSONObject xmlJSONObj = XML.toJSONObject(xml);
    return JSONObject.valueToString(xmlJSONObj);
  }

  /**
   * Compares two objects field by field through their getters. The same reference gives true; a
   * null object or no fields gives false. Values are compared as strings after optional accent
   * removal, upper-casing and trimming; one null value gives false while two nulls match. A
   * missing getter throws NoSuchMethodException.
   */
  public static <T> boolean compareObjects(T first, T second, boolean accent, boolean ignoreCase, boolean trim, String... fields) throws Exception {
    if (first == second) {
      return true;
    }
    if (first == null || second == null || fields == null || fields.length == 0) {
      return false;
    }

    Method getXObj;
    Method getYObj;
    Object valueX;
    Object valueY;
    String xString;
    String yString;
    String getterName;
    for (String field : fields) {
      // Names without the prefix get it plus firstToUpper(field); since firstToUpper lower-cases
      // the rest, a field such as birthDate is looked up with Birthdate, so such fields must be
      // passed by their full getter name.
      getterName = field.startsWith(a.a("")) ? field : a.a("") + Functions.firstToUpper(field);
      getXObj = first.getClass().getMethod(getterName, (Class[]) null);
      getYObj = second.getClass().getMethod(getterName, (Class[]) null);
      valueX = getXObj.invoke(first, (Object[]) null);
      valueY = getYObj.invoke(second, (Object[]) null);
      if (valueX != null && valueY != null) {
        xString = valueX.toString();
        yString = valueY.toString();
        if (accent) {
          xString = Functions.translateAcentos(xString);
          yString = Functions.translateAcentos(yString);
        }

        if (ignoreCase) {
          xString = xString.toUpperCase();
          yString = yString.toUpperCase();
        }

        if (trim) {
          xString = xString.trim();
          yString = yString.trim();
        }

        if (!xString.equals(yString)) {
          return false;
        }
      } else {
        if (valueX != valueY) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Parses a DOM document from a URL with Xerces, external general entities turned off; the stream
   * comes from getURLInputStream, so its header rule applies.
   */
  public static org.w3c.dom.Document getDocument(String fileName) throws Exception {
    DOMParser parser = new DOMParser();
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    InputStream is = getURLInputStream(fileName, null, 0, null, null);
    parser.parse(new InputSource(is));
    return parser.getDocument();
  }

  /**
   * Needs Resources bound to the current thread and uses their date pattern.
   */
  public static String formatDate(Date date) {
    Resources res = Resources.getThreadResources();
    return new SimpleDateFormat(res.getDatePattern()).format(date);
  }

  /**
   * Rewrites a filter expression so field names, component names and descriptions become
   * component-code references. Variable names found by LogicalExpression map to the first
   * component bound to that field, and any error skips that step. Names and descriptions are
   * replaced next, a blank description falling back to the component's fields joined by a
   * separator, and operators last. All names are used as regex text.
   */
  public static String translateExpressionForGrid(String exp, WFRForm f) {
    exp = exp.replaceAll(a.a(""), a.a(""));
    if (exp.length() > 0) {
      try {
        LogicalExpression logical = new LogicalExpression(exp);
        for (int x = 0; x < logical.variableNames().length; x++) {
          List<WFRComponent> fields = f.getComponentsByField(logical.variableNames()[x]);
          if (fields != null && fields.size() > 0) {
            WFRComponent comp = fields.get(0);
            exp = exp.replaceAll(logical.variableNames()[x], a.a("") + comp.getCode() + a.a(""));
          }
        }
      } catch (Exception e) {
      }

      for (WFRComponent comp : f.getAllComponents()) {
        exp = exp.replaceAll(a.a("") + comp.getName() + a.a(""), a.a("") + comp.getCode() + a.a(""));
      }

      for (WFRComponent comp : f.getAllComponents()) {
        if (comp.getDescription().length() > 0) {
          exp = exp.replaceAll(a.a("") + comp.getDescription() + a.a(""), a.a("") + comp.getCode() + a.a(""));
        } else {
          String field = "";
          for (String s : comp.getFields()) {
            if (field.length() > 0) {
              field += a.a("") + s;
            } else {
              field = s;
            }
          }
          exp = exp.replaceAll(a.a("") + field + a.a(""), a.a("") + comp.getCode() + a.a(""));
        }
      }

      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll("", a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
    }
    return exp;
  }

  /**
   * Collects every key and value found by the pattern into a LinkedHashMap, so entries keep the
   * order they appear in; a repeated key keeps its first position but takes the later value.
   */
  public static Map<String, String> extractCompositeValue(String value) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    Pattern pattern = Pattern.compile(a.a(""));
    Matcher matcher = pattern.matcher(value);
    String key;
    String paramValue;
    while (matcher.find()) {
      key = matcher.group(1);
      int posColon = key.indexOf("");
      paramValue = key.substring(posColon + 1);
      key = key.substring(0, posColon);
      params.put(key, paramValue);
    }
    return params;
  }

  public static String replaceCompositeValue(String compositeValue, String componentKey, String val) {
    String contentToReplace = "".concat(componentKey).concat("");
    int pos = compositeValue.indexOf(contentToReplace) + contentToReplace.length();
    // posFinal is relative to pos
    int posFinal = compositeValue.substring(pos).indexOf("");
    // Text before pos and from pos+posFinal on is kept; only the value between them is replaced by
    // val.
    return compositeValue.substring(0, pos).concat(val).concat(compositeValue.substring(pos + posFinal));
  }

  /**
   * Needs Resources bound to the current thread and uses their date-time pattern.
   */
  public static String formatDateTime(Date date) {
    Resources res = Resources.getThreadResources();
    return new SimpleDateFormat(res.getDateTimePattern()).format(date);
  }

  /**
   * Joins parameters as name and converted value without URL encoding, unlike getURLTotal, and
   * adds a leading prefix only when at least one parameter exists.
   */
  public static String getParamString(HttpServletRequest request) {
    String params = "";
    Enumeration<String> e = request.getParameterNames();
    while (e.hasMoreElements()) {
      if (params.length() > 0) params += a.a("");
      String key = e.nextElement();
      params += key + "" + fromISOtoBASE(request.getParameter(key));
    }
    if (params.length() > 0) {
      return a.a("") + params;
    } else {
      return "";
    }
  }

  public static boolean isWindows() {
    return (so().equalsIgnoreCase(a.a("")));
  }

  /**
   * Walks the client's preferred locales in order and returns the first whose name is a known
   * language, otherwise the default locale.
   */
  public static Locale getLocale(HttpServletRequest request) {
    if (request != null) {
      Enumeration<Locale> locales = request.getLocales();
      while (locales.hasMoreElements()) {
        Locale locale = locales.nextElement();
        if (Resources.getLanguages().get(locale.toString()) != null) {
          return locale;
        }
      }
    }
    return Resources.DEFAULT_LOCALE;
  }

  /**
   * True only for Float and Double.
   */
  public static boolean isDouble(Object o) {
    if (o == null || o.toString().length() == 0) {
      return false;
    }
    if (o instanceof Float || o instanceof Double) {
      return true;
    }
    return false;
  }

  /**
   * Normalizes locale-formatted text, then parses it: grouping separators are removed, the decimal
   * separator becomes '.', and Long is tried before Double. Example for a locale with '.' grouping
   * and ',' decimals: "1.234,5" becomes "1234.5" and parses as Double 1234.5, while "1.234"
   * becomes "1234" and parses as Long 1234. Text neither accepts returns null.
   */
  public static Number toNumber(String text, Locale locale) {
    if (text == null) {
      return null;
    }

    DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    text = text.trim();
    text = text.replace(String.valueOf(dfs.getGroupingSeparator()), "");
    text = text.replace(dfs.getDecimalSeparator(), '.');

    // difText stays true only when Long parsing succeeded, so Double is tried only for the other
    // texts.
    boolean difText = true;
    Number result = null;
    try {
      result = Long.valueOf(text);
    } catch (NumberFormatException e1) {
      difText = false;
    }

    if (!difText) {
      try {
        result = Double.valueOf(text);
      } catch (NumberFormatException e2) {
      }
    }
    return result;
  }

  /**
   * A null or missing file yields 1 January 1970 at midnight in the default time zone.
   */
  public static Date getLastModifiedDate(File newFile) throws Exception {
    Calendar c = Calendar.getInstance();
    if (newFile != null && newFile.exists()) {
      c.setTimeInMillis(newFile.lastModified());
    } else {
      c.set(1970, 0, 1, 0, 0, 0);
    }
    return c.getTime();
  }

  /**
   * Like toDate(String, String), but most formats are built from the date pattern of res; it
   * returns on the first successful parse, with the same lenient, prefix-matching behaviour, so
   * list order matters.
   */
  public static Date toDate(String str, String dateFormat, Resources res) {
    if (str == null) {
      return null;
    }

    String dateFmt = res.getDatePattern();
    String formats[] = new String[]{
        "",
        dateFmt + a.a(""),
        dateFmt + a.a(""),
        dateFmt + a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        dateFmt,
        a.a(""),
        a.a(""),
        a.a("")
    };
    formats[0] = dateFormat;
    for (int i = 0; i < formats.length; i++) {
      if (formats[i] != null && formats[i].length() > 0) {
        try {
          SimpleDateFormat sdf = new SimpleDateFormat(formats[i]);
          return sdf.parse(str);
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  public static boolean isSQLBoolean(int type) {
    if (type == Types.BIT || type == Types.BOOLEAN) {
      return true;
    }
    return false;
  }

  /**
   * Re-decodes non-empty text between Settings.CHARSET and the target charset through
   * changeStringCharset. If the charset is unsupported a message goes to standard output and the
   * input is returned unchanged; null and empty values pass through.
   */
  public static String fromBASEtoUTF(String valor) {
    if (Settings.CHARSET.equals("")) {
      return valor;
    } else {
      String saida = null;
      if (null != valor && !valor.equals("")) {
        try {
          saida = changeStringCharset(valor, Settings.CHARSET, "");
        } catch (UnsupportedEncodingException e) {
          System.out.println(a.a("") + e.getMessage());
          saida = valor;
        }
      } else {
        saida = valor;
      }
      return saida;
    }
  }

  /**
   * Platform codes returned by platform().
   */
  public static final int JAVA = 1;
  public static final int DOTNET = 2;

  /**
   * -1 means the platform has not been determined yet.
   */
  private static int PLATFORM = -1;

  /**
   * Decides once, from a system property, whether the program runs on .NET or Java, and caches the
   * answer.
   */
  public static int platform() {
    if (PLATFORM == -1) {
      if (System.getProperty(a.a("")).equals(a.a(""))) {
        PLATFORM = DOTNET;
      } else {
        PLATFORM = JAVA;
      }
    }
    return PLATFORM;
  }

  public static void appendBytesToFile(String in, String outputFileName) throws IOException {
    appendBytesToFile(in.getBytes(Settings.CHARSET), outputFileName);
  }

  /**
   * Today's date in the date pattern of the thread's Resources.
   */
  public static String date() {
    Resources res = Resources.getThreadResources();
    SimpleDateFormat format = new SimpleDateFormat(res.getDatePattern());
    return format.format(new Date());
  }

  /**
   * Splits str into entries with stringToList and each entry into key and value. Keys go into a
   * case-insensitive TreeMap, so keys differing only in case collapse into one, the later value
   * wins, and iteration is sorted; upperCaseKey only changes the stored spelling. Entries with an
   * empty key are dropped.
   */
  public static Map<String, String> stringToMap(String str, String delimitList, String delimitMap, boolean upperCaseKey) {
    List<String> list = stringToList(str, delimitList);
    Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    String key, value, aux;
    int indexEqu;
    for (int x = 0; x < list.size(); x++) {
      aux = list.get(x);
      key = "";
      value = "";
      if ((indexEqu = aux.indexOf("")) != -1) {
        key = aux.substring(0, indexEqu);
        value = aux.substring(indexEqu + 1);
      } else {
        key = aux;
      }
      if (key.length() > 0) {
        result.put((upperCaseKey) ? key.toUpperCase() : key, value);
      }
    }

    return result;
  }

  /**
   * Compiles into the cached class folder.
   */
  public static void compileFile(String codePath[], String className, String compilerOutput) throws Exception {
    compileFile(codePath, className, compilerOutput, classFolder());
  }

  /**
   * Copies the binary column of the matching gallery row into dstFile, creating its parent folder;
   * no row or a null column leaves dstFile untouched. The result set and streams are closed in
   * finally.
   */
  public static void writeImageFromGalery(DBConnection conn, String codImg, File dstFile) throws Exception {
    ResultSet res = null;
    try {
      res = conn.getResultSet(a.a("") + codImg + a.a(""));
      if (res.next()) {
        InputStream in = null;
        OutputStream os = null;
        try {
          in = res.getBinaryStream(a.a(""));
          if (in != null) {
            int total = 0;
            if (dstFile.getParentFile() != null) dstFile.getParentFile().mkdirs();
            os = new FileOutputStream(dstFile);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) >= 0) {
              os.write(buf, 0, len);
              total += len;
            }
          }
        } finally {
          if (in != null) {
            in.close();
          }
          if (os != null) {
            os.close();
          }
        }
      }
    } finally {
      DBConnection.close(res);
    }
  }

  public static String encodeStringToBase64(String in) {
    if (in == null)
      return null;
    return Base64Encoder.encode(in);
  }

  /**
   * Names of plain files only, sorted in String's natural, case-sensitive order; a missing folder
   * gives an empty list.
   */
  public static List<String> getDirList(String path) {
    List<String> result = new ArrayList<String>();
    File[] listFiles = new File(path).listFiles();
    if (listFiles != null) {
      for (File f : listFiles) {
        if (f.isFile()) {
          result.add(f.getName());
        }
      }
    }
    Collections.sort(result);
    return result;
  }

  /**
   * Whole-string match against the time pattern; null throws.
   */
  public static boolean isTime(String val) {
    return val.matches(a.a(""));
  }

  public static boolean isSQLDate(int type) {
    if (type == Types.DATE || type == Types.TIMESTAMP) {
      return true;
    }
    return false;
  }

  /**
   * Pattern.LITERAL makes the searched text plain, with no regex meaning.
   */
  public static String fixPath(String path) {
    String result = path;
    Pattern pat = Pattern.compile(a.a(""), Pattern.LITERAL);
    Matcher mat = pat.matcher(path);
    if (mat.find()) {
      result = mat.replaceAll(a.a(""));
    }
    return result;
  }

  /**
   * A null response falls back to the response HTMLInterface bound to the current thread.
   */
  public static void setCookie(HttpServletResponse response, String cookieName, String cookieValue, String cookieComment) {
    if (response == null) {
      response = HTMLInterface.CURRENT_RESPONSE.get();
    }

    Cookie cookie = new Cookie(cookieName, cookieValue);
    cookie.setComment(cookieComment);
    cookie.setMaxAge(Integer.MAX_VALUE);//the cookie will be valid for 68 years
    response.addCookie(cookie);

    return;
  }

  /**
   * Hashes the file's full contents via getBytesFromFile and MD5AsString.
   */
  public static String fileMD5(File f) throws Exception {
    return Functions.MD5AsString(Functions.getBytesFromFile(f.getAbsolutePath()));
  }

  /**
   * Reads the named columns of the current row, in the given order, as strings.
   */
  public static List<String> resultSetToList(ResultSet res, List<String> columns) throws Exception {
    List<String> result = new ArrayList<String>();
    for (int x = 0; x < columns.size(); x++) {
      result.add(res.getString(columns.get(x)));
    }

    return result;
  }

  /**
   * Same conversion pattern as fromBASEtoUTF, with a different target charset.
   */
  public static String fromBASEtoISO(String valor) {
    if (Settings.CHARSET.equals("")) {
      return valor;
    } else {
      String saida = null;
      if (null != valor && !valor.equals("")) {
        try {
          saida = changeStringCharset(valor, Settings.CHARSET, "");
        } catch (UnsupportedEncodingException e) {
          System.out.println(a.a("") + e.getMessage());
          saida = valor;
        }
      } else {
        saida = valor;
      }
      return saida;
    }
  }

  /**
   * Switches to forward slashes, then expands two placeholders with the configuration folder (also
   * with forward slashes) and the drive.
   */
  public static String adjustReportDir(String report) {
    if (report != null && report.length() > 0) {
      report = report.replace('\\', '/');
      report = report.replaceAll(a.a(""), WFRConfig.dir().replace('\\', '/'));
      report = report.replaceAll(a.a(""), WFRConfig.drive());
    }
    return report;
  }

  /**
   * Message-only version with no stack part.
   */
  public static String getInteractionErrorMessage(String mensagem) {
    StringBuilder result = new StringBuilder();
    result.append(a.a("") + stringToJs(mensagem) + a.a("")).append(a.a(""));
    return result.toString();
  }

  public static boolean isBoolean(Object o) {
    if (o == null || o.toString().length() == 0) {
      return false;
    }
    if (o instanceof Boolean) {
      return true;
    }
    return false;
  }

  public static void saveBytesToFile(StringBuilder in, String outputFileName) throws IOException {
    saveBytesToFile(in.toString(), outputFileName);
  }

  /**
   * Same conversion pattern as fromBASEtoUTF, converting into Settings.CHARSET.
   */
  public static String fromUTFtoBASE(String valor) {
    if (Settings.CHARSET.equals("")) {
      return valor;
    } else {
      String saida = null;
      if (null != valor && !valor.equals("")) {
        try {
          saida = changeStringCharset(valor, "", Settings.CHARSET);
        } catch (UnsupportedEncodingException e) {
          System.out.println(a.a("") + e.getMessage());
          saida = valor;
        }
      } else {
        saida = valor;
      }
      return saida;
    }
  }

  /**
   * Finds a public no-argument method by name; any failure gives null. getClassPathFromClass uses
   * it to probe class loaders.
   */
  public static Method getMethod(Object object, String getterName) {
    try {
      return object.getClass().getMethod(getterName);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Escapes text for a Java string literal: backslash and both quote kinds are escaped, a newline
   * becomes one of two texts depending on unixLines, and carriage returns are dropped. Null gives
   * an empty string.
   */
  public static String stringToJava(String s, boolean unixLines) {
    if (s != null) {
      StringBuffer str = new StringBuffer(s.length());
      char ch;
      int len = s.length();
      for (int i = 0; i < len; ++i) {
        ch = s.charAt(i);
        if (ch == '\\')
          str.append(a.a(""));
        else if (ch == '\'')
          str.append(a.a(""));
        else if (ch == '"')
          str.append(a.a(""));
        else if (ch == '\n') {
          if (!unixLines) {
            str.append(a.a(""));
          } else {
            str.append(a.a(""));
          }
        } else if (ch == '\r') {
          // carriage returns are dropped
        } else {
          str.append(ch);
        }//else
      }//for
      return str.toString();
    }//if
    return "";
  }

  /**
   * Generates/saves the file from the DB/original location, checking its modification date and existence
   *
   * @param system
   * @param conn
   * @param fileName
   * @param forceSaveToFile
   * @param checkCacheTimeOut if true, the DB is only read after the cache timeout has passed
   * @return
   */
  public static File getDBFile(WFRSystem system, DBConnection conn, String fileName, boolean forceSaveToFile, boolean checkCacheTimeOut) {

    // A forced save returns null without touching the database or the disk.
    if (forceSaveToFile) {
      return null;
    }

    // Uses the same normalization and lock as saveDBFile, so both share one lock per file name.
    fileName = fileName.replace('\\', '/');
    StringSemaphore.acquire(fileName, 10000);//10 seconds wait
    try {
      File file = new File(fileName);
      if (system.getFileTableExists()) {
        // The local file's modification time serves as the cache stamp; a missing file reports 0,
        // so the timeout check passes and the database is asked.
        long specificationPropertyLastModDate = file.lastModified();
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // The cache timeout comes from an advanced property in milliseconds. Example: file written
        // at 10:00:00, now 10:00:30, timeout 60000: 30000 is not above 60000, so the database is
        // skipped and the local file returned. A non-numeric setting throws, and the finally block
        // still releases the lock.
        if (!checkCacheTimeOut || (nowTime - specificationPropertyLastModDate > Long.parseLong(system.getAdvancedProperty(a.a(""), a.a(""))))) {
          ResultSet res = null;
          try {
            // The local timestamp is passed as the second parameter; a returned row means the
            // stored content is written out to disk.
            res = conn.getResultSetParameterized(a.a(""), fileName.toLowerCase(), new Timestamp(specificationPropertyLastModDate));
            if (res.next()) {
              byte[] fileData = res.getBytes(a.a(""));
              // Writing leaves the file's modification time at about nowTime, which starts a new
              // cache window.
              file.setLastModified(nowTime);
              saveBytesToFile(fileData, file);
              return file;
            }
          } catch (Exception e) {
            logger.error("", system.getCode(), e);
          } finally {
            DBConnection.close(res);
          }
        }
      }

      // When nothing was written from the database, the local copy is returned if it exists, else
      // null.
      if (file.exists()) {
        return file;
      } else {
        return null;
      }
    } finally {
      StringSemaphore.release(fileName);
    }
  }

  /**
   * Parses XML text into a JDOM document. Blank text returns null. The builder validates when
   * useSchema is true, external general entities are turned off, and the schema file is attached
   * only when it exists, so a wrong path silently parses without that schema. The reader is closed
   * in finally.
   */
  public static Document parseXMLString(String xmlString, String schemaFileName, boolean useSchema) throws Exception {

    SAXBuilder sb = null;
    InputSource inputSource = null;
    Reader reader = null;
    try {
      //Check if the XML string is empty
      if (xmlString == null || xmlString.trim().length() <= 0) {
        return null;
      }

      reader = new StringReader(xmlString);
      inputSource = new InputSource();
      inputSource.setCharacterStream(reader);
      inputSource.setEncoding("");

      sb = new SAXBuilder(useSchema);
      sb.setFeature("http://xml.org/sax/features/external-general-entities", false);

      sb.setProperty(a.a(""), a.a(""));

      if (schemaFileName != null) {
        File schemaFile = new File(schemaFileName);
        if (schemaFile.exists()) {
          sb.setProperty(a.a(""), schemaFile);
        }
      }

      //Creates Document object
      return sb.build(inputSource);
    } finally {
      if (reader != null) {
        reader.close();
        reader = null;
      }
    }
  }

  /**
   * Binds one value at 1-based index x, choosing the setter from its runtime type. Data wrappers
   * are unwrapped and their SQL type used for nulls; other nulls try Types.OTHER and fall back to
   * VARCHAR when the driver rejects it. Zero-length strings are bound as NULL.
   */
  public static void setParam(PreparedStatement stmnt, int x, Object val) throws SQLException {
    int sqlType = java.sql.Types.OTHER;
    if (val instanceof Data) {
      sqlType = ((Data) val).getType();
      val = ((Data) val).getValue();
    }
    if (val == null) {
      try {
        stmnt.setNull(x, sqlType);
      } catch (SQLException e) {
        stmnt.setNull(x, java.sql.Types.VARCHAR);
      }
    } else if (val instanceof String) {
      if (((String) val).length() > 0 && !((String) val).equals("")) {
        stmnt.setString(x, (String) val);
      } else {
        stmnt.setNull(x, java.sql.Types.VARCHAR);
      }
    } else if (val instanceof java.lang.Double) {
      stmnt.setDouble(x, ((java.lang.Double) val).doubleValue());
    } else if (val instanceof java.lang.Long) {
      stmnt.setLong(x, ((java.lang.Long) val).longValue());
    } else if (val instanceof java.lang.Integer) {
      int intValue = ((java.lang.Integer) val).intValue();
      stmnt.setInt(x, intValue);
    } else if (val instanceof java.math.BigDecimal) {
      stmnt.setBigDecimal(x, (java.math.BigDecimal) val);
    } else if (val instanceof java.sql.Date) {
      // java.sql.Date, Time and Timestamp are tested before java.util.Date because they extend it.
      stmnt.setDate(x, (java.sql.Date) val);
    } else if (val instanceof Time) {
      stmnt.setTime(x, (Time) val);
    } else if (val instanceof java.sql.Timestamp) {
      stmnt.setTimestamp(x, (java.sql.Timestamp) val);
    } else if (val instanceof java.util.Date) {
      Calendar c = Calendar.getInstance();
      c.setTime((java.util.Date) val);
      // A date at exactly midnight is bound as a SQL DATE and anything else as a TIMESTAMP;
      // milliseconds are not checked, so 00:00:00.500 also counts as a date.
      if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
        stmnt.setDate(x, new java.sql.Date(((java.util.Date) val).getTime()));
      } else {
        stmnt.setTimestamp(x, new java.sql.Timestamp(((java.util.Date) val).getTime()));
      }
    } else if (val instanceof Criteria.AutoincValue) {
      Object obj = ((Criteria.AutoincValue) val).getObject();
      if (obj == null) {
        try {
          stmnt.setNull(x, sqlType);
        } catch (SQLException e) {
          stmnt.setNull(x, java.sql.Types.VARCHAR);
        }
      } else {
        stmnt.setObject(x, obj);
      }
    } else if (val instanceof byte[]) {
      // The array is sent as a stream of known length; closing a ByteArrayInputStream has no
      // effect, so the driver can still read it.
      ByteArrayInputStream bytesStream = new ByteArrayInputStream((byte[]) val);
      stmnt.setBinaryStream(x, bytesStream, ((byte[]) val).length);
      try {
        bytesStream.close();
      } catch (Exception e) {
      }
    } else {
      stmnt.setObject(x, val);
    }

  }

  /**
   * Writes a final error to the response. When the content type starts with the compared text, the
   * message and stack are HTML-escaped into a page; otherwise the interaction payload from
   * getInteractionErrorMessage is written. InnerPrintWriter targets skip the surrounding wrapper
   * lines. The response must already have a content type, since getContentType is called on it
   * directly.
   */
  public static void formatFinalException(Throwable thr, PrintWriter printWriter, HttpServletResponse response, Resources res, WFRForm form, ApplicationResources resources) {
    if (thr instanceof WebrunException) {
      if (!(printWriter instanceof InnerPrintWriter)) {
        printWriter.println(a.a(""));
        printWriter.println(a.a(""));
        printWriter.println("");
        printWriter.println(a.a(""));
      }
      if (response.getContentType().startsWith(a.a(""))) {
        String message = ((WebrunException) thr).getShowMessage(res);
        if (message == null || message.trim().length() == 0) {
          message = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }
        printWriter.print(a.a("") + Settings.CHARSET + a.a(""));
        printWriter.print(a.a(""));
        printWriter.print(a.a("") + stringToHTMLString(message) + a.a("") + stringToHTMLString(getStackTrace(thr, res)) + a.a(""));
        printWriter.print(a.a(""));
      } else {
        printWriter.println(getInteractionErrorMessage((WebrunException) thr, res));
      }
      if (!(printWriter instanceof InnerPrintWriter)) {
        printWriter.println(a.a(""));
        printWriter.println("");
      }
    } else {
      // For other throwables a blank message falls back to the cause's message, then goes through
      // handleUserErrorMessage or becomes the not-specified text; a null printWriter writes
      // nothing.
      if (printWriter != null) {
        String msgErro = thr.getMessage();
        if (msgErro == null || msgErro.trim().length() == 0) {
          if (thr.getCause() != null) {
            msgErro = thr.getCause().getMessage();
          }
        }
        if (msgErro != null && msgErro.trim().length() > 0) {
          msgErro = handleUserErrorMessage(msgErro, form, resources);
        } else {
          msgErro = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }

        if (response.getContentType().startsWith(a.a(""))) {
          printWriter.print(a.a("") + Settings.CHARSET + a.a(""));
          printWriter.print(a.a(""));
          printWriter.print(a.a("") + stringToHTMLString(msgErro) + a.a("") + stringToHTMLString(getStackTrace(thr, res)) + a.a(""));
          printWriter.print(a.a(""));
        } else {
          if (!(printWriter instanceof InnerPrintWriter)) {
            printWriter.println(a.a(""));
            printWriter.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            printWriter.println("");
            printWriter.println(a.a(""));
          }
          printWriter.println(getInteractionErrorMessage(msgErro, thr, res));
          // Report errors get one extra line after the payload.
          if (thr instanceof WFRReportException) {
            printWriter.println(a.a(""));
          }
          if (!(printWriter instanceof InnerPrintWriter)) {
            printWriter.println(a.a(""));
            printWriter.println("");
          }
        }
      }
    }
  }

  public static void copyFolderTo(File src, File dest, boolean createSubFolders) {
    copyFolderTo(src, dest, createSubFolders, false);
  }

  public static void compileFile(String codePath, String className) throws Exception {
    compileFile(new String[]{codePath}, className, null);
  }

  /**
   * Returns true at the first element equal to o under compareObjects, with o passed as the first
   * object.
   */
  public static <T> boolean listFindObject(List<T> list, T o, boolean accent, boolean ignoreCase, boolean trim, String... fields) throws Exception {
    if (list == null || list.isEmpty()) {
      return false;
    }
    for (int x = 0; x < list.size(); x++) {
      if (compareObjects(o, list.get(x), accent, ignoreCase, trim, fields)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pairs keys and values by index up to the shorter array; x and i always move together.
   */
  public static String createCompositeValue(String[] compKey, String[] compValue) {
    String result = "";
    for (int x = 0, i = 0; x < compKey.length && i < compValue.length; x++, i++) {
      result += "" + compKey[i] + "" + compValue[i] + "";
    }
    return result;
  }

  /**
   * Writes the interaction payload between wrapper lines; write errors are swallowed.
   */
  public static void showException(JspWriter out, Exception e, Resources res, WFRForm form, ApplicationResources resources) {
    if (e == null) {
      return;
    }
    String mensagem = handleUserErrorMessage(e, res, form, resources);

    try {
      out.println(a.a(""));
      out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
      out.println("");
      out.println(a.a(""));
      out.println(getInteractionErrorMessage(mensagem, e, res));
      out.println(a.a(""));
      out.println("");
    } catch (Exception ex) {
    }
  }

  /**
   * DOTALL lets '.' match line breaks, so multi-line messages can match.
   */
  public static final Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);

  /**
   * Splits a version on a separator, formats each part with fix4Zeros and parses the joined text
   * as a long. Non-numeric parts throw, and joined text longer than a long can hold makes
   * Long.parseLong throw.
   */
  public static long convertVersion(String version) {
    String[] values = version.split(a.a(""));
    String result = "";
    for (int i = 0; i < values.length; i++) {
      result += Functions.fix4Zeros(values[i]);
    }
    return Long.parseLong(result);
  }

  public static void compileFile(String codePath, String className, String baseDir) throws Exception {
    compileFile(new String[]{codePath}, className, null, baseDir);
  }

  public static String getStackTrace(Throwable e, Resources res) {
    return getStackTrace(e, res, true);
  }

  /**
   * Initializes a TLS context with the default key and trust managers and a new SecureRandom, then
   * makes it the default factory for every HttpsURLConnection in the JVM; failures are ignored and
   * leave the previous default in place.
   */
  public static void acceptSSL() {
    try {
      SSLContext sc = SSLContext.getInstance(a.a(""));
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
    }
  }

  public static boolean isDotNetPlatform() {
    return platform() == DOTNET;
  }

  public static boolean isSQLTimestamp(int type) {
    if (type == Types.TIMESTAMP) {
      return true;
    }
    return false;
  }

  /**
   * Maps a column's JDBC type to the DBF column definition used by exportResultSetToDBF's CREATE
   * statement; integer and character types carry precision, and decimal types precision and scale.
   */
  private static String getDBFType(ResultSet res, int indexCol) throws Exception {
    ResultSetMetaData metaData = res.getMetaData();
    String typeShortName = metaData.getColumnTypeName(indexCol);

    int scal = metaData.getScale(indexCol);
    int prec = metaData.getPrecision(indexCol);

    switch (metaData.getColumnType(indexCol)) {
      case Types.BIGINT:
        typeShortName = a.a("") + prec + a.a("") + scal + a.a("");
        break;
      case Types.BINARY:
        typeShortName = a.a("");
        break;
      case Types.BIT:
        typeShortName = a.a("");
        break;
      case Types.BLOB:
        typeShortName = a.a("");
        break;
      case Types.BOOLEAN:
        typeShortName = a.a("");
        break;
      case Types.CHAR:
        typeShortName = a.a("") + prec + a.a("");
        break;
      case Types.CLOB:
        typeShortName = a.a("");
        break;
      case Types.DATE:
        typeShortName = "";
        break;
      case Types.DECIMAL:
        typeShortName = a.a("") + prec + a.a("") + scal + a.a("");
        break;
      case Types.DOUBLE:
        typeShortName = a.a("");
        break;
      case Types.FLOAT:
        typeShortName = a.a("");
        break;
      case Types.INTEGER:
        typeShortName = a.a("") + prec + a.a("");
        break;
      case Types.JAVA_OBJECT:
        typeShortName = a.a("");
        break;
      case Types.LONGVARBINARY:
        typeShortName = a.a("");
        break;
      case Types.NUMERIC:
        typeShortName = a.a("") + prec + a.a("") + scal + a.a("");
        break;
      case Types.OTHER:
        typeShortName = a.a("");
        break;
      case Types.REAL:
        typeShortName = a.a("");
        break;
      case Types.SMALLINT:
        typeShortName = a.a("") + prec + a.a("");
        break;
      case Types.TIME:
        typeShortName = a.a("");
        break;
      case Types.TIMESTAMP:
        typeShortName = "";
        break;
      case Types.TINYINT:
        typeShortName = a.a("") + prec + a.a("");
        break;
      case Types.VARBINARY:
        typeShortName = a.a("");
        break;
      case Types.VARCHAR:
        typeShortName = a.a("") + prec + a.a("");
        break;
      // Unlisted types keep the driver's type name read at the top of the method.
      default:
        metaData.getColumnTypeName(indexCol);
        break;
    }

    return typeShortName;
  }

  /**
   * Prints the document in JDOM's raw format with Settings.CHARSET declared as its encoding.
   */
  public static String documentToString(Document doc) {
    Format f = Format.getRawFormat();
    f.setEncoding(Settings.CHARSET);
    f.setIndent("  ");
    XMLOutputter xo = new XMLOutputter(f);
    return xo.outputString(doc);
  }

  /**
   * A null map is replaced by an empty one, so the output is then "{}".
   */
  public static final String toJson(Map<String, String> params) {
    if (params == null) {
      params = Collections.emptyMap();//we should return the empty Map if we're passed a null object
    }
    Gson gson = new GsonBuilder().create();
    Type type = new TypeToken<Map<String, String>>() {
    }.getType();
    return gson.toJson(params, type);
  }

  public static boolean isSQLNumeric(int type, int precision, int scale) {
    //NUMERIC/DECIMAL with precision and scale > 0
    if ((type == Types.NUMERIC || type == Types.DECIMAL) && precision > 0 && scale > 0) {
      return true;
    }
    return false;
  }

  /**
   * Errors are logged and turned into null, which classFolder() treats as not yet known.
   */
  public static String classFolder(Class<?> clazz, boolean createdOnly) {
    try {
      return WebrunClassLoader.classFolder(clazz, createdOnly);
    } catch (Exception e) {
      logger.error(e);
      return null;
    }
  }

  public static boolean isDotNetSource(String path) {
    return path.matches(a.a(""));
  }

  /**
   * Replaces every case-insensitive match of a pattern built around param with val. A blank val
   * reuses the value in group 2 of the first match, or becomes empty when nothing matched.
   * Matcher.replaceAll restarts from the beginning after the find above, and val is used as a
   * replacement string after its own rewrite.
   */
  public static String replaceParam(String source, String param, String val) {
    if (val != null) {
      val = val.replaceAll(a.a(""), a.a(""));
    }
    Pattern pattern = Pattern.compile(a.a("") + param + a.a(""), Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(source);
    String result = null;
    if (matcher.find()) {
      result = matcher.group(2);
    }

    if (val == null || val.trim().length() == 0) {
      if (result != null) {
        val = result;
      } else {
        val = "";
      }
    }

    return matcher.replaceAll(val);
  }

  /**
   * Extracts a user message matched by USER_ERROR_MESSAGE_PATTERN, taking group 1 or else group 2.
   * An extract shorter than 10 characters is ignored and the whole message returned; longer ones
   * are translated when resources are given. Messages without a match come back unchanged.
   */
  public static String handleUserErrorMessage(String message, WFRForm form, ApplicationResources resources) {
    if (message == null) {
      return null;
    }

    Matcher m = USER_ERROR_MESSAGE_PATTERN.matcher(message);
    if (m.find()) {
      String msg = m.group(1);
      if (msg == null) {
        msg = m.group(2);
      }
      if (msg.length() < 10) {
        return message;
      }

      if (resources != null) {
        return translate(msg, form, resources);
      } else {
        return msg;
      }
    }
    return message;
  }

  /**
   * Asks the reCAPTCHA library to check the answer, sending the client's remote address along with
   * the private key.
   */
  public static ReCaptchaResponse getReCaptchaResponse(HttpServletRequest request, String privKey, String challenge, String response) throws WFRUserNotLogged {
    String remoteAddr = request.getRemoteAddr();
    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    reCaptcha.setPrivateKey(privKey);
    return reCaptcha.checkAnswer(remoteAddr, challenge, response);
  }

  public static String handleUserErrorMessage(String message) {
    return handleUserErrorMessage(message, null, null);
  }

  private static String DRIVE;

  /**
   * When so() equals the compared value, the first two characters of the class folder are taken,
   * so a folder beginning with C: gives "C:"; otherwise the drive is empty. Cached after the first
   * call.
   */
  public static String drive() {
    if (DRIVE == null) {
      if (so().equalsIgnoreCase(a.a(""))) {
        DRIVE = classFolder().substring(0, 2);
      } else {
        DRIVE = "";
      }
    }
    return DRIVE;
  }

  /**
   * Escapes text for a JavaScript string literal in the same way as stringToJava, then either
   * passes it to splitTags or applies two regex rewrites.
   */
  public static String stringToJs(String s, boolean unixLines, boolean dealWithHtmlTags) {
    if (s != null) {
      StringBuffer str = new StringBuffer(s.length());
      char ch;
      int len = s.length();
      for (int i = 0; i < len; ++i) {
        ch = s.charAt(i);
        if (ch == '\\')
          str.append(a.a(""));
        else if (ch == '\'')
          str.append(a.a(""));
        else if (ch == '"')
          str.append(a.a(""));
        else if (ch == '\n') {
          if (!unixLines) {
            str.append(a.a(""));
          } else {
            str.append(a.a(""));
          }
        } else if (ch == '\r') {
          // carriage returns are dropped
        } else {
          str.append(ch);
        }//else
      }//for

      if (dealWithHtmlTags) {
        return splitTags(str.toString());
      } else {
        return str.toString().replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a(""));
      }
    }
    return "";
  }

  /**
   * Uses Ant's DirectoryScanner with include patterns relative to baseFolder; the returned files
   * are baseFolder joined with each relative path found.
   */
  public static List<File> searchFilesWithExtension(String baseFolder, String[] filters, boolean caseSensitive) {
    List<File> result = new ArrayList<File>();
    DirectoryScanner ds = new DirectoryScanner();
    ds.setIncludes(filters);
    ds.setBasedir(baseFolder);
    ds.setCaseSensitive(caseSensitive);
    ds.scan();
    String[] files = ds.getIncludedFiles();
    for (String s : files) {
      File aux = new File(baseFolder + File.separatorChar + s);
      result.add(aux);
    }

    return result;
  }

  /**
   * Splits the unsigned byte into high and low nibbles and looks each up in a 16-character
   * alphabet; byte -1 becomes 255, so index 15 is used twice.
   */
  public static String byteToHexString(byte coded) {
    String hexa = a.a("");
    StringBuffer result = new StringBuffer();
    int unsigned = (coded) & 0xff;
    result.append(hexa.charAt(unsigned / 16));
    result.append(hexa.charAt(unsigned % 16));
    return result.toString();
  }

  /**
   * Same conversion pattern as fromBASEtoUTF, converting into Settings.CHARSET.
   */
  public static String fromISOtoBASE(String valor) {
    if (Settings.CHARSET.equals("")) {
      return valor;
    } else {
      String saida = null;
      if (null != valor && !valor.equals("")) {
        try {
          saida = changeStringCharset(valor, "", Settings.CHARSET);
        } catch (UnsupportedEncodingException e) {
          System.out.println(a.a("") + e.getMessage());
          saida = valor;
        }
      } else {
        saida = valor;
      }
      return saida;
    }
  }

  /**
   * Counts ')' characters; the local variable is named open but holds the close count.
   */
  public static int countCloseParenthesis(String s) {
    int open = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == ')') {
        open++;
      }
    }
    return open;
  }

  /**
   * Uses MessageFormat, so single quotes act as escape characters and a lone apostrophe disappears
   * unless doubled; numbers and dates use the default locale.
   */
  public static String formatMessage(String message, Object... parameters) {
    return new MessageFormat(message).format(parameters);
  }

  /**
   * Entries follow the map's own key order; delim1 joins key and value and delim2 separates
   * entries.
   */
  public static String mapToString(Map<?, ?> map, String delim1, String delim2) {
    Object key_obj[] = map.keySet().toArray();
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < key_obj.length; i++) {
      Object key = key_obj[i];
      ret.append(key).append(delim1).append(map.get(key));
      if (i != key_obj.length - 1) {
        ret.append(delim2);
      }
    }//for
    return ret.toString();
  }

  public static String formatDateTime(Date date, String formats) {
    return new SimpleDateFormat(formats).format(date);
  }

  /**
   * Reads the URL line by line with the default charset and joins the lines without separators.
   */
  public static String getURL(String urlStr, String userName, long size, String pass, String encoding) throws Exception {
    StringBuffer buf = new StringBuffer();
    DataInputStream in = null;
    BufferedReader bhr = null;
    String line = null;

    try {
      in = new DataInputStream(getURLInputStream(urlStr, userName, size, pass, encoding));
      bhr = new BufferedReader(new InputStreamReader(in));

      while ((line = bhr.readLine()) != null) {
        buf.append(line);
      }
    } finally {
      if (in != null) {
        in.close();
      }
      if (bhr != null) {
        bhr.close();
      }
    }

    return buf.toString();
  }

  /**
   * Tokenizes with StringTokenizer, so each character of delim is a separator and empty tokens
   * never appear. Each token is trimmed, loses one trailing marker character if it has one, and is
   * upper-cased on request.
   */
  public static List<String> stringToList(String values, String delim, boolean toUpperCase) {
    List<String> result = new ArrayListCI<String>();
    if (values != null) {
      StringTokenizer st = new StringTokenizer(values.trim(), delim);
      while (st.hasMoreTokens()) {
        String tok = st.nextToken().trim();
        if (tok.length() > 0) {
          if (tok.endsWith(a.a(""))) {
            tok = tok.substring(0, tok.length() - 1);
          }
          if (toUpperCase) {
            tok = tok.toUpperCase();
          }

          result.add(tok);
        }
      }
    }
    return result;
  }

  /**
   * Looks for the marker in the file and parses the text from seven characters after the marker's
   * start up to the next newline. A missing file, missing marker or non-numeric text gives -1.
   */
  public static int getHashInFileComment(String fileName) {
    final String SEARCH_STRING = a.a("");
    int result = -1;
    int index;
    String content;
    if (exists(fileName) && ((index = (content = getFileContent(fileName).toString()).indexOf(SEARCH_STRING)) > -1)) {
      int index2 = content.indexOf("\n", index);
      try {
        result = Integer.parseInt(content.substring(index + 7, index2));
      } catch (NumberFormatException e) {
      }
    }
    return result;
  }

  /**
   * Copies src's top-level files into dest, creating dest when needed, and each subfolder through
   * copyFolderTo with createSubFolders on. With verbose, copies are logged and files with matching
   * signatures are skipped. Errors are logged and stop the copy.
   */
  public static void copyFolder(File src, File dest, boolean allInfo, boolean verbose) {
    try {
      if (src.isDirectory()) {
        File currentDestFolder = null;
        if (dest.isDirectory()) {
          currentDestFolder = dest;
        } else {
          dest.mkdirs();
          currentDestFolder = dest;
        }
        File[] children = src.listFiles();
        if (children != null) {
          for (int x = 0; x < children.length; x++) {
            if (children[x].isFile()) {
              File dstFile = new File(currentDestFolder.getAbsolutePath() + File.separatorChar + children[x].getName());
              boolean copy = true;
              if (verbose) {
                logger.debug(a.a("") + children[x].getAbsolutePath() + a.a(""));
                if (dstFile.exists()) {
                  copy = !getSignatureFromFile(children[x]).equals(getSignatureFromFile(dstFile));
                }
                if (copy) {
                  logger.debug(a.a("") + children[x].getAbsolutePath() + a.a(""));
                }
              }
              if (copy) {
                copyFileTo(children[x], dstFile);
              }
            } else if (children[x].isDirectory()) {
              copyFolderTo(children[x], currentDestFolder, true, verbose);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("", "", e.getMessage(), e);
    }
  }

  /**
   * Reads the whole file and returns it Base64-encoded.
   */
  public static String getBase64File(String path) throws Exception {
    return Base64Encoder.encode(getBytesFromFile(path));
  }


  /**
   * Same escaping as stringToXMLString, except that newlines also become markup.
   */
  public static String stringToHTMLDebug(String s) {
    StringBuffer str = new StringBuffer();
    if (s != null) {
      char ch;
      int len = s.length();
      for (int i = 0; i < len; ++i) {
        ch = s.charAt(i);
        if (ch == ' ')
          str.append(' ');
        else if (ch == '"')
          str.append(a.a(""));
        else if (ch == '&')
          str.append(a.a(""));
        else if (ch == '<')
          str.append(a.a(""));
        else if (ch == '>')
          str.append(a.a(""));
        else if (ch == '\n')
          str.append(a.a(""));
        else if (ch == '\r')
          str.append(a.a(""));
        else {
          int ascii = 0xffff & ch;
          if (ascii < 160)
            str.append(ch);
          else {
            str.append(a.a(""));
            str.append(Integer.toString(ascii));
            str.append(';');
          }//else
        }//else
      }//for
    }//if
    return str.toString();
  }

  public static void appendBytesToFile(StringBuilder buf, String fileName) throws IOException {
    appendBytesToFile(buf.toString(), fileName);
  }

  public static String handleUserErrorMessage(Exception e, Resources res) {
    return handleUserErrorMessage(e, res, null, null);
  }

  /**
   * Defaults to a folder under WFRConfig.dir() unless setSourceFolder supplied one.
   */
  public static String rulesSourceFolder() {
    if (SOURCE_FOLDER == null) {
      SOURCE_FOLDER = WFRConfig.dir() + a.a("");
    }

    return SOURCE_FOLDER;
  }

  /**
   * Reads the whole file via its bytes; on any error the problem is logged and the buffer comes
   * back empty, because the text is appended only after the read loop.
   */
  public static StringBuffer getFileContent(String fileName) {
    StringBuffer result = new StringBuffer();
    DataInputStream DI = null;
    FileInputStream FIS = null;
    try {
      FIS = new FileInputStream(fileName);
      DI = new DataInputStream(FIS);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[254];
      while (DI.available() != 0) {
        int len = DI.read(buf);
        bytes.write(buf, 0, len);
      }
      result.append(bytes.toString(""));
    } catch (Exception e) {
      logger.error("", "", e.getMessage(), e);
    } finally {
      if (DI != null) {
        try {
          DI.close();
        } catch (IOException e) {
        }
      }
      if (FIS != null) {
        try {
          FIS.close();
        } catch (IOException e) {
        }
      }
    }
    return result;
  }

  public static boolean isSQLTime(int type) {
    if (type == Types.TIME) {
      return true;
    }
    return false;
  }

  /**
   * A quick signature: the MD5 of the file length followed by the modification time, so length 120
   * and time 1000 hash the text "1201000". File contents are not read, and a missing file gives
   * "".
   */
  public static String getSignatureFromFile(File file) throws Exception {
    if (file.exists()) {
      return MD5AsString(String.valueOf(file.length()) + String.valueOf(file.lastModified()));
    } else {
      return "";
    }
  }

  /**
   * Each regex match becomes the delimiter before splitting.
   */
  public static List<String> stringToList(String values, String delim, String regex) {
    if (values != null) {
      return stringToList(values.replaceAll(regex, delim), delim);
    } else {
      return stringToList(values, delim);
    }
  }

  public static int countOpenParenthesis(String s) {
    int open = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '(') {
        open++;
      }
    }
    return open;
  }

  /**
   * Produces an XML error. A WebrunException renders itself; other throwables have their message
   * and plain-text stack trace XML-escaped and filled into WebrunException.XML_ERROR. A null res
   * falls back to the thread's Resources.
   */
  public static String exceptionToXML(Throwable thr, Resources res) {
    if (res == null) {
      res = Resources.getThreadResources();
    }
    if (thr instanceof WebrunException) {
      return WebrunException.class.cast(thr).toXML(res);
    } else {
      String message = stringToXMLString(getExceptionMessage(thr, res, false));
      String stackTrace = stringToXMLString(getStackTrace(thr, res, false));
      return formatMessage(WebrunException.XML_ERROR.toString(), a.a(""), message, stackTrace);
    }
  }

  /**
   * Rejects outdated browsers using the header read into userAgent: each family gets a flag, with
   * later flags excluding earlier ones, and its version is cut out of the header by a regex. A
   * version below the family minimum sends status 888 and returns false, while an unrecognized
   * agent passes. If the extracted version is not a plain integer, parseInt throws to the caller.
   */
  public static boolean checkBroserRequirements(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer substituteIeMinVersion = 18;
    Integer chromeMinVersion = 51;
    Integer operaMinVersion = 18;
    Integer ieMinVersion = 9;
    Integer safariMinVersion = 15;

    String userAgent = request.getHeader(a.a(""));
    boolean ie = userAgent != null && (userAgent.contains(a.a("")) || userAgent.contains(a.a("")));
    boolean ie11 = userAgent != null && userAgent.contains(a.a(""));
    boolean safari = userAgent != null && userAgent.contains(a.a(""));
    boolean opera = userAgent != null && !safari && (userAgent.contains(a.a("")) || userAgent.contains(a.a("")));
    boolean substituteIe = userAgent != null && (userAgent.contains(a.a("")) || userAgent.contains(a.a("")));
    boolean chrome = userAgent != null && !safari && !opera && !substituteIe && userAgent.contains(a.a(""));

    //Verificar versao
    String versaoNavegadorS = "";
    if (substituteIe) {
      versaoNavegadorS = userAgent.replaceAll(a.a(""), a.a(""));
      // One variant of the substituteIe family lowers its minimum to 4.
      if (userAgent.contains(a.a(""))) {
        substituteIeMinVersion = 4;
      }
    } else if (safari) {
      versaoNavegadorS = userAgent.replaceAll(a.a(""), a.a(""));
    } else if (opera) {
      versaoNavegadorS = userAgent.replaceAll(a.a(""), a.a(""));
    } else if (chrome) {
      versaoNavegadorS = userAgent.replaceAll(a.a(""), a.a(""));
    } else if (ie) {
      if (!ie11) {
        versaoNavegadorS = userAgent.replaceAll(a.a(""), a.a(""));
      } else {
        versaoNavegadorS = a.a("");
      }
    }

    boolean notSupport = false;
    // Each version is parsed only when its family flag is true, thanks to short-circuit
    // evaluation.
    notSupport = safari && Integer.parseInt(versaoNavegadorS) < safariMinVersion
        || substituteIe && Integer.parseInt(versaoNavegadorS) < substituteIeMinVersion
        || opera && Integer.parseInt(versaoNavegadorS) < operaMinVersion
        || chrome && Integer.parseInt(versaoNavegadorS) < chromeMinVersion
        || ie && Integer.parseInt(versaoNavegadorS) < ieMinVersion;

    if (notSupport) {
      response.sendError(888);
      return false;
    } else {
      return true;
    }
  }
}
