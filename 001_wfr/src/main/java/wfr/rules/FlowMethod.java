/*
 * Serializable data holder for one flow method's definition, with plain getters and setters and no
 * validation. It carries identifiers, its source for each target (Java, database, .NET and
 * JavaScript), a category, descriptive text, a parameter list and a variant-return value.
 * DotNetFlowMethodsManager reads isDotNetFunction, getDotNetSource and getDescription to generate
 * and hash the .NET functions file.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.List;

/**
 * Classe responsavel por possuir as informacoes de um methodo
 */
public class FlowMethod implements Serializable {
	private static final long serialVersionUID = 2956791296062691057L;
	
	private Long code;
	/**
	 * dotNetSource is included in the .NET file only when dotNetFunction is true and the trimmed
	 * text is non-empty, yet it counts toward the .NET hash whenever the flag is set.
	 */
	private String name , javaSource , bdSource , callName, dotNetSource;
	private Integer type;
	private FlowMethodCategory category;
	private String description, compatibility , summary;
	/**
	 * The list reference is stored and returned as given, so changes made by the caller are
	 * visible through getParams.
	 */
	private List<String> params;
	/**
	 * Defaults to false, so a method is left out of .NET generation until this flag is set.
	 */
	private boolean dotNetFunction;
	private String javascriptSource;
	private String variantReturn;
	
	public void setJavascriptSource(String javascriptSource) {
		this.javascriptSource = javascriptSource;
	}
	public Integer getType() {
		return type;
	}
	public void setBdSource(String bdSource) {
		this.bdSource = bdSource;
	}
	public String getCallName() {
		return callName;
	}
	public boolean isDotNetFunction() {
		return dotNetFunction;
	}
	public String getDotNetSource() {
		return dotNetSource;
	}
	public void setDotNetSource(String dotNetSource) {
		this.dotNetSource = dotNetSource;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public FlowMethodCategory getCategory() {
		return category;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getCompatibility() {
		return compatibility;
	}
	public String getJavascriptSource(){
		return javascriptSource;
	}
	public void setVariantReturn(String vReturn){
		this.variantReturn = vReturn;
	}
	public String getVariantReturn(){
		return this.variantReturn;
	}
	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}
	public void setCallName(String callName) {
		this.callName = callName;
	}
	public String getSummary() {
		return summary;
	}
	public void setCategory(FlowMethodCategory category) {
		this.category = category;
	}
	public String getJavaSource() {
		return javaSource;
	}
	public String getDescription() {
		return description;
	}
	public void setParams(List<String> params) {
		this.params = params;
	}
	public Long getCode() {
		return code;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setCode(Long code) {
		this.code = code;
	}
	public List<String> getParams() {
		return params;
	}
	public String getBdSource() {
		return bdSource;
	}
	public void setDotNetFunction(boolean dotNetFunction) {
		this.dotNetFunction = dotNetFunction;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setJavaSource(String javaSource) {
		this.javaSource = javaSource;
	}
}
