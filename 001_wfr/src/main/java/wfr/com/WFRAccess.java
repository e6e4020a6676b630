package wfr.com;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 *  Classe responsável por permissionar e logar ocorrências do sistema.<br><br>
 * Permissões podem ser carregadas somente se as tabelas de permissões do sistema
 * existirem no banco.<br>
 * Logs dependem da existência da tabela de log no banco.
 */
public class WFRAccess implements Serializable{

	
	
	private int userGeneratedCode;
	
	private static Logger logger = Logger.getLogger(WFRAccess.class);
	
	private static final long serialVersionUID = -5682062339530519785L;
	
	
	/** Informe que o usuário poderá apenas ver mas não alterar o objeto. */
	public final int READONLY = 3;
	
	/** Informe que o usuário poderá incluir o objeto. */
	public final int INCLUDE = 4;
	
	/** Informe que o usuário poderá deletar o objeto. */
	public final int DELETE = 5;
	
	/** Informe O usuário poderá ativar/desativar o objeto. */
	public final int ENABLED = 1;
	
	/** Informe O usuário poderá selecioanr o objeto. */
	public final int VISIBLE = 2;

	private WFRAccessPermission defaultPerm;
	
	private DBConnection db;
	
	
	private HashMap<String, WFRAccessGroup> groups;
	
	private HashMap<String, WFRAccessUser> users;
	
	private boolean groupTable = true;
	
	
	private boolean userTable = true;
	
	
	private boolean permissionTable = true;
	
	
	private boolean logTable = true;
	
	private DateFormat hf;

	private WFRSystem sys;
	
	/** Cópia as permissões do(a) dados/agrupamento/form...<br>
	 * para o(a) outro(a) dados/agrupamento/form... para todos os grupos existentes.
	 * 
	 * @param data objeto de conexão aberta
	 * 
	 * @throws Exception
	 */
	public void copyPermTo(WFRData data, String fromCom, String fromExt,  String fromCode,  String fromOption
		,String toCom,   String toExt,    String toCode,    String toOption) throws Exception {
		Object[] ogroups = groups.values().toArray();
		
		WFRAccessGroup group;
		WFRAccessPermission copy, destination;
		
		for (int i = 0; i < ogroups.length; i++) {
			group = (WFRAccessGroup)ogroups[i];
			
			copy = getGroupPermission(group.getCode(), fromCom, fromExt,  fromCode,  fromOption);
			destination = getGroupPermission(group.getCode(), toCom, toExt,  toCode,  toOption);
			
			destination.setEnabled(copy.getEnabled());
			destination.setVisible(copy.getVisible());
			destination.setReadOnly(copy.getReadOnly());
			destination.setInclude(copy.getInclude());
			destination.setDelete(copy.getDelete());
			
			destination.updatePermission(data.connection(), (WFRAccessGroup)ogroups[i]);
		}
	}
	
	/** Retorna verdadeiro se existir uma tabela de permissões válida, ou falso caso contrário.
	 * @see WFRAccessPermission#hasRetrictions()
	 */
	public boolean hasPermissionTable() {
		return permissionTable;
	}
	
	/** Retorna verdadeiro se existir um grupo válido com a descrição informada.
	 * @param groupDescription Descrição do grupo.
	 */
	public boolean hasGroup(String groupDescription) {
		Iterator it = groups.values().iterator();
		WFRAccessGroup group;
		
		while(it.hasNext()) {
			group = (WFRAccessGroup)it.next();
			if (group.getDescription().equals(groupDescription)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Retorna um objeto permissão a partir do grupo informado.<br><br>
	 * Caso o dado especificado não possua permissão dentro do objeto grupo esta é criada<br>
	 * com valores default.
	 * 
	 * @param groupCode código do grupo.
	 * @param valueCom Componente desejado. 
	 * @param valueExt Complemento.
	 * @param code Código.
	 * @param option Opção.
	 * @return Objeto permissão final para determinado indentificador.
	 */
	public WFRAccessPermission getGroupPermission(String groupCode, String valueCom, String valueExt,  String code,  String option) {
		WFRAccessGroup group = groups.get(groupCode);
		
		WFRAccessPermission perm = group.getPermission(valueCom, valueExt,  code,  option);

		if (perm == null) {
			perm = WFRAccessPermission.getInstance(this, valueCom, valueExt,  code,  option);
			group.setPermission(perm);
		}				

		
		return perm;		
	}

	
	/** Retorna verdadeiro se existir um usuário válido com o indentificador informado.
	 * @param login Login do usuário
	 */
	public boolean hasUser(String login) {
		return users.containsKey(login);
	}
	
	/** Retorna todos os grupos do sistema.*/
	public HashMap<String, WFRAccessGroup> getGroups() {
		return groups;
	}
	
	/** Define um valor para uma das permissões totalizando todos os grupos 
	 * com valor único(verdadeiro ou falso) ou invertendo o valor estabelecido anteriormente.<br>
	 * @param data objeto de conexão aberta.
	 * @param valueCom Componente desejado. 
	 * @param valueExt Complemento.
	 * @param code Código.
	 * @param option Opção.
	 * @param propertyType Propriedade a ser alterada, um dos valores: READONLY<br>
	 * ENABLED, VISIBLE, INCLUDE, DELETE.
	 * @param value define o valor que propriedade deverá assumir se o parâmetro toggleValue for falso. Este valor não terá efeito se toggleValue for verdadeiro.
	 * @param toggleValue se verdadeiro o valor da propriedade em cada grupo será alterado ao contrário(verdadeiro se de falso ou vice-versa).
	 * @see #INCLUDE
	 * @see #DELETE
	 * @see #ENABLED
	 * @see #VISIBLE 
	 * @see #READONLY
	 */
	public void setAllPermission(WFRData data, String valueCom, String valueExt,  String code,  String option
							,int propertyType, boolean value, boolean toggleValue) throws Exception {
		Object[] ogroups = groups.values().toArray();
		WFRAccessGroup group;
		WFRAccessPermission perm;
		boolean dochange = false;
		for (int i = 0; i < ogroups.length; i++) {
			group = (WFRAccessGroup)ogroups[i];
			perm = getGroupPermission(group.getCode(), valueCom, valueExt,  code,  option);
			
			dochange = false;
			
			if (propertyType == ENABLED) {
				if (toggleValue){
					dochange = true;
					perm.setEnabled(!perm.getEnabled());
				}else {
					dochange = value != perm.getEnabled();
					perm.setEnabled(value);
				}
			}
			if (propertyType == VISIBLE) {
				if (toggleValue){
					dochange = true;
					perm.setVisible(!perm.getVisible());
				}else {
					dochange = value != perm.getVisible();
					perm.setVisible(value);
				}
			}
			if (propertyType == READONLY) {
				if (toggleValue){
					dochange = true;
					perm.setReadOnly(!perm.getReadOnly());
				}else {
					dochange = value != perm.getReadOnly();
					perm.setReadOnly(value);
				}
			}
			if (propertyType == INCLUDE) {
				if (toggleValue){
					dochange = true;
					perm.setInclude(!perm.getInclude());
				}else {
					dochange = value != perm.getInclude();
					perm.setInclude(value);
				}
			}
			if (propertyType == DELETE) {
				if (toggleValue){
					dochange = true;
					perm.setDelete(!perm.getDelete());
				}else {
					dochange = value != perm.getDelete();
					perm.setDelete(value);
				}
			}
			
			if (dochange) {
				perm.updatePermission(data.connection(), (WFRAccessGroup)ogroups[i]);
			}
		}
	}
	
	/** Devolve o objeto de permissão para o relatório encaminhado de acordo com o usuário especificado.
	 * @param user Usuário dono da permissão.
	 * @param reportCode indentificador do relatório que se deseja obter a permissão.
	 * @see #getMenuPermission(WFRAccessUser, String) 
	 */
	public WFRAccessPermission getReportPermission(WFRAccessUser user, String reportCode) throws Exception {
		WFRAccessPermission perm = null;

		if (user == null) {
			return defaultPerm;
		}
		
		if (user.moreThanOneGroup()) {
			// caso seja mais que um grupo deve ser criado uma permissão instancia
			// apartir dos dados do grupo
			perm = WFRAccessPermission.getReportInstance(this, reportCode);
			setDefaultPermissions(perm);
			
			// merge em todos os grupos válidos
			WFRAccessGroup group;
			Iterator it = user.getGroups().iterator();
			while(it.hasNext()) {
				group = (WFRAccessGroup)it.next();
	
				perm.merge(group.getReportPermission(reportCode), defaultPerm);
			}
		}else {

			// caso seja menos que um grupo então o grupo é o único a dar a permissão
			// como default permission um usuário apenas nunca 
			// deverá ter permissão nula.
			WFRAccessPermission gperm = null;
			if (user.getGroup() == null) {
				// caso exista somente um grupo e o mesmo for inexistente.
				gperm = defaultPerm;			
			}else {
				gperm = user.getGroup().getReportPermission(reportCode);
			}
			perm = (gperm != null ? gperm : defaultPerm); 
		}

		return perm;
	}
	
	/** Devolve o objeto de permissão para o menu encaminhado de acordo com o usuário especificado.
	 * @param user Usuário dono da permissão.
	 * @param menuCode indentificador do menu que se deseja obter a permissão.
	 * @see #getFormPermission(WFRAccessUser, String) 
	 */
	public WFRAccessPermission getMenuPermission(WFRAccessUser user, String menuCode) throws Exception {
		WFRAccessPermission perm = null;

		if (user.moreThanOneGroup()) {
			// caso seja mais que um grupo deve ser criado uma permissão instancia
			// apartir dos dados do grupo
			perm = WFRAccessPermission.getMenuInstance(this, menuCode);
			setDefaultPermissions(perm);

			// merge em todos os grupos válidos
			WFRAccessGroup group;
			Iterator it = user.getGroups().iterator();
			while(it.hasNext()) {
				group = (WFRAccessGroup)it.next();
	
				perm.merge(group.getMenuPermission(menuCode), defaultPerm);
			}
		}else {
			// caso seja menos que um grupo então o grupo é o único a dar a permissão
			// como default permission um usuário apenas nunca 
			// deverá ter permissão nula.
			WFRAccessPermission gperm = null;
			if (user.getGroup() == null) {
				// caso exista somente um grupo e o mesmo for inexistente.
				gperm = defaultPerm;			
			}else {
				gperm = user.getGroup().getMenuPermission(menuCode);
			}
			perm = (gperm != null ? gperm : defaultPerm); 
		}

		return perm;
	}
	
	/**Informa se o Menu em questão possui restrições.
	 * 
	 * @param form Nome do formulário do Menu.
	 * @return true, se o formulário possuir restrições.
	 */
	public boolean hasMenuRestrictions(String form) {
		Collection c = groups.values();
		Iterator it = c.iterator();
		boolean returnValue = false;
		while(it.hasNext()) {
			WFRAccessPermission perm = ((WFRAccessGroup) it.next()).getMenuPermission(form);
			if(perm == null) {
				continue;
			}
			
			returnValue = (returnValue || perm.hasRetrictions());
			
			if(returnValue) {
				return true;
			}
		}
		return false;
	}
	
	/** Adiciona um usuário ao sistema e retorna o código do grupo ao qual ele foi associado.
	 *  Caso o código de grupo seja -1, esta função automaticamente cria um grupo para este usuário;
	 *  caso o grupo informado não exista, é lançada uma exceção.
	 * @param groupCode código do grupo a qual o usuário deseja pertencer. Para usuários que não possuem grupo use o valor -1.
	 * @param login Login do usuário. Este será utilizado no controle de sessão.
	 * @param name Nome do usuário.
	 * @param type Tipo de usuário.
	 * @param status Status do usuário.
	 */
	public synchronized int addUser(int groupCode, String login, String name, 
										char type, int status, Date validUntil) throws Exception{
		// gerar novo usuário
		userGeneratedCode++;
		WFRAccessUser user = new WFRAccessUser(userGeneratedCode, 
															login, 
															name, 
															type, 
															status,
															validUntil);
		
		WFRAccessGroup group = null;
		if (groupCode != -1) {
			group = getGroup(String.valueOf(groupCode));
		}else {
			group = getGroup(String.valueOf(addGroup(a.a("") + login)));
		}
		if (group != null) {
			// associar usuário ao grupo.
			group.addUser(user);
			
			// associar grupo ao usuário. 
			user.addGroup(group);
					
			users.put(login, user);
		}else {
			// informar que o grupo não existe
			throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND, new Integer(groupCode));
		}
		
		
		return Integer.parseInt(group.getCode());
	}
	
	public String doHTMLLog(String key) throws Exception {
		if (doLog(key)) {				
			return 	a.a("");
		}
		return "";				
	}
	
	/** Adiciona um grupo com a descrição informada e retorna o código gerado para ele.
	 * @see #addUser(int, String, String, char, int, Date)	 
	 */
	public synchronized int addGroup(String description) throws Exception {
		groupGeneratedCode++;
		WFRAccessGroup group = new WFRAccessGroup(String.valueOf(groupGeneratedCode), description);
		groups.put(String.valueOf(groupGeneratedCode), group);
		return groupGeneratedCode;
	}

	private void createOnePermNew(ResultSet rs) throws Exception {
		WFRAccessGroup group;
		WFRAccessPermission perm;
		
		group = groups.get(rs.getString(a.a("")));
		if (group != null) {
			perm = WFRAccessPermission.getInstance(	this,
											 		rs.getString(a.a(""))
											 		,rs.getString(a.a(""))
											 		,rs.getString(a.a(""))
											 		,rs.getString(a.a("")));
													
			if (perm != null) {
				perm.setCode(rs.getInt(a.a("")));
				
				perm.setEnabled(rs.getString(a.a("")));
				perm.setVisible(rs.getString(a.a("")));
				perm.setReadOnly(rs.getString(a.a("")).equals("") ? "" : "");
				perm.setInclude(rs.getString(a.a("")));
				perm.setDelete(rs.getString(a.a("")));
				
				group.setPermission(perm);
			}
		}
	}
	
	/** Retorna o grupo com o código informado, ou null caso não exista.
	 */
	public WFRAccessGroup getGroup(String code) {	
		return groups.get(code);
	}

	
	/** Define se o formulário deve ser logado.
	 * @param accessConn Conexão de acesso.
	 * @param form Formulário.
	 * @param logable O form deve ser logado?
	 * @param logIp O IP do cliente deve ser logado?
	 */
	public void logForm(DBConnection accessConn, String form, boolean logable, boolean logIp) throws Exception {		
		accessConn = sys.getAccessConnection(accessConn);
		try{
			sys.getForm(form, accessConn).setLogable(logable, logIp, accessConn);
		}finally{
			sys.closeTempConnection(accessConn);
		}
	}
	
	private boolean logAutoincSupport;

	private String ipClient = "";
	
	/** Inclui um registro de log do formulário ou complementa o texto de um log existente.
	 * @param accessConnection Conexão de acesso.
	 * @param form Formulário.
	 * @param data fonte de dados.
	 * @param dt Data do log.
	 * @param logType Tipo do log.
	 * @param logUser Usuário responsável pelo log.
	 * @param logText Texto a ser registrado no log.
	 * @param code código de um log existente a ser complementado, ou -1 para incluir um novo log.
	 * @return código do log incluído ou alterado, ou -1 caso nenhum tenha sido gravado.
	 */
	public int doLog(DBConnection accessConnection, WFRForm form, WFRData data, java.util.Date dt, 
				char logType, String logUser, StringBuffer logText, int code) throws Exception{
		int value = -1;
		ResultSet rsl = null;
		this.ipClient = data.getHtmlInterface().getRemoteAddress();
		String wfreParameter = accessConnection.getWfreFile() != null ? accessConnection.getWfreFile().getParameter(a.a("")) : null;
		accessConnection = sys.getAccessConnection(accessConnection);
		try {
			if (code == -1) {

				ResultSet rs = data.getFormResultSet(form.getCodeStr());
				
				ArrayList values;//12
				
				String keycols = "";
				String keyvalues = "";
				for(int i=0; i < form.getPrimaryKeys().size(); i++) {
					if (keycols.length() != 0) {
						keycols = keycols + a.a("");
						keyvalues = keyvalues + a.a("");
					}
					try {
						keyvalues = keyvalues + rs.getString(form.getPrimaryKeys().get(i).toString());
						keycols = keycols + form.getPrimaryKeys().get(i).toString();	
					}catch(Exception e) {
						
					}
				}
				
				String sql = "";
				
				if(existColumnLogIp){
					if(logAutoincSupport){
						sql = a.a("");
					}else{
						sql = a.a("");
					}
				}else{
					if(logAutoincSupport){
						sql = a.a("");
					}else{
						sql = a.a("");
					}
				}
				
				values = new ArrayList(12);
				
				if(!logAutoincSupport){
					Object idObj = accessConnection.getGenID(a.a(""), a.a(""), a.a(""));
					if (idObj instanceof Integer) {
						value = Integer.class.cast(idObj).intValue();
					}else{
						value = Integer.parseInt(idObj.toString());
					}					
					
					values.add(new Integer(value));
				}
				
				if(wfreParameter != null && Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))){
					if(logText.length() > 0){
						logText.append("\n");
					}
					logText.append(a.a("")+wfreParameter);
				}
				
				values.add(new Date(dt.getTime()));					
				values.add(hf.format(dt));
				values.add(new Integer(form.getCode()));
				values.add(form.getDescription());					
				values.add(String.valueOf(logType));
				values.add(logUser);
				values.add(sys.getRealCode());
				values.add(keycols);
				values.add(keyvalues);
				values.add(logText.toString());
				if(existColumnLogIp){
					values.add(ipClient);
				}
				
				values.trimToSize();
				
				Object result = accessConnection.execInsertStatement(sql, a.a(""), logAutoincSupport ? a.a("") : null, values, null);
				if(logAutoincSupport && result != null && result instanceof Number){
					value = ((Number)result).intValue();
				}
			} else {
				rsl = accessConnection.getResultSet(a.a("") + code, 1);
				if (rsl.next()) {
					String text = rsl.getString(a.a(""));
					
					if (text == null) {
						text = "";
					}
					
					if (logText.length() > 0) {
						if (text.length() > 0) {
							text = text + "\n";
						}
						text = text + logText.toString();
					}
					
					String sql = a.a("") + code;
					PreparedStatement pst = accessConnection.getPreparedStatement(sql);
					pst.setString(1, text);
					accessConnection.execStatement(pst);
					value = code;
				}
				DBConnection.close(rsl);
			}
		} catch (Exception e) {
			logger.error("", sys.getCode(), a.a(""), e);
		} finally {
			sys.closeTempConnection(accessConnection);
		}

		return value;
	}
	
	private void createPermissions() throws Exception {
		if (permissionTable) {
			ResultSet rs = null;

			try {
				rs = db.getResultSet(a.a(""));
				while(rs.next()) {
					createOnePermNew(rs);
				}
			}finally {
				db.close(rs);			
			}				
		}
	}

	

	/** Devolve o objeto de permissão para o formulario encaminhado de acordo com o usuário especificado.
	 * @param user Usuário dono da permissão.
	 * @param formCode indentificador do formulários que se deseja obter a permissão.
	 * @see #getMenuPermission(WFRAccessUser, String) 
	 */
	public WFRAccessPermission getFormPermission(WFRAccessUser user, String formCode) 
																	throws Exception {
		WFRAccessPermission perm = null;
		if (user == null) {
			return defaultPerm;
		}
		if (user.moreThanOneGroup()) {

			// caso seja mais que um grupo deve ser criado uma permissão instancia
			// apartir dos dados do grupo
			perm = WFRAccessPermission.getFormInstance(this, formCode);
			setDefaultPermissions(perm);
			
			// merge em todos os grupos válidos
			WFRAccessGroup group;
			Iterator it = user.getGroups().iterator();
			while(it.hasNext()) {
				group = (WFRAccessGroup)it.next();
	
				perm.merge(group.getFormPermission(formCode), defaultPerm);
			}
		}else {
			// caso seja menos que um grupo então o grupo é o único a dar a permissão
			// como default permission um usuário apenas nunca 
			// deverá ter permissão nula.
			WFRAccessPermission gperm = null;
			if (user.getGroup() == null) {
				// caso exista somente um grupo e o mesmo for inexistente.
				gperm = defaultPerm;			
			}else {
				gperm = user.getGroup().getFormPermission(formCode);
			}
			perm = (gperm != null ? gperm : defaultPerm); 
		}
		
		return perm;		
	}
	
	

	private void createGroups() throws Exception {
		groups = new HashMap<String, WFRAccessGroup>();
		users = new HashMap<String, WFRAccessUser>();
		
		if (groupTable) {

			ResultSet rs = null;

			try {
				rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
					
				while(rs.next()) {
					
					WFRAccessGroup group = new WFRAccessGroup(
										rs.getString(a.a("")),
										rs.getString(a.a("")));
					
					groups.put(rs.getString(a.a("")),group);					
				}
			
			}finally {
				db.close(rs);
			}

		}


	}
	

	
	public WFRSystem getSystem() {
		return sys;
	}
	
	/** Define se o formulário deve ser logado.
	 * @param accessConnection Conexão de acesso.
	 * @param form Formulário.
	 * @param logable O form deve ser logado?
	 */
	public void logForm(DBConnection accessConnection, String form, boolean logable) throws Exception{
		logForm(accessConnection, form, logable, false);
	}
	
	
	/** Retorna verdadeiro se existir uma tabela de grupo válida, ou falso caso contrário.
	 */
	public boolean hasGroupTable() {
		return groupTable;
	}
	
	/**Informa se o Componente em questão possui restrições.
	 * 
	 * @param value Componente de referência.
	 * @param option Opção do componente de referência.
	 * @return True se o componentes possuir restrições.
	 */
	public boolean hasComRestrictions(String value, String option) {
		Collection c = groups.values();
		Iterator it = c.iterator();
		boolean returnValue = false;
		while(it.hasNext()) {
			WFRAccessPermission perm = ((WFRAccessGroup)it.next()).getComponentPermission(value, option);
			if(perm == null) {
				continue;
			}
			
			returnValue = (returnValue || perm.hasRetrictions());
			
			
			if(returnValue) {
				return true;
			}
		}
		return false;
		
	}
	
	/** Retorna verdadeiro se existir uma tabela de log válida, ou falso caso contrário.
	 * @see #doLog(DBConnection, WFRForm, WFRData, java.util.Date, char, String, StringBuffer, int)
	 */
	public boolean hasLogTable() {		
		return logTable;
	}
	
	private int createColumnLogIp() throws Exception{
		int value = 0;
		try{
			Statement st = this.db.getStatement();
			st.executeUpdate(a.a(""));
		}catch(Exception e){
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Método responsável por difinir as permissões padrões de acordo 
	 * com a configuração de permissão padrão dos grupos do sistema.
	 */
	public void setDefaultPermissions(WFRAccessPermission permission) {		
		if (sys.useGroupsDefaultPermission()) {
			permission.setVisible(false);
			permission.setEnabled(false);
			permission.setReadOnly(true);
			permission.setInclude(false);
			permission.setDelete(false);
		} else {
			permission.setVisible(true);
			permission.setEnabled(true);
			permission.setReadOnly(false);
			permission.setInclude(true);
			permission.setDelete(true);
		}
	}
	
	/** Devolve o objeto de permissão para o componente encaminhado 
	 * de acordo com o usuário especificado.
	 * @param user Usuário dono da permissão.
	 * @param valueCom Componente desejado.
	 * @param valueExt extensão.
	 * @return retorna uma instancia de WFRAccessPermission completa ou default caso não encontre uma permissão especifica para o componente.
	 * @see #getFormPermission(WFRAccessUser, String)
	 * @see #getMenuPermission(WFRAccessUser, String)
	 * @see #getReportPermission(WFRAccessUser, String)
	 */
	public WFRAccessPermission getComponentPermission(WFRAccessUser user, String valueCom, String valueExt) 
																			throws Exception {
		WFRAccessPermission perm = null;
		if (user == null) {
			return defaultPerm;
		}else {
			if (user.moreThanOneGroup()) {
				perm = WFRAccessPermission.getComponentInstance(this, valueCom, valueExt);
				
				List userGroups = user.getGroups();
				
				setDefaultPermissions(perm);		
				
				// merge em todos os grupos válidos
				WFRAccessGroup group;
				Iterator it = userGroups.iterator();
				while(it.hasNext()) {
					group = (WFRAccessGroup)it.next();
					perm.merge(group.getComponentPermission(valueCom, valueExt), defaultPerm);
				}
			}else {

				// caso seja menos que um grupo então o grupo é o único a dar a permissão
				// como default permission um usuário apenas nunca 
				// deverá ter permissão nula.
				WFRAccessPermission gperm = null;
				if (user.getGroup() == null) {
					// caso exista somente um grupo e o mesmo for inexistente.
					gperm = defaultPerm;			
				}else {
					gperm = user.getGroup().getComponentPermission(valueCom, valueExt);
				}
				perm = (gperm != null ? gperm : defaultPerm); 
			}
		}
		return perm;
	}
	
	
	/** Retorna verdadeiro se existir uma tabela de usuário válida, ou falso caso contrário.
	 */
	public boolean hasUserTable() {
		return userTable;
	}
	
	/** Retorna verdadeiro se existir um grupo válido com o indentificador informado.
	 * @param code Código do grupo.
	 */
	public boolean hasGroup(int code) {
		return groups.containsKey(String.valueOf(code));
	}
	
	/** Cria uma instânca de WFRAccessUser a partir do banco, com seus grupos e
	 * os usuários dos quais é gerente.<br>
	 * Grupos do usuário ainda não carregados são lidos do banco e adicionados à lista de grupos.
	 * @param login Login único do usuário.
	 * @param connection Conexão de segurança.
	 * @return o usuário, ou null caso não seja encontrado.
	 */
	public WFRAccessUser getUser(String login, DBConnection connection) 
										throws Exception {
		
		connection = sys.getAccessConnection(connection);
		
		WFRAccessUser user = null;
		try {
			ResultSet rsu = connection.getResultSetParameterized(a.a(""), login);
			ResultSet rsa = null;
			ResultSet rsm = null;
			try {
				if (rsu.next()) {
					user = new WFRAccessUser(rsu.getInt(a.a("")),
									rsu.getString(a.a("")), 
									rsu.getString(a.a("")), 
									rsu.getString(a.a("")).charAt(0), 
									rsu.getInt(a.a("")),
									rsu.getDate(a.a("")));
					user.setRootManager(rsu.getString(a.a("")).equals(""));
					
					rsa = connection.getResultSetParameterized(a.a(""), 
							rsu.getLong(a.a("")), sys.getRealCode());
					while(rsa.next()) {	
						
						String groupCode = rsa.getString(a.a(""));
						
						WFRAccessGroup group = groups.get(groupCode);
						
						if(group == null) {
							synchronized (this) {
								group = groups.get(groupCode);
								
								if(group == null) {	
									ResultSet rsg = null;
									try {						
										rsg = connection.getResultSetParameterized(a.a(""), Long.parseLong(groupCode));
										
										if (rsg.next()) { 
											String description = rsg.getString(a.a(""));
											group = new WFRAccessGroup(groupCode, description);
											
											groups.put(groupCode, group);																		
										}
									}finally {
										DBConnection.close(rsg);
									}
								}
							}
						}
						
						if (group != null) {
							user.addGroup(group);					
						}
					}
					
					rsm = connection.getResultSet(a.a("")+rsu.getString(a.a("")));
					while(rsm.next()) {
						if (rsm.getString(a.a("")).equals("")) {
							user.setManagerOf(rsm.getString(a.a("")));
						}
					}
				}
								
			} finally {
				DBConnection.close(rsu, rsa, rsm);
			}
		}finally {
			sys.closeTempConnection(connection);
		}
		
		return user; 
	}
	
	/** Cria uma instânca de WFRAccessUser válida para a tabela especificada na construção da instância.<br>
	 * Este método apenas valida se existe um grupo válido para o usuário encaminhado. Se não for válido
	 * e o usuário não for gerente raiz é lançada uma WFRUserNotLogged. 
	 * @param login
	 * @param connection Conexão de segurança.
	 * @param code
	 * @param type
	 * @param status
	 * @param rootManager
	 * @return WFRAccessUser completo.
	 * @throws Exception
	 */
	public WFRAccessUser getUser(String login, DBConnection connection, int code
						, char type, int status, Date validUntil, boolean rootManager) throws Exception {
		
		WFRAccessUser user = null;
		
		user = new WFRAccessUser(code,
							login, 
							login, 
							type, 
							status,
							validUntil);
		user.setRootManager(rootManager);
		
		WFRAccessGroup group = groups.get(String.valueOf(code));
		
		if (!rootManager && group == null) {
			// erro não pode existir usuário sem grupo.
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);		
		}
	
		user.addGroup(group);					
				
		return user;
	}	
	
	/**
	 * Método responsável por verificar a existência de uma Coluna em uma determinada tabela
	 * 
	 * @param columnName - Coluna
	 * @param tableName - Tabela
	 * @return verdadeiro se a coluna existir na tabela.
	 * @throws Exception
	 */
	public boolean verifyColumnExist(String columnName, String tableName) throws Exception{
		boolean returnValue = false;
		
		try{
			ResultSet rsTemp = db.getResultSet4Metadata(tableName);		
			ResultSetMetaData rsmd = rsTemp.getMetaData();
			int columnCount = rsmd.getColumnCount();
			
			for(int i=1; i<=columnCount; i++){
				if(rsmd.getColumnName(i).toUpperCase().equals(columnName.toUpperCase())){
					returnValue = true;
					break;
				}
			}
		}catch(Exception e){
			
		}
		
		return returnValue;
	}
	
	
	
	private static Object syncGroupsMap = new Object();
	
	
	public void updateGroups(DBConnection conn) throws Exception{
		synchronized (syncGroupsMap) {
			if(groupTable){
				conn = sys.getAccessConnection(conn);
				
				try{
					HashMap newGroups = new HashMap();
					
					ResultSet rs = null;
					
					try{
						rs = conn.getResultSetParameterized(a.a(""), sys.getRealCode());
						
						while(rs.next()){
							WFRAccessGroup g = new WFRAccessGroup(rs.getString(a.a("")),
																					rs.getString(a.a("")));
							
							newGroups.put(g.getCode(), g);
						}
						
						Iterator itGroups = groups.values().iterator();
						
						while(itGroups.hasNext()){
							WFRAccessGroup g = (WFRAccessGroup)itGroups.next();
							
							if(newGroups.containsKey(g.getCode())){
								newGroups.put(g.getCode(), g);
							}
						}
						
						groups = newGroups;
						
					}finally{
						DBConnection.close(rs);
					}				
				}finally{
					sys.closeTempConnection(conn);
				}
			}	
		}		
	}
	
	
	/** Verifica as tabelas de acesso existentes e carrega os grupos e permissões do sistema.
	 * @see #getFormPermission(WFRAccessUser, String)
	 */
	public WFRAccess(WFRSystem sys, DBConnection db) throws Exception{	
		this.db = db;
		
		this.sys = sys;
		
		defaultPerm = WFRAccessPermission.getDefaultInstance(this);
		
		logger.info("", sys.getCode(), a.a(""));
		
		hf = new SimpleDateFormat(a.a(""));
		
		groupTable = Functions.tableExists(a.a(""), db);
		userTable = Functions.tableExists(a.a(""), db);
		permissionTable = Functions.tableExists(a.a(""), db);
		logTable = Functions.tableExists(a.a(""), db);
		
		/** Verifica se a coluna existe, caso não exista tenta criá-la **/
		existColumnLogIp = verifyColumnExist(a.a(""), a.a(""));
		
		if(!existColumnLogIp){
			if(createColumnLogIp() == 0){
				existColumnLogIp = true;
			}
		}
		
		/** Verificar o suporte do banco a autoincremento **/
		if(logTable){		
			ResultSet metaData = null;
			try{
				metaData = db.getResultSet4Metadata(a.a(""));
				logAutoincSupport = metaData.getMetaData().isAutoIncrement(1);
			}catch(Exception e){
				
			}finally{
				DBConnection.close(metaData);
			}
		}
		
		createGroups();
			
		createPermissions();		
	}
	
	
	/** Devolve todos os usuários para acesso ao sistema. 
	 */
	public String[] getUsers() {
		Object[] ousers = users.values().toArray();
		String[] value = new String[ousers.length];
		for (int i = 0; i < ousers.length; i++) {
			value[i] = ((WFRAccessUser)ousers[i]).getLogin();
		}				
		return value;
	}
	
	public boolean doLog(String key) throws Exception {
		return sys.getForm(key, db).getLogable();
	}
	
	/** Retorna a permissão padrão.
	 * @return permissão padrão.
	 */
	public WFRAccessPermission getDefaultPermission() {
		return defaultPerm;
	}

	private int groupGeneratedCode;
	
	public static boolean existColumnLogIp = false;
		
}
