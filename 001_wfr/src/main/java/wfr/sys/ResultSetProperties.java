/*
 * Pairs one open cursor with the connection that produced it, plus the filter and link criteria
 * and the two mode ints that callers read and change. Both criteria start as
 * Criteria.BLANK_CRITERIA, never null unless a setter is given null. The mode predicates only
 * compare the stored int, so any mode other than 1 or 2 counts as neither edit nor include. close
 * does not close the cursor itself but hands it to the connection's syncClose.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;

import wfr.database.DBConnection;

/**
 * Propriedades de um ResultSet de formulário ou objeto: filtro, vínculo, modo e modo de atualização.
 */
public class ResultSetProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private DBConnection db;
	private ResultSet rs;
	private Criteria filter = Criteria.BLANK_CRITERIA;
	private Criteria link = Criteria.BLANK_CRITERIA;
	/**
	 * 0 navegação, 1 alteração, 2 inclusão
	 */
	private int mode = 0;
	/**
	 * Como o registro é recarregado ao sair da edição (3: atualizações em cache)
	 */
	private int refreshMode = 0;

	public ResultSetProperties(DBConnection db, ResultSet rs) {
		this.db = db;
		this.rs = rs;
	}

	public ResultSet getResultSet() {
		return rs;
	}

	public Criteria getFilter() {
		return filter;
	}

	public void setFilter(Criteria filter) {
		this.filter = filter;
	}

	public Criteria getLink() {
		return link;
	}

	public void setLink(Criteria link) {
		this.link = link;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getRefreshMode() {
		return refreshMode;
	}

	public void setRefreshMode(int refreshMode) {
		this.refreshMode = refreshMode;
	}

	public boolean isInEditMode() {
		return mode == 1;
	}

	public boolean isInIncludeMode() {
		return mode == 2;
	}

	public void close() {
		db.syncClose(rs);
	}
}
