/*
 * Imports report definitions from an XML file into the database as report rows and matching menu
 * entries, for GET and POST alike. processRequest reads numeric request parameters and parses the
 * XML with getSysHeader, which fills the sysDate and system fields. It then runs allocateSpace,
 * which commits at once, and takes the next free codes from getMaxCode. Each report element chosen
 * by the numbered selection parameters is added to two batched prepared statements, and both
 * batches run at the end. The connection and XML state are kept in instance fields, and
 * processRequest is synchronized on the servlet, so only one request at a time uses them.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;

public class InsertImport extends HttpServlet {
	
	/**
	 * Date text from the XML root, set by getSysHeader. It is parsed again for each imported
	 * report, so every report in one import gets the same timestamp.
	 */
	private String sysDate;

	/**
	 * Set from the HTMLInterface data at the start of each request and also used by
	 * existeRelatorio and allocateSpace.
	 */
	private DBConnection conn = null;

	private static final long serialVersionUID = -979929266426917075L;

	/**
	 * The system element of the parsed XML, set by getSysHeader. processRequest takes the list of
	 * report elements from it.
	 */
	private org.jdom.Element system;

	protected void doGet(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}

	/**
	 * Appends the page id to the query text and reads one integer column from the first row. It
	 * expects the query to return at least one row.
	 */
	public int getIndex(int idpagina, Statement s) throws SQLException {
		ResultSet r = s.executeQuery(a.a("") + idpagina);
		r.next();
		return r.getInt(a.a(""));
	}

	/**
	 * Binds nine parameters and only adds them to the batch; nothing reaches the database until
	 * processRequest calls executeBatch. A null codmrel is bound as SQL NULL, and each entry gets
	 * a new GUID string.
	 */
	public void insertReportOnMenu(final PreparedStatement instRelMenu,
	    final int code, final int index, final int codForm,
	    final String reportTitle, final WFRSystem system, final Integer codmrel)
	    throws Exception {
		final RandomGUID guid = new RandomGUID();

		instRelMenu.setString(1, system.getRealCode());
		instRelMenu.setInt(2, code);
		instRelMenu.setString(3, reportTitle);

		if (codmrel != null) {
			instRelMenu.setInt(4, codmrel);
		} else {
			instRelMenu.setNull(4, java.sql.Types.NULL);
		}

		instRelMenu.setInt(5, index);
		instRelMenu.setString(6, guid.toString());
		instRelMenu.setInt(7, codForm);
		instRelMenu.setString(8, a.a(""));
		instRelMenu.setString(9, "");
		instRelMenu.addBatch();
	}

	/**
	 * Adds one report row to the batch; code and idAcesso are bound as longs and executed later
	 * with the rest of the batch.
	 */
	public void insertReport(PreparedStatement insertReport, int code,
	    WFRSystem sistema, String reportSql, Timestamp dataMemo, final int idAcesso,
	    final int idHtml, String reportTitle) throws SQLException {
		insertReport.setLong(1, code);
		insertReport.setString(2, sistema.getRealCode());
		insertReport.setString(3, reportSql);
		insertReport.setTimestamp(4, dataMemo);
		insertReport.setLong(5, idAcesso);
		insertReport.setInt(6, idHtml);
		insertReport.setString(7, reportTitle);
		insertReport.addBatch();
	}

	public synchronized void processRequest(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException {
		final Resources resources = Resources.getInstance(request);

		try {

			final PrintWriter out = response.getWriter();
			// A missing or non-numeric parameter makes parseInt throw NumberFormatException, which
			// the general catch turns into the import-failure response.
			Integer codmrel = Integer.parseInt(request.getParameter(a.a("")));
			final int idPagina = Integer.parseInt(request.getParameter(a.a("")));
			final int opt = Integer.parseInt(request.getParameter(a.a("")));
			final String reportFileName = request.getParameter(a.a(""));

			// The value -1 means there is no menu parent, so null is passed on and later bound as
			// SQL NULL.
			if (codmrel == -1) {
				codmrel = null;
			}

			final int howmanyimport = Integer.parseInt(request
			    .getParameter(a.a("")));

			final HTMLInterface htmlinterface = HTMLInterface.getInstance(request);
			this.conn = htmlinterface.getData().connection();
			final int idAcesso = htmlinterface.getAcessUser().getCode();
			PreparedStatement instRelatorio = null;
			PreparedStatement instRelMenu = null;

			StringBuilder sql = new StringBuilder();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));

			StringBuilder sql2 = new StringBuilder();
			sql2.append(a.a(""));
			sql2.append(a.a(""));
			sql2.append(a.a(""));
			sql2.append(a.a(""));

			// Both statements are prepared once and reused for every row added to their batches.
			instRelatorio = this.conn.getPreparedStatement(sql.toString());
			instRelMenu = this.conn.getPreparedStatement(sql2.toString());

			// The XML file is located under the web application's real root path.
			final String serverpath = getServletContext().getRealPath("") + a.a("");
			final File xmlfile = new File(serverpath + a.a(""));
			// Must run before this.system is read on the next line, because that field is filled
			// by this call.
			getSysHeader(xmlfile);

			final List reports = this.system.getChild(
				a.a("")).getChildren(
				a.a(""));

			final int index = getIndex(idPagina, this.conn.getStatement());
			// allocateSpace commits on its own, before any report row is batched, so its update
			// stays in place even if a later step throws.
			allocateSpace(index, codmrel, howmanyimport, reportFileName, opt);
			// Codes are the current maximum plus one, and each report adds reports_added to that
			// base. For example, with a maximum of 40, codForm is 41, and the report in slot 1
			// gets 42, or 41 when opt is -1.
			int codForm = getMaxCode(this.conn.getStatement(), a.a(""),
			    a.a("")) + 1;
			int codRelMenu = getMaxCode(this.conn.getStatement(), a.a(""),
			    a.a("")) + 1;

			// The 1-based position of the current report element, compared against the selection
			// parameters.
			int count = 0;
			final Iterator itera = reports.iterator();

			while (itera.hasNext()) {
				Element report = (Element) itera.next();
				count++;
				int reports_added = 1;
				int forOpt = 0;

				// With opt -1, reports_added runs from 0 to howmanyimport-1 instead of 1 to
				// howmanyimport. The parameter number reports_added+forOpt still spans
				// 1..howmanyimport. For howmanyimport=2 the offsets are 0,1 instead of 1,2.
				if (opt == -1) {
					reports_added = 0;
					forOpt = 1;
				}

				for (; reports_added + forOpt <= howmanyimport; reports_added++) {

					// Selection parameter n holds the XML position of the report for slot n. A
					// report named in several slots is inserted once per slot.
					if (Integer.parseInt(request
					    .getParameter(a.a("")
					        + (reports_added + forOpt))) == count) {

						final int codForm_local = codForm + reports_added;

						// The report SQL is stored base64-encoded in the XML and is decoded before
						// insertion.
						final String sqlReport =
						    Base64Decoder.decode(getString(report,
						        a.a("")));
						// If the element is absent, getString returns null and parseInt throws,
						// which fails the whole import.
						final int htmlCodigo = Integer.parseInt(getString(report,
						    a.a("")));
						final String title = getString(report,
						    a.a(""));
						String reportTitle = title;
						int i = 1;

						// Numbers the title until no report with that title exists
						while (existeRelatorio(reportTitle, htmlinterface
						    .getSystem().getRealCode())) {
							i++;
							reportTitle = title + a.a("") + i + a.a("");
						}

						// A date that does not match the pattern throws ParseException, which is
						// reported as an import failure.
						Date date = new SimpleDateFormat(a.a(""))
						    .parse(this.sysDate);
						java.sql.Timestamp dataMemo = new java.sql.Timestamp(
						    date.getTime());

						insertReport(instRelatorio, codForm_local, htmlinterface
						    .getSystem(), sqlReport, dataMemo, idAcesso,
						    htmlCodigo, reportTitle);
						// The menu entry receives the title as read from the XML, while the report
						// row receives the numbered reportTitle.
						insertReportOnMenu(instRelMenu, codRelMenu
						    + reports_added, index + reports_added,
						    codForm_local, title, htmlinterface.getSystem(),
						    codmrel);
					}
				}
			}

			// Report rows run before menu rows, and both statements are closed whether or not a
			// batch throws.
			try {
				instRelatorio.executeBatch();
				instRelMenu.executeBatch();
			} finally {
				DBConnection.close(instRelMenu);
				DBConnection.close(instRelatorio);

			}

			// The message and file name are escaped with stringToJs, and String.valueOf turns a
			// null file name into the text "null".
			out.println(a.a("")
			    + Functions.stringToJs(resources
			        .getString(ExceptionMessage.INFO_FILE_IMPORTED_SUCCESSFULL),
			        true) + a.a("")
			    + Settings.PAGES_EXTENSION + a.a("")
			    + Functions.stringToJs(String.valueOf(reportFileName), true) + a.a(""));

		} catch (JDOMException e) {
			// Only XML parse errors propagate, wrapped as ServletException; every other exception
			// is answered with the failure line below.
			throw new ServletException(e);
		} catch (Exception e) {
			try {
				response
				    .getWriter()
				    .println(a.a("")
				        + Functions
				            .stringToJs(resources
				                .getString(ExceptionMessage.ERROR_REPORT_IMPORT_FAIL),
				                true) + a.a("")
				        + Settings.PAGES_EXTENSION
				        + a.a("")
				        + Functions.stringToJs(String.valueOf(request.getParameter(a.a(""))), true)
				        + a.a(""));
			} catch (Exception ev) {
				// If even the error line cannot be written, the exception is only printed.
				ev.printStackTrace();
			}
		}
	}

	protected void doPost(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}

	/**
	 * Runs a parameterized query with the title and system code and returns true when it finds any
	 * row. The result set is closed in every case.
	 */
	private boolean existeRelatorio(final String reportTitle,
	    final String sistema) throws Exception {
		ResultSet rs = null;
		try {

			rs = this.conn.getResultSetParameterized(a.a(""), reportTitle,
			    sistema);
			return rs.next();

		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Builds an XPath expression around name and returns the text of the first node it matches
	 * under element. It returns null when nothing matches or when any exception occurs, including
	 * a malformed expression.
	 */
	private String getString(Element element, String name) {
		String ret = null;

		try {
			XPath xpath = XPath.newInstance(a.a("") + name
			    + a.a(""));
			Element elementoXpath = (Element) xpath
			    .selectSingleNode(element);

			if (elementoXpath != null) {
				ret = elementoXpath.getValue();
			}

		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	/**
	 * The column and table names are concatenated into the query text; processRequest passes only
	 * constant strings here. The method reads one integer column from the first row.
	 */
	public int getMaxCode(Statement statement, String campo,
	    final String from) throws SQLException {

		ResultSet r = statement.executeQuery(a.a("") + from
		    + a.a("") + campo);
		r.next();
		return r.getInt(a.a(""));
	}

	/**
	 * Parses with external general and parameter entities turned off, then overwrites sysDate and
	 * system from the root on each call.
	 */
	public void getSysHeader(File xmlfile) throws JDOMException, IOException {
		final SAXBuilder builder = new SAXBuilder();
		// External entities are not resolved in the imported file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(xmlfile);
		Element root = doc.getRootElement();

		this.sysDate = root.getChildText(a.a(""));
		this.system = root.getChild(a.a(""));
	}

	/**
	 * op -1 selects the other query fragment. The statement binds the count, the parent code or
	 * SQL NULL, the file name and the index, executes once and commits immediately; it is closed
	 * in finally.
	 */
	public void allocateSpace(final int index, final Integer codigo,
	    final int qtd, final String file_name, final int op) throws Exception {

		PreparedStatement statement = null;
		try {
			String tipoOpcao = a.a("");

			if (op == -1) {
				tipoOpcao = a.a("");
			}

			statement = this.conn.getPreparedStatement(a.a("") + tipoOpcao
			    + a.a(""));
			statement.setInt(1, qtd);

			if (codigo != null) {
				statement.setInt(2, codigo);
			} else {
				statement.setNull(2, java.sql.Types.NULL);
			}

			statement.setString(3, file_name);
			statement.setInt(4, index);
			statement.executeUpdate();

			this.conn.commit();
		} finally {
			DBConnection.close(statement);
		}

	}

}
