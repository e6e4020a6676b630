package wfr.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.ant.util.SourceFileScanner;
import org.apache.tools.ant.util.StringUtils;
import org.dojotoolkit.shrinksafe.Compressor;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.QuitAction;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

import unnamed.a;

/**
  * This class does grouping/compression of javascript 
  * files.
  */
public class CompressJS extends Task
{
  /** Utility object for SRC to DEST file generation. */
  private static FileUtils fileUtils = FileUtils.newFileUtils();
    
  /** Maximum output verbosity. */
  private int verbosity = Project.MSG_VERBOSE;
	private File file;      // the source file (from xml attribute)
	private File destDir;   // the destination directory
  private File destFile;  // the destination file
  private Vector filesets = new Vector();
  private boolean failonerror = true;
  private String copyright = null;
  private boolean test = false;
  
  // global scope of the JavaScript shell
  protected final Global global = new Global();
    
  // tolerance in milliseconds when comparing modification times
  private long granularity = 0;

  private boolean stripCR = false; 

  private boolean flatten = false;

  // always overwrite by default
  private boolean forceOverwrite = true;

  /**
   * Store the mapping between source and destination files.
   */
  private HashMap fileCompressMap = new HashMap();

  /** Constructor for JS compression task */
  public CompressJS() {
    super();
    // initialize 'quit' action for this 'shell'
    global.initQuitAction(new QuitActionShell());
  }
  
  /**
   * Set the flag to overwrite files. 
   * @param overwrite boolean on whether to overwrite existing files
   **/
  public void setOverwrite(boolean overwrite) { forceOverwrite = overwrite; }

  /**
   * For the given files, build the map
   * @param fromDir
   * @param toDir
   * @param files
   * @param dirs
   */
  protected void scan(File fromDir, File toDir, String[] files, 
                      String[] dirs) {
    FileNameMapper mapper = null;
    if (flatten) {
      mapper = new FlatFileNameMapper();
    } else {
      mapper = new IdentityMapper();
    }
    buildMap(fromDir, toDir, files, mapper, fileCompressMap);
  }
  
  /**
   * Set the copyright
   * 
   * @param copyright String containing the copyright text
   */
  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }
    
  /**
   * Sets the name of the output file.
   * 
   * @param destFile set the destination
   */
  public void setTofile(File destFile) {
    this.destFile = destFile;
  }
    
  /**
   * Tags causes build to stop on error
   */
  public void setFailOnError(boolean newValue) {
    failonerror = newValue;
  }

  /**
   * Defers the FileUtils creation to the subclasses.
   */
  protected FileUtils getFileUtils() {
    return fileUtils;
  }

  /**
   * Output compression amout percentage or not
   */
  public void setTest(boolean newValue) {
    test = newValue;
  }

  /**
   * Logs the message in Ant's log
   */
  public void log(String text) {
    super.log(text, Project.MSG_INFO);
  }

  /**
   * Logs only info level messages
   * @param level
   */
  public void log(String text, int level) {
    if ( level == Project.MSG_INFO) {
      log(text);
    }
  }


  /**
   * Set the source file. This attribute is the name of the javascript file
   * that is to be compressed.
   * @param file A File object corresponding to the desired source
   */
  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Set verbosity mode.
   * @param flag value to set verbosity, default false
   */
  public void setVerbose(boolean flag) {
    if (flag) {
      verbosity = Project.MSG_INFO;
    } else {
      verbosity = Project.MSG_VERBOSE;
    }
  }

  /**
   * Compress the files inside a JavaScript shell context. 
   */
  protected void launchCompressShell() {
    try {
      
      // instantiate shell environment
      ShellContextFactory factory = new ShellContextFactory();
    
      // init
      global.init(factory);

      // invoke
      factory.call( new ContextActionShell(verbosity,failonerror, fileCompressMap, destDir, copyright, stripCR, test) );

    } catch (BuildException be) {
      // If failonerror is true, throw the exception.
      // Else, print a message to the log and continue...
      if (failonerror) {
	       throw be;
      } else {
	       log(a.a("") + be.getMessage(),Project.MSG_ERR);
      }
    }
  }

  /**
   * Add a file-set to this task. 
   * 
   * @param set the FileSet to add
   */
  public void addFileset(FileSet set) {
    filesets.addElement(set);
  }

  /**
   * Set the location to put the finished file
   * @param destDir The directory to put the file
   */
  public void setTodir(File destDir) {
    this.destDir = destDir;
  }

  /**
   * Whether to flatten the file name component of mapped
   * files.  This results in all target files being
   * written to the given directory without any subdirectories.
   *
   * @param flatten set to true to flatten 
   */
  public void setFlatten(boolean flatten) {
    this.flatten = flatten;
  }

  protected void buildMap(File fromDir, File toDir, String[] files, 
                            FileNameMapper mapper, HashMap map)
  {
    String[] toCopy = null;
    if ( forceOverwrite ) {
      Vector v = new Vector();
      for (int i = 0, len = files.length; i < len; i++) {
        if (mapper.mapFileName(files[i]) != null) {
          v.addElement(files[i]);
        }
      }
      toCopy = new String[v.size()];
      v.copyInto(toCopy);
    } else {
      SourceFileScanner sfs = new SourceFileScanner(this);
      toCopy = sfs.restrict(files, fromDir, toDir, mapper, granularity);
    }

    for (int i = 0, len = toCopy.length; i < len; i++) {
      File src = new File(fromDir, toCopy[i]);
      String mappedFilename[] = mapper.mapFileName(toCopy[i]);
      map.put(src.getAbsolutePath(),
              new String[] { (new File(toDir, mappedFilename[0]).getAbsolutePath()) });
    }
  }  

  /**
   * Set this to true to remove line breaks from the output file.
   * 
   * @param stripCR just a flag
   */
  public void setStripCR(boolean stripCR) {
    this.stripCR = stripCR;
  }

  /**
   * Start the task. 
   * @exception org.apache.tools.ant.BuildException
   */
  public void execute() throws BuildException {
    log(a.a(""));

    // Check data validity
    validateAttributes();

    // If we have a file to cruch, scan it.
    if (file != null) {
      if (file.exists()) {
        if (destFile == null) {
          destFile = new File(destDir, file.getName());
        }
        if (!forceOverwrite && destFile.exists()
            && (file.lastModified() - granularity) <= destFile.lastModified()) {
          log(file+a.a("")+ destFile + a.a(""),verbosity);
        } else {
          fileCompressMap.put(file.getAbsolutePath(), new String[]{destFile.getAbsolutePath()});
        }
      } else {
        String msg = a.a("")+file.getAbsolutePath()+a.a("");
        if (failonerror) {
          throw new BuildException(msg);
        } else {
          log(msg);
        }
      }
    }

    // scan the filesets
    for (int i = 0, size = filesets.size();
         i < size;
         i++) {
      FileSet one = (FileSet) filesets.elementAt(i);
      DirectoryScanner scanner = null;
      try {
        scanner = one.getDirectoryScanner(getProject());
      }
      catch (BuildException be)
      {
        if (!failonerror
            && be.getMessage().endsWith(a.a(""))) {
          log(a.a("") + be.getMessage());
          continue;
        } else {
          throw be;
        }
      }
      
      File fromDir = one.getDir(getProject());
      String[] files = scanner.getIncludedFiles();
      String[] dirs = scanner.getIncludedDirectories();
      scan(fromDir, destDir, files, dirs);
    }

    // actually do something
    launchCompressShell();

    log(fileCompressMap.size() + a.a("") +
                ((fileCompressMap.size() == 1) ? "" : a.a("")) + a.a(""),
                verbosity);
  }

  /**
   * Check that all required attributes have been set and nothing silly has
   * been entered.
   */
  protected void validateAttributes() throws BuildException {

    if (file == null && filesets.size() == 0) {
      throw new BuildException(a.a(""));
    }

    if (destFile != null && destDir != null) {
      throw new BuildException(a.a(""));
    }

    if (destFile == null && destDir == null) {
      throw new BuildException(a.a(""));
    }

    if ((file != null) && file.exists() && file.isDirectory()) {
      throw new BuildException(a.a(""));
    }

    if (destFile != null && filesets.size() > 0) {
      if (filesets.size() > 1) {
        throw new BuildException(a.a(""));
      }
      DirectoryScanner ds = ((FileSet)filesets.elementAt(0))
        .getDirectoryScanner(getProject());
      String[] srcFiles = ds.getIncludedFiles();
      if (srcFiles.length == 0) {
          throw new BuildException(a.a(""));
      } else if (srcFiles.length != 1) {
          throw new BuildException(a.a(""));
      } else if (file != null) {
          throw new BuildException(a.a(""));
      } else {
          file = new File(ds.getBasedir(),srcFiles[0]);
          filesets.removeElementAt(0); 
      }
    }
    
    if ( destFile != null )
    	destDir = fileUtils.getParentFile(destFile);
  }

  /**
   * Wrapper for the JavaScript shell.
   */
  private static class ContextActionShell implements ContextAction {
		File destDir = null;
		int verbosity = Project.MSG_VERBOSE; 
		boolean failonerror = true;
		Map fileMap = null;
		String copyright = null;
		boolean stripCR = false;
		boolean test = false;
		
    /** Required method for implementing <CODE>ContextAction</CODE> */
    public Object run(Context m_context) {

        compressFiles(m_context);

      // dummy return value is ignored
      return null;
    }

	  protected void logIt(String msg) {
	    System.out.println(msg);
	  }
	
	  protected void logIt(String msg, int msgLevel) {
	    if (msgLevel == Project.MSG_INFO) {
	      logIt(msg);
	    }
	  }
	  
	  protected void compressFiles(Context m_context) {
	    if ( (fileMap == null) || (fileMap.size() <=0) ) {
	      // no files to compress
	      return;
	    }
	    logIt(a.a("")+fileMap.size()+a.a("")+((fileMap.size() == 1) ? "" : a.a("")) + a.a("") + destDir.getAbsolutePath());
	    DecimalFormat df = new DecimalFormat(a.a(""));
      for (Iterator iter = fileMap.keySet().iterator() ; iter.hasNext(); ) 
      {
        String from = (String)iter.next();
        String[] to = (String[])fileMap.get(from);
        for ( int i = 0, len = to.length; i < len; i++ ) {
          String toFilename = to[i];
          if (from.equals(toFilename)) {
            logIt(a.a("")+from, this.verbosity);
          } else {
            logIt(a.a("")+from+a.a("")+toFilename, this.verbosity);
            try {
              
              File f = new File(from);
              FileInputStream fi = new FileInputStream(f);
              String s = FileUtils.readFully( new BufferedReader(new InputStreamReader(fi)) );
              
              Script script_read = loadScriptFromSource(m_context,s,from,1,null);
              String output = Compressor.compressScript(s, 1, 1, null);
              if (stripCR) {
                output = StringUtils.replace(output, "\n", "");
              }

              if (copyright != null) {
                copyright = StringUtils.replace(copyright, a.a(""), "\n");
                copyright = StringUtils.replace(copyright, a.a(""), a.a(""));
                output = copyright + "\n" + output;
              }
              
              if (test) {
                logIt(from+a.a("")+df.format(getDiffInPercent(s.length(),output.length())) + a.a(""));
              } else {
                File toFile = new File(toFilename);
                fileUtils.createNewFile(toFile, true);
                BufferedOutputStream os = null;
                BufferedWriter w = null;
                try {
                  os = new BufferedOutputStream(new FileOutputStream(toFile));
                  w = new BufferedWriter(new OutputStreamWriter(os));
                  w.write(output);
                  w.flush();
                } finally {
                  if (w!=null) w.close();
                  if (os!=null) os.close();
                }
                logIt(from+a.a("")+df.format(getDiffInPercent(f.length(),toFile.length())) + a.a(""), this.verbosity);
              }
            } catch (Exception thr) {
              if (this.failonerror) {
                throw new BuildException(thr);
              } else {
                logIt(a.a("")+thr.getMessage());
              }
            }
          }
        }
      }
	  }
	
	  /** 
	   * compile string source.
	   * @param m_context Rhino Context 
	   * @param source String for the sourcecode
	   * @param securityDomain Object
	   * @return Script
	   */
	  protected Script loadScriptFromSource( Context m_context, String source,String sourcename, int lineno,Object securityDomain ) {
	    return m_context.compileString(source,sourcename,lineno,securityDomain);
	  }

	  ContextActionShell() {
	  }
	  
	  ContextActionShell(int verbosity, boolean failonerror, Map fileMap, File destDir, String copyright, boolean stripCR, boolean test) {
	    this.verbosity=verbosity;
	    this.failonerror=failonerror;
	    this.fileMap=fileMap;
	    this.destDir = destDir;
	    this.copyright = copyright;
	    this.stripCR = stripCR;
	    this.test = test;
	  }
	private double getDiffInPercent(double val1, double val2) {
	  double diff = val1-val2;
	  double percent = (diff / val1) * 100;
	  return percent;
	}
  }

  /** Implements the 'quit' action. */
  private static class QuitActionShell implements QuitAction
  {
    public void quit(Context cx, int exitCode)
    {
        System.exit(exitCode);
    }
  }
  
}
