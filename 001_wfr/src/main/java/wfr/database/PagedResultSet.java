/*
 * Pages through the rows of one prepared SQL query while implementing JDBC ResultSet, so callers
 * read page by page through next() and nextPage(). openResultSet prepares a forward-only,
 * read-only statement from SQL and params, may arm a timer that cancels it after timeout
 * milliseconds, executes it and skips the rows of earlier pages. next() counts delivered rows in
 * inc, stops once size is reached, and passes over rows that canShow rejects against the map from
 * ignoreInserted. nextPage() advances offset, enforces maxPages and, when openCursorOnNewPage is
 * set, re-runs the query at the new page. Statement and cursor are transient, so readObject
 * re-opens the saved page after deserialization; the remaining members forward to the current rs.
 */
package wfr.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

public class PagedResultSet implements ResultSet, Serializable{

	/**
	 * Like every member that forwards to rs, this needs an open cursor: rs is null before open(),
	 * after close(), and after next() ends a page while openCursorOnNewPage is set.
	 */
	public void updateByte(String columnLabel, byte x) throws SQLException {
		rs.updateByte(columnLabel, x);
	}


	public void updateByte(int columnIndex, byte x) throws SQLException {
		rs.updateByte(columnIndex, x);
	}

	/**
	 * Query text, prepared again on every call to openResultSet.
	 */
	private String SQL;
	/**
	 * Set by close() and by next() when the cursor runs out of rows; once set, nextPage() returns
	 * false.
	 */
	private boolean end;
	/**
	 * Bind values handed to Functions.setParams; openResultSet replaces null with an empty list.
	 */
	private List<?> params;

	/**
	 * Number of rows next() has returned from the current page; openResultSet and nextPage reset
	 * it to 0.
	 */
	private int inc;
	/**
	 * Zero-based page index: nextPage increments it, openResultSet skips offset*size rows for it,
	 * and it survives serialization so readObject can re-open the same page.
	 */
	private int offset;
	/**
	 * Page length, also used as the statement fetch size; -1 skips both setFetchSize and the row
	 * skip in openResultSet.
	 */
	private int size;
	/**
	 * Page limit checked by nextPage; 0 or below means no limit.
	 */
	public int maxPages = 0;

	/**
	 * Not serialized; rebuilt by openResultSet.
	 */
	private transient PreparedStatement st;

	/**
	 * Cursor that all forwarding members use; it is null whenever st has been closed by close() or
	 * by next().
	 */
	private transient ResultSet rs;



	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		
	}


	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}


	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		
	}

	/**
	 * Column label to value map; a row whose listed columns all match these values is passed over
	 * by next().
	 */
	private Map<String, Object> inserted;

	/**
	 * Only the first non-null map is kept; later calls leave the stored filter unchanged while one
	 * is set.
	 */
	public void ignoreInserted(Map<String, Object> inserted){
		if (this.inserted == null){
			this.inserted = inserted;
		}
	}

	/**
	 * Adopts a result set that has already been executed instead of running SQL; st, inc and
	 * offset are left unchanged.
	 */
	public void open(ResultSet rs) throws SQLException{
		this.rs = rs;
	}



	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}


	public boolean relative(int rows) throws SQLException {
		return rs.relative(rows);
	}


	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}


	public void updateShort(int columnIndex, short x) throws SQLException {
		rs.updateShort(columnIndex, x);
	}


	public void updateDate(int columnIndex, Date x) throws SQLException {
		rs.updateDate(columnIndex, x);
	}


	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		
	}

	/**
	 * Passed to setMaxRows unless -1. Skipped rows count toward it: maxrows 100, size 30, page 3
	 * skips 90 rows, so only 10 remain for that page.
	 */
	private int maxrows;
	/**
	 * Source of the JDBC connection each time openResultSet prepares the statement.
	 */
	private DBConnection con;
	/**
	 * When true, next() closes st and rs as soon as a page ends and nextPage() runs the query
	 * again for the new page; when false, the next page continues on the same cursor.
	 */
	public boolean openCursorOnNewPage = false;


	/**
	 * Setting end makes later nextPage() calls return false, and nulling rs makes next() return
	 * false.
	 */
	public void close() throws SQLException {
		end = true;
		DBConnection.close(st);
		DBConnection.close(rs);
		st = null;
		rs = null;
	}


	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		
	}


	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}


	/**
	 * Runs the query positioned at page 0 whatever offset holds.
	 */
	public void open() throws SQLException {
		openResultSet(0);
	}


	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}


	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}


	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnLabel, map);
	}


	public boolean last() throws SQLException {
		return rs.last();
	}


	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	/**
	 * Used only by the timeout task to log failures from cancel.
	 */
	private static Logger logger = Logger.getLogger(PagedResultSet.class);


	/**
	 * After default deserialization st and rs are null; re-executing at the saved offset through
	 * the restored con restores a usable cursor, and inc restarts at 0, so the page is read again
	 * from its first row.
	 */
	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException, Exception {
		stream.defaultReadObject();
		openResultSet(offset);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnIndex, x, length);
	}


	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}
	/**
	 * Builds an unopened set with no bind values, no timeout, no row cap and one unbounded page;
	 * open() must be called before reading.
	 */
	public PagedResultSet(String sql, DBConnection con) throws Exception{
		this.size = Integer.MAX_VALUE;
		this.con = con;
		this.SQL = sql;
		this.params = Collections.EMPTY_LIST;
		this.timeout = -1;
		this.maxrows = Integer.MAX_VALUE;
	}


	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}


	private static final long serialVersionUID = 1L;

	public void setMaxPages(int maxPages){
		this.maxPages = maxPages;
	}


	public int getType() throws SQLException {
		return rs.getType();

	}


	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		
	}


	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);
	}


	public void afterLast() throws SQLException {
		rs.afterLast();
	}


	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}


	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}


	public void updateTime(String columnLabel, Time x) throws SQLException {
		rs.updateTime(columnLabel, x);
	}


	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		
	}


	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		
	}


	public void updateFloat(int columnIndex, float x) throws SQLException {
		rs.updateFloat(columnIndex, x);
	}


	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);
	}


	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnIndex, x, length);
	}


	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}


	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}


	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}


	public void insertRow() throws SQLException {
		rs.insertRow();
	}


	public void updateInt(int columnIndex, int x) throws SQLException {
		rs.updateInt(columnIndex, x);
	}


	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		
	}


	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}


	public Clob getClob(int columnIndex) throws SQLException {
		return  rs.getClob(columnIndex);
	}


	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rs.getTimestamp(columnLabel);
	}


	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}


	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}


	public void setFetchDirection(int direction) throws SQLException {
		rs.setFetchDirection(direction);
	}


	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}


	public void updateNClob(int columnIndex, Reader reader)
			throws SQLException {
		
	}


	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}


	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		
	}


	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}


	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		
	}


	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}


	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}



	/**
	 * Must be set before the current page ends for next() to close the cursor and nextPage() to
	 * reopen it.
	 */
	public void setOpenCursorOnNewPage(boolean choice){
		this.openCursorOnNewPage = choice;
	}


	public String getNString(String columnLabel) throws SQLException {
		return null;
	}


	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		
	}


	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);
	}


	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return rs.getCharacterStream(columnLabel);
	}


	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}


	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnIndex, x, scaleOrLength);
	}


	public boolean isAfterLast() throws SQLException {
		return rs.isAfterLast();
	}


	public Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rs.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return rs.getObject(columnLabel, type);
	}


	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}


	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		
	}


	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		
	}


	public void cancelRowUpdates() throws SQLException {
		rs.cancelRowUpdates();
	}


	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		
	}


	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		
	}


	public boolean first() throws SQLException {
		return rs.first();
	}


	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}


	public void moveToInsertRow() throws SQLException {
		rs.moveToInsertRow();
	}


	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}


	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		rs.updateBoolean(columnIndex, x);
	}


	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnIndex, x, length);
	}


	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}


	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}


	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		
	}


	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}


	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}


	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		
	}


	public boolean isBeforeFirst() throws SQLException {
		return rs.isBeforeFirst();
	}


	public void updateString(int columnIndex, String x) throws SQLException {
		rs.updateString(columnIndex, x);
	}


	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnLabel, x);
	}


	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}


	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}


	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return rs.getBinaryStream(columnLabel);
	}


	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnLabel, x);
	}


	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		
	}


	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}


	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		
	}


	/**
	 * Returns false without touching rs once inc reaches size. It also returns false when the
	 * cursor ends, and in that case it sets end so nextPage() stops. Example with size 10 and a
	 * filter that hides 2 of the first 12 rows: the first ten calls read 12 rows and return true,
	 * and the eleventh returns false with end still false.
	 */
	public boolean next() throws SQLException {
		if (rs == null){
			return false;
		}
		boolean c = false;
		if (inc >= size){
			c = false;
		} else{
			// Keeps reading until canShow accepts a row or the cursor ends, so hidden rows never
			// count toward inc.
			do { c = rs.next(); } while (c && !canShow());
			if (c){
				inc++;
			} else{
				end = true;
			}
		}
		// Releases the statement and cursor between pages; after this rs is null, so further
		// next() calls return false until nextPage() reopens it.
		if (!c && openCursorOnNewPage){
			DBConnection.close(st);
			DBConnection.close(rs);
			rs = null;
			st = null;
		}
		return c;
	}


	public byte[] getBytes(int columnIndex) throws SQLException {
		return rs.getBytes(columnIndex);
	}


	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}


	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		rs.updateBytes(columnLabel, x);
	}


	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();

	}


	public void clearWarnings() throws SQLException {
		rs.clearWarnings();

	}


	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rs.updateClob(columnLabel, x);

	}


	public void updateShort(String columnLabel, short x) throws SQLException {
		rs.updateShort(columnLabel, x);

	}


	public boolean isLast() throws SQLException {
		return rs.isLast();

	}


	public void updateObject(int columnIndex, Object x) throws SQLException {
		rs.updateObject(columnIndex, x);
	}


	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	private int timeout;

	/**
	 * params may be null; size and maxrows accept -1 for no limit; timeout is in milliseconds and
	 * only values above 0 arm the cancel timer. Nothing is executed until open() is called.
	 */
	public PagedResultSet(String sql, List<?> params, DBConnection con, int size, int timeout, int maxrows) throws Exception{
		this.con = con;
		this.SQL = sql;
		this.params = params; 
		this.size = size;
		this.timeout = timeout;
		this.maxrows = maxrows;
	}

	/**
	 * Leaves rs on the row before the first row of the given page and inc at 0; any failure closes
	 * and drops st, then is rethrown as an SQLException.
	 */
	private void openResultSet(int page) throws SQLException{
		try{
			if (params == null){
				params = Collections.EMPTY_LIST;
			}
			// Forward-only access means the only way to reach a page is to step over earlier rows
			// with next().
			st = con.getConnection().prepareStatement(this.SQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (size != -1){
				// JDBC treats this as a hint, letting the driver fetch about one page per round
				// trip.
				st.setFetchSize(size);
			}
			if (maxrows != -1){
				st.setMaxRows(maxrows);
			}
			Functions.setParams(st, this.params);
			Timer to = null;
			// java.util.Timer runs the task once after timeout milliseconds on its own thread,
			// cancelling st if executeQuery has not returned by then.
			if (timeout > 0){
				to = new Timer();
				PagedResultSetTask tsk = new PagedResultSetTask();
				to.schedule(tsk, this.timeout);
			}
			rs = st.executeQuery();
			if (timeout > 0){
				// Cancelling the timer after the query returns keeps the task from cancelling the
				// finished statement and ends the timer thread.
				to.cancel();
			}
			if (size != -1){
				// skip the rows of the preceding pages
				for (int count = 0; count < page * size && rs.next(); count++){
				}
			}
			inc = 0;
		} catch(Exception e){
			if (st != null){
				st.close();
			}
			st = null;
			// Keeps the driver's SQLException as it is and wraps any other failure, so callers
			// only have to handle SQLException.
			if (e instanceof SQLException){
				throw (SQLException)e;
			} else{
				SQLException ex = new SQLException(e);
				throw ex;
			}
		}
	}

	/**
	 * Runs on the Timer thread and reads the outer st when it fires; Statement.cancel asks the
	 * driver to abort the running query, and any error from it is only logged.
	 */
	private class PagedResultSetTask extends TimerTask{

		@Override
		public void run() {
			try{
				st.cancel();
			} catch(Exception e){
				logger.error("", "", e);
			}

		}

	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}


	public void beforeFirst() throws SQLException {
		rs.beforeFirst();
	}


	public boolean absolute(int row) throws SQLException {
		return rs.absolute(row);
	}


	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}


	/**
	 * Returns false once end is set; otherwise starts a new page by resetting inc and advancing
	 * offset. The exception message is built from a.a strings around the limit.
	 */
	public boolean nextPage() throws SQLException {
		if (end){
			return false;
		}
		inc = 0;
		offset++;
		// offset+1 is the one-based number of the page being entered. With maxPages 3, the first
		// two calls reach offsets 1 and 2, and the third makes offset 3, giving 4 > 3, so it
		// closes and throws; only pages 0 to 2 can be read.
		if (maxPages > 0 && offset + 1 > maxPages){
			close();
			throw new SQLException(a.a("")  + maxPages + a.a(""));
		}
		if (this.openCursorOnNewPage){
			// Without reopening, the same cursor goes on, and next() starts counting the following
			// rows as the new page.
			openResultSet(offset);
		}
		return true;
	}

	

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}


	public void moveToCurrentRow() throws SQLException {
		rs.moveToCurrentRow();

	}


	public void deleteRow() throws SQLException {
		rs.deleteRow();
	}


	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnIndex, map);
	}


	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		
	}


	public String getNString(int columnIndex) throws SQLException {
		return null;
	}


	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		
	}


	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnLabel, x, length);
	}


	public void updateFloat(String columnLabel, float x) throws SQLException {
		rs.updateFloat(columnLabel, x);
	}


	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}


	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		
	}


	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		rs.updateBoolean(columnLabel, x);

	}


	public void updateNull(String columnLabel) throws SQLException {
		rs.updateNull(columnLabel);

	}


	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		
	}


	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnIndex, x);

	}


	public void updateLong(String columnLabel, long x) throws SQLException {
		rs.updateLong(columnLabel, x);
	}


	/**
	 * Changes the hint only for this cursor; a reopened page takes its fetch size from size again.
	 */
	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);

	}


	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}


	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return null;
	}


	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		
	}


	public String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}


	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);

	}


	public void updateRow() throws SQLException {
		rs.updateRow();

	}


	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}


	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTime(columnLabel, cal);
	}


	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		
	}


	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		
	}


	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}


	public void updateObject(String columnLabel, Object x) throws SQLException {
		rs.updateObject(columnLabel, x);
	}


	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}


	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return rs.getUnicodeStream(columnIndex);
	}


	public void updateNCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
		
		
	}


	public boolean isFirst() throws SQLException {
		return rs.isFirst();
	}


	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}


	public Clob getClob(String columnLabel) throws SQLException {
		return rs.getClob(columnLabel);
	}


	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return rs.getUnicodeStream(columnLabel);
	}


	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}


	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnIndex, x);

	}


	public void updateNull(int columnIndex) throws SQLException {
		rs.updateNull(columnIndex);

	}


	public URL getURL(String columnLabel) throws SQLException {
		return rs.getURL(columnLabel);
	}


	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}


	public void updateString(String columnLabel, String x) throws SQLException {
		rs.updateString(columnLabel, x);
	}


	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		
	}


	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return rs.getDate(columnLabel, cal);
	}


	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnLabel, x, scaleOrLength);
	}


	public void updateLong(int columnIndex, long x) throws SQLException {
		rs.updateLong(columnIndex, x);
	}


	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}


	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}


	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}


	public void updateBlob(int columnIndex, InputStream inputStream,
			long length) throws SQLException {
		
	}


	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}


	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		
	}


	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);
	}


	public void updateArray(String columnLabel, Array x) throws SQLException {
		rs.updateArray(columnLabel, x);
	}

	public int getMaxPages(){
		return maxPages;
	}


	public Date getDate(String columnLabel) throws SQLException {
		return rs.getDate(columnLabel);
	}


	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}


	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		
	}


	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		
	}


	public void updateDouble(int columnIndex, double x) throws SQLException {
		rs.updateDouble(columnIndex, x);
	}


	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}


	public RowId getRowId(String columnLabel) throws SQLException {
		return null;
	}


	public void updateInt(String columnLabel, int x) throws SQLException {
		rs.updateInt(columnLabel, x);

	}


	public void updateTime(int columnIndex, Time x) throws SQLException {
		rs.updateTime(columnIndex, x);
	}


	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}


	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}


	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}


	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}


	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		rs.updateBytes(columnIndex, x);
	}


	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnIndex, scale);
	}


	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}


	public void updateDouble(String columnLabel, double x) throws SQLException {
		rs.updateDouble(columnLabel, x);

	}


	public boolean isOpenCursorOnNewPage(){
		return this.openCursorOnNewPage;
	}


	public boolean isClosed() throws SQLException {
		return false;
	}

	/**
	 * Accepts every row when no filter is set; otherwise it accepts a row if at least one filtered
	 * column's string value differs from the map value under Functions.objectEquals. An empty map
	 * therefore hides every row, because no column can differ.
	 */
	private boolean canShow() throws SQLException{
		if (inserted != null){
			boolean result = false;
			Object[] keys = inserted.keySet().toArray();
			for (int i = 0; i < keys.length; i++){
				if (!Functions.objectEquals(rs.getString((String)keys[i]), inserted.get(keys[i]))){
					result = true;
					break;
				}
			}
			return result;
		} else{
			return true;
		}
	}


	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}


	/**
	 * Also moves rs without inc or the filter; a forward-only cursor from openResultSet rejects it
	 * with SQLException.
	 */
	public boolean previous() throws SQLException {
		return rs.previous();

	}


	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		
	}


	/**
	 * Reports the raw cursor position, which includes skipped and hidden rows: with size 25 on
	 * page 2 and nothing hidden, the first row of the page is row 51.
	 */
	public int getRow() throws SQLException {
		return rs.getRow();
	}


	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}


	public void updateDate(String columnLabel, Date x) throws SQLException {
		rs.updateDate(columnLabel, x);

	}


	public int getHoldability() throws SQLException {
		return 0;
	}


	public byte[] getBytes(String columnLabel) throws SQLException {
		return rs.getBytes(columnLabel);
	}


	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		
	}


	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}


	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		
	}


	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}


}
