/*
 * Fills a CachedRowSet from in-memory row lists instead of a query. Both public methods build a
 * source metadata object and pass it, with the rows, to one private populate routine. That routine
 * copies names, labels and types into a fresh RowSetMetaDataImpl, inserts every row through the
 * insert row, then marks the data as original and rewinds.
 */
package wfr.database.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * CachedRowSetImpl que também se preenche a partir de listas de linhas (dados devolvidos por regras).
 */
public class CachedRowSetImpl2 extends com.sun.rowset.CachedRowSetImpl {

	private static final long serialVersionUID = 1L;

	public CachedRowSetImpl2() throws SQLException {
		super();
	}

	/**
	 * Preenche com pares chave/lista, nas colunas keyField e listField
	 */
	public void populate2(List<List<Object>> rows, String keyField, String listField) throws SQLException {
		populate(new WFRLookupResultSetMetaData(keyField, listField), rows);
	}

	/**
	 * Preenche com as linhas dadas, nas colunas e tipos (java.sql.Types) dados
	 */
	public void populateList(List<String> columnNames, List<Integer> columnTypes, List<List<Object>> rows) throws SQLException {
		populate(new ListRowSetMetaData(columnNames, columnTypes), rows);
	}

	private void populate(ResultSetMetaData md, List<List<Object>> rows) throws SQLException {
		int columns = md.getColumnCount();
		RowSetMetaDataImpl rsmd = new RowSetMetaDataImpl();
		rsmd.setColumnCount(columns);
		for (int i = 1; i <= columns; i++) {
			rsmd.setColumnName(i, md.getColumnName(i));
			rsmd.setColumnLabel(i, md.getColumnLabel(i));
			rsmd.setColumnType(i, md.getColumnType(i));
			// Every column is declared nullable so that null cells are accepted.
			rsmd.setNullable(i, ResultSetMetaData.columnNullable);
		}
		setMetaData(rsmd);

		for (List<Object> row : rows) {
			// Before each insert the cursor is placed after the last row, and moveToCurrentRow
			// leaves the insert row again before the next one.
			afterLast();
			moveToInsertRow();
			for (int i = 1; i <= columns; i++) {
				// Short rows are padded with null and extra values are ignored; with 3 columns,
				// the row [x] becomes x, null, null.
				updateObject(i, i <= row.size() ? row.get(i - 1) : null);
			}
			insertRow();
			moveToCurrentRow();
		}
		// setOriginal makes the inserted rows the rowset's original values rather than pending
		// inserts.
		setOriginal();
		// Rewinds so the caller's first next() reaches the first row.
		beforeFirst();
	}
}
