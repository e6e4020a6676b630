package wfr.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class JsonConverter {

	private Map<String, String> mappings;
	private String json;

	public Date getValueAsDate(String keyName) {
		return getValueAsDate(keyName, "");
	}
	
	public Collection<String> getValues() {
		return mappings.values();
	}

	/**
	 * Retorna o valor string como double, ou 0 se vazio ou inválido.
	 * 
	 * @param keyName
	 *            Nome da chave
	 * @return O valor convertido.
	 */
	public double getValueAsDouble(String keyName) {
		double result = 0;

		String value = getValue(keyName);

		if (value != null && value.trim().length() > 0) {
			try {
				result = Double.parseDouble(value);
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}

	/**
	 * Retorna a chave como data.
	 * 
	 * @param keyName
	 *            Nome da chave
	 * @param format
	 *            Formato da data
	 * @return Retorna a data de acordo com a chave.
	 */
	public Date getValueAsDate(String keyName, String format) {
		Date result = null;

		String value = getValue(keyName);

		if (value != null && value.trim().length() > 0) {
			result = Functions.toDate(value, format);
		}

		return result;
	}

	public int getValueAsInt(String string) {
		int result = 0;

		String value = getValue(string);

		if (value != null && value.trim().length() > 0) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}

	public Set<String> getKeys() {
		return mappings.keySet();
	}

	@Override
	public String toString() {
		return json;
	}

	public JsonConverter(String json) {
		this.json = json;
		this.mappings = Functions.fromJson(json);
	}

	public JsonConverter(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public String getValue(String keyName) {
		return mappings.get(keyName);
	}

	public boolean getValueAsBoolean(String keyName) {
		return Boolean.parseBoolean(getValue(keyName));
	}

	public long getValueAsLong(String keyName) {
		long result = 0;

		String value = getValue(keyName);

		if (value != null && value.trim().length() > 0) {
			try {
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}

	public Map<String, String> getMappings() {
		return mappings;
	}
}
