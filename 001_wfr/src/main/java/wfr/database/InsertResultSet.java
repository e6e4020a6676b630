/*
 * Wraps another ResultSet so that a caller looping on next() sees exactly one row, while reads,
 * most updates, cursor moves and metadata calls go to the wrapped set. next() never touches the
 * wrapped cursor and only flips the one-shot end flag. The getters therefore read whatever row the
 * wrapped set is on, so that set must already sit on the row to be read. Several JDBC 4 members,
 * such as the national-character, SQLXML and RowId accessors and the long-length or no-length
 * stream updates, return null, false or 0 or do nothing instead of delegating. close() leaves the
 * wrapped set open.
 */
package wfr.database;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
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
import java.util.Map;

/**
 * Every interface member is written out by hand. Methods whose body is a single delegation pass
 * their arguments through unchanged, so exceptions, conversions and null handling come from the
 * wrapped driver.
 */
public class InsertResultSet implements ResultSet {
	
	/**
	 * Set once by the constructor and never replaced. If it is null, every delegating call throws
	 * NullPointerException, while the methods that never touch it still answer.
	 */
	private ResultSet rs;
	/**
	 * One-shot flag for next(): false until the first call, then true for the rest of the
	 * wrapper's life. Nothing resets it, so a second pass over the same wrapper yields no rows.
	 */
	private boolean end = false;
	
	

	/**
	 * Reports the wrapped set's flag for its current row, not anything about the single row that
	 * next() presents.
	 */
	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	/**
	 * Returns null without consulting the wrapped set, so a caller cannot tell an SQL NULL from an
	 * unsupported read here; wasNull() still describes the last delegated getter.
	 */
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	public Date getDate(String columnLabel) throws SQLException {
		return rs.getDate(columnLabel);
	}

	/**
	 * Accepts and drops the reader: the reader is not read or closed, and the wrapped row is left
	 * unchanged.
	 */
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		rs.updateDate(columnLabel, x);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}

	public void moveToCurrentRow() throws SQLException {
		rs.moveToCurrentRow();
	}

	/**
	 * Moves only the wrapped cursor; end is untouched, so stepping back does not let next() yield
	 * another row.
	 */
	public boolean previous() throws SQLException {
		return rs.previous();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		rs.updateObject(columnLabel, x);
	}

	public void updateNull(int columnIndex) throws SQLException {
		rs.updateNull(columnIndex);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnIndex, x, scaleOrLength);
	}

	/**
	 * Reports the wrapped set's position, which need not be 1 even though next() presents a single
	 * row.
	 */
	public int getRow() throws SQLException {
		return rs.getRow();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return rs.getCharacterStream(columnLabel);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		rs.updateTime(columnLabel, x);
	}

	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return rs.getURL(columnLabel);
	}

	/**
	 * Discards the stream. Of the binary-stream updates only the int-length overloads delegate;
	 * this form and the long-length forms leave the row unchanged.
	 */
	public void updateBinaryStream(String columnLabel,
			InputStream x) throws SQLException {
		
	}

	/**
	 * Reader-based Clob updates are dropped, while the overloads that take a Clob object delegate
	 * to the wrapped set.
	 */
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		
	}

	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		rs.updateTime(columnIndex, x);
	}

	/**
	 * Dropped without reading the stream; only the overloads taking a Blob object reach the
	 * wrapped set.
	 */
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rs.updateClob(columnLabel, x);
	}

	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	/**
	 * Of the character-stream updates only the int-length forms delegate; the no-length and
	 * long-length forms, like this one, do nothing.
	 */
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}

	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		rs.updateFloat(columnIndex, x);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return rs.getBytes(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	/**
	 * Repositions the wrapped cursor only. Later getters read the wrapped set's first row, but
	 * next() keeps its one-shot answer.
	 */
	public boolean first() throws SQLException {
		return rs.first();
	}

	/**
	 * Moves the wrapped cursor to the insert row. Delegated getters and updates then act on that
	 * row, and next() does nothing to bring the cursor back.
	 */
	public void moveToInsertRow() throws SQLException {
		rs.moveToInsertRow();
	}

	/**
	 * Does nothing; together with both getSQLXML overloads returning null, XML values cannot pass
	 * through this wrapper in either direction.
	 */
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		rs.updateBoolean(columnLabel, x);
	}

	public String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	/**
	 * Always false, even after close() and whatever the state of the wrapped set.
	 */
	public boolean isClosed() throws SQLException {
		return false;
	}

	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		rs.updateBytes(columnLabel, x);
	}

	/**
	 * Stores the given set without moving its cursor or checking it for null. The row it is on at
	 * this moment is the row the wrapper presents.
	 */
	public InsertResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public boolean relative(int rows) throws SQLException {
		return rs.relative(rows);
	}

	/**
	 * RowId values are neither read nor written: both getRowId overloads return null, and both
	 * updateRowId overloads ignore the value.
	 */
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		rs.updateShort(columnLabel, x);
	}

	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		
	}

	/**
	 * Reports the wrapped set's scrollability type, though next() here behaves the same for every
	 * type.
	 */
	public int getType() throws SQLException {
		return rs.getType();
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnLabel, x);
	}

	/**
	 * Describes the wrapped cursor, not the wrapper. After next() has returned its row this may
	 * still be false, because the wrapper never advanced the cursor.
	 */
	public boolean isLast() throws SQLException {
		return rs.isLast();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnIndex, x, length);
	}

	/**
	 * Returns the wrapped set's statement. Under JDBC, closing that statement closes the wrapped
	 * set, even though close() here does nothing.
	 */
	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnLabel, map);
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		
	}

	/**
	 * Returns null for every interface, including ResultSet itself, so the wrapped set cannot be
	 * reached through unwrap.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}

	/**
	 * Returns null without reading the column; the getClob overloads are the delegating
	 * alternative.
	 */
	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}

	public void updateAsciiStream(String columnLabel,
			InputStream x, long length) throws SQLException {
		
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		rs.updateDate(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		
	}

	/**
	 * Discards the value; updateString with the same arguments does reach the wrapped set.
	 */
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnIndex, x);
	}

	/**
	 * The int-length ascii-stream updates delegate; the long-length and no-length forms do nothing
	 * with the stream.
	 */
	public void updateAsciiStream(String columnLabel,
			InputStream x, int length) throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);
	}

	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		
	}

	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	/**
	 * Reflects the wrapped set's last read. After a getter that returned null here without
	 * delegating, it still describes the previous delegated getter.
	 */
	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		rs.updateFloat(columnLabel, x);
	}

	/**
	 * Describes the wrapped cursor: even after next() has returned false, this can still be false.
	 */
	public boolean isAfterLast() throws SQLException {
		return rs.isAfterLast();
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		rs.updateString(columnIndex, x);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnLabel, x, scaleOrLength);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	/**
	 * Returns null for any column, while getString(int) delegates to the wrapped set.
	 */
	public String getNString(int columnIndex) throws SQLException {
		return null;
	}

	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		rs.updateBytes(columnIndex, x);
	}

	/**
	 * Moves the wrapped cursor before its first row. Because next() does not advance it, later
	 * delegated getters then have no current row to read.
	 */
	public void beforeFirst() throws SQLException {
		rs.beforeFirst();
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public void updateNClob(int columnIndex, Reader reader)
			throws SQLException {
		
	}

	public void updateBinaryStream(String columnLabel,
			InputStream x, long length) throws SQLException {
		
	}

	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnLabel, scale);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rs.getTimestamp(columnLabel);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel)
			throws SQLException {
		return rs.getUnicodeStream(columnLabel);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return null;
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return rs.getUnicodeStream(columnIndex);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return rs.getBytes(columnIndex);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		rs.updateBoolean(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		
	}

	/**
	 * Answers false for every interface, consistent with unwrap returning null.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		rs.updateByte(columnLabel, x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		rs.updateArray(columnLabel, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		rs.updateInt(columnLabel, x);
	}

	/**
	 * Inserts the wrapped set's insert row. Only values given through delegating update overloads
	 * are in it; the no-op overloads contribute nothing.
	 */
	public void insertRow() throws SQLException {
		rs.insertRow();
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		rs.updateByte(columnIndex, x);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		rs.updateLong(columnLabel, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		rs.updateDouble(columnLabel, x);
	}

	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		
	}

	public String getNString(String columnLabel) throws SQLException {
		return null;
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
		rs.clearWarnings();
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnIndex, map);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		
	}

	public void setFetchDirection(int direction) throws SQLException {
		rs.setFetchDirection(direction);
	}

	/**
	 * Leaves the wrapped set open and has no effect on isClosed(). Whoever created the wrapped set
	 * still has to close it.
	 */
	public void close() throws SQLException {
		
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		rs.updateInt(columnIndex, x);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		rs.updateDouble(columnIndex, x);
	}

	/**
	 * Column metadata comes from the wrapped set, so column counts and labels match what the
	 * delegating getters read.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		rs.updateString(columnLabel, x);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return rs.getClob(columnLabel);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnLabel, x, length);		
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		rs.updateLong(columnIndex, x);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return rs.getDate(columnLabel, cal);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		
	}

	/**
	 * Writes the updates made through the delegating overloads to the database row under the
	 * wrapped cursor.
	 */
	@Override
	public void updateRow() throws SQLException {
		rs.updateRow();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return rs.isBeforeFirst();
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		
	}

	@Override
	public void afterLast() throws SQLException {
		rs.afterLast();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
		
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}

	/**
	 * Deletes the wrapped set's current row. The one-shot flag is unaffected, so an unconsumed
	 * next() still returns true afterwards.
	 */
	@Override
	public void deleteRow() throws SQLException {
		rs.deleteRow();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex); 
	}

	@Override
	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	/**
	 * Returns 0 without asking the wrapped set; 0 equals neither HOLD_CURSORS_OVER_COMMIT (1) nor
	 * CLOSE_CURSORS_AT_COMMIT (2).
	 */
	@Override
	public int getHoldability() throws SQLException {
		return 0;
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		rs.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		rs.cancelRowUpdates();
	}

	/**
	 * Jumps the wrapped cursor: absolute(3) puts the delegating getters on row 3 of the wrapped
	 * set, while next() still yields at most one row.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		return rs.absolute(row);
	}

	@Override
	public boolean last() throws SQLException {
		return rs.last();
	}

	// Yields exactly one row: the first call returns true, all later calls false.
	@Override
	public boolean next() throws SQLException {
		// The wrapped set's next() is never called, so the single row yielded is whatever row rs
		// was already on. A while(next()) loop runs its body exactly once.
		if (!end) {
			end = true;
			return true;
		}
		else {
			return false;
		}
		
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	/**
	 * Describes the wrapped cursor. Its answer does not depend on whether next() has been called
	 * on this wrapper.
	 */
	@Override
	public boolean isFirst() throws SQLException {
		return rs.isFirst();
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rs.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return rs.getObject(columnLabel, type);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader reader,
			long length) throws SQLException {
		
	}

	/**
	 * Passed to the wrapped set as a hint. It has no effect on how many rows next() yields here.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		rs.updateShort(columnIndex, x);		
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		rs.updateNull(columnLabel);		
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnIndex, x);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return rs.getBinaryStream(columnLabel);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		rs.updateObject(columnIndex, x);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnIndex, scale);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTime(columnLabel, cal);
	}

}
