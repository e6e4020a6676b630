/*
 * Plain mutable record of one column's metadata, filled field by field by XMLResultSetMetaData and
 * read back by its accessors.
 */
package wfr.database;

public class XMLResultSetMetaDataItem {

	public int precision;
	public int scale;
	public String columnLabel;
	public boolean isAutoIncrement;
	public boolean isCaseSensitive;
	public boolean isCurrency;
	public int columnType;
	public boolean isSearchable;
	/**
	 * An int holding a JDBC nullability code, not a boolean.
	 */
	public int isNullable;
	public boolean isSigned;
	public int columnDisplaySize;
	public String columnClassName;
	public String columnName;
	public String schemaName;
	public String tableName;
	public boolean isDefinitelyWritable;
	public boolean isWritable;
	public boolean isReadOnly;
	public String catalogName;
	public String columnTypeName;

}
