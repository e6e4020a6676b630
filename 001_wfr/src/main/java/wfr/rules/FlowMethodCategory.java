/*
 * Serializable category of flow methods; the parent link chains categories into a hierarchy, and
 * getParent returns null until a parent is set.
 */
package wfr.rules;

import java.io.Serializable;

public class FlowMethodCategory implements Serializable {
	private static final long serialVersionUID = -2692991514629464699L;
	private Long code;
	private String description;
	private FlowMethodCategory parent;
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public FlowMethodCategory getParent() {
		return parent;
	}
	
	public void setParent(FlowMethodCategory parent) {
		this.parent = parent;
	}
	
	public void setCode(Long code) {
		this.code = code;
	}
	
	public Long getCode() {
		return code;
	}
}
