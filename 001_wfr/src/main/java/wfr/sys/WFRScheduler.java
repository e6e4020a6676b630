/*
 * Deletes files in the generated-reports directory once they are older than a configured age,
 * running on a daemon timer at a fixed rate. The constructor schedules an inner task that calls
 * execute after each interval.
 */
package wfr.sys;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.WFRConfig;

/**
 * Periodically deletes expired generated reports
 */
public class WFRScheduler {
    
    private Timer tmr = new Timer(true);
    private WFRSchedulerTask task = new WFRSchedulerTask(this);
    
    /**
     * Deletes generated report files older than the configured expiration
     * @throws Exception
     */
    private void execute() throws Exception {
        File [] files = new File(WFRConfig.reportsGeneratedDir() + a.a("")).listFiles();
        if(files != null && files.length > 0) {
            // A non-positive expiration falls back to 600000 ms; with that value, a file last
            // modified 700000 ms ago is deleted.
            int reportExpirationLength = WFRConfig.config().getInt(a.a(""), a.a(""));
            if(reportExpirationLength <= 0) {
         reportExpirationLength = 600000;  
           }                
           for(File f : files) {
               // A failure on one file is printed and does not stop the loop over the rest.
               try {
                   if((System.currentTimeMillis() - f.lastModified())  > reportExpirationLength) {
                       f.delete();
                   }
               } catch(Exception e) {
                   e.printStackTrace();
               }
           }
        }
    }
        
    /**
     * The first cleaning runs one interval after construction.
     */
    public WFRScheduler(long reportCleanningInterval) {
        tmr.scheduleAtFixedRate(task,reportCleanningInterval,reportCleanningInterval);
    }
    
    /** 
     * Timer task that runs the scheduler's cleaning
     */
    private class WFRSchedulerTask extends TimerTask {
        
        private WFRScheduler scheduler;
        
        public WFRSchedulerTask(WFRScheduler s) {
            this.scheduler = s;
        }
        
        @Override
        public void run() {
            // Exceptions are swallowed so that the timer keeps running.
            try {
                this.scheduler.execute();
            } catch(Exception e) {}
        }
    }
}
