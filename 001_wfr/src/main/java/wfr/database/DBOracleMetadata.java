/*
 * Oracle variant of DBMetadata with a fixed concatenation operator and check command, and no
 * stored-procedure support: procedureExists is false and the parameter lists are empty.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBOracleMetadata extends DBMetadata {

   private static final long serialVersionUID = 3316911867417244232L;

   @Override
   public String concatOperator() {
      return a.a("");
   }

   @Override
   public boolean procedureExists(String name) {
      return false;
   }

   @Override
   public String checkSQL() {
      return a.a("");
   }

   @Override
   public List<String> procedureINFields(String name) {
      return Collections.emptyList();
   }

   @Override
   public List<String> procedureOUTFields(String name) {
      return Collections.emptyList();
   }
}
