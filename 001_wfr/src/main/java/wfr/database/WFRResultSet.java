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

  protected boolean            ins           = false;
  public boolean               openCursorOnNewPage;

  private static final long    serialVersionUID = -8421101952607299374L;

  @Override
  public void updateBinaryStream(int a, InputStream b, int c) throws SQLException {
    rs.updateBinaryStream(a, b, c);
  }

  @Override
  public boolean rowInserted() throws SQLException {
    return rs.rowInserted();
  }

  @Override
  public boolean first() throws SQLException {
    old.clear();
    goToPage(0);
    rs.beforeFirst();
    boolean f = rs.next();
    if (f) {
      storeRow();
    }
    return f;
  }

  @Override
  public void setFetchDirection(int a) throws SQLException {
    rs.setFetchDirection(a);
  }

  @Override
  public InputStream getBinaryStream(int a) throws SQLException {
    if (rs.getMetaData().getColumnType(a)==Types.BLOB) {
      Blob bl = rs.getBlob(a);
      if (bl==null) {
        return null;
      } else if (bl.length()>0) {
        return bl.getBinaryStream();
      } else {
        return null;
      }
    } else {
      return rs.getBinaryStream(a);
    }
  }

  @Override
  public void close() throws SQLException {
    old.clear();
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
  public void updateString(String a, String b) throws SQLException {
    updateDataObject(a, b);
    rs.updateString(a, b);
  }

  @Override
  public Time getTime(String a) throws SQLException {
    return rs.getTime(a);
  }

  @Override
  public boolean absolute(int a) throws SQLException {
    if(getRow()!=a){
      if(a>0){
        int sum = 0,
             pos = 0, i = 0;
        boolean found = false;
        int lastsize = 0;
        int na = i, n = i;
        // Busca la página ya cargada que contiene la fila pedida
        for (int b = cache.size(); na < b; n = i = ++na) {
          sum += cache.get(i).size();
          if (sum >= a) {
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
          n = i = 1;
          while ( i <= a) {
            if (!next(false)) {
              return false;
            }
            n = ++i;
          }
          storeRow();
          return true;
        }else {
          pos = lastsize - (sum - a);
          goToPage(n);
          rs.moveToCurrentRow();
          rs.first();
          boolean f = rs.absolute(pos);
          if (f) {
            storeRow();
          }
          return f;
        }
      }else {
        beforeFirst();
        return false;
      }
    }
    return true;
  }

  @Override
  public void updateNCharacterStream(String a, Reader b) throws SQLException {}
  @Override
  public void updateTimestamp(int a, Timestamp b) throws SQLException { updateDataObject(a, b); rs.updateTimestamp(a, b); }
  @Override
  public String getString(String a) throws SQLException { return rs.getString(a); }
  @Override
  public boolean previous() throws SQLException {
    old.clear();
    boolean f = false;
    if (rs.isAfterLast()) {
      f = rs.last();
    } else if (!rs.isBeforeFirst()) {
      f = rs.previous();
    } else {
      f = false;
    }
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
  public void updateSQLXML(int a, SQLXML b) throws SQLException {}
  @Override
  public void updateBlob(int a, Blob b) throws SQLException { rs.updateBlob(a, b); }
  public boolean columnUpdated(int a) throws SQLException { return rs.columnUpdated(a); }
  @Override
  public boolean getBoolean(String a) throws SQLException { return rs.getBoolean(a); }
  protected void ignoreInserted(Map<String,Object> map) {
    src.ignoreInserted(map);
  }
  @Override
  public void updateRowId(int a, RowId b) throws SQLException {}

  public String getOldString(String col, String format) {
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
    this.maxPages = maxPages;
  }

  @Override
  public void updateArray(String arg0, Array arg1) throws SQLException { rs.updateArray(arg0, arg1); }
  public boolean isOpenCursorOnNewPage() { return openCursorOnNewPage; }
  @Override
  public void updateCharacterStream(String a, Reader b, int c) throws SQLException { rs.updateCharacterStream(a, b, c); }

  public boolean checkChanged(String a, Object b) throws SQLException {
    Object obj = savepoint[rs.findColumn(a)-1];
    return obj !=null && b == null || obj==null && b !=null || obj!=null && b!= null && !objectEquals(obj, b);
  }

  public Object getOldObject(String col) {
    return old.get(col);
  }
  @Override
  public void updateDouble(int a, double b) throws SQLException { updateDataObject(a, b); rs.updateDouble(a, b); }
  @Override
  public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return rs.getTimestamp(a, b); }
  @Override
  public void updateBinaryStream(String a, InputStream b) throws SQLException {}
  @Override
  public void updateBlob(String a, InputStream b, long c) throws SQLException { }
  @Override
  public RowId getRowId(int arg0) throws SQLException { return null; }
  @Override
  public void updateCharacterStream(int a, Reader b, long c) throws SQLException {}
  @Override
  public void updateByte(String a, byte b) throws SQLException { updateDataObject(a, b); rs.updateByte(a, b); }
  @Override
  public void updateObject(String a, Object b, int c) throws SQLException { updateDataObject(a, b); rs.updateObject(a, b, c); }
  @Override
  public void updateBigDecimal(String a, BigDecimal b) throws SQLException { updateDataObject(a, b); rs.updateBigDecimal(a, b); }

  public List<Object> getParams() { return params; }
  private boolean isDate(Object obj) { return obj instanceof java.util.Date; }

  public int page() { return page; }
  public boolean hasOldValue(String col) {
    return old.containsKey(col);
  }

  @Override
  public Reader getCharacterStream(String a) throws SQLException { return rs.getCharacterStream(a); }
  @Override
  public Reader getNCharacterStream(int arg0) throws SQLException { return null; }
  @Override
  public boolean isBeforeFirst() throws SQLException { return page()==0 && rs.isBeforeFirst(); }
  @Override
  public Blob getBlob(int a) throws SQLException { return rs.getBlob(a); }
  @Override
  public void updateRef(String a, Ref b) throws SQLException { rs.updateRef(a, b); }
  @Override
  public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
  @Override
  public void updateDate(int a, Date b) throws SQLException { updateDataObject(a, b); rs.updateDate(a, b); }
  @Override
  public void updateObject(int a, Object b, int c) throws SQLException { updateDataObject(a, b); rs.updateObject(a, b, c); }
  @Override
  public void beforeFirst() throws SQLException {
    goToPage(0);
    rs.beforeFirst();
  }
  @Override
  public void updateLong(int a, long b) throws SQLException { updateDataObject(a, b); rs.updateLong(a, b); }
  @Override
  public void updateAsciiStream(int a, InputStream b) throws SQLException { }
  @Override
  public Time getTime(int a, Calendar b) throws SQLException { return rs.getTime(a, b); }
  @Override
  public void cancelRowUpdates() throws SQLException {
    old.clear();
    if (!isBeforeFirst() && !isAfterLast() && rs.size()>0) {
      restoreRow();
    }
  }
  @Override
  public void updateBinaryStream(int a, InputStream b) throws SQLException { }
  @Override
  public void updateCharacterStream(int a, Reader b, int c) throws SQLException { rs.updateCharacterStream(a, b, c); }
  @Override
  public Time getTime(String a, Calendar b) throws SQLException { return rs.getTime(a, b); }
  @Override
  public void updateRow() throws SQLException {
    old.clear();
    storeRow();
  }
  @Override
  public boolean isClosed() throws SQLException { return false; }
  private boolean  goToPage(int i) {
    if (i<=cache.size()-1) {
      rs = cache.get(i);
      page = i;
      return true;
    }
    return false;
  }
  @Override
  public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException { return null; }
  protected Map<String,Object> old;
  protected List<Object>       params;
  protected int                page;
  protected String             originalSQL;
  protected CachedRowSetImpl2  rs;
  protected List<WFRMetaData>  primaryKeys;
  protected int                lastBeforeInsert = -1;
  protected String             SQL;
  protected boolean            insert           = false;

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
      setOpenCursorOnNewPage(true);
    }
  }
  @Override
  public float getFloat(String a) throws SQLException { return rs.getFloat(a); }
  @Override
  public void updateNClob(String a, NClob b) throws SQLException {}
  @Override
  public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { rs.updateBinaryStream(a, b, c); }
  @Override
  public void updateShort(int a, short b) throws SQLException { updateDataObject(a, b); rs.updateShort(a, b); }
  @Override
  public String getNString(String arg0) throws SQLException { return null; }
  @Override
  public RowId getRowId(String arg0) throws SQLException { return null; }
  @Override
  public URL getURL(int a) throws SQLException { return rs.getURL(a); }
  @Override
  public Date getDate(int a) throws SQLException { return rs.getDate(a); }
  public String getSQL() { return SQL; }
  @Override
  public void deleteRow() throws SQLException {
    old.clear();
    if (rs.size() ==1 && cache.size()>1) {
      ResultSet old = rs;
      if (cache.get(0).equals(rs)) {
        rs = cache.get(1);
        rs.first();
      } else {
        rs = cache.get(page()-1);
        rs.last();
      }
      cache.remove(old);
      old.close();
    } else {
       rs.deleteRow();
       rs.previous();
       try {
         if (rs.isAfterLast()) {
           rs.previous();
         } else if (rs.isBeforeFirst()) {
           rs.next();
           if (page>0) {
             rs = cache.get(page()-1);
             rs.last();
           }
         }
       } catch (Exception e) {
       }
    }
    if (page>0) {
      page--;
    }
    storeRow();
    insert = false;
  }
  @Override
  public void updateRowId(String a, RowId b) throws SQLException {}
  @Override
  public void updateNString(int a, String b) throws SQLException {}
  @Override
  public String getString(int a) throws SQLException { return rs.getString(a); }
  @Override
  public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
  @Override
  public Time getTime(int a) throws SQLException { return rs.getTime(a); }
  @Override
  public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
  @Override
  public double getDouble(String a) throws SQLException { return rs.getDouble(a); }
  public String getOldString(String col) {
    return getOldString(col, a.a(""));
  }
  @Override
  public long getLong(int a) throws SQLException { return rs.getLong(a); }
  @Override
  public Timestamp getTimestamp(int a) throws SQLException { return rs.getTimestamp(a); }
  @Override
  public short getShort(int a) throws SQLException { return rs.getShort(a); }
  @Override
  public void updateString(int a, String b) throws SQLException { updateDataObject(a, b); rs.updateString(a, b); }
  @Override
  public boolean wasNull() throws SQLException { return rs.wasNull(); }
  @Override
  public void updateShort(String a, short b) throws SQLException { updateDataObject(a, b); rs.updateShort(a, b); }
  @Override
  public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { }
  @Override
  public NClob getNClob(String arg0) throws SQLException { return null; }
  @Override
  public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { rs.updateAsciiStream(a, b, c); }
  @Override
  public Array getArray(int arg0) throws SQLException { return rs.getArray(arg0); }
  @Override
  public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { }
  @Override
  public SQLXML getSQLXML(int arg0) throws SQLException { return null; }
  @Override
  public Date getDate(int a, Calendar b) throws SQLException { return rs.getDate(a, b); }
  @Override
  public void updateBlob(int a, InputStream b) throws SQLException { }
  @Override
  public Clob getClob(int a) throws SQLException { return rs.getClob(a); }

  protected String getPrimaryKeysSQL() {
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
  public void updateBlob(String a, Blob b) throws SQLException { rs.updateBlob(a, b); }
  @Override
  public InputStream getUnicodeStream(String a) throws SQLException { return null; }

  @Override
  public void insertRow() throws SQLException {
    rs.insertRow();
  }

  @Override
  public void updateNull(int a) throws SQLException { updateDataObject(a, (String)null); rs.updateNull(a); }
  @Override
  public void updateNull(String a) throws SQLException { updateDataObject(a, null); rs.updateNull(a); }
  @Override
  public long getLong(String a) throws SQLException { return rs.getLong(a); }
  @Override
  public InputStream getUnicodeStream(int arg0) throws SQLException { return null; }
  @Override
  public int getRow() throws SQLException {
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
  public byte getByte(int a) throws SQLException { return rs.getByte(a); }
  @Override
  public void updateClob(int a, Clob b) throws SQLException { rs.updateClob(a, b); }
  @Override
  public void updateArray(int a, Array b) throws SQLException { rs.updateArray(a, b); }
  @Override
  public boolean isLast() throws SQLException { return end && page()==cache.size()-1 && rs.isLast(); }
  @Override
  public void updateTimestamp(String a, Timestamp b) throws SQLException { updateDataObject(a, b); rs.updateTimestamp(a, b); }
  @Override
  public void updateNClob(int a, NClob b) throws SQLException { }
  @Override
  public void updateRef(int a, Ref p) throws SQLException { rs.updateRef(a, p); }
  @Override
  public SQLXML getSQLXML(String arg0) throws SQLException { return null; }
  @Override
  public <T> T unwrap(Class<T> a) throws SQLException { return null; }
  @Override
  public void updateClob(int a, Reader b) throws SQLException {}
  @Override
  public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }
  @Override
  public NClob getNClob(int a) throws SQLException { return null ;}
  @Override
  public void updateNClob(int a, Reader b) throws SQLException {}
  @Override
  public void refreshRow() throws SQLException { rs.refreshRow(); }
  @Override
  public void updateCharacterStream(int a, Reader b) throws SQLException {}
  @Override
  public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
  @Override
  public void updateLong(String a, long b) throws SQLException { updateDataObject(a, b); rs.updateLong(a, b); }
  @Override
  public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
  @Override
  public void updateNClob(String a, Reader b) throws SQLException {}
  @Override
  public Array getArray(String arg0) throws SQLException { return rs.getArray(arg0); }
  @Override
  public float getFloat(int a) throws SQLException { return rs.getFloat(a); }
  @Override
  public byte[] getBytes(int a) throws SQLException {
    int type = rs.getMetaData().getColumnType(a);
    if (type==Types.BLOB) {
      Blob bl = rs.getBlob(a);
      if (bl == null) {
        return null;
      } else {
        return bl.getBytes(1, (int)bl.length());
      }
    } else if (type==Types.CLOB) {
      Clob cl = rs.getClob(a);
      if (cl==null) {
        return null;
      } else {
        return cl.getSubString(1, (int)cl.length()).getBytes();
      }
    } else {
      return rs.getBytes(a);
    }
  }
  @Override
  public boolean isFirst() throws SQLException { return page()==0 && rs.isFirst(); }
  @Override
  public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {}
  @Override
  public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {}
  @Override
  public boolean next() throws SQLException {
    return next(true);
  }

  @Override
  public void updateFloat(int a, float b) throws SQLException { updateDataObject(a, b); rs.updateFloat(a, b); }
  public boolean columnUpdated(String a) throws SQLException { return rs.columnUpdated(a); }
  @Override
  public boolean isAfterLast() throws SQLException { return end && page()==cache.size()-1 && rs.isAfterLast(); }

  private void updateDataObject(int a, Object data) throws SQLException {
    if (
        rs.getObject(a)!=null && data ==null
        || rs.getObject(a)==null && data!=null
        || rs.getObject(a)!=null && data!=null && !objectEquals(rs.getObject(a), data)) {
      if (!old.containsKey(getMetaData().getColumnName(a))) {
        old.put(getMetaData().getColumnName(a), rs.getObject(a));
      }
    }
  }

  public int getMaxPages() {
    return maxPages;
  }

  private void updateDataObject(String a, Object data) throws SQLException {
    if (
        rs.getObject(a)!=null && data ==null
        || rs.getObject(a)==null && data!=null
        || rs.getObject(a)!=null && data!=null && !objectEquals(rs.getObject(a), data)) {
      if (!old.containsKey(a)) {
        old.put(a, rs.getObject(a));
      }
    }
  }

  @Override
  public void updateByte(int a, byte b) throws SQLException { updateDataObject(a, b); rs.updateByte(a, b); }
  @Override
  public void updateBoolean(String a, boolean b) throws SQLException { updateDataObject(a, b); rs.updateBoolean(a, b); }
  @Override
  public int getInt(int a) throws SQLException { return rs.getInt(a); }
  private BigDecimal getBigDecimal(Object obj) {
    if (obj instanceof BigDecimal) {
      return (BigDecimal) obj;
    } else {
      return new BigDecimal(obj.toString());
    }
  }
  @Override
  public String getNString(int arg0) throws SQLException { return null; }
  @Override
  public void updateFloat(String a, float b) throws SQLException { updateDataObject(a, b); rs.updateFloat(a, b); }
  @Override
  public InputStream getBinaryStream(String a) throws SQLException { return getBinaryStream(rs.findColumn(a)); }
  @Override
  public Reader getCharacterStream(int a) throws SQLException { return rs.getCharacterStream(a); }
  @Override
  public int getHoldability() throws SQLException { return 0; }
  @Override
  public boolean relative(int arg0) throws SQLException { throw new SQLException(a.a("")); }
  @Override
  public BigDecimal getBigDecimal(int a) throws SQLException { return rs.getBigDecimal(a); }
  @Override
  public void clearWarnings() throws SQLException { rs.clearWarnings(); }
  @Override
  public void updateBytes(String a, byte[] b) throws SQLException { updateBytes(rs.findColumn(a), b); }
  @Override
  public void updateObject(String column, Object b) throws SQLException {
    if (b!=null && b instanceof java.util.Date && !b.getClass().getName().startsWith(a.a(""))) {
      b = new Date(((java.util.Date) b).getTime());
    }
    updateDataObject(column, b);
    rs.updateObject(column, b);
  }

  @Override
  public Statement getStatement() throws SQLException { return rs.getStatement(); }
  @Override
  public Reader getNCharacterStream(String arg0) throws SQLException { return null; }

  private static Logger        logger           = Logger.getLogger(WFRResultSet.class);
  public int                   maxPages         = 0;

  public void open(ResultSet rs) throws Exception {
    try {
      rs.beforeFirst();
    } catch (Exception e) {}
    this.cache = new ArrayList<CachedRowSetImpl2>();
    this.old   = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    src = new PagedResultSet(SQL, con);
    src.open(rs);
    src.setMaxPages(Integer.MAX_VALUE);
    src.setOpenCursorOnNewPage(false);
    this.rs = new CachedRowSetImpl2();
    this.rs.populate(src);
    cache.add(this.rs);
    end = false;
    savepoint = new Object[this.rs.getMetaData().getColumnCount()];
    beforeFirst(); //Posicion lógica inicial anterior a la primera fila.
  }
  @Override
  public void updateTime(String a, Time b) throws SQLException { updateDataObject(a, b); rs.updateTime(a, b); }
  @Override
  public Object getObject(int a) throws SQLException { return rs.getObject(a); }
  @Override
  public <T> T getObject(int a, Class<T> b) throws SQLException { return b.cast(getObject(a)); }
  @Override
  public <T> T getObject(String a, Class<T> b) throws SQLException { return b.cast(getObject(a)); }
  @Override
  public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {}
  public DBConnection getConnection() { return con; }
  protected Object[] savepoint;
  protected int timeout;
  protected int maxrows;
  protected int size;
  protected DBConnection con;
  protected List<CachedRowSetImpl2> cache;
  protected PagedResultSet     src;
  protected boolean            end;

  protected void restoreRow() throws SQLException {
    try {
      for (int i = 0 ; i < savepoint.length; i++) {
        rs.updateObject(i + 1, savepoint[i]);
      }
    } catch (Exception e) {}
  }

  @Override
  public void updateNString(String a, String b) throws SQLException {}
  @Override
  public byte getByte(String a) throws SQLException { return rs.getByte(a); }
  @Override
  public double getDouble(int a) throws SQLException { return rs.getDouble(a); }
  @Override
  public Object getObject(String a) throws SQLException { return rs.getObject(a); }
  @Override
  public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {}

  private boolean objectEquals(Object a, Object b) {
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
  public InputStream getAsciiStream(String a) throws SQLException { return rs.getAsciiStream(a); }
  public boolean changed(String field) {
    return old.containsKey(field);
  }
  @Override
  public Object getObject(String a, Map<String,Class<?>> b) throws SQLException { return rs.getObject(a, b); }
  @Override
  public BigDecimal getBigDecimal(String a) throws SQLException { return rs.getBigDecimal(a); }
  @Override
  public void updateBoolean(int a, boolean b) throws SQLException { updateDataObject(a, b); rs.updateBoolean(a, b); }

  public void open() throws Exception {
    this.cache = new ArrayList<CachedRowSetImpl2>();
    this.old   = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    src = new PagedResultSet(SQL, params, con, size, timeout, maxrows);
    src.setMaxPages(this.maxPages);
    src.setOpenCursorOnNewPage(this.openCursorOnNewPage);
    src.open();
    this.rs = new CachedRowSetImpl2();
    this.rs.populate(src);
    cache.add(this.rs);
    end = false;
    savepoint = new Object[this.rs.getMetaData().getColumnCount()];
  }
  @Override
  public void updateDouble(String a, double b) throws SQLException { updateDataObject(a, b); rs.updateDouble(a, b); }
  @Override
  public Ref getRef(String a) throws SQLException { return rs.getRef(a); }
  @Override
  public Blob getBlob(String a) throws SQLException { return rs.getBlob(a); }
  @Override
  public int findColumn(String a) throws SQLException { return rs.findColumn(a); }
  @Override
  public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {}
  @Override
  public void updateObject(int column, Object b) throws SQLException{
    if (b!=null && b instanceof java.util.Date && !b.getClass().getName().startsWith(a.a(""))) {
      b = new Date(((java.util.Date) b).getTime());
    }
    updateDataObject(column, b);
    rs.updateObject(column, b);
  }
  @Override
  public void updateInt(int a, int b) throws SQLException { updateDataObject(a, b); rs.updateInt(a, b); }
  @Override
  public void updateClob(String a, Reader b, long c) throws SQLException {}
  @Override
  public void updateSQLXML(String a, SQLXML b) throws SQLException {}
  @Override
  public Ref getRef(int a) throws SQLException { return rs.getRef(a); }
  @Override
  public void updateBytes(int a, byte[] b) throws SQLException {
    updateDataObject(a, b);
    if (rs.getMetaData().getColumnType(a)==Types.BLOB) {
      if (b==null) {
        rs.updateNull(a);
      } else {
        rs.updateBlob(a, new SerialBlob(b));
      }
    } else {
      rs.updateBytes(a, b);
    }
  }
  @Override
  public byte[] getBytes(String a) throws SQLException { return getBytes(rs.findColumn(a)); }
  @Override
  public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
  @Override
  public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {}
  @Override
  public void setFetchSize(int a) throws SQLException { rs.setFetchSize(a); }
  @Override
  public void updateDate(String a, Date b) throws SQLException { updateDataObject(a, b); rs.updateDate(a, b); }
  @Override
  public void updateBigDecimal(int a, BigDecimal b) throws SQLException { updateDataObject(a, b); rs.updateBigDecimal(a, b); }
  @Override
  public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {}
  @Override
  public Timestamp getTimestamp(String a) throws SQLException { return rs.getTimestamp(a); }
  @Override
  public void updateInt(String a, int b) throws SQLException { updateDataObject(a, b); rs.updateInt(a, b); }
  @Override
  public void updateClob(String a, Reader b) throws SQLException {}

  @Override
  public void moveToCurrentRow() throws SQLException {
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
  public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {}
  private boolean isNumeric(Object obj) { return obj instanceof Number; }
  @Override
  public void updateClob(String a, Clob b) throws SQLException { rs.updateClob(a, b); }
  private boolean next(boolean populateFlag) throws SQLException {
    old.clear();
    boolean f = false;

    try {
      if (rs.size()!=0) {
        f = rs.next();
      }
    } catch (Exception e) {
    }
    if (!f) {
      if (page()==cache.size()-1) {
        // Última página en caché: se carga la siguiente desde el origen
        if (src.nextPage()) {
          CachedRowSetImpl2 r = new CachedRowSetImpl2();
          r.populate(src);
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
          end = true;
        }
      } else if (goToPage(page()+1)) {
        if (rs.size()!=0) {
          rs.beforeFirst();
          f = rs.next();
        } else {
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
  public boolean isWrapperFor(Class<?> a) throws SQLException { return false; }
  @Override
  public Object getObject(int a, Map<String,Class<?>> b) throws SQLException { return rs.getObject(a, b); }
  public boolean changed() {
    return !old.isEmpty();
  }
  @Override
  public boolean last() throws SQLException {
    old.clear();
    if (!isAfterLast()) {
      rs = cache.get(cache.size()-1);
      rs.last();
      while (next(false)) {}
    }
    boolean res = rs.last();
    if (res) {
      storeRow();
    }
    return res;
  }
  @Override
  public boolean getBoolean(int a) throws SQLException { return rs.getBoolean(a); }

  @Override
  public Clob getClob(String a) throws SQLException {    return rs.getClob(a);  }
  @Override
  public Date getDate(String a, Calendar b) throws SQLException {return rs.getDate(a, b); }
  public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
    this.openCursorOnNewPage = openCursorOnNewPage;
    if (src!=null) {
      src.setOpenCursorOnNewPage(openCursorOnNewPage);
    }
  }

  public int getRowBeforeInsert() {
    return lastBeforeInsert;
  }

  @Override
  public void moveToInsertRow() throws SQLException {
    if (!insert) {
      insert = true;
      lastBeforeInsert = getRow();
      ins  = true;
      old.clear();
      rs.moveToInsertRow();
      for (int i = 1, b = rs.getMetaData().getColumnCount(); i <= b; ++i) {
        rs.updateNull(i);
      }
      storeRow();
    }
  }
  protected void storeRow() throws SQLException {
    for (int i = 0, b = savepoint.length; i < b; ++i) {
      try {
        savepoint[i] = rs.getObject(i + 1);
      } catch (Exception e2) {}
    }
  }
  @Override
  public void updateClob(int a, Reader b, long c) throws SQLException {}
  @Override
  public InputStream getAsciiStream(int a) throws SQLException { return rs.getAsciiStream(a); }
  @Override
  public void updateCharacterStream(String a, Reader b) throws SQLException {}
  @Override
  public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException { return null; }
  @Override
  public String getCursorName() throws SQLException { return rs.getCursorName(); }
  @Override
  public URL getURL(String a) throws SQLException { return rs.getURL(a); }
  @Override
  public void afterLast() throws SQLException {
    if (last()) {
      rs.afterLast();
    }
  }
  @Override
  public Timestamp getTimestamp(String a, Calendar b) throws SQLException {return rs.getTimestamp(a, b); }
  @Override
  public Date getDate(String a) throws SQLException { return rs.getDate(a); }
  @Override
  public void updateTime(int a, Time b) throws SQLException { updateDataObject(a, b); rs.updateTime(a, b); }
  @Override
  public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
  @Override
  public void updateNCharacterStream(int a, Reader b) throws SQLException {}
  @Override
  public void updateBlob(String a, InputStream b) throws SQLException { }
  @Override
  public void updateBlob(int a, InputStream b, long c) throws SQLException { }
  @Override
  public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { rs.updateAsciiStream(a, b, c); }
  @Override
  public short getShort(String a) throws SQLException { return rs.getShort(a); }

}
