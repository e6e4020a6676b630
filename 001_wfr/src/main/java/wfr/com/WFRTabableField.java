/*
 * A value object identified only by its code: equals and hashCode both rely on it.
 */
package wfr.com;

import java.io.Serializable;

/**
 * A component left out of the tab order of a form, known by its code.
 */
public class WFRTabableField implements Serializable {

	private String codigo;

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when both codes are non-null and identical text, so "12" equals "12" but not
		// " 12".
		return obj instanceof WFRTabableField && codigo != null && codigo.equals(((WFRTabableField) obj).codigo);
	}

	@Override
	public int hashCode() {
		// A null code hashes to 0.
		return codigo == null ? 0 : codigo.hashCode();
	}
}
