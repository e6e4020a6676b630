/*
 * Builds a two-list picker whose principal and selected lists come from the component's SQL
 * properties, and saves the user's moves to the database. getMap runs each query and maps key
 * column to display column, innerHTML and designJsObject drop from the principal map every key
 * already selected, and getValue serialises each map for the page. On post, setFieldsAndValues
 * fills three parallel lists with parameter field names, values and SQL types, and delete and
 * include bind those as leading statement parameters. They then bind each submitted id to the
 * selected key column and execute once per id. Because the lists are instance state,
 * setFieldsAndValues must run before delete or include.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

public class HTMLDualList extends HTMLElement
{
	private static Logger logger = Logger.getLogger(HTMLDualList.class);
	private static final long serialVersionUID = -8580739982870645581L;
	/**
	 * Set in the constructor when the principal parameter property is non-empty; it makes getMap
	 * use the master-detail search instead of a plain query.
	 */
	private boolean hasParamsLEFT;
	private boolean hasParamsRIGHT;
	/**
	 * Side markers passed to getMap and getFontDescription to choose between principal and
	 * selected properties and fonts.
	 */
	private static final String LEFT = "";	  
	private static final String RIGHT = "";	
	/**
	 * Parallel lists: entry i of each describes the same parameter, and delete and include bind
	 * value i with type i at statement position i+1.
	 */
	private ArrayList<String> fieldsList;
	private ArrayList<Object> valuesList;
	private ArrayList<Integer> typesList;
	/**
	 * A null font means setDecorationDescription writes nothing for that side.
	 */
	protected WFRAppearance.WFRFont fontPrincipal;
	protected WFRAppearance.WFRFont fontSelecionados;
	/**
	 * Event action lists filled by processEvents(String, List) from the component's action for
	 * each event name, then emitted as JavaScript.
	 */
	protected List<String> onBeforeAddAll;
	protected List<String> onAfterAddAll;
	protected List<String> onBeforeAddItem;
	protected List<String> onAfterAddItem;
	protected List<String> onBeforeRemItem;
	protected List<String> onAfterRemItem;
	protected List<String> onBeforeRemAll;
	protected List<String> onAfterRemAll;

  /**
   * Returns the 1-based column index matched case-insensitively. Every column name is checked
   * before any label, so a name match in column 3 beats a label match in column 1. Returns -1 when
   * neither matches.
   */
  public int getColumnIdx(ResultSet rs, String field) throws SQLException
  {
    ResultSetMetaData meta = rs.getMetaData();
    int i;
    for (i = 1; i <= meta.getColumnCount(); i++)
    {
      if (meta.getColumnName(i).equalsIgnoreCase(field))
      {
        return i;
      }
    }
    for (i = 1; i <= meta.getColumnCount(); i++)
    {
      if (meta.getColumnLabel(i).equalsIgnoreCase(field))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Reads a column by name using a getter chosen from the JDBC type. NUMERIC and FLOAT both come
   * back as Float, INTEGER as Integer, and any type not listed falls back to getString.
   */
  public Object getResultSetFieldValue(ResultSet rs, String campo, int tipo) throws SQLException
  {
    Object ret = null;
    switch (tipo)
    {
      case Types.CHAR:
        ret = rs.getString(campo);
        break;
      case Types.NUMERIC:
        ret = rs.getFloat(campo);
        break;
      case Types.INTEGER:
            ret = rs.getInt(campo); 
        break;
      case Types.FLOAT:
        ret = rs.getFloat(campo);
        break;
      case Types.DOUBLE:
        ret = rs.getDouble(campo);
        break;
      case Types.VARCHAR:
        ret = rs.getString(campo);
        break;
      case Types.BOOLEAN:
    	  ret = rs.getBoolean(campo);
      break;
      case Types.DATE:
    	  ret = rs.getDate(campo);
      break;
      case Types.TIMESTAMP:
    	  ret = rs.getTimestamp(campo);
      break;
      default:
        ret = rs.getString(campo);
        break;
    }
    return ret;
  }
  
  /**
   * When the item matches the non-database-field pattern, group 1 names a form component, and its
   * value is read from a request parameter named from a prefix plus the component code. Returns
   * null when the pattern or the component is not found.
   */
  private String getColumnValueFromComponent(String item)
  {
  	String ret = null;
  	  Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(item);
	  if (m.find())
	  {
		  String componentCode = m.group(1);
		  WFRComponent c = null;
		  c = com_2.getForm().getComponentByName(componentCode);
		  if (c != null)
		  {
			  // Falls back to the request bound to the current thread
			  HttpServletRequest req = request;
			  if (req == null)
			  {
				  req = HTMLInterface.CURRENT_REQUEST.get();
			  }
			  ret = req.getParameter(a.a("") + c.getCode());
		  }
	  }
	  return ret;
  }
  
  /**
   * The parameter flags depend only on whether the property text is non-empty. All event and
   * parameter lists start empty.
   */
  public HTMLDualList(HTMLInterface htmlI, WFRData d, WFRSystem s, WFRComponent c, ResultSet rs, PrintWriter out) throws Exception
  {
    super(htmlI, d, s, c, rs, out);
    this.hasParamsLEFT = (c.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0);
    this.hasParamsRIGHT = (c.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0);
    onBeforeAddAll = new ArrayList<String>();
    onBeforeAddItem = new ArrayList<String>();
    onAfterAddAll = new ArrayList<String>();
    onAfterAddItem = new ArrayList<String>();
    onBeforeRemItem = new ArrayList<String>();
    onBeforeRemAll = new ArrayList<String>();
    onAfterRemItem = new ArrayList<String>();
    onAfterRemAll = new ArrayList<String>();
	fieldsList = new ArrayList<String>();
	valuesList = new ArrayList<Object>();
	typesList = new ArrayList<Integer>();
    // A font whose name and size equal fixed values, whose color is empty and which has no style
    // flag set is dropped to null, so no decoration script is written for the principal side.
    fontPrincipal = WFRAppearance.getFont(c.getProperty(ComponentProperty.FONTE_DESCRICAO_PRINCIPAL));
    if (fontPrincipal != null && fontPrincipal.FONT.length() > 0 && fontPrincipal.FONT.equals(a.a("")) &&
        fontPrincipal.SIZE.length() > 0 && fontPrincipal.SIZE.equals(a.a("")) &&
        fontPrincipal.COLOR != null && fontPrincipal.COLOR.length() == 0 &&
        !fontPrincipal.BOLD && !fontPrincipal.ITALIC && !fontPrincipal.STRIKEOUT &&
        !fontPrincipal.UNDERLINE)
    {
      fontPrincipal = null;
    }
    // Same reduction as for the principal font, applied to the selected-side font.
    fontSelecionados = WFRAppearance.getFont(c.getProperty(ComponentProperty.FONTE_DESCRICAO_SELECIONADOS));
    if (fontSelecionados != null && fontSelecionados.FONT.length() > 0 && fontSelecionados.FONT.equals(a.a("")) &&
        fontSelecionados.SIZE.length() > 0 && fontSelecionados.SIZE.equals(a.a("")) &&
        fontSelecionados.COLOR != null && fontSelecionados.COLOR.length() == 0 &&
        !fontSelecionados.BOLD && !fontSelecionados.ITALIC && !fontSelecionados.STRIKEOUT &&
        !fontSelecionados.UNDERLINE)
    {
      fontSelecionados = null;
    }
  }
  
  /**
   * Converts obj through its toString to the given JDBC type, e.g. "42" with INTEGER binds int 42.
   * Text that does not parse throws NumberFormatException, and a null obj throws
   * NullPointerException. Types not listed are bound as strings.
   */
  public void setStatementValue(PreparedStatement ps, int indx, Object obj, int tipo) throws SQLException
  {
    switch (tipo)
    {
      case Types.BIGINT:
          ps.setLong(indx, Long.parseLong(obj.toString()));
        break;
      case Types.INTEGER:
          ps.setInt(indx, Integer.parseInt(obj.toString()));
        break;
      case Types.CHAR:
        ps.setString(indx, obj.toString());
        break;
      case Types.NUMERIC:
        ps.setBigDecimal(indx, new BigDecimal(obj.toString()));
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
          ps.setDouble(indx, Double.parseDouble(obj.toString()));
       break;
      case Types.VARCHAR:
          ps.setString(indx, obj.toString());
       break;
      case Types.BOOLEAN:
        ps.setBoolean(indx, Boolean.valueOf(obj.toString()).booleanValue());
      break;
      // A java.util.Date is bound as is; any other value is parsed as a date with the current
      // thread's resources.
      case Types.DATE:
    	  ps.setDate(indx, obj instanceof java.util.Date ? new java.sql.Date(((java.util.Date) obj).getTime())
    			  : new java.sql.Date(Functions.toDate(obj.toString(), Resources.getThreadResources()).getTime()));
      break;
      case Types.TIMESTAMP:
    	  // Timestamp.valueOf needs the JDBC escape form yyyy-mm-dd hh:mm:ss[.fffffffff] and
    	  // throws IllegalArgumentException otherwise.
    	  ps.setTimestamp(indx, Timestamp.valueOf(obj.toString()));
      break;
      default:
          ps.setString(indx, obj.toString());
          break;
    }
  }
  
  /**
   * Only the two SQL properties are parsed, against the current record and the request. Any other
   * property gives null, which getSQL turns into an empty string.
   */
  public PreparedSQL getPreparedSQL(ComponentProperty cp) throws Exception
  {
    switch (cp)
    {
      case SQL_PRINCIPAL:
      case SQL_SELECIONADOS:
          return data.parseParams(com_2.getProperty(cp), rs, request);
      default:
        return null;
    }
  }
  
  /**
   * Defaults to VARCHAR unless the item matches the component or literal pattern. In that case the
   * column name is the first split piece with everything up to the first marker cut off, and its
   * type is read from rs metadata. If the marker is absent, indexOf gives -1 and the whole piece
   * is kept.
   */
  private int getColumnTypeFromComponent(ResultSet rs, String item) throws SQLException
  {
  	int ret = Types.VARCHAR;
    Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(item);
    Matcher m1 = WFRFormData.LITERAL_PATTERN.matcher(item);
	if (m.find() || m1.find())
	{
		String nomeCampo = item.split("")[0];
		nomeCampo = nomeCampo.substring(nomeCampo.indexOf(a.a("")) + 1, nomeCampo.length());
		ret = getColumnType(rs, nomeCampo);
	}  
	return ret; 
  }
  
   public void setFieldsAndValues() throws Exception
   {
     ResultSet rsInclusao = null;
     try
     {
         String parametros = null;
         // Does nothing when the selected-side parameter property is empty, leaving the lists as
         // they were.
         if ((parametros = com_2.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS)).length() > 0)
         {
		   // Semicolons become newlines so either separator splits the parameter entries.
		   parametros = parametros.replace(';', '\n');
		   List<String> lstParametros = Functions.stringToList(parametros, "\n");
           fieldsList.clear();
           valuesList.clear();
           DBConnection dbConn = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
           String sql = com_2.getProperty(ComponentProperty.SQL_SELECIONADOS);
           // Metadata-only result set of the selected SQL, used to type component and literal
           // values, which have no source column in rs.
           rsInclusao = dbConn.getResultSet4Metadata(sql);
           for (String item : lstParametros)
           {
        	     // The target column name is derived exactly as in getColumnTypeFromComponent.
        	     String nomeCampo = item.split("")[0];
        	     nomeCampo = nomeCampo.substring(nomeCampo.indexOf(a.a("")) + 1, nomeCampo.length());
	    	   	 fieldsList.add(nomeCampo);
	    	     Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(item);
	    	     Object value = null;
	    	     // Each entry has one of three sources: a component value from the request, the
	    	     // literal in group 1 of the literal pattern, or a column of the current record
	    	     // named by the second split piece.
	    	     if (m.find())
	    	     {
	             value = getColumnValueFromComponent(item);
	             typesList.add(this.getColumnTypeFromComponent(rsInclusao, item));
	    	     }
	    	     else
	             if ((m = WFRFormData.LITERAL_PATTERN.matcher(item)).find())
	             {
	               value = m.group(1);
	               typesList.add(this.getColumnTypeFromComponent(rsInclusao, item));
	             }
	             else
	             {
	               String field = item.split("")[1];
	               value = rs.getObject(field);
	               typesList.add(this.getColumnType(rs, field));
	             }
	             valuesList.add(value);
           }
         }
      }
      finally
      {
         // The metadata result set is closed even when a lookup or conversion throws.
         DBConnection.close(rsInclusao);
      }
   }
  
  public void innerHTML(WFRPrintWriter inLinha, String style) throws Exception
  {
    // The event lists are filled, and their JavaScript written, before the list markup.
    this.processEvents();
    PreparedSQL sql = data.parseParams(com_2.getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
    Map<String,String> mItens = getMap(sql, hasParamsLEFT, LEFT);
    sql = data.parseParams(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
    Map<String,String> mItens2 = getMap(sql, hasParamsRIGHT, RIGHT);
    // Removes from the principal map every key already on the selected side, so an item shows in
    // one list only; principal keys {1,2,3} with selected {2} leave {1,3}.
    Object[] keyset = mItens2.keySet().toArray();
    for (int i = 0; i < keyset.length; i++)
    {
    	if (mItens.containsKey(keyset[i].toString()))
    	{
    		mItens.remove(keyset[i].toString());
    	}
    }
    StringBuilder texto = new StringBuilder();
    texto.append(a.a("")).append(com_2.getCode()).append(a.a(""));
    texto.append(a.a(""));
    texto.append(a.a(""));
    texto.append(a.a("")).append(getValue(mItens)).append(a.a(""));
    texto.append(a.a("")).append(getValue(mItens2)).append(a.a(""));
    out.println(texto.toString());
  }
  
  /**
   * Builds a statement on the main table of sql from the parameter fields and the selected key
   * column, then binds the parameter values at positions 1..n. Each id split from strIds is bound
   * at n+1 and executed separately; two fields and three ids give three executions with the id at
   * position 3.
   */
  public void delete(String sql, String strIds) throws Exception
  {
     PreparedStatement ps = null;
     ResultSet rsDelete = null;
     try
     {
       DBConnection dbConn = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
       StringBuilder sqlDelete = new StringBuilder();
       sqlDelete.append(a.a(""));
       sqlDelete.append(WFRData.getMainTable(sql));
       sqlDelete.append(a.a(""));
       if (fieldsList.size() > 0)
       {
    	   sqlDelete.append(fieldsList.get(0));
    	   sqlDelete.append(a.a(""));    	   
           for (int i = 1; i < fieldsList.size(); i++)
           {
	            sqlDelete.append(a.a(""));
	            sqlDelete.append(fieldsList.get(i));
	            sqlDelete.append(a.a(""));
           }
           sqlDelete.append(a.a(""));
           
       }
       sqlDelete.append(com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
       sqlDelete.append(a.a(""));
       ps = dbConn.getPreparedStatement(sqlDelete.toString());
       String sql4Metadata = com_2.getProperty(ComponentProperty.SQL_SELECIONADOS);
       // Metadata of the selected SQL supplies the JDBC type of the key column, used for every id.
       rsDelete = dbConn.getResultSet4Metadata(sql4Metadata);
       for (int i = 0; i < valuesList.size(); i++)
       {
         setStatementValue(ps, i+1, valuesList.get(i), typesList.get(i));
       }
       int idx = valuesList.size() + 1;
       int tipo = this.getColumnType(rsDelete, com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
       String[] ids = strIds.split(a.a(""));
       for (String strId : ids)
       {
           setStatementValue(ps, idx, strId, tipo);
           ps.executeUpdate();
       }
     }
     finally
     {
       // Both the result set and the statement are closed even if an execution throws part way
       // through the ids.
       DBConnection.close(rsDelete);
       DBConnection.close(ps);
     }
   }
  
  /**
   * Writes the keys into one sequence and the matching values into another, in the map's iteration
   * order, each escaped for JavaScript. The values sequence comes first in the result, then the
   * keys.
   */
  private String getValue(Map<String, String> pmItens)
  {
  	StringBuilder texto = new StringBuilder();
  	StringBuilder htmlCode = new StringBuilder();
  	StringBuilder htmlCode2 = new StringBuilder();
  	Set<String> keys = pmItens.keySet();
    htmlCode.append("");
    htmlCode2.append("");
    for (String key : keys)
    {
      htmlCode.append(a.a("")).append(Functions.stringToJs(key)).append(a.a(""));
      htmlCode2.append(a.a("")).append(Functions.stringToJs(pmItens.get(key))).append(a.a(""));
    }
    // When the key text has grown past one character, both builders are cut back from the last
    // separator, so each sequence ends at its last entry.
    if (htmlCode.length() > 1)
    {
      htmlCode.delete(htmlCode.lastIndexOf(a.a("")), htmlCode.length());
      htmlCode2.delete(htmlCode2.lastIndexOf(a.a("")), htmlCode2.length());
    }
    htmlCode.append("");
    htmlCode2.append("");
    texto.append(htmlCode2).append(a.a("")).append(htmlCode);
    return texto.toString();
  }
  
  /**
   * Loads the server-side action list for every event and then emits JavaScript for the eight add
   * and remove lists. The double-click list is only loaded here.
   */
  public void processEvents() throws Exception
  {
    processEvents(a.a(""),onBeforeAddItem);
    processEvents(a.a(""),onBeforeAddAll);
    processEvents(a.a(""),onBeforeRemItem);
    processEvents(a.a(""),onBeforeRemAll);
    processEvents(a.a(""), this.onDblClick);
    processEvents(a.a(""),onAfterAddItem);
    processEvents(a.a(""),onAfterAddAll);
    processEvents(a.a(""),onAfterRemItem);
    processEvents(a.a(""),onAfterRemAll);
    doJsEvent(a.a(""), onBeforeAddItem);
    doJsEvent(a.a(""), onBeforeAddAll);
    doJsEvent(a.a(""), onAfterAddItem);
    doJsEvent(a.a(""), onAfterAddAll);
    doJsEvent(a.a(""), onBeforeRemItem);
    doJsEvent(a.a(""), onBeforeRemAll);
    doJsEvent(a.a(""), onAfterRemItem);
    doJsEvent(a.a(""), onAfterRemAll);
  }
  
  /**
   * setFieldsAndValues runs first because delete and include read its lists. Removed items are
   * deleted before added items are inserted, and each step is skipped when its request parameter
   * is null or empty.
   */
  public void post(boolean include, boolean log, int logCode, WFRForm targetForm) throws Exception
  {
    String sql = com_2.getProperty(ComponentProperty.SQL_SELECIONADOS);
    this.setFieldsAndValues();
    String itensDeletados = request.getParameter(a.a("") + com_2.getCode());
    if (itensDeletados != null && itensDeletados.length() > 0)
    {
      this.delete(sql, itensDeletados);
    }
    String itensInseridos = request.getParameter(a.a("") + com_2.getCode());
    if (itensInseridos != null && itensInseridos.length() > 0)
    {
      this.include(sql, itensInseridos);
    }
  }
  
  /**
   * Writes a script line that applies the side's font name, size, style flags and color; name,
   * size and color are written empty when unset. Nothing is written when the side has no font.
   */
  protected void setDecorationDescription(String side)
  {
    if (this.getFontDescription(side) != null)
    {
      out.print(a.a("") + com_2.getCode() + a.a("") + side + a.a(""));
      out.print(a.a("") + (getFontDescription(side).FONT.length() > 0 ? getFontDescription(side).FONT : "") + a.a(""));
      out.print(a.a("") + (getFontDescription(side).SIZE.length() > 0 ? getFontDescription(side).SIZE : "") + a.a(""));
      out.print(getFontDescription(side).BOLD + a.a(""));
      out.print(getFontDescription(side).ITALIC + a.a(""));
      out.print(getFontDescription(side).UNDERLINE + a.a(""));
      out.print(getFontDescription(side).STRIKEOUT + a.a(""));
      out.print(a.a("") + (getFontDescription(side).COLOR.length() > 0 ? getFontDescription(side).COLOR : "") + a.a(""));
      out.println(a.a(""));
    }
  }

   /**
    * Marks the element as being in include mode, then builds an insert on the main table of sql
    * listing the parameter fields followed by the selected key column.
    */
   public void include(String sql, String strIds) throws Exception
   {
       this.includeMode = true;
       ResultSet rsInclusao = null;
       PreparedStatement ps = null;
       try
       {
          DBConnection dbConn = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
          StringBuilder sqlInclusao = new StringBuilder();
          sqlInclusao.append(a.a(""));
          sqlInclusao.append(WFRData.getMainTable(sql));
          sqlInclusao.append(a.a(""));
          if (fieldsList.size() > 0)
          {
        	  sqlInclusao.append(fieldsList.get(0));
              for (int i = 1; i < fieldsList.size(); i++)
              {
	          	   sqlInclusao.append(a.a(""));
	          	   sqlInclusao.append(fieldsList.get(i));
              }
              sqlInclusao.append(a.a(""));
          }
          sqlInclusao.append(com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
          sqlInclusao.append(a.a(""));
          sqlInclusao.append(a.a(""));
          // One fragment is appended per parameter value, so the value part follows the size of
          // valuesList just as the column part follows fieldsList.
          if (valuesList.size() > 0)
          {
	          for (int i = 0; i < valuesList.size(); i++)
	          {
	            sqlInclusao.append(a.a(""));
	          }
          }
          sqlInclusao.append(a.a(""));
          ps = dbConn.getPreparedStatement(sqlInclusao.toString());
          String sql4Metadata = com_2.getProperty(ComponentProperty.SQL_SELECIONADOS);
          rsInclusao = dbConn.getResultSet4Metadata(sql4Metadata);
          // Parameter values take positions 1..n and each id is bound at n+1, giving one insert
          // per id split from strIds.
          for (int i = 0; i < valuesList.size(); i++)
          {
            setStatementValue(ps, i+1, valuesList.get(i), typesList.get(i));
          }
          int idx = valuesList.size() + 1;
          int tipo = this.getColumnType(rsInclusao, com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
          String[] ids = strIds.split(a.a(""));
          for (String strId : ids)
          {
              setStatementValue(ps, idx, strId, tipo);
              ps.executeUpdate();
          }
       }
       finally
       {
          DBConnection.close(rsInclusao);
          DBConnection.close(ps);
       }
   }
  /**
   * Principal font for LEFT, selected font for any other side.
   */
  public WFRAppearance.WFRFont getFontDescription(String side)
  {
    return LEFT.equals(side) ? fontPrincipal : fontSelecionados;
  }
  
  public String getSQL(ComponentProperty cp) throws Exception
  {
    PreparedSQL sql = getPreparedSQL(cp);
    if (sql != null)
    {
      return sql.getSQL();
    }
    else
    {
      return "";
    }
  }
  
  /**
   * Looks up the column through getColumnIdx, so names and labels are both accepted.
   */
  public int getColumnType(ResultSet rs, String field) throws SQLException
  {
    int col = getColumnIdx(rs, field);
    return rs.getMetaData().getColumnType(col);
  }
  
  /**
   * Writes one JavaScript statement that creates the client object with system, form and component
   * codes, position, size, both descriptions and both item lists. It then appends the double-click
   * and four add or remove flags in lower case and writes the decoration for both sides.
   */
  public void designJsObject() throws Exception
  {
    StringBuilder js = new StringBuilder();
    js.append(a.a("")).append(com_2.getCode()).append(a.a(""));
    js.append(getClass().getSimpleName()).append(a.a(""));
    js.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
    js.append(com_2.getForm().getCode()).append(a.a(""));
    js.append(com_2.getCode()).append(a.a(""));
    js.append(this.getX()).append(a.a(""));
    js.append(this.getY()).append(a.a(""));
    js.append(this.getWidth()).append(a.a(""));
    js.append(this.getHeight()).append(a.a(""));
    js.append(Functions.stringToJs(com_2.getDescriptionPrincipal())).append(a.a(""));
    js.append(Functions.stringToJs(com_2.getDescriptionSelecionados())).append(a.a(""));
    // Both queries are parsed against the current record and the request before being run in
    // getMap.
    PreparedSQL sql = data.parseParams(com_2.getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
    PreparedSQL sql2 = data.parseParams(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
    Map<String,String> mItens = getMap(sql, hasParamsLEFT, LEFT);
    Map<String,String> mItens2 = getMap(sql2, hasParamsRIGHT, RIGHT);
    // Same overlap removal as in innerHTML, so a selected key never appears in the principal list.
    Object[] keyset = mItens2.keySet().toArray();
    for (int i = 0; i < keyset.length; i++)
    {
    	if (mItens.containsKey(keyset[i].toString()))
    	{
    		mItens.remove(keyset[i].toString());
    	}
    }
    js.append(getValue(mItens)).append(a.a(""));
    js.append(getValue(mItens2)).append(a.a(""));
    js.append(com_2.getProperty(ComponentProperty.DUPLO_CLICAR).toLowerCase()).append(a.a(""));
    js.append(com_2.getProperty(ComponentProperty.ADICIONAR_ITEM).toLowerCase()).append(a.a(""));
    js.append(com_2.getProperty(ComponentProperty.ADICIONAR_TODOS).toLowerCase()).append(a.a(""));
    js.append(com_2.getProperty(ComponentProperty.REMOVER_ITEM).toLowerCase()).append(a.a(""));
    js.append(com_2.getProperty(ComponentProperty.REMOVER_TODOS).toLowerCase());
    js.append(a.a(""));
    this.out.println(js);
    this.setDecorationDescription("");
    this.setDecorationDescription("");
  }

    /**
     * Maps masked key-column text to masked display-column text in row order. A duplicate key
     * overwrites the earlier value but keeps its original position in the LinkedHashMap.
     */
    private Map<String, String> getMap(PreparedSQL sql, boolean hasParam, String pos) throws Exception
    {
       Map<String, String> itens = new LinkedHashMap<String, String>();
       ResultSet rsDS = null;
       Criteria criteria = null;
       String campoChave = null;
       String campoLista = null;
       String campoParam = null;
       try
       {
         // Picks the principal key, list and parameter properties for LEFT and the selected-side
         // ones otherwise.
         if (pos == LEFT)
    	 {
	       campoChave = com_2.getProperty(ComponentProperty.CAMPO_CHAVE_PRINCIPAL);
	       campoLista = com_2.getProperty(ComponentProperty.CAMPO_LISTA_PRINCIPAL);
	       campoParam = com_2.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
    	 }
		   else
		   {
		     campoChave = com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS);
		     campoLista = com_2.getProperty(ComponentProperty.CAMPO_LISTA_SELECIONADOS);
		     campoParam = com_2.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
	       }

		   // With parameters, criteria built from the current record and the request filter a
		   // search. The first row is read through first(), and the loop below goes on with
		   // next(), so each row is read once.
		   if (hasParam)
		   {
		      criteria = data.parseMasterDetail(rs, campoParam, request);
		      rsDS = data.search(rs, sql, criteria, "AND", false);
		      if (rsDS.first())
		      {
		        int idx = this.getColumnIdx(rsDS, campoChave);
		        WFRDataType cmpChavDT = WFRDataType.getDataType("", sys);
		        cmpChavDT.setSQLType(idx, rsDS, sys);
		        String key = cmpChavDT.getMaskedValue(rsDS.getString(idx));
		        idx = this.getColumnIdx(rsDS, campoLista);
		        WFRDataType fieldDT = WFRDataType.getDataType("", sys);
		        fieldDT.setSQLType(this.getColumnIdx(rsDS, campoLista), rsDS, sys);
		        String value = fieldDT.getMaskedValue(rsDS.getString(idx));
		        itens.put(key, value);
		      }
		   }
		   else
		   {
		    // Without parameters, the query runs unfiltered on the component's data source.
		    DBConnection dbConn = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
		    rsDS = dbConn.getResultSet(sql);
		   }
		  while (rsDS.next())
	          {
	              // Each row's key and display values go through the column's data-type mask, so
	              // the map holds text as shown to the user, not raw column values.
	              int idx = this.getColumnIdx(rsDS, campoChave);
	              WFRDataType cmpChavDT = WFRDataType.getDataType("", sys);
	              cmpChavDT.setSQLType(idx, rsDS, sys);
	              String key = cmpChavDT.getMaskedValue(rsDS.getString(idx));
	              idx = this.getColumnIdx(rsDS, campoLista);
	              WFRDataType fieldDT = WFRDataType.getDataType("", sys);
	              fieldDT.setSQLType(this.getColumnIdx(rsDS, campoLista), rsDS, sys);
	              String value = fieldDT.getMaskedValue(rsDS.getString(idx));
	              itens.put(key, value);
	          }
      }
      catch (Exception e)
      {
        // Any failure is recorded in errors and logged. The map is still returned with the rows
        // read so far, so the page renders with a partial or empty list.
        errors.add(Functions.formatHTMLError(e, com_2, com_2.getForm()));
        logger.error(htmli.getUser(), sys.getCode(), e);
      }
      finally
      {
        // Closes the result set after both the search path and the plain-query path, and after a
        // failure.
        DBConnection.close(rsDS);
      }
      return itens;
    }
   
   /**
    * Appends the component's action list for name to lstAction; a null action list adds nothing.
    * Each call appends, so loading the same list twice repeats its entries.
    */
   @SuppressWarnings("unchecked")
   protected void processEvents(String name, List<String> lstAction) throws Exception
   {
       List events ;
       if ((events = action.getAction(name)) != null)
       {
    	 lstAction.addAll(events);
       }
   }
}
