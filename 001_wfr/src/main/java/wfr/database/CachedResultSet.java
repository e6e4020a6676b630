/*
 * Keeps a paged result set whose pages are single row sets in the inherited cache list, and adds
 * new rows to it either at once (insertRow) or as pending inserts (cacheInsert). A pending insert
 * is a one-row set listed in ucache and mapped in updates to the form data that builds its INSERT.
 * applyCachedUpdates later makes each pending set current, runs triggers and rules, and executes
 * the INSERT. Both insert paths place the new set right after the current page, make it current,
 * drop empty pages and call storeRow. refreshRow reloads the current row by primary key through
 * getRow.
 */
package wfr.database;

import wfr.database.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;

public class CachedResultSet extends WFRResultSet {

	private static Logger logger = Logger.getLogger(CachedResultSet.class);
	/**
	 * Keys are the same row-set objects held in ucache; updateSQLInsert can replace the form data
	 * of the current set.
	 */
	private HashMap<Object, WFRFormData> updates = new HashMap<Object, WFRFormData>();

	private static final long serialVersionUID = 1L;
	/**
	 * Pending row sets in the order they were added; applyCachedUpdates writes them in this order.
	 */
	private List<Object> ucache = new ArrayList<Object>();
	private boolean docache = false;

	/**
	 * Drops pending inserts without writing them; their row sets stay in the cache.
	 */
	public void cleanCachedUpdates() {
		ucache.clear();
		updates.clear();
	}

	/**
	 * Builds one equality criterion per primary-key field and searches through data with the
	 * shared connection con. Returns null when data.hasData(this) is false or the search throws,
	 * so callers read null as "no row".
	 */
	private ResultSet getRow(List<WFRMetaData> pkeys, WFRData data, String sql, HttpServletRequest request) {
		ResultSet rs = null;
		try {
			if (data.hasData(this)) {
				boolean error = false;
				Criteria crit = new Criteria();
				for (int i = 0; i < pkeys.size(); i++) {
					crit.addItem(pkeys.get(i).getRealField(), pkeys.get(i), WFRData.SEARCH_TYPE_EQUAL_NUMERIC);
				}
				if (!error) {
					rs = data.search(this, sql, crit, "AND", true, null, 2, con, request);
				}
			}
		} catch (Exception e) {
			rs = null;
		}
		return rs;
	}

	@Override
	public void deleteRow() throws SQLException {
		// Removing the current set first means a deleted pending row is never written by
		// applyCachedUpdates.
		ucache.remove(rs);
		updates.remove(rs);
		super.deleteRow();
	}

	public CachedResultSet(String SQL, List<Object> values, DBConnection db, int fetchSize, int timeout, int maxRows) throws Exception {
		super(SQL, values, db, fetchSize, timeout, maxRows, null);
	}

	public CachedResultSet(String SQL, DBConnection db, int fetchSize, int timeout, int maxRows) throws Exception {
		super(SQL, Collections.EMPTY_LIST, db, fetchSize, timeout, maxRows, null);
	}

	public CachedResultSet(String SQL, DBConnection db) throws Exception {
		super(SQL, Collections.EMPTY_LIST, db, -1, -1, -1, null);
	}

	public boolean insertRow(List<WFRMetaData> pkeys, WFRData data, String sql) throws SQLException {
		boolean inserted = false;
		InsertResultSet istmt;
		boolean allkeyslist = true;
		// Só insere se todos os campos que compõem a chave primária
		// estiverem presentes no resultset
		for (int i = 0; i < pkeys.size(); i++) {
			try {
				// A key column that is missing makes getObject throw; this counts the same as a
				// null value.
				if (getObject(pkeys.get(i).toString()) == null) {
					allkeyslist = false;
				}
			} catch (Exception nopk) {
				allkeyslist = false;
			}
		}
		if (allkeyslist && (istmt = new InsertResultSet(this)) != null) {
			CachedRowSetImpl2 newrs = new CachedRowSetImpl2();
			newrs.populate(istmt);
			if (newrs.size() == 1) {

				// A new set is appended when the current page is last and is otherwise inserted
				// just after it. For example, with pages [p0,p1,p2] and p0 current, it goes to
				// index 1.
				int index = cache.indexOf(rs);
				if (index == cache.size() - 1) {
					cache.add(newrs);
				} else {
					cache.add(index + 1, newrs);
				}
				rs.moveToCurrentRow();
				// If the old page is empty it is closed and removed, so the new set slides into
				// its index and page is unchanged. Otherwise page moves one forward to the new
				// set: with p2 current in [p0,p1,p2], page goes from 2 to 3.
				if (rs.size() == 0) {
					rs.close();
					cache.remove(rs);
				} else {
					++page;
				}
				rs = newrs;
				// Puts the cursor on the only row of the new set before storeRow reads it.
				rs.next();
				inserted = true;
				checkCacheContent();
				storeRow();
				// Case-insensitive map from each key field to the inserted value, handed to
				// ignoreInserted.
				Map inskeyslist = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 0; i < pkeys.size(); i++) {
					inskeyslist.put(pkeys.get(i).getField(), rs.getString(pkeys.get(i).getField()));
				}
				if (inskeyslist.size() > 0) {
					ignoreInserted(inskeyslist);
				}
			}
		}
		return inserted;
	}

	/**
	 * Unlike insertRow, no primary-key check is made and nothing is written now; the row is only
	 * recorded in ucache and updates.
	 */
	public boolean cacheInsert(WFRFormData form) throws SQLException {
		boolean inserted = false;
		InsertResultSet istmt;
		if ((istmt = new InsertResultSet(this)) != null) {
			CachedRowSetImpl2 newrs = new CachedRowSetImpl2();
			newrs.populate(istmt);
			if (newrs.size() == 1) {
				int index = cache.indexOf(rs);
				if (index == cache.size() - 1) {
					cache.add(newrs);
				} else {
					cache.add(index + 1, newrs);
				}
				rs.moveToCurrentRow();
				// page only advances while it is below the last index, and an empty old page is
				// left for checkCacheContent to remove.
				if (page() < cache.size() - 1) {
					++page;
				}
				rs = newrs;
				rs.next();
				inserted = true;
				ucache.add(rs);
				updates.put(rs, form);
				checkCacheContent();
				storeRow();
				logger.info("SYSTEM", "", a.a("") + form.getSQL());
			}
		}
		return inserted;
	}

	/**
	 * Nulls every autoincrement column of the current row. Any exception stops the loop silently,
	 * leaving the remaining columns unchanged.
	 */
	public void setNullAutoincValues() {
		try {
			for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
				if (getMetaData().isAutoIncrement(i)) {
					updateNull(i);
				}
			}
		} catch (Exception e) {
			// NÃO FAZ NADA...
		}
	}

	/**
	 * False for a null str or an empty list; otherwise true when str contains any of the
	 * fragments.
	 */
	private boolean containsString(List<String> texts, String str) {
		if (str != null) {
			for (String text : texts) {
				if (str.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isCached() {
		return !ucache.isEmpty();
	}

	/**
	 * Always throws. Primary-key message fragments are tested first, then foreign-key ones. In
	 * each case the form's own message, trimmed and translated, is used when not blank, and
	 * otherwise a WFRException is raised. Any other error is rethrown unchanged.
	 */
	private void checkException(WFRForm form, Exception e, ExceptionMessage label, DBConnection db) throws Exception {
		if (db.getExceptionPrimaryKey() != null && containsString(db.getExceptionPrimaryKey(), e.getMessage())) {
			String message = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (message.length() > 0) {
				message = Functions.translate(message, form, form.getSystem().getApplicationResources());
				throw new Exception(message, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[] {label});
			}
		} else {
			String message = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
			if (db.getExceptionForeignKey() != null && containsString(db.getExceptionForeignKey(), e.getMessage())) {
				if (message.length() > 0) {
					message = Functions.translate(message, form, form.getSystem().getApplicationResources());
					throw new Exception(message, e);
				} else {
					throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, new ExceptionMessage[] {label});
				}
			} else {
				throw e;
			}
		}
	}

	/**
	 * Copies the found row into the current row by column position, so sql must list its columns
	 * in this set's order. The local rs shadows the field.
	 */
	public boolean refreshRow(List<WFRMetaData> pkeys, WFRData data, String sql, HttpServletRequest request) throws Exception {
		boolean refreshed = false;
		ResultSet rs = getRow(pkeys, data, sql, request);
		if (rs != null && rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				updateObject(i, rs.getObject(i));
			}
			refreshed = true;
		}
		return refreshed;
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		super.moveToInsertRow();
	}

	public boolean doCache() {
		return docache;
	}

	public void applyCachedUpdates(DBConnection db, PrintWriter pw) throws Exception {
		// Loops over an array copy of ucache, so changes to the list during the loop do not affect
		// it. Sets no longer in the cache are skipped. ucache is not cleared here.
		Object[] keys = ucache.toArray();
		for (int i = 0; i < keys.length; i++) {
			if (cache.contains(keys[i])) {
				CachedRowSetImpl2 updrs = (CachedRowSetImpl2) keys[i];
				try {
					rs = updrs;
					updrs.first();
				} catch (Exception e) {
					// Ignora falha ao posicionar no primeiro registro
				}
				WFRFormData up = updates.get(keys[i]);
				up.setPrintWriter(pw);
				PreparedStatement stm = null;
				StringBuffer supdate = new StringBuffer();
				up.executeTrigger("_BEFORE_INS", false);
				up.executeRule("Antes de Inserir", false);
				supdate.append(up.getInsertSQL());
				try {
					// lastInsertId is null when there is no autoincrement field or no id comes
					// back. Otherwise it is copied into both the form data and the row set.
					Object lastInsertId = con.execInsertStatement(up.getInsertSQL(), up.getForm().getTable(), up.getAutoincField() != null ? up.getAutoincField().field : null, up, supdate);
					if (lastInsertId != null) {
						up.changeValue(up.getAutoincField().field, lastInsertId);
						rs.updateObject(up.getAutoincField().field, lastInsertId);
					}
					up.updateResultSet();
				} catch (Exception e) {
					// checkException always throws, so the loop stops here. The after-insert rule
					// runs only after a successful insert, and later pending sets stay unwritten.
					checkException(up.getForm(), e, ExceptionMessage.LABEL_INCLUDE, db);
				} finally {
					DBConnection.close(stm);
				}
				up.executeRule("Depois de Inserir", false);
			}
		}
	}

	/**
	 * Replaces the form data used for the current set but does not add it to ucache.
	 */
	public void updateSQLInsert(WFRFormData form) {
		updates.put(rs, form);
		logger.info("SYSTEM", "", a.a("") + form.getSQL());
		for (int i = 0; i < form.getValues().size(); i++) {
			logger.info("SYSTEM", "", (i + 1) + a.a("") + form.getValues().get(i));
		}
	}

	public void setDoCache(boolean docache) {
		this.docache = docache;
	}

	/**
	 * Removes and closes every page with no rows; i-- re-checks the element that shifts into the
	 * freed slot. For example, page sizes [3,0,0,2] become [3,2].
	 */
	private void checkCacheContent() {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).size() <= 0) {
				ResultSet rst = cache.get(i);
				try {
					cache.remove(rst);
					i--;
				} finally {
					DBConnection.close(rst);
				}
			}
		}
	}
}
