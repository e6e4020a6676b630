/*
 * Serializable holder for a shortcut's id, code, type, description, image, position, link and
 * manager flag. equals compares ids only. getLinkByForm and getLinkByReport build a call string
 * from the type's function, the selected value and the shortcut's code, followed by the form's
 * width, height and description or by the report's name.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

public class WFRShortcut implements Serializable {
	
	private static final long serialVersionUID = -6789859688458871934L;
	
	private String id;
	private String code;
	private WFRShortcutType type;
	private String description;
	private String imageSource;
	private String positionLeft;
	private String positionTop;
	private String link;
	/**
	 * New shortcuts are marked for managers unless this is set to false.
	 */
	private boolean forManager = true;
	
	/**
	 * Code and type are left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(getId());
		sb.append(a.a("")).append(getDescription());
		sb.append(a.a("")).append(getImageSource());
		sb.append(a.a("")).append(getLink());
		sb.append(a.a("")).append(getPositionLeft());
		sb.append(a.a("")).append(getPositionTop());
		sb.append(a.a("")).append(isForManager());
		return sb.toString();
	}

	/**
	 * Distinct objects are equal only when both ids are non-null, non-empty and equal. Two
	 * shortcuts with empty or null ids are never equal unless they are the same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equals;
		equals = false;
		if (this == obj) {
			equals = true;
		} else if (obj instanceof WFRShortcut) {
			WFRShortcut complement = (WFRShortcut) obj;
			if( (this.getId()!=null) && (!this.getId().equals(""))
			    &&
			    (complement.getId()!=null) && (!complement.getId().equals("")) ) {
				equals = this.getId().equals(complement.getId());
			}
		}
		return equals;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public WFRShortcutType getType() {
		return type;
	}

	public void setType(WFRShortcutType type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public String getPositionLeft() {
		return positionLeft;
	}

	public void setPositionLeft(String positionLeft) {
		this.positionLeft = positionLeft;
	}

	public String getPositionTop() {
		return positionTop;
	}

	public void setPositionTop(String positionTop) {
		this.positionTop = positionTop;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
			
	public boolean isForManager() {
		return forManager;
	}

	public void setForManager(boolean forManager) {
		this.forManager = forManager;
	}	

	/**
	 * The type must be set, since getType().getFunction() is dereferenced. The form values are
	 * joined in the order width, height, description.
	 */
	public String getLinkByForm(String selecionado, WFRForm form) throws Exception {
		String retorno = getType().getFunction() + a.a("") + selecionado
				+ a.a("") + this.getCode() + a.a("") + form.getWidth() + a.a("")
				+ form.getHeight() + a.a("") + form.getDescription() + a.a("");
		return retorno;
	}


	/**
	 * Same prefix as getLinkByForm, but ends with the report's name instead of form dimensions.
	 */
	public String getLinkByReport(String selecionado, WFRReport relatorio)
			throws Exception {
		String retorno = getType().getFunction() + a.a("") + selecionado
				+ a.a("") + this.getCode() + a.a("") + relatorio.getName()
				+ a.a("");
		return retorno;
	}

}
