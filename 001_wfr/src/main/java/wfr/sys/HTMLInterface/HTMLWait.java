/*
 * Renders a wait component. designJsObject builds one output line from the component, system and
 * form codes, the position and size, and either the shown value or the description. It prints that
 * line, then calls initializeComponent, which writes one more line holding the component code.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.Decoder;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLWait extends HTMLElement {

	private static final long serialVersionUID = 1L;

	/** 
	 * @see wfr.sys.HTMLInterface.HTMLElement#designJsObject()
	 */
	@Override
	public void designJsObject() throws Exception {
		StringBuilder str = new StringBuilder();
		str.append(Decoder.decode("")).append(com.getCode()).append(Decoder.decode("")).append(getClass().getSimpleName()).append(Decoder.decode(""));
		str.append(com.getForm().getSystem().getCode()).append(Decoder.decode(""));
		str.append(com.getForm().getCode()).append(Decoder.decode(""));
		str.append(com.getCode()).append(Decoder.decode(""));
		str.append(getX()).append(Decoder.decode(""));
		str.append(getY()).append(Decoder.decode(""));
		str.append(getWidth()).append(Decoder.decode(""));
		str.append(getHeight()).append(Decoder.decode(""));
		// Data-aware components show the JavaScript form of their value; all others show their
		// description.
		if (com.isDBAware()) {
			str.append(getJsShowValue()).append(Decoder.decode(""));
		} else {
			str.append(getDescription()).append(Decoder.decode(""));
		}
		str.append(Decoder.decode(""));
		out.println(str);
		initializeComponent(out);
	}
	
	/**
	 * Realiza a inicializacao do componente
	 * @param out
	 */
	public void initializeComponent(PrintWriter out){
		out.println(Decoder.decode("") + com.getCode() + Decoder.decode(""));
	}

	public HTMLWait(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rsData, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, com, rsData, out);
		// Runs after the base constructor, so it overrides whatever value the base set for
		// tabable.
		tabable = false;
	}
	
	@Override
	public int getWidth() {
		return com.getWidth();
	}
}
