package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

/**
 * Class that represents a prepared SQL text that can replace a clause structure
 * with placeholders and keep them in a values list.
 */

public class PreparedSQL{

	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

	private String SQL;
	private List<String> params = new ArrayList<String>();

	private List<Object> values = new ArrayList<Object>();

	private WFRData data;

	public void addValuesFromResultSet(ResultSet rs, HttpServletRequest request) throws Exception{
		for (int i = 0; i < params.size(); i++){
			String val = params.get(i);
			Matcher mc;
			if (data != null){
				if ((mc = COMPONENT_PATTERN.matcher(val)).find()){
					String cName = getComponentName(mc);
					Object constant = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + cName, request);
					values.set(i, constant);
				}else if (val.startsWith(a.a("")) || val.startsWith(a.a(""))){
					val = val.replace(a.a(""), "");
					val = val.replace(a.a(""), "");
					val = val.replace('_', ':');
					Object constant = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), val, request);
					values.set(i, constant);
				}else if (rs != null){
					if (data.hasData(rs)){
						values.set(i, rs.getObject(params.get(i)));
					}else{
						values.set(i, null);
					}
				}
			}else if (rs != null){
				values.set(i, rs.getObject(params.get(i)));
			}
		}
	}

	public void addValuesFromCache(WFRData data, WFRForm form, HttpServletRequest request) throws Exception{
		for (int i = 0; i < params.size(); i++){
			String val = params.get(i);
			Matcher mc;
			if ((mc = COMPONENT_PATTERN.matcher(val)).find()){
				String cName = getComponentName(mc);
				Object constant = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + cName, request);
				values.set(i, constant);
			}else if (val.startsWith(a.a("")) || val.startsWith(a.a(""))){
				val = val.replace(a.a(""), "");
				val = val.replace(a.a(""), "");
				val = val.replace('_', ':');
				Object constant = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), val, request);
				values.set(i, constant);
			}else{
				values.set(i, data.getCachedValue(form, params.get(i)));
			}
		}
	}

	public PreparedSQL(String sql, WFRData data) throws Exception{
		this.data = data;
		sql = data.parseSystemParams(sql);

		create(sql);
		addValuesFromResultSet(null, null);
	}

	public PreparedSQL(String sql, WFRData data, HttpServletRequest request) throws Exception{
		this.data = data;
		sql = data.parseSystemParams(sql);

		create(sql);
		addValuesFromResultSet(null, request);
	}

	public PreparedSQL(String sql, WFRData data, ResultSet rs, HttpServletRequest request) throws Exception{
		this.data = data;
		sql = data.parseSystemParams(sql);

		create(sql);
		addValuesFromResultSet(rs, request);
	}

	public PreparedSQL(String sql, WFRData data, WFRForm form, HttpServletRequest request) throws Exception{
		this.data = data;
		sql = data.parseSystemParams(sql);

		create(sql);
		addValuesFromCache(data, form, request);
	}

	private String getComponentName(Matcher mc){
		String cName = mc.group(1);
		if (cName == null){
			cName = mc.group(2);
			if (cName == null){
				cName = mc.group(3);
				if (cName == null){
					cName = mc.group(4);
				}
			}
		}
		return cName;
	}

	/**
	 * Creates a prepared SQL from a literal SQL text
	 * 
	 * @param sql
	 *          <code>String</code> with the literal unprepared SQL text.
	 * 
	 */

	public PreparedSQL(String sql){
		create(sql);
	}

	public void create(String sql){
		List<String> colNames = WFRData.getParams(sql);
		List<Object> values = new ArrayList<Object>();
		if (colNames != null && colNames.size() > 0){
			for (int i = 0; i < colNames.size(); i++){
				values.add(null);
			}
		}
		List<String> colNamesTmp = new ArrayList<String>(colNames);
		Collections.sort(colNamesTmp);
		Collections.reverse(colNamesTmp);

		for (int i = 0; i < colNamesTmp.size(); i++){
			sql = sql.replaceAll("" + colNamesTmp.get(i), a.a(""));
		}
		this.params.addAll(colNames);
		this.values.addAll(values);
		this.SQL = sql;
	}

	/**
	 * Returns the prepared SQL text.
	 * 
	 * @return <code>String</code> - the prepared SQL.
	 */

	public String getSQL(){
		return SQL;
	}

	/**
	 * Returns the list of objects to fill the SQL text.
	 * 
	 * @return <code>List</code>
	 */

	public List<Object> getValues(){
		return this.values;
	}

	/**
	 * Changes the prepared SQL text.
	 * 
	 * @param sql
	 *          <code>String</code> - the prepared SQL.
	 */

	public void setSQL(String sql){
		this.SQL = sql;
	}

	/**
	 * Returns the main table for this SQL.
	 * @return <code>String</code> - the main table name.
	 */
	
	public String getMainTable(){
		return WFRData.getMainTable(SQL);
	}
	
	/**
	 * Checks if the SQL has an order placeholder.
	 * 
	 * @return <code>boolean</code>
	 */

	public boolean hasOrderPlaceHolder(){
		return (SQL.indexOf(a.a("")) >= 0);
	}

	/**
	 * Checks if the SQL has a where placeholder.
	 * 
	 * @return <code>boolean</code>
	 */

	public boolean hasWherePlaceHolder(){
		return (SQL.indexOf(a.a("")) >= 0);
	}

	public String toString(){
		return this.SQL;
	}

}
