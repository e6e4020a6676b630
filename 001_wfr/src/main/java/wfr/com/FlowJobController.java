/*
 * Looks up, on each run, the jobs due for one system at the current date and time and executes
 * them. It opens a fresh connection and binds the system code, the date and each calendar field
 * with its precision name into a prepared query. For every returned row it builds a Job and runs
 * it on this thread through a FlowJob, which uses its own data connection. Statement, result set
 * and connection are closed at the end of each run.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.TimerTask;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Responsible to control and execute jobs.
 */
public class FlowJobController extends TimerTask {
  private static final Logger logger = Logger.getLogger(FlowJobController.class);
  private WFRSystem system;
  /**
   * Replaced by a new connection at the start of every run and closed in its finally block;
   * killAll closes whatever connection it holds.
   */
  private DBConnection db;

  /**
   * Create a new job controller for one specific system.
   *
   * @param system System which this job is attached/executed.
   */
  public FlowJobController(final WFRSystem system) {
    this.system = system;
  }

  /**
   * Executes the jobs scheduled for the current time.
   */
  @Override
  public void run() {
    try {
      this.db = this.system.db.getNewDBConnection();
    }
    catch (Exception e) {
      logger.error("", this.system.getCode(), e);
    }

    // Query selecting the jobs due at the current time.
    StringBuilder query = new StringBuilder();
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));
    query.append(a.a(""));

    // 1-based JDBC parameter index, advanced after each bind, so the binding order below must
    // match the placeholder order in the query; fourteen values are bound.
    int i = 1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      Calendar cal = Calendar.getInstance();
      Date currDate = new Date(cal.getTimeInMillis());

      try {
        stmt = this.db.getPreparedStatement(query.toString());
      }
      catch (Exception e) {
        logger.error("", this.system.getCode(), a.a(""), e);
        DBConnection.closeObject(this.db);
        DBConnection.closeObject(stmt);

        logger.info("", this.system.getCode(), a.a(""));
        this.db = this.system.db.getNewDBConnection();
        stmt = this.db.getPreparedStatement(query.toString());
      }

      stmt.setString(i++, "");
      stmt.setString(i++, this.system.getRealCode());
      stmt.setDate(i++, currDate);
      stmt.setDate(i++, currDate);
      stmt.setString(i++, FlowJobPrecision.MINUTE.name());
      stmt.setInt(i++, cal.get(Calendar.MINUTE));
      stmt.setString(i++, FlowJobPrecision.HOUR.name());
      stmt.setInt(i++, cal.get(Calendar.HOUR_OF_DAY));
      stmt.setString(i++, FlowJobPrecision.DAY.name());
      stmt.setInt(i++, cal.get(Calendar.DAY_OF_MONTH));
      stmt.setString(i++, FlowJobPrecision.MONTH.name());
      // Calendar months are 0-based, so March (2) is bound as 3.
      stmt.setInt(i++, cal.get(Calendar.MONTH) + 1);
      stmt.setString(i++, FlowJobPrecision.WEEKDAY.name());
      // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 and mapping 0 to 7 yields
      // Monday=1 through Sunday=7, so Saturday 7 gives 6 and Sunday 1 gives 7.
      int day = cal.get(Calendar.DAY_OF_WEEK) - 1;

      if (day == 0) {
        day = 7;
      }
      stmt.setInt(i++, day);

      rs = stmt.executeQuery();

      while (rs.next()) {
        long id = rs.getLong(a.a(""));
        String rule = rs.getString(a.a(""));
        String params = rs.getString(a.a(""));

        Job job = new Job();
        job.setId(id);
        job.setRuleName(rule);
        // Stored parameters are one per line; each line becomes one rule argument.
        job.setParameters(Functions.stringToList(params, "\n"));
        // Jobs run one after another, so a long-running rule delays the rest of the batch and the
        // closing of this connection.
        new FlowJob(this, job).run();
      }
    }
    catch (Exception e) {
      logger.error("", this.system.getCode(), e);
    }
    finally {
      DBConnection.close(stmt);
      DBConnection.close(rs);
      DBConnection.closeObject(this.db);
    }
  }

  /**
   * Closes all objects. Kill the job execution.
   */
  public void killAll() {
    // Any exception from closing is ignored so the call returns normally.
    try {
      if (this.db != null) {
        this.db.closeConnection();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Gets the system which this job is bound.
   *
   * @return Gets the system which this job is bound.
   */
  public WFRSystem getSystem() {
    return this.system;
  }
}
