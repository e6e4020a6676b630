/*
 * Renders a tree view component to the page writer, building its nodes from the rows of the
 * component's SQL query. The constructor decides whether the tree depends on other values, and
 * innerHTML uses that to decide whether to redraw. loadTreeView picks one of two paths. If NIVEIS
 * is set, handleComponentsLevels hands the work to HTMLTreeViewLevel elements. Otherwise
 * buildSimpleTreeView queries the root rows through getResultsetFiltered, then writes either one
 * level with insertSingleNode or the whole hierarchy with insertNodes.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Decoder;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Resources;

public class HTMLTreeview extends HTMLElement {
	
	/**
	 * The four handler lists are each passed to processEvents and then doJsEvent; onBeforeOpenList
	 * is created at declaration, the other three in the constructor.
	 */
	protected List<String> onAfterOpenList;
	protected boolean autoCollapse = false;
	protected List<String> onAfterCloseList;
	protected List<String> onBeforeOpenList = new ArrayList<String>();
	/**
	 * True when the component has PARAMETROS, when its SQL has parameters, or when its SQL matches
	 * PreparedSQL.COMPONENT_PATTERN.
	 */
	protected boolean hasDependence;
	protected List<String> onBeforeCloseList;
	
	private static final long serialVersionUID = -1539993806327604851L;

	public HTMLTreeview(HTMLInterface htmlApplication, WFRData data, WFRSystem sys, WFRComponent com,
						ResultSet rs, PrintWriter out) throws Exception {
		super(htmlApplication, data, sys, com, rs, out);
		onAfterOpenList = new ArrayList<String>();
		onBeforeCloseList = new ArrayList<String>();
		onAfterCloseList = new ArrayList<String>();
		// The checks run from cheapest to most costly: the SQL is parsed only when PARAMETROS is
		// empty, and the pattern is tried only when parsing found no parameters.
		hasDependence = com.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		if (!hasDependence) {
			String sql = com.getProperty(ComponentProperty.SQL);
			hasDependence = WFRData.getParams(sql).size() > 0;
			if (!hasDependence && PreparedSQL.COMPONENT_PATTERN.matcher(sql).find()) {
				hasDependence = true;
			}
		}
	}
	
	@Override
	public void innerHTML(WFRPrintWriter writer, String jsInit) throws Exception {
		// Because && binds tighter than ||, hasDependence alone satisfies the first part. For
		// example, with hasDependence true and jsInit null, the whole test is true, since
		// String.equals(null) is false and the negated check passes.
		if ((hasDependence || (jsInit != null) && ((jsInit.equals("")) || (jsInit.equals(Decoder.decode(""))))) && !Decoder.decode("").equals(jsInit)) {
			out.println(Decoder.decode("") + com.getCode() + Decoder.decode(""));
			out.println(Decoder.decode("")+ com.getCode() +Decoder.decode("")+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + Decoder.decode(""));
			loadTreeView();
		}
	}
	
	/**
	 * Splits the level list, finds each named component on the form looked up by its GUID, and
	 * builds its element through the factory. Each element is cast to HTMLTreeViewLevel and linked
	 * back to this tree.
	 */
	public void handleComponentsLevels(String niveis) throws Exception {
		if (niveis != null && !niveis.isEmpty()) {
			String[] str = niveis.split(Decoder.decode(""));
			int i = 0;
			WFRForm wfrForm = sys.getFormByGuid(com.getForm().getGuid());
			ArrayList<WFRComponent> wfrComponentLevels = new ArrayList<WFRComponent>();
			HTMLTreeViewLevel htmlTreeViewLevel;
			ArrayList<HTMLTreeViewLevel> htmlLevels = new ArrayList<HTMLTreeViewLevel>();
			for (i = 0; i < str.length; i++) {
				WFRComponent wfrComponent = wfrForm.getComponentByName(str[i]);
				htmlTreeViewLevel = (HTMLTreeViewLevel) HTMLElementFactory.getInstance(htmli, data, wfrComponent, sys, rs, out);
				htmlTreeViewLevel.setTree(this);
				htmlLevels.add(htmlTreeViewLevel);
				wfrComponentLevels.add(wfrComponent);
			}
			// Only the first level is drawn directly, and it receives the list of all level
			// components.
			HTMLTreeViewLevel html = htmlLevels.get(0);
			html.designLevel(wfrComponentLevels);
		}
	}

	/**
	 * Writes one node for the current row without descending into its children, as used when
	 * loading is deferred.
	 */
	public void insertSingleNode(ResultSet rs, String keyField, String titleField) throws Exception {
		String valueComObjeto = toJavascript(rs.getString(titleField));
		String indice = toJavascript(rs.getString(keyField));
		out.println(Decoder.decode("") + valueComObjeto + Decoder.decode(""));
		out.println(Decoder.decode("") + indice + Decoder.decode(""));
		out.println(Decoder.decode("") + valueComObjeto + Decoder.decode(""));
		out.println(Decoder.decode(""));
		// A child query is run for each row, but only whether it returns a first row is used, so
		// it is closed right away.
		ResultSet filhos = getResultsetFiltered(com, rs.getObject(keyField));
		boolean possuiFilho = filhos.next();
		DBConnection.close(filhos);
		int tipo = 2;
		String icon = null;
		try {
			// If the type column can't be read, tipo stays 2 when there are no children and
			// becomes 1 when there are. If the column exists, its value is used even when children
			// exist, and JDBC getInt gives 0 for SQL NULL.
			tipo = rs.getInt(Decoder.decode(""));
		} catch (Exception ex) {
			if (possuiFilho) {
				tipo = 1;
			}
		}
		try {
			// The icon column is optional. A non-empty value is wrapped with the system and form
			// codes, and a missing column is ignored.
			icon = rs.getString(Decoder.decode(""));
			if (icon != null && icon.length() > 0) {
				icon = Decoder.decode("") + sys.getCode() + Decoder.decode("")
						+ com.getForm().getCodeStr() + Decoder.decode("") + icon + Decoder.decode("");
			}
		} catch (Exception ex) {
			// Campo nao especificado
		}
		// A non-empty value from the CAMPO_ICONE field replaces the icon found above. This read
		// has no try, so an unknown column name propagates as an exception. Only values with the
		// given start and end markers are wrapped with the system and form codes; all other values
		// are used as they are.
		if (com.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
			String iconResultset = rs.getString(com.getProperty(ComponentProperty.CAMPO_ICONE));
			if (iconResultset != null && iconResultset.length() > 0) {
				if (iconResultset.startsWith(Decoder.decode("")) && iconResultset.endsWith(Decoder.decode(""))) {
					icon = Decoder.decode("") + sys.getCode() + Decoder.decode("")
							+ com.getForm().getCodeStr() + Decoder.decode("")
							+ iconResultset + Decoder.decode("");
				} else {
					icon = iconResultset;
				}
			}
		}
		// When tipo is 1, the output depends on possuiFilho: rows with children get a loading
		// label line, and childless rows get two fixed lines unless an icon is set.
		if (tipo == 1) {
			if (!possuiFilho) {
				if (icon == null) {
					out.println(Decoder.decode(""));
					out.println(Decoder.decode(""));
				}
			} else {
				out.println(Decoder.decode("") + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING) + Decoder.decode(""));
				out.println(Decoder.decode(""));
			}
		}
		if (icon != null) {
			out.println(Decoder.decode("") + icon + Decoder.decode(""));
			out.println(Decoder.decode(""));
		}
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
	}

	protected void loadTreeView() throws Exception {
		String niveis = com.getProperty(ComponentProperty.NIVEIS);
		if (niveis != null && !niveis.isEmpty()) {
			handleComponentsLevels(niveis);
		} else {
			buildSimpleTreeView(null);
		}
	}
	
	/**
	 * Runs the component's SQL with parameters taken from the current record, with no parent-field
	 * filter.
	 */
	public ResultSet getResultset() throws Exception {
		PreparedSQL sql = data.parseParams(com.getProperty(ComponentProperty.SQL), rs, request);
		return data.connection(com.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
	}

	/**
	 * Null becomes an empty string; any other value is trimmed and then escaped with
	 * Functions.stringToJs.
	 */
	private String toJavascript(String str) {
		return (str == null) ? "" : Functions.stringToJs(str.trim());
	}

	@Override
	protected void setZIndexJS() {
		// Nao faz nada
	}

	@Override
	public void processEvents() throws Exception {
		// The base events are processed first. Each list is then registered, and its JavaScript
		// events are emitted in the same order.
		super.processEvents();
		processEvents(Decoder.decode(""), onBeforeOpenList);
		processEvents(Decoder.decode(""), onAfterOpenList);
		processEvents(Decoder.decode(""), onBeforeCloseList);
		processEvents(Decoder.decode(""), onAfterCloseList);
		
		doJsEvent(Decoder.decode(""), onBeforeOpenList);
		doJsEvent(Decoder.decode(""), onAfterOpenList);
		doJsEvent(Decoder.decode(""), onBeforeCloseList);
		doJsEvent(Decoder.decode(""), onAfterCloseList);
	}

	/**
	 * Builds the search criteria from filtro. A Criteria is used as given. Null with PARAMETROS
	 * set builds criteria from the parameters and the current record. Null without PARAMETROS
	 * matches rows whose parent field is null, which gives the root nodes. Any other value matches
	 * rows whose parent field equals that key. The parent field is mapped to its real column when
	 * SQL metadata exists for it.
	 */
	public ResultSet getResultsetFiltered(WFRComponent com, Object filtro) throws Exception {
		PreparedSQL sql = data.parseParams(com.getProperty(ComponentProperty.SQL), rs, request);
		String parametros = com.getProperty(ComponentProperty.PARAMETROS);
		Criteria criterios = null;
		if (filtro instanceof Criteria) {
			criterios = (Criteria) filtro;
		} else {
			if (filtro == null) {
				if (parametros.length() > 0) {
					criterios = new Criteria(parametros, rs, data, request);
				} else {
					criterios = new Criteria();
					if(com.containsSQLMetaData(com.getProperty(ComponentProperty.CAMPO_PAI))){
						criterios.addItem(com.getSQLMetaData(com.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(),null);
					}else{
						criterios.addItem(com.getProperty(ComponentProperty.CAMPO_PAI),null);
					}
				}
			} else {
				criterios = new Criteria();
				if(com.containsSQLMetaData(com.getProperty(ComponentProperty.CAMPO_PAI))){
					criterios.addItem(com.getSQLMetaData(com.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(), filtro);
				}else{
					criterios.addItem(com.getProperty(ComponentProperty.CAMPO_PAI), filtro);
				}
			}
		}
		return data.search(rs, sql, criterios, "AND", false, null, 1, data.connection(com.getProperty(ComponentProperty.FONTEDEDADOS)), request);
	}
	
	/**
	 * With CARGA_POSTERGADA set, only the rows returned by the query are written, one level deep.
	 * Otherwise insertNodes walks the full hierarchy, starting at index 0 with parent -1.
	 */
	public void buildSimpleTreeView(Criteria criterios) throws Exception {
		ResultSet r = getResultsetFiltered(com, criterios);
		String chave = com.getProperty(ComponentProperty.CAMPO_CHAVE);
		String lista = com.getProperty(ComponentProperty.CAMPO_LISTA);
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode(""));
		out.println(Decoder.decode(""));
		out.println(Decoder.decode(""));
		if(com.getPropertyAsBool(ComponentProperty.CARGA_POSTERGADA)){
			while(r.next()){
				insertSingleNode(r, com.getProperty(ComponentProperty.CAMPO_CHAVE), com.getProperty(ComponentProperty.CAMPO_LISTA));
			}
		}else{
			insertNodes(com, r,chave,lista,0,-1);
		}
		DBConnection.close(r);
	}
	
	/**
	 * Unlike getResultsetFiltered, both the SQL parameters and the criteria come from rsData, and
	 * no parent-field condition is added. The criteria stay null when PARAMETROS is empty.
	 */
	public ResultSet getResultsetFilteredByResultSet(WFRComponent com,ResultSet rsData) throws Exception{
		PreparedSQL sql = data.parseParams(com.getProperty(ComponentProperty.SQL), rsData, request);
		
		String parametros = com.getProperty(ComponentProperty.PARAMETROS);
		Criteria criterios = null;
		if(parametros.length()>0){
			criterios = new Criteria(parametros, rsData, data, request);
		}
	
		return data.search(rsData, sql, criterios, "AND", false, null, 1, data.connection(com.getProperty(ComponentProperty.FONTEDEDADOS)),request);
	}

	@Override
	public int getWidth() {
		return com.getWidth();
	}
	
	/**
	 * An empty or null value leaves criteria null, so the tree is rebuilt from its root rows.
	 * Otherwise the list field is matched with a full LIKE. Because a Criteria is passed, no
	 * parent condition is added, and matches at any depth are written as top-level rows.
	 */
	public void filter(String value) throws Exception {
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode(""));
		out.println(Decoder.decode("")+ com.getCode() +Decoder.decode("")+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + Decoder.decode(""));
		Criteria criteria = null;
		if(value != null && value.length() > 0){
			String parametros = com.getProperty(ComponentProperty.PARAMETROS);
			if(parametros.length() > 0){
				criteria = new Criteria(parametros, rs, data, request);
			}else{
				criteria = new Criteria();
			}
			criteria.addItem(com.getProperty(ComponentProperty.CAMPO_LISTA), value, WFRData.SEARCH_TYPE_LIKE_FULL);
		}
		buildSimpleTreeView(criteria);
	}
	
	/**
	 * Each call takes one row, writes it with index indice under parent lastIndex (-1 for a root),
	 * and recurses into that row's children. It then recurses on the same result set for the next
	 * sibling, and returns the last index used. Indices are unique and increasing but have gaps.
	 * For example, root A with child B, followed by root C, gives A=0, B=1 and C=4.
	 */
	public int insertNodes(WFRComponent com, ResultSet rsValues,
			   String campoChave, String campoLista, 
			   int indice, int lastIndex) throws SQLException, Exception{
		if(rsValues.next()){
			int tipo = 2;
			String icon = null;
			try {
				// Unlike insertSingleNode, a missing type column leaves tipo at 2, because
				// children haven't been queried yet.
				tipo = rsValues.getInt(Decoder.decode(""));
			} catch (Exception ex) {}
			try {
				icon = rsValues.getString(Decoder.decode(""));
				if (icon != null && icon.length() > 0) {
					icon = Decoder.decode("") + sys.getCode() + Decoder.decode("")
							+ com.getForm().getCodeStr() + Decoder.decode("")
							+ icon + Decoder.decode("");
				}
			} catch (Exception ex) {
				// Campo nao especificado
			}
			if (com.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
				String iconResultset = rsValues
						.getString(com.getProperty(ComponentProperty.CAMPO_ICONE));
				if (iconResultset != null && iconResultset.length() > 0) {
					if (iconResultset.startsWith(Decoder.decode("")) && iconResultset.endsWith(Decoder.decode(""))) {
						icon = Decoder.decode("") + sys.getCode() + Decoder.decode("")
								+ com.getForm().getCodeStr() + Decoder.decode("")
								+ iconResultset + Decoder.decode("");
					} else {
						icon = iconResultset;
					}
				}
			}
			
			// A lastIndex of -1 marks a root node, which is written without a parent index.
			if(lastIndex == -1){
				out.println(Decoder.decode("") + indice + Decoder.decode("")+toJavascript(rsValues.getString(campoLista)) + Decoder.decode(""));
			}else{
				out.println(Decoder.decode("") + indice + Decoder.decode("") + lastIndex + Decoder.decode("")+toJavascript(rsValues.getString(campoLista)) + Decoder.decode(""));
			}
			
			String valueComObjeto = toJavascript(rsValues.getString(campoLista));
			String chave = toJavascript(rsValues.getString(campoChave));
			out.println(Decoder.decode("") + chave + Decoder.decode(""));
			out.println(Decoder.decode("") + valueComObjeto + Decoder.decode(""));
			// A set icon takes precedence over the tipo 1 output.
			if(icon != null) {
				out.println(Decoder.decode("") + indice + Decoder.decode("") + icon + Decoder.decode(""));
			} else if (tipo == 1) {
				out.println(Decoder.decode("") + indice
						+ Decoder.decode(""));
			}
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			out.println(Decoder.decode("") + indice + Decoder.decode(""));
			
			// Children are written first with parent indice; the returned index is then advanced
			// past them before the next sibling is numbered.
			ResultSet filho = getResultsetFiltered(com, rsValues.getObject(campoChave));
			indice++;
			indice = insertNodes(com,filho,campoChave,campoLista,indice,indice-1);
			DBConnection.close(filho);
			indice++;
			// Siblings are handled by recursion, so the call depth grows with the number of rows
			// at a level as well as with the tree's depth.
			indice = insertNodes(com,rsValues,campoChave,campoLista,indice,lastIndex);
		}
		
		return indice;
	}
	
	@Override
	public void designJsInit(String p_div) throws Exception {
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode("") + com.getPropertyAsBool(ComponentProperty.BORDA) + Decoder.decode(""));
		// The component description is written only when access is PERMISSION.
		if (htmli.getAccess() == AccessType.PERMISSION) {
			out.println(Decoder.decode("") + com.getCode() + Decoder.decode("")
					 + Functions.stringToJs(com.getDescription()) + Decoder.decode(""));
		}
		super.designJsInit(p_div);
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode(""));
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode("") + com.getPropertyAsBool(ComponentProperty.AUTO_EXPANDIR) + Decoder.decode(""));
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode("")+ WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + Decoder.decode(""));
		// Nodes are written last, after the base initialisation and the tree's own settings lines.
		loadTreeView();
	}
}
