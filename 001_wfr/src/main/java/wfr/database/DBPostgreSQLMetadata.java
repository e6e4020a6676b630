/*
 * PostgreSQL variant of DBMetadata. It has a fixed concatenation operator and check command, no
 * stored-procedure support, and a prepareStringParam that always applies its replacement whatever
 * the escapeBars setting.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBPostgreSQLMetadata extends DBMetadata {
   
   private static final long serialVersionUID = -2490503864826283257L;

   @Override   
   public List<String> procedureINFields(String name) {
      return Collections.emptyList();
   }

   @Override   
   public String prepareStringParam(String str){
      // A null str throws NullPointerException.
      return str.replaceAll(a.a(""), a.a(""));
   }

   @Override
   public String checkSQL() {
      return a.a("");
   }

   @Override
   public List<String> procedureOUTFields(String name) {
      return Collections.emptyList();
   }

   @Override
   public String concatOperator() {
      return a.a("");
   }

   @Override
   public boolean procedureExists(String name) {
      return false;
   }
   
}
