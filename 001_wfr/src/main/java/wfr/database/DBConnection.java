/*
 * Wraps one JDBC connection and its settings. Unpooled it opens at construction from a JNDI data
 * source or DriverManager; pooled it is borrowed from DBPool on first use and handed back when
 * work ends. The static createConnection factories fill DBConnectionProperties from the database
 * config section named by the driver and from a WFREFile's parameters, then construct the
 * connection and run initialize. Most statement and query methods first call checkOpen and then
 * checkStartTransaction, so a pooled connection is fetched on demand and a deferred transaction
 * begins before the first statement. A root connection keeps keyed subconnections whose parent
 * points back to it, and key lookups from a child are answered by the root. Transaction calls
 * cascade to the children when controlSubConnectionsTransactions is set, and DBMetadata instances
 * are shared through a static cache.
 */
package wfr.database;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import unnamed.a;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class DBConnection implements Serializable {

	private static Logger logger = Logger.getLogger(DBConnection.class);
	private boolean tempConnection;
	
	/**
	 * Replaced in create by the object passed to the constructor, which is kept by reference, so
	 * setters such as setTimeOut or setPooled change that same object.
	 */
	private DBConnectionProperties properties = new DBConnectionProperties();
	/**
	 * Auto-commit state read from the driver when a transaction starts; commitTransaction and
	 * rollbackTransaction restore it.
	 */
	protected boolean autocommit;
			
	/**
	 * Settings holder filled by the createConnection factories; cloneable so getNewDBConnection
	 * and getProperties can hand out copies without sharing the session marker.
	 */
	public static class DBConnectionProperties implements Cloneable, Serializable {
		private static final long serialVersionUID = -191559481547978787L;
		public String hostname = "";
		public String fullHostname = "";
		public String database = "";
		public String port = "";
		public String className = "";
		public String user = "";
		public String password = "";
		public String url = "";
		public String drivername = "";
		public String dataSource = "";
		public boolean caseSensitive;
		public String commitClausule = "";
		public String startTransactionClausule = "";
		public String rollbackTransactionClausule = "";
		public boolean autocommit;
		public boolean trimstr;
		/**
		 * A value of -1 tells getStatement, getPreparedStatement and the prepared getResultSet
		 * variants to skip setFetchSize and keep the driver default.
		 */
		public int fetchsize = 100;
		public int timeout;
		/**
		 * Passed to DriverManager.setLoginTimeout in create; that setting is global to the JVM,
		 * not per connection.
		 */
		public int loginTimeout = 20;
		public boolean forceLowerCase;
		public String generator = "";
		public String append4MeataData = "";
		public String modify4MeataData = "";
		public String insert4MeataData = "";
		public String addCondition4MeataData = "";
		public boolean removeOrderBy4MeataData;
		public boolean controlSubConnectionsTransactions;
		public boolean useCachedResultset4Metadata;
		public boolean pooled;
		public DBPool.DBPoolProperties poolProperties = new DBPool.DBPoolProperties();
		public boolean updateSession;
		public String schemaCommand = "";
		public boolean dbAuthentication;
		public String connectionFailMessage = "";
		public List<String> initializeCommand = new ArrayList<String>();
		public String insertBeforeParameter = "";
		public String appendAfterParameter = "";
		public String autoinc = "";
		public int maxPages;
		/**
		 * When false, startTransaction returns false without starting anything; the factories also
		 * force autocommit on when the config turns this off.
		 */
		public boolean supportTransaction = true;		
		/**
		 * Collections.emptyList is immutable, so calling add on these defaults throws; replace the
		 * list through setExceptionForeignKey or setExceptionPrimaryKey instead.
		 */
		public List<String> exceptForeignKey = Collections.emptyList();
		public List<String> exceptPrimaryKey = Collections.emptyList();		
		/**
		 * Last values passed to setSession; checkOpen and beginWork replay them on a new or
		 * reopened connection.
		 */
		public String session_sys= "";
		public String session_user= "";
		public String session_name= "";
		public String session_host= "";
		public String session_ip= "";
		/**
		 * Hash code of the JDBC connection the session was last set on; -1 means none, and
		 * setSession does nothing while the hash still matches.
		 */
		public int session_connection = -1;
		public boolean openCursorOnNewPage;
		
		/**
		 * Object.clone gives a shallow copy, so the lists and poolProperties stay shared with the
		 * original; resetting session_connection makes the copy's new connection run setSession
		 * again.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			DBConnectionProperties p = (DBConnectionProperties) super.clone();
			p.session_connection = -1;
			p.poolProperties = poolProperties;
			return p;
		}
	}
	
	/**
	 * Key that subconnection lookups treat, like a null or blank key, as meaning the root
	 * connection itself.
	 */
	public static final String MAIN_CONNECTION = "";
	
	private WFREFile wfreFile;
	private WFREFile originalWfreFile;
	protected String spname;
	private String connectionGUID = "";
	/**
	 * Taken from the lastConnectionID counter in create, so every create, including a reopen from
	 * checkOpen or reconnect, gives a new ID and GUID.
	 */
	private long connectionID = -1;
	/**
	 * Shared by every instance, keyed in create by driver name, URL and user; writes and the ID
	 * counter are guarded by synchronizing on this map.
	 */
	public static final HashMap<String, DBMetadata> metadataCache = new HashMap<String, DBMetadata>();
	
	/**
	 * Transient, so it is not serialized; beginWork borrows a fresh one for pooled instances when
	 * it is null.
	 */
	private transient Connection connection;
	private DBMetadata metadata;
	
	private String server;
	/**
	 * Filled only on the root; children send lookups up through parent instead of using their own
	 * map.
	 */
	private HashMap<String, DBConnection> subConnections;	
	private DBConnection parent;
	private String key = "";
	private WFRAccessUser accessUser;
	/**
	 * Starts at a random value from 0 to 9999 and is incremented in create under the metadataCache
	 * lock.
	 */
	private static long lastConnectionID = Math.round(Math.random()*9999);
	/**
	 * Driver-name constants compared with properties.drivername by create's edition checks and by
	 * the Oracle host handling in createConnection.
	 */
	public static final String MYSQL = "";
	public static final String ORACLE = "";
	public static final String POSTGRESQL = "";
	public static final String FIREBIRD = "";
	public static final String MSSQL = "";
	public static final String DB2 = "";
	private boolean transactionStarted;
	/**
	 * Set only when no start-transaction clause is configured; hasStartedTransaction reports just
	 * this savepoint mode.
	 */
	private Savepoint sp;
	/**
	 * Created in create only for pooled connections; beginWork(Object) and endWork(Object) use it
	 * to count users, and the pooled connection goes back when the last one leaves.
	 */
	private Map<Object, Object> poolRequesters;
	/**
	 * Set by startTransactionIfNecessary so the next checkStartTransaction opens a transaction;
	 * start, commit and rollback clear it.
	 */
	private boolean canStartTransaction;
	/**
	 * Read from the config in create; when true, each result-set method prints its SQL before
	 * running it and the elapsed milliseconds after.
	 */
	private boolean logSQL;
	private boolean useMetadataCache;
	private boolean saveMetadataCache;
	private String metadataCacheFolder = "";
	public static final String ISO8859 = "";
	private static final long serialVersionUID = 8690242470616275204L;
	/**
	 * Per-sequence last issued value for getGenID when no generator SQL is configured; static, so
	 * all connections draw from the same counters.
	 */
	private static Map<String, Integer> genValues = new HashMap<String, Integer>();
	/**
	 * First column of the session query's result, set by setSession.
	 */
	private String sessionID = "";	
	
	/**
	 * Passes false, so a pooled connection is borrowed if needed but an unpooled one is not probed
	 * with the check SQL.
	 */
	public synchronized Connection getConnection() throws Exception { 
		return getConnection(false);		
	}
	
	/**
	 * Only acts for a pooled instance with no current connection; each borrowed connection gets
	 * this instance's autocommit and, when updateSession is set, the stored session values.
	 */
	private synchronized void beginWork() throws Exception {
		if (properties.pooled && connection == null) {
	    	connection = DBPool.getConnection(properties, properties.poolProperties);		    	
	    	connection.setAutoCommit(properties.autocommit);
	    	if (properties.updateSession) {
	    		setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
			}
	    }
	}

	/**
	 * Only records the requester, and entries are compared with equals, so registering the same
	 * object twice leaves one entry and one endWork(Object) call removes it; the connection itself
	 * is still borrowed lazily.
	 */
	public synchronized void beginWork(Object requester) {
		if (poolRequesters != null) {
			poolRequesters.put(requester, requester);
		}
	}

	/**
	 * With checkOpen true an unpooled connection is probed and reopened if dead; either way a
	 * pending deferred transaction starts before the connection is returned.
	 */
	public synchronized Connection getConnection(boolean checkOpen) throws Exception {
		if (checkOpen) {
			checkOpen();
		} else {
			beginWork();
		}
		checkStartTransaction();
		return connection;
	}

	/**
	 * Pooled connections are only borrowed here. Unpooled ones run metadata.checkSQL as a probe
	 * when it is non-empty, and any failure reopens the connection through create and replays the
	 * stored session.
	 */
	public void checkOpen() throws Exception {
		beginWork();
		if (!properties.pooled) {
			try {
				String checkSQL = metadata.checkSQL();
				if (checkSQL != null && checkSQL.length() > 0) {
					Statement st = null;
					ResultSet rs = null;
					try {
						st = connection.createStatement();
						rs = st.executeQuery(checkSQL);
					} finally {
						close(rs);
						close(st);
					}
				}
			} catch (Exception e) {
				// The connection is no longer valid: open it again and restore the session
				try {
					// Cleared so that create's DriverManager branch, which only runs while
					// connection is null, opens a new one.
					connection = null;
					create(properties);
					// The properties object still holds the old connection's hash in
					// session_connection, so the new connection's different hash lets setSession
					// run again.
					setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
				} catch (Exception e1) {
					logger.error(e1);
					throw new Exception(Resources.getThreadResources().getString(ExceptionMessage.ERROR_CONNECTION_REFUSED, e1.getMessage()));
				}
			}
		}
	}

	public void executeQuery(String sql) throws Exception {
		executeQuery(sql, true);
	}
	
	/**
	 * Uses execute, so any statement is accepted, not just queries. When commit is true it commits
	 * after success; on failure it rolls back only if it was asked to commit and autocommit is
	 * off, and then rethrows the original error.
	 */
	public synchronized void executeQuery(String sql, boolean commit) throws Exception {
		checkOpen();
		checkStartTransaction();
		Statement statement = connection.createStatement();
		
		try {
			statement.execute(sql);
			if (commit) {
				commit();
			}
		} catch (Exception e) {
			try {
				if (commit && !properties.autocommit) {
					connection.rollback();
				}
			} catch (Exception e1) {}
			throw e;
		} finally {
			close(statement);
		}
	}

	/**
	 * Opens the connection at once unless properties.pooled is set, in which case the first
	 * statement method borrows one.
	 */
	public DBConnection(DBConnectionProperties connectionProperties) throws Exception {
		create(connectionProperties);
	}

	/**
	 * Closes each result set's owning statement before the set itself, so a statement made by
	 * getStatement is released too; null arrays, null entries and errors are skipped.
	 */
	public static void close(ResultSet... resultSet) {
		if (resultSet != null) {
			for (ResultSet rs : resultSet) {
				try {
					if (rs != null) {
						if (rs.getStatement() != null) {
							close(rs.getStatement());
						}
						rs.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Null arrays and entries are skipped and close errors are swallowed, so the method never
	 * throws.
	 */
	public static void close(Statement... statement) {
		if (statement != null) {
			for (Statement stat : statement) {
				try {
					if (stat != null) {
						stat.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Dispatches on runtime type; objects that are not a ResultSet, Statement or DBConnection are
	 * ignored, and errors from closing a DBConnection are swallowed.
	 */
	public static void closeObject(Object... ojbs) {
		if (ojbs != null) {
			for (Object ojb : ojbs) {
				try {
					if (ojb instanceof ResultSet) {
						close((ResultSet) ojb);
					} else if (ojb instanceof Statement) {
						close((Statement) ojb);
					} else if (ojb instanceof DBConnection) {
						((DBConnection) ojb).closeConnection();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same as close(Statement...) but synchronized on this connection, so it waits for any running
	 * synchronized query method on the same instance.
	 */
	public synchronized void syncClose(Statement... statement) {
		if (statement != null) {
			for (Statement stat : statement) {
				try {
					if (stat != null) {
						stat.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Synchronized counterpart of close(ResultSet...), also closing the owning statement first.
	 */
	public synchronized void syncClose(ResultSet... resultSet) {
		if (resultSet != null) {
			for (ResultSet rs : resultSet) {
				try {
					if (rs != null) {
						if (rs.getStatement() != null) {
							syncClose(rs.getStatement());
						}
						rs.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void setMetaData(DBMetadata metadata) {
		this.metadata = metadata;
	}
	
	public void setInsert4MeataData(String insert4MeataData) {
		properties.insert4MeataData = insert4MeataData;
	}

	public String getInsert4MeataData() {
		return properties.insert4MeataData;
	}

	public boolean isOpenCursorOnNewPage() {
		return properties.openCursorOnNewPage;
	}
	
	public void setExceptionPrimaryKey(List<String> value) {
		properties.exceptPrimaryKey = value;
	}

	public void setTimeOut(int timeout) {
		properties.timeout = timeout;
	}

	/**
	 * Registers an already built connection under the key, closing any previous holder of that key
	 * and ignoring errors from that close. The child gets this instance as parent, a cache folder
	 * named by MD5AsString of the key under this folder, and this instance's cache flags.
	 */
	public DBConnection createSubconnection(String connectionKey, DBConnection con) throws Exception {
		if (subConnections == null) {
			subConnections = new HashMap<String, DBConnection>();
		}

		if (subConnections.containsKey(connectionKey)) {
			try {
				subConnections.get(connectionKey).closeConnection();
			} catch (Exception e) {
			}
		}

		con.setKey(connectionKey);
		con.setParent(this);
		con.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(connectionKey));
		con.setUseMetadataCache(useMetadataCache);
		con.setSaveMetadataCache(saveMetadataCache);
		subConnections.put(connectionKey, con);
		return con;
	}

	public WFREFile getWfreFile() {
		return wfreFile;
	}

	/**
	 * The clone keeps this connection's settings but resets the session marker. Null Boolean or
	 * pool arguments keep the current values, while user, password and dbAuthentication are always
	 * replaced. An unpooled result opens its own new JDBC connection in the constructor.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password, boolean dbAuthentication) throws Exception {
		DBConnectionProperties p = (DBConnectionProperties) properties.clone();
		if (pooled != null) {
			p.pooled = pooled;
		}
		if (poolProperties != null) {
			p.poolProperties = poolProperties;
		}
		if (updateSession != null) {
			p.updateSession = updateSession;
		}
		p.user = user;
		p.password = password;
		p.dbAuthentication = dbAuthentication;
		return new DBConnection(p);
	}
	
	public void setExceptionForeignKey(List<String> value) {
		properties.exceptForeignKey = value;
	}

	/**
	 * Forward-only and read-only; the caller owns the statement and must close it, for instance
	 * through close(ResultSet...) on its result.
	 */
	public synchronized Statement getStatement() throws Exception {
		checkOpen();
		checkStartTransaction();
		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (properties.fetchsize != -1) {
			statement.setFetchSize(properties.fetchsize);
		}
		return statement;
	}

	public DBConnection getParent() {
		return parent;
	}

	public String getDriverName() {
		return properties.drivername;
	}

	public boolean hasGeneratorSupport() {
		return getGenerator().length() > 0;
	}

	public boolean isTempConnection() {
		return tempConnection;
	}

	public void setTempConnection(boolean value) {
		tempConnection = value;
	}

	/**
	 * A maxRows of -1 is passed to CachedResultSet, as in the maxRows overload when given -1; the
	 * page limit and the cursor-per-page flag come from the properties.
	 */
	public synchronized CachedResultSet getResultSet2(String sql) throws Exception {
		checkOpen();
		checkStartTransaction();
		CachedResultSet rs = new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);		
		long t = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf(a.a(""), sql);
		}
		rs.open();
		if (logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - t);
		}
		return rs;
	}

    /**
     * Same flow as getResultSet2(String) but hands the PreparedSQL's bound values to
     * CachedResultSet.
     */
    public synchronized CachedResultSet getResultSet2(PreparedSQL preparedSQL) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet rs = new CachedResultSet(preparedSQL.getSQL(), preparedSQL.getValues(), this, properties.fetchsize, properties.timeout, -1);
        rs.setMaxPages(properties.maxPages);
        rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        long t = System.currentTimeMillis();
        if (logSQL) {
            System.out.printf(a.a(""), preparedSQL.getSQL());
        }
        rs.open();
        if (logSQL) {
            System.out.printf(a.a(""), System.currentTimeMillis() - t);
        }
        return rs;
    }
    
	/**
	 * Null pool, pool settings and session flags keep the DBConnectionProperties defaults, so the
	 * connection is unpooled.
	 */
	public static DBConnection createConnection(WFREFile wfrefile) throws Exception {
		return createConnection(wfrefile, null, null, null);
	}

	/**
	 * When sequenceName matches a particular marker, it runs a query built from fieldName and
	 * tableName and returns its first int plus one, giving 1 for no row or any error. Without a
	 * generator SQL, it keeps an in-memory counter per sequence. Otherwise it substitutes the
	 * sequence name into the generator SQL and returns its first column.
	 */
	public synchronized Object getGenID(String sequenceName, String fieldName, String tableName) {
		ResultSet rs = null;
		if (sequenceName.equals(a.a(""))) {
			try {
				checkOpen();
				checkStartTransaction();
				rs = getResultSet(a.a("") + fieldName + a.a("") + tableName);
				if (rs.next()) {
					return rs.getInt(1) + 1;
				}
				return 1;
			} catch (Exception e) {
				return 1;
			} finally {
				close(rs);
			}
		} else {
			sequenceName = sequenceName.replaceAll(a.a(""), "");
		}

		try {
			checkOpen();
			checkStartTransaction();
			int newValue = 1;
			if (getGenerator().trim().length() == 0) {
				// Method-level synchronization only covers this instance, so the static map is
				// locked itself. Example: the first call for a sequence reads 41 from the database
				// and stores 42; the next call returns 43 without a query.
				synchronized (genValues) {
					if (!genValues.containsKey(sequenceName)) {
						try {
							rs = getResultSet(a.a("") + fieldName + a.a("") + tableName);
							if (rs.next()) {
								newValue = rs.getInt(1) + 1;
							}
						} finally {
							close(rs);
						}
					} else {
						newValue = genValues.get(sequenceName) + 1;
						genValues.remove(sequenceName);
					}
					genValues.put(sequenceName, newValue);
				}
			} else {
				String sql = getGenerator();
				sql = sql.replaceAll(a.a(""), sequenceName);
				if (isMicrosoftSQLServerDriver()) {
					PreparedStatement ps = null;
					try {
						ps = connection.prepareStatement(sql);
						ps.execute();
						// For the SQL Server driver the value is read from the result that follows
						// the first one, and only if that result is a result set.
						if (ps.getMoreResults()) {
							rs = ps.getResultSet();
							if (rs.next()) {
								newValue = rs.getInt(1);
							}
						}
					} finally {
						close(rs);
						close(ps);
					}
				} else {
					try {
						rs = getResultSet2(sql);
						if (rs.next()) {
							newValue = rs.getInt(1);
						}
					} finally {
						close(rs);
					}
				}
			}
			return newValue;
		} catch (Exception e) {
			logger.error("", "", e);
			return "";
		}
	}

	/**
	 * For pooled instances the connection is returned only when the last registered requester
	 * leaves. Example: A and B call beginWork(Object); endWork(A) keeps the connection, and
	 * endWork(B) closes it. Unpooled instances reach endWork(), which does nothing for them.
	 */
	public synchronized void endWork(Object requester) {
		if (poolRequesters != null) {
			poolRequesters.remove(requester);
	    	if (poolRequesters.isEmpty()) {
				endWork();
			}
	    } else {
	    	endWork();
	    }
	}

	/**
	 * Storing the value in properties also makes later borrowed pooled connections use it, and
	 * commit reads it there.
	 */
	public void setAutoCommit(boolean value) throws Exception {
		properties.autocommit = value;
		if (connection != null) {
			connection.setAutoCommit(value);
		}
	}
	
	/**
	 * Null or blank values are ignored so configured defaults are not wiped; setAppend4MetaData
	 * and setGenerator follow the same rule.
	 */
	public void setModify4MetaData(String value) {
		if (value != null && value.trim().length() > 0) {
			properties.modify4MeataData = value;
		}
	}

	public String getModify4MetaData() {
		return properties.modify4MeataData;
	}

	/**
	 * Only the root's access user is used; children always ask their parent.
	 */
	public WFRAccessUser getAccessUser() {
		if (parent != null) {
			return parent.getAccessUser();
		}
		return accessUser;
	}

	/**
	 * Goes through getConnection, so a pooled instance borrows a connection before probing; any
	 * Throwable, including a missing check SQL, counts as disconnected.
	 */
	private boolean isConnected() {
		Statement stmt = null;
		try {
			stmt = getConnection().createStatement();
			stmt.execute(metadata.checkSQL());
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			close(stmt);
		}
	}

	public String getAppend4MetaData() {
		return properties.append4MeataData;
	}

	public void setAutoinc(String autoinc) {
		properties.autoinc = autoinc;
	}

	/**
	 * Normally create has already set metadata; this lazy load builds the class name from the
	 * driver name and binds it to this connection.
	 */
	public DBMetadata getMetaData() throws Exception {
		if (metadata == null) {
			metadata = (DBMetadata) Class.forName(a.a("") + getDriverName() + a.a("")).newInstance();
			metadata.setConnection(this);
		}
		return metadata;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public HashMap<String, DBConnection> getSubConnections() {
		if (subConnections == null) {
			subConnections = new HashMap<String, DBConnection>();
		}
		return subConnections;
	}

	/**
	 * Returns one entry per subconnection, joined by a separator, and saves a copy of each child's
	 * original WFREFile beside it. The folder is joined to the key without adding a separator, so
	 * it must already end with one.
	 */
	public String saveSubConnections(String folder) throws Exception {
		String result = "";
		for (String conKey : getSubConnections().keySet()) {
			if (result.length() != 0) {
				result = result + a.a("");
			}
			result = result + conKey + "" + folder + conKey + a.a("");
			getSubconnection(conKey).getOriginalWfreFile().saveOtherCopy(new File(folder + conKey + a.a("")));
		}
		return result;
	}

	public void setWfreFile(WFREFile value) {
		wfreFile = value;
	}

	private void setOriginalWfreFile(WFREFile value) {
		originalWfreFile = value;
	}

	public boolean useMetadataCache() {
		return useMetadataCache;
	}

	public void setAccessUser(WFRAccessUser value) {
		accessUser = value;
	}

	/**
	 * Cascades to subconnections first, even when this connection does not support transactions.
	 * In clause mode the configured clause runs once and later calls return false until commit or
	 * rollback. Otherwise a savepoint is created. It returns true only when this call started the
	 * transaction; a failing clause restores autocommit, logs the error and returns false.
	 */
	public synchronized boolean startTransaction() throws Exception {
		beginWork();
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			for (DBConnection con : subConnections.values()) {
				con.startTransaction();
			}
		}
		if (!properties.supportTransaction) {
			return false;
		}
		// Cleared before getConnection below, whose checkStartTransaction would otherwise call
		// back into this method.
		canStartTransaction = false;
		if (properties.startTransactionClausule.length() > 0) {
			if (!transactionStarted) {
				Statement st = connection.createStatement();
				try {
					logger.info( "", "", a.a("") );
					// Saved before forcing auto-commit off; setAutoCommit(false) also sets
					// properties.autocommit, so commit() goes on to commit instead of returning
					// false.
					autocommit = getConnection().getAutoCommit();
					setAutoCommit(false);
					try {
						if (!properties.startTransactionClausule.equals(a.a(""))) {
							st.execute(properties.startTransactionClausule);
						}
						transactionStarted = true;
						return true;
					} catch (Exception e) {
						setAutoCommit(autocommit);
						logger.error(e);
					}
				} finally {
					close(st);
				}
			} else {
				return false;
			}
		} else {
			if (sp == null) {
				autocommit = getConnection().getAutoCommit();
				setAutoCommit(false);
				// Name is 'S' followed by a random number from 0 to 9999, for example S4821.
				sp = getConnection().setSavepoint('S' + String.valueOf(Math.round(Math.random() * 9999)));
				spname = sp.getSavepointName();
				transactionStarted = true;
				logger.info( "", "", a.a("") + spname);
				return true;
			}
		}
		return false;
	}

	/**
	 * Defers the start: the next statement method on this connection, or on each cascaded child,
	 * calls startTransaction through checkStartTransaction.
	 */
	public synchronized void startTransactionIfNecessary() throws Exception {
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			for (DBConnection con : subConnections.values()) {
				con.startTransactionIfNecessary();
			}
		}
		canStartTransaction = true;
	}

	/**
	 * Results of the children are ANDed with this one. A configured rollback clause runs only if a
	 * transaction was started; in savepoint mode it rolls back to the savepoint and forgets it;
	 * otherwise it rolls back the whole connection. Errors are logged and make the result false
	 * instead of throwing.
	 */
	public synchronized boolean rollbackTransaction() throws Exception {
		boolean success = true;
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			for (DBConnection con : subConnections.values()) {
				success &= con.rollbackTransaction();
			}
		}
		canStartTransaction = false;
		if (properties.rollbackTransactionClausule.length() > 0) {
			if (transactionStarted) {
				Statement st = connection.createStatement();
				try {
					logger.info( "", "", a.a("") + properties.rollbackTransactionClausule);
					st.execute(properties.rollbackTransactionClausule);
				} catch (Exception e) {
					success = false;
					logger.error(e);
				} finally {
					close(st);
				}
			}
		} else if (sp != null) {
			logger.info( "", "", a.a("") + spname);
			try {
				getConnection(false).rollback(sp);
			} catch (Exception e) {
				success = false;
				logger.error(e);
			}
			sp = null;
			spname = null;
		} else {
			logger.info( "", "", a.a(""));
			try {
				getConnection(false).rollback();
			} catch (Exception e) {
				success = false;
				logger.error(e);
			}
		}
		// Auto-commit is restored only when this connection started the transaction, so a plain
		// rollback keeps the current mode.
		if (transactionStarted) {
			setAutoCommit(autocommit);
		}
		transactionStarted = false;
		return success;
	}

	/**
	 * Opens a connection from inline properties with the default fetch size, prints the first
	 * column of every row of one query, then closes.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(a.a(""));
		DBConnectionProperties p = new DBConnectionProperties();
		p.className = "";
		p.url = "";
		p.drivername = "";
		p.fetchsize = -1;
		p.autocommit = false;
		DBConnection db = new DBConnection(p);
		ResultSet rs = db.getResultSet(a.a(""));
		while (rs.next()) {
			System.out.println(rs.getString(1));
		}
		rs.close();
		db.closeConnection();
	}
	
	/**
	 * Closes the children recursively before emptying the map, detaches from the parent, and rolls
	 * back work not yet committed when auto-commit is off. Afterwards it closes an unpooled
	 * connection or hands back a pooled one through endWork, whatever requesters are still
	 * registered.
	 */
	public synchronized void closeConnection() throws Exception {
		if (subConnections != null) {
			for (DBConnection c : subConnections.values()) {
				c.closeConnection();
			}
			subConnections.clear();
		}
		parent = null;
		try {
			if (!properties.autocommit && connection != null) {
				try {
					connection.rollback();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			if (!properties.pooled) {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} else {
				endWork();
			}
			return;
		} catch (Throwable e) {
			if (!properties.pooled) {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} else {
				endWork();
			}
			throw e;
		}
		if (!properties.pooled) {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} else {
			endWork();
		}
	}
	
	/**
	 * Forward-only, read-only prepared statement; the caller binds parameters and closes it.
	 */
	public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
		checkOpen();
		checkStartTransaction();
		PreparedStatement pst = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (properties.fetchsize != -1) {
			pst.setFetchSize(properties.fetchsize);
		}
		return pst;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void controlSubConnectionsTransactions(boolean value) {
		properties.controlSubConnectionsTransactions = value;
	}

	public synchronized ResultSet getResultSet4Metadata(String sql) throws Exception {
		return getResultSet4Metadata(sql, true);
	}

	/**
	 * The cache file name is MD5AsString of the SQL with newlines and one pattern removed, taken
	 * before modifySQL runs. An existing file is read back as an XMLResultSet without touching the
	 * database when useMetadataCache is on. Otherwise the modified SQL runs through the cached or
	 * plain path, and the result is saved when saveMetadataCache is on.
	 */
	public synchronized ResultSet getResultSet4Metadata(String sql, boolean cacheEnabled) throws Exception {
		File cacheFile = null;
		if (cacheEnabled) {
			String filename = sql.replaceAll("\n", "").replaceAll(a.a(""), "").trim();
			String filepath = getMetadataCacheFolder() + File.separatorChar + Functions.MD5AsString(filename) + a.a("");
			cacheFile = new File(filepath);
		}
		// cacheEnabled is tested first because cacheFile stays null when caching is off.
		if (cacheEnabled && useMetadataCache && cacheFile.exists()) {
			return new XMLResultSet(cacheFile);
		}
		
		sql = WFRData.modifySQL(sql, this);
		ResultSet rs = null;
		if (useCachedResultset4Metadata()) {
			rs = getResultSet2(new PreparedSQL(sql));
		} else {
			rs = getResultSet(new PreparedSQL(sql));
		}
		
		if (cacheEnabled && saveMetadataCache) {
			saveResultSetForMetadata(rs, cacheFile);
		}
		
		return rs;
	}

	/**
	 * Creates the cache folder if needed, then writes a charset header and the XStream form of an
	 * XMLResultSet built from rs into a memory buffer, and saves that buffer's bytes to the file.
	 */
	public synchronized void saveResultSetForMetadata(ResultSet rs, File file) throws Exception {
		new File(getMetadataCacheFolder()).mkdirs();
		XStream xstream = new XStream();
		xstream.alias(a.a(""), XMLResultSetMetaData.class);
		xstream.alias(a.a(""), HashMap.class);
		ByteArrayOutputStream out = null;
		Writer writer = null;
		try {
			out = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(out, Settings.CHARSET);
			writer.write(a.a("") + Settings.CHARSET + a.a(""));
			xstream.toXML(new XMLResultSet(rs), writer);
			Functions.saveBytesToFile(out.toByteArray(), file);
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Called by each statement method so a transaction requested with startTransactionIfNecessary
	 * begins right before the first statement.
	 */
	private void checkStartTransaction() throws Exception {
		if (canStartTransaction) {
			startTransaction();
		}
	}
	
	/**
	 * The statement from getStatement is left open and tied to the cursor, so closing the result
	 * with close(ResultSet...) releases both; with trimstr set, the cursor is wrapped in
	 * TrimResultSet.
	 */
	public synchronized ResultSet getResultSet(String sql) throws Exception {
    	checkOpen();
    	checkStartTransaction();
		Statement st = getStatement();
		ResultSet cursor = null;
	    long t = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf(a.a(""), sql);
		}
	    cursor = st.executeQuery(sql);
	    if (logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - t);
		}
		if (properties.trimstr) {
			cursor = new wfr.database.TrimResultSet(cursor);
		}
		return cursor;
	}

	/**
	 * Assigns a new ID and GUID, adopts the given properties and applies the edition checks before
	 * loading the driver class. Pooled instances open nothing yet; unpooled ones try the JNDI data
	 * source and then DriverManager. It then shares a metadata instance and runs initialize.
	 */
	private void create(DBConnectionProperties p) throws Exception {
		synchronized (metadataCache)  {
			lastConnectionID++;
			this.connectionID = lastConnectionID;
			this.connectionGUID = new RandomGUID().toString();
		}
		metadataCacheFolder = Functions.classFolder() + File.separatorChar + a.a("");
		properties = p;
		// Professional edition rejects the FIREBIRD and DB2 drivers; standard edition accepts only
		// POSTGRESQL, MYSQL and MSSQL.
		if (WFRSystem.isProfessionalType() && (p.drivername.equals(DBConnection.FIREBIRD) || p.drivername.equals(DBConnection.DB2))) {
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, p.drivername, "");
		}
		if (WFRSystem.isStandardType() && !p.drivername.equals(DBConnection.POSTGRESQL) && !p.drivername.equals(DBConnection.MYSQL) && !p.drivername.equals(DBConnection.MSSQL)) {
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, p.drivername, "");
		}
		Class.forName(properties.className);
		DriverManager.setLoginTimeout(properties.loginTimeout);
		if (p.pooled) {
			poolRequesters = new HashMap<Object, Object>();
			// Written into the given properties object, so every connection built from it,
			// including later clones, keeps a cursor per page.
			p.openCursorOnNewPage = true;
		} else {
			if (p.dataSource != null && p.dataSource.length() > 0) {
				DataSource ds = getDataSource(p.dataSource);
				if (ds != null) {
					connection = ds.getConnection();
				}
			}
			if (connection == null) {
				try {
					connection = DriverManager.getConnection(p.url, p.user, p.password);
				} catch (Exception e) {
					// A configured failure message replaces the driver's exception and becomes
					// WFRUserNotLogged when database authentication is in use; without a message
					// the driver's own exception is rethrown.
					if (p.connectionFailMessage != null && p.connectionFailMessage.length() > 0) {
						Exception e1 = new Exception(p.connectionFailMessage);
						if (p.dbAuthentication) {
							throw new WFRUserNotLogged(e1);
						} else {
							throw e1;
						}
					} else {
						throw e;
					}
				}
				try {
					connection.setAutoCommit(p.autocommit);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		logSQL = Functions.stringToBoolean(WFRConfig.config().get( a.a(""), a.a("")));
		// Skipped on reopen from checkOpen or reconnect, because metadata is already set then.
		if (metadata == null) {
			String key = getDriverName() + a.a("") + p.url + a.a("") + p.user;
			metadata = metadataCache.get(key);
			if (metadata == null) {
				try {
					// Class name is built from the driver name; if that class cannot be loaded,
					// the generic metadata is used instead.
					metadata = (DBMetadata) Class.forName(a.a("") + getDriverName() + a.a("")).newInstance();
				} catch (Exception e) {
					metadata = new DBGenericMetadata();
				}
				metadata.setConnection(this);
				// The cached metadata is shared by every connection with the same driver, URL and
				// user, so it is detached from this connection right after setup.
				metadata.releaseConnection();
				synchronized (metadataCache)  {
					metadataCache.put(key, metadata);
				}
			}
		}
		initialize();
	}

	/**
	 * Replaces the connection behind an existing key only, always working on the root. This
	 * instance must have an open JDBC connection, so a pooled one that has not borrowed yet
	 * throws. Unlike createSubconnection, the old entry is not closed and the new one gets no key
	 * or parent here.
	 */
	public void setSubconnection(String key, Object obj) throws Exception {
		if (connection != null && obj instanceof DBConnection) {
			DBConnection value = DBConnection.class.cast(obj);
			
			if (parent != null) {
				parent.setSubconnection(key, value);
				return;
			}
	
			if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(DBConnection.MAIN_CONNECTION)) {
				throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
			} else if (subConnections != null && subConnections.containsKey(key)) {
				subConnections.put(key, value);
			} else {
				throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, key);
			}

		} else {
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION);
		}
	}

	/**
	 * The session command is built by concatenating the upper-cased user, name, host, ip and sys
	 * into SQL, and executeQuery commits it. Errors are logged and swallowed, leaving
	 * session_connection unchanged, so the next call tries again.
	 */
	public void setSession(String sys, String user, String name, String host, String ip) throws Exception {
		if (properties.session_connection != connection.hashCode()) {
			ResultSet rs = null;
			try {
				executeQuery(a.a("") + user.toUpperCase() + a.a("") + name + a.a("") + host + a.a("") + ip + a.a("") + sys + a.a(""));
				rs = getResultSet( a.a("") );
				if (rs.next()) {
					sessionID = rs.getString(1);
				}
				properties.session_connection = connection.hashCode();
				properties.session_sys = sys;
				properties.session_user = user;
				properties.session_name = name;
				properties.session_host = host;
				properties.session_ip = ip;
			} catch (Exception e) {
				logger.error(user, sys, e);
			} finally {
				close(rs);
			}
		}
	}

	public void setSaveMetadataCache(boolean value) {
		saveMetadataCache = value;
	}

	/**
	 * Asks the driver for generated keys only when the metadata supports auto-increment and no
	 * autoinc query is configured. Parameters are bound from WFRFormData or a List and logged when
	 * any were written. It returns the first column of the first key row, or null when there is no
	 * primary key, no auto-increment support or no row.
	 */
	public synchronized Object execInsertStatement(String sql, String table, String primarykey, Object values, StringBuffer logParams) throws Exception {
		checkOpen();
		checkStartTransaction();
		PreparedStatement pst = null;
	    try {
		    if (getMetaData().hasAutoincSuport() && getAutoinc().length() == 0) {
		    	pst = getConnection().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		    } else {
		    	pst = getConnection().prepareStatement(sql);
		    }
		    if (values != null) {
		    	if (values instanceof WFRFormData) {
					((WFRFormData) values).setParams(pst, logParams);
		    	} else {
		    		Functions.setParams(pst, (List) values, logParams);
		    	}
			}
		    if (logParams != null && logParams.toString().trim().length() > 0) {
		    	logger.info( "", "", a.a(""), logParams.toString());
		    }
		    pst.executeUpdate();

		    if (getMetaData().hasAutoincSuport() && primarykey != null) {
		    	ResultSet autoIncKeys = null;
		    	try {
			    	if (getAutoinc().length() > 0) {
			    		String autoincSQL = getAutoinc();
			    		// The configured autoinc query gets the table and primary-key names
			    		// substituted before it runs.
			    		autoincSQL = autoincSQL.replaceAll(a.a(""), table);
						autoincSQL = autoincSQL.replaceAll(a.a(""), primarykey);
			    		autoIncKeys = getResultSet(autoincSQL);
			    	} else {
			    		autoIncKeys = pst.getGeneratedKeys();
			    	}
			    	if (autoIncKeys.next()) {
			    			if (primarykey != null) {
								return autoIncKeys.getObject(1);
			    			}
			    		}
		    		} finally {
		    			close(autoIncKeys);
		    		}
		        }
		    return null;
	    } finally {
	    	close(pst);
	    }
	}
	
	public String getSchemaCommand() {
		return properties.schemaCommand;
	}

	/**
	 * Children are committed first and their results ANDed in. Commit happens only when this
	 * connection started a transaction; afterwards the savepoint is forgotten and the saved
	 * auto-commit mode is restored.
	 */
	public synchronized boolean commitTransaction() throws Exception {
		boolean success = true;
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			for (DBConnection con : subConnections.values()) {
				success &= con.commitTransaction();
			}
		}
		canStartTransaction = false;
		if (transactionStarted) {
			if (sp != null) {
				logger.info( "", "", a.a("") + spname);
			} else {
				logger.info( "", "", a.a("") );
			}
			success &= commit();
			sp = null;
			spname = null;
			setAutoCommit(autocommit);
			transactionStarted = false;
		}
		return success;
	}

    /**
     * The statement is closed only on failure; after success the caller still owns it.
     */
    public synchronized void execStatement(PreparedStatement pst) throws Exception {
        checkOpen();
        checkStartTransaction();
        try {
            pst.execute();
        } catch (Exception e) {
            close(pst);
            throw e;
        }
    }

    public synchronized CachedResultSet getResultSet2(String sql, int maxRows) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet rs = new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, maxRows);
        rs.setMaxPages(properties.maxPages);
        rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);        
        long t = System.currentTimeMillis();
        if (logSQL) {
            System.out.printf(a.a(""), sql);
        }
        rs.open();
        if (logSQL) {
            System.out.printf(a.a(""), System.currentTimeMillis() - t);
        }
        return rs;
    }
    
	public void setAppend4MetaData(String value) {
		if (value != null && value.trim().length() > 0) {
			properties.append4MeataData = value;
		}
	}

	/**
	 * Always answered by the root; a null or blank key, or the main key, always exists.
	 */
	public boolean existsSubconnection(String key) throws Exception {
		if (parent != null) {
			return parent.existsSubconnection(key);
		}
		if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(DBConnection.MAIN_CONNECTION)) {
			return true;
		} else {
			return subConnections != null && subConnections.containsKey(key);
		}
	}

	public boolean getSupportTransaction() {
		return properties.supportTransaction;
	}

	public void setMaxPages(int maxPages) {
		properties.maxPages = maxPages;
	}

	public int getMaxPages() {
		return properties.maxPages;
	}

	public boolean isPooled() {
		return properties.pooled;
	}

	/**
	 * Unknown keys throw from getSubconnection; null, blank or the main key give this root's own
	 * connection.
	 */
	public Connection getConnection(String connectionKey) throws Exception {
		DBConnection con = getSubconnection(connectionKey);
		return con.getConnection();
	}

	public void setGenerator(String value) {
		if (value != null && value.trim().length() > 0) {
			properties.generator = value.trim();
		}
	}

	public String getServer() {
		return server;
	}

	public List<String> getExceptionPrimaryKey() {
		return properties.exceptPrimaryKey;
	}

	/**
	 * Checks ten numbered properties, 1 through 10. Each named subconnection comes from a file in
	 * the system's settings folder when that file exists, and otherwise from the text of another
	 * numbered property. A failure is logged and the loop continues with the next number.
	 */
	public void createSubconnections(WFRSystem systemVO) throws Exception {
		for (int x = 1; x <= 10; x++) {
			ComponentProperty property = ComponentProperty.getByDescription(a.a("") + x + a.a(""));
			if (property != null && systemVO.getProperty(property).length() > 0) {
				String conKey = systemVO.getProperty(ComponentProperty.getByDescription(a.a("") + x + a.a("")));
				WFREFile subWfre;
				File file = new File(WFRConfig.configDir() + a.a("") + systemVO.getFolderSettingsCode() + a.a(""), conKey + a.a(""));
				if (file.exists()) {
					logger.info( "", systemVO.getCode(), a.a("") + file.getAbsoluteFile());
					subWfre = new WFREFile(file);
				} else {
					String sql = systemVO.getProperty(ComponentProperty.getByDescription(a.a("") + x + a.a("")));
					StringBuilder sb = new StringBuilder(sql);
					subWfre = new WFREFile(sb);
					subWfre.setName(conKey);
				}
				try {
					createSubconnection(conKey, subWfre);
				} catch (Exception e) {
					logger.error( "", systemVO.getCode(), e);
				}
			}
		}
	}

	/**
	 * Picks its test from the text of rs.toString(). For matching names that are not WFRResultSet
	 * it reads column 1, and success means a row is current; in every other case getRow() != 0
	 * decides. Any exception means false.
	 */
	public static boolean resultSetHasData(ResultSet rs) {
		String rsClassName = rs.toString();
		try {
			if (rsClassName.contains(a.a("")) || rsClassName.contains(a.a("")) || rsClassName.contains(a.a(""))) {
				if (rs instanceof WFRResultSet) {
					return rs.getRow() != 0;
				} else {
					rs.getObject(1);
					return true;
				}
			} else {
				return rs.getRow() != 0;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public String getMetadataCacheFolder() {
		return metadataCacheFolder;
	}

	/**
	 * Uses beginWork, not checkOpen, so an unpooled connection is not probed first. The result is
	 * the query's first int plus one, or 1 when there is no row; an SQL NULL reads as 0 through
	 * getInt and also gives 1, while a value of 41 gives 42.
	 */
	public synchronized int getSelectMax(String table, String column) throws Exception {
		beginWork();
		checkStartTransaction();
		int value = 1;
		ResultSet rs = null;
		try {
			rs = getResultSet(a.a("") + table + a.a("") + column);
			if (rs.next()) {
				value = rs.getInt(1) + 1;
			}
		} finally {
			close(rs);
		}
		return value;
	}

	/**
	 * Loads metadata first so the static check can run; any failure yields false.
	 */
	public boolean hasData(ResultSet rs) {
		try {
			getMetaData();
			return DBMetadata.hasData(rs);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Acts only while a pooled connection is held: children release theirs first, then this one is
	 * closed and cleared so beginWork borrows again. Unpooled instances are untouched.
	 */
	private synchronized void endWork() {
		if (properties.pooled && connection != null) {
			if (subConnections != null) {
				for (DBConnection subCon : subConnections.values()) {
					subCon.endWork();
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
				connection = null;
			}
		}
	}

	/**
	 * False in clause mode even while a transaction is open, because only savepoint mode sets sp.
	 */
	public boolean hasStartedTransaction() {
		return sp != null;
	}

	public boolean useCachedResultset4Metadata() {
		return properties.useCachedResultset4Metadata;
	}

	public void setInitializeCommand(List<String> value) {
		properties.initializeCommand = value;
	}

	/**
	 * Returns false without doing anything when auto-commit is on. Otherwise it runs the
	 * configured commit clause or JDBC commit, logging and rethrowing any failure.
	 */
	public synchronized boolean commit() throws SQLException {
		if (!properties.autocommit) {
			if (properties.commitClausule.length() > 0) {
				Statement st = connection.createStatement();
				try {
					st.execute(properties.commitClausule);
					return true;
				} catch (Exception e) {
					logger.error(e);
					throw e;
				} finally {
					close(st);
				}
			} else {
				try {
					connection.commit();
					return true;
				} catch (Exception e) {
					logger.error(e);
					throw e;
				}
			}			
		}
		return false;
	}

	public String getAutoinc() {
		return properties.autoinc;
	}

	/**
	 * Runs the schema command and then each non-blank initialize command through executeQuery,
	 * each committed on its own. It runs at the end of create and again when a factory calls it
	 * after setting the schema command, so the initialize commands are executed twice for
	 * factory-built connections.
	 */
	public void initialize() throws Exception {
		if (getSchemaCommand().length() > 0) {
			executeQuery(getSchemaCommand());
		}
		for (int x = 0; x < getInitializeCommand().size(); x++) {
			String sql = getInitializeCommand().get(x);
			if (sql != null && sql.trim().length() > 0) {
				executeQuery(sql);
			}
		}
	}

	/**
	 * Compares the JDBC connection's canonical class name with a fixed name; false while no
	 * connection is held, for example before a pooled one is borrowed.
	 */
	public boolean isMicrosoftSQLServerDriver() {
		if (connection == null) {
			return false;
		}
		return a.a("").equals(connection.getClass().getCanonicalName());
	}

	public void setMetadataCacheFolder(String value) {
		metadataCacheFolder = value;
	}

	public void setParent(DBConnection value) {
		parent = value;
	}

	/**
	 * For the SQL Server driver the statement is executed and moved past its first result before
	 * executeQuery runs; on any failure the statement is closed before rethrowing.
	 */
	public synchronized ResultSet execQueryStatement(PreparedStatement pst) throws Exception {
		checkOpen();
		checkStartTransaction();
		try {
			if (isMicrosoftSQLServerDriver()) {
				pst.execute();
				pst.getMoreResults();
			}
			return pst.executeQuery();
		} catch (Exception e) {
			close(pst);
			throw e;
		}
	}

	public void setSchemaCommand(String schemaCommand) {
		properties.schemaCommand = schemaCommand;
	}

	public List<String> getInitializeCommand() {
		return properties.initializeCommand;
	}

	/**
	 * Tries two JNDI environment contexts in turn and falls back to a lookup on the initial
	 * context; only that last lookup's failure reaches the caller.
	 */
	public static DataSource getDataSource(String value) throws Exception {
		InitialContext ctx = new InitialContext();
		Context envCtx = null;
		try {
			envCtx = (Context) ctx.lookup(a.a(""));
			return (DataSource) envCtx.lookup(value);
		} catch (Exception e) {
			try {
				envCtx = (Context) ctx.lookup(a.a(""));
				return (DataSource) envCtx.lookup(value);
			} catch (Exception e1) {
				return (DataSource) ctx.lookup(value);
			}
		}
	}

	public List<String> getExceptionForeignKey() {
		return properties.exceptForeignKey;
	}

	public WFREFile getOriginalWfreFile() {
		return originalWfreFile;
	}

	public DBConnection getDBConnection(String value) throws Exception {
		return getSubconnection(value);
	}
	
	/**
	 * Always resolved on the root: a null or blank key, or the main key, gives the root itself;
	 * other keys must be registered or ERROR_UNDEFINED_CONNECTION_KEY is thrown.
	 */
	public DBConnection getSubconnection(String subconnenctionKey) throws Exception {
		if (parent != null) {
			return parent.getSubconnection(subconnenctionKey);
		}
		if (subconnenctionKey == null || subconnenctionKey.trim().length() == 0 || subconnenctionKey.trim().equalsIgnoreCase(DBConnection.MAIN_CONNECTION)) {
			return this;
		} else {
			if (subConnections != null && subConnections.containsKey(subconnenctionKey)) {
				return subConnections.get(subconnenctionKey);
			} else {
				throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, subconnenctionKey);
			}
		}
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getConnectionGUID() {
		return connectionGUID;
	}

	public void setOpenCursorOnNewPage(boolean value) {
		properties.openCursorOnNewPage = value;
	}

	/**
	 * Same as the six-argument form with dbAuthentication false.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateUserEnvironment, String user, String password) throws Exception {
		return getNewDBConnection(pooled, poolProperties, updateUserEnvironment, user, password, false);
	}
	
	/**
	 * Reuses this connection's user and password.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		return getNewDBConnection(pooled, poolProperties, updateSession, properties.user, properties.password);
	}

	/**
	 * Copies this connection's settings and credentials unchanged.
	 */
	public DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(null, null, null);
	}

	/**
	 * Returns a copy with session_connection reset; the pool settings and lists inside are still
	 * shared with this connection.
	 */
	public DBConnectionProperties getProperties() {
		try {
			return (DBConnectionProperties) properties.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * Copies the varargs into a list and runs them as a prepared query through
	 * getResultSet(String, List).
	 */
	public synchronized ResultSet getResultSetParameterized(String sql, Object... params) throws Exception {
		List<Object> paramsList = new ArrayList<Object>(params.length);
		for (Object obj : params) {
			paramsList.add(obj);
		}
		return getResultSet(sql, paramsList);
	}

	public synchronized ResultSet getResultSetParameterized2(String sql, Object... params) throws Exception {
		List<Object> paramsList = new ArrayList<Object>(params.length);
		for (Object obj : params) {
			paramsList.add(obj);
		}
		return getResultSet2(sql, paramsList);
	}

	public long getConnectionID() {
		return connectionID;
	}

	/**
	 * Same as getResultSet(String) but caps the rows; by JDBC rules a maxRows of 0 means no limit.
	 */
	public synchronized ResultSet getResultSet(String sql, int maxRows) throws Exception {
    	checkOpen();
    	checkStartTransaction();
		Statement st = getStatement();
		st.setMaxRows(maxRows);
		ResultSet rs = null;
		ResultSet cursor = null;
	    long t = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf(a.a(""), sql);
		}
		cursor = st.executeQuery(sql);
	    if (logSQL) {
			System.out.printf(a.a(""), System.currentTimeMillis() - t);
		}
		if (properties.trimstr) {
			rs = new wfr.database.TrimResultSet(cursor);
		} else {
			rs = cursor;
		}
		return rs;
	}

	/**
	 * Always runs on the root. If the root is down, only the root is reconnected and reported.
	 * Otherwise each dead subconnection is reconnected and reported under its key, so an empty map
	 * means every probe passed.
	 */
	public Map<String, Boolean> checkAllConnection() {
		if (parent != null) {
			return parent.checkAllConnection();
		}
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();

		if (!isConnected()) {
			result.put( "", reconnect());
		} else {
			if (subConnections != null) {
				for (String key : subConnections.keySet()) {
					if (!subConnections.get(key).isConnected()) {
						result.put(key, subConnections.get(key).reconnect());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Detaches the subconnections and parent so closeConnection does not close the children or cut
	 * this node off, and puts both back in finally. A new connection is created even if closing
	 * failed, and the result tells whether create succeeded.
	 */
	private boolean reconnect() {
		HashMap<String, DBConnection> subs = subConnections;
		DBConnection p = parent;
		subConnections = null;
		try {
			closeConnection();
		} catch (Throwable e) {
			try {
				connection = null;
				create(properties);
				return true;
			} catch (Throwable e1) {
			}
			return false;
		} finally {
			subConnections = subs;
			parent = p;
		}
		try {
			connection = null;
			create(properties);
			return true;
		} catch (Throwable e1) {
		}
		return false;
	}

	public boolean getAutoCommit() {
		return properties.autocommit;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the input when its DB type is not the one this conversion handles. Otherwise a clone
	 * gets its DB type from a named predefined config entry, which must exist, or from the first
	 * config group whose value equals the connection string, with the ADO flag set. Errors are
	 * logged and the original is returned.
	 */
	public static WFREFile convert(WFREFile wfre) {
		try {
			if (!wfre.getDBType().equals(a.a(""))) {
				return wfre;
			}
			WFREFile newWfre = (WFREFile) wfre.clone();
			Map<String, String> values = Functions.stringToMap(wfre.getParameter(a.a("")), a.a(""), "");
			if (values.containsKey(a.a(""))) {
				List<String> confs = WFRConfig.database().getGroupsNames();
				String connectionString = values.get(a.a(""));
				// Está usando uma configuração pré-definida
				if (connectionString.startsWith(a.a(""))) {
					String key = wfre.getParameter(a.a(""));
					if (!WFRConfig.database().exists(key)) {
						throw new WFRException(ExceptionMessage.ERROR_DATABASE_PARAMETER_NOT_FOUND, a.a(""), key);
					}
					newWfre.setDBType(key);
					newWfre.setADO(true);
				} else {
					for (String conf : confs) {
						String value = WFRConfig.database().get(conf, a.a(""));
						if (value.length() > 0) {
							if (connectionString.equals(value)) {
								newWfre.setDBType(conf);
								newWfre.setADO(true);
								return newWfre;
							}
						}
					}
				}
			}
			return newWfre;
		} catch (Exception e) {
			logger.error(e);
		}
		return wfre;
	}

    /**
     * Unlike getResultSet(String), the cursor is never wrapped in TrimResultSet; on failure the
     * prepared statement is closed before rethrowing.
     */
    public synchronized ResultSet getResultSet(PreparedSQL preparedSQL) throws Exception {
        checkOpen();
        checkStartTransaction();
        ResultSet cursor = null;
        PreparedStatement pst = null;
        try {
            pst = connection.prepareStatement(preparedSQL.getSQL(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (properties.fetchsize != -1) {
                pst.setFetchSize(properties.fetchsize);
            }
            Functions.setParams(pst, preparedSQL.getValues());            
            long t = System.currentTimeMillis();
            if (logSQL) {
                System.out.printf(a.a(""), preparedSQL.getSQL());
            }
            cursor = pst.executeQuery();
            if (logSQL) {
                System.out.printf(a.a(""), System.currentTimeMillis() - t);
            }
        } catch (Exception e) {
        	close(pst);
            throw e;
        }        
        return cursor;
    }
    
	/**
	 * Binds the list with Functions.setParams; like the PreparedSQL variant it skips the trim
	 * wrapper, and the caller closes the cursor.
	 */
	public synchronized ResultSet getResultSet(String query, List<Object> values) throws Exception {
		checkOpen();
		checkStartTransaction();
		ResultSet cursor = null;
		PreparedStatement pst = null;

		try {
			pst = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (properties.fetchsize != -1) {
				pst.setFetchSize(properties.fetchsize);
			}
			Functions.setParams(pst, values);			
			long t = System.currentTimeMillis();
			if (logSQL) {
				System.out.printf(a.a(""), query);
			}
			cursor = pst.executeQuery();
			if (logSQL) {
				System.out.printf(a.a(""), System.currentTimeMillis() - t);
			}
		} catch (Exception e) {
			close(pst);
			throw e;
		}

		return cursor;
	}
	
    /**
     * Paged cached variant of the parameterized query; a maxRows of -1 is passed to
     * CachedResultSet, as in getResultSet2(String).
     */
    public synchronized CachedResultSet getResultSet2(String query, List<Object> values) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet rs = new CachedResultSet(query, values, this, properties.fetchsize, properties.timeout, -1);
        rs.setMaxPages(properties.maxPages);
        rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);        
        long t = System.currentTimeMillis();
        if (logSQL) {
            System.out.printf(a.a(""), query);
        }
        rs.open();
        if (logSQL) {
            System.out.printf(a.a(""), System.currentTimeMillis() - t);
        }
        return rs;
    }
    
	public void setPooled(boolean value) {
		properties.pooled = value;
	}

	/**
	 * rs must be a CachedResultSet, or the cast throws; the new result is opened before the old
	 * one is closed, so a failed refresh leaves the old one untouched.
	 */
	public synchronized CachedResultSet refreshResultSet(ResultSet rs) throws Exception {
    	checkOpen();
    	checkStartTransaction();
		CachedResultSet cachedRS = new CachedResultSet(((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams(), this, properties.fetchsize, properties.timeout, -1);
		cachedRS.setMaxPages(properties.maxPages);
		cachedRS.setOpenCursorOnNewPage(properties.openCursorOnNewPage);		
		cachedRS.open();
		close(rs);
	    return cachedRS;
	}

	/**
	 * Builds the child from the WFREFile with this connection's pooled and session flags. Its pool
	 * settings are a copy whose id is this pool's id followed by the WFREFile name, for example
	 * main plus sales gives mainsales, so each child draws from its own pool.
	 */
	public DBConnection createSubconnection(String connectionKey, WFREFile wfre) throws Exception {
		if (subConnections == null) {
			subConnections = new HashMap<String, DBConnection>();
		}

		if (subConnections.containsKey(connectionKey)) {
			try {
				subConnections.get(connectionKey).closeConnection();
			} catch (Exception e) {
			}
		}
		
		DBPool.DBPoolProperties poolProperties = (DBPool.DBPoolProperties) properties.poolProperties.clone();
		poolProperties.id = properties.poolProperties.id + wfre.getName();
		DBConnection con;
		con = createConnection(wfre, properties.pooled, poolProperties, properties.updateSession);
		con.setKey(connectionKey);
		con.setParent(this);
		con.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(connectionKey));
		con.setUseMetadataCache(useMetadataCache);
		con.setSaveMetadataCache(saveMetadataCache);
		subConnections.put(connectionKey, con);
		return con;
	}

	public void setSupportTransaction(boolean supportTransaction) {
		properties.supportTransaction = supportTransaction;
	}

	/**
	 * Fills the driver's URL template from the config with database, hostname and port, applies
	 * two regex clean-ups, and copies every other setting from the driver's config section. When
	 * the config sets supportTransaction to false, auto-commit is forced on.
	 */
	public static DBConnection createConnection(String drivername, String hostname, String database, String user, String password, String port) throws Exception {
		DBConnectionProperties p = new DBConnectionProperties();
		p.fullHostname = hostname;
		Config dbConf = WFRConfig.database();
		String url = dbConf.get(drivername, a.a(""));
		if (dbConf.get(drivername, a.a("")).length() > 0) {
			url = Functions.replaceParam(url, dbConf.get(drivername, a.a("")), database);
		}
		if (dbConf.get(drivername, a.a("")).length() > 0) {
			url = Functions.replaceParam(url, dbConf.get(drivername, a.a("")), hostname);
		}
		url = Functions.replaceParam(url, a.a(""), port);
		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(sb, matcher.group(1));
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}

		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""));
			Matcher matcher = pattern.matcher(url);
			url = matcher.replaceAll("");
		}
		p.hostname = hostname;
		p.database = database;
		p.drivername = drivername;
		p.className = dbConf.get(drivername, a.a(""));
		p.url = url;
		p.user = user;
		p.password = password;
		p.autocommit = dbConf.getBoolean(drivername, a.a(""));
		p.commitClausule = dbConf.get(drivername, a.a("")).trim();
		p.startTransactionClausule = dbConf.get(drivername, a.a("")).trim();
		p.rollbackTransactionClausule = dbConf.get(drivername, a.a("")).trim();
		p.trimstr = dbConf.getBoolean(drivername, a.a(""));
		p.fetchsize = dbConf.getInt(drivername, a.a(""));
		p.caseSensitive = dbConf.getBoolean(drivername, a.a(""));
		p.forceLowerCase = dbConf.getBoolean(drivername, a.a(""));
		p.generator = dbConf.get(drivername, a.a(""));
		p.append4MeataData = dbConf.get(drivername, a.a(""));
		p.modify4MeataData = dbConf.get(drivername, a.a(""));
		p.insert4MeataData = dbConf.get(drivername, a.a(""));
		p.addCondition4MeataData = dbConf.get(drivername, a.a(""));
		p.removeOrderBy4MeataData = Functions.stringToBoolean(dbConf.get(drivername, a.a("")));
		p.useCachedResultset4Metadata = Functions.stringToBoolean(dbConf.get(drivername, a.a("")));
		p.connectionFailMessage = dbConf.get(drivername, a.a(""));
		p.timeout = dbConf.getInt(drivername, a.a(""));
		p.exceptForeignKey = dbConf.getList(drivername, a.a(""));
		p.exceptPrimaryKey = dbConf.getList(drivername, a.a(""));
		p.autoinc = dbConf.get(drivername, a.a(""));
		p.initializeCommand = dbConf.getList(drivername, a.a(""));
		p.insertBeforeParameter = dbConf.get(drivername, a.a(""));
		p.appendAfterParameter = dbConf.get(drivername, a.a(""));
		if (dbConf.get(drivername, a.a("")).trim().length() > 0) {
			p.supportTransaction = dbConf.getBoolean(drivername, a.a(""));
			if (!p.supportTransaction) {
				p.autocommit = true;
			}
		}
		DBConnection con = new DBConnection(p);
		String server = hostname;
		if (hostname != null && server.indexOf("") != -1) {
			server = server.substring(0, server.indexOf(""));
		}
		con.setServer(server);
		con.initialize();
		return con;
	}

	/**
	 * Converts the WFREFile, fills the driver's URL template from its parameters and copies the
	 * driver's config settings. Null pool or session arguments keep the defaults. The schema
	 * command is completed from a configured parameter, and both WFREFiles are kept so
	 * saveSubConnections can write the original.
	 */
	public static DBConnection createConnection(WFREFile wfre, Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		WFREFile originalWFRE = wfre;
		wfre = convert(wfre);
		DBConnectionProperties p = new DBConnectionProperties();
		String drivername = wfre.getDBType();
		Config dbConf = WFRConfig.database();
		String url = dbConf.get(drivername, a.a(""));
		String hostname = wfre.getParameter(dbConf.get(drivername, a.a("")));
		p.fullHostname = hostname;
		// Cuts the host parameter at its separator and fills the host placeholder of the URL
		if (drivername.equals(DBConnection.ORACLE) && hostname.indexOf(a.a("")) != -1) {
			hostname = hostname.substring(0, hostname.indexOf(a.a("")));
			hostname = hostname.replaceAll(a.a(""), a.a(""));
			Pattern pat = Pattern.compile(a.a("") + dbConf.get(drivername, a.a("")) + a.a(""), Pattern.CASE_INSENSITIVE);
			Matcher mat = pat.matcher(url);
			String m = null;
			if (mat.find()) {
				m = mat.group(2);
			}

			if (hostname == null || hostname.trim().length() == 0) {
				if (m != null) {
					hostname = m;
				} else {
					hostname = "";
				}
			}
			url = mat.replaceAll(hostname);
		}

		// Each parameter replaces every match of its placeholder pattern in the URL; when the
		// value is blank, the default captured in group 2 of the first match is used, or an empty
		// string if none is found.
		for (Object key : wfre.getKeys()) {
			String name = (String) key;
			String value = wfre.getParameter(name);
			value = value.replaceAll(a.a(""), a.a(""));
			Pattern pat = Pattern.compile(a.a("") + name + a.a(""), Pattern.CASE_INSENSITIVE);
			Matcher mat = pat.matcher(url);
			String m = null;
			if (mat.find()) {
				m = mat.group(2);
			}

			if (value == null || value.trim().length() == 0) {
				if (m != null) {
					value = m;
				} else {
					value = "";
				}
			}
			// Matcher.replaceAll treats $ and backslash in the replacement specially, so parameter
			// values containing them change the result.
			url = mat.replaceAll(value);
		}
		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(sb, matcher.group(1));
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}

		if (url.indexOf(a.a("")) != -1) {
			Pattern pattern = Pattern.compile(a.a(""));
			Matcher matcher = pattern.matcher(url);
			url = matcher.replaceAll("");
		}
		p.hostname = hostname;
		p.database = wfre.getParameter(dbConf.get(drivername, a.a("")));
		p.port = wfre.getParameter(a.a(""));
		p.drivername = drivername;
		p.className = dbConf.get(drivername, a.a(""));
		p.url = url;
		p.dataSource = wfre.getParameter(a.a(""));
		p.user = wfre.getParameter(dbConf.get(drivername, a.a("")));
		p.password = wfre.getParameter(dbConf.get(drivername, a.a("")));
		p.autocommit = dbConf.getBoolean(drivername, a.a(""));
		p.commitClausule = dbConf.get(drivername, a.a("")).trim();
		p.startTransactionClausule = dbConf.get(drivername, a.a("")).trim();
		p.rollbackTransactionClausule = dbConf.get(drivername, a.a("")).trim();
		p.caseSensitive = dbConf.getBoolean(drivername, a.a(""));
		p.forceLowerCase = dbConf.getBoolean(drivername, a.a(""));
		p.trimstr = dbConf.getBoolean(drivername, a.a(""));
		p.fetchsize = dbConf.getInt(drivername, a.a(""));
		p.generator = dbConf.get(drivername, a.a(""));
		p.append4MeataData = dbConf.get(drivername, a.a(""));
		p.modify4MeataData = dbConf.get(drivername, a.a(""));
		p.insert4MeataData = dbConf.get(drivername, a.a(""));
		p.addCondition4MeataData = dbConf.get(drivername, a.a(""));
		p.removeOrderBy4MeataData = Functions.stringToBoolean(dbConf.get(drivername, a.a("")));
		p.useCachedResultset4Metadata = Functions.stringToBoolean(dbConf.get(drivername, a.a("")));
		p.connectionFailMessage = dbConf.get(drivername, a.a(""));
		p.timeout = dbConf.getInt(drivername, a.a(""));
		p.exceptForeignKey = dbConf.getList(drivername, a.a(""));
		p.exceptPrimaryKey = dbConf.getList(drivername, a.a(""));
		p.autoinc = dbConf.get(drivername, a.a(""));
		p.initializeCommand = dbConf.getList(drivername, a.a(""));
		p.insertBeforeParameter = dbConf.get(drivername, a.a(""));
		p.appendAfterParameter = dbConf.get(drivername, a.a(""));
		if (dbConf.get(drivername, a.a("")).trim().length() > 0) {
			p.supportTransaction = dbConf.getBoolean(drivername, a.a(""));
			if (!p.supportTransaction) {
				p.autocommit = true;
			}
		}
		if (pooled != null) {
			p.pooled = pooled;
		}
		if (poolProperties != null) {
			p.poolProperties = poolProperties;
		}
		if (updateSession != null) {
			p.updateSession = updateSession;
		}
		
		DBConnection con = new DBConnection(p);
		con.setWfreFile(wfre);
		con.setOriginalWfreFile(originalWFRE);
		String schemaCommand = dbConf.get(drivername, a.a(""));
		String schemaParam = dbConf.get(drivername, a.a(""));
		// Without a schema parameter, or with a blank value for it, the schema command is left
		// unset and only a debug message is logged.
		if (schemaCommand.trim().length() > 0) {
			if (schemaParam.trim().length() > 0) {
				String value = wfre.getParameter(schemaParam);
				if (value != null && value.trim().length() != 0) {
					schemaCommand = Functions.replaceParam(schemaCommand, a.a("") , wfre.getParameter(schemaParam));
					con.setSchemaCommand(schemaCommand);
				} else {
					logger.debug("", "", a.a("") + schemaParam + a.a("") );	
				}
			} else {
				logger.debug("", "", a.a(""));
			}
		}
		String server = hostname;
		if (hostname != null && server.indexOf("") != -1) {
			server = server.substring(0, server.indexOf(""));
		}
		con.setServer(server);
		con.initialize();
		return con;
	}

	public String getGenerator() {
		return properties.generator;
	}

	public void setUseMetadataCache(boolean useMetadataCache) {
	    this.useMetadataCache = useMetadataCache;
	}

}
