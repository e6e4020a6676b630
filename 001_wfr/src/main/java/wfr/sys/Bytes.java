/*
 * Serializable wrapper that holds a byte array by reference: the array returned is the same array
 * that was given, not a copy.
 */
package wfr.sys;

import java.io.Serializable;

/**
 * Conteúdo binário guardado em BinaryData.
 */
public class Bytes implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] bytes;

	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
