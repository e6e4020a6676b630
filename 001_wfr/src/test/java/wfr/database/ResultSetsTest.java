package wfr.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wfr.database.rowset.CachedRowSetImpl2;

class ResultSetsTest {

	private Connection connection;
	private Statement statement;

	@BeforeEach
	void createTable() throws Exception {
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		statement = connection.createStatement();
		statement.execute("CREATE TABLE CLIENT (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(20))");
		statement.execute("INSERT INTO CLIENT (NAME) VALUES (' ann '), ('bob'), ('cid'), ('dan')");
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	private ResultSet query(String sql) throws SQLException {
		return connection.createStatement().executeQuery(sql);
	}

	/** The cache copies the current row alone into a page of its own: InsertResultSet yields exactly one row. */
	@Test
	void insertResultSetYieldsExactlyTheCurrentRow() throws Exception {
		ResultSet rs = query("SELECT ID, NAME FROM CLIENT ORDER BY ID");
		rs.next();
		rs.next();
		CachedRowSetImpl2 page = new CachedRowSetImpl2();
		page.populate(new InsertResultSet(rs));
		assertEquals(1, page.size());
		page.next();
		assertEquals("bob", page.getString("NAME"));
	}

	/** A record inserted through the cache is skipped when the source reaches it, and the rows after it still come. */
	@Test
	void pagedResultSetSkipsTheInsertedRecord() throws Exception {
		PagedResultSet paged = new PagedResultSet("SELECT ID, NAME FROM CLIENT ORDER BY ID", null);
		paged.open(query("SELECT ID, NAME FROM CLIENT ORDER BY ID"));
		Map<String, Object> inserted = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		inserted.put("ID", "2");
		paged.ignoreInserted(inserted);
		CachedRowSetImpl2 page = new CachedRowSetImpl2();
		page.populate(paged);
		assertEquals(3, page.size());
		page.absolute(2);
		assertEquals(3, page.getInt("ID"));
		assertFalse(paged.next());
	}

	/** A failure other than SQL while opening the query is handed on as the cause of the SQLException. */
	@Test
	void pagedResultSetKeepsTheCauseOfAFailedOpen() throws Exception {
		PagedResultSet paged = new PagedResultSet("SELECT ID FROM CLIENT", null);
		assertInstanceOf(NullPointerException.class, assertThrows(SQLException.class, paged::open).getCause());
	}

	/** The metadata cache keeps every column fact of the query; columns are found by name or label. */
	@Test
	void xmlResultSetKeepsTheMetadata() throws Exception {
		ResultSet rs = query("SELECT ID, NAME AS LABEL FROM CLIENT");
		ResultSetMetaData source = rs.getMetaData();
		XMLResultSet xml = new XMLResultSet(rs);
		ResultSetMetaData copy = xml.getMetaData();
		assertEquals(2, copy.getColumnCount());
		for (int i = 1; i <= 2; i++) {
			assertEquals(source.getColumnName(i), copy.getColumnName(i));
			assertEquals(source.getColumnLabel(i), copy.getColumnLabel(i));
			assertEquals(source.getColumnType(i), copy.getColumnType(i));
			assertEquals(source.getTableName(i), copy.getTableName(i));
			assertEquals(source.getPrecision(i), copy.getPrecision(i));
			assertEquals(source.isAutoIncrement(i), copy.isAutoIncrement(i));
			assertEquals(source.isNullable(i), copy.isNullable(i));
		}
		assertEquals(2, xml.findColumn("label"));
		assertEquals(2, xml.findColumn("name"));
		assertThrows(SQLException.class, () -> xml.findColumn("AGE"));
	}

	/** With the connection's trim option texts lose their outer spaces, read by index or by name; the statement stays reachable to close. */
	@Test
	void trimResultSetTrimsTexts() throws Exception {
		ResultSet rs = query("SELECT ID, NAME FROM CLIENT ORDER BY ID");
		ResultSet trimmed = new TrimResultSet(rs);
		trimmed.next();
		assertEquals("ann", trimmed.getString(2));
		assertEquals("ann", trimmed.getString("NAME"));
		assertEquals("ann", trimmed.getObject("NAME"));
		assertEquals(1, trimmed.getObject(1));
		assertSame(rs.getStatement(), trimmed.getStatement());
	}

	/** Rule results fill a row set: named and typed columns, or key and list columns for lookups. */
	@Test
	void rowSetsFillFromRuleLists() throws Exception {
		List<List<Object>> rows = Arrays.asList(Arrays.<Object>asList("a", 1.5), Arrays.<Object>asList("b"));
		CachedRowSetImpl2 list = new CachedRowSetImpl2();
		list.populateList(Arrays.asList("LABEL", "VALUE"), Arrays.asList(Types.VARCHAR, Types.DOUBLE), rows);
		assertEquals(2, list.size());
		assertEquals(Types.DOUBLE, list.getMetaData().getColumnType(2));
		list.next();
		assertEquals(1.5, list.getDouble("VALUE"));
		list.next();
		assertEquals("b", list.getString("LABEL"));
		assertNull(list.getObject("VALUE"));
		assertFalse(list.next());

		CachedRowSetImpl2 lookup = new CachedRowSetImpl2();
		lookup.populate2(Arrays.asList(Arrays.<Object>asList("k1", "one")), "CODE", "TEXT");
		assertEquals("CODE", lookup.getMetaData().getColumnName(1));
		lookup.next();
		assertEquals("one", lookup.getString("TEXT"));
		assertThrows(SQLException.class, () -> new wfr.database.rowset.ListRowSetMetaData(Arrays.asList("A")).getColumnName(2));
	}
}
