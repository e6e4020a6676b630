/*
 * Keeps per-key content in a map whose entries are a Bytes wrapper held in memory, a String naming
 * a file under the configured files directory, or null. setBytes and setBytesFromResultSet choose
 * the form from a binary flag and write non-binary content to a newly generated file. getBytes and
 * getObject read either form back, updateResultSet copies an entry into a ResultSet column, and
 * rollBack drops an entry and can delete its file.
 */
package wfr.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class BinaryData implements Serializable {

	private static final long serialVersionUID = -2754695841279692639L;

	/**
	 * A String value is a file name relative to WFRConfig.filesDir(), or text stored exactly as
	 * given by setBytes.
	 */
	private HashMap<String, Object> bts;
	
	public BinaryData() {
		bts = new HashMap<String, Object>();
	}

	public void removeBytes(String f) {
		bts.remove(f);
	}

	/**
	 * A String entry is written as its text, so a stored file name goes to the column rather than
	 * the file's bytes.
	 */
	public void updateResultSet(String key, ResultSet result, String field)
			throws Exception {
		Object obj;
		if ((obj = getObject(key)) == null) {
			result.updateNull(field);
		} else if (obj instanceof byte[]) {
			result.updateBytes(field, (byte[]) obj);
		} else {
			result.updateString(field, obj.toString());
		}
	}

	public static String generateFullFile(byte[] bytes, String type)
			throws Exception {
		return WFRConfig.filesDir() + File.separator
				+ generateFile(bytes, type);
	}

	public boolean existsBytes(String key) {
		return bts.containsKey(key);
	}

	public void setBytes(String key, Object value, ResultSet result,
			String field) throws Exception {
		setBytes(key, value, WFRData.isBinary(result, field));
	}

	public Object getObject(String key) {
		Object obj;
		if ((obj = bts.get(key)) == null) {
			return null;
		} else if (obj instanceof Bytes) {
			return ((Bytes) obj).getBytes();
		} else {
			return obj;
		}
	}

	public void setBytes(String key, Object arqBytes, boolean binary)
			throws Exception {
		String type = "";
		// Strings are stored as given, whatever the binary flag, and getBytes and rollBack later
		// treat them as file names.
		if (arqBytes instanceof String) {
			bts.put(key, arqBytes);
		} else {
			byte[] b = null;
			if (arqBytes == null) {
				b = null;
			} else if (arqBytes instanceof byte[]) {
				b = (byte[]) arqBytes;
			} else if (arqBytes instanceof File) {

				// The extension is kept even when the file is missing; in that case b stays null.
				type = Functions.getFileExtension((File) arqBytes);
				if (((File) arqBytes).exists()) {
					InputStream fis = new FileInputStream((File) arqBytes);
					b = new byte[fis.available()];
					fis.read(b);
					fis.close();
				}
			}

			if (binary) {
				bts.put(key, new Bytes(b));
			} else {
				String arq = null;
				if (b != null) {
					arq = generateFile(b, type);
				}
				bts.put(key, arq);
			}
		}
	}

	public void rollBack(String key) throws Exception {
		rollBack(key, true);
	}

	public byte[] getBytes(String key) {
		Object obj;
		if ((obj = bts.get(key)) == null) {
			return null;
		} else if (obj instanceof Bytes) {
			return ((Bytes) obj).getBytes();
		} else {
			File arqD;
			// The name is resolved against the files directory; a missing file and a read error
			// both yield null.
			if (!(arqD = new File(WFRConfig.filesDir() + File.separator
					+ obj.toString())).exists()) {
				return null;
			}

			try {
				InputStream fis = new FileInputStream(arqD);
				byte[] dados = new byte[fis.available()];
				fis.read(dados);
				fis.close();

				return dados;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static String generateFile(byte[] arqD, String type)
			throws Exception {
		// Null content is written as an empty file.
		if (arqD == null) {
			arqD = new byte[]{};
		}

		// The name joins a RandomGUID string and the MD5 of the content, uppercased; a nonempty
		// type is appended after it.
		String arq = (new RandomGUID().toString() + a.a("")
				+ Functions.MD5AsString(arqD)).toUpperCase();
		if (type.length() > 0) {
			arq += a.a("") + type;
		}

		File arqS = new File(
				WFRConfig.filesDir() + File.separator + arq);

		Functions.saveBytesToFile(arqD, arqS);
		return arq;
	}

	public void setBytesFromResultSet(String key, ResultSet result, String field)
			throws Exception {
		if (WFRData.isBinary(result, field)) {
			setBytes(key, result.getBytes(field), true);
		} else {
			setBytes(key, result.getString(field), false);
		}
	}

	public void rollBack(String key, boolean deleteFile) throws Exception {

		Object obj = getObject(key);

		// Only String entries name files; Bytes entries are just removed from the map.
		if (deleteFile && obj instanceof String) {
			File arquivo = new File(
					WFRConfig.filesDir() + File.separator + obj.toString());
			arquivo.delete();
		}
		removeBytes(key);
	}
}
