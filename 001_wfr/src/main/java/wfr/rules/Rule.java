/*
 * Serializable holder for a stored rule's data, covering identifiers, timestamps, script and
 * compiled text, parameters, a parsed XML root and debug and profile flags. Access is only through
 * plain getters and setters with no validation or logic.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.Date;

import org.jdom.Element;

public class Rule implements Serializable{

	/**
	 * Classe que representa uma regra de negócio
	 */
	private static final long serialVersionUID = -3137973156616407986L;
	
	/**
	 * Boxed type, so it stays null until setCodigo is called, unlike the primitive flags below.
	 */
	private Long codigo;
	private Date hora;
	private String path;
	private Element root;
	private String script;
	private String params;
	private String hash;
	private String nome;
	private String variaveis;
	private String function;
	private Date data;
	private String rInterface;
	private String descricao;
	private String compilada;
	private String nomeOriginal;
	private Integer destino;
	/**
	 * Primitive flags default to false until set.
	 */
	private boolean profileMode;
	private boolean debugMode;
	private String paramsOut;
	/**
	 * Initialised to false, so getCompressedError returns false instead of null by default, though
	 * setCompressedError accepts null.
	 */
	private Boolean compressedError = false;

	public Element getRoot() {
		return root;
	}

	public void setNomeOriginal(String nomeOriginal) {
		this.nomeOriginal = nomeOriginal;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getHash() {
		return hash;
	}

	public String getNomeOriginal() {
		return nomeOriginal;
	}

	public void setDestino(Integer destino) {
		this.destino = destino;
	}

	public Integer getDestino() {
		return destino;
	}

	public void setProfileMode(boolean profileMode) {
		this.profileMode = profileMode;
	}

	public String getVariaveis() {
		return variaveis;
	}

	public void setCompressedError(Boolean compressedError) {
		this.compressedError = compressedError;
	}

	public String getPath() {
		return path;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setCodigo(Long codigo) {
		this.codigo = codigo;
	}

	public void setRoot(Element root) {
		this.root = root;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getData() {
		return data;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setRInterface(String rInterface) {
		this.rInterface = rInterface;
	}

	public Boolean getCompressedError() {
		return compressedError;
	}

	public String getScript() {
		return script;
	}

	public void setHora(Date hora) {
		this.hora = hora;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCompilada(String compilada) {
		this.compilada = compilada;
	}

	public String getParamsOut() {
		return paramsOut;
	}

	public String getRInterface() {
		return rInterface;
	}

	public String getParams() {
		return params;
	}

	public Date getHora() {
		return hora;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isProfileMode() {
		return profileMode;
	}

	public String getNome() {
		return nome;
	}

	public void setVariaveis(String variaveis) {
		this.variaveis = variaveis;
	}

	public String getCompilada() {
		return compilada;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getFunction() {
		return function;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Long getCodigo() {
		return codigo;
	}

	public void setParamsOut(String paramsOut) {
		this.paramsOut = paramsOut;
	}
}
