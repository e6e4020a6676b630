/*
 * Presents a query result as one scrollable, updatable ResultSet held in memory one page at a
 * time. Each page is a CachedRowSetImpl2 filled from a PagedResultSet source (src) and appended to
 * cache; rs is the current page and page is its index. Navigation converts global row numbers to a
 * page plus an in-page position, and pulls further pages from src only when a move runs past the
 * last cached one; end records that src has no more pages. Update methods record each column's
 * first prior value in old, and storeRow snapshots the current row into savepoint, which
 * cancelRowUpdates restores and checkChanged compares against. One of the open methods must run
 * before any navigation or update, because the constructor only stores settings and cache, old,
 * src, rs and savepoint are created there.
 */
package wfr.database;

import wfr.database.rowset.CachedRowSetImpl2;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.util.Logger;

public class WFRResultSet implements ResultSet, Serializable {

  /**
   * Set true by moveToInsertRow and false by moveToCurrentRow, alongside the insert flag.
   */
  protected boolean            ins           = false;
  /**
   * Passed on to src by open() and by setOpenCursorOnNewPage; the constructor turns it on for
   * pooled connections.
   */
  public boolean               openCursorOnNewPage;

  private static final long    serialVersionUID = -8421101952607299374L;

  @Override
  public void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException {
    rs.updateBinaryStream(columnIndex, inputStream, length);
  }

  @Override
  public boolean rowInserted() throws SQLException {
    return rs.rowInserted();
  }

  @Override
  public boolean first() throws SQLException {
    // Pending change records belong to the row being left, so every move starts by clearing them.
    old.clear();
    // Always restarts from page 0, so the result depends on that page alone: if page 0 is empty
    // this returns false even when later cached pages hold rows.
    goToPage(0);
    rs.beforeFirst();
    boolean f = rs.next();
    if (f) {
      // Takes the baseline snapshot that cancelRowUpdates and checkChanged use for the new row.
      storeRow();
    }
    return f;
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    rs.setFetchDirection(direction);
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    // For BLOB columns, a null or zero-length blob yields null rather than an empty stream; other
    // column types go straight to the page.
    if (rs.getMetaData().getColumnType(columnIndex)==Types.BLOB) {
      Blob bl = rs.getBlob(columnIndex);
      if (bl==null) {
        return null;
      } else if (bl.length()>0) {
        return bl.getBinaryStream();
      } else {
        return null;
      }
    } else {
      return rs.getBinaryStream(columnIndex);
    }
  }

  @Override
  public void close() throws SQLException {
    old.clear();
    // Closes every cached page first and only then the source; the source's close error is logged
    // instead of thrown, so cache.clear still runs in that case.
    for (int i = 0, b = cache.size(); i < b; ++i) {
      cache.get(i).close();
    }
    try {
      src.close();
    } catch (Exception e) {
      logger.error("", "", e);
    }
    cache.clear();
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException {
    // The prior value must be captured before the page is overwritten, otherwise updateDataObject
    // would compare the new value with itself and record nothing.
    updateDataObject(columnLabel, x);
    rs.updateString(columnLabel, x);
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException {
    return rs.getTime(columnLabel);
  }

  @Override
  public boolean absolute(int row) throws SQLException {
    // Positions are global 1-based row numbers counted across all pages. Asking for the current
    // row returns true without moving and without a new snapshot.
    if(getRow()!=row){
      if(row>0){
        int sum = 0,
             pos = 0, i = 0;
        boolean found = false;
        int lastsize = 0;
        int na = i, n = i;
        // Busca la página ya cargada que contiene la fila pedida
        for (int b = cache.size(); na < b; n = i = ++na) {
          // sum is the running count of rows on pages 0..i; the first page where it reaches row
          // holds the target. The extra increment of n in the else branch is overwritten by the
          // loop update, so n always equals i.
          sum += cache.get(i).size();
          if (sum >= row) {
            found = true;
            lastsize = cache.get(i).size();
            break;

          }else {
            n += 1;
          }
        }
        if(!found){
          // Fila fuera de las páginas cargadas: se avanza cargando páginas
          beforeFirst();
          // Walks forward from before the first row, calling next(false) row times so that missing
          // pages are loaded from src on the way; if src runs out first, false is returned with
          // the cursor wherever the walk stopped.
          n = i = 1;
          while ( i <= row) {
            if (!next(false)) {
              return false;
            }
            n = ++i;
          }
          storeRow();
          return true;
        }else {
          // Converts the global row into a position inside page n. Example: pages of 10 and 10
          // rows, row 15: page 0 gives sum 10, page 1 gives sum 20 with lastsize 10, so pos = 10 -
          // (20 - 15) = 5, the fifth row of page 1.
          pos = lastsize - (sum - row);
          goToPage(n);
          // Leaves any insert row on that page before positioning on stored rows.
          rs.moveToCurrentRow();
          rs.first();
          boolean f = rs.absolute(pos);
          if (f) {
            storeRow();
          }
          return f;
        }
      }else {
        // Zero and negative positions are not counted from the end; they park the cursor before
        // the first row and report false.
        beforeFirst();
        return false;
      }
    }
    return true;
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {}
  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { updateDataObject(columnIndex, x); rs.updateTimestamp(columnIndex, x); }
  @Override
  public String getString(String columnLabel) throws SQLException { return rs.getString(columnLabel); }
  @Override
  public boolean previous() throws SQLException {
    old.clear();
    boolean f = false;
    // From after the last row this lands on the page's last row; from before the first row there
    // is nothing earlier on this page.
    if (rs.isAfterLast()) {
      f = rs.last();
    } else if (!rs.isBeforeFirst()) {
      f = rs.previous();
    } else {
      f = false;
    }
    // When the current page has no earlier row, moves to the previous cached page, parks after its
    // last row and retries, so the recursion lands on that page's last row or keeps stepping back
    // over empty pages until page 0.
    if (!f && page() != 0) {
      goToPage(page() - 1);
      rs.afterLast();
      f = previous();
    }
    if (f) {
      storeRow();
    }
    return f;
  }
  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {}
  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }
  public boolean columnUpdated(int columnIndex) throws SQLException { return rs.columnUpdated(columnIndex); }
  @Override
  public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }
  protected void ignoreInserted(Map<String,Object> map) {
    // Hands the map straight to the source; nothing is done with it here.
    src.ignoreInserted(map);
  }
  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException {}

  public String getOldString(String col, String format) {
    // Returns "" when the column has no recorded prior value or that value was null. Only
    // java.sql.Date values are formatted with the pattern; a Timestamp is not a java.sql.Date and
    // falls through to toString.
    Object obj = old.get(col);
    if (obj==null) {
      return "";
    } else if (obj instanceof Date) {
      SimpleDateFormat dt = new SimpleDateFormat(format);
      return dt.format(new java.util.Date (((Date)obj).getTime()));
    } else {
      return obj.toString();
    }
  }

  public void setMaxPages(int maxPages) {
    // Only read when open() builds the source, so changing it after open() does not affect the
    // current source.
    this.maxPages = maxPages;
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException { rs.updateArray(columnLabel, x); }
  public boolean isOpenCursorOnNewPage() { return openCursorOnNewPage; }
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { rs.updateCharacterStream(columnLabel, reader, length); }

  public boolean checkChanged(String columnLabel, Object value) throws SQLException {
    // Compares against the snapshot taken by storeRow, not against the page; findColumn is
    // 1-based, hence the -1. A null/non-null mismatch counts as changed; two non-null values go
    // through objectEquals, so a snapshot BigDecimal 5.0 against an Integer 5 is reported
    // unchanged.
    Object obj = savepoint[rs.findColumn(columnLabel)-1];
    return obj !=null && value == null || obj==null && value !=null || obj!=null && value!= null && !objectEquals(obj, value);
  }

  public Object getOldObject(String col) {
    // Null both for a column never changed and for one whose prior value was null; hasOldValue
    // tells the two apart.
    return old.get(col);
  }
  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException { updateDataObject(columnIndex, x); rs.updateDouble(columnIndex, x); }
  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }
  @Override
  public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {}
  @Override
  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { }
  @Override
  public RowId getRowId(int columnIndex) throws SQLException { return null; }
  @Override
  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {}
  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException { updateDataObject(columnLabel, x); rs.updateByte(columnLabel, x); }
  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { updateDataObject(columnLabel, x); rs.updateObject(columnLabel, x, scaleOrLength); }
  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateDataObject(columnLabel, x); rs.updateBigDecimal(columnLabel, x); }

  public List<Object> getParams() { return params; }
  /**
   * True for java.util.Date and its subclasses, so java.sql.Date and Timestamp compare by
   * milliseconds in objectEquals.
   */
  private boolean isDate(Object obj) { return obj instanceof java.util.Date; }

  public int page() { return page; }
  public boolean hasOldValue(String col) {
    return old.containsKey(col);
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }
  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException { return null; }
  /**
   * Only page 0 can be before the first row; being before the first row of a later page is a
   * position between pages.
   */
  @Override
  public boolean isBeforeFirst() throws SQLException { return page()==0 && rs.isBeforeFirst(); }
  @Override
  public Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }
  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException { rs.updateRef(columnLabel, x); }
  @Override
  public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException { updateDataObject(columnIndex, x); rs.updateDate(columnIndex, x); }
  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { updateDataObject(columnIndex, x); rs.updateObject(columnIndex, x, scaleOrLength); }
  @Override
  public void beforeFirst() throws SQLException {
    // Unlike first(), this neither clears old nor takes a snapshot.
    goToPage(0);
    rs.beforeFirst();
  }
  @Override
  public void updateLong(int columnIndex, long x) throws SQLException { updateDataObject(columnIndex, x); rs.updateLong(columnIndex, x); }
  @Override
  public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException { }
  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }
  @Override
  public void cancelRowUpdates() throws SQLException {
    old.clear();
    // Restores only when the cursor is on a row of a non-empty page; the page-aware checks keep
    // the cursor positions between pages from counting as outside the result.
    if (!isBeforeFirst() && !isAfterLast() && rs.size()>0) {
      restoreRow();
    }
  }
  @Override
  public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException { }
  @Override
  public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { rs.updateCharacterStream(columnIndex, reader, length); }
  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }
  @Override
  public void updateRow() throws SQLException {
    // Nothing is sent to the page here: the current edited values simply become the new baseline
    // and the change records are dropped.
    old.clear();
    storeRow();
  }
  @Override
  public boolean isClosed() throws SQLException { return false; }
  private boolean  goToPage(int i) {
    // Switches only to pages already cached and returns false past the end of cache; page index
    // must be non-negative, since ArrayList.get(-1) throws.
    if (i<=cache.size()-1) {
      rs = cache.get(i);
      page = i;
      return true;
    }
    return false;
  }
  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return null; }
  /**
   * Column name to the value it held before its first change since the last clear; created as a
   * case-insensitive TreeMap in open, so lookups ignore case.
   */
  protected Map<String,Object> old;
  protected List<Object>       params;
  /**
   * Index into cache of the page that rs currently points to.
   */
  protected int                page;
  /**
   * Starts equal to SQL and is only set in the constructor.
   */
  protected String             originalSQL;
  protected CachedRowSetImpl2  rs;
  /**
   * Key columns whose real field names getPrimaryKeysSQL writes into the rewritten query.
   */
  protected List<WFRMetaData>  primaryKeys;
  /**
   * Global row number saved by moveToInsertRow; -1 until the first insert.
   */
  protected int                lastBeforeInsert = -1;
  protected String             SQL;
  /**
   * Guards moveToInsertRow and moveToCurrentRow so each acts once per insert; deleteRow resets it.
   */
  protected boolean            insert           = false;

  /**
   * Stores settings only; no query runs until open(). maxFetchSize is kept in size and passed to
   * the PagedResultSet constructor, together with timeout and maxrows, by open().
   */
  public WFRResultSet(String SQL, List<Object> params, DBConnection con, int maxFetchSize, int timeout, int maxrows, List<WFRMetaData> pkeys) throws Exception {
    this.primaryKeys = pkeys;
    this.params      = params;
    this.size        = maxFetchSize;
    this.SQL         = SQL;
    this.originalSQL = SQL;
    this.con         = con;
    this.timeout     = timeout;
    this.maxrows     = maxrows;
    if (con.isPooled()) {
      // src is still null here, so the setter only stores the flag for open() to pass on.
      setOpenCursorOnNewPage(true);
    }
  }
  @Override
  public float getFloat(String columnLabel) throws SQLException { return rs.getFloat(columnLabel); }
  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException {}
  @Override
  public void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException { rs.updateBinaryStream(columnLabel, inputStream, length); }
  @Override
  public void updateShort(int columnIndex, short x) throws SQLException { updateDataObject(columnIndex, x); rs.updateShort(columnIndex, x); }
  @Override
  public String getNString(String columnLabel) throws SQLException { return null; }
  @Override
  public RowId getRowId(String columnLabel) throws SQLException { return null; }
  @Override
  public URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }
  @Override
  public Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }
  public String getSQL() { return SQL; }
  @Override
  public void deleteRow() throws SQLException {
    old.clear();
    // A page's last remaining row is handled by discarding the whole page from the cache rather
    // than calling deleteRow on it. If it was page 0, the next page becomes page 0 at its first
    // row; otherwise the cursor moves to the last row of the previous page.
    if (rs.size() ==1 && cache.size()>1) {
      // This local shadows the old field and holds the page being removed.
      ResultSet old = rs;
      if (cache.get(0).equals(rs)) {
        rs = cache.get(1);
        rs.first();
      } else {
        rs = cache.get(page()-1);
        rs.last();
        page--;
      }
      cache.remove(old);
      old.close();
    } else {
       rs.deleteRow();
       // After a delete the page cursor is stepped back; the checks below move it onto a real row:
       // after last goes back one, before first goes forward to the new first row or, on a later
       // page, to the previous page's last row. Errors in these moves are ignored.
       rs.previous();
       try {
         if (rs.isAfterLast()) {
           rs.previous();
         } else if (rs.isBeforeFirst()) {
           rs.next();
           if (page>0) {
             rs = cache.get(page()-1);
             rs.last();
             page--;
           }
         }
       } catch (Exception e) {
       }
    }
    // Whatever row the cursor ended on becomes the new baseline, and any pending insert state is
    // dropped.
    storeRow();
    insert = false;
  }
  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException {}
  @Override
  public void updateNString(int columnIndex, String x) throws SQLException {}
  @Override
  public String getString(int columnIndex) throws SQLException { return rs.getString(columnIndex); }
  @Override
  public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
  @Override
  public Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }
  @Override
  public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
  @Override
  public double getDouble(String columnLabel) throws SQLException { return rs.getDouble(columnLabel); }
  public String getOldString(String col) {
    // Same as the two-argument form with a fixed pattern argument.
    return getOldString(col, a.a(""));
  }
  @Override
  public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }
  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }
  @Override
  public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }
  @Override
  public void updateString(int columnIndex, String x) throws SQLException { updateDataObject(columnIndex, x); rs.updateString(columnIndex, x); }
  @Override
  public boolean wasNull() throws SQLException { return rs.wasNull(); }
  @Override
  public void updateShort(String columnLabel, short x) throws SQLException { updateDataObject(columnLabel, x); rs.updateShort(columnLabel, x); }
  @Override
  public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException { }
  @Override
  public NClob getNClob(String columnLabel) throws SQLException { return null; }
  @Override
  public void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException { rs.updateAsciiStream(columnIndex, inputStream, length); }
  @Override
  public Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }
  @Override
  public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException { }
  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException { return null; }
  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { }
  @Override
  public Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }

  protected String getPrimaryKeysSQL() {
    // Uses only the first match on the trimmed SQL and needs at least three capture groups: group
    // 1 is kept, group 2 is dropped and replaced by the key columns' real field names with a fixed
    // string between consecutive names and another after the last, then group 3 is kept. With no
    // match the result is the empty string.
    Pattern pattern = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
    Matcher m = pattern.matcher(SQL.trim());
    StringBuffer buf = new StringBuffer();
    if (m.find()) {
      buf.append(m.group(1));
       for (int i = 0, b = primaryKeys.size(); i < b; ++i) {
         WFRMetaData md = primaryKeys.get(i);
         buf.append(md.getRealField());
         if (i != primaryKeys.size()-1) {
           buf.append(a.a(""));
         }
       }
       buf.append(a.a(""));
       buf.append(m.group(3));
    }
    return buf.toString();
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }
  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { return null; }

  @Override
  public void insertRow() throws SQLException {
    // Does not clear the insert flag or old; moveToCurrentRow does that when leaving the insert
    // row.
    rs.insertRow();
  }

  @Override
  public void updateNull(int columnIndex) throws SQLException { updateDataObject(columnIndex, (String)null); rs.updateNull(columnIndex); }
  @Override
  public void updateNull(String columnLabel) throws SQLException { updateDataObject(columnLabel, null); rs.updateNull(columnLabel); }
  @Override
  public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }
  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException { return null; }
  @Override
  public int getRow() throws SQLException {
    // Sums the sizes of all pages before the current one, found by equals on the cached pages, and
    // adds the in-page row. Example: pages of 10 and 10 rows, third row of page 1 gives 10 + 3 =
    // 13. A page row of 0 yields 0.
    int row = 0;
    if (rs.getRow()!=0) {
      // Suma las filas de las páginas anteriores a la actual
      for (int i = 0, b = cache.size(); i < b; ++i) {
        if (cache.get(i).equals(rs)) {
          break;
        }
        row+=cache.get(i).size();
      }
      row+=rs.getRow();
    } else {
      row = 0;
    }
    return row;
  }
  @Override
  public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }
  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException { rs.updateClob(columnIndex, x); }
  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException { rs.updateArray(columnIndex, x); }
  /**
   * True only after src has reported no more pages; before that, the last row of the last cached
   * page is not reported as last because a further page may still exist.
   */
  @Override
  public boolean isLast() throws SQLException { return end && page()==cache.size()-1 && rs.isLast(); }
  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateDataObject(columnLabel, x); rs.updateTimestamp(columnLabel, x); }
  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException { }
  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException { rs.updateRef(columnIndex, x); }
  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException { return null; }
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
  @Override
  public void updateClob(int columnIndex, Reader reader) throws SQLException {}
  @Override
  public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }
  @Override
  public NClob getNClob(int columnIndex) throws SQLException { return null ;}
  @Override
  public void updateNClob(int columnIndex, Reader reader) throws SQLException {}
  @Override
  public void refreshRow() throws SQLException { rs.refreshRow(); }
  @Override
  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {}
  @Override
  public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
  @Override
  public void updateLong(String columnLabel, long x) throws SQLException { updateDataObject(columnLabel, x); rs.updateLong(columnLabel, x); }
  @Override
  public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
  @Override
  public void updateNClob(String columnLabel, Reader reader) throws SQLException {}
  @Override
  public Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }
  @Override
  public float getFloat(int columnIndex) throws SQLException { return rs.getFloat(columnIndex); }
  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    // BLOB columns return the whole blob, CLOB columns return their text encoded with the platform
    // default charset, both as null when the value is null; other types go to the page. Lengths
    // are cast to int.
    int type = rs.getMetaData().getColumnType(columnIndex);
    if (type==Types.BLOB) {
      Blob bl = rs.getBlob(columnIndex);
      if (bl == null) {
        return null;
      } else {
        return bl.getBytes(1, (int)bl.length());
      }
    } else if (type==Types.CLOB) {
      Clob cl = rs.getClob(columnIndex);
      if (cl==null) {
        return null;
      } else {
        return cl.getSubString(1, (int)cl.length()).getBytes();
      }
    } else {
      return rs.getBytes(columnIndex);
    }
  }
  /**
   * Only the first row of page 0 is the first row of the result.
   */
  @Override
  public boolean isFirst() throws SQLException { return page()==0 && rs.isFirst(); }
  @Override
  public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {}
  @Override
  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {}
  @Override
  public boolean next() throws SQLException {
    // The public move always snapshots the new row; next(false) lets bulk walks skip that until
    // they stop.
    return next(true);
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException { updateDataObject(columnIndex, x); rs.updateFloat(columnIndex, x); }
  public boolean columnUpdated(String columnLabel) throws SQLException { return rs.columnUpdated(columnLabel); }
  /**
   * As with isLast, only reported once src is exhausted and the cursor is past the last cached
   * page's rows.
   */
  @Override
  public boolean isAfterLast() throws SQLException { return end && page()==cache.size()-1 && rs.isAfterLast(); }

  private void updateDataObject(int columnIndex, Object data) throws SQLException {
    // Records nothing when the new value equals the current one under objectEquals, so writing
    // "abc" over "abc " or Integer 5 over BigDecimal 5 leaves old unchanged.
    if (
        rs.getObject(columnIndex)!=null && data ==null
        || rs.getObject(columnIndex)==null && data!=null
        || rs.getObject(columnIndex)!=null && data!=null && !objectEquals(rs.getObject(columnIndex), data)) {
      // Only the first change of a column is kept, so repeated edits still report the value the
      // row had before editing began; the key is the metadata column name.
      if (!old.containsKey(getMetaData().getColumnName(columnIndex))) {
        old.put(getMetaData().getColumnName(columnIndex), rs.getObject(columnIndex));
      }
    }
  }

  public int getMaxPages() {
    return maxPages;
  }

  private void updateDataObject(String columnLabel, Object data) throws SQLException {
    if (
        rs.getObject(columnLabel)!=null && data ==null
        || rs.getObject(columnLabel)==null && data!=null
        || rs.getObject(columnLabel)!=null && data!=null && !objectEquals(rs.getObject(columnLabel), data)) {
      // Same rule as the index form, but keyed by the label as given; old ignores case, so "NAME"
      // and "name" share one entry.
      if (!old.containsKey(columnLabel)) {
        old.put(columnLabel, rs.getObject(columnLabel));
      }
    }
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException { updateDataObject(columnIndex, x); rs.updateByte(columnIndex, x); }
  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateDataObject(columnLabel, x); rs.updateBoolean(columnLabel, x); }
  @Override
  public int getInt(int columnIndex) throws SQLException { return rs.getInt(columnIndex); }
  /**
   * Non-BigDecimal numbers are rebuilt from their text, e.g. Double 2.5 becomes 2.5; a NaN or
   * infinite Double has no decimal form and new BigDecimal throws NumberFormatException.
   */
  private BigDecimal getBigDecimal(Object obj) {
    if (obj instanceof BigDecimal) {
      return (BigDecimal) obj;
    } else {
      return new BigDecimal(obj.toString());
    }
  }
  @Override
  public String getNString(int columnIndex) throws SQLException { return null; }
  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException { updateDataObject(columnLabel, x); rs.updateFloat(columnLabel, x); }
  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(rs.findColumn(columnLabel)); }
  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }
  @Override
  public int getHoldability() throws SQLException { return 0; }
  /**
   * Relative moves are not supported; every call throws.
   */
  @Override
  public boolean relative(int rows) throws SQLException { throw new SQLException(a.a("")); }
  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }
  @Override
  public void clearWarnings() throws SQLException { rs.clearWarnings(); }
  /**
   * Resolves the label to an index so the BLOB handling of the index form applies.
   */
  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateBytes(rs.findColumn(columnLabel), x); }
  @Override
  public void updateObject(String column, Object x) throws SQLException {
    // A java.util.Date whose class name does not start with a given prefix is replaced by a
    // java.sql.Date built from the same millisecond value before being recorded and stored.
    if (x!=null && x instanceof java.util.Date && !x.getClass().getName().startsWith(a.a(""))) {
      x = new Date(((java.util.Date) x).getTime());
    }
    updateDataObject(column, x);
    rs.updateObject(column, x);
  }

  @Override
  public Statement getStatement() throws SQLException { return rs.getStatement(); }
  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException { return null; }

  private static Logger        logger           = Logger.getLogger(WFRResultSet.class);
  /**
   * Public and 0 by default; open() hands it to the source.
   */
  public int                   maxPages         = 0;

  public void open(ResultSet rs) throws Exception {
    // The incoming result set is rewound when it allows it; a failure, as on a forward-only set,
    // is ignored and reading starts where that set stands.
    try {
      rs.beforeFirst();
    } catch (Exception e) {}
    this.cache = new ArrayList<CachedRowSetImpl2>();
    this.old   = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    src = new PagedResultSet(SQL, con);
    src.open(rs);
    // This source wraps an already executed result, so it is given no page limit and does not
    // reopen a cursor for later pages.
    src.setMaxPages(Integer.MAX_VALUE);
    src.setOpenCursorOnNewPage(false);
    this.rs = new CachedRowSetImpl2();
    // Only the first page is read now; later pages come from src.nextPage as next walks past the
    // cache.
    this.rs.populate(src);
    cache.add(this.rs);
    end = false;
    // Sized from the first page's metadata; storeRow and restoreRow rely on every page having the
    // same column count.
    savepoint = new Object[this.rs.getMetaData().getColumnCount()];
    beforeFirst(); //Posicion lógica inicial anterior a la primera fila.
  }
  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException { updateDataObject(columnLabel, x); rs.updateTime(columnLabel, x); }
  @Override
  public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }
  /**
   * type.cast does no conversion and throws ClassCastException when the value is not an instance
   * of type.
   */
  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return type.cast(getObject(columnIndex)); }
  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return type.cast(getObject(columnLabel)); }
  @Override
  public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {}
  public DBConnection getConnection() { return con; }
  /**
   * Baseline copy of the current row, one slot per column at index column-1, refreshed by storeRow
   * on moves, updateRow, insert and delete.
   */
  protected Object[] savepoint;
  protected int timeout;
  protected int maxrows;
  protected int size;
  protected DBConnection con;
  /**
   * Pages in read order; the list position is the page index used by page, goToPage and getRow.
   */
  protected List<CachedRowSetImpl2> cache;
  protected PagedResultSet     src;
  /**
   * Set once src.nextPage returns false; isLast and isAfterLast only answer true after that.
   */
  protected boolean            end;

  protected void restoreRow() throws SQLException {
    try {
      // Writes the snapshot back column by column; the first failing write ends the loop silently,
      // leaving later columns with their edited values.
      for (int i = 0 ; i < savepoint.length; i++) {
        rs.updateObject(i + 1, savepoint[i]);
      }
    } catch (Exception e) {}
  }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException {}
  @Override
  public byte getByte(String columnLabel) throws SQLException { return rs.getByte(columnLabel); }
  @Override
  public double getDouble(int columnIndex) throws SQLException { return rs.getDouble(columnIndex); }
  @Override
  public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }
  @Override
  public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {}

  private boolean objectEquals(Object a, Object b) {
    // Numbers compare by their double value, so Integer 1 equals BigDecimal 1.00; dates compare by
    // milliseconds, so a java.sql.Date and a Timestamp with the same time are equal; strings
    // compare after trimming both ends. Everything else uses equals, with a non-null first
    // argument as every caller passes.
    if (isNumeric(a) && isNumeric(b)) {
      return getBigDecimal(a).doubleValue() == getBigDecimal(b).doubleValue();
    } else if (isDate(a) && isDate(b)){
      return ((java.util.Date) a).getTime() - ((java.util.Date) b).getTime() ==0L ;
    } else if (a instanceof String && b instanceof String) {
      return a.toString().trim().equals(b.toString().trim());
    } else {
      return a.equals(b);
    }
  }
  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }
  public boolean changed(String field) {
    // Lookup ignores case because old is a case-insensitive map.
    return old.containsKey(field);
  }
  @Override
  public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }
  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }
  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { updateDataObject(columnIndex, x); rs.updateBoolean(columnIndex, x); }

  public void open() throws Exception {
    // Runs the query through a new source built from the stored SQL, params and settings; maxPages
    // and the cursor flag are set before src.open so they apply to it.
    this.cache = new ArrayList<CachedRowSetImpl2>();
    this.old   = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    src = new PagedResultSet(SQL, params, con, size, timeout, maxrows);
    src.setMaxPages(this.maxPages);
    src.setOpenCursorOnNewPage(this.openCursorOnNewPage);
    src.open();
    this.rs = new CachedRowSetImpl2();
    // Only the first page is read here; later pages are fetched on demand by next.
    this.rs.populate(src);
    cache.add(this.rs);
    end = false;
    savepoint = new Object[this.rs.getMetaData().getColumnCount()];
  }
  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException { updateDataObject(columnLabel, x); rs.updateDouble(columnLabel, x); }
  @Override
  public Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }
  @Override
  public Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }
  @Override
  public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }
  @Override
  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {}
  @Override
  public void updateObject(int column, Object x) throws SQLException{
    if (x!=null && x instanceof java.util.Date && !x.getClass().getName().startsWith(a.a(""))) {
      x = new Date(((java.util.Date) x).getTime());
    }
    updateDataObject(column, x);
    rs.updateObject(column, x);
  }
  @Override
  public void updateInt(int columnIndex, int x) throws SQLException { updateDataObject(columnIndex, x); rs.updateInt(columnIndex, x); }
  @Override
  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {}
  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {}
  @Override
  public Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }
  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    updateDataObject(columnIndex, x);
    // BLOB columns receive the bytes as a SerialBlob, or a SQL null when x is null; the change is
    // recorded before the page is written.
    if (rs.getMetaData().getColumnType(columnIndex)==Types.BLOB) {
      if (x==null) {
        rs.updateNull(columnIndex);
      } else {
        rs.updateBlob(columnIndex, new SerialBlob(x));
      }
    } else {
      rs.updateBytes(columnIndex, x);
    }
  }
  @Override
  public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(rs.findColumn(columnLabel)); }
  @Override
  public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {}
  @Override
  public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }
  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException { updateDataObject(columnLabel, x); rs.updateDate(columnLabel, x); }
  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { updateDataObject(columnIndex, x); rs.updateBigDecimal(columnIndex, x); }
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {}
  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }
  @Override
  public void updateInt(String columnLabel, int x) throws SQLException { updateDataObject(columnLabel, x); rs.updateInt(columnLabel, x); }
  @Override
  public void updateClob(String columnLabel, Reader reader) throws SQLException {}

  @Override
  public void moveToCurrentRow() throws SQLException {
    // Acts only while an insert is pending; the row returned to becomes the new baseline.
    if (insert) {
      ins = false;
      old.clear();
      rs.moveToCurrentRow();
      storeRow();
      insert = false;
    }
  }
  @Override
  public int getType() throws SQLException { return rs.getType(); }
  @Override
  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {}
  private boolean isNumeric(Object obj) { return obj instanceof Number; }
  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException { rs.updateClob(columnLabel, x); }
  private boolean next(boolean populateFlag) throws SQLException {
    old.clear();
    boolean f = false;

    try {
      // An empty page is not asked to move, and errors from the in-page move are swallowed, so
      // both fall through to the page-change logic.
      if (rs.size()!=0) {
        f = rs.next();
      }
    } catch (Exception e) {
    }
    if (!f) {
      // Only when on the last cached page is more data requested from src; otherwise the next
      // already cached page is used.
      if (page()==cache.size()-1) {
        // Última página en caché: se carga la siguiente desde el origen
        if (src.nextPage()) {
          CachedRowSetImpl2 r = new CachedRowSetImpl2();
          r.populate(src);
          // An empty new page is closed and not cached, and the call returns false without setting
          // end.
          if (r.size()!=0) {
            cache.add(r);
            rs = r;
            f = rs.next();
            page++;
          } else {
            r.close();
            f = false;
          }
        } else {
          // No more pages: from here isLast and isAfterLast can report true.
          end = true;
        }
      } else if (goToPage(page()+1)) {
        if (rs.size()!=0) {
          // A cached page may have been left anywhere, so it is rewound before taking its first
          // row.
          rs.beforeFirst();
          f = rs.next();
        } else {
          // Skips an empty cached page by recursing; this goes through the public next, which
          // takes the snapshot even when populateFlag is false.
          f = next();
        }
      } else {
        f = false;
      }
    }

    if (f && populateFlag) {
      storeRow();
    }
    return f;
  }
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
  @Override
  public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }
  public boolean changed() {
    // True once any column of the current row has a recorded prior value.
    return !old.isEmpty();
  }
  @Override
  public boolean last() throws SQLException {
    old.clear();
    // Unless already after the last row, jumps to the last cached page and walks forward with
    // next(false) until src is exhausted, loading every remaining page, before moving to the final
    // row.
    if (!isAfterLast()) {
      rs = cache.get(cache.size()-1);
      rs.last();
      while (next(false)) {}
    }
    // The snapshot is taken once at the end rather than for every row passed.
    boolean res = rs.last();
    if (res) {
      storeRow();
    }
    return res;
  }
  @Override
  public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }

  @Override
  public Clob getClob(String columnLabel) throws SQLException {    return rs.getClob(columnLabel);  }
  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {return rs.getDate(columnLabel, cal); }
  public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
    this.openCursorOnNewPage = openCursorOnNewPage;
    // Before open() src is null and only the field is set; open() passes it on later.
    if (src!=null) {
      src.setOpenCursorOnNewPage(openCursorOnNewPage);
    }
  }

  public int getRowBeforeInsert() {
    // Global row number from just before the last moveToInsertRow, or -1 if none.
    return lastBeforeInsert;
  }

  @Override
  public void moveToInsertRow() throws SQLException {
    // Repeated calls during one insert do nothing, so the saved row number is not overwritten by
    // the insert row's position.
    if (!insert) {
      insert = true;
      lastBeforeInsert = getRow();
      ins  = true;
      old.clear();
      rs.moveToInsertRow();
      // Starts the insert row with a SQL null in every column; the snapshot below then holds those
      // nulls, so cancelRowUpdates resets the row to all nulls.
      for (int i = 1, b = rs.getMetaData().getColumnCount(); i <= b; ++i) {
        rs.updateNull(i);
      }
      storeRow();
    }
  }
  protected void storeRow() throws SQLException {
    // Reads every column of the current row; a column whose read throws keeps its earlier snapshot
    // value.
    for (int i = 0, b = savepoint.length; i < b; ++i) {
      try {
        savepoint[i] = rs.getObject(i + 1);
      } catch (Exception e2) {}
    }
  }
  @Override
  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {}
  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {}
  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return null; }
  @Override
  public String getCursorName() throws SQLException { return rs.getCursorName(); }
  @Override
  public URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }
  @Override
  public void afterLast() throws SQLException {
    // Loads every remaining page through last(); on an empty result no row is found and the
    // position is left as it was.
    if (last()) {
      rs.afterLast();
    }
  }
  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {return rs.getTimestamp(columnLabel, cal); }
  @Override
  public Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }
  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException { updateDataObject(columnIndex, x); rs.updateTime(columnIndex, x); }
  @Override
  public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
  @Override
  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {}
  @Override
  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { }
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { }
  @Override
  public void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException { rs.updateAsciiStream(columnLabel, inputStream, length); }
  @Override
  public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }

}
