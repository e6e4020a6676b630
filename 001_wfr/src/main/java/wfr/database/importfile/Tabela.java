/*
 * Named table of imported lines, kept in insertion order in a list that getLinhas hands out
 * directly, so callers share it.
 */
package wfr.database.importfile;

import java.util.ArrayList;

public class Tabela {
	String name;
	ArrayList linhas = new ArrayList();

	public ArrayList getLinhas() {
		return this.linhas;
	}

	public void addLinha(Linha linha) {
		this.linhas.add(linha);
	}

	public Tabela(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
