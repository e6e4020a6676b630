package wfr.database.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import unnamed.a;

public class GenericResultSetMetaData
  implements ResultSetMetaData
{
  private List<String> columns = null;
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
  
  // Type entries are java.sql.Types codes stored as strings; unknown codes fall back to VARCHAR (12)
  public int getColumnType(int column)
    throws SQLException
  {
    if (types.get(column - 1) == null) {
      return 12;
    }
    switch (Integer.parseInt(types.get(column - 1)))
    {
    case 4: 
      return 4;
    case 8: 
      return 8;
    case 12: 
      return 12;
    case 16: 
      return 16;
    case 91: 
      return 91;
    case 2004: 
      return 2004;
    }
    return 12;
  }
  
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return null;
  }
  
  public int getColumnCount()
    throws SQLException
  {
    return columns.size();
  }
  
  public String getColumnName(int column)
    throws SQLException
  {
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
    if (types.get(column - 1) == null) {
      return a.a("");
    }
    switch (Integer.parseInt(types.get(column - 1)))
    {
    case 4: 
      return a.a("");
    case 8: 
      return a.a("");
    case 12: 
      return a.a("");
    case 16: 
      return a.a("");
    case 91: 
      return "";
    case 2004: 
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
    return columns.get(column - 1);
  }
}
