/*
 * Serializable holder of the WFRSystem given to its constructor; it defines no other behaviour.
 */
package wfr.sys.HTMLInterface;

import java.io.Serializable;

import wfr.com.WFRSystem;

/**
 * Envio de arquivos do sistema.
 */
public class HTMLUpload implements Serializable {

	private static final long serialVersionUID = 1L;

	private WFRSystem sys;

	public HTMLUpload(WFRSystem sys) {
		this.sys = sys;
	}
}
