/*
 * Exposes column metadata, loaded from an XML file or taken from another JDBC result set, through
 * the standard java.sql.ResultSet interface. Both constructors fill the single metadata field.
 * getMetaData hands that field back, and findColumn searches it to turn a column name or label
 * into a 1-based index. Cursor methods such as next, first and absolute report false, the value
 * getters shown return null, zero or false, and the update methods have empty bodies, so a caller
 * can inspect the column layout but receives no row values. No other state is kept, so once
 * construction has succeeded the methods can be called in any order.
 */
package wfr.database;

import java.io.File;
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

import unnamed.a;

public class XMLResultSet implements ResultSet {			
	/**
	 * Set by whichever constructor runs and never reassigned. Because new never yields null and a
	 * throwing constructor leaves no object behind, every live instance holds a non-null value
	 * here, which findColumn and getMetaData both rely on.
	 */
	private XMLResultSetMetaData metadata = null;	
		
	@Override
	public void updateSQLXML(String label, SQLXML object)
			throws SQLException {
		
	}

	/**
	 * Scans columns from 1 up to getColumnCount and returns the first position whose name or label
	 * equals the argument, ignoring case, so with duplicates the lowest index wins. Example: for
	 * columns ID and NAME whose labels equal their names, findColumn("name") fails at 1, matches
	 * at 2 and returns 2.
	 */
	@Override
	public int findColumn(String label) throws SQLException {
		// Bounds follow JDBC's 1-based column numbering, and the count is re-read on every pass. A
		// column count of zero skips the loop and goes straight to the exception.
		for(int i = 1; i <= this.metadata.getColumnCount(); i++){
			// Both name and label are tested, so a caller may use either one. equalsIgnoreCase
			// returns false for a null argument, so a null label matches nothing and ends in the
			// exception below.
			if(this.metadata.getColumnName(i).equalsIgnoreCase(label) || this.metadata.getColumnLabel(i).equalsIgnoreCase(label))
				return i;
		}
		
		// Reached only when no column matched. The message is the result of a.a("") with the
		// unmatched label appended, so callers must handle this SQLException rather than expect a
		// sentinel index.
		throw new SQLException(a.a("") + label);
	}

	@Override
	public Date getDate(int col) throws SQLException {
		return null;
	}

	@Override
	public void updateFloat(int col, float value) throws SQLException {
	}

	/**
	 * Returns false, which under the ResultSet contract means there is no first row, in line with
	 * next never advancing.
	 */
	@Override
	public boolean first() throws SQLException {
		return false;
	}

	@Override
	public BigDecimal getBigDecimal(String label) throws SQLException {
		return null;
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return false;
	}

	@Override
	public void updateString(int col, String value) throws SQLException {
	}

	@Override
	public URL getURL(int col) throws SQLException {
		return null;
	}

	@Override
	public void updateDate(String label, Date value) throws SQLException {
	}

	@Override
	public void updateNString(String label, String value) throws SQLException {
	}

	@Override
	public void insertRow() throws SQLException {
	}

	@Override
	public long getLong(int col) throws SQLException {
		return 0;
	}

	@Override
	public String getString(int col) throws SQLException {
		return null;
	}

	@Override
	public Timestamp getTimestamp(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateByte(int col, byte value) throws SQLException {
	}

	/**
	 * Has an empty body; no cursor position is tracked anywhere in this class, so there is nothing
	 * to reset.
	 */
	@Override
	public void beforeFirst() throws SQLException {
	}

	@Override
	public void updateBytes(int col, byte[] value) throws SQLException {
	}

	@Override
	public void updateNClob(int col, Reader value, long length)
			throws SQLException {
	}

	@Override
	public void updateCharacterStream(String label, Reader stream)
			throws SQLException {
	}

	@Override
	public void updateAsciiStream(int col, InputStream stream)
			throws SQLException {
	}

	@Override
	public void updateFloat(String label, float value) throws SQLException {
	}

	@Override
	public NClob getNClob(String label) throws SQLException {
		return null;
	}

	@Override
	public Object getObject(int col, Map<String, Class<?>> map)
			throws SQLException {
		return null;
	}

	@Override
	public void moveToInsertRow() throws SQLException {
	}

	@Override
	public float getFloat(String label) throws SQLException {
		return 0;
	}

	@Override
	public void updateRef(String label, Ref value) throws SQLException {
	}

	@Override
	public int getInt(int col) throws SQLException {
		return 0;
	}

	@Override
	public void refreshRow() throws SQLException {
	}

	@Override
	public double getDouble(int col) throws SQLException {
		return 0;
	}

	/**
	 * Returns false for any offset, zero included, because the cursor is never placed on a row.
	 */
	@Override
	public boolean relative(int move) throws SQLException {
		return false;
	}

	@Override
	public Blob getBlob(int col) throws SQLException {
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(int col, int scale) throws SQLException {
		return null;
	}

	@Override
	public byte getByte(String label) throws SQLException {
		return 0;
	}

	@Override
	public void updateAsciiStream(String label, InputStream stream)
			throws SQLException {
	}

	@Override
	public void updateClob(String label, Clob value) throws SQLException {
	}

	@Override
	public Reader getCharacterStream(String label) throws SQLException {
		return null;
	}

	@Override
	public boolean last() throws SQLException {		
		return false;
	}

	@Override
	public String getNString(int col) throws SQLException {
		return null;
	}

	@Override
	public Timestamp getTimestamp(int col, Calendar cal) throws SQLException {
		return null;
	}
	
	/**
	 * Does nothing, and isClosed keeps returning false afterwards, so getMetaData and findColumn
	 * go on working after close.
	 */
	@Override
	public void close() throws SQLException {
	}

	@Override
	public void setFetchSize(int size) throws SQLException {
		
	}

	@Override
	public Object getObject(String label) throws SQLException {
		return null;
	}

	@Override
	public Clob getClob(String label) throws SQLException {
		return null;
	}

	@Override
	public RowId getRowId(int col) throws SQLException {
		return null;
	}

	/**
	 * Reports 0 whatever was passed to setFetchSize, because that setter stores nothing.
	 */
	@Override
	public int getFetchSize() throws SQLException {		
		return 0;
	}

	/**
	 * Has an empty body, like the other update methods, so values passed to the update calls are
	 * not kept for this method to apply.
	 */
	@Override
	public void updateRow() throws SQLException {
		
	}

	@Override
	public void updateNCharacterStream(String label, Reader value)
			throws SQLException {
		
	}

	@Override
	public void updateBlob(int col, Blob value) throws SQLException {

	}

	@Override
	public Statement getStatement() throws SQLException {		
		return null;
	}

	@Override
	public void updateBlob(int col, InputStream stream) throws SQLException {
		
	}

	@Override
	public void updateAsciiStream(int col, InputStream stream, int length)
			throws SQLException {
	}

	@Override
	public void updateNCharacterStream(int col, Reader value)
			throws SQLException {
	}

	@Override
	public void updateClob(int col, Reader reader, long length)
			throws SQLException {
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return false;
	}

	@Override
	public void updateClob(int col, Reader reader) throws SQLException {
	}

	@Override
	public Array getArray(int col) throws SQLException {
		return null;
	}

	@Override
	public void updateNClob(int col, Reader reader) throws SQLException {
	}

	@Override
	public short getShort(int col) throws SQLException {
		return 0;
	}

	@Override
	public void updateShort(String label, short value) throws SQLException {
	}

	@Override
	public void updateNull(String label) throws SQLException {	
	}

	@Override
	public void updateClob(String label, Reader reader, long length)
			throws SQLException {	
	}

	@Override
	public float getFloat(int col) throws SQLException {	
		return 0;
	}

	@Override
	public byte[] getBytes(int col) throws SQLException {	
		return null;
	}

	@Override
	public void updateObject(String label, Object value, int length)
			throws SQLException {	
	}

	@Override
	public void updateCharacterStream(int col, Reader stream)
			throws SQLException {
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
	}

	@Override
	public Blob getBlob(String label) throws SQLException {		
		return null;
	}

	@Override
	public URL getURL(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateAsciiStream(int col, InputStream stream, long length)
			throws SQLException {		
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return false;
	}

	@Override
	public void updateClob(int col, Clob value) throws SQLException {
	}

	@Override
	public void updateInt(String label, int value) throws SQLException {		
	}

	@Override
	public void updateShort(int col, short value) throws SQLException {		
	}

	@Override
	public Time getTime(int col, Calendar cal) throws SQLException {
		return null;
	}

	@Override
	public void updateInt(int col, int value) throws SQLException {		
	}

	@Override
	public void updateCharacterStream(int col, Reader stream, int length)
			throws SQLException {
	}

	@Override
	public void updateObject(int col, Object value) throws SQLException {		
	}

	@Override
	public void updateBlob(String label, Blob value) throws SQLException {		
	}

	@Override
	public short getShort(String label) throws SQLException {		
		return 0;
	}

	@Override
	public SQLXML getSQLXML(int col) throws SQLException {		
		return null;
	}

	@Override
	public Array getArray(String label) throws SQLException {		
		return null;
	}

	@Override
	public void updateBigDecimal(String label, BigDecimal value)
			throws SQLException {		
	}

	@Override
	public Object getObject(String label, Map<String, Class<?>> map)
			throws SQLException {
		return null;
	}

	@Override
	public boolean getBoolean(String label) throws SQLException {
		return false;
	}

	@Override
	public void updateCharacterStream(String label, Reader stream, int length)
			throws SQLException {		
	}

	@Override
	public int getHoldability() throws SQLException {
		return 0;
	}

	@Override
	public InputStream getBinaryStream(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateNString(int col, String value) throws SQLException {
		
	}

	@Override
	public void updateDate(int col, Date value) throws SQLException {
		
	}

	@Override
	public void updateBinaryStream(int col, InputStream stream, long length)
			throws SQLException {
		
	}

	@Override
	public InputStream getAsciiStream(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateAsciiStream(String label, InputStream stream, int length)
			throws SQLException {
		
	}

	@Override
	public NClob getNClob(int col) throws SQLException {
		return null;
	}

	@Override
	public int getType() throws SQLException {
		return 0;
	}

	@Override
	public long getLong(String label) throws SQLException {
		return 0;
	}

	@Override
	public BigDecimal getBigDecimal(String label, int scale)
			throws SQLException {
		return null;
	}

	@Override
	public void updateTime(String label, Time value) throws SQLException {
		
	}

	@Override
	public Time getTime(int col) throws SQLException {
		return null;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return 0;
	}

	@Override
	public boolean isLast() throws SQLException {
		return false;
	}

	@Override
	public int getConcurrency() throws SQLException {
		return 0;		
	}

	@Override
	public void deleteRow() throws SQLException {		
	}

	@Override
	public void updateDouble(int col, double value) throws SQLException {	
	}

	@Override
	public void clearWarnings() throws SQLException {		
	}

	@Override
	public double getDouble(String label) throws SQLException {
		return 0;
	}

	@Override
	public byte[] getBytes(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateCharacterStream(String label, Reader value, long length)
			throws SQLException {
		
	}

	@Override
	public int getInt(String label) throws SQLException {
		return 0;
	}

	@Override
	public void updateBytes(String label, byte[] value) throws SQLException {
		
	}

	@Override
	public Clob getClob(int col) throws SQLException {
		return null;
	}

	@Override
	public InputStream getUnicodeStream(int col) throws SQLException {
		return null;
	}
	
	/**
	 * Builds the metadata from the given file, and any Exception raised while constructing
	 * XMLResultSetMetaData propagates unchanged. The throws clause is broader than SQLException,
	 * so callers must catch or declare Exception itself.
	 */
	public XMLResultSet(File f) throws Exception {
		this.metadata = new XMLResultSetMetaData(f);
	}

	@Override
	public Date getDate(int col, Calendar cal) throws SQLException {
		return null;
	}

	@Override
	public void updateSQLXML(int col, SQLXML object) throws SQLException {		
	}

	@Override
	public InputStream getUnicodeStream(String label) throws SQLException {
		return null;
	}

	@Override
	public String getNString(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateBlob(int col, InputStream stream, long length)
			throws SQLException {		
	}

	@Override
	public void updateObject(int col, Object value, int length)
			throws SQLException {		
	}

	@Override
	public void updateCharacterStream(int col, Reader stream, long length)
			throws SQLException {		
	}

	@Override
	public void updateTimestamp(String label, Timestamp value)
			throws SQLException {		
	}

	@Override
	public void updateObject(String label, Object value) throws SQLException {
		
	}

	@Override
	public Timestamp getTimestamp(String label, Calendar cal)
			throws SQLException {
		return null;
	}

	@Override
	public String getString(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateClob(String label, Reader reader) throws SQLException {		
	}

	@Override
	public void updateBinaryStream(String label, InputStream value, int length)
			throws SQLException {		
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
	}

	@Override
	public Date getDate(String label) throws SQLException {
		return null;
	}

	@Override
	public SQLXML getSQLXML(String label) throws SQLException {
		return null;
	}

	@Override
	public Time getTime(String label) throws SQLException {
		return null;
	}

	@Override
	public void updateNClob(int col, NClob nClob) throws SQLException {		
	}

	@Override
	public void updateNull(int col) throws SQLException {		
	}

	@Override
	public void updateArray(String label, Array array) throws SQLException {		
	}

	@Override
	public void updateDouble(String label, double value) throws SQLException {
		
	}

	@Override
	public void updateBinaryStream(int col, InputStream stream)
			throws SQLException {
		
	}

	@Override
	public Time getTime(String label, Calendar cal) throws SQLException {
		return null;
	}

	@Override
	public Timestamp getTimestamp(int col) throws SQLException {
		return null;
	}

	/**
	 * Returns false even when a getter has handed back null or zero, so a caller using wasNull to
	 * tell SQL NULL from a real zero will treat every value as non-null.
	 */
	@Override
	public boolean wasNull() throws SQLException {		
		return false;
	}

	@Override
	public void updateBigDecimal(int col, BigDecimal value) throws SQLException {
		
	}

	@Override
	public InputStream getAsciiStream(int col) throws SQLException {
		return null;
	}

	/**
	 * Returns the object built in the constructor, the same instance on every call; since that
	 * field is always non-null, this never returns null.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return this.metadata;
	}

	/**
	 * Returns false on the first call, so a usual while (rs.next()) loop runs its body zero times
	 * and the set behaves as if it has no rows.
	 */
	@Override
	public boolean next() throws SQLException {
		return false;
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		return false;
	}

	@Override
	public Object getObject(int col) throws SQLException {
		return null;
	}

	public <T> T getObject(int col, Class<T> type) throws SQLException {
		return type.cast(getObject(col));
	}

	/**
	 * Works like the index form but goes through getObject(String), which likewise returns null,
	 * so the cast again yields null for any non-null type.
	 */
	public <T> T getObject(String label, Class<T> type) throws SQLException {
		return type.cast(getObject(label));
	}

	@Override
	public void updateRowId(int col, RowId value) throws SQLException {
		
	}

	@Override
	public boolean isFirst() throws SQLException {
		return false;
	}

	@Override
	public void updateArray(int col, Array array) throws SQLException {
		
	}

	@Override
	public void updateRowId(String label, RowId value) throws SQLException {
		
	}		
	
	/**
	 * Builds the metadata from what value reports. value must be non-null, since getMetaData is
	 * called on it unconditionally, and any SQLException from that call propagates. Only the
	 * metadata is taken from value; none of its rows or cursor state are read.
	 */
	public XMLResultSet(ResultSet value) throws SQLException{
		this.metadata = new XMLResultSetMetaData(value.getMetaData());
	}

	/**
	 * Returns null, the JDBC value for "no warnings", so clearWarnings has nothing to clear.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {		
		return null;
	}

	@Override
	public void updateByte(String label, byte value) throws SQLException {
		
	}

	@Override
	public Date getDate(String label, Calendar cal) throws SQLException {
		
		return null;
	}

	@Override
	public void updateBinaryStream(String label, InputStream value)
			throws SQLException {
		
	}

	/**
	 * Returns false, the answer the ResultSet contract also gives for a set with no rows, so it
	 * agrees with next returning false.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException {
		
		return false;
	}

	@Override
	public InputStream getBinaryStream(int col) throws SQLException {
		
		return null;
	}

	@Override
	public Reader getNCharacterStream(int col) throws SQLException {
		
		return null;
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		
		
	}

	@Override
	public Reader getCharacterStream(int col) throws SQLException {
		
		return null;
	}

	@Override
	public void updateNClob(String label, Reader reader) throws SQLException {
		
		
	}

	@Override
	public void updateAsciiStream(String label, InputStream stream, long length)
			throws SQLException {
		
		
	}

	@Override
	public boolean isClosed() throws SQLException {
		
		return false;
	}

	/**
	 * Returns null for any interface, including ResultSet itself. isWrapperFor below answers false
	 * for every class, so a caller that checks it first never calls this method expecting a
	 * result.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		
		return null;
	}

	@Override
	public void updateString(String label, String value) throws SQLException {
		
		
	}

	@Override
	public String getCursorName() throws SQLException {
		
		return null;
	}

	@Override
	public Ref getRef(int col) throws SQLException {
		
		return null;
	}

	@Override
	public RowId getRowId(String label) throws SQLException {
		
		return null;
	}

	@Override
	public void updateBlob(String label, InputStream stream, long length)
			throws SQLException {
		
		
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		
		return false;
	}

	@Override
	public void updateBoolean(int col, boolean value) throws SQLException {
		
		
	}

	@Override
	public void updateNClob(String label, Reader reader, long length)
			throws SQLException {
		
		
	}

	@Override
	public Ref getRef(String label) throws SQLException {
		
		return null;
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		
		return false;
	}

	@Override
	public void updateBinaryStream(String label, InputStream value, long length)
			throws SQLException {
		
		
	}

	@Override
	public boolean getBoolean(int col) throws SQLException {
		
		return false;
	}

	@Override
	public byte getByte(int col) throws SQLException {
		
		return 0;
	}

	@Override
	public void updateNClob(String label, NClob nclob) throws SQLException {
		
		
	}

	@Override
	public void updateNCharacterStream(String label, Reader reader, long length)
			throws SQLException {
		
		
	}

	/**
	 * Returns 0, which the ResultSet contract uses to mean "no current row", consistent with next
	 * and absolute never positioning the cursor.
	 */
	@Override
	public int getRow() throws SQLException {
		
		return 0;
	}

	@Override
	public void updateLong(String label, long value) throws SQLException {
		
		
	}

	@Override
	public void updateBinaryStream(int col, InputStream stream, int length)
			throws SQLException {
		
		
	}

	@Override
	public void updateNCharacterStream(int col, Reader stream, long length)
			throws SQLException {
		
	}

	@Override
	public void updateBoolean(String label, boolean value) throws SQLException {
		
		
	}

	@Override
	public void afterLast() throws SQLException {
		
		
	}

	@Override
	public void updateTime(int col, Time value) throws SQLException {
		
		
	}

	@Override
	public void updateLong(int col, long value) throws SQLException {
		
		
	}

	@Override
	public void updateRef(int col, Ref value) throws SQLException {
		
		
	}

	@Override
	public BigDecimal getBigDecimal(int col) throws SQLException {
		
		return null;
	}

	@Override
	public void updateTimestamp(int col, Timestamp value) throws SQLException {
		
		
	}

	@Override
	public void updateBlob(String label, InputStream stream)
			throws SQLException {	
	}

	/**
	 * Returns false like next, so a loop that walks backward with previous also runs zero times.
	 */
	@Override
	public boolean previous() throws SQLException {
		return false;
	}

	@Override
	public Reader getNCharacterStream(String label) throws SQLException {
		return null;
	}

}
