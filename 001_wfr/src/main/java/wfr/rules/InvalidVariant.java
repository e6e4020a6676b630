/*
 * Single shared Variant marking an invalid value; the private constructor leaves getInstance as
 * the only source.
 */
package wfr.rules;

import unnamed.a;

/**
 * Variant unica que representa um valor invalido
 */
public class InvalidVariant extends Variant {

	private static final InvalidVariant instance = new InvalidVariant();
	
	public static InvalidVariant getInstance(){
		return instance;
	}
	
	private InvalidVariant() {}
	
	@Override
	public String toString(){
		// The text is a fixed prefix followed by the simple class name.
		return a.a("") + InvalidVariant.class.getSimpleName();
	}
}
