/*
 * Supplies helper methods to JasperReports expressions. The masked getters format a string,
 * number, date, time or timestamp through a Borland Variant and a VariantFormatStr mask. getString
 * and getBinaryStream run SQL on the Connection taken from a report parameter. Results are cached
 * per SQL text and read only from the first row, so repeated calls with the same query reuse one
 * result set and one in-memory copy of a binary column.
 */
package wfr.com.report;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import unnamed.a;

public class ScriptletReportScriplet extends JRDefaultScriptlet {

    /**
     * Keyed by the query's hash code followed by the column name; for example, hash 12345 and
     * column FILE give "12345FILE".
     */
    private final Map<String, InputStream> streamMap = new HashMap<String, InputStream>();
    /**
     * Shared by getString and getResultSet, so a query used by both runs once, and the cached set
     * stays on its first row.
     */
    private final Map<String, ResultSet> resultSetMap = new HashMap<String, ResultSet>();

    public String getStringMasked(String val, String mask) {
        Variant var = new Variant();
        var.setString(val);

        return getMasked(var, mask, 16);
    }

    public String getString(String query, String columnLabel) throws JRScriptletException {
        try {
            ResultSet rs = resultSetMap.get(query);

            if (rs == null) {
                Statement stmt = ((Connection) getParameterValue(a.a(""))).createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                rs = stmt.executeQuery(query);
                // Moves to the first row; if the query returns none, the later getString fails
                // with an SQLException, which is rethrown as JRScriptletException.
                rs.next();

                resultSetMap.put(query, rs);
            }

            return rs.getString(columnLabel);
        } catch (SQLException ex) {
            throw new JRScriptletException(ex.getMessage());
        }
    }

    public String getIntegerMasked(Integer val, String mask) {
        Variant var = new Variant();
        // A null Integer throws NullPointerException when unboxed here.
        var.setInt(val);
        return getMasked(var, mask, 4);
    }

    public InputStream getBinaryStream(String query, String fileNameColumn) throws JRScriptletException {

        try {
            InputStream stream = streamMap.get(query.hashCode() + fileNameColumn);

            if (stream == null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                InputStream inputStream = getResultSet(query).getBinaryStream(fileNameColumn);
                // Copies the whole column into memory byte by byte so the content can be replayed
                // for later calls.
                int value = inputStream.read();
                while (value != -1) {
                    baos.write(value);
                    value = inputStream.read();
                }

                stream = new ByteArrayInputStream(baos.toByteArray());
                streamMap.put(query.hashCode() + fileNameColumn, stream);
                // Marks position 0, so reset on a later cache hit rewinds to the start; every
                // caller reads the full content, but all callers share one stream object.
                stream.mark(stream.available());
            } else {
                stream.reset();
            }

            return stream;
        } catch (SQLException ex) {
            throw new JRScriptletException(ex.getMessage());
        } catch (IOException ex) {
            throw new JRScriptletException(ex.getMessage());
        }
    }

    public String getDateMasked(Date val, String mask) {
        // The mask is rewritten by two regex replacements before formatting, and the result is
        // stripped of three fixed substrings and then trimmed.
        mask = mask.replaceAll(a.a(""), a.a(""));
        mask = mask.replaceAll(a.a(""), a.a(""));

        Variant var = new Variant();
        var.setDate(val);

        String result = getMasked(var, mask, 13);
        result = result.replace(a.a(""), "");
        result = result.replace(a.a(""), "");
        result = result.replace(a.a(""), "");
        result = result.trim();
        return result;
    }

    public String getTimestampMasked(Timestamp val, String mask) {
        mask = mask.replaceAll(a.a(""), a.a(""));
        mask = mask.replaceAll(a.a(""), a.a(""));

        Variant var = new Variant();
        var.setTimestamp(val);
        return getMasked(var, mask, 15);
    }

    public String getTimeMasked(Time val, String mask) {
        mask = mask.replaceAll(a.a(""), a.a(""));
        mask = mask.replaceAll(a.a(""), a.a(""));

        Variant var = new Variant();
        var.setTime(val);
        return getMasked(var, mask, 14);
    }

    private String getMasked(Variant var, String mask, int typeOfMask) {
        String result = var.toString();
        // An empty mask falls back to the Variant's own toString. The integer argument is the type
        // code handed to VariantFormatStr, and each caller passes the code that matches the
        // Variant setter it used.
        if (mask.length() > 0) {
            VariantFormatStr formatStr = new VariantFormatStr(mask, typeOfMask, new Locale(a.a(""), a.a("")));
            result = formatStr.format(var);
        }

        if (result == null) {
            // A null formatting result becomes an empty string, so callers of getMasked never
            // receive null.
            result = "";
        }

        return result;
    }

    public String getDoubleMasked(Double val, String mask) {
        Variant var = new Variant();
        var.setDouble(val);
        return getMasked(var, mask, 7);
    }

    private ResultSet getResultSet(String query) throws JRScriptletException {
        try {
            ResultSet rs = resultSetMap.get(query);

            if (rs == null) {
                Connection con = (Connection) getParameterValue(a.a(""));
                Statement ps = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                rs = ps.executeQuery(query);
                rs.next();
                resultSetMap.put(query, rs);
            }

            return rs;
        } catch (SQLException ex) {
            throw new JRScriptletException(ex.getMessage());
        }
    }

    public static void main(String[] args) {
        // Prints sample masked values for a string, a double and the epoch date; no connection is
        // needed because none of these calls reads the parameter map.
        System.out.println(a.a(""));

        ScriptletReportScriplet ta = new ScriptletReportScriplet();

        System.out.println(ta.getStringMasked(a.a(""), a.a("")));
        System.out.println(ta.getDoubleMasked(Double.valueOf(157777454.454), a.a("")));
        System.out.println(ta.getDateMasked(new Date(0), a.a("")));
    }

    /**
     * This overload sets the BigDecimal directly, keeping the exact decimal value instead of
     * converting it to double.
     */
    public String getDoubleMasked(BigDecimal value, String mask) {
        Variant var = new Variant();
        var.setBigDecimal(value);
        return getMasked(var, mask, 10);
    }

}
