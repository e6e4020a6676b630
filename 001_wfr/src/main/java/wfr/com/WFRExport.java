/*
 * Writes the rows of a query to the writer given in the constructor, as delimited text, simple
 * HTML, a full HTML report or XML. Each export method reads the SQL and parameters from the passed
 * result set, runs that query again on the held DBConnection, and closes the new result set in a
 * finally block. Only metadata entries whose getGridShow is true become columns, in list order,
 * and every cell goes through getCheckNull. Output goes through a PrintWriter without autoflush,
 * and no method here flushes or closes it.
 */
package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;

public class WFRExport {

	private static Logger logger = Logger.getLogger(WFRExport.class);
	private PrintWriter out;
	private DBConnection db;

	public WFRExport (DBConnection db, Writer out){
		this.out = new PrintWriter(out);
		this.db = db;
	}

	/**
	 * Formats obj with the field's data type mask. A null obj, a null masked result or any
	 * exception (which is logged) all give an empty string, so exported cells never show "null".
	 */
	public String getCheckNull (WFRMetaData meta, Object obj){
		String result = "";
		try {
			if (obj != null) {
				result = meta.getDataField().getDataType().getMaskedValue(obj);
				if (result == null)
					result = "";
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Builds the whole output in a StringBuilder and prints it once at the end, so a failing query
	 * or cell leaves nothing written. The first line holds the translated descriptions and each
	 * later line holds one row.
	 */
	public void exportToText (WFRForm form, ResultSet rs, List<WFRMetaData> meta)
	throws Exception {
		boolean first;
		StringBuilder sb = new StringBuilder();
		// The first flag stops the between-column text from being appended before the first
		// visible column; it is reset for every data row.
		first = true;
		for (int i = 0; i < meta.size(); i++){
			WFRMetaData field = meta.get(i);
			if (field.getGridShow()){
				if (!first)
					sb.append(a.a(""));
				first = false;
				sb.append(a.a(""))
				.append(Functions.translate(field.getDescription(), form, form.getSystem().getApplicationResources()))
				.append(a.a(""));
			}
		}
		ResultSet data = null;
		try {
			// rs must be a CachedResultSet or this cast throws ClassCastException; only its SQL
			// and parameters are used, so the rows come from this new query and not from rs.
			CachedResultSet cr = (CachedResultSet) rs;
			data = db.getResultSet(cr.getSQL(), cr.getParams());
			while (data.next()){
				first = true;
				// The newline goes before each row, so there is no trailing newline, and zero rows
				// print only the header line.
				sb.append("\n");
				for (int i = 0; i < meta.size(); i++){
					WFRMetaData field = meta.get(i);
					if (field.getGridShow()){
						if (!first)
							sb.append(a.a(""));
						first = false;
						String sp = "";
						// sp stays empty for numeric fields, so only non-numeric values get the
						// same text on both sides.
						if (!field.isNumeric())
							sp = a.a("");
						sb.append(sp)
						.append(getCheckNull(field, data.getObject(field.getField())))
						.append(sp);
					}
				}
			}
		} finally {
			DBConnection.close(data);
		}
		out.print(sb.toString());
	}

	/**
	 * Unlike exportToText, this writes to out as it goes, so a failure partway through leaves the
	 * earlier output already written.
	 */
	public void exportSimpleHtml (WFRForm form, ResultSet rs, List<WFRMetaData> meta) throws Exception{
		ResultSet data = null;
		try {
			CachedResultSet cr = (CachedResultSet) rs;
			data = db.getResultSet(cr.getSQL(), cr.getParams());
			out.println(a.a(""));
			for (int i = 0; i < meta.size(); i++){
				WFRMetaData field = meta.get(i);
				if (field.getGridShow())
					out.println(a.a("")+Functions.translate(field.getDescription(), form, form.getSystem().getApplicationResources())+a.a(""));
			}
			out.println(a.a(""));
			// tr counts rows from 1; rows 2 and 4 take the first branch below and rows 1 and 3
			// take the second.
			int tr = 0;
			while (data.next()){
				tr++;
				out.println(a.a(""));
				for (int i = 0; i < meta.size(); i++){
					WFRMetaData field = meta.get(i);
					if (field.getGridShow()){
						/* zebra */
						if (tr % 2 == 0)
							out.println(a.a(""));
						else
							out.println(a.a(""));
						out.println(Functions.stringToHTMLString(getCheckNull(field, data.getObject(field.getField())))+a.a(""));
					}
				}
			}
			out.println(a.a(""));
			out.println(a.a(""));
		} finally {
			DBConnection.close(data);
		}
	}

	/**
	 * A first pass sums the grid widths and counts the visible columns; columns is written into
	 * the layout and the footer, and width is used for the percentage of each column.
	 */
	public void exportToHtml (WFRForm form, ResultSet rs, List<WFRMetaData> metaData, WFRData data) throws Exception {
		/**
		 * Carrega resources da Aplicacao.
		 */
		Resources resource = form.getSystem().getResources();
		/**
		 * Valores provisorios para formatacao do html
		 */
		int width = 0, columns = 0;
		for (int i = 0; i < metaData.size(); i++){
			WFRMetaData meta = metaData.get(i);
			if (meta.getGridShow()){
				width = width + meta.getGridWidth();
				columns = columns + 1;
			}
		}
		/**
		 * Define header
		 */
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + form.getDescription() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// A null entity name becomes an empty string; a non-null one is translated first.
		String name = form.getSystem().getEntityName(data);
		if (name != null) {
			name = Functions.translate(name, form, form.getSystem().getApplicationResources());
		}
		if (name == null) {
			name = "";
		}
		out.println(a.a(""));
		out.println(a.a("") + name + a.a(""));
		out.println(a.a("") + form.getSystem().getDescription());
		/**
		 * Informacao
		 */
		out.println(a.a("") + resource.getString(ExceptionMessage.LABEL_LISTING) + a.a(""));
		out.println(a.a("") + form.getDescription() + a.a(""));
		/**
		 * Estrutura
		 */
		out.println(a.a(""));
		out.println(a.a("") + columns + a.a(""));
		out.println(a.a(""));
		for (int i = 0; i < metaData.size(); i++){
			WFRMetaData meta = metaData.get(i);
			if (meta.getGridShow()){
				double div1 = meta.getGridWidth();
				// Share of the total width, truncated: widths 100, 200 and 100 give 25, 50 and 25,
				// while three equal widths give 33 each, summing to 99. When every visible width
				// is 0 this is 0.0/0, NaN, and the cast gives 0.
				int perc = (int) ((div1 / width) * 100);
				out.println(a.a("")+perc+a.a(""));
				out.println(Functions.stringToHTMLString(Functions.translate(meta.getDescription(), form, form.getSystem().getApplicationResources())) + a.a(""));
			}
		}
		out.println(a.a(""));
		/**
		 * body
		 */
		out.println(a.a("") + columns + a.a(""));
		// countRegs counts the rows written and is printed in the footer after the total-records
		// label.
		int countRegs = 0;
		ResultSet data2 = null;
		try {
			CachedResultSet cr = (CachedResultSet) rs;
			data2 = db.getResultSet(cr.getSQL(), cr.getParams());
			while (data2.next()){
				countRegs = countRegs + 1;
				out.println(a.a(""));
				for (int i = 0; i < metaData.size(); i++){
					WFRMetaData meta = metaData.get(i);
					if (meta.getGridShow()){
						out.println(a.a("") + Functions.stringToHTMLString(getCheckNull(meta, data2.getObject(meta.getField())))+a.a(""));
					}
				}
			}
			out.println(a.a(""));
			out.println(a.a("") + columns + a.a(""));
			/**
			 * rodape
			 */
			out.println(a.a("") + columns + a.a("")+resource.getString(ExceptionMessage.INFO_TOTAL_RECORDS)+a.a("") + countRegs + a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} finally {
			DBConnection.close(data2);
		}
	}

	/**
	 * Gera um arquivo de saida no formato Xml.
	 * @param form
	 * @param rs
	 * @param metaData
	 * @throws Exception
	 */
	public void exportToXml (WFRForm form, ResultSet rs, List<WFRMetaData> metaData) throws Exception {
		// The charset written in the first line comes from Settings.CHARSET. The field name goes
		// around each value without escaping, while the value itself is escaped by
		// stringToXMLString.
		ResultSet data = null;
		try {
			CachedResultSet cr = (CachedResultSet) rs;
			String sql = cr.getSQL();
			data = db.getResultSet(sql, cr.getParams());
			out.println(a.a("") + Settings.CHARSET + a.a(""));
			out.println(a.a(""));
			while (data.next()) {
				out.println(a.a(""));
				for (int i = 0; i < metaData.size(); i++){
					WFRMetaData field = metaData.get(i);
					if (field.getGridShow()) {
						String fieldName = field.getField();
						out.println(a.a("")+ fieldName + a.a("") + Functions.stringToXMLString(getCheckNull(field, data.getObject(field.getField()))) + a.a("") + fieldName + a.a(""));
					}
				}
				out.println(a.a(""));
			}
			out.println(a.a(""));
		} finally {
			DBConnection.close(data);
		}
	}
}
