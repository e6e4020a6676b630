package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

public class WFRRuleClient {
	private WFRSystem sys;
	private PrintWriter out;
	private HttpServletRequest request;
	private WFRData data;
	private String sessionID;

  public void setBGColor(String form_component_name, String color) {
    increaseBuffer();
    command(parent() + a.a("") + form_component_name + a.a("") + color + a.a(""));
    out.flush();
  }

  /**
   * Obter os dados do multiplo correspondentes ao formulario corrente
   * @return WFRData
   */
  public WFRData getData(){
    return data;
  }

  public void showTab(String tabName, boolean disable){
    increaseBuffer();
    command(parent() + a.a("") + tabName + a.a("") + disable + a.a(""));
    out.flush();
  }
  public void openForm(WFRForm form, int initial_position) {
    openFilteredForm(form, "", initial_position);
  }

  public void openFilteredForm(WFRForm form, String filters){
    openFilteredForm(form, filters, -1);
  }

  public void setEnabled(String form_component_name, boolean enabled) {
    increaseBuffer();
    command(parent() + a.a("") + form_component_name + a.a("") + enabled + a.a(""));
    out.flush();
  }

  /**
   * Finaliza a apresentação da barra de progresso.
   */
  public void closeProgressBar(){
    increaseBuffer();
    command(parent()+a.a(""));
    command(parent()+a.a(""));
    out.flush();
  }

  /**
   * Obter o PrintWriter
   * @return PrintWriter
   */
  public PrintWriter getPrintWriter(){
    return out;
  }

  /**
   * Muda a posicao determinado componente
   * @param name
   * @param left
   * @param top
   */
  public void setPosition(String name, Long left, Long top){
    increaseBuffer();
    command(a.a("")+ parent() + a.a("") +
            name+a.a(""));
    command(a.a("")+ left+ a.a(""));
    command(a.a("")+ top+ a.a(""));
    out.flush();
  }

  /**
   * Obter a requisicao.
   * @return ServletRequest
   */
  public HttpServletRequest getRequest(){
    if(request != null) return request;
    return HTMLInterface.CURRENT_REQUEST.get();
  }

  /**
   * Executa um comando especifico do java script.
   * @param command comando a ser executado pelo javascript
   */
  public void command(String command){
    if(!(out instanceof InnerPrintWriter)) out.println("");
    out.println(a.a("")+command+a.a(""));
    if(!(out instanceof InnerPrintWriter)) out.println("");
  }

  /**
   * Busca um atributo de uma regra.
   * @param attribute String
   * @return Object
   */
  public Object getAttribute(String attribute){
    if(getRequest() == null) return null;
    else if(getRequest().getSession() != null){
      return  getRequest().getSession(true).getAttribute(attribute);
    }else{
      return null;
    }
  }

  /**
   * Inclui em um arquivo javascript na pagina web
   * @param fileName
   */
  public void includeJS(String fileName) {
    if(out!= null && !(out instanceof InnerPrintWriter)) out.println(a.a("") + JS.getPath(fileName) + a.a(""));
  }

  /**
   * Obter o sistema corrente.
   * @return WFRSystem
   */
  public WFRSystem getSystem(){
    return sys;
  }

  public String parent(){
    if (!(out instanceof InnerPrintWriter)) return a.a("");
    return "";
  }

  /**
   * Cria um processador de JS
   * @param sistema WFRSystem
   * @param multipleData WFRData
   * @param pw PrintWriter
   */
  public WFRRuleClient(WFRSystem sistema, WFRData multipleData, PrintWriter pw) {
    sys = sistema;
    data = multipleData;
    setPrintWriter(pw);
  }

  /**
   * Cria um processador de JS
   * @param sistema WFRSystem
   * @param multipleData WFRData
   * @param pw PrintWriter
   * @param req - ServletRequest
   */
  public WFRRuleClient(WFRSystem sistema, WFRData multipleData, PrintWriter pw, HttpServletRequest req) {
    sys = sistema;
    data = multipleData;
    request = req;
    defineSessionID();
    setPrintWriter(pw);
  }

  /**
   * Inicia a apresentação da barra de progresso.
   * @param title String
   */
  public void showProgressBar(String title){
    increaseBuffer();
    Random ran = new Random();
    command(parent()+a.a("")+parent()+a.a("")+
            sys.getCode()+a.a("")+
            ran.nextInt(100000)+a.a("")  + Functions.stringToJs(title) + a.a(""));
    command(parent()+a.a("")+parent()+a.a(""));
    out.flush();
  }

  /**
   * Verifica e defini o ID da sessao.
   */
  private void defineSessionID() {
    if (sessionID == null) {
      try {
        sessionID = getRequest().getSession().getId();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Aumenta o buffer se o PrintWriter for enviado para o cliente
   */
  private void increaseBuffer() {
    if (!(out instanceof InnerPrintWriter)) {
      out.print(a.a(""));
      for (int i = 0; i < 500; i++) {
        out.print(a.a(""));
      }
      out.println(a.a(""));
    }
  }

  /**
   * Rebuscar o identificador de sessao
   * @return String
   */
  public String getSessionID(){
    defineSessionID();
    return sessionID != null ? sessionID : "";
  }

  /**
   * Rebuscar o atributo da requisicao
   * @param attribute - atributo
   * @return Object
   */
  public Object getRequestAttribute(String attribute) {
    if (getRequest() == null) return null;
    else {
      return getRequest().getAttribute(attribute);
    }

  }

  public void setNormalMode(){
    increaseBuffer();
    command(parent()+a.a(""));
    out.flush();
  }


  /**
   * Assinalar o objeto de requisicao
   * @param req ServletRequest
   */
  public void setRequest(HttpServletRequest req) {
    request = req;
    defineSessionID();
  }

  public void setTextProgressBar(String text){
        increaseBuffer();
    command(parent()+a.a("")+
            Functions.stringToJs(text)+a.a(""));
    out.flush();

  }



  /**
   * Chama uma regra JS vinculada ao componente indicado.
   * @param rule_code Codigo da regra no sistema
   * @param formData WFRFormData
   * @param variants Lista de Variant
   */
  public void callJSRule(String rule_code, WFRFormData formData, List<Variant> variants) {
	Variant[] vars = new Variant[variants.size()];
    callJSRule(rule_code, formData, variants.toArray(vars));
  }

  public void executeJavascript(String js) {
    increaseBuffer();
    command(js);
  }

  /**
   * Chama uma regra JS vinculada ao componente indicado.
   * @param rule_code Codigo da regra no sistema
   * @param formData WFRFormData
   * @param vars Vetor de Variant
   */
  public void callJSRule(String rule_code, WFRFormData formData, Variant... vars) {
    StringBuilder sb = new StringBuilder();
    sb.append(parent()).append(a.a(""));
    sb.append(rule_code).append(a.a(""));
    sb.append(sys.getCode()).append(a.a(""));
    if (formData != null && formData.getForm() != null) {
      sb.append(formData.getForm().getCode());
    } else {
      sb.append(a.a(""));
    }
    if (vars != null && vars.length > 0) {
      sb.append(a.a(""));
      for (int i = 0; i < vars.length; i++) {
        if (i > 0) {
          sb.append(a.a(""));
        }
        sb.append(vars[i].toJS());
      }
      sb.append("");
    } else {
      sb.append(a.a(""));
    }
    sb.append(a.a(""));
    increaseBuffer();
    command(sb.toString());
    out.flush();
  }

  public void setInsertMode() {
    increaseBuffer();
    command(parent() + a.a(""));
    out.flush();
  }

  /**
   * Assinala um atributo em uma regra.
   * @param attribute String
   * @param value Object
   */
  public void setAttribute(String attribute, Object value){
    if(getRequest() != null) getRequest().getSession().setAttribute(attribute, value);
  }

  /**
   * Abrir um formulario no cliente.
   * @param form Form a ser aberto
   */
  public void openForm(WFRForm form){
    openForm(form,0);
  }


  public void openFilteredForm(WFRForm form, String filters, int initial_position){
      increaseBuffer();
      StringBuilder sb = new StringBuilder();
      sb.append(parent()).append(HTMLForm.getFormOpenCommand(form, filters.toString(), initial_position));
      command(sb.toString());
      out.flush();
  }

  /**
   * Mostrar uma janela de alerta
   * @param message Mensagem de alerta
   */
  public void alertMessage(String message){
    increaseBuffer();
    command(a.a("")+
            Functions.stringToJs(message)+
            a.a(""));
    out.flush();
  }

  /**
   * Executar javascript usando o motor javascript
   * @param js javascript
   * @param ruleJS JSRule
   */
  public void executeJavascript(String js, WFRRule ruleJS) {
    if (!(out instanceof InnerPrintWriter)) out.println("");
    increaseBuffer();

    out.println(a.a(""));
    out.println(a.a(""));
    //Dependencias ao motor
    for (int i = 0; i < ruleJS.getVariableNames().length; i++) {
      if(js.contains(a.a("")+ruleJS.getVariableNames()[i]+a.a("")) || js.contains(a.a("")+ruleJS.getVariableNames()[i]+a.a(""))){
        out.println(a.a("")+ruleJS.getVariableNames()[i]+a.a("")+
                ruleJS.getCurrentVariables()[i].toJS()+a.a(""));
      }
    }
    for (int i = 0; i < ruleJS.getInputNames().length; i++) {
      if(js.contains(a.a("")+ruleJS.getInputNames()[i]+a.a("")) || js.contains(a.a("")+ruleJS.getInputNames()[i]+a.a(""))){
        out.println(a.a("")+ruleJS.getInputNames()[i]+a.a("")+
                ruleJS.getCurrentInputs()[i].toJS()+a.a(""));
      }
    }

    out.println(a.a("") + Functions.stringToJs(js) +
        a.a(""));
		if (!(out instanceof InnerPrintWriter)) out.println("");

  }

  /**
   * Atualizar componente do cliente Web (Desktop Live)
   * @param component_name String
   */
  public void refreshComponent(String component_name){
    increaseBuffer();
    command(parent()+a.a("")+
            component_name+a.a(""));
    out.flush();
  }

  /**
   * Mostra uma mensagem de erro.
   */
  public void showError(String error){
    increaseBuffer();
    command(parent() + Functions.getInteractionErrorMessage(error));
    out.flush();
  }

  public void showWarning(String message) {
    increaseBuffer();
    command(parent() + a.a("") +
            Functions.stringToJs(message) + a.a(""));
    out.flush();
  }

  /**
   * Incrementa a barra de progresso.
   * @param value incremento do valor da barra.
   */
  public void incProgressBar(double value){
    increaseBuffer();
    command(parent()+a.a("")+
            Math.round(value)+a.a(""));
    out.flush();
  }

  /**
   * Assinala o objeto de PrintWriter
   * @param pw PrintWriter
   */
  public void setPrintWriter(PrintWriter pw){
    out = pw;
    if (out == null) out = new PrintWriter(new StringWriter());
    includeJS(a.a(""));
    includeJS(a.a(""));
  }

  /**
   * Define que o sistema estah em modo de projeto.
   */
  public void setDesignMode() {
    increaseBuffer();
     command(parent()+a.a(""));
    out.flush();
  }

  /**
   * Atualiza a cor do componente indicado.
   * @param comp_name Nome do componente
   * @param color Cor para todo o formulario
   */
  public void setColor(String comp_name, String color) {
    increaseBuffer();
    command(parent() + a.a("") +
            comp_name + a.a("") +
            color + a.a(""));
    out.flush();
  }

  public void setEditMode(){
    increaseBuffer();
    command(parent() + a.a(""));
    out.flush();
  }

  /**
   * Atualiza a visibilidade do componente indicado.
   * @param comp_name Nome do componente
   * @param visibility Se o componente esta visivel ou nao.
   */
  public void setVisible(String comp_name, boolean visibility) {
    increaseBuffer();
    command(parent() +a.a("") +
            comp_name + a.a("") +
        visibility +
   a.a(""));
    out.flush();
  }

  public void setFocus(String componentName){
    increaseBuffer();
    command(parent() + a.a("") +
            componentName + a.a(""));
    out.flush();
  }

  /**
   * Atualiza o tamanho do componente indicado.
   * @param comp_name Nome do componente
   * @param height Altura para adaptar os componentes
   */
  public void setHeight(String comp_name, Long height) {
    increaseBuffer();
    command(parent()+a.a("") +
            comp_name + a.a("") +
            height +
            a.a(""));
    out.flush();
  }


  /**
   * Para execucao do interpretador de regras
   */
  public void stopRuleExecution(String message) throws WFRRuleStopException {
    throw new WFRRuleStopException(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, message);
  }

  /**
   * Abrir a aba TAB do form
   * @param TAB String
   */
  public void openTab(String TAB) {
    increaseBuffer();
    command(parent()+a.a("")+
        TAB+a.a(""));
    out.flush();
  }

  /**
   * Atualiza o tamanho do componente indicado.
   * @param comp_name Nome do componente
   * @param width Largura para adaptar os componentes
   */
  public void setWidth(String comp_name, Long width) {
    increaseBuffer();
    command(parent() + a.a("") +
     comp_name + a.a("") +
     width +
     a.a(""));
    out.flush();
  }

  /**
   * Remover um atributo de uma regra.
   * @param attribute String
   */
  public void removeAttribute(String attribute) {
    if (getRequest() != null) getRequest().getSession().removeAttribute(attribute);
  }

}
