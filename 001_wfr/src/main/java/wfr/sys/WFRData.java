/*
 * Gives one user session a data layer over a DBConnection: it opens and caches cursors for forms
 * and for form components, rewrites SQL text with filters, conditions and user or system values,
 * and writes form records back with insert, update and delete. Form cursors live in rsf under the
 * code or GUID the caller used, component cursors in rso, and rsr maps each cursor back to the
 * same ResultSetProperties, so every open, replace and close must touch both maps. Searches flow
 * from Criteria items through doOperator, which appends the clause text and its bound values
 * together so the two stay in step, into the nine-argument search. Writes go through checkFields,
 * triggers and rules, SQL from getInsertSQL or getUpdateSQL, an optional procedure and then image
 * rollback, with failures mapped by checkException. Image fields keep their pre-edit bytes in
 * getOriginalData and pending bytes in getNewData, keyed by field and form code, and setUser must
 * precede calls that need the user's values.
 */
package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Each instance owns one DBConnection and every cursor opened through it;
 * createResultSetProperties is the only place that adds entries to rsf, rso and rsr, and it keeps
 * the rule that each registered cursor appears in rsr with the same properties object as in rsf or
 * rso.
 */
public class WFRData implements Serializable, ResultSetModes {

	/**
	 * Codes read from Criteria items and switched on in doOperator: 1 to 4 are text comparisons
	 * that may upper-case the column side, with 2 to 4 adding text around the placeholder and
	 * casting the value; 5 to 9 share a plain branch, 10 to 14 bind dates, 15 and 16 share a
	 * branch with no conversion, and 17 to 21 convert text to numbers. Values must stay distinct
	 * because they are switch labels.
	 */
	public final static int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
	public final static int SEARCH_TYPE_LIKE_FULL = 2;
	public final static int SEARCH_TYPE_LIKE_POS = 3;
	public final static int SEARCH_TYPE_LIKE_PRE = 4;
	public final static int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
	public final static int SEARCH_TYPE_GREATER = 6;
	public final static int SEARCH_TYPE_LOWER = 7;
	public final static int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
	public final static int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
	public final static int SEARCH_TYPE_EQUAL_DATE = 10;
	public final static int SEARCH_TYPE_GREATER_DATE = 11;
	public final static int SEARCH_TYPE_LOWER_DATE = 12;
	public final static int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
	public final static int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
	public final static int SEARCH_TYPE_EQUAL_NUMERIC = 15;
	public final static int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
	public final static int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
	public final static int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
	public final static int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;

	public final static int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
	public final static int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;

	/**
	 * Compiled once with DOTALL; getMainTable keeps only its first match inside the first token
	 * after the cut, or an empty name when nothing matches.
	 */
	private final static Pattern TABLE_NAME_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);

	private final static String CANCELPOST = "";
	private final static long serialVersionUID = 2071112251852839067L;

	private static Logger logger = Logger.getLogger(WFRData.class);

	/**
	 * Referência ao Sistema
	 */
	private WFRSystem sys;
	/**
	 * Propriedades dos ResultSets dos Formulários
	 */
	private Map<String, ResultSetProperties> rsf = new TreeMap<String, ResultSetProperties>();

	/**
	 * Propriedades indexadas pelo ResultSet
	 */
	private Map<ResultSet, ResultSetProperties> rsr = new HashMap<ResultSet, ResultSetProperties>();

	/**
	 * Dados das Imagens Originais
	 */
	private BinaryData bd = new BinaryData();
	/**
	 * Dados das Imagens Novas
	 */
	private BinaryData nbd = new BinaryData();
	/**
	 * Conexão de Dados
	 */
	private DBConnection db;
	/**
	 * Propriedades dos ResultSets dos Objetos
	 */
	private Map<String, ResultSetProperties> rso = new TreeMap<String, ResultSetProperties>();
	/**
	 * Arquivo digital
	 */
	private WFREFile file;
	/**
	 * Interface HTML
	 */
	private HTMLInterface htmlInterface;
	/**
	 * Usuário
	 */
	private WFRAccessUser user;

	/**
	 * Per-instance value store filled by setCachedValue and read by getCachedValue; it is created
	 * in every constructor, so those methods never meet a null map, and closeFormResultSet drops
	 * entries keyed by a component code.
	 */
	private HashMap<String, Object> cache;

	/**
	 * Construtor Básico da Base de Dados
	 * 
	 * @param sys
	 *            Sistema
	 * @param htmlInterface
	 *            Interface HTML
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception {
		super();
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		// The connection is obtained before anything else uses it, and createSubconnections runs
		// last on the finished object; every constructor follows this order.
		db = sys.getNewDBConnection();
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Construtor Básico da Base de Dados
	 * 
	 * @param sys
	 *            Sistema
	 */
	public WFRData(WFRSystem sys) throws Exception {
		super();
		this.sys = sys;
		// This form leaves htmlInterface null, so getHtmlInterface returns null for objects built
		// this way.
		db = sys.getNewDBConnection();
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Construtor Básico da Base de Dados
	 * 
	 * @param sys
	 *            Sistema
	 * @param htmlInterface
	 *            Interface HTML
	 * @param fonteDados
	 *            Fonte de Dados
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String fonteDados) throws Exception {
		super();
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		// The field initializer for dataConnection, though written near the end of the class, runs
		// before this body, so this assignment sticks and is already set when this object is
		// passed to getNewDBConnection.
		dataConnection = fonteDados;
		db = sys.getNewDBConnection(fonteDados, this);
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Construtor Básico da Base de Dados para conexão com banco de dados específico diferente da conexão padrão
	 * 
	 * @param sys
	 *            Sistema
	 * @param htmlInterface
	 *            Interface HTML
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String connectionName, String dbpassword) throws Exception {
		super();
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		// Uses a named connection with its own password; dataConnection keeps its initial value,
		// so getDataConnection reports no data source name for objects built this way.
		db = sys.getNewDBConnection(connectionName, dbpassword);
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Construtor Básico da Base de Dados para conexão com banco de dados específico diferente da conexão padrão
	 * 
	 * @param sys
	 *            Sistema
	 * @param htmlInterface
	 *            Interface HTML
	 * @param fonteDados
	 *            Fonte de Dados
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String connectionName, String dbpassword, String fonteDados) throws Exception {
		super();
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		// Combines both cases: a named connection plus a data source name recorded in
		// dataConnection before the connection is created.
		dataConnection = fonteDados;
		db = sys.getNewDBConnection(connectionName, dbpassword, fonteDados, this);
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Recupera a Conexão
	 * 
	 * @return Conexão
	 */
	public DBConnection connection() {
		return db;
	}

	/**
	 * Verifica se o texto contém algum dos itens da lista
	 * 
	 * @param list
	 *            Lista
	 * @param str
	 *            Texto
	 * @return true/false
	 */
	private boolean containsString(List<String> list, String str) {
		if (str != null) {
			for (String s : list) {
				if (str.contains(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Verifica se uma coluna é somente leitura
	 * 
	 * @param sql
	 *            SQL
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return true/false
	 */
	public static boolean isReadOnly(String sql, ResultSet rs, String column) throws Exception {
		// Compares the table the driver reports for the column with the main table parsed from the
		// SQL, ignoring case; any difference, including a blank table name from the driver against
		// a parsed name, marks the column read-only. findColumn throws when the column is not in
		// the cursor.
		String table = rs.getMetaData().getTableName(rs.findColumn(column));
		return table.compareToIgnoreCase(getMainTable(sql)) != 0;
	}

	/**
	 * Verifica se um elemento é somente leitura
	 * 
	 * @param component
	 *            Elemento
	 * @param rs
	 *            Cursor
	 * @return true/false
	 */
	public static boolean isReadOnly(WFRComponent component, ResultSet rs) throws Exception {
		// The column is the component's CAMPO property and the SQL is its form's, so the answer
		// depends on which table getMainTable finds in the form query.
		return (WFRData.isReadOnly(component.getForm().getSQL(), rs, component.getProperty(ComponentProperty.CAMPO)));
	}

	/**
	 * Verifica se uma coluna é binária
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return true/false
	 */
	public static boolean isBinary(ResultSet rs, String column) throws Exception {
		// CLOB is grouped with the byte types here, so a character large object also counts as
		// binary.
		int type = rs.getMetaData().getColumnType(rs.findColumn(column));
		return (type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.BLOB || type == Types.CLOB || type == Types.VARBINARY);
	}

	/**
	 * Verifica se um tipo é numérico
	 * 
	 * @param type
	 *            Tipo
	 * @return true/false
	 */
	public static boolean isSQLNumber(int type) {
		// Covers the integer and decimal families; BIT and BOOLEAN are not numbers here.
		return (type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT || type == Types.DECIMAL || type == Types.DOUBLE || type == Types.NUMERIC || type == Types.FLOAT || type == Types.REAL);
	}

	/**
	 * Verifica se um tipo é data
	 * 
	 * @param type
	 *            Tipo
	 * @return true/false
	 */
	public static boolean isSQLDate(int type) {
		// TIMESTAMP counts as a date; TIME does not.
		return (type == Types.DATE || type == Types.TIMESTAMP);
	}

	/**
	 * Verifica se uma coluna é Booleana
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return true/false
	 */
	public static boolean isBoolean(ResultSet rs, String column) throws Exception {
		int type = rs.getMetaData().getColumnType(rs.findColumn(column));
		return (type == Types.BIT || type == Types.BOOLEAN);
	}

	/**
	 * Verifica se uma coluna não aceita nulo
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return true/false
	 */
	public static boolean isNoNull(ResultSet rs, String column) throws Exception {
		// Only columnNoNulls gives true; a driver answer of columnNullableUnknown is treated like
		// a nullable column.
		return (rs.getMetaData().isNullable(rs.findColumn(column)) == ResultSetMetaData.columnNoNulls);
	}

	/**
	 * Verifica se campo pertence ao cursor
	 * 
	 * @param column
	 *            Campo
	 * @param rs
	 *            Cursor
	 * @return true/false
	 */
	public static boolean hasColumn(String column, ResultSet rs) {
		// Scans column names, not labels, ignoring case; any error while reading metadata yields
		// false instead of an exception, so callers cannot tell a missing column from a failing
		// cursor.
		boolean retorno = false;
		try {
			for (int x = 1; x <= rs.getMetaData().getColumnCount(); x++) {
				if (rs.getMetaData().getColumnName(x).equalsIgnoreCase(column)) {
					retorno = true;
					break;
				}
			}
		} catch (Exception e) {
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Recupera o tipo do campo
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return Tipo
	 */
	public static String getDataType(ResultSet rs, String column) throws Exception {
		return rs.getMetaData().getColumnTypeName(rs.findColumn(column));
	}

	/**
	 * Recupera o tipo do campo em sqltypes
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return Tipo
	 */
	public static int getIntDataType(ResultSet rs, String column) throws Exception {
		return rs.getMetaData().getColumnType(rs.findColumn(column));
	}

	/**
	 * Recupera a Tabela Referenciada pelo Campo
	 * 
	 * @param rs
	 *            Cursor
	 * @param column
	 *            Campo
	 * @return Tabela
	 */
	public static String getTable(ResultSet rs, String column) throws Exception {
		// Returns whatever table name the driver reports, which JDBC allows to be blank when no
		// table applies.
		return rs.getMetaData().getTableName(rs.findColumn(column));
	}

	/**
	 * Recupera a Tabela Principal do SQL
	 * 
	 * @param sql
	 *            SQL
	 * @return Tabela
	 */
	public static String getMainTable(String sql) {
		// Null or blank SQL returns an empty name. Otherwise the text is cut after the first of
		// two markers found in an upper-cased copy, line breaks, tabs and commas become spaces,
		// and the first space-delimited token is kept. Example: if the cut leaves 'orders o, items
		// i', the comma turns to a space and 'orders' is taken before the pattern check.
		if (sql != null && sql.trim().length() > 0) {

			int posFrom = sql.toUpperCase().indexOf(a.a(""));
			// fromSize is the number of characters skipped after the found position; it grows by
			// one only when the first marker is the one found.
			int fromSize = 4;
			if (posFrom == -1) {
				posFrom = sql.toUpperCase().indexOf(a.a(""));
				fromSize = 4;
			} else {
				fromSize += 1;
			}
			// A trailing space is appended so indexOf(' ') below always finds a position, even
			// when the table name is the last token.
			sql = sql.substring(posFrom + fromSize).trim() + ' ';
			sql = sql.replace('\n', ' ');

			// troca quebras, tabulações e vírgulas por espaço
			sql = sql.replace('\r', ' ');
			sql = sql.replace('\t', ' ');
			sql = sql.replace(',', ' ');

			// o nome da tabela vai até o primeiro espaço
			String mainTable = sql.substring(0, sql.indexOf(' ')).trim();

			Matcher m;
			// Only the part matching TABLE_NAME_PATTERN survives; with no match the result is
			// empty, and isReadOnly and getEditablesFields then compare that empty name against
			// the driver's table names.
			if ((m = TABLE_NAME_PATTERN.matcher(mainTable)).find()) {
				mainTable = m.group();
			} else {
				mainTable = "";
			}

			return mainTable;
		}
		return "";
	}

	/**
	 * Recupera os Campos Editáveis de um Registro
	 * 
	 * @param sql
	 *            SQL
	 * @param rs
	 *            Cursor
	 * @return Lista de Campos
	 */
	public static List<String> getEditablesFields(String sql, ResultSet rs) throws Exception {
		// Keeps, in column order, the names of columns whose driver-reported table equals the
		// SQL's main table ignoring case; columns from joined tables or expressions are left out,
		// and a driver that reports no table names yields an empty list unless the parsed name is
		// also empty.
		List<String> fields = new ArrayList<String>();

		String table = getMainTable(sql);
		ResultSetMetaData meta = rs.getMetaData();
		int column_count = meta.getColumnCount();
		for (int i = 1; i <= column_count; i++) {
			String name = meta.getColumnName(i);

			if (meta.getTableName(i).compareToIgnoreCase(table) == 0) {
				fields.add(name);
			}
		}

		return fields;
	}

	/**
	 * Retorna os campos de um cursor
	 * 
	 * @param rs
	 *            Cursor
	 * @param uppercase
	 *            Converte Campos para Caixa Alta
	 * 
	 * @return Lista de Campos
	 */
	public static List<String> getAllFields(ResultSet rs, boolean uppercase) throws Exception {
		// The uppercase flag changes only the stored text; positions follow metadata order from
		// column 1.
		List<String> fields = new ArrayListCI<String>();

		ResultSetMetaData meta = rs.getMetaData();
		int column_count = meta.getColumnCount();
		for (int i = 1; i <= column_count; i++) {
			if (uppercase) {
				fields.add((meta.getColumnName(i)).toUpperCase());
			} else {
				fields.add(meta.getColumnName(i));
			}
		}

		return fields;
	}

	/**
	 * Recupera os campos de uma consulta
	 * 
	 * @param sql
	 *            SQL
	 * @param conn
	 *            Conexão de Dados
	 * @param uppercase
	 *            Converte Campos para Caixa Alta
	 * @return Lista de Campos
	 */
	public static List<String> getAllFields(String sql, DBConnection conn, boolean uppercase) throws Exception {
		List<String> fields = new ArrayListCI<String>();

		// A text is put in front of the caller's SQL before it goes to getResultSet4Metadata; only
		// column names are read, never rows, and the cursor is closed in finally whether or not
		// reading metadata fails.
		sql = a.a("") + sql;

		ResultSet rs = null;
		try {
			rs = conn.getResultSet4Metadata(sql);
			ResultSetMetaData metaData = rs.getMetaData();
			int nColumn = metaData.getColumnCount();

			for (int x = 1; x <= nColumn; x++) {
				if (uppercase) {
					fields.add((metaData.getColumnName(x)).toUpperCase());
				} else {
					fields.add(metaData.getColumnName(x));
				}
			}

		} finally {
			DBConnection.close(rs);
		}

		return fields;
	}

	/**
	 * Recupera os parâmetros nomeados (iniciados por dois pontos) de um SQL, ignorando os que estão entre aspas
	 * 
	 * @param sql
	 *            SQL
	 * @return Lista de Parâmetros
	 */
	public static List<String> getParams(String sql) {
		// Scans one character at a time: each apostrophe flips inQuote, a colon outside quotes
		// starts a new name, and characters are collected until one from the delimiter set ends
		// it. The colon itself is not collected, names keep their order and duplicates, and a
		// doubled apostrophe flips twice, leaving the state unchanged. Example: for x=:cod
		// followed by a delimiter 'cod' is returned, while in the quoted ':y' the colon is read
		// with inQuote true and is skipped.
		sql = sql + a.a("");
		String delimiters = a.a("");
		List<String> params = new ArrayList<String>();
		boolean inQuote = false;
		boolean inParam = false;
		String param = "";
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (inParam) {
				if (delimiters.indexOf(c) >= 0) {
					inParam = false;
					params.add(param);
					param = "";
				} else {
					param = param + c;
				}
			}
			if (c == '\'') {
				inQuote = !inQuote;
			}
			if (!inQuote && c == ':') {
				param = "";
				inParam = true;
			}
		}
		// A name still open when the text ends is added here.
		if (param.length() > 0) {
			params.add(param);
		}
		return params;
	}

	/**
	 * Adiciona um filtro no SQL passado e retorna um ResultSet
	 * 
	 * @param sql
	 *            SQL
	 * @param filtro
	 *            Filtro
	 */
	public ResultSet order2(String sql, String filtro) throws Exception {
		// filtro must not be null. With a filter, it is placed at the first of two markers present
		// in the SQL or appended to the end; with a blank filter the markers are removed and the
		// text is cut at a pattern match and given a closing text.
		if (filtro.trim().length() > 0) {

			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + filtro + a.a(""));

			} else if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + filtro + a.a(""));

			} else {
				sql += a.a("") + filtro + a.a("");
			}
		} else {
			sql = sql.replaceAll(a.a(""), "");
			sql = sql.replaceAll(a.a(""), "");

			Matcher m;
			if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()) {
				sql = sql.substring(0, m.start()) + a.a("");
			}
		}

		// The query runs on the default connection and is moved to its first row; failures are
		// logged and not thrown, so the caller receives null when the query itself failed, or the
		// cursor when only the move failed.
		ResultSet rs = null;
		try {
			rs = db.getResultSet2(sql);
			rs.next();
		} catch (Exception e) {
			logger.info("", this.sys.getCode(), a.a("") + sql);
			logger.error("", "", e);
		}

		return rs;
	}

	/**
	 * Adiciona um filtro no SQL do cursor e retorna um ResultSet
	 * 
	 * @param cursor
	 *            Cursor
	 * @param filtro
	 *            Filtro
	 */
	public ResultSet order(CachedResultSet cursor, String filtro) throws Exception {
		// Rebuilds the cursor's own SQL and reruns it on the cursor's connection with the cursor's
		// parameters, so values bound in the original query keep their positions.
		String sql = cursor.getSQL();
		DBConnection conn = cursor.getConnection();

		if (filtro.trim().length() > 0) {
			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + filtro + a.a(""));
			} else {

				// Any ordering tail is detached first, either after a marker or from a pattern
				// match, so the filter is inserted before it and the tail re-appended after.
				String order = "";

				if (sql.indexOf(a.a("")) >= 0) {
					order = sql.substring(sql.indexOf(a.a("")) + 13, sql.length());
				} else {
					Matcher m;
					if ((m = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE).matcher(sql.toUpperCase())).find()) {
						order = sql.substring(m.start());
						sql = sql.substring(0, m.start());
					}
				}

				sql = sql.replaceAll(a.a(""), "");
				Matcher m;

				if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()) {
					sql = sql.substring(0, m.start()) + a.a("") + filtro + a.a("") + order;
				} else {
					sql += a.a("") + filtro + a.a("") + order;
				}
			}
		} else {
			// Without a filter, the rewrite happens only when the marker sits past position 0; the
			// detached tail is put back only when it contains a second marker, otherwise the SQL
			// ends after the closing text.
			int pos = 0;
			if ((pos = sql.indexOf(a.a(""))) > 0) {
				String order = sql.substring(pos + 13, sql.length());

				sql = sql.replaceAll(a.a(""), "");
				sql = sql.replaceAll(a.a(""), "");
				Matcher m;

				if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()) {
					sql = sql.substring(0, m.start());
				}

				sql += a.a("");

				if (pos > 0 && order.toUpperCase().indexOf(a.a("")) > -1) {
					sql += order;
				}
			}
		}

		ResultSet rs = null;
		try {
			// Same error handling as order2: failures are logged and the caller may receive null.
			rs = conn.getResultSet2(sql, cursor.getParams());
			rs.next();
		} catch (Exception e) {
			logger.info("", this.sys.getCode(), a.a("") + sql);
			logger.error("", "", e);
		}

		return rs;
	}

	/**
	 * Ajusta o SQL de um Form para leitura de Meta Dados
	 * 
	 * @param sql
	 *            SQL do Form
	 * @param prefixo
	 *            Prefixo
	 * @param sufixo
	 *            Sufixo
	 * @param modeInsert
	 *            Texto inserido no início
	 */
	private static String modifySQL(String sql, String prefixo, String sufixo, String modeInsert) {
		// When a prefix is given, the first line that passes the tests sets how many characters to
		// skip, otherwise the default of 6 stays; the text is cut at that point and the prefix is
		// put in front. modeInsert and sufixo are then joined around the SQL and the whole result
		// trimmed; with an empty prefix only the join happens.
		sql = sql.trim();

		List<String> attList = Functions.clearStringToList(sql, "\n");

		// tamanho do trecho inicial a ser substituído pelo prefixo
		int posFrom = 6;
		if (prefixo.length() > 0) {
			for (int x = 0; x < attList.size(); x++) {
				String s = attList.get(x).toUpperCase().trim();
				if (s.startsWith("") && !s.endsWith(a.a("")) && s.indexOf(a.a("")) == -1) {
					posFrom = s.length();
					break;
				}
			}

			int pos = sql.toUpperCase().indexOf("");

			sql = sql.substring(pos + posFrom);

			sql = a.a("") + prefixo + sql;
		}

		return (modeInsert + a.a("") + sql + a.a("") + sufixo).trim();
	}

	/**
	 * Ajustes para compatibilidade com Meta Dados
	 * 
	 * @param sql
	 *            SQL
	 * @param conn
	 *            Conexão
	 */
	public static String modifySQL(String sql, DBConnection conn) {
		// Applies the connection's metadata settings in a fixed order: head and tail rewrite, then
		// the configured extra condition when non-empty, then removal of ordering when enabled, so
		// the removal also sees any text added by the condition.
		sql = modifySQL(sql, conn.getModify4MetaData(), conn.getAppend4MetaData(), conn.getInsert4MeataData());

		if (conn.getProperties().addCondition4MeataData.length() > 0) {
			sql = addCondition(conn.getProperties().addCondition4MeataData, sql);
		}

		if (conn.getProperties().removeOrderBy4MeataData) {
			sql = removeOrderBy(sql);
		}

		return sql;
	}

	/**
	 * Remove a ordenação do SQL
	 * 
	 * @param sql
	 *            SQL
	 */
	public static String removeOrderBy(String sql) {
		// The pattern is compiled on each call and matched against an upper-cased copy; its start
		// position cuts the original text, dropping everything from the first match on. No match
		// returns the SQL unchanged.
		Matcher m;

		if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()) {
			sql = sql.substring(0, m.start());
		}

		return sql;
	}

	/**
	 * Adiciona uma condição SQL.
	 * 
	 * @param sql
	 *            SQL
	 * @param condition
	 *            Condição
	 */
	public String addSQLCondition(String sql, String condition) {
		// Conditions of one character or less are ignored. If the SQL holds the placeholder
		// markers they are replaced in place; otherwise a tail starting at a marker and a second
		// tail found by a pattern are detached, and the condition is inserted between the head and
		// those tails, keeping their order.
		if (condition.length() > 1) {

			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a(""));
			} else {
				String anexo = "";
				if (sql.toUpperCase().indexOf(a.a("")) > -1) {
					int pos = sql.toUpperCase().indexOf(a.a(""));
					anexo = sql.substring(pos, sql.length());
					sql = sql.substring(0, pos);
				}

				Matcher m;

				String sqlAnexo = "";
				if ((m = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE).matcher(sql.toUpperCase())).find()) {
					sqlAnexo = sql.substring(m.start());
					sql = sql.substring(0, m.start());
				}

				// Without a pattern tail a default text is used, and when one exists closing text
				// is added to it; in both cases the condition lands before whatever followed it.
				if (sqlAnexo.length() == 0) {
					sqlAnexo = a.a("");
				} else {
					sqlAnexo += a.a("") + a.a("");
				}

				sql = sql + a.a("") + a.a("") + condition + a.a("") + a.a("") + sqlAnexo + a.a("") + anexo;
			}
		}

		return sql;
	}

	/**
	 * Adiciona uma condição SQL.
	 * 
	 * @param condition
	 *            Condição
	 * @param sql
	 *            SQL
	 */
	public static String addCondition(String condition, String sql) {
		// Static variant used by modifySQL: it has no length guard and does not detach the outer
		// tail that addSQLCondition handles, so the condition is placed before the pattern tail
		// only.
		if (sql.indexOf(a.a("")) >= 0) {
			sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
		} else {
			Matcher m;

			String sqlAnexo = "";
			if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()) {
				sqlAnexo = sql.substring(m.start());
				sql = sql.substring(0, m.start());
			}

			if (sqlAnexo.length() == 0) {
				sqlAnexo = a.a("");
			}

			sql = sql + a.a("") + a.a("") + condition + a.a("") + a.a("") + sqlAnexo;
		}
		return sql;
	}

	/**
	 * Configura o usuário no db
	 * 
	 * @param usuario
	 *            Usuário
	 */
	public void setUser(WFRAccessUser usuario) {
		// The same user is handed to the connection, so both see one identity. parseSystemParams
		// substitutes user values only after this call, and checkFields dereferences the user for
		// components flagged onlyRootManager or onlyManager.
		this.user = usuario;
		connection().setAccessUser(usuario);
	}

	/**
	 * Recupera o usuário do db
	 * 
	 * @return Usuário
	 */
	public WFRAccessUser getUser() {
		return user;
	}

	/**
	 * Retorna a Interface HTML
	 * 
	 * @return Interface HTML
	 */
	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	/**
	 * Executa procedure simples com apenas uma variável String
	 * 
	 * @param procedure
	 *            Procedure
	 * @param value
	 *            Parâmetro específico (String)
	 */
	public void exeStoredProcedure(String procedure, String value) throws Exception {
		// The call text wraps the procedure name and one placeholder, bound at index 1 with the
		// given text, and runs on the default connection.
		CallableStatement st = this.db.getConnection().prepareCall(a.a("") + procedure + a.a(""));
		st.setString(1, value);
		connection().execStatement(st);
		st.close();
	}

	/**
	 * Executa procedure após uma inclusão, alterar ou carregar de um formulário
	 * 
	 * @param form
	 *            Formulário
	 * @param procedure
	 *            Procedure
	 * @param params
	 *            Lista de Parâmetros
	 * @param refresh
	 *            Atualizar o ResultSet
	 * @param request
	 *            Requisição
	 */
	public void exeStoredProcedureParams(WFRForm form, String procedure, String params, boolean refresh, HttpServletRequest request) throws Exception {
		// The form's cursor is fetched, or opened, first because parameter values are read from
		// its current row. A null procedure or one unknown to the form connection's metadata is
		// rejected before any statement is built.
		CachedResultSet rs = (CachedResultSet) getFormResultSet(String.valueOf(form.getCode()));
		DBConnection conn = form.getConnection(db);

		if (procedure == null || !conn.getMetaData().procedureExists(procedure)) {
			throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
		}

		List<String> arrParams = Functions.stringToList(params, a.a(""));

		// One placeholder per listed name, joined with a separator and wrapped only when the list
		// is not empty, so a procedure with no parameters gets no wrapping text.
		String interrogacoes = "";
		for (int i = 0; i < arrParams.size(); i++) {
			if (interrogacoes.length() > 0) {
				interrogacoes += a.a("");
			}
			interrogacoes += a.a("");
		}

		if (interrogacoes.length() > 0) {
			interrogacoes = a.a("") + interrogacoes + a.a("");
		}

		CallableStatement st = null;
		try {
			st = conn.getConnection().prepareCall(a.a("") + procedure + "" + interrogacoes + a.a(""));

			logger.info("", this.sys.getCode(), a.a("") + procedure + "" + interrogacoes + a.a(""));

			for (int i = 0; i < arrParams.size(); i++) {

				String fieldName = arrParams.get(i);

				// Each name must resolve to a form component; the first one found supplies the
				// value, and a name with none aborts the call with an error.
				List<WFRComponent> comps = form.getComponentsByField2(fieldName);

				if (comps.size() > 0) {
					// The inner loop below advances i, so a component with several data fields
					// consumes the following slots. Example: list [A, B] where A's component has
					// two fields: field 0 binds index 1, field 1 moves i to 1 and binds index 2,
					// then the outer loop ends with B's slot already used.
					WFRComponent comp = comps.get(0);

					// componentes com vários campos consomem um parâmetro por campo
					for (int c = 0; c < comp.getDataFields().length; c++) {
						if (i >= arrParams.size())
							break;

						// The cursor text is masked and converted back into an update value; null
						// or empty results are bound as NULL.
						String formValue = comp.getDataFields()[c].getDataType().getMaskedValue(rs.getString(comp.getFields()[c]));

						formValue = comp.getDataFields()[c].getDataType().getUpdateValue(formValue, true, false);

						if (c > 0) {
							i += 1;
						}

						if (formValue != null && !formValue.equals("")) {
							st.setString(i + 1, formValue);
						} else {
							st.setNull(i + 1, Types.NULL);
						}

						logger.info("", this.sys.getCode(), (i + 1) + a.a("") + formValue);
					}

				} else {

					throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);

				}

			}

			conn.execStatement(st);

		} finally {
			DBConnection.close(st);
		}

		// refreshRow tries to reload just the current row by primary key; when it reports failure,
		// the whole cursor is reread and re-registered through refreshData.
		if (refresh) {
			if (!rs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), request)) {
				refreshData(form.getCodeStr(), rs);
			}
		}
	}

	/**
	 * Executa procedure e atualiza o registro do formulário
	 * 
	 * @param form
	 *            Formulário
	 * @param procedure
	 *            Procedure
	 * @param params
	 *            Lista de Parâmetros
	 * @param request
	 *            Requisição
	 */
	public boolean exeStroredProcedure(WFRForm form, String procedure, String params, HttpServletRequest request) throws Exception {

		// Unlike exeStoredProcedureParams, the listed entries are bound as raw text in order, with
		// no component lookup, and entries that compare equal to the literal become NULL.
		// Afterwards the form cursor, opened by getFormResultSet if needed, refreshes its current
		// row and that result is returned.
		String formCode = String.valueOf(form.getCode());

		String mascaras = "";
		List<String> listaParam = Functions.stringToList(params, a.a(""));

		for (int i = 0; i < listaParam.size(); i++) {

			if (mascaras.length() > 0)
				mascaras += a.a("");

			mascaras += a.a("");
		}

		DBConnection conn = form.getConnection(db);
		CallableStatement st = null;
		try {
			st = conn.getConnection().prepareCall(a.a("") + procedure + a.a("") + mascaras + a.a(""));

			for (int i = 0; i < listaParam.size(); i++) {
				String data = listaParam.get(i);

				if (data.compareTo("") == 0) {
					st.setNull(i + 1, Types.NULL);
				} else {
					st.setString(i + 1, data);
				}
			}

			conn.execStatement(st);

		} finally {
			DBConnection.close(st);
		}

		CachedResultSet rsForm = (CachedResultSet) getFormResultSet(formCode);
		return rsForm.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), request);

	}

	/**
	 * Monta o SQL preparado a partir do formulário
	 */
	public PreparedSQL parseParams(String sql, WFRForm form, HttpServletRequest request) throws Exception {
		// System placeholders are substituted before the text reaches PreparedSQL together with
		// the form and request.
		return new PreparedSQL(parseSystemParams(sql), this, form, request);
	}

	/**
	 * Recupera um ResultSetProperties de formulário.
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @return Informações do ResultSet
	 */
	public ResultSetProperties getFormResultSetProperties(String guid) {
		// Code and GUID are separate keys, so lookups succeed only with the string the cursor was
		// registered under.
		return (this.rsf.get(guid));
	}

	/**
	 * Recupera o Filtro
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @return Criteria
	 */
	public Criteria getFormFilter(String guid) {
		// An unregistered guid yields BLANK_CRITERIA instead of null.
		if (this.rsf.containsKey(guid)) {
			return (this.rsf.get(guid).getFilter());
		}

		return (Criteria.BLANK_CRITERIA);
	}

	/**
	 * Recupera o Vínculo do Form
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @return Criteria
	 */
	public Criteria getFormLink(String guid) {
		if (this.rsf.containsKey(guid)) {
			return (this.rsf.get(guid).getLink());
		}

		return (Criteria.BLANK_CRITERIA);

	}

	/**
	 * Recupera o ResultSet de um Form
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @param request
	 *            Request
	 * @return ResultSet / null
	 */
	public ResultSet getFormResultSet(String guid, HttpServletRequest request) throws Exception {
		// Lazily opens and caches the form cursor: the first call loads the form, substitutes
		// system values, runs the query on the form's data source, moves to the first row and
		// registers it; later calls return the registered cursor and ignore request. A form with
		// empty SQL returns null and registers nothing, so it is loaded again on each call.
		ResultSet rs = null;

		if (!this.rsf.containsKey(guid)) {

			WFRForm form = this.sys.getForm(guid, this.db);
			if (form.getSQL().length() > 0) {

				String sql = parseSystemParams(form.getSQL());
				// When ENTRAR_COMO_PESQUISA matches the compared value, an extra condition is
				// added before the query runs.
				if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) {
					sql = addSQLCondition(sql, a.a(""));
				}

				rs = db.getDBConnection(form.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet2(new PreparedSQL(sql, this, request));

				rs.next();

				createFormResultSetProperties(guid, rs);
			}
		} else {
			rs = this.rsf.get(guid).getResultSet();
		}

		return (rs);
	}

	/**
	 * Recupera o ResultSet de um Form
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @return ResultSet
	 */
	public ResultSet getFormResultSet(String guid) throws Exception {
		return getFormResultSet(guid, null);
	}

	/**
	 * Recupera o ResultSet de um Form Filho
	 * 
	 * @param rsPai
	 *            Cursor do Pai
	 * @param formFilho
	 *            Formulário Filho
	 * @param link
	 *            Criteria
	 * @return ResultSet
	 */
	public ResultSet getFormResultSet(ResultSet rsPai, WFRForm formFilho, Criteria link) throws Exception {
		// Opens the child cursor through a master/detail search with formRs true, so link values
		// are read from the parent's current row; it replaces and closes any earlier cursor
		// registered under the child's code and stores the link.
		ResultSet rs = doMasterDetail(rsPai, parseSystemParams(formFilho.getSQL()), link, true, formFilho.getConnection(db));

		createFormResultSetProperties(formFilho.getCodeStr(), rs).setLink(link);

		return (rs);
	}

	/**
	 * Atualiza o ResultSet de um Form aplicando um filtro
	 * 
	 * @param form
	 *            Formulário
	 * @param filtro
	 *            Filtro do Formulário
	 * @return ResultSet
	 */
	public ResultSet getFormResultSet(WFRForm form, Criteria filtro) throws Exception {
		return getFormResultSet(form, filtro, null);
	}

	/**
	 * Atualiza o ResultSet de um Form aplicando um filtro
	 * 
	 * @param form
	 *            Formulário
	 * @param filtro
	 *            Filtro do Formulário
	 * @param request
	 *            Requisição
	 * @return ResultSet
	 */
	public ResultSet getFormResultSet(WFRForm form, Criteria filtro, HttpServletRequest request) throws Exception {
		// Runs a filtered search over the form SQL with formRs false, so filter values are used as
		// given and joined with the filter's own join type; the result replaces the form's cursor
		// and keeps the filter for getFormFilter.
		ResultSet rs = search(null, new PreparedSQL(parseSystemParams(form.getSQL()), this, request), filtro, filtro.getJoinType(), false, form.getConnection(db));
		createFormResultSetProperties(form.getCodeStr(), rs).setFilter(filtro);

		return (rs);

	}

	/**
	 * Recupera o ResultSet de um Objeto
	 * 
	 * @param guid
	 *            Código ou GUID do objeto
	 * @return ResultSet
	 */
	public ResultSet getObjectResultSet(String guid) throws Exception {
		// Object cursors are never opened lazily here; they appear only after setObjectResultSet.
		if (this.rso.containsKey(guid)) {
			return this.rso.get(guid).getResultSet();
		} else {
			return (null);
		}
	}

	/**
	 * Recupera as propriedades do ResultSet de um Objeto
	 * 
	 * @param guid
	 *            Código ou GUID do objeto
	 * @return Informações do ResultSet
	 */
	public ResultSetProperties getObjectResultSetProperties(String guid) {
		return (this.rso.get(guid));
	}

	/**
	 * Verifica se o ResultSet está em Inclusão
	 * 
	 * @param rs
	 *            Cursor
	 * @return true/false
	 */
	public boolean isInInsert(ResultSet rs) {
		// isInInsert, isInEdit and isBrowse test modes 2, 1 and 0; a cursor not in rsr fails the
		// first two and passes isBrowse.
		if (this.rsr.containsKey(rs)) {
			return this.rsr.get(rs).getMode() == 2;
		} else {
			return (false);
		}
	}

	/**
	 * Verifica se o ResultSet está em Alteração
	 * 
	 * @param rs
	 *            Cursor
	 * @return true/false
	 */
	public boolean isInEdit(ResultSet rs) {
		if (this.rsr.containsKey(rs)) {
			return this.rsr.get(rs).getMode() == 1;
		} else {
			return (false);
		}
	}

	/**
	 * Verifica se o ResultSet está em Navegação
	 * 
	 * @param rs
	 *            Cursor
	 * @return true/false
	 */
	public boolean isBrowse(ResultSet rs) {
		if (this.rsr.containsKey(rs)) {
			return this.rsr.get(rs).getMode() == 0;
		} else {
			return (true);
		}
	}

	/**
	 * Verifica se o ResultSet possui dados
	 * 
	 * @param cursor
	 *            Cursor
	 * @return true/false
	 */
	public boolean hasData(ResultSet cursor) {
		// A cursor in insert mode counts as having data even when it holds no stored rows.
		if (this.isInInsert(cursor)) {
			return true;
		}

		return connection().hasData(cursor);
	}

	/**
	 * Configura um arquivo digital na Base
	 * 
	 * @param file
	 *            Arquivo Digital
	 */
	public void setFile(WFREFile file) {
		this.file = file;
	}

	/**
	 * Retorna Gerenciador Documental
	 * 
	 * @return Gerenciador Documental
	 */
	public WFREFile getFile() {
		// Falls back to the system's file object until setFile is called.
		if (this.file == null) {
			return (this.sys.getFile());
		} else {
			return (this.file);
		}
	}

	/**
	 * Retorna o Original Data
	 * 
	 * @return Original Data
	 */
	public BinaryData getOriginalData() {
		return bd;
	}

	/**
	 * Retorna o New Data
	 * 
	 * @return New Data
	 */
	public BinaryData getNewData() {
		return nbd;
	}

	/**
	 * Faz um rollback das mudanças nas imagens
	 * 
	 * @param form
	 *            Formulário
	 * @param rs
	 *            Cursor
	 * @param delete
	 *            Apagar dados novos
	 */
	public void rollBackImages(WFRForm form, ResultSet rs, boolean delete) throws Exception {
		// Keys join each image field name with the form code, matching the keys the write methods
		// use. Only fields whose original bytes were saved are touched: those bytes go back into
		// the cursor, the saved copy is dropped and the pending bytes are rolled back, deleting
		// them when delete is true.
		for (int i = 0; i < form.getMainImages().size(); i++) {
			WFRComponent component = form.getMainImages().get(i);
			String[] fields = component.getFields();
			for (int x = 0, size = fields.length; x < size; x++) {
				String campo = fields[x];
				String nomecampo = campo + a.a("") + form.getCode();

				if (getOriginalData().existsBytes(nomecampo)) {
					this.getOriginalData().updateResultSet(nomecampo, rs, campo);
					getOriginalData().removeBytes(nomecampo);
					getNewData().rollBack(nomecampo, delete);
				}
			}
		}

	}

	/**
	 * Atualiza os campos com o Stream
	 * 
	 * @param component
	 *            Componente
	 * @param rs
	 *            Cursor
	 */
	public void doUpdateStream(WFRComponent component, ResultSet rs) throws Exception {
		// For each field with pending bytes an update is built and run on the form's data source,
		// then the pending bytes are pushed into the cursor. Parameters must follow the
		// placeholder order: new data first, then the digital code column when configured, then
		// each primary key value. Every field, changed or not, then discards its saved original
		// and pending bytes.
		String[] fields = component.getFields();
		for (int x = 0, size = fields.length; x < size; x++) {
			String campo = fields[x];

			String digital = component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
			String nomecampo = campo + a.a("") + component.getForm().getCode();
			if (getNewData().existsBytes(nomecampo)) {
				Object obj = this.getNewData().getObject(nomecampo);

				String sql2Where = a.a("");
				List<Object> params = new ArrayList<Object>();
				params.add(obj);

				if (digital.length() > 0) {
					sql2Where += a.a("") + digital + a.a("");
					params.add(rs.getObject(digital));
				}

				String sql2 = a.a("") + component.getForm().getTable() + a.a("") + campo + a.a("") + sql2Where + a.a("");

				try {
					List<WFRMetaData> keys = component.getForm().getPrimaryKeys();

					for (int i = 0; i < keys.size(); i++) {
						if (i != 0) {
							sql2 += a.a("");
						}
						sql2 += keys.get(i) + a.a("");

						params.add(rs.getObject(keys.get(i).toString()));
					}
				} catch (SQLException e) {
					logger.error("", this.sys.getCode(), e);
					this.sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, e);
				}

				logger.info("", this.sys.getCode(), sql2);

				PreparedStatement stmt2 = null;
				try {
					// The data source is resolved each time from the form's FONTEDEDADOS property.
					stmt2 = this.connection(component.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).getConnection().prepareStatement(sql2);
					Functions.setParams(stmt2, params);
					this.connection(component.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).execStatement(stmt2);
				} finally {
					DBConnection.close(stmt2);
				}

				getNewData().updateResultSet(nomecampo, rs, campo);
			}
			this.getOriginalData().rollBack(nomecampo);
			getNewData().removeBytes(nomecampo);
		}
	}

	/**
	 * Escreve um arquivo no stream da imagem
	 * 
	 * @param field
	 *            Campo
	 * @param file
	 *            Arquivo
	 * @param form
	 *            Formulário
	 * @param rs
	 *            Cursor
	 */
	public void writeFileToStream(String field, File file, WFRForm form, ResultSet rs) throws Exception {

		// The original bytes are saved only on the first write for this key, so after several
		// writes rollBackImages still restores the value from before the first change.
		String nomecampo = field + a.a("") + form.getCode();

		if (!this.getOriginalData().existsBytes(nomecampo)) {
			this.getOriginalData().setBytesFromResultSet(nomecampo, rs, field);
		}

		this.getNewData().setBytes(nomecampo, file, rs, field);
		this.getNewData().updateResultSet(nomecampo, rs, field);
	}

	/**
	 * Escreve bytes no stream da imagem
	 * 
	 * @param field
	 *            Campo
	 * @param bytesStream
	 *            Bytes
	 * @param form
	 *            Formulário
	 * @param rs
	 *            Cursor
	 */
	public void writeBytesToStream(String field, byte[] bytesStream, WFRForm form, ResultSet rs) throws Exception {

		String nomecampo = field + a.a("") + form.getCode();

		if (!this.getOriginalData().existsBytes(nomecampo)) {
			this.getOriginalData().setBytesFromResultSet(nomecampo, rs, field);
		}

		this.getNewData().setBytes(nomecampo, bytesStream, rs, field);
		this.getNewData().updateResultSet(nomecampo, rs, field);
	}

	/**
	 * Escreve dados digitais no stream
	 * 
	 * @param field
	 *            Campo
	 * @param digitalField
	 *            Campo
	 * @param bytesStream
	 *            Bytes
	 * @param signature
	 *            Assinatura
	 * @param dactilar
	 *            Imagem Dactilar
	 * @param form
	 *            Formulário
	 * @param rs
	 *            Cursor
	 * 
	 */
	public void writeDigitalToStream(String field, String digitalField, byte[] bytesStream, String signature, boolean dactilar, WFRForm form, ResultSet rs) throws Exception {
		// The bytes go to a generated file and are loaded like writeFileToStream; the signature is
		// then registered and its id stored in digitalField. A failure in that registration is
		// logged, not thrown, leaving the image update in place, and the file is deleted once its
		// bytes are loaded.
		File file = new File(BinaryData.generateFullFile(bytesStream, a.a("")));
		String nomecampo = field + a.a("") + form.getCode();

		if (!this.getOriginalData().existsBytes(nomecampo)) {
			this.getOriginalData().setBytesFromResultSet(nomecampo, rs, field);
		}
		this.getNewData().setBytes(nomecampo, file, rs, field);
		this.getNewData().updateResultSet(nomecampo, rs, field);

		try {
			int id = this.sys.getDigitalCapture().add(signature);
			rs.updateInt(digitalField, id);
			logger.info("", this.sys.getCode(), a.a("") + id);
		} catch (Exception e2) {
			logger.error("", this.sys.getCode(), e2);
		}
		file.delete();
	}

	/**
	 * Recarrega o ResultSet de um formulário
	 * 
	 * @param form
	 *            Código do formulário
	 * @param cachedRs
	 *            Cursor
	 */
	public ResultSet refreshData(String form, WFRResultSet cachedRs) throws Exception {
		// The cursor's connection reruns it; the new cursor replaces the old one under the form
		// key, which closes the old properties because it is a different object, and is moved to
		// its first row.
		ResultSet rs = cachedRs.getConnection().refreshResultSet(cachedRs);

		setFormResultSet(form, rs);
		rs.next();

		return rs;
	}

	/**
	 * Fecha os ResultSets e a conexão
	 */
	public void close() {
		// Errors while closing are swallowed; close(session) lets them through.
		try {
			this.close(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Fecha o ResultSet de um formulário sem fechar os dependentes
	 */
	public void justCloseFormResultSet(String guid) throws Exception {
		// Removes only the rsf entry and closes it; the rsr entry and any subform cursors are left
		// as they are, unlike closeFormResultSet.
		ResultSetProperties properties = this.rsf.get(guid);
		if (properties != null) {
			this.rsf.remove(guid);
			properties.close();
		}

	}

	/**
	 * Fecha os ResultSets e a conexão
	 */
	public void close(HttpSession session) throws Exception {
		this.close(session, true);
	}

	/**
	 * Fecha os ResultSets e, opcionalmente, a conexão
	 */
	public void close(HttpSession session, boolean fecharConexao) throws Exception {

		// isClosing makes closeFormResultSet skip the session check that would keep a form cursor
		// open; nothing resets it, so the check stays off for this instance afterwards.
		isClosing = true;
		// Keys are copied to arrays first because the loops remove entries from the same maps,
		// which would break iteration over a live key set.
		Object[] chavesRsForms = rsf.keySet().toArray();
		for (int x = 0; x < chavesRsForms.length; x++) {
			closeFormResultSet((String) chavesRsForms[x], session);
		}

		chavesRsForms = rso.keySet().toArray();
		for (int x = 0; x < chavesRsForms.length; x++) {
			String chave = (String) chavesRsForms[x];

			ResultSetProperties props = this.rso.get(chave);
			props.close();

			rso.remove(chave);
		}

		// Cursors still in rsr are closed through their properties and passed to db.syncClose
		// before removal.
		chavesRsForms = rsr.keySet().toArray();
		for (int x = 0; x < chavesRsForms.length; x++) {
			ResultSet chave = (ResultSet) chavesRsForms[x];

			ResultSetProperties props = rsr.get(chave);
			props.close();
			db.syncClose(chave);

			rsr.remove(chave);
		}

		// The connection is closed last, and only when requested, so cursors are released while it
		// is still open.
		if (fecharConexao)
			db.closeConnection();

	}

	/**
	 * Fecha o ResultSet do formulário e de seus dependentes
	 */
	public void closeFormResultSet(String guid, HttpSession evt) throws Exception {
		closeFormResultSet(this.sys.getForm(guid, this.db), evt);
	}

	/**
	 * Fecha o ResultSet do formulário e de seus dependentes
	 */
	public void closeFormResultSet(WFRForm form, HttpSession evt) throws Exception {
		// Outside a full close, a session attribute built from the form GUID keeps the cursor open
		// and the method returns without touching children.
		if (!isClosing) {
			if (evt != null && evt.getAttribute(form.getGuid() + a.a("")) != null) {
				return;
			}
		}

		String guid = form.getCodeStr();
		String guid2 = form.getGuid();

		// The cursor may be registered under the code or the GUID, so both are tried and both
		// removed.
		ResultSetProperties props = this.rsf.get(guid);

		if (props == null) {
			props = this.rsf.get(guid2);
		}

		if (props != null) {
			props.close();
			this.rsf.remove(guid);
			this.rsf.remove(guid2);

			rsr.remove(props.getResultSet());
		}

		// Each own component's object cursor and cache entry are released; components of type 'D'
		// or 'G' with a linked form also clear two session attributes for the subform and recurse
		// into it by code, passing the same session.
		for (int i = 0; i < form.getOwnComponents().size(); i++) {
			WFRComponent component = form.getOwnComponents().get(i);
			props = this.rso.get(component.getCodeStr());
			if (props != null) {
				props.close();
				this.rso.remove(component.getCodeStr());

				rsr.remove(props.getResultSet());
			}
			cache.remove(component.getCodeStr());

			String codigoVinculo = component.getProperty(ComponentProperty.CODIGO_FORM);

			if (codigoVinculo.length() > 0 && !codigoVinculo.equals("") && (component.getType() == 'D' || component.getType() == 'G')) {

				WFRForm subform = sys.getForm(codigoVinculo, connection());

				try {
					if (evt != null)
						evt.removeAttribute(subform.getGuid() + a.a(""));
				} catch (Exception e) {
					logger.error("", "", e);
				}

				try {
					if (evt != null)
						evt.removeAttribute(subform.getGuid() + a.a("") + component.getName());
				} catch (Exception e) {
					logger.error("", "", e);
				}

				closeFormResultSet(component.getProperty(ComponentProperty.CODIGO_FORM), evt);
			}
		}
	}

	/**
	 * Cria as propriedades do ResultSet de um formulário
	 */
	private ResultSetProperties createFormResultSetProperties(String guid, ResultSet rs) {
		return createResultSetProperties(this.rsf, guid, rs);
	}

	/**
	 * Cria as propriedades do ResultSet de um objeto
	 */
	private ResultSetProperties createObjectResultSetProperties(String guid, ResultSet rs) {
		return createResultSetProperties(this.rso, guid, rs);
	}

	/**
	 * Cria as propriedades de um ResultSet, substituindo as anteriores do mesmo elemento
	 * 
	 * @param map
	 *            Mapa de propriedades
	 * @param element
	 *            Código do elemento
	 * @param rs
	 *            cursor
	 * @return nova estrutura de dados
	 */
	private ResultSetProperties createResultSetProperties(Map<String, ResultSetProperties> map, String element, ResultSet rs) {
		// Passing the cursor already registered returns its properties unchanged; a different
		// cursor closes the old properties and drops them from rsr before the new pair goes into
		// both the given map and rsr.
		ResultSetProperties props;

		if (map.containsKey(element)) {
			if ((props = map.get(element)).getResultSet() == rs) {
				return (props);
			} else {
				props.close();

				this.rsr.remove(props.getResultSet());
			}
		}

		props = new ResultSetProperties(this.db, rs);

		map.put(element, props);
		this.rsr.put(rs, props);

		return (props);
	}

	/**
	 * Monta os dados do form a partir do ResultSet
	 * 
	 */
	private WFRFormData checkRsFields(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw) throws Exception {

		// Builds form data from the cursor's current row for every column that has a component,
		// using the first component found; doDelete uses it so triggers see the stored values.
		WFRFormData allfields = new WFRFormData(rs, request, form, this, pw);
		// adiciona as colunas do cursor que possuem componente no formulário
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			List<WFRComponent> componentes = form.getComponentsByField2(rs.getMetaData().getColumnName(i));

			if (componentes.size() > 0) {
				WFRComponent component = componentes.get(0);
				Object valorObj = rs.getObject(rs.getMetaData().getColumnName(i));

				allfields.add(rs.getMetaData().getColumnName(i), valorObj, component);
			}
		}

		return allfields;
	}

	/**
	 * Ordena os componentes deixando os visíveis primeiro
	 * 
	 */
	private List<WFRComponent> sortVisibleComponents(List<WFRComponent> components) {
		// Stable partition: visible components first, then hidden ones, each group keeping its
		// order. Example: [A hidden, B, C hidden, D] becomes [B, D, A, C]. Because checkFields
		// skips fields already added, a field bound to both kinds takes its value from the visible
		// component.
		List<WFRComponent> visibles = new ArrayList<WFRComponent>();
		List<WFRComponent> invisibles = new ArrayList<WFRComponent>();

		for (WFRComponent component : components) {

			if (component.isVisible()) {
				visibles.add(component);
			} else {
				invisibles.add(component);
			}
		}

		List<WFRComponent> finalList = new ArrayList<WFRComponent>(components.size());

		finalList.addAll(visibles);
		finalList.addAll(invisibles);

		return finalList;
	}

	/**
	 * Monta os dados do form a partir dos parâmetros da requisição
	 * 
	 */
	private WFRFormData checkFields(List<WFRComponent> components, boolean allFields, HttpServletRequest request, WFRForm form, WFRResultSet rs, boolean checkRequired, boolean changed,
			PrintWriter pw) throws Exception {
		WFRFormData formData = new WFRFormData(rs, request, form, this, pw);
		// fillEmptyValues is on only when that request parameter is present and equals the
		// compared value; it then replaces blank inputs with a fixed text.
		boolean fillEmptyValues = request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals("");

		for (int i = 0; i < components.size(); i++) {
			WFRComponent component = components.get(i);
			String[] fields = component.getFields();
			for (int x = 0, size = fields.length; x < size; x++) {
				String campo = fields[x];
				// The first component to supply a field wins; later components for the same field
				// are skipped.
				if (!formData.contains(campo)) {
					if (component.getType() != 'I') {
						// Auto-increment placeholders are copied from the cursor as they are
						// instead of being read from the request.
						if (!(rs.getObject(campo) instanceof Criteria.AutoincValue)) {
							// Components restricted to root managers or managers are left out of
							// the form data for other users; user must be set whenever such a flag
							// is on.
							if ((!component.onlyRootManager() || user.isRootManager()) && (!component.onlyManager() || user.isManagerOf(sys.getRealCode()))) {
								String value = "";
								try {
									// The parameter name joins a prefix with the component code,
									// and multi-field components carry a composite value split per
									// field. Any failure here leaves value as it was before the
									// failing step.
									value = Functions.fromISOtoBASE(request.getParameter(a.a("") + component.getCode())).trim();
									if (component.isMultipleField()) {
										value = Functions.extractCompositeValue(value).get(campo);
									}
									if (a.a("").equalsIgnoreCase(value)) {
										value = "";
									}
								} catch (Exception e) {
								}

								if (fillEmptyValues && value.length() == 0) {
									value = a.a("");
								}

								// sendError throws, so a blank required field stops the whole
								// operation before any value is added.
								if (checkRequired && component.isRequired() && value.length() == 0) {
									String description = component.getDescription();
									if (description != null && description.length() > 0) {
										sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, description);
									} else {
										sendError(ExceptionMessage.ERROR_REQUIRED_BLANK_FIELD, null, "");
									}
								}

								if (!value.equals(a.a(""))) {
									// Encrypted fields are hashed with MD5 before storing; for one
									// specific field name a cursor column's value is put in front
									// of the input first.
									if (component.isCrypt()) {
										if (campo.equalsIgnoreCase(a.a(""))) {
											value = rs.getString(a.a("")) + value;
										}
										value = Functions.MD5AsString(value);
									}

									Object valueObj = null;
									// A value matching the compared text keeps the cursor's
									// current object; any other text goes through the data type's
									// conversion.
									if (value.equals(a.a(""))) {
										valueObj = rs.getObject(campo);
									} else {
										valueObj = component.getDataField(campo).getDataType().getUpdateObjectValue(value, true);
									}

									// With allFields every value is added, blank ones too;
									// otherwise blank values are left out.
									if (allFields) {
										formData.add(campo, valueObj, component, changed);
									} else if (value.length() > 0) {
										formData.add(campo, valueObj, component, changed);
									}
								}
							}
						} else {
							formData.add(campo, rs.getObject(campo), component, changed);
						}
					} else {
						// Image components take their value only from pending bytes in getNewData,
						// wrapped as Data with the field's SQL type, plus the digital code column
						// from the cursor when configured; with no pending bytes nothing is added.
						String digital = component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
						String nomecampo = campo + a.a("") + component.getForm().getCode();
						if (getNewData().existsBytes(nomecampo)) {
							Object obj = getNewData().getObject(nomecampo);
							Data data = new Data(obj, component.getDataField(campo).getDataType().getSQLType());
							formData.add(campo, data, component, changed);
							if (digital.length() > 0) {
								formData.add(digital, rs.getObject(digital), component, changed);
							}
						}
					}
				}
			}
		}
		return formData;
	}

	/**
	 * Replaces placeholders in a fixed order: user code, login, root-manager flag, then the system
	 * code, which is replaced even without a user. The login goes through prepareStringParam when
	 * metadata is available, and an advanced property together with the login's content decides
	 * whether a further replacement runs on it; without metadata it is inserted as is. Metadata
	 * errors are only logged at debug level.
	 */
	public String parseSystemParams(String sql) {

		if (this.user != null) {
			DBMetadata metaData = null;
			try {
				metaData = this.connection().getMetaData();
			} catch (Exception e) {
				logger.debug(e);
			}

			sql = sql.replaceAll(a.a(""), String.valueOf(this.user.getCode()));
			if (metaData != null) {

				if (Boolean.parseBoolean(sys.getAdvancedProperty(a.a(""))) && this.user.getLogin().indexOf(a.a("")) > -1) {
					sql = sql.replaceAll(a.a(""), a.a("") + metaData.prepareStringParam(this.user.getLogin()) + a.a(""));
				} else {
					sql = sql.replaceAll(a.a(""), a.a("") + metaData.prepareStringParam(this.user.getLogin()).replaceAll(a.a(""), a.a("")) + a.a(""));
				}

			} else {
				sql = sql.replaceAll(a.a(""), a.a("") + this.user.getLogin() + a.a(""));
			}
			sql = sql.replaceAll(a.a(""), String.valueOf(this.user.isRootManager()));

		}

		sql = sql.replaceAll(a.a(""), a.a("") + sys.getRealCode() + a.a(""));

		return sql;

	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs) throws Exception {
		// All overloads funnel into the nine-argument search; unspecified arguments default to no
		// second condition, returnType 0, this object's connection and no request.
		return search(rs, searchField, condition, condition_operator, formRs, null, 0, db);
	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, DBConnection db) throws Exception {
		return search(rs, searchField, condition, condition_operator, formRs, null, 0, db);
	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, DBConnection db, HttpServletRequest request) throws Exception {
		return search(rs, searchField, condition, condition_operator, formRs, null, 0, db, request);
	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, Criteria condition2, DBConnection db) throws Exception {
		return search(rs, searchField, condition, condition_operator, formRs, condition2, 0, db);
	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, Criteria condition2) throws Exception {
		return search(rs, searchField, condition, condition_operator, formRs, condition2, 0, db);
	}

	/**
	 * Efetua um Search
	 * 
	 * @param condition
	 *            Condicao SQL
	 */
	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, Criteria condition2, int returnType, DBConnection db) throws Exception {
		return search(rs, searchField, condition, condition_operator, formRs, condition2, returnType, db, null);
	}

	/**
	 * Monta o SQL preparado a partir de um cursor
	 */
	public PreparedSQL parseParams(String sql, ResultSet rs, HttpServletRequest request) throws Exception {
		// Like the form variant, but parameter values come from the given cursor.
		return new PreparedSQL(parseSystemParams(sql), this, rs, request);
	}

	/**
	 * Executa o SQL preparado a partir de um cursor
	 */
	public ResultSet parseParamsRs(String sql, ResultSet rs, HttpServletRequest request) throws Exception {
		// Runs the prepared SQL on the default connection through getResultSet and does not move
		// to the first row, unlike search with returnType 0.
		return this.connection().getResultSet(new PreparedSQL(parseSystemParams(sql), this, rs, request));
	}

	/**
	 * Monta um filtro
	 */
	public Criteria parseFilter(ResultSet rsFilter, String keyValuePairValues, HttpServletRequest request) throws Exception {
		// Defaults to replacing parameters inside the criteria.
		return parseFilter(rsFilter, keyValuePairValues, request, true);
	}

	/**
	 * Monta um filtro
	 */
	public Criteria parseFilter(ResultSet rsFilter, String keyValuePairValues, HttpServletRequest request, boolean isToReplaceParamsOnCriteria) throws Exception {
		return new Criteria(keyValuePairValues, rsFilter, this, request, isToReplaceParamsOnCriteria);
	}

	/**
	 * Monta um filtro e o retorna como texto
	 */
	public String parseFilter(ResultSet rsFilter, String keyValuePairValues) throws Exception {
		// Builds the criteria without this object or a request and returns its text form.
		return (new Criteria(keyValuePairValues, rsFilter)).toString();
	}

	/**
	 * Monta o vínculo mestre/detalhe
	 */
	public Criteria parseMasterDetail(ResultSet rsFilter, String camposEXml, HttpServletRequest request) throws Exception {
		return (new Criteria(camposEXml, rsFilter, this, request));
	}

	/**
	 * Monta o vínculo mestre/detalhe
	 */
	public Criteria parseMasterDetail(ResultSet rsFilter, String camposEXml) throws Exception {
		return (new Criteria(camposEXml, rsFilter));
	}

	/**
	 * Efetua um Search mestre/detalhe
	 * 
	 * @param condition
	 *            Criteria
	 */
	public ResultSet doMasterDetail(ResultSet rs, Object searchField, Criteria condition, boolean formRs) throws Exception {
		// Master/detail links join their items with AND and use returnType 0, so the child cursor
		// is positioned on its first row.
		return search(rs, searchField, condition, "AND", formRs, null, 0, db);
	}

	/**
	 * Efetua um Search mestre/detalhe
	 * 
	 * @param condition
	 *            Criteria
	 */
	public ResultSet doMasterDetail(ResultSet rs, Object searchField, Criteria condition, boolean formRs, DBConnection db) throws Exception {
		return search(rs, searchField, condition, "AND", formRs, null, 0, db);
	}

	/**
	 * Efetua um Search mestre/detalhe
	 * 
	 * @param condition
	 *            Criteria
	 */
	public ResultSet doMasterDetail(ResultSet rs, Object searchField, Criteria condition, HttpServletRequest request, boolean formRs) throws Exception {
		return search(rs, searchField, condition, "AND", formRs, null, 0, db, request);
	}

	/**
	 * Inicia o trabalho na conexão
	 */
	public void beginWork(HttpServletRequest request) {
		// Pair with endWork for the same request around database work.
		this.db.beginWork(request);
	}

	/**
	 * Finaliza o trabalho na conexão
	 */
	public void endWork(HttpServletRequest request) {
		this.db.endWork(request);
	}

	/**
	 * Retorna a Conexão de Dados em um Nome Específico
	 * 
	 * @param fonteDados
	 *            Nome da fonte de dados
	 * @return Conexão de Dados
	 */
	public DBConnection connection(String fonteDados) throws Exception {
		return (this.db.getDBConnection(fonteDados));
	}

	public Object getCachedValue(WFRForm form, String guid) {
		// The key joins guid, a separator and the form code; setCachedValue builds the same key,
		// so both must change together.
		String key = guid + a.a("") + form.getCode();
		return cache.get(key);
	}

	public void setCachedValue(WFRForm form, String guid, Object value) {
		String key = guid + a.a("") + form.getCode();

		// The value passes through Data.getObject before storing; one equal to the compared
		// literal removes the key instead.
		value = Data.getObject(value);

		if ("".equals(value)) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}

	}

	/**
	 * Never returns normally. Messages matching the connection's primary-key error texts are
	 * checked first, then foreign-key texts; a form-specific message is translated and thrown as a
	 * plain Exception with the cause, otherwise a WFRException carries the action label. Anything
	 * else rethrows e unchanged.
	 */
	public void checkException(WFRForm form, Exception e, ExceptionMessage label, DBConnection db) throws Exception {

		if (db.getExceptionPrimaryKey() != null && containsString(db.getExceptionPrimaryKey(), e.getMessage())) {

			String message = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (message.length() > 0) {
				message = Functions.translate(message, form, this.sys.getApplicationResources());
				throw new Exception(message, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, label);
			}
		}

		String message = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();

		if (db.getExceptionForeignKey() != null && containsString(db.getExceptionForeignKey(), e.getMessage())) {

			if (message.length() > 0) {
				message = Functions.translate(message, form, this.sys.getApplicationResources());
				throw new Exception(message, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, label);
			}
		}

		throw e;
	}

	/**
	 * Verifica, pelo campo de versão, se o registro não foi alterado por outro usuário
	 */
	private void checkCompetition(WFRForm form, DBConnection db, WFRFormData allfields) throws Exception {

		// Only forms with CAMPO_VERSAO configured and a non-null version in the cursor are
		// checked.
		if (form.getProperty(ComponentProperty.CAMPO_VERSAO).length() <= 0) {
			return;
		}

		if (allfields.getResultSet().getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO)) == null) {
			return;
		}

		List<WFRMetaData> keys = form.getPrimaryKeys();
		StringBuilder sql = new StringBuilder();

		// The query text names the first key, the table and the version column, then one part per
		// key; bound values follow that order, version at 1 and key values from 2. Example: two
		// keys bind version, key 1 and key 2 at indexes 1, 2 and 3.
		sql.append(a.a("") + keys.get(0) + a.a("") + form.getTable() + a.a("") + form.getProperty(ComponentProperty.CAMPO_VERSAO) + a.a(""));
		for (WFRMetaData key : keys) {
			sql.append(a.a("") + key.getField() + a.a(""));
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = db.getPreparedStatement(sql.toString());

			ps.setObject(1, allfields.getResultSet().getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO)));
			for (int i = 1; i <= keys.size(); i++) {
				ps.setObject(i + 1, allfields.getResultSet().getObject(keys.get(i - 1).getField()));
			}
			rs = ps.executeQuery();

			// No row back means the stored version or keys no longer match, so the write is
			// refused; update and delete call this just before running their statement.
			if (!rs.next()) {
				throw new WFRException(ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
			}

		} finally {
			DBConnection.close(rs);
			DBConnection.close(ps);
		}
	}

	private WFRAccessPermission getFormPermission(WFRForm form) throws Exception {
		return this.sys.getAccess().getFormPermission(this.getUser(), form.getCodeStr());
	}

	/**
	 * Permission is enforced only when navigator action validation is turned on; otherwise the
	 * flag is ignored.
	 */
	public void checkActionPermission(boolean isNavegatorAction, boolean permission) throws WFRException {
		if (isNavegatorAction) {
			if (!permission) {
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
			}
		}
	}

	public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean isTrigger) throws Exception {
		return doInclude(form, rs, request, pw, isTrigger, false);
	}

	/**
	 * Never returns normally: an exception whose message is a pipe user error is rethrown as is,
	 * any other case becomes a WFRException with message and params.
	 */
	public void sendError(ExceptionMessage message, Exception e, Object... params) throws Exception {
		if (Functions.isPipeUserErrorMessage(Functions.getExceptionMessage(e, sys.getResources()))) {
			throw e;
		}
		throw new WFRException(message, params);
	}

	public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean isTrigger, boolean isUpdate) throws Exception {
		// Include needs both the user's include permission and the form's include flag.
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(form).getInclude() && form.getIMGInclude());

		WFRFormData allfields = null;
		DBConnection connection = rs.getConnection();

		// Reads every main component from the request, visible first, with required checks; fields
		// are marked changed only for a real include, not when doUpdate delegates here.
		allfields = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, !isUpdate, pw);
		allfields.setDevelopmentMode(isTrigger);

		// rs must be a CachedResultSet; doCache decides whether the insert is queued in the cursor
		// instead of executed.
		boolean isCached = ((CachedResultSet) rs).doCache();

		allfields.setCached(isCached);

		boolean execQuery = true;
		try {
			// A false trigger result skips the SQL, but the procedure and image rollback below
			// still run.
			execQuery = allfields.executeTrigger("");

			allfields.updateResultSet();

			String sql = "";
			if (execQuery) {

				if (!isCached) {
					StringBuffer noEscapeSQL = new StringBuffer();

					Variant v;
					// A rule result matching the compared text cancels the insert.
					if ((v = allfields.executeRule("")) != null) {
						if ("".equals(v.toString())) {
							execQuery = false;
						}
					}

					if (execQuery) {
						sql = getInsertSQL(form, rs, allfields);
						noEscapeSQL.append(sql);

						// The auto-increment column is passed when the form has one; a returned
						// generated value is written into the form data and the cursor.
						Object retornoAutoinc = connection.execInsertStatement(sql, form.getTable(), allfields.getAutoincField() != null ? allfields.getAutoincField().field : null,
								allfields, noEscapeSQL);

						if (retornoAutoinc != null) {
							allfields.changeValue(allfields.getAutoincField().field, retornoAutoinc);
							rs.updateObject(allfields.getAutoincField().field, retornoAutoinc);
						}

						allfields.updateResultSet();

						// Forms flagged by redoAccess make the system call redoAccess on the
						// default connection after the change.
						if (form.redoAccess()) {
							sys.redoAccess(connection());
						}

					}
				} else {
					// In cached mode the SQL is stored with the form data and queued in the
					// cursor, replacing the pending insert when called from doUpdate; refresh mode
					// 3 is then set on the cursor's properties.
					sql = getInsertSQL(form, rs, allfields);
					allfields.setSQL(sql);
					if (isUpdate) {
						((CachedResultSet) rs).updateSQLInsert(allfields);
					} else {
						((CachedResultSet) rs).cacheInsert(allfields);
					}
					getResultSetProperties(rs).setRefreshMode(3);
				}

			}

			// A procedure named in the request runs after the write with refresh off, bound from
			// the form cursor's current row.
			String nomeProcedure = request.getParameter(a.a(""));
			if (nomeProcedure != null && nomeProcedure.length() > 0) {
				String params = request.getParameter(a.a(""));
				params = Functions.fromISOtoBASE(params);

				this.exeStoredProcedureParams(form, nomeProcedure, params, false, request);
			}

			// Saved originals for image fields are restored into the cursor and cleared, with
			// pending bytes rolled back but not deleted.
			rollBackImages(form, rs, false);

		} catch (Exception e) {
			logger.error("", this.sys.getCode(), e);
			// checkException always throws, so errors leave this method mapped to key-violation
			// messages where they match.
			checkException(form, e, ExceptionMessage.LABEL_INCLUDE, connection);
		}

		return allfields;
	}

	public WFRFormData doUpdate(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean isTrigger) throws Exception {
		// Update needs the form to be writable for the user and the form's alter flag.
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), !getFormPermission(form).getReadOnly() && form.getIMGAlter());

		WFRFormData allfields = null;
		DBConnection connection = rs.getConnection();
		String sql = "";
		PreparedStatement stmt = null;

		try {
			boolean execQuery = true;

			boolean isCached = ((CachedResultSet) rs).isCached();
			// On a cached cursor the update is handled by doInclude with isUpdate true, which
			// replaces the queued insert SQL.
			if (isCached) {
				return doInclude(form, rs, request, pw, isTrigger, true);
			}

			allfields = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, true, pw);

			allfields.setDevelopmentMode(isTrigger);
			allfields.setCached(isCached);
			execQuery = allfields.executeTrigger("");

			// Condição para Não Executar o Update.
			Variant v;
			if ((v = allfields.executeRule("")) != null) {
				if ("".equals(v.toString())) {
					execQuery = false;
				}
			}

			if (execQuery) {
				// An empty SQL means no field changed, and the statement is skipped.
				sql = getUpdateSQL(form, rs, allfields);

			}

			if (execQuery && sql.length() > 0) {

				if (!((CachedResultSet) rs).isCached()) {
					StringBuffer noEscapeSql = new StringBuffer();
					noEscapeSql.append(sql);
					stmt = connection.getConnection().prepareStatement(sql);

					// setParams binds set values and then key values in the order getUpdateSQL
					// added them; the text passed in is logged afterwards.
					allfields.setParams(stmt, noEscapeSql);

					logger.info("", this.sys.getCode(), a.a(""), noEscapeSql.toString());
					// The version check runs before the statement, so a stale record raises an
					// error and nothing is written.
					this.checkCompetition(form, connection, allfields);

					connection.execStatement(stmt);

					if (form.redoAccess()) {
						sys.redoAccess(connection());
					}

				} else {
					getResultSetProperties(rs).setRefreshMode(3);

				}

			}

			allfields.updateResultSet();

			String nomeProcedure = request.getParameter(a.a(""));
			if (nomeProcedure != null && nomeProcedure.length() > 0) {
				String params = request.getParameter(a.a(""));
				params = Functions.fromISOtoBASE(params);

				this.exeStoredProcedureParams(form, nomeProcedure, params, false, request);
			}

			rollBackImages(form, rs, false);

		} catch (Exception e) {
			this.checkException(form, e, ExceptionMessage.LABEL_UPDATE, connection);
			return allfields;
		} finally {
			DBConnection.close(stmt);
		}

		return allfields;
	}

	public WFRFormData doDelete(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean commit, boolean isTrigger) throws Exception {
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(form).getDelete() && form.getIMGDelete());

		DBConnection connection = rs.getConnection();
		// Pending edits are discarded first so the form data and key values come from the stored
		// row.
		rs.cancelRowUpdates();

		WFRFormData allfields = checkRsFields(form, rs, request, pw);
		allfields.setDevelopmentMode(isTrigger);

		boolean execQuery = true;
		// On a cached cursor no delete statement runs here; only triggers execute.
		boolean isCached = ((CachedResultSet) rs).isCached();
		allfields.setCached(isCached);
		execQuery = allfields.executeTrigger("");

		// One placeholder per primary key, each bound as Data with the column's SQL type from the
		// cursor metadata.
		StringBuilder sql = new StringBuilder(a.a("") + form.getTable() + a.a(""));
		List<WFRMetaData> keys = form.getPrimaryKeys();
		List<Data> params = new ArrayList<Data>();

		for (int i = 0; i < keys.size(); i++) {
			if (i != 0) {
				sql.append(a.a(""));
			}
			String key = keys.get(i).toString();
			Object value = rs.getObject(key);
			int type = rs.getMetaData().getColumnType(rs.findColumn(key));
			sql.append(keys.get(i) + a.a(""));
			params.add(new Data(value, type));
		}

		PreparedStatement stmt = null;
		try {
			if (execQuery && !isCached) {
				StringBuffer noEscapeSql = new StringBuffer();
				noEscapeSql.append(sql);

				Variant v;
				if ((v = allfields.executeRule("")) != null && "".equals(v.toString())) {
					execQuery = false;
				}

				if (execQuery) {
					stmt = connection.getConnection().prepareStatement(sql.toString());
					Functions.setParams(stmt, params, noEscapeSql);

					logger.info("", this.sys.getCode(), a.a(""), noEscapeSql.toString());
					this.checkCompetition(form, connection, allfields);

					connection.execStatement(stmt);

					// Committed here only when the caller asks; otherwise the transaction stays
					// open for the caller.
					if (commit) {
						connection.getConnection().commit();
					}
				}
			}
		} catch (Exception e) {
			logger.error("", this.sys.getCode(), e);
			checkException(form, e, ExceptionMessage.LABEL_DELETE, connection);
			return allfields;
		} finally {
			DBConnection.close(stmt);
		}

		return allfields;
	}

	/**
	 * Closes one component's cursor and removes it from rso and rsr, leaving its cache entry.
	 */
	public void closeObjectResultSet(WFRComponent component) throws Exception {
		ResultSetProperties props = this.rso.get(component.getCodeStr());
		if (props != null) {
			props.close();
			this.rso.remove(component.getCodeStr());

			rsr.remove(props.getResultSet());
		}

	}

	/**
	 * No effect when the form has no registered cursor.
	 */
	public void setFormLink(String guid, Criteria link) {
		if (this.rsf.containsKey(guid)) {
			this.rsf.get(guid).setLink(link);
		}

	}

	/**
	 * Registers without moving the cursor; refreshData moves it itself.
	 */
	public void setFormResultSet(String guid, ResultSet rs) throws Exception {
		createFormResultSetProperties(guid, rs);
	}

	/**
	 * Registers, then tries to move to the first row, ignoring any error from that move.
	 */
	public void setObjectResultSet(String guid, ResultSet rs) throws Exception {
		createObjectResultSetProperties(guid, rs);

		try {
			rs.next();
		} catch (Exception e) {

		}
	}

	/**
	 * Configura o filtro de um formulário
	 * 
	 * @param guid
	 *            Código ou GUID do formulário
	 * @param filtro
	 *            Filtro
	 */
	public void setFormFilter(String guid, Criteria filtro) {
		if (this.rsf.containsKey(guid)) {
			this.rsf.get(guid).setFilter(filtro);
		}

	}

	public ResultSetProperties getResultSetProperties(ResultSet rs) {
		return rsr.get(rs);
	}

	/**
	 * Only changed, non-auto-increment items enter the set list; example: items NOME changed, ID
	 * auto-increment and CIDADE unchanged give a set list with NOME only. Keys use the cursor's
	 * old value when one exists, so an edited key still targets the original row, and key values
	 * are appended to the form data after the set values, matching placeholder order for
	 * setParams.
	 */
	private String getUpdateSQL(WFRForm form, WFRResultSet cachedRs, WFRFormData allfields) throws Exception {
		StringBuilder sql = new StringBuilder();

		sql.append(a.a("") + form.getTable() + a.a(""));

		List<WFRFormData.FormFieldItem> items = allfields.getItems();

		boolean first = true;
		for (int i = 0; i < items.size(); i++) {
			WFRFormData.FormFieldItem item = items.get(i);
			if (!item.autoinc) {
				if (item.changed) {
					if (!first) {
						sql.append(a.a(""));
					}
					sql.append(item.field + a.a(""));
					first = false;
				}
			}
		}

		sql.append(a.a(""));

		try {
			List<WFRMetaData> keys = form.getPrimaryKeys();

			for (int i = 0; i < keys.size(); i++) {
				if (i != 0) {
					sql.append(a.a(""));
				}

				Object object = null;

				if (cachedRs.hasOldValue(keys.get(i).toString())) {
					object = cachedRs.getOldObject(keys.get(i).toString());
				} else {
					object = cachedRs.getObject(keys.get(i).toString());
				}

				sql.append(keys.get(i) + a.a(""));

				// A null key is added as the blank literal rather than null.
				if (object == null) {
					allfields.add(keys.get(i).toString() + a.a(""), "", null, false);
				} else {
					allfields.add(keys.get(i).toString() + a.a(""), object, null, false);
				}
			}
		} catch (Exception e) {
			logger.error("", this.sys.getCode(), e);
			this.sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, e, e.getMessage());
		}

		// nenhum campo alterado
		if (first) {
			// The key items above were already added to the form data even though doUpdate then
			// skips the statement.
			return "";
		} else {
			return sql.toString();
		}
	}

	/**
	 * Field names and value placeholders are built in two parallel buffers from the same changed,
	 * non-auto-increment items, so their counts match; they are joined at the end.
	 */
	public String getInsertSQL(WFRForm form, WFRResultSet cachedRs, WFRFormData allfields) throws Exception {
		StringBuilder listfields = new StringBuilder();
		StringBuilder listvalores = new StringBuilder();
		DBConnection db = form.getConnection(this.db);

		List<WFRFormData.FormFieldItem> items = allfields.getItems();

		listfields.append(a.a("") + form.getTable());
		listvalores.append(a.a(""));
		boolean first = true;
		for (int i = 0; i < items.size(); i++) {
			WFRFormData.FormFieldItem item = items.get(i);
			if (!item.autoinc) {
				if (item.changed) {
					if (!first) {
						listvalores.append(a.a(""));
						listfields.append(a.a(""));
					} else {
						listvalores.append(a.a(""));
						listfields.append(a.a(""));
					}
					listfields.append(item.field);
					listvalores.append(a.a(""));
					first = false;
				}
			}
		}

		if (!first) {
			listfields.append(a.a(""));
			listvalores.append(a.a(""));
			listfields.append(a.a(""));
			listfields.append(listvalores);
		} else { // insert sem nenhum campo
			// With no field at all, the form connection's empty-insert text is used when the
			// database supplies one; otherwise the insert is refused with an error.
			if (db.getMetaData().suportEmptyINSERT().length() > 0) {
				listfields.append(db.getMetaData().suportEmptyINSERT());
			} else {
				throw new WFRException(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
			}
		}
		return listfields.toString();
	}

	public void rollBackImages(WFRForm form, ResultSet rs) throws Exception {
		rollBackImages(form, rs, true);
	}

	/**
	 * Runs only when the procedure exists in the form connection's metadata; otherwise nothing
	 * happens and true is returned. Input parameter names come from metadata and each is bound
	 * with the form data value of the same name.
	 */
	public boolean execTriggerBefore(WFRForm form, WFRFormData formData, String nomeProcedureNova, boolean depois) throws Exception {

		CallableStatement cstmt = null;

		boolean ignoreSQL = true;

		try {
			DBConnection con = form.getConnection(this.connection());

			// isTrigger comes from a suffix test on the procedure name and is passed to
			// changeValue for returned columns.
			boolean isTrigger = nomeProcedureNova.endsWith("");

			StringBuffer noEscapeSQL = new StringBuffer();

			if (con.getMetaData().procedureExists(nomeProcedureNova)) {

				List<String> lst = con.getMetaData().procedureINFields(nomeProcedureNova);

				String interrogacoes = "";
				for (int i = 0; i < lst.size(); i++) {
					if (interrogacoes.length() > 0) {
						interrogacoes += a.a("");
					}
					interrogacoes += a.a("");
				}

				cstmt = con.getConnection().prepareCall(a.a("") + nomeProcedureNova + a.a("") + interrogacoes + a.a(""));

				noEscapeSQL.append(a.a("") + nomeProcedureNova + a.a("") + interrogacoes + a.a(""));

				for (int i = 0; i < lst.size(); i++) {

					String fieldName = lst.get(i);
					Object value = formData.getValue(fieldName);
					Functions.setParam(cstmt, (i + 1), value);

					if (value != null) {
						noEscapeSQL.append(a.a("") + fieldName + a.a("") + (i + 1) + a.a("") + value.toString() + '\n');
					} else {
						noEscapeSQL.append(a.a("") + fieldName + a.a("") + (i + 1) + a.a(""));
					}
				}

				logger.info("", this.sys.getCode(), a.a("") + nomeProcedureNova, noEscapeSQL.toString());

				// With depois the call runs as a query and the first row's columns feed back into
				// the form data; without it the call just executes.
				if (depois) {
					noEscapeSQL = new StringBuffer();
					ResultSet rs = null;
					try {
						rs = con.execQueryStatement(cstmt);
						boolean showMsg = true;
						if (rs != null && rs.next()) {

							// as colunas retornadas atualizam os campos do formulário
							for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
								String componente = rs.getMetaData().getColumnName(i);
								// A column matching the first name turns off processing for it and
								// every later column; a column matching the second name makes the
								// method return false.
								if (componente.equalsIgnoreCase(a.a(""))) {
									showMsg = false;
								}
								if (componente.equalsIgnoreCase("")) {
									ignoreSQL = false;
								}

								if (showMsg) {
									// Returned columns not yet in the form data are added when a
									// component uses them, existing ones are changed, and a column
									// still missing afterwards raises an error naming the
									// procedure and form.
									if (!formData.contains(componente)) {
										List<WFRComponent> comps = form.getComponentsByField2(componente);
										if (comps.size() > 0) {
											WFRComponent comp = comps.get(0);
											formData.add(componente, rs.getObject(componente), comp, false);
										}
									} else {
										formData.changeValue(componente, rs.getObject(componente), isTrigger);
									}

									if (!formData.contains(componente)) {
										throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST, componente, nomeProcedureNova, form.getDescription(),
												Integer.valueOf(form.getCode()));
									}

									if (rs.getObject(componente) != null) {
										noEscapeSQL.append(a.a("") + componente + a.a("") + rs.getObject(componente).toString() + '\n');
									} else {
										noEscapeSQL.append(a.a("") + componente + a.a(""));
									}
								}

							}

						}
					} finally {
						DBConnection.close(rs);
					}

					if (noEscapeSQL.length() > 0) {
						logger.info("", this.sys.getCode(), a.a(""), noEscapeSQL.toString());
					}

				} else {
					con.execStatement(cstmt);
				}

			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBConnection.close(cstmt);
		}
		return (ignoreSQL);

	}

	public ResultSet search(ResultSet rs, Object searchField, Criteria condition, String condition_operator, boolean formRs, Criteria condition2, int returnType, DBConnection db, HttpServletRequest request)
			throws Exception {

		// A String search source is wrapped in PreparedSQL, reading parameter values from rs when
		// given.
		if (searchField instanceof String) {
			if (rs != null) {
				searchField = new PreparedSQL(parseSystemParams(searchField.toString()), this, rs, request);
			} else {
				searchField = new PreparedSQL(parseSystemParams(searchField.toString()), this, request);
			}

		}

		// The values already held by PreparedSQL start the parameter list, so each doOperator call
		// appends its values after them in the order its clause text is written.
		String sql = parseSystemParams(searchField.toString());

		String strAux = "";

		List<Object> listaDeParamentrosPreparedStatement;
		if (searchField instanceof PreparedSQL) {
			listaDeParamentrosPreparedStatement = new ArrayList<Object>(((PreparedSQL) searchField).getValues());
		} else {
			listaDeParamentrosPreparedStatement = new ArrayList<Object>();
		}

		if (condition != null && condition.size() > 0) {

			Iterator<String> entradas1 = condition.getKeys();

			while (entradas1.hasNext()) {
				String key = entradas1.next();
				// Each item of the first criteria is joined with condition_operator; markers found
				// in the SQL are then rewritten.
				strAux = doOperator(rs, strAux, key, condition.getItem(key), condition_operator, formRs, listaDeParamentrosPreparedStatement, db, request);

				if (sql.toUpperCase().indexOf(a.a("")) >= 0) {
					sql = sql.replace(a.a(""), a.a(""));
					sql = sql.replaceAll(a.a(""), a.a(""));
				}

			}
		}

		if (condition2 != null && condition2.size() > 0) {
			Iterator<String> entradas1 = condition2.getKeys();

			while (entradas1.hasNext()) {

				String key = entradas1.next();
				// Items of the second criteria are always joined with AND.
				strAux = doOperator(rs, strAux, key, condition2.getItem(key), "AND", formRs, listaDeParamentrosPreparedStatement, db, request);
				if (sql.toUpperCase().indexOf(a.a("")) >= 0) {
					sql = sql.replace(a.a(""), a.a(""));
					sql = a.a("") + sql + a.a("");
					sql = sql.replaceAll(a.a(""), a.a(""));
					sql = sql.replaceAll(a.a(""), a.a(""));

				}
			}
		}

		// Accumulated conditions go into placeholder markers when the SQL has them; otherwise line
		// breaks are normalized, a closing text may be inserted before an ordering pattern, and
		// addSQLCondition places the clause.
		if (strAux.length() > 1) {
			strAux += a.a("");

			if (sql.indexOf(a.a("")) >= 0) {
				if (sql.toUpperCase().indexOf(a.a("")) >= 0) {
					sql = sql.replaceAll(a.a(""), a.a("") + strAux + a.a(""));
					sql = sql.replaceAll(a.a(""), a.a("") + strAux + a.a(""));
					sql = sql.replaceAll(a.a(""), a.a(""));
				} else {
					sql = sql.replaceAll(a.a(""), a.a("") + strAux + a.a(""));
					sql = sql.replaceAll(a.a(""), a.a("") + strAux + a.a(""));
					sql = sql.replaceAll(a.a(""), a.a(""));

				}
			} else {
				sql = sql.replace("\n", a.a(""));
				sql = sql.replace(a.a(""), a.a(""));

				Matcher m;
				String propriedadeSelect = "";

				if ((m = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE).matcher(sql)).find()) {
					propriedadeSelect = sql.substring(m.end(), sql.length());

					int orderPos = propriedadeSelect.toUpperCase().indexOf(a.a(""));
					if (orderPos != -1) {
						orderPos += 6;
						StringBuilder builder = new StringBuilder(sql);
						Matcher mat2;
						if ((mat2 = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE).matcher(sql.toUpperCase())).find()) {
							sql = builder.insert(mat2.start() - 1, a.a("")).toString();
						} else {
							sql = builder.insert(sql.length(), a.a("")).toString();
						}
					}

					sql = addSQLCondition(sql, strAux);
				} else {
					int orderPos;
					if ((m = Pattern.compile(a.a("")).matcher(sql.toUpperCase())).find()
							&& (orderPos = (propriedadeSelect = sql.substring(m.end(), sql.length())).toUpperCase().indexOf(a.a(""))) != -1) {
						orderPos += 6;
						StringBuilder builder = new StringBuilder(sql);

						Matcher mat2;

						if ((mat2 = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE).matcher(sql.toUpperCase())).find()) {
							sql = builder.insert(mat2.start() - 1, a.a("")).toString();
						} else {
							sql = builder.insert(sql.length(), a.a("")).toString();
						}
					}
					sql = addSQLCondition(sql, strAux);
				}
			}

		}

		// A criteria whose data is empty adds one more condition through addSQLCondition.
		if (condition != null && condition.isEmptyData()) {
			sql = addSQLCondition(sql, a.a(""));
		}

		ResultSet rsFilha = null;
		try {
			if (returnType == 0) {

				// For one specific driver a random number is appended, so the text differs on
				// every call.
				if ("".equalsIgnoreCase(db.getProperties().drivername)) {
					sql += a.a("") + Math.random() + a.a("");
				}

				// returnType 0 opens through getResultSet2 and moves to the first row; any other
				// value uses getResultSet and leaves the cursor unmoved.
				rsFilha = db.getResultSet2(sql, listaDeParamentrosPreparedStatement);
				rsFilha.next();

			} else {
				rsFilha = db.getResultSet(sql, listaDeParamentrosPreparedStatement);

			}
			return rsFilha;
		} catch (Exception e) {

			// On failure the SQL and each bound value with its index are logged before the
			// exception is rethrown.
			StringBuffer noEscapeSQL = new StringBuffer();
			noEscapeSQL.append(sql);

			for (int x = 0; x < listaDeParamentrosPreparedStatement.size(); x++) {
				if (listaDeParamentrosPreparedStatement.get(x) != null) {
					noEscapeSQL.append(x + a.a("") + listaDeParamentrosPreparedStatement.get(x).toString());
				} else {
					noEscapeSQL.append(x + a.a(""));
				}
			}

			logger.info("", this.sys.getCode(), a.a(""), noEscapeSQL.toString());

			logger.info("", this.sys.getCode(), a.a(""), e);

			throw e;

		}

	}

	/*
	 * Monta a condição de um item do Criteria e adiciona seus parâmetros
	 */
	private String doOperator(ResultSet rsPrimary, String strAux, String field, Criteria.CriteriaItem cI, String condition_operator, boolean formRs, List<Object> listaDeParam, DBConnection db,
			HttpServletRequest request) throws Exception {

		// Builds one criteria item's clause and appends its bound values. The column expression
		// goes through PreparedSQL, so values it reads from rsPrimary are bound ahead of the
		// search value.
		String searchField = field.replaceAll(a.a(""), "");
		Object value = cI.value;

		String operator = "";
		String f_a = "";
		String f_f = "";
		String t_a = "";
		String t_f = "";
		boolean isUpper = false;
		boolean isDate = false;
		boolean number = false;
		boolean removeSpecialCharStrign = false;
		boolean castParam = false;

		// Upper-case wrapping of the column side happens only for databases the metadata marks as
		// case-sensitive.
		boolean caseSensitive = db.getMetaData().isCaseSensitive();

		PreparedSQL psTemp = new PreparedSQL(searchField, this, rsPrimary, request);

		switch (cI.type) {
		case SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
			operator = "";
			f_a = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionStart() : "";
			f_f = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionEnd() : "";
			t_a = "";
			t_f = "";
			isUpper = caseSensitive;
			removeSpecialCharStrign = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			break;

		case SEARCH_TYPE_LIKE_FULL:
			operator = a.a("");
			f_a = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionStart() : "";
			f_f = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionEnd() : "";
			t_a = a.a("");
			t_f = a.a("");
			isUpper = caseSensitive;
			removeSpecialCharStrign = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			castParam = true;
			break;

		case SEARCH_TYPE_LIKE_POS:
			operator = a.a("");
			f_a = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionStart() : "";
			f_f = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionEnd() : "";
			t_a = "";
			t_f = a.a("");
			isUpper = caseSensitive;
			removeSpecialCharStrign = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			castParam = true;
			break;

		case SEARCH_TYPE_LIKE_PRE:
			operator = a.a("");
			f_a = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionStart() : "";
			f_f = caseSensitive ? a.a("") + db.getMetaData().getUpperFunctionEnd() : "";
			t_a = a.a("");
			t_f = "";
			isUpper = caseSensitive;
			removeSpecialCharStrign = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
			castParam = true;
			break;

		// These share one branch with no case handling.
		case SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
		case SEARCH_TYPE_GREATER:
		case SEARCH_TYPE_LOWER:
		case SEARCH_TYPE_GREATER_OR_EQUAL:
		case SEARCH_TYPE_LOWER_OR_EQUAL:
			operator = a.a("");
			isUpper = false;
			break;

		case SEARCH_TYPE_EQUAL_DATE:
		case SEARCH_TYPE_GREATER_DATE:
		case SEARCH_TYPE_LOWER_DATE:
		case SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
		case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
			operator = a.a("");
			isDate = true;
			break;

		case SEARCH_TYPE_EQUAL_NUMERIC:
		case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
			operator = a.a("");
			break;

		// These convert string values with Functions.toNumber before binding.
		case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
		case SEARCH_TYPE_GREATER_NUMERIC_NEW:
		case SEARCH_TYPE_LOWER_NUMERIC_NEW:
		case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
		case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
			operator = a.a("");
			number = true;
			break;

		// Unknown types keep every setting at its initial value.
		default:
			break;
		}

		// The first clause gets an opening text; later ones are joined by condition_operator.
		if (strAux.length() == 0) {
			strAux = a.a("");
		} else {
			strAux += a.a("") + condition_operator;
		}

		String campo = f_a + psTemp.toString() + f_f;

		strAux += a.a("") + a.a("") + campo;

		Object SearchValue = null;

		// With formRs the item value is a column name read from rsPrimary's current row, and a
		// null item value stays null; Data values are unwrapped, and anything else is used as is.
		if (formRs) {
			if (value != null) {
				// valor vem do cursor principal
				SearchValue = rsPrimary.getObject(value.toString());
			}
		} else if (value instanceof Data) {
			SearchValue = ((Data) value).getValue();
		} else {
			SearchValue = value;
		}

		// A String matching the compared literal after upper-casing is treated as null.
		if (SearchValue != null && SearchValue instanceof String && SearchValue.toString().toUpperCase().equals("")) {
			SearchValue = null;
		}

		// A null value adds a null test and binds only the column expression's own values.
		if (SearchValue == null) {

			strAux += a.a("");
			listaDeParam.addAll(psTemp.getValues());

		} else {

			// Date strings become java.sql.Date through Functions.toDate; a parse failure is
			// reported with the offending value.
			if (isDate && (SearchValue instanceof String)) {
				try {
					listaDeParam.add(new Date(Functions.toDate(SearchValue.toString()).getTime()));
				} catch (Exception e) {
					throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, SearchValue);
				}
			} else if (number && SearchValue instanceof String) {
				Object original = SearchValue;
				// A string that Functions.toNumber cannot convert raises an error with the
				// original text.
				if ((SearchValue = Functions.toNumber(SearchValue.toString())) == null) {
					throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, original);
				}
				listaDeParam.add(SearchValue);
			} else {

				if (SearchValue instanceof String) {
					// Case follows the database: lower-case when isForceLowerCase is set,
					// upper-case otherwise; accents are translated when configured.
					if (isUpper) {
						SearchValue = db.getMetaData().isForceLowerCase() ? SearchValue.toString().toLowerCase() : SearchValue.toString().toUpperCase();
					}
					if (removeSpecialCharStrign) {
						SearchValue = Functions.translateAcentos(SearchValue.toString());
					}
				} else if (castParam && SearchValue != null && !(SearchValue instanceof String)) {
					SearchValue = SearchValue.toString();
				}

				listaDeParam.addAll(psTemp.getValues());
				listaDeParam.add(SearchValue);
			}

			String strAuxAux;
			// Casting wraps the placeholder with the connection's insertBeforeParameter and
			// appendAfterParameter texts.
			if (castParam) {
				strAuxAux = db.getProperties().insertBeforeParameter + a.a("") + db.getProperties().appendAfterParameter;
			} else {
				strAuxAux = a.a("");
			}

			// concatValues from the metadata joins t_a, the placeholder text and t_f.
			strAux += a.a("") + operator + a.a("") + db.getMetaData().concatValues(t_a, strAuxAux, t_f);

			// LIKE_FULL adds three more alternatives, each binding the column values and the
			// search value again. Example: a column expression with no values of its own binds the
			// search value four times.
			if (cI.type == SEARCH_TYPE_LIKE_FULL) {
				strAux += a.a("") + campo + a.a("") + operator + a.a("") + db.getMetaData().concatValues(a.a(""), strAuxAux);
				strAux += a.a("") + campo + a.a("") + operator + a.a("") + db.getMetaData().concatValues(strAuxAux, a.a(""));
				strAux += a.a("") + campo + a.a("") + operator + strAuxAux;

				// um valor para cada uma das três condições adicionais
				listaDeParam.addAll(psTemp.getValues());
				listaDeParam.add(SearchValue);
				listaDeParam.addAll(psTemp.getValues());
				listaDeParam.add(SearchValue);
				listaDeParam.addAll(psTemp.getValues());
				listaDeParam.add(SearchValue);
			}
		}

		strAux += a.a("");
		return strAux;
	}

	/**
	 * Holds the data source name given to a constructor, otherwise its initial value.
	 */
	public String getDataConnection() {
		return dataConnection;
	}

	private String dataConnection = "";

	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * Set by close and read by closeFormResultSet.
	 */
	private boolean isClosing = false;

}
