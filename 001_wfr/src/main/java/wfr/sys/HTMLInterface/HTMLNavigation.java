/*
 * Pages through a JDBC result set and writes one page of rows plus navigation controls to a
 * PrintWriter. navigateResults loads the result set from WFRData, moves its cursor according to
 * the action, and hands each row of the page to an HTMLNavigationShow callback. It then sets the
 * first/previous/next/last flags from the final cursor position. Those flags choose what is
 * written after the rows: a table-style block, XML entries, or nothing, depending on navType.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Clase creada para crear la navegacion del sistema
 */
public class HTMLNavigation {
    /**
     * Keeps the collaborators for later navigateResults calls and derives id and cid from comp;
     * comp must be a WFRForm or a WFRComponent, since any other type fails the cast.
     */
    public HTMLNavigation(HTMLInterface ihtml, HTMLNavigationShow s, int pageSize,
                          WFRData data, WFRSystem system, Object comp, ResultSet rs,
                          String action, PrintWriter aout) throws Exception {
        htmli = ihtml;
        this.data = data;
        sys = system;
        show = s;
        out = aout;
        this.pageSize = pageSize;
        if (action.length() == 0)
            action = a.a("");
        // A form supplies its own code as id and leaves cid empty; a component supplies its owning
        // form's code as id and its own code as cid, and both go into each XML navigation entry.
        if (comp instanceof WFRForm) {
            id = "" + ((WFRForm)comp).getCode();
            cid = "";
        }
        else {
            id = "" + ((WFRComponent)comp).getForm().getCode();
            cid = "" + ((WFRComponent)comp).getCode();
        }
    }

    /**
     * Stores the negated argument; setNext, setLast and setPrevious use the same inversion.
     */
    public void setFirst(boolean first) {
        this.first = !first;
    }

    public void setNext(boolean next) {
        this.next = !next;
    }

    public void setNavigationType(int navtype) {
        this.navType = navtype;
    }

    /**
     * True when navigateResults found no row after the displayed page.
     */
    public boolean next() {
        return next;
    }

    public boolean last() {
        return last;
    }

    public boolean first() {
        return first;
    }

    public void setLast(boolean last) {
        this.last = !last;
    }

    /**
     * Metodo que navega el resultset con base en datos dados
     * @param code String
     * @param action String
     * @param what int
     * @param request HttpServletRequest
     * @throws Exception
     */
    public void navigateResults(String code, String action, int what,
                                HttpServletRequest request) throws Exception {
        // A what of 1 reads the form's result set with the request, and 2 reads the object result
        // set; any other value leaves rs null, so no rows are shown and the flags keep their
        // earlier values.
        ResultSet rs = null;
        if (what == 1)
            rs = data.getFormResultSet(code, request);
        if (what == 2)
            rs = data.getObjectResultSet(code);

        if (action.compareToIgnoreCase(a.a("")) == 0 || action.compareToIgnoreCase(a.a("")) == 0) {
            // go to the start of the current page
            gotoFirstFromPage(rs);
        }

        if (rs != null && action.compareToIgnoreCase(a.a("")) == 0) {
            // go to the first page
            rs.beforeFirst();
        }
        // Example with pageSize 10 and 23 rows: last() gives row 23, i is 3, absolute(20) leaves
        // rows 21-23 to be read. With 20 rows, i is 0 and becomes 10, so absolute(10) shows rows
        // 11-20.
        if (rs != null && action.compareToIgnoreCase(a.a("")) == 0) {
            // go to the last page
            rs.last();
            int i = rs.getRow() % pageSize;
            if (i == 0)
                i = pageSize;
            rs.absolute(rs.getRow() - i);
        }
        // The cursor rests on the last shown row of the current page. Example with pageSize 10: at
        // row 20, i is 0, go is 2, toRow is 0, so rows 1-10 follow. At row 23, i is 3, go is 1,
        // toRow is 10, so rows 11-20 follow.
        if (rs != null && action.compareToIgnoreCase(a.a("")) == 0) {
            // go to the previous page
            if ( rs.isAfterLast())
                rs.last();
            int i = rs.getRow() % pageSize;
            int go = 2;
            if (i > 0)
                go = 1;
            int toRow = rs.getRow() - (pageSize * go) - i;
            if (toRow <= 0)
                rs.beforeFirst();
            else {
                rs.beforeFirst();
                rs.absolute(toRow);
            }
        }
        // For multi-row pages the first flag is taken before reading, while the cursor still sits
        // just before the page.
        if (pageSize > 1)
            try {
                if (rs != null)
                   first = rs.isBeforeFirst() || rs.isFirst();
                previous = first;
            }
            catch (Exception sql) {
            }
        if (navType == NAV_TYPE_TABLE)
            out.println(a.a(""));
        show.showResultsTop();
        int i = 0;
        try {
            // Reads at most pageSize rows; a failing row silently ends the page.
            while (rs != null && rs.next()) {
              i = i + 1;
              show.showResult(rs);
              if (i >= pageSize)
                break;
            }
        }
        catch (Exception e) {}
        // With one-row pages the check runs after reading, so isFirst tests the single displayed
        // row.
        if (pageSize == 1)
            try {
                if (rs != null)
                   first = rs.isBeforeFirst() || rs.isFirst();
                previous = first;
            }
            catch (Exception sql) {
            }
        try {
            if (rs != null) {
                // Probes one row ahead and steps back when it exists, so the cursor ends on the
                // last displayed row, which the previous-page arithmetic depends on.
                next = !rs.next();
                if (!next)
                    rs.previous();
            }
        }
        catch (Exception sqle) {next = true;}
        last = next;

        show.showResultsDown();
        if (navType == NAV_TYPE_TABLE) {
            // The table block is written only when at least one of the four flags is false.
            if ( !first || !previous || !next || !last) {
                out.println(a.a(""));
                out.println("");
                designNavigation(first, previous, next, last);
                out.println("");
                out.println(a.a(""));
            }
        }
        else if (navType == NAV_TYPE_XML) {
            // Each flag is passed as the disable argument of its XML entry.
            out.print(a.a(""));
            xmlNavigation(a.a(""), first);
            xmlNavigation(a.a(""), previous);
            xmlNavigation(a.a(""), next);
            xmlNavigation(a.a(""), last);
            out.print(a.a(""));
        }
        else if (navType == NAV_TYPE_CUST) {
        }
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public HTMLInterface getHtmli() {
        return htmli;
    }

    public void setPrevious(boolean previous) {
        this.previous = !previous;
    }

    public boolean previous() {
        return previous;
    }

    /**
     * Output styles for navigateResults; NAV_TYPE_CUST writes nothing after the rows.
     */
    public static final int NAV_TYPE_TABLE = 1;
    public static final int NAV_TYPE_XML = 2;
    public static final int NAV_TYPE_CUST = 3;

    private int navType = NAV_TYPE_TABLE;
    private int pageSize;

    /**
     * Each flag is true when the cursor is at that boundary of the result set, as set by
     * navigateResults.
     */
    private boolean first = false;
    private boolean next = false;
    private boolean previous = false;
    private boolean last = false;

    private HTMLInterface htmli;
    private HTMLNavigationShow show;

    private WFRData data;
    private WFRSystem sys;

    private String id;
    private String cid;

    private PrintWriter out;

    /**
     * Moves the cursor back so the page containing the current row is read again by the following
     * next() calls; errors are swallowed.
     */
    public void gotoFirstFromPage(ResultSet rs) {
        // The row stays at -10 when rs is null, and only a positive row moves the cursor.
        int row = -10;
        try {
            if (rs != null) {
                if (rs.isAfterLast())
                    rs.last();
                if (rs.isBeforeFirst())
                    row = -1;
                else if (rs.isAfterLast())
                    row = -9;
                else
                    row = rs.getRow();
                // Example with pageSize 10: row 23 gives remainder 3 and mod 2, so absolute(20).
                // Row 20 gives remainder 0, so mod drops from 2 to 1 and absolute(10). Row 7 gives
                // mod 0, so beforeFirst().
                if (row > 0) {
                    int remainder = rs.getRow() % pageSize;
                    int mod = rs.getRow() / pageSize;
                    if (remainder == 0)
                        mod--;
                    if (mod == 0)
                        rs.beforeFirst();
                    else
                        rs.absolute(mod * pageSize);
                }
            }
        }
        catch (Exception sql) {}
    }

    /**
     * Writes one navigation entry carrying the system code, id, cid and action.
     */
    private void xmlNavigation(String action, boolean disable) {
        String select = "";
        if (disable)
            select = a.a("");
        out.print(a.a("") +
                  action + a.a("") +
                  select + a.a("") + sys.getCode() + a.a("") +
                  id + a.a("") + cid + a.a("") +
                  action + a.a("") + action + a.a(""));
    }

    /**
     * Writes the table navigation line with the system, form id and the four boundary flags.
     */
    private void designNavigation(boolean first, boolean previous, boolean next, boolean last)
        throws Exception {
        out.println(a.a("") + sys + a.a("") + id +
                    a.a("") + first + a.a("") +
                    previous + a.a("") + next + a.a("") + last + a.a(""));
    }

}
