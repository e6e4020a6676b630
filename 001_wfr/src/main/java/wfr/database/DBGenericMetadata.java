/*
 * Caches, when a connection is set, every procedure name the JDBC driver reports together with its
 * input and output parameter names. Later procedure questions are answered from those two maps
 * alone, case-insensitively, without going back to the database.
 */
package wfr.database;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wfr.util.Logger;

/**
 * Dialeto genérico: os parâmetros das procedures vêm dos metadados JDBC do banco.
 */
public class DBGenericMetadata extends DBMetadata {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DBGenericMetadata.class);
	/**
	 * in collects IN and INOUT parameters; out collects every column that is not IN, so INOUT
	 * parameters appear in both.
	 */
	private Map<String, List<String>> in = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, List<String>> out = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public void setConnection(DBConnection connection) {
		super.setConnection(connection);

		ResultSet rs = null;
		try {
			DatabaseMetaData md = connection.getConnection().getMetaData();
			// Null catalog and schema with the "%" pattern ask the driver for procedures in every
			// catalog and schema it exposes.
			rs = md.getProcedures(null, null, "%");
			while (rs.next()) {
				in.put(rs.getString("PROCEDURE_NAME"), new ArrayList<String>());
				out.put(rs.getString("PROCEDURE_NAME"), new ArrayList<String>());
			}
			// The first result set is closed before the second query; the finally block then
			// closes the second one.
			DBConnection.close(rs);
			rs = md.getProcedureColumns(null, null, "%", "%");
			while (rs.next()) {
				int type = rs.getInt("COLUMN_TYPE");
				String procedure = rs.getString("PROCEDURE_NAME");
				// Columns are recorded only for procedures already seen in the first pass.
				if (in.containsKey(procedure) && (type == DatabaseMetaData.procedureColumnIn || type == DatabaseMetaData.procedureColumnInOut)) {
					in.get(procedure).add(rs.getString("COLUMN_NAME"));
				}
				// OUT, INOUT, return and result columns all land here.
				if (out.containsKey(procedure) && type != DatabaseMetaData.procedureColumnIn) {
					out.get(procedure).add(rs.getString("COLUMN_NAME"));
				}
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, and the maps keep whatever was read before it.
			logger.error("", "", e);
		} finally {
			DBConnection.close(rs);
		}
	}

	@Override
	public List<String> procedureINFields(String procedure) {
		// Unknown or null names give an immutable empty list; known names give the cached list
		// itself.
		return procedureExists(procedure) ? in.get(procedure) : Collections.<String>emptyList();
	}

	@Override
	public List<String> procedureOUTFields(String procedure) {
		return procedureExists(procedure) ? out.get(procedure) : Collections.<String>emptyList();
	}

	@Override
	public boolean procedureExists(String procedure) {
		// Null is rejected first because the case-insensitive comparator can throw on a null key.
		return procedure != null && in.containsKey(procedure);
	}
}
