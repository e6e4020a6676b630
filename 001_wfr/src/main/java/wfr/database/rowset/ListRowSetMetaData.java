/*
 * Describes columns from a list of labels and an optional list of Integer type codes, using
 * 1-based JDBC indices. Names and labels are range-checked against the label list and throw
 * SQLException when out of range. Type lookups are checked against the type list's own size. Other
 * properties return constants.
 */
package wfr.database.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

public class ListRowSetMetaData
  implements ResultSetMetaData
{
  /**
   * Both lists start empty, not null, so a one-argument construction still answers size and range
   * checks.
   */
  private List<String> columnNames = new ArrayList<>();
  /**
   * May be shorter than columnNames; getColumnType then rejects the extra columns.
   */
  private List<Integer> columnTypes = new ArrayList<>();
  
  public String getColumnLabel(int n)
    throws SQLException
  {
    checkIndex(n);
    return columnNames.get(n - 1);
  }
  
  public int getColumnDisplaySize(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isAutoIncrement(int column)
    throws SQLException
  {
    return false;
  }
  
  public int getScale(int column)
    throws SQLException
  {
    return 0;
  }
  
  public int getColumnCount()
    throws SQLException
  {
    return columnNames.size();
  }
  
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return false;
  }
  
  public boolean isSigned(int column)
    throws SQLException
  {
    return false;
  }
  
  public int isNullable(int column)
    throws SQLException
  {
    return 0;
  }
  
  public ListRowSetMetaData(List<String> columnLabels, List<Integer> columnTypes)
  {
    // The delegate sets the names first; the type list then replaces the empty default.
    this(columnLabels);
    this.columnTypes = columnTypes;
  }
  
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return null;
  }
  
  public String getColumnName(int n)
    throws SQLException
  {
    checkIndex(n);
    return columnNames.get(n - 1);
  }
  
  public String getColumnClassName(int column)
    throws SQLException
  {
    return null;
  }
  
  public String getColumnTypeName(int column)
    throws SQLException
  {
    return null;
  }
  
  public String getSchemaName(int column)
    throws SQLException
  {
    return null;
  }
  
  public ListRowSetMetaData(List<String> columnLabels)
  {
    // Keeps the caller's list itself, so later changes to it alter the reported columns.
    columnNames = columnLabels;
  }
  
  public boolean isReadOnly(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isDefinitelyWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isCaseSensitive(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isCurrency(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  private void checkIndex(int n)
    throws SQLException
  {
    // With three names, n = 0 and n = 4 throw, and n = 3 reads position 2.
    if ((n < 1) || (n > columnNames.size())) {
      throw new SQLException(a.a(""));
    }
  }
  
  public String getCatalogName(int column)
    throws SQLException
  {
    return null;
  }
  
  public int getColumnType(int n)
    throws SQLException
  {
    // Bounded by the type list rather than the column count. After the one-argument constructor
    // this list is empty, so every call throws.
    if ((n < 1) || (n > columnTypes.size())) {
      throw new SQLException(a.a(""));
    }
    // Entries must be non-null, since intValue on a null element throws NullPointerException.
    return columnTypes.get(n - 1).intValue();
  }
  
  public String getTableName(int column)
    throws SQLException
  {
    return null;
  }
  
  public int getPrecision(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isSearchable(int column)
    throws SQLException
  {
    return false;
  }
}
