/*
 * JAXB class for the answer of SefazService. Field access binds the three private fields as
 * attributes of its element, and only cliente has a setter.
 */
package net.alrito.api.sefaz;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

/** The answer of the SEFAZ stand-in, bound with JAXB. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Retorno {

	@XmlAttribute
	private String cliente;
	@XmlAttribute
	private String assinatura;
	/**
	 * Keeps the time zone offset as it was read.
	 */
	@XmlAttribute
	private XMLGregorianCalendar dhRecbto;

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public String getAssinatura() {
		return assinatura;
	}

	public XMLGregorianCalendar getDhRecbto() {
		return dhRecbto;
	}
}
