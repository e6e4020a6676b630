/*
 * Keeps one DataSource per pool id in a static map shared by all callers. getConnection looks up
 * or creates the entry under a lock on the class. It prefers the named data source from
 * DBConnection.getDataSource and otherwise builds a commons-dbcp BasicDataSource from the
 * connection and pool properties. close removes an entry, closing it first only when it is a
 * BasicDataSource.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DBPool {

   /**
    * These values are used only when a BasicDataSource is created; later calls with the same id
    * reuse the existing pool and ignore them.
    */
   public static class DBPoolProperties implements Cloneable, Serializable {
      public String id = null;

      private static final long serialVersionUID = 3107698939852004359L;
      public int initialSize = -1;
      public int minIdle = 20;
      public int maxIdle = -1;
      public int maxActive = -1;
      public int maxWait = -1;

      @Override
      protected Object clone() throws CloneNotSupportedException {
         return super.clone();
      }
   }

   public static HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();

   public static synchronized void close(String id) {
      try {
         DataSource ds = dataSources.get(id);
         if (ds instanceof BasicDataSource) {
            ((BasicDataSource) ds).close();
         }
      } catch (Exception err) {
         // Falhas ao fechar são ignoradas
      } finally {
         // The entry is removed even when closing throws or the id is unknown.
         dataSources.remove(id);
      }
   }

   public static Connection getConnection(DBConnection.DBConnectionProperties properties, DBPoolProperties poolProperties) throws Exception {
      if (poolProperties.id == null) {
         // The default id joins url, user and password, so each distinct triple gets its own pool;
         // a null part throws here. The id is written back, so close(poolProperties) later finds
         // the same entry.
         poolProperties.id = properties.url.concat(properties.user).concat(properties.password);
      }
      DataSource ds = null;
      // Locking makes the check-and-create step atomic, so two threads cannot build two pools for
      // one id. The connection itself is taken outside the lock.
      synchronized (DBPool.class) {
         if (dataSources.containsKey(poolProperties.id)) {
            ds = dataSources.get(poolProperties.id);
         } else {
            if (properties.dataSource != null && properties.dataSource.length() > 0) {
               ds = DBConnection.getDataSource(properties.dataSource);
            }
            // Also reached when the named data source lookup returns null.
            if (ds == null) {
               BasicDataSource bds = new BasicDataSource();
               bds.setUsername(properties.user);
               bds.setPassword(properties.password);
               bds.setUrl(properties.url);
               bds.setInitialSize(poolProperties.initialSize);
               bds.setMinIdle(poolProperties.minIdle);
               bds.setMaxActive(poolProperties.maxActive);
               bds.setMaxWait(poolProperties.maxWait);
               bds.setMaxIdle(poolProperties.maxIdle);
               ds = bds;
            }
            dataSources.put(poolProperties.id, ds);
         }
      }
      return ds.getConnection();
   }

   public static void close(DBPoolProperties properties) {
      DBPool.close(properties.id);
   }
}
