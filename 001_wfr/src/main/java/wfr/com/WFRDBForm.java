/*
 * Supplies the database-backed hooks that WFRForm calls while building a form. Properties come
 * from the first row of a query keyed by the form code, and components from one query row each.
 * The log flag is written back through a two-parameter update statement.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;

/**
 * A form whose definition and components are read from the system's database.
 */
public class WFRDBForm extends WFRForm
{
    private static final long serialVersionUID = 2504836402957717313L;

    public WFRDBForm(WFRSystem sys, DBConnection db, int code) throws Exception
    {
        super(sys, db, code);
    }

    @Override
    protected WebrunProperties createFormProperties() throws Exception
    {
        List<WebrunProperties> rows = WFRDBSystem.getRows(this.db, a.a(""), this.code);
        // With no row the form gets empty properties rather than null; any extra rows are ignored.
        return rows.isEmpty() ? new WebrunProperties() : rows.get(0);
    }

    @Override
    protected List<WFRComponent> createComponentsList() throws Exception
    {
        List<WFRComponent> list = new ArrayList<WFRComponent>();
        ResultSet rs = null;
        try {
            rs = this.db.getResultSetParameterized(a.a(""), this.code);
            while (rs.next()) {
                // Each row gives the component code and, as its type, only the first character of
                // a text column; an empty value throws StringIndexOutOfBoundsException and a null
                // one NullPointerException.
                list.add(new WFRComponent(this.db, this, rs.getInt(a.a("")), rs.getString(a.a("")).charAt(0)));
            }
        } finally {
            // Closed in finally so a failing row still releases the result set.
            DBConnection.close(rs);
        }
        return list;
    }

    /**
     * Stores whether the form's changes are logged.
     */
    @Override
    protected void updateLog(boolean logable, DBConnection db) throws Exception
    {
        PreparedStatement statement = null;
        try {
            // The statement goes through the connection passed in, not this form's own; parameter
            // 1 is the flag and parameter 2 the form code.
            statement = db.getPreparedStatement(a.a(""));
            statement.setBoolean(1, logable);
            statement.setInt(2, this.code);
            db.execStatement(statement);
        } finally {
            DBConnection.close(statement);
        }
    }
}
