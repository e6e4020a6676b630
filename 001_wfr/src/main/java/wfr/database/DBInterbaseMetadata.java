/*
 * Interbase variant of DBMetadata. It reports no stored procedures, returns empty parameter lists,
 * and returns fixed strings for the check command and the concatenation operator instead of the
 * configured ones.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBInterbaseMetadata extends DBMetadata {
   
   private static final long serialVersionUID = 1869093060767097996L;


   @Override   
   public List<String> procedureINFields(String name) {
      return Collections.emptyList();
   }

   @Override   
   public String checkSQL() {
      return a.a(""); 
   }

   @Override   
   public boolean procedureExists(String name) {
      return false;
   }

   @Override   
   public List<String> procedureOUTFields(String name) {
      return Collections.emptyList();
   }

   @Override   
   public String concatOperator(){
      return a.a("");
   }
   
}
