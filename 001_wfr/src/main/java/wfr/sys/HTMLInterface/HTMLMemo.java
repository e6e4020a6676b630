/*
 * Extends the base element's JavaScript object line for a memo field with extra statements: the
 * maximum length, the placeholder, line wrapping and the rich-text mode. Each statement is written
 * only when its property is set.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLMemo extends HTMLElement {

	private static final long serialVersionUID = -8580739982870645581L;

	public HTMLMemo(HTMLInterface htmli, WFRData data, WFRSystem sys,	WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
	
	@Override
	public void designJsObject() throws Exception {
		// Writes the base object line first, so each statement below comes after it in the output.
		super.designJsObject();
		
		String mms = com_2.getProperty(ComponentProperty.TAMANHO_MAXIMO);
		boolean maxSizeSet = false;
		if (mms != null && mms.trim().length() > 0 ) {
			// A non-numeric value throws here. Zero or a negative value leaves maxSizeSet false,
			// so the data-field size is used instead.
			int ms = Integer.parseInt(mms.trim());
			if (ms > 0) {
				maxSizeSet = true;
				out.println(a.a("") + com_2.getCode() + a.a("") + ms + a.a(""));
			}
		}
		
		// sem tamanho máximo explícito, usa o tamanho do campo de dados
		if (!maxSizeSet && com_2.isDBAware() && !com_2.isMultipleField()) {
			if (com_2.getDataFields() != null && com_2.getDataFields()[0] != null) {
				if (com_2.getDataFields()[0].getDataType().getSize() > 0) {
					// For example, a blank maximum on a single-field, database-bound memo whose
					// field type has size 200 emits 200.
					out.println(a.a("") + com_2.getCode() + a.a("") + com_2.getDataFields()[0].getDataType().getSize() + a.a(""));				
				}
			}			
		}
		// envia o placeholder do componente, se houver
		String placehoder = com_2.getPlaceholder().trim();
		if (placehoder.length() > 0) {
			out.println(a.a("") + com_2.getCode() + a.a("") + placehoder + a.a(""));	
		}
		// Ajuste pra mandar a propriedade de quebra de linha automática
		if(com_2.getProperty(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA).trim().length() > 0){
			// The value is sent as a boolean, and only when the property text is not blank.
			out.println(a.a("") + com_2.getCode() + a.a("") + com_2.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA) + a.a(""));
		}
		
		String tr = com_2.getProperty(ComponentProperty.TEXTO_RICO);
		if (tr != null && tr.trim().length() > 0 ) {
			int _tr = Integer.parseInt(tr.trim());
			// Only the modes 1 and 2 are emitted; any other number sends nothing.
			if (_tr == 1 || _tr == 2) {
				out.println(a.a("") + com_2.getCode() + a.a("") + _tr + a.a(""));			
				return;
			}
		}
	}
}
