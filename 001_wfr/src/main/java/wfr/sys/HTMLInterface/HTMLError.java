/*
 * Collects the component, form and exception of a failed generation in public fields and renders
 * them through Functions.formatError in the resources' language. The resources stay null until
 * setResources is called.
 */
package wfr.sys.HTMLInterface;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Erro ocorrido ao gerar um componente ou formulário, mostrado ao usuário no idioma dos recursos.
 */
public class HTMLError {

	public WFRComponent COMPONENT;
	public HTMLElement ELEMENT;
	public WFRForm FORM;
	public Exception EXCEPTION;

	private Resources resources;

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	@Override
	public String toString() {
		return Functions.formatError(EXCEPTION, COMPONENT, FORM, resources);
	}
}
