// Stand-in for com.borland.dx.text.VariantFormatStr (not served by Maven Central): formats a Variant with a
// mask and parses text back, through java.text. Dates take a SimpleDateFormat pattern; numbers a
// DecimalFormat pattern; a mask with a '\' (WFRDataType.isNumberMask), or a value that is no number, an edit
// mask: each of "09#LlAaCc" takes one character of the value, '\' makes the next character literal, any
// other character is a literal, and a ';' ends the mask.
package com.borland.dx.text;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.borland.dx.dataset.Variant;

public class VariantFormatStr {
	private static final String PLACES = "09#LlAaCc";

	private final String mask;
	private final int type;
	private final Locale locale;

	public VariantFormatStr(String mask, int type, Locale locale) {
		this.mask = mask;
		this.type = type;
		this.locale = locale;
	}

	private boolean isDate() {
		return type == Variant.DATE || type == Variant.TIME || type == Variant.TIMESTAMP;
	}

	private boolean isNumber() {
		return type >= Variant.BYTE && type <= Variant.BIGDECIMAL && mask.indexOf('\\') == -1;
	}

	private DecimalFormat numberFormat() {
		return new DecimalFormat(mask, DecimalFormatSymbols.getInstance(locale));
	}

	public String format(Variant variant) {
		Object value = variant.getAsObject();
		if (value == null)
			return "";
		if (isDate())
			return new SimpleDateFormat(mask, locale).format(value);
		if (isNumber())
			return numberFormat().format(value instanceof Number ? value : new BigDecimal(value.toString().trim()));
		String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		StringBuilder result = new StringBuilder();
		int next = 0;
		for (int i = 0; i < mask.length() && mask.charAt(i) != ';'; i++) {
			char c = mask.charAt(i);
			if (c == '\\' && i + 1 < mask.length())
				result.append(mask.charAt(++i));
			else if (PLACES.indexOf(c) == -1)
				result.append(c);
			else if (next < text.length())
				result.append(text.charAt(next++));
			else
				break;
		}
		return result.toString();
	}

	public Variant parse(String text) throws ParseException {
		Variant result = new Variant();
		if (isDate()) {
			long time = new SimpleDateFormat(mask, locale).parse(text).getTime();
			if (type == Variant.TIME)
				result.setTime(new Time(time));
			else if (type == Variant.TIMESTAMP)
				result.setTimestamp(new Timestamp(time));
			else
				result.setDate(time);
		} else if (isNumber()) {
			DecimalFormat format = numberFormat();
			format.setParseBigDecimal(true);
			BigDecimal number = (BigDecimal) format.parse(text.trim());
			if (type == Variant.LONG)
				result.setLong(number.longValue());
			else if (type == Variant.DOUBLE || type == Variant.FLOAT)
				result.setDouble(number.doubleValue());
			else if (type == Variant.BIGDECIMAL)
				result.setBigDecimal(number);
			else
				result.setInt(number.intValue());
		} else {
			// keep the characters at the mask's places, skipping its literals where the text holds them
			StringBuilder value = new StringBuilder();
			int next = 0;
			for (int i = 0; i < mask.length() && mask.charAt(i) != ';' && next < text.length(); i++) {
				char c = mask.charAt(i);
				if (c == '\\' && i + 1 < mask.length())
					c = mask.charAt(++i);
				else if (PLACES.indexOf(c) != -1) {
					value.append(text.charAt(next++));
					continue;
				}
				if (text.charAt(next) == c)
					next++;
			}
			result.setString(value.toString());
		}
		return result;
	}
}
