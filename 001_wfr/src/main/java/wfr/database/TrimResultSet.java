/*
 * Wraps a result set in a JdbcRowSetImpl and strips leading and trailing whitespace from string
 * values read by column index. Values of any other type pass through unchanged.
 */
package wfr.database;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.sun.rowset.JdbcRowSetImpl;

/**
 * Cursor que devolve os textos sem os espaços das pontas (propriedade trimstr da conexão).
 * Delega tudo ao cursor original, inclusive getStatement; as leituras por nome passam por getString(int) e getObject(int).
 */
public class TrimResultSet extends JdbcRowSetImpl {

	private static final long serialVersionUID = 1L;

	public TrimResultSet(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	public String getString(int column) throws SQLException {
		// A null value stays null, since trim only touches String instances.
		return (String) trim(super.getString(column));
	}

	@Override
	public Object getObject(int column) throws SQLException {
		return trim(super.getObject(column));
	}

	private static Object trim(Object value) {
		// String.trim drops characters up to U+0020 at both ends, so "  abc " becomes "abc".
		return value instanceof String ? ((String) value).trim() : value;
	}
}
