/*
 * Describes the columns of a result set from two parallel lists: column names, and type codes held
 * as decimal strings of java.sql.Types constants. Every per-column method takes a 1-based JDBC
 * index and subtracts one to reach the list position. Name and label read the same list, while
 * type and type-name lookups parse the stored string and map a known set of codes. The remaining
 * properties return fixed answers that ignore the column.
 */
package wfr.database.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import unnamed.a;

public class GenericResultSetMetaData
  implements ResultSetMetaData
{
  /**
   * Column names in order; position i describes JDBC column i + 1.
   */
  private List<String> columns = null;
  /**
   * Parallel to columns and at least as long, since type lookups index it with any valid column
   * number; a null entry counts as VARCHAR.
   */
  private List<String> types = null;
  
  public int getColumnDisplaySize(int column)
    throws SQLException
  {
    return 50;
  }
  
  public boolean isAutoIncrement(int column)
    throws SQLException
  {
    return false;
  }
  
  // Type entries are java.sql.Types codes stored as strings; unknown codes fall back to VARCHAR
  public int getColumnType(int column)
    throws SQLException
  {
    // Checked before parsing because Integer.parseInt(null) throws NumberFormatException.
    if (types.get(column - 1) == null) {
      return Types.VARCHAR;
    }
    // A non-numeric entry makes parseInt throw NumberFormatException, which is unchecked and not
    // wrapped in SQLException. Example: "4" parses to Types.INTEGER and comes back as 4, while
    // "2005" (CLOB) matches no case and gives VARCHAR.
    switch (Integer.parseInt(types.get(column - 1)))
    {
    case Types.INTEGER: 
      return Types.INTEGER;
    case Types.DOUBLE: 
      return Types.DOUBLE;
    case Types.VARCHAR: 
      return Types.VARCHAR;
    case Types.BOOLEAN: 
      return Types.BOOLEAN;
    case Types.DATE: 
      return Types.DATE;
    case Types.BLOB: 
      return Types.BLOB;
    }
    return Types.VARCHAR;
  }
  
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return null;
  }
  
  public int getColumnCount()
    throws SQLException
  {
    // The count comes only from the names list, so it bounds the valid range for every other
    // method.
    return columns.size();
  }
  
  public String getColumnName(int column)
    throws SQLException
  {
    // Column 1 reads position 0; column 0 or one past the count throws IndexOutOfBoundsException
    // rather than SQLException.
    return columns.get(column - 1);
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
  
  public String getColumnTypeName(int column)
    throws SQLException
  {
    // Same null guard and parse as getColumnType, so both methods fail on the same bad entries.
    if (types.get(column - 1) == null) {
      return a.a("");
    }
    switch (Integer.parseInt(types.get(column - 1)))
    {
    case Types.INTEGER: 
      return a.a("");
    case Types.DOUBLE: 
      return a.a("");
    case Types.VARCHAR: 
      return a.a("");
    case Types.BOOLEAN: 
      return a.a("");
    case Types.DATE: 
      return "";
    case Types.BLOB: 
      return a.a("");
    }
    return a.a("");
  }
  
  public String getColumnClassName(int column)
    throws SQLException
  {
    return null;
  }
  
  public String getSchemaName(int column)
    throws SQLException
  {
    return null;
  }
  
  public GenericResultSetMetaData(List<String> columns, List<String> types)
  {
    // Both lists are kept by reference, so later changes by the caller show through here.
    this.columns = columns;
    this.types = types;
  }
  
  public int getScale(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isDefinitelyWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  public String getTableName(int column)
    throws SQLException
  {
    return null;
  }
  
  public boolean isReadOnly(int column)
    throws SQLException
  {
    return true;
  }
  
  public int getPrecision(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isSearchable(int column)
    throws SQLException
  {
    return true;
  }
  
  public boolean isCurrency(int column)
    throws SQLException
  {
    return false;
  }
  
  public String getCatalogName(int column)
    throws SQLException
  {
    return null;
  }
  
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return false;
  }
  
  public boolean isCaseSensitive(int column)
    throws SQLException
  {
    return false;
  }
  
  public String getColumnLabel(int column)
    throws SQLException
  {
    // Label and name read the same entry, so they are always equal.
    return columns.get(column - 1);
  }
}
