/*
 * Reports a fixed two-column layout for a lookup: column 1 carries the key field name and column 2
 * the list field name, both typed VARCHAR. Column numbers outside 1 and 2 get 0 for the type and
 * null for the name, label and type name. getColumnCount answers 2 no matter what the fields hold.
 * The other properties return constants.
 */
package wfr.database.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.a;

public class WFRLookupResultSetMetaData
  implements ResultSetMetaData
{
  /**
   * Reported as both the name and the label of column 1.
   */
  private String keyField = "";
  /**
   * Reported as both the name and the label of column 2.
   */
  private String listField = "";
  
  public boolean isCurrency(int column)
    throws SQLException
  {
    return false;
  }
  
  public boolean isCaseSensitive(int column)
    throws SQLException
  {
    return false;
  }
  
  public int getColumnType(int column)
    throws SQLException
  {
    // Any other column, such as 3, falls through to 0, the value of Types.NULL.
    switch (column)
    {
    case 1: 
      return Types.VARCHAR;
    case 2: 
      return Types.VARCHAR;
    }
    return 0;
  }
  
  public boolean isSearchable(int column)
    throws SQLException
  {
    return true;
  }
  
  public String getCatalogName(int column)
    throws SQLException
  {
    return null;
  }
  
  public boolean isAutoIncrement(int column)
    throws SQLException
  {
    return false;
  }
  
  public int getColumnCount()
    throws SQLException
  {
    // Must agree with the switch cases, which only know columns 1 and 2.
    return 2;
  }
  
  public boolean isWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  public String getColumnName(int column)
    throws SQLException
  {
    // Same mapping as getColumnLabel, so name and label always match.
    switch (column)
    {
    case 1: 
      return keyField;
    case 2: 
      return listField;
    }
    return null;
  }
  
  public boolean isDefinitelyWritable(int column)
    throws SQLException
  {
    return false;
  }
  
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return null;
  }
  
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return false;
  }
  
  public int getScale(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isReadOnly(int column)
    throws SQLException
  {
    return true;
  }
  
  public int getColumnDisplaySize(int column)
    throws SQLException
  {
    return 50;
  }
  
  public int isNullable(int column)
    throws SQLException
  {
    return 0;
  }
  
  public boolean isSigned(int column)
    throws SQLException
  {
    return false;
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
  
  public String getColumnTypeName(int column)
    throws SQLException
  {
    // Only columns 1 and 2 have a type name; every other number gives null.
    switch (column)
    {
    case 1: 
      return a.a("");
    case 2: 
      return a.a("");
    }
    return null;
  }
  
  public String getColumnLabel(int column)
    throws SQLException
  {
    switch (column)
    {
    case 1: 
      return keyField;
    case 2: 
      return listField;
    }
    return null;
  }
  
  public WFRLookupResultSetMetaData(String keyField, String listField)
  {
    // Stored as given; a null argument makes the matching column name and label null.
    this.keyField = keyField;
    this.listField = listField;
  }
  
  public int getPrecision(int column)
    throws SQLException
  {
    return 0;
  }
  
  public String getTableName(int column)
    throws SQLException
  {
    return null;
  }
}
