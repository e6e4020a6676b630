package wfr.exceptions;

import unnamed.a;

import wfr.util.Resources;

/**
 * <p>
 * Exceção lançada em locais onde existe a possibilidade de ocorrer uma exceção
 * de cada regra.
 * </p>
 * <p>
 * Como eventos de uma regra podem ser chamados de outros pontos onde a regra
 * não está em execução, é necessário definir exceções específicas para
 * armazenar as informações pertinentes para localizar e mostrar para o usuário
 * as mensagens e dados adicionais relativas à essa regra ou componente já que
 * não é possível mostrar o stack trace para o usuário final em uma aplicação
 * web.
 * </p>
 */
public class WFRRuleException extends WebrunException {

	private static final long serialVersionUID = 6636051583787149575L;

	// DADOS PARA COMPLETAR AS INFORMAÇÕES DA EXCEÇÃO
	/**
	 * Obtém o nome da regra que gerou a exceção (se a exceção for gerada dentro
	 * de uma regra)
	 */
	private String ruleName;

	/**
	 * Obtém o nome do componente sendo manipulado no momento em que a exceção
	 * foi lançada (se a exceção ocorrer dentro da execução de um comando com um
	 * componente)
	 */
	private String componentName;

	/**
	 * Obtém a descrição do componente sendo manipulado no momento em que a
	 * exceção foi lançada (se a exceção ocorrer dentro da execução de um
	 * comando com um componente id)
	 */
	private String componentDescription;

	public WFRRuleException(String msg) {
		super(msg);
	}

	public WFRRuleException(String msg, String name) {
		super(msg);
		this.ruleName = name;
	}

	public WFRRuleException(ExceptionMessage m) {
		super(m);
	}

	public WFRRuleException(ExceptionMessage m, ExceptionMessage... newMessages) {
		super(m, newMessages);
	}

	public WFRRuleException(ExceptionMessage m, String name) {
		super(m);
		this.ruleName = name;
	}

	public WFRRuleException(ExceptionMessage m, String name,
			ExceptionMessage... newMessages) {
		super(m, newMessages);
		this.ruleName = name;
		this.localizeParameters = true;
	}

	public WFRRuleException(ExceptionMessage m, Object... parameters) {
		super(m, parameters);
	}

	public WFRRuleException(ExceptionMessage m, String name, Object... parameters) {
		super(m, parameters);
		this.ruleName = name;
	}

	public WFRRuleException(ExceptionMessage m, String ruleName, String componentName, String componentDescription) {
		super(m);
		this.ruleName = ruleName;
		this.componentName = componentName;
		this.componentDescription = componentDescription;
	}

	public WFRRuleException(Throwable cause) {
		super(cause);
	}

	@Override
	public void printStackTrace() {
		if (Resources.getThreadResources() == null) {
			System.out.printf(a.a("é$Ú÷´ðºð"),this.ruleName);
		}
		super.printStackTrace();
	}

	/**
	 * Obtém o nome da regra que gerou a exceção (se a exceção for gerada dentro
	 * de uma regra)
	 * @return Retorna o nome da regra em que a exceção ocorreu ou null se não
	 *         está dentro de uma regra
	 */
	public String getRuleName() {
		return this.ruleName;
	}

	/**
	 * Obtém o nome do componente sendo manipulado no momento em que a exceção
	 * foi lançada (se a exceção ocorrer dentro da execução de um comando com um
	 * componente)
	 * @return Retorna o nome do componente sendo manipulado no momento em que a
	 *         exceção foi lançada (se a exceção ocorrer dentro da execução de
	 *         um comando com um componente)
	 */
	public String getComponentName() {
		return this.componentName;
	}

	/**
	 * Obtém a descrição do componente sendo manipulado no momento em que a
	 * exceção foi lançada (se a exceção ocorrer dentro da execução de um
	 * comando com um componente id)
	 * @return Retorna a descrição do componente sendo manipulado no momento em
	 *         que a exceção foi lançada (se a exceção ocorrer dentro da
	 *         execução de um comando com um componente id)
	 */
	public String getComponentDescription() {
		return this.componentDescription;
	}

	/**
	 * Obtem a mensagem para exibição da exceção no formato valido para exibição
	 * ao usuário final
	 * @return Retorna a mensagem de exceção para exibição no formato valido
	 *         para exibição ao usuário final
	 */
	@Override
	public String getShowMessage(Resources resources,
			boolean showCauseMessageIfExists, boolean formatHTML) {
		StringBuilder sb = new StringBuilder();
		boolean ruleData = false;
		if ((getRuleName() != null && getRuleName().trim().length() > 0)) {
			sb.append(formatHTML?a.a("y(OóX>è1rY6óX3$Ì"):"").append(resources.getString(ExceptionMessage.LABEL_RULE)).append(a.a("óX3Ï"))
					.append(formatHTML?a.a("ª"):"").append(getRuleName()).append("\n");
			ruleData = true;
		}
		if ((getComponentName() != null && getComponentName().trim().length() > 0)) {
			sb.append(formatHTML?a.a("y(OóX>è1rYóX3$Ì"):"").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_CODE))
					.append(a.a("óX3Ï")).append(formatHTML?a.a("ª"):"").append(getComponentName()).append("\n");
			ruleData = true;
		}
		if ((getComponentDescription() != null && getComponentDescription().trim().length() > 0)) {
			sb.append(formatHTML?a.a("y(OóX>è1óX!ëlXóX3$Ì"):"").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_DESCRIPTION))
					.append(a.a("óX3Ï")).append(formatHTML?a.a("ª"):"").append(getComponentDescription())
					.append("\n");
			ruleData = true;
		}
		if (ruleData) {
			sb.append(formatHTML?a.a("y(O"):"").append(resources.getString(ExceptionMessage.LABEL_MESSAGE))
					.append(a.a("ô_á?ýã")).append(formatHTML?a.a("?"):"");
		}
		sb.append(super.getShowMessage(resources, showCauseMessageIfExists, formatHTML));

		return sb.toString();
	}

}
