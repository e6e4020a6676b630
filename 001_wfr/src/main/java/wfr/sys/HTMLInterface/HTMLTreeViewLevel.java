package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Functions;

public class HTMLTreeViewLevel extends HTMLElement {

	private static final long serialVersionUID = 1L;
	private String SQL;
	private String parameter;
	private boolean recursive;
	private String description;
	private HTMLTreeview tree;
	private String key;
	private String selfRelationship;

	public HTMLTreeViewLevel(HTMLInterface htmli, WFRData data, WFRSystem sys,
			WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, com, rs, out);
		this.SQL = com.getProperty(ComponentProperty.SQL);
		this.key = com.getProperty(ComponentProperty.CAMPO_CHAVE);
		this.description = com.getProperty(ComponentProperty.CAMPO_LISTA);
		this.parameter = com.getProperty(ComponentProperty.PARAMETROS);
		this.recursive = com.getPropertyAsBool(ComponentProperty.RECURSIVO);
		this.selfRelationship = com.getProperty(ComponentProperty.CAMPO_PAI);
	}

	/**
	 * Define o campo da tabela de banco de dados que sera a chave.
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Obtem o campo da tabela de banco de dados que e a chave.
	 * 
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Obtem o parametros que devera ser filtrado
	 * 
	 * @return parameter
	 */
	public String getParameter() {
		return parameter;
	}

	/**
	 * Configura o campo da tabela de banco utilizado na relacao cadastral da
	 * arvore.
	 * 
	 * @param selfRelationship
	 */
	public void setSelfRelationship(String selfRelationship) {
		this.selfRelationship = selfRelationship;
	}

	/**
	 * Obtem o campo utilizado para fazer o relacionamento na arvore.
	 * 
	 * @return selfRelationship
	 */
	public String getSelfRelationship() {
		return selfRelationship;
	}

	public int insertNodes(WFRComponent com, ResultSet rs, String key,
			String description, int level, int posInsert, int posParent,
			ArrayList<WFRComponent> coms) throws SQLException, Exception {
		if (rs.next()) {
			if(posParent == -1){
				out.println(StringDecoder.decode("") + posInsert
						+ StringDecoder.decode("") + Functions.stringToJs(rs.getString(description))
						+ StringDecoder.decode(""));
			}else{
				out.println(StringDecoder.decode("")
						+ posInsert + StringDecoder.decode("") + posParent
						+ StringDecoder.decode("") + Functions.stringToJs(rs.getString(description))
						+ StringDecoder.decode(""));
			}
			String labelMenu = Functions.stringToJs(rs.getString(description));
			String linkMenu = Functions.stringToJs(rs.getString(key));
			out.println(StringDecoder.decode("")
					+ linkMenu + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + labelMenu + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("")
					+ posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("")
					+ posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("")
					+ posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + posInsert + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + posInsert + StringDecoder.decode(""));
			level++;
			if (level < coms.size()) {
				WFRComponent levelCom = coms.get(level);
				ResultSet rsAux = tree.getResultsetFilteredByResultSet(
						levelCom, rs);
				int levelMenu = posInsert + 1;
				posInsert = insertNodes(levelCom, rsAux, levelCom.getProperty(ComponentProperty.CAMPO_CHAVE),
						levelCom.getProperty(ComponentProperty.CAMPO_LISTA), level, levelMenu, posInsert, coms);
				DBConnection.close(rsAux);
			}
			level--;
			posInsert++;
			posInsert = insertNodes(com, rs, key, description, level,
					posInsert, posParent, coms);
		}
		return posInsert;
	}

	/**
	 * Obtem se este nivel é recursivo ou não.
	 * 
	 * @return true para nivel recursivo e false para o contrario
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Configura o sql que irá mostrar os dados do nivel da arrvore
	 * 
	 * @param sQL
	 */
	public void setSQL(String sQL) {
		SQL = sQL;
	}

	/**
	 * Configura se o nivel sera recursivo.
	 * 
	 * @param recursive
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Configura o parametros que ira filtrar o resultado.
	 * 
	 * @param parameter
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * Configura o nome do nível da arvore.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Obtem o nome do nivel da árvore.
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Configura o controle da arvore
	 * 
	 * @param tree
	 */
	public void setTree(HTMLTreeview tree) {
		this.tree = tree;
	}

	/**
	 * Obtem o controle da arvore.
	 * 
	 * @return tree;
	 */
	public HTMLTreeview getTree() {
		return tree;
	}

	public void designLevel(ArrayList<WFRComponent> coms) throws Exception {

		out.println(StringDecoder.decode("") + tree.com.getCode() + StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));

		ResultSet rsTree = tree.getResultsetFilteredByResultSet(com, null);

		String key = com.getProperty(ComponentProperty.CAMPO_CHAVE);
		String description = com.getProperty(ComponentProperty.CAMPO_LISTA);

		insertNodes(com, rsTree, key, description, 0, 0, -1, coms);
		DBConnection.close(rsTree);
	}

	public String getSQL() {
		return SQL;
	}

}
