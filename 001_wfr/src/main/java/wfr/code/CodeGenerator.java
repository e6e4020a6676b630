/*
 * Builds a Java source file from a text template and can compile it, as a base for concrete
 * generators. create derives the source, class and template directories from the package name and
 * loads template properties. start then picks a free class name, reads the template into the
 * shared content buffer, fills the package and class placeholders and calls the subclass's
 * generate to fill the rest. It then saves the result and records it in generatedFiles. setField
 * and setLiteralField edit content, so they only work once start has loaded the template.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.a;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Subclasses supply generate and may override beforeStart and afterStart, which start runs first
 * and last.
 */
public abstract class CodeGenerator {

  protected static final String IDENT3 = "      ";
  protected CodeGeneratorProgressInterface progress;
  protected static final String IDENT4 = "        ";
  protected String destination;
  protected String packageName;
  protected String className;
  /**
   * Set by setCompileFile or start; when true, start compiles and generateActions also writes a
   * copy into class_path.
   */
  protected boolean compileFile = false;
  protected String src_path;
  protected static Logger logger = Logger.getLogger(CodeGenerator.class);
  protected boolean generateReports = false;
  /**
   * Indentation units of two, four, six and eight spaces (IDENT to IDENT4) for generated text.
   */
  protected static final String IDENT = "  ";
  /**
   * Source and class path pairs added by addFile and addFiles; compileFiles compiles the javaFile
   * of each entry.
   */
  protected List<ClassCode> generatedFiles;
  protected boolean generateAllRules = false;
  protected String class_path;
  protected String fileTemplate = "";
  /**
   * When true, start deletes the source directory, and the class directory when compiling, before
   * generating.
   */
  protected boolean cleanPath = false;
  /**
   * When true, start skips compileFiles even if compileFile is set.
   */
  protected boolean cancelCompileOperation = false;
  protected static final String IDENT2 = "    ";
  protected WebrunProperties properties = new WebrunProperties();
  protected DBConnection db;

  /**
   * Pairs a generated source path with a class file path; compileFiles reads only javaFile.
   */
  protected class ClassCode {

    public final String javaFile;
    public final String classFile;

    public ClassCode(String j, String c) {
      javaFile = j;
      classFile = c;
    }
  }

  protected String template_path;
  /**
   * Template text being filled in; start sets it, and setField needs it set.
   */
  protected StringBuilder content;

  @Override
  protected abstract void finalize() throws Exception;

  /**
   * Paths are built from WFRConfig.dir(), fixed path segments and the package name with dots
   * turned into separators. For example, package x.y gives a src_path ending in x/y/ on a '/'
   * platform, and class_path puts the same package path under destination.
   */
  protected void create(DBConnection db, String _packageName, String _className) throws WFRException {
    this.db = db;
    this.packageName = _packageName;
    this.className = _className;
    this.src_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar + this.packageName.replace('.', File.separatorChar) + File.separatorChar;
    this.destination = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
    this.class_path = this.destination + this.packageName.replace('.', File.separatorChar) + File.separatorChar;
    this.template_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
    // A failure to load the template properties is only printed, so construction goes on with
    // whatever was loaded.
    try {
      this.properties.load(this.template_path + a.a(""));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected void afterStart() {
  }

  private boolean isSignatured(String value) {
    // The length check keeps substring from throwing on values shorter than the three-character
    // prefix.
    if (value.length() < 3) {
      return false;
    }

    return value.substring(0, 3).equals(a.a(""));
  }

  /**
   * Sets all paths through create; the no-argument constructor leaves them unset until create is
   * called.
   */
  public CodeGenerator(DBConnection db, String _packageName, String _className) throws WFRException {
    this.generatedFiles = new ArrayList<ClassCode>();
    this.create(db, _packageName, _className);
  }

  public CodeGenerator() {
    this.generatedFiles = new ArrayList<ClassCode>();
  }

  /**
   * Deletes depth first, contents before the directory itself, since a non-empty directory cannot
   * be deleted. If listFiles returns null, for example for a plain file, only that file is
   * deleted. A failed delete does not stop the walk.
   */
  protected void cleanPath(File file) {
    File[] files;
    if ((files = file.listFiles()) != null) {
      for (File f : files) {
        try {
          if (f.isDirectory()) {
            cleanPath(f);
          } else {
            f.delete();
          }
        } catch (Exception ex) {
        }
      }
    }
    file.delete();
  }

  public abstract void generate() throws Exception;

  protected void beforeStart() {
  }

  /**
   * Writes every action into one XML document saved next to the generated source. It has a header
   * carrying Settings.CHARSET, then a block per key holding each action's type description and its
   * parameters rendered by generateXML(false).
   */
  public void generateActions(Map<String, List<WFRAction>> listOfActions) throws Exception {
    StringBuffer content = new StringBuffer();
    Set<String> keysSet;

    // An empty map writes nothing, so no file is created.
    if ((keysSet = listOfActions.keySet()).size() > 0) {
      content.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
      content.append(a.a(""));

      for (String key : keysSet) {
        List<WFRAction> actionList = listOfActions.get(key);

        content.append(a.a("") + key + a.a(""));

        for (WFRAction action : actionList) {
          content.append(a.a("") + action.getType().getDescription() + a.a(""));
          // Metadata is loaded from the template directory before rendering, so generateXML can
          // use it.
          action.getParameters().getMetadata().load(this.template_path + a.a(""));
          content.append(action.getParameters().generateXML(false));
          content.append(a.a(""));
        }
        content.append(a.a(""));
      }
      content.append(a.a(""));

      Functions.saveBytesToFile(content, this.src_path + this.className + a.a(""));
      if (this.compileFile) {
        Functions.saveBytesToFile(content, this.class_path + this.className + a.a(""));
      }
    }
  }

  /**
   * Replaces every occurrence of key, wrapped in fixed delimiters, in content. Strings are escaped
   * by textToString and wrapped in fixed text. Numbers and other objects go in via toString, so a
   * StringBuilder goes in unescaped and unwrapped.
   */
  public void setField(String key, Object value) {
    String str = null;
    if (value == null) {
      str = a.a("");
    } else if (value instanceof String) {
      str = a.a("") + textToString((String) value) + a.a("");
    } else if (value instanceof Number) {
      str = value.toString();
    } else {
      str = value.toString();
    }
    replaceAll(this.content, a.a("") + key + a.a(""), str);
  }

  /**
   * The column name doubles as the placeholder key, and the column value follows setField's type
   * rules.
   */
  public void setRsField(String key, ResultSet res) throws Exception {
    setField(key, res.getObject(key));
  }

  public void setCompileFile(boolean compile) {
    compileFile = compile;
  }

  /**
   * Emits one line per property key, prefixed by ident and startTag. When metadata loaded from the
   * template directory has the key, a metadata line comes first. The signature check runs on the
   * getValue output, and a decrypted value is inserted as is, without further escaping.
   */
  protected StringBuffer generateWebrunProperties(WebrunProperties params, String startTag, String ident, boolean generateTag) throws Exception {
    StringBuffer buf = new StringBuffer();
    String value;
    Set<String> keys = params.keySey();
    if (generateTag) {
      buf.append(ident + a.a("") + startTag + a.a(""));
    }

    WebrunProperties metadata = params.getMetadata();
    // If metadata fails to load, the error is printed and the keys are still emitted, only without
    // metadata lines.
    try {
      metadata.load(this.template_path + a.a(""));
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    for (String key : keys) {
      if (metadata.containsKey(key)) {
        buf.append(ident + a.a("") + key + a.a("") + metadata.getString(key) + a.a(""));
      }

      value = getValue(params.get(key));

      // Signed values carry a three-character prefix followed by base64 of the encrypted text
      if (isSignatured(value)) {
        value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
      }
      buf.append(ident + startTag + a.a("") + key + a.a("") + value + a.a(""));
    }
    return buf;
  }

  /**
   * Does not read params; it emits only the optional opening tag and one line built from startTag
   * and className.
   */
  protected StringBuffer generateWebrunXMLProperties(WebrunProperties params, String startTag, String ident, boolean generateTag) {
    StringBuffer buf = new StringBuffer();
    if (generateTag) {
      buf.append(ident + a.a("") + startTag + a.a(""));
    }
    buf.append(ident + startTag + a.a("") + this.className + a.a(""));
    return buf;
  }

  /**
   * Like setField's formatting, except that non-String, non-Number objects are also escaped and
   * wrapped here, while Numbers go in bare.
   */
  private String getValue(Object value) {
    if (value == null) {
      return a.a("");
    }
    if (value instanceof String) {
      String val = (String) value;
      return a.a("") + this.textToString(val) + a.a("");
    }
    if (value instanceof Number) {
      return value.toString();
    }
    String val = value.toString();
    return a.a("") + this.textToString(val) + a.a("");
  }

  /**
   * Order matters. beforeStart runs before the flags are stored, so it sees the previous values.
   * Cleaning runs before getAvailableFile, so cleaned names become free again. The template loads
   * before the placeholders are set and before generate fills the rest.
   */
  public void start(boolean compile, boolean generateReports, boolean generateAllRules) throws Exception {

    this.setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);
    this.beforeStart();

    this.compileFile = compile;
    this.generateReports = generateReports;
    this.generateAllRules = generateAllRules;

    if (this.cleanPath) {
      this.cleanPath(new File(this.src_path));
      if (this.compileFile) {
        this.cleanPath(new File(this.class_path));
      }
    }

    // The class may be renamed here, for example Foo becomes Foo plus a fixed separator and 1 when
    // Foo's file exists; every later step uses the new name.
    this.className = getAvailableFile(this.src_path, this.className, a.a(""));

    String dest = this.template_path + this.fileTemplate;
    String classPath = this.src_path + this.className + "";

    CodeGenerator.logger.debug("", "", a.a("") + classPath + a.a("") + this.fileTemplate);

    String fileContent = Functions.getFileContent(dest).toString();
    this.content = new StringBuilder(fileContent);

    this.setLiteralField(a.a(""), this.packageName);
    this.setLiteralField(a.a(""), this.className);

    this.generate();
    // Saved in Settings.CHARSET, then registered so compileFiles includes it along with any files
    // generate added.
    Functions.saveBytesToFile(this.content.toString().getBytes(Settings.CHARSET), classPath);
    this.addFile(classPath, this.class_path + this.className + a.a(""));

    this.setPercentMessage(ExceptionMessage.INFO_COMPILING_SYSTEM);

    if (this.compileFile && !this.cancelCompileOperation) {
      this.compileFiles();
    }

    this.afterStart();
    // start itself reports no more than 90 percent.
    this.setPercent(90);
  }

  protected void setPercent(int progress) {
    if (this.progress != null) {
      this.progress.setPercent(progress);
    }
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * Each pass searches again from the start of the buffer and replaces the first occurrence. For
   * example, with old #X# and rep 1, "#X# #X#" becomes "1 1" after two passes.
   */
  private void replaceAll(StringBuilder buf, String old, String rep) {
    int pos;
    int start;
    pos = buf.indexOf(old);
    start = pos;
    while (pos != -1) {
      buf.replace(start, start + old.length(), rep);

      pos = buf.indexOf(old);
      start = pos;
    }
  }

  public void setProgressBar(CodeGeneratorProgressInterface progress) {
    this.progress = progress;
  }

  public String getSourcePath() {
    return this.src_path;
  }

  /**
   * A single counter numbers actions across all keys: keys A with two actions and B with one give
   * numbers 1, 2 and 3. Each action's parameters are rendered by generateWebrunProperties under a
   * tag ending in that number, and each key also gets a tag built from createName.
   */
  protected StringBuffer generateActions(Map<String, List<WFRAction>> listOfActions, String startTag,
          String ident, boolean generateTag) throws Exception {
    StringBuffer buf = new StringBuffer();

    if (generateTag) {
      buf.append(ident + a.a(""));
      buf.append(ident + a.a("") + startTag + a.a(""));
    }

    Set<String> keysSet = listOfActions.keySet();
    int counter = 0;
    for (String key : keysSet) {
      String projectTag = a.a("") + createName(key);
      buf.append(ident + a.a("") + key + a.a(""));
      buf.append(ident + a.a("") + projectTag + a.a(""));

      List<WFRAction> actionList = listOfActions.get(key);

      for (WFRAction action : actionList) {
        counter++;

        buf.append(ident + a.a(""));

        String tag = a.a("") + counter;

        buf.append(this.generateWebrunProperties(action.getParameters(), tag, ident, true));

        buf.append(ident + a.a("") + action.getType().getDescription()
                + a.a("") + key + a.a(""));
        buf.append(ident + projectTag + a.a(""));
        buf.append(a.a(""));

        buf.append(a.a("") + action.getType().getDescription() + a.a(""));
        buf.append(a.a("") + action.getMoment() + a.a(""));
        buf.append(tag + a.a(""));

        buf.append(a.a(""));
      }
      buf.append(ident + startTag + a.a("") + key + a.a("") + projectTag + a.a(""));
    }
    return buf;
  }

  /**
   * Tries className, then className with a fixed separator and 1, 2 and so on up to 100, returning
   * the first name whose file does not exist. If every candidate exists, the last one tried,
   * ending in 100, is returned. The extension and its joining text are added only when extension
   * is non-empty.
   */
  protected String getAvailableFile(String src_path, String className, String extension) {
    String tryClassName = className;

    File file = new File(src_path + className + (extension.length() > 0 ? a.a("") + extension : ""));
    int cont = 1;
    int maxExps = 100;

    while (cont <= maxExps && file.exists()) {
      tryClassName = className + a.a("") + cont;
      file = new File(src_path + tryClassName + (extension.length() > 0 ? a.a("") + extension : ""));
      cont++;
    }
    return tryClassName;
  }

  protected String createName(String original) {
    return RulesFunctions.reduceVariable(original, false);
  }

  public String getClassPath() {
    return this.class_path;
  }

  protected void setPercentMessage(ExceptionMessage msg, Object... args) {
    if (this.progress != null) {
      this.progress.setMessage(msg, args);
    }
  }

  /**
   * Compiles every recorded source file in one call, under className with destination as the
   * output root; the ClassCode class paths are not used here.
   */
  protected void compileFiles() throws Exception {
    String[] compileFiles = new String[this.generatedFiles.size()];
    int pos = -1;
    for (ClassCode o : this.generatedFiles) {
      pos++;
      compileFiles[pos] = o.javaFile;
    }

    Functions.compileFile(compileFiles, this.className, null, this.destination);
  }

  public void addFile(String javaPath, String classPath) {
    this.generatedFiles.add(new ClassCode(javaPath, classPath));
  }

  public void addFiles(List<ClassCode> generatedFiles) {
    this.generatedFiles.addAll(generatedFiles);
  }

  public String getFullClassName() {
    return packageName + a.a("") + className;
  }

  /**
   * Lower-cases only the first character, for example OrderForm gives orderForm; className must be
   * non-empty.
   */
  public String getObjectName() {
    return className.substring(0, 1).toLowerCase() + className.substring(1);
  }

  public String getDestination() {
    return destination;
  }

  public String getClassName() {
    return className;
  }

  public String getTemplatePath() {
    return this.template_path;
  }

  /**
   * Replaces each backslash, double quote, newline and carriage return with fixed replacement text
   * and copies other characters unchanged.
   */
  private String textToString(String original) {
    StringBuilder tmp = new StringBuilder();
    char c;
    for (int i = 0, n = original.length(); i < n; i++) {
      c = original.charAt(i);
      if (c == '\\') {
        tmp.append(a.a(""));
      } else if (c == '"') {
        tmp.append(a.a(""));
      } else if (c == '\n') {
        tmp.append(a.a(""));
      } else if (c == '\r') {
        tmp.append(a.a(""));
      } else {
        tmp.append(c);
      }
    }
    return tmp.toString();
  }

  /**
   * Passing a StringBuilder sends setField down its toString branch, so a package or class name
   * goes in without escaping or wrapping.
   */
  public void setLiteralField(String key, Object value) {
    if (value != null) {
      setField(key, new StringBuilder(value.toString()));
    } else {
      setField(key, null);
    }
  }
}
