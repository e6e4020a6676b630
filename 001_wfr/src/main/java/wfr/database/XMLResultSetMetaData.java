/*
 * Holds JDBC column metadata as a snapshot keyed by column number, so the standard
 * ResultSetMetaData accessors can answer without a live result set. One constructor copies every
 * column from an existing ResultSetMetaData; the other rebuilds the same data from an XML file
 * parsed with Functions.parseXML. Both fill the data map with one XMLResultSetMetaDataItem per
 * column and set columnCount, and every getter then reads one field of the item that getItem
 * finds. No shown method changes the map after construction.
 */
package wfr.database;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.util.Functions;

public class XMLResultSetMetaData implements ResultSetMetaData {

	/**
	 * Column number to its metadata: 1 to n when copied from JDBC, or the value of each column's
	 * int element when read from XML.
	 */
	private Map<Integer, XMLResultSetMetaDataItem> data = new HashMap<Integer, XMLResultSetMetaDataItem>();
	/**
	 * Set apart from the map size, from getColumnCount of the source or from its own element in
	 * the XML; it stays 0 when the XML could not be parsed.
	 */
	private int columnCount;

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return getItem(column).isCurrency;
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return getItem(column).columnType;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		return getItem(column).columnClassName;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return getItem(column).columnLabel;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return this.columnCount;
	}

	/**
	 * Returns null for a column number that was never stored, so each accessor then throws
	 * NullPointerException when reading a field; callers must pass a stored column number.
	 */
	private XMLResultSetMetaDataItem getItem(int column) {
		return this.data.get(column);
	}

	/**
	 * Nothing is wrapped, so this always reports false and unwrap below always returns null.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return getItem(column).catalogName;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return getItem(column).isSigned;
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return getItem(column).precision;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return getItem(column).isAutoIncrement;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return getItem(column).tableName;
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return getItem(column).schemaName;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return getItem(column).isSearchable;
	}

	@Override
	public int getScale(int column) throws SQLException {
		return getItem(column).scale;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return getItem(column).columnTypeName;
	}

	/**
	 * The root holds a metadata element whose columns element has one child per column, each with
	 * the item's fields as text elements and an int element with its number. A missing element
	 * makes getChild return null and getValue throw NullPointerException; non-numeric text in an
	 * integer field throws NumberFormatException.
	 */
	public XMLResultSetMetaData(File base) throws Exception {
		Document doc = null;
		doc = Functions.parseXML(base.getAbsolutePath(), null, false);
		// When parsing yields no document the object stays empty, with no columns and a count of
		// 0.
		if(doc!=null) {
			Element root = doc.getRootElement();
			Element metadata = root.getChild(a.a("à"));
			Element columns = metadata.getChild(a.a("ZL."));
			List columnList = columns.getChildren();
			for(int i = 0; i < columnList.size(); i++) {
				XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
				Element col = (Element) columnList.get(i);
				Element column = col.getChild("à");
				item.catalogName = column.getChild(a.a("Cø+~Ì>è")).getValue();
				item.columnClassName = column.getChild(a.a("¹_îwð¸Atfç")).getValue();
				item.columnDisplaySize = Integer.parseInt(column.getChild(a.a("gßÍVy")).getValue());
				item.columnLabel = column.getChild(a.a("pÝÏÎ")).getValue();
				item.columnName = column.getChild(a.a("ÌÚÏÎ")).getValue();
				item.columnType = Integer.parseInt(column.getChild(a.a("ú÷")).getValue());
				item.columnTypeName = column.getChild(a.a("úLnÝÏÎ")).getValue();
				item.precision = Integer.parseInt(column.getChild(a.a("ðôCÚÚÒ/")).getValue());
				item.scale = Integer.parseInt(column.getChild(a.a("])úOÃÌÚÏÎ")).getValue());
				item.schemaName = column.getChild(a.a("¹_ß]TC")).getValue();
				item.tableName = column.getChild(a.a("[F")).getValue();
				// Boolean.parseBoolean gives true only for the text true in any letter case; any
				// other text, empty included, gives false.
				item.isAutoIncrement = Boolean.parseBoolean(column.getChild(a.a("¨Í¤=ÕØúnÝ")).getValue());
				item.isCaseSensitive = Boolean.parseBoolean(column.getChild(a.a("¨ÍPuéÑã")).getValue());
				item.isCurrency = Boolean.parseBoolean(column.getChild(a.a("¨ÍÏÝãultÛ")).getValue());
				item.isDefinitelyWritable = Boolean.parseBoolean(column.getChild(a.a("¨ÍBh©É¨ü~138å2")).getValue());
				item.isNullable = Integer.parseInt(column.getChild(a.a("¨ÍÙ­ð¨üì¥ÚÒ-")).getValue());
				item.isReadOnly = Boolean.parseBoolean(column.getChild(a.a("¨Í¿Ð±s©Ã4ã")).getValue());
				item.isSearchable = Boolean.parseBoolean(column.getChild(a.a("¨ÍU1ésãÛ")).getValue());
				item.isSigned = Boolean.parseBoolean(column.getChild(a.a("¨ÍÔïQnÚÃã")).getValue());
				item.isWritable = Boolean.parseBoolean(column.getChild(a.a("¨ÍÚ6¨üÚÃã")).getValue());
				// The key comes from the column's own int element, not the loop index, so file
				// order does not matter; a repeated number overwrites the earlier item.
				this.data.put(Integer.parseInt(col.getChild("int").getValue()), item);
			}
			this.columnCount = Integer.parseInt(metadata.getChild(a.a("ZLÒ/")).getValue());
		}
	}

	/**
	 * Copies every property of every column at once, so the result no longer needs the source
	 * result set. JDBC numbers columns from 1, so the loop runs 1 to getColumnCount inclusive and
	 * stores each item under that number; any SQLException from the source propagates.
	 */
	public XMLResultSetMetaData(ResultSetMetaData resultSetMetaData) throws SQLException {
		for(int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
			XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
			item.catalogName = resultSetMetaData.getCatalogName(i);
			item.columnClassName = resultSetMetaData.getColumnClassName(i);
			item.columnDisplaySize = resultSetMetaData.getColumnDisplaySize(i);
			item.columnLabel = resultSetMetaData.getColumnLabel(i);
			item.columnName = resultSetMetaData.getColumnName(i);
			item.columnType = resultSetMetaData.getColumnType(i);
			item.columnTypeName = resultSetMetaData.getColumnTypeName(i);
			item.precision = resultSetMetaData.getPrecision(i);
			item.scale = resultSetMetaData.getScale(i);
			item.schemaName = resultSetMetaData.getSchemaName(i);
			item.tableName = resultSetMetaData.getTableName(i);
			item.isAutoIncrement = resultSetMetaData.isAutoIncrement(i);
			item.isCaseSensitive = resultSetMetaData.isCaseSensitive(i);
			item.isCurrency = resultSetMetaData.isCurrency(i);
			item.isDefinitelyWritable = resultSetMetaData.isDefinitelyWritable(i);
			item.isNullable = resultSetMetaData.isNullable(i);
			item.isReadOnly = resultSetMetaData.isReadOnly(i);
			item.isSearchable = resultSetMetaData.isSearchable(i);
			item.isSigned = resultSetMetaData.isSigned(i);
			item.isWritable = resultSetMetaData.isWritable(i);
			this.data.put(i, item);
		}
		this.columnCount = resultSetMetaData.getColumnCount();
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return getItem(column).isWritable;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return getItem(column).isDefinitelyWritable;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return getItem(column).columnDisplaySize;
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return getItem(column).columnName;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return getItem(column).isCaseSensitive;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return getItem(column).isNullable;
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return getItem(column).isReadOnly;
	}
}
