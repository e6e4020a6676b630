/*
 * When the connection is set, loads the stored-procedure metadata into a map keyed by name,
 * splitting each procedure's parameters into input and output name lists. The procedure lookups
 * then answer from that map without further queries.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;

public class DBMSSQLMetadata extends DBMetadata implements Serializable {

   private static final long serialVersionUID = 6282880415437558374L;
   /**
    * Filled only by setConnection; before that, procedureExists is always false.
    */
   private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLProcedure>();
   private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);

   private class DBMSSQLProcedure implements Serializable {

      private static final long serialVersionUID = -6176985634673561102L;
      public List<String> OUT;
      public List<String> IN = new ArrayList<String>();

      private DBMSSQLProcedure() {
         OUT = new ArrayList<String>();
      }
   }

   @Override
   public void setConnection(DBConnection connection) {
      // Runs first so the driver-based settings are loaded before the procedure scan.
      super.setConnection(connection);

      ResultSet rs = null;
      // The outer query lists the procedures; for each one, a parameterized query fetches its
      // parameters by a long column. Any failure is logged and ends loading, keeping the
      // procedures read so far.
      try {
         try {
            rs = connection.getResultSet(a.a(""));
            while (rs.next()) {
               DBMSSQLProcedure procedure = new DBMSSQLProcedure();

               ResultSet prs = null;

               try {
                  prs = connection.getResultSetParameterized(a.a(""), rs.getLong(a.a("")));
                  while (prs.next()) {
                     // substring(1) drops the first character of each parameter name. An empty
                     // name throws and ends loading.
                     String name = prs.getString(a.a("")).substring(1);
                     // A boolean column chooses between the output and input lists.
                     if (prs.getBoolean(a.a(""))) {
                        procedure.OUT.add(name);
                     } else {
                        procedure.IN.add(name);
                     }
                  }
               } finally {
                  DBConnection.close(prs);
               }
               // A later row with the same name replaces the earlier entry.
               procedures.put(rs.getString(a.a("")), procedure);
            }
         } finally {
            DBConnection.close(rs);
         }
      } catch (Exception e) {
         logger.error("", "", e);
      }
   }

   @Override
   public List<String> procedureINFields(String procedure) {
      if (procedureExists(procedure)) {
         // Returns the stored list itself, so changes made by a caller alter the cached metadata.
         // Unknown names get an immutable empty list.
         return procedures.get(procedure).IN;
      }
      return Collections.emptyList();
   }

   @Override
   public boolean procedureExists(String procedure) {
      return procedures.containsKey(procedure);
   }

   /**
    * For a WFRResultSet, true when the cursor is on a row. For any other set, true when column 1
    * can be read. Any exception gives false.
    */
   public static boolean hasData(ResultSet rs) {
      try {
         if (rs instanceof WFRResultSet) {
            return rs.getRow() != 0;
         } else {
            rs.getObject(1);
         }
         return true;
      } catch (Exception err) {
         return false;
      }
   }

   @Override
   public String suportEmptyINSERT() {
      return a.a("");
   }

   @Override
   public List<String> procedureOUTFields(String procedureName) {
      if (procedureExists(procedureName)) {
         return procedures.get(procedureName).OUT;
      }
      return Collections.emptyList();
   }

}
