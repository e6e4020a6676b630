/*
 * Compiles generated rule sources in parallel. compile and compileAndCopy only queue work. start
 * records the queue length for progress and launches size worker threads, 10 unless a positive
 * pool size is given, and each thread takes items from the shared queue until it is empty.
 * waitDone polls the workers every 100 ms until each reports done. For each item, the system's
 * rule manager creates the source file, which is then compiled into the destination folder, with
 * an optional hashed copy of the output.
 */
package wfr.code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class CompilationPool {

  private int size = 10;
  private WFRSystem system;
  private DBConnection db;
  /**
   * Shared by callers and worker threads; being concurrent, several workers can poll it at once
   * without extra locking.
   */
  private Queue<CompileInfo> infos;
  private List<CompileJob> jobList = new ArrayList<CompileJob>();
  private static Logger logger = Logger.getLogger(CompilationPool.class);
  /**
   * Queue length when start ran, used as the denominator of progress.
   */
  private int sizeTotal;

  public CompilationPool(DBConnection db, WFRSystem system) {
    this.infos = new ConcurrentLinkedQueue<CompileInfo>();

    this.db = db;
    this.system = system;
  }

  public CompilationPool(DBConnection db, WFRSystem system, int compilePoolSize) {
    this.infos = new ConcurrentLinkedQueue<CompileInfo>();
    if (compilePoolSize > 0) {
      this.size = compilePoolSize;
    }
    this.db = db;
    this.system = system;
  }

  /**
   * Checks every worker and then sleeps 100 ms, so it returns at least one sleep after the last
   * worker finishes, or after a single sleep when no jobs were started.
   */
  public void waitDone(boolean stop) throws Exception {
    boolean allDone = false;
    while (!allDone) {
      allDone = true;
      for (int i = 0; i < jobList.size(); i++) {
        CompileJob job = jobList.get(i);
        allDone = allDone && job.isDone();
      }

      try {
        Thread.sleep(100);
      } catch (Exception ex) {
      }
    }
  }

  private class CompileInfo {

    private String hash;
    private String name;
    private String destinationFolder;
    private String xml;

    public CompileInfo(String name, String xml, String destinationFolder, String hash) {
      this.name = name;
      this.xml = xml;
      this.destinationFolder = destinationFolder;
      this.hash = hash;
    }

    public CompileInfo(String name, String xml, String destinationFolder) {
      this.name = name;
      this.xml = xml;
      this.destinationFolder = destinationFolder;
    }
  }

  private class CompileJob extends Thread {

    private boolean done = false;
    private CompileInfo info;

    public boolean isDone() {
      return this.done;
    }

    @Override
    public void run() {
      done = false;
      this.info = infos.poll();
      while (this.info != null) {
        try {
          logger.debug(system.getCode(), "", a.a("") + this.info.name);
          String classPath = system.getRuleManager().createSourceFile(db, this.info.name);
          logger.debug(system.getCode(), "", a.a("") + classPath);
          Functions.compileFile(new String[]{classPath}, this.info.name, this.info.xml, this.info.destinationFolder);

          // With a hash, the compiled output is also copied next to the destination folder under a hashed name
          if (this.info.hash != null && this.info.hash.length() > 0) {
            String dstDir = a.a("") + system.getCode().toLowerCase() + File.separator + a.a("");
            String javaClass = (new File(classPath)).getName();
            javaClass = javaClass.replace("", "").replace(a.a(""), "");

            // On the .NET platform, source and target paths add a further name part derived from
            // dstDir, and the target ends with extra fixed text after the hash.
            if (!Functions.isDotNetPlatform()) {
              Functions.copyFileTo(new File(this.info.destinationFolder + dstDir + File.separator + javaClass + a.a("")),
                      new File((new File(this.info.destinationFolder)).getParent() + a.a("") + dstDir + File.separator + javaClass + a.a("") + this.info.hash));
            } else {
              Functions.copyFileTo(new File(this.info.destinationFolder + dstDir + File.separator + dstDir.replace(a.a(""), a.a("")) + a.a("") + javaClass + a.a("")),
                      new File((new File(this.info.destinationFolder)).getParent() + a.a("") + dstDir + File.separator + dstDir.replace(a.a(""), a.a("")) + a.a("") + javaClass + a.a("") + this.info.hash + a.a("")));
            }
          }
        } catch (Exception ex) {
          logger.error(ex);
        }
        this.info = infos.poll();
      }
      this.done = true;
    }
  }

  /**
   * Fraction of items already taken from the queue: 10 queued with 4 left gives 0.6, and items
   * still compiling count as taken.
   */
  public float progress() {
    return ((float) sizeTotal - infos.size()) / (float) sizeTotal;
  }

  public void compile(String packageName, String xml, String destinationFolder) {
    CompileInfo info = new CompileInfo(packageName, xml, destinationFolder);
    infos.add(info);
  }

  public void compileAndCopy(String packageName, String destinationFolder, String hash) {
    CompileInfo info = new CompileInfo(packageName, null, destinationFolder, hash);
    infos.add(info);
  }

  /**
   * Queues an item with no xml and no hash, so no hashed copy is made.
   */
  public void compile(String packageName, String destinationFolder) {
    this.compile(packageName, null, destinationFolder);
  }

  public void start() {
    this.sizeTotal = infos.size();
    for (int i = 0; i < this.size; i++) {
      CompileJob job = new CompileJob();
      this.jobList.add(job);
      job.start();
    }
  }
}
