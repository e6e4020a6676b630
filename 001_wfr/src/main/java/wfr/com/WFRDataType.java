/*
 * Describes one column's data type and converts values between user-entered text, typed Java
 * objects and JDBC result-set columns. setSQLType, the sqlType constructor or setFormatMask fill
 * the shared state: sqlType, scale (dSize), precision (iSize), display size, presentationMask,
 * webMask, variant type and mask kind. Until one of them runs, sqlType stays Types.OTHER. The
 * predicates isDate, isTime, isTimestamp, isInteger and isDouble read that state, and every
 * conversion branches on them. getObject, getUpdateObjectValue and getUpdateValue turn strings
 * into objects or SQL literal text, getMasked formats objects for display through
 * VariantFormatStr, and updateResultSet and updateObjectResultSet write into an updatable
 * ResultSet. Locale, separators and date patterns come from the system's resources.
 */
package wfr.com;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleTypes;
import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDataType implements Cloneable, Serializable 
{
	/**
	 * setRegularExpression matches this against a mask and keeps capture group 1 of the first
	 * match.
	 */
	public static final Pattern REGULAR_EXPRESSION_PATTERN=Pattern.compile(a.a(""));
	/**
	 * Set by the constructors; the sqlType constructor always uses 99999.
	 */
	private int code;
	
	/**
	 * maskType takes one of the three MASK_* values: MASK_STRING is 0, MASK_NUMBER is 1 and
	 * MASK_DATE is 2.
	 */
	public static final int MASK_NUMBER = 1;
	/**
	 * Becomes true only for DATE columns, either in the sqlType constructor or in setSQLType, and
	 * nothing resets it to false.
	 */
	private boolean dateMask;
	/**
	 * Placeholder characters for string masks; maskFixedSize and extractStringMask count or keep
	 * one of them only when a backslash escapes it.
	 */
	final String STRING_MASK_CHARS = "";
	private String regularExpression = "";
	
	/**
	 * When true, timestamp parsing and display use time pattern 14 instead of the default 13.
	 */
	private boolean fullTimestampFormat;
	/**
	 * Column precision from the metadata; it sets the CHAR padding width and feeds numeric
	 * classification through Functions.
	 */
	private int iSize;
	/**
	 * Display size; setSQLType overrides it to -1 for number masks and to the web mask length for
	 * date and time columns.
	 */
	private int size;
	
	private int maskType;
	
	/**
	 * completeMilliseconds uses the length of group 1 of the first match.
	 */
	private static final Pattern MILLISECONDS_PATTERN=Pattern.compile(a.a(""));
	
	final String NUMBER_MASK_CHARS = "";
	private WFRSystem sys;
	/**
	 * Set only through adjustOracleTimestamp, so the Oracle time-zone timestamp types are stored
	 * as Types.TIMESTAMP.
	 */
	private int sqlType = Types.OTHER;
	private String type = "";
	public static final int MASK_DATE   = 2;
	/**
	 * Variant type given to VariantFormatStr in getMasked and extractMask; it is also checked by
	 * the private isDouble/isInteger overloads in extractNumberMask.
	 */
	private int varType = Variant.STRING; 
	/**
	 * Scale from the metadata; setSQLType sets it to 9 for double columns without a positive
	 * scale, and a number mask's decimal count replaces it.
	 */
	private int dSize;
	public static final int MASK_STRING = 0;

    private static final long serialVersionUID = 8082268599768005793L;
    private static Logger logger = Logger.getLogger(WFRDataType.class);
    
	/**
	 * Display mask; webMask is derived from it by setSQLType for the client side.
	 */
	private String presentationMask = "";
    private String webMask          = "";
	public String getType()
	{
		return type;
	}
	/**
	 * Builds a type with code 0 and no masks; its sqlType stays Types.OTHER until setSQLType runs.
	 */
	public static WFRDataType getDataType(String type, WFRSystem sys)
	{
		return new WFRDataType(0, type, "", "", sys);
	}
	public Object getMaskedObject(String value) throws Exception
	{
		return getMaskedObject(value, false);
	}
	/**
	 * Pads the millisecond part first, then parses with date-time pattern 14; a null or empty
	 * value returns null.
	 */
	private Timestamp getFullTimestamp(String value)
	{
		Timestamp result = null;
		value=completeMilliseconds(value);
		if( value != null && value.length() > 0 )
			result = new Timestamp(Functions.toDate(value, getDateTimePattern(14)).getTime());
		return result;
	}
	public int getCode()
	{
		return code;
	}
	
	/**
	 * Tests a Variant type code, not sqlType: BIGDECIMAL, INT, BYTE, SHORT and LONG count as
	 * integral here.
	 */
	private boolean isInteger(int varType)
	{
		boolean result = true;
		switch (varType)
		{
			case Variant.BIGDECIMAL:
				break;
			case Variant.INT:
				break;
			case Variant.BYTE:
				break;
			case Variant.SHORT:
				break;
			case Variant.LONG:
				break;
			default:
				result = false;
		}
		return result;
	}
	public void setType(String type)
	{
		this.type = type;
	}              
	public char getDecimalSeparator()
	{
		return sys.getResources().getDecimalSymbols().getDecimalSeparator();
	}
	/**
	 * Blank input gives null. Date and time columns are tested before numbers, and double before
	 * integer, so the first predicate that holds chooses the Java type.
	 */
	private Object getObject(String value, boolean shouldFillBlanks) throws Exception
	{
		Object result = null;
		if( value != null && value.trim().length() > 0 )
			if ( isDate() || (isTime() && sqlType != Types.VARCHAR && sqlType != Types.CHAR) ) 
			{
				// The pattern follows the input length: more than 18 chars uses pattern 13, more
				// than 15 uses 12, more than 12 uses 11, and more than 9 uses the date pattern
				// alone. A 16-char value therefore parses with pattern 12, and 9 chars or fewer
				// keep pattern 13.
				String pattern = getDateTimePattern();
				if( isTimestamp() && isFullTimestampFormat() )
					pattern = getDateTimePattern(14);
				else
					if( value.length() > 18 )
						pattern = getDateTimePattern();
					else if( value.length() > 15 )
						pattern = getDateTimePattern(12);
					else if( value.length() > 12 )
						pattern = getDateTimePattern(11);
					else if( value.length() > 9 )
						pattern = getDatePattern();
				// The parsed java.util.Date is wrapped in the SQL class that matches the column,
				// checking time before timestamp.
				if( isTime() )
					result = new Time(Functions.toDate(value, pattern).getTime());
				else if( isTimestamp() )
					result = new Timestamp(Functions.toDate(value, pattern).getTime());
				else
					result = new Date(Functions.toDate(value, pattern).getTime());
			}
			else if( isDouble() )
			{
				// toNumber keeps only digits, '.', 'E' and '-', so grouping characters and
				// currency text are dropped before BigDecimal parses the rest.
				result = toNumber(value);
			}
			else if( isInteger() )
				result = toNumber(value).longValue();
			else if( isBoolean() )
				result = Functions.stringToBoolean(value);
			else
				if( shouldFillBlanks && sqlType == Types.CHAR )
				{
					// Pads CHAR values to the precision; with iSize 10 and "abc", missing is 7. A
					// longer value makes missing negative, and repeat then adds nothing.
					int missing = iSize - value.length();
					result = value + repeat(a.a(""), missing);
				}
				else
					result = value;
		return result;
	}
	public Locale getLocale()
	{
		return sys.getResources().getLocale();
	}
	public boolean isBoolean()
	{
		return isSQLBoolean(sqlType);
	}
	/**
	 * An explicit mask wins, and a blank value falls back to the no-argument version. Otherwise
	 * the value's length chooses the pattern: times longer than 5 chars use pattern 13, shorter
	 * ones pattern 12. Timestamps use the same thresholds as getObject.
	 */
	public String getPresentationMask(String value)
	{
		String result = null;
		if( presentationMask != null && presentationMask.trim().length() > 0 )
			result = presentationMask;
		else if( value == null || value.trim().length() == 0 )
			result = getPresentationMask();
		else if( isTime() )
			if( value.length() > 5 )
				result = getTimePattern();
			else
				result = getTimePattern(12);
		else if( isTimestamp() )
			if( isFullTimestampFormat() )
				result = getDateTimePattern(14);
			else if( value.length() > 18 )
				result = getDateTimePattern();
			else if( value.length() > 15 )
				result = getDateTimePattern(12);
			else if( value.length() > 12 )
				result = getDateTimePattern(11);
			else if( value.length() > 9 )
				result = getDatePattern();
			else
				result = getDateTimePattern();
		else if( isDate() )
			return getDatePattern();
		else
			result = "";
		return result;
	}
	/**
	 * presentationMask takes priority; the database mask is used only when that is blank, the
	 * database mask is non-blank and it does not match a fixed regex. sqlType is not set here.
	 */
	public WFRDataType(int code, String type, String presentationMaskDB, String presentationMask, WFRSystem sys)
	{
		this.sys = sys;
		this.code = code;
		this.type = type;
		this.presentationMask = presentationMask;
		if( presentationMaskDB == null )
			presentationMaskDB = "";
		if( (this.presentationMask == null || this.presentationMask.trim().length() == 0) && 
		    presentationMaskDB.trim().length() != 0 &&
		    !presentationMaskDB.matches(a.a("")) )
			this.presentationMask = presentationMaskDB;
	}
	/**
	 * Reads JDBC column i, which is 1-based. A failing getPrecision is only logged and leaves
	 * iSize unchanged, then the five-argument overload derives everything else.
	 */
	public void setSQLType(int i, ResultSet rs, WFRSystem sys) throws Exception
	{
		sqlType = rs.getMetaData().getColumnType(i);
		dSize = rs.getMetaData().getScale(i);
		try
		{
			iSize = rs.getMetaData().getPrecision(i);
		}
		catch( Exception e )
		{
			logger.error(e);
		}
		size = rs.getMetaData().getColumnDisplaySize(i);
		setSQLType(sqlType, dSize, iSize, size, sys);
	}
	/**
	 * Fallback order: explicit mask, time pattern 13, timestamp pattern 14 or 13, date pattern,
	 * and finally an empty string for other types.
	 */
	public String getPresentationMask()
	{
		String result = null;
		if( presentationMask != null && presentationMask.trim().length() > 0 )
			result = presentationMask;
		else if( isTime() )
			result = getTimePattern();
		else if( isTimestamp() )
			if( isFullTimestampFormat() )
				result = getDateTimePattern(14);
			else
				return getDateTimePattern();
		else if( isDate() )
			return getDatePattern();
		else
			result = "";
		return result;
	}
	
	
	/**
	 * The mask is resolved in order: the argument, then getPresentationMask(), then a per-type
	 * default. blankMask records that the per-type default was used, and this keeps dates from
	 * being re-derived later.
	 */
	public String getMasked(Object value, String presentationMask)
	{
		String result = null;
		boolean blankMask = false;
		if( value != null )
		{
			String mask = presentationMask;
			// No mask given: use the default one
			if( mask == null || mask.length() == 0 )
			{
				String defaultMask = getPresentationMask();
				if( defaultMask.length() > 0 )
					mask = defaultMask;
				else
				{
					// No default mask either: pick one by data type
					blankMask = true;
					if( isDouble() )
						mask = a.a("");
					else if( isInteger() )
						mask = "";
					else if( isTime() )
						mask = getTimePattern();
					else if( isTimestamp() )
						if( isFullTimestampFormat() )
							mask = getDateTimePattern(14);
						else
							mask = getDateTimePattern();
					else if( isDate() )
						mask = getDatePattern();
					else
						mask = "";
				}
			}
			// Numeric masks have '%' turned into a space and trimmed before any comparison.
			if( isNumeric() )
				mask = mask.replace('%', ' ').trim();
			// Two exact mask values only change case; they are checked before any formatting.
			if( mask != null && mask.equals(a.a("")) )
				result = value.toString().toUpperCase();
			else if( mask != null && mask.equals(a.a("")) )
				result = value.toString().toLowerCase();
			else if( mask != null && mask.indexOf(a.a("")) != -1 )
			{
				// fone is the value with all matches of a regex removed; it is rebuilt from pieces
				// with fixed text between them. Ten characters whose first three are not found in
				// complFone split at offsets 2 and 6, for example 0-2, 2-6 and 6-10; when they are
				// found, the split is at 2 and 7.
				String fone = value.toString().replaceAll(a.a(""),"");
				String complFone = a.a("");
				if( fone.length() > 0 )
				{
					result = a.a("") + fone;
					if( fone.length() > 1 )
					{
						result = a.a("") + fone.substring(0, 2) + a.a("") + fone.substring(2, fone.length());
						if( fone.length() > 6 && complFone.indexOf(fone.substring(0, 3)) != -1 )
							result = a.a("") + fone.substring(0, 2) + a.a("") + fone.substring(2, 7) + a.a("") + fone.substring(7, fone.length());
						else if( fone.length() > 6 )
							result = a.a("") + fone.substring(0, 2) + a.a("") + fone.substring(2, 6) + a.a("") + fone.substring(6, fone.length());
					}
				}
			}
			else if( mask != null && !mask.equals("") )
			{
				// A local copy, so switching to STRING for String time values affects only this
				// call.
				int varType = this.varType;
				// Time masks that match none of three regexes are stripped first. A String value
				// is then formatted as text; other values get a time pattern chosen by the
				// stripped mask's length: more than 7 gives 13, more than 4 gives 12, more than 2
				// gives 11, and anything else 13.
				if( isTime() && !mask.matches(a.a("")) && !mask.matches(a.a("")) && !mask.matches(a.a("")))
				{
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""),"");
					if( value instanceof String )
						varType = Variant.STRING;
					else
						if( mask.length() > 7 )
							mask = getTimePattern();
						else if( mask.length() > 4 )
							mask = getTimePattern(12);
						else if( mask.length() > 2 )
							mask = getTimePattern(11);
						else
							mask = getTimePattern();
				}
				else if( isDate() && !blankMask )
				{
					// After stripping, the mask's length picks the pattern: a full-format
					// timestamp uses 14, more than 18 uses 13, more than 15 uses 12, more than 12
					// uses 10, and shorter masks use the date pattern. getTimePattern maps 10 and
					// 11 to the same pattern.
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""),"");
					if( isTimestamp() && isFullTimestampFormat() )
						mask = getDateTimePattern(14);
					else if( mask.length() > 18 )
						mask = getDateTimePattern();
					else if( mask.length() > 15 )
						mask = getDateTimePattern(12);
					else if( mask.length() > 12 )
						mask = getDateTimePattern(10);
					else
						mask = getDatePattern();
					// A String has to become a date first, because VariantFormatStr is given a
					// date variant type here.
					if( value instanceof String )
						value = Functions.toDate((String)value,sys.getResources());
				}
				else
				{
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
				}
				// getVariant can throw SQLException while converting an Oracle TIMESTAMP; the
				// error is logged and the result becomes empty.
				VariantFormatStr mv = new VariantFormatStr(mask, varType, getLocale());
				try
				{
					result = mv.format(getVariant(value));
				} catch (SQLException e)
				{
					logger.error(e);
					result = "";
				}
			}
			else
				result = value.toString();
		}
		// Null results become empty strings. For date columns, unless an advanced system property
		// is true, three regex matches are removed from the trimmed text.
		if (result==null)
			result="";
		if( isDate() )
		{
			boolean showTime = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
			if( !showTime )
				result = result.trim().replaceFirst(a.a(""), "").replaceFirst(a.a(""), "").replaceFirst(a.a(""), "");
		}
		return result;
	}
	/**
	 * Each replacement works on the previous step's output, so reordering the chain changes the
	 * result.
	 */
	public static String convertStringMask(String mask)
	{
		mask = mask.replaceAll(a.a(""), a.a(""));
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", a.a(""));
		mask = mask.replaceAll(a.a(""), a.a(""));
		mask = mask.replaceAll(a.a(""), a.a(""));
		mask = mask.trim();
		return mask;
	}
	public boolean isChar()
	{
		return Functions.isSQLChar(sqlType);
	}
	public String getTimePattern()
	{
		return getTimePattern(13);
	}
	public boolean isTime()
	{
		// A type-name prefix also makes a column count as time, so a TIMESTAMP column can be both;
		// several callers therefore also check sqlType == Types.TIMESTAMP.
		return sqlType == Types.TIME || type.startsWith("");
	}
	public boolean isTimestamp()
	{
		return isSQLTimestamp(sqlType);
	}
	
	private boolean isSQLDate(int sqlType)
	{
		// Columns whose type name starts with a prefix are excluded from date handling even when
		// the SQL type is a date type.
		return Functions.isSQLDate(sqlType) && !type.startsWith("");
	}
	/**
	 * Passes true for shouldFillBlanks, which in the four-argument overload turns on quoting of
	 * non-numeric results.
	 */
	public String getUpdateValue(String value, boolean quote, String presentationMask)
	{
		return getUpdateValue(value, quote, presentationMask, true);
	}
	/**
	 * Counts the mask's literal characters once two regexes are removed: each character that is
	 * neither a placeholder nor a backslash, plus each placeholder escaped by a backslash. Three
	 * placeholders with two literals between them give 2.
	 */
	private int maskFixedSize(String presentationMask)
	{
		int result = 0;

		presentationMask = presentationMask.replaceAll(a.a(""), "");
		presentationMask = presentationMask.replaceAll(a.a(""), "");

		for( int i = 0; i < presentationMask.length(); i++ )
		{
			char c = presentationMask.charAt(i);
			if( STRING_MASK_CHARS.indexOf(c) != -1 )
			{
				if( i > 0 && presentationMask.charAt(i - 1) == '\\' )
					result += 1;
			}
			else if( c != '\\' )
				result += 1;
		}
		return result;
	}
	/**
	 * missing is 3 minus the length of the matched millisecond digits, and the loop appends once
	 * per missing digit; a value with no match comes back unchanged.
	 */
	private String completeMilliseconds(String value)
	{
		String result = "";
		if( value != null && value.length() != 0 )
		{
			result = value;
			Matcher matcher = MILLISECONDS_PATTERN.matcher(result);
			if( matcher.find() )
			{
				int missing = 3 - matcher.group(1).length();
				while( missing-- > 0 )
				{
					result += "";
				}
			}
		}
		return result;
	}
	public boolean isNumeric()
	{
		// True when either the integer or the double classification from Functions holds for the
		// current scale and precision.
		return isSQLInteger(sqlType) || isSQLDouble(sqlType);
	}
	public String getRegularExpression()
	{
		return regularExpression;
	}
	/**
	 * Timestamp and Time are tested before java.util.Date because both are its subclasses. Going
	 * through Float.toString for one driver keeps the float's short decimal form: 0.1f becomes 0.1
	 * rather than 0.10000000149011612.
	 */
	private Variant getVariant(Object value) throws SQLException
	{
		Variant result = new Variant();
		if( value instanceof Timestamp )
			result.setTimestamp(Timestamp.class.cast(value));
		else if( value instanceof TIMESTAMP )
			result.setTimestamp(TIMESTAMP.class.cast(value).timestampValue());
		else if( value instanceof Time )
			result.setTime(Time.class.cast(value));
		else if( value instanceof java.util.Date )
			result.setDate(java.util.Date.class.cast(value).getTime());
		else if( value instanceof Double )
			result.setDouble(Double.class.cast(value));
		else if( value instanceof Float )
			if (sys.db.getDriverName().equals(""))
			    result.setDouble(Double.valueOf(Float.class.cast(value).toString()));
		    else
		    {
			    result.setFloat(Float.class.cast(value));
		    }
			
		else if( value instanceof Long )
			result.setLong(Long.class.cast(value));
		else if( value instanceof Integer )
			result.setInt(Integer.class.cast(value));
		else if( value instanceof BigDecimal )
			result.setBigDecimal(BigDecimal.class.cast(value));
		else if( value instanceof Boolean )
			result.setBoolean(Boolean.class.cast(value));
		else
			result.setString(value != null ? value.toString() : null);
		return result;
	}
	/**
	 * Every result is wrapped in Data with the column's sqlType, including null for empty input.
	 * Number masks are stripped by extractNumberMask. Other masks are stripped as non-digits or
	 * through extractStringMask, depending on a substring in the mask chosen for this value, and
	 * only then converted by getMaskedObject.
	 */
	public Object getUpdateObjectValue(String value, boolean shouldFillBlanks) throws Exception
	{
		Object result = null;
		if( value != null && !value.equals("") )
			if (isDate() || ( isTime() && sqlType != Types.TIMESTAMP ))
				if( isTimestamp() && isFullTimestampFormat() )
					result = getFullTimestamp(value); 
				else
					result = getMaskedObject(value);
			else if( isBoolean() )
				result = Functions.stringToBoolean(value);
			else if( isTime() && sqlType == Types.TIMESTAMP )
				result = getTimestamp(value);
			else
			{
				String value2 = value;
				if( maskType != MASK_NUMBER )
				{
					String presentationMask = getPresentationMask(value);
					if( presentationMask != null && presentationMask.indexOf(a.a("")) != -1 )
						value2 = extractNonDigitMask(value);
					else if( presentationMask != null && presentationMask.indexOf(a.a("")) != -1 )
						value2 = extractStringMask(presentationMask, value2);
				}
				else
				{
					value2 = extractNumberMask(value);
				}
				result = getMaskedObject(value2, shouldFillBlanks);
			}
		return new Data(result, sqlType);
	}
	public boolean isDouble()
	{
		return isSQLDouble(sqlType);
	}
	public void setFullTimestampFormat(boolean fullTimestampFormat)
	{
		this.fullTimestampFormat = fullTimestampFormat;
	}
	/**
	 * The Oracle types are normalized first, and the switch reads this.sqlType, so a TIMESTAMPTZ
	 * column gets the TIMESTAMP defaults. dSize and iSize stay 0.
	 */
	public WFRDataType(int sqlType, WFRSystem sys)
	{
		this.sys = sys;
		adjustOracleTimestamp(sqlType);
		code = 99999;
		maskType = MASK_STRING;
		switch( this.sqlType )
		{
			case Types.DATE:
				dateMask = true;
				presentationMask = sys.getResources().getDatePattern();
				webMask = "";
				varType = Variant.DATE;
				maskType = MASK_DATE;
				break;
			case Types.TIME:
				presentationMask = getTimePattern();
				webMask = "";
				varType = Variant.TIME;
				maskType = MASK_DATE;
				break;
			case Types.TIMESTAMP:
				presentationMask = sys.getResources().getDateTimePattern();
				webMask = "";
				varType = Variant.TIMESTAMP;
				maskType = MASK_DATE;
				break;
		}
	}
	public Object getUpdateObjectValue(String value) throws Exception
	{
		return getUpdateObjectValue(value, false);
	}
	public boolean isFullTimestampFormat()
	{
		return fullTimestampFormat;
	}
	public String getMaskedValue(Object value, String presentationMask)
	{
		return getMasked(value,presentationMask);
	}
	public int getSize()
	{
		return size;
	}
	/**
	 * When the pattern does not match, the previous regularExpression is kept.
	 */
	public void setRegularExpression(String mask)
	{
		Matcher matcher = REGULAR_EXPRESSION_PATTERN.matcher(mask);
		if( matcher.find() )
			regularExpression = matcher.group(1);
	}
	/**
	 * FLOAT and DOUBLE always count as double here, and the integral codes, BIGDECIMAL included,
	 * count only while dSize is positive. setSQLType gives double columns BIGDECIMAL with dSize at
	 * least 1, so those columns take the double branch in extractNumberMask.
	 */
	private boolean isDouble(int varType)
	{
		boolean result = true;
		switch (varType)
		{
			case Variant.FLOAT:
				break;
			case Variant.DOUBLE:
				break;
			default:
				if( !(isInteger(varType) && dSize > 0) )
					result = false;
		}
		return result;
	}	
	public boolean isSQLDouble(int sqlType)
	{
		return Functions.isSQLDouble(sqlType, dSize, iSize);
	}
	/**
	 * Zero or negative times returns an empty string.
	 */
	private static String repeat(String str, int times)
	{
		String result = "";
		for( int i = 1; i <= times; i++ )
			result = result + str;
		return result;
	}
	/**
	 * Replaces the display mask and reruns setSQLType with the stored sizes, so webMask, maskType,
	 * size and the regex are derived again from the new mask.
	 */
	public void setFormatMask(String formatMask) throws Exception
	{
		this.presentationMask = formatMask;
		this.webMask = "";
		setSQLType(sqlType, dSize, iSize, size, sys);
	}	
	/**
	 * When the mask contains a fixed substring, counts the characters after its first occurrence,
	 * once three regexes are removed. If that substring appears again in the remainder, the result
	 * is 0.
	 */
	private int decimal(String formatMask)
	{
		int result = 0;
		if( formatMask.indexOf(a.a("")) != -1 )
		{
			formatMask = formatMask.substring( formatMask.indexOf(a.a("")) + 1 );
			if( formatMask.indexOf(a.a("")) == -1 )
			{
				formatMask = formatMask.replaceAll(a.a(""), "");
				formatMask = formatMask.replaceAll(a.a(""), "");
				formatMask = formatMask.replaceAll(a.a(""), "");
				result = formatMask.length();
			}
		}
		return result;
	}
	public int getSQLType()
	{
		return sqlType;
	}
	private String extractNonDigitMask(String value)
	{
		return value.replaceAll(a.a(""), "");
	}
	public int getMaskType()
	{
		return maskType;
	}
	public int getIntegerSize()
	{
		return iSize;
	}
	private boolean isSQLInteger(int sqlType)
	{
		return Functions.isSQLInteger(sqlType, dSize, iSize);
	}
	/**
	 * Date columns and blank masks give an empty string. Number masks become a fresh mask whose
	 * decimal places equal the number of characters after the last occurrence of a substring in
	 * the cleaned mask. Other masks go through an ordered chain of replacements.
	 */
	private String convertToJsMask(String presentationMask)
	{
		String result = "";
		if( !isDate() && presentationMask != null && presentationMask.length() > 0 )
		{
			result = presentationMask;
			if( maskType == MASK_NUMBER )
			{
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.trim();
				int lastDecimalChar = result.lastIndexOf(a.a(""));
				String jsMask = a.a("");
				if( presentationMask.indexOf(a.a("")) == -1 )
					jsMask = "";
				if( lastDecimalChar != -1 )
				{
				    jsMask += a.a("");
					jsMask += repeat("", result.substring(lastDecimalChar + 1, result.length()).length());
				}
				result = jsMask;
			}
			else
			{
				result = result.replaceAll(a.a(""), a.a(""));
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll("", "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll(a.a(""), "");
				result = result.replaceAll("", a.a(""));
				result = result.replaceAll(a.a(""), a.a(""));
				result = result.replaceAll(a.a(""), a.a(""));
				result = result.trim();
			}
		}
		return result;
	}
	private char[] toCharArray(String value)
	{
		char[] result = new char[value.length()];
		for( int i = 0; i < value.length(); i++ )
			result[i] = value.charAt(i);
		return result;
	}
	public char getGroupingSeparator()
	{
		return sys.getResources().getDecimalSymbols().getGroupingSeparator();
	}
	public String getFormatMask()
	{
		return this.presentationMask;
	}
	/**
	 * Keeps digits, the locale's decimal separator (written as '.'), 'E' and '-', skipping any of
	 * them that follows a backslash. If the value contains a fixed substring, the number is
	 * divided by 100: "1234" becomes 12.34 for doubles, and an integer 1250 becomes 12.5, which
	 * Math.round turns into 13.
	 */
	private String extractNumberMask(String value)
	{
		String result = "";
		boolean useDecimal = value.indexOf(a.a("")) != -1;
		char[] chars = toCharArray(value);
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			char precedent = ' ';
			if( i > 0 )
				precedent = chars[i - 1];
			boolean isDecimalSepartor = false;
			if( c == getDecimalSeparator() )
				isDecimalSepartor = true;
			if( (Character.isDigit(c) || isDecimalSepartor || c == 'E' || c == '-') && precedent != '\\' )
			{
				if( isDecimalSepartor )
					result += '.';
				else
					result += c;
			}
		}
		if( useDecimal )
			if( isDouble(varType) )
			{
				double value2 = Double.parseDouble(result);
				value2 = value2 / 100.00;
				result = String.valueOf(value2);
			}
			else if( isInteger(varType) )
			{
				long value2 = Long.parseLong(result);
				double valueD = (double) value2 / 100.00;
				long value3 = Math.round(valueD);
				value3 = Math.round(value3);
				result = String.valueOf(value3);
			}
		return result;
	}
	public String getWebMask()
	{
		return webMask;
	}
	
	/**
	 * Autoincrement placeholders are left alone, and a blank value stores NULL. One pair of
	 * surrounding single quotes is removed. isDate is checked before the timestamp branches, so
	 * date columns always take the date-pattern path.
	 */
	public void updateResultSet(String fieldName, String value, ResultSet rs) throws Exception
	{
		Object obj = rs.getObject(fieldName);
		if( !( obj instanceof Criteria.AutoincValue ) )
		{
			if( value == null || value.trim().length() <= 0 || value.compareTo("") == 0 )
				rs.updateNull(fieldName);
			else
			{
				if( value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
					value = value.substring(1, value.length()-1);
				if( isDate() )
				{
					// Parsed with the date pattern only; a null parse raises an invalid-date
					// WFRException.
					java.util.Date dateAux = Functions.toDate(value, getDatePattern());
					if( dateAux != null )
					{
						Date dt = new Date(dateAux.getTime());
						rs.updateDate(fieldName, dt);
					}
					else
						throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);
				}
				else if( isTime() && sqlType == Types.TIMESTAMP )
				{
					// A time kept in a TIMESTAMP column: more than 5 chars parses with date-time
					// pattern 13, anything else with pattern 12. SimpleDateFormat uses the JVM
					// default locale here, and a ParseException becomes an invalid-hour
					// WFRException.
					String format;
					if( value.length() > 5 )
						format = getDateTimePattern();
					else
						format = getDateTimePattern(12);
					DateFormat dformat = new SimpleDateFormat(format);
					try
					{
						java.util.Date dateAux = dformat.parse(value);
						Timestamp dt = new Timestamp(dateAux.getTime());
						rs.updateTimestamp(fieldName, dt);
					} catch (ParseException e)
					{
						logger.error("", sys.getCode(), e); 
						throw new WFRException(ExceptionMessage.ERROR_INVALID_HOUR_FORMAT, value);
					}
				}
				else if( isTimestamp() )
				{
					String pattern;
					if (isFullTimestampFormat())
						pattern = getDateTimePattern(14);
					else
						pattern = getDateTimePattern();
					// Full-format timestamps parse with pattern 14, others with 13.
					rs.updateTimestamp(fieldName, new Timestamp(Functions.toDate(value, pattern).getTime()));
				}
				else if( isInteger() )
					rs.updateLong(fieldName, toNumber(value).longValue());
				else if( isDouble() )
					rs.updateBigDecimal(fieldName, toNumber(value));
				else if( WFRData.isBinary(rs, fieldName) )
					rs.updateBytes(fieldName, value.getBytes());
				else if( WFRData.isBoolean(rs, fieldName) )
					rs.updateBoolean(fieldName, Functions.stringToBoolean(value));
				else
					rs.updateString(fieldName, value);
			}
		}
	}
	private boolean isSQLTimestamp(int sqlType)
	{
		return Functions.isSQLTimestamp(sqlType);
	}
	private boolean isSQLBoolean(int sqlType)
	{
		return Functions.isSQLBoolean(sqlType);
	}
	public String getDatePattern()
	{
		return sys.getResources().getDatePattern();
	}
	/**
	 * The mask is cleaned by four replacements. The number of characters after the last occurrence
	 * of a substring sets how many decimal places the returned mask gets.
	 */
	public static String convertNumberMask(String presentationMask)
	{
		String result = presentationMask;
		result = result.replaceAll(a.a(""), "");
		result = result.replaceAll(a.a(""), "");
		result = result.replaceAll(a.a(""), "");
		result = result.replaceAll(a.a(""), "");

		result = result.trim();
		int lastDecimalChar = result.lastIndexOf(a.a(""));
		String numberMask = a.a("");
		if( presentationMask.indexOf(a.a("")) == -1 )
			numberMask = "";
		if( lastDecimalChar != -1 )
		{
			numberMask += a.a("");
			numberMask += repeat("", result.substring(lastDecimalChar + 1, result.length()).length());
		}

		return numberMask;
	}
	/**
	 * Blank input returns null without calling getObject.
	 */
	public Object getMaskedObject(String value, boolean shouldFillBlanks) throws Exception
	{
		Object result = null;
		if( value != null && value.trim().length() > 0 )
			 result = getObject(value, shouldFillBlanks);
		return result;
	}
	/**
	 * The date part is fixed to 1980-01-01 in the default time zone. Hour, minute and optional
	 * second come from regex groups 1 to 3, and missing seconds become 0. Milliseconds, and the
	 * time of day when nothing matches, keep the values from the moment the Calendar was created.
	 */
	private Timestamp getTimestamp(String value)
	{
		Timestamp result = null;
		if( value != null && value.trim().length() != 0 )
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(1980, 0, 1);
			Matcher matcher = Pattern.compile(a.a("")).matcher(value);
			if( matcher.find() )
			{
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
				calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
				String seconds = matcher.group(3);
				if( seconds != null )
					calendar.set(Calendar.SECOND, Integer.parseInt(seconds));
				else
					calendar.set(Calendar.SECOND, 0);
			}
			result = new Timestamp(calendar.getTimeInMillis());
		}
		return result;
	}
	public boolean isDate()
	{
		return isSQLDate(sqlType);
	}
	/**
	 * Masks without a backslash parse with the column's variant type, others as strings; a Variant
	 * result is unwrapped into a plain object.
	 */
	public Object extractMask(String formatMask, String value) throws Exception
	{
		Object result = null;
		if( value != null && value.length() > 0 && formatMask.length() > 0 )
		{
			int varType2 = isNumberMask(formatMask) ? varType : Variant.STRING;
			VariantFormatStr mv = new VariantFormatStr(formatMask, varType2, getLocale());
			result = mv.parse(value);
		}
		if( result instanceof Variant )
			result = Variant.class.cast(result).getAsObject();
		return result;
	}
	/**
	 * Stores the given type in this.sqlType; the two Oracle time-zone timestamp types become
	 * Types.TIMESTAMP.
	 */
	public void adjustOracleTimestamp(int sqlType)
	{
		switch (sqlType)
		{
			// Oracle timestamp with (local) time zone types are handled as plain timestamps
			case OracleTypes.TIMESTAMPTZ:
			case OracleTypes.TIMESTAMPLTZ:
				this.sqlType = Types.TIMESTAMP;
				break;

			default:
				this.sqlType = sqlType;
				break;
		}
	}
	public boolean isDateMask()
	{
		return dateMask;
	}
	/**
	 * Only digits, '.', 'E' and '-' are kept, so "1,234.50" becomes 1234.50.
	 */
	private BigDecimal toNumber(String value)
	{
		String value2 = "";
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt(i);
			if( Character.isDigit(c) || c == '.' || c == 'E' || c == '-' )
				value2 = value2 + c;
		}
		if( value2.trim().length() == 0 )
			value2 = "";
		return new java.math.BigDecimal(value2);
	}
	public String getDateTimePattern()
	{
		return getDateTimePattern(13);
	}
	public boolean isInteger()
	{
		return isSQLInteger(sqlType);
	}
	public String getMaskedValue(Object value)
	{
		return getMasked(value,this.presentationMask);
	}
	
	/**
	 * Any backslash makes the mask a string mask, even on a numeric column.
	 */
	private boolean isNumberMask(String formatMask)
	{
		int index = formatMask.indexOf('\\');
		return index == -1;
	}
	/**
	 * The mask is upper-cased first, so the replacements that follow only see upper-case letters.
	 */
	public static String convertDateMask(String mask)
	{
		mask = mask.toUpperCase().trim();
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.replaceAll("", "");
		mask = mask.replaceAll(a.a(""), "");
		mask = mask.trim();
		return mask;
	}
	
	/**
	 * Data wrappers are unwrapped first. Empty strings store NULL, and plain java.util.Date
	 * values, excluding Timestamp and Time, become java.sql.Date; everything else goes to
	 * updateObject.
	 */
	public void updateObjectResultSet(String fieldName, Object value, ResultSet rs) throws Exception
	{
		value = Data.getObject(value);
		Object obj = rs.getObject(fieldName);
		if( !( obj instanceof Criteria.AutoincValue ) )
		{
			if( value == null )
				rs.updateNull(fieldName);
			else
				if( value instanceof String )
				{
					if( ((String)value).length() > 0 && !((String)value).equals("") )
					    rs.updateString(fieldName, (String) value);
					else
						rs.updateNull(fieldName);
				}
				else if( value instanceof java.util.Date && !(value instanceof Timestamp || value instanceof Time) )
				{
					Date dt = new Date(java.util.Date.class.cast(value).getTime());
					rs.updateDate(fieldName, dt);
				}
				else
					rs.updateObject(fieldName, value);
		}
	}
	public String getDateTimePattern(int pattern)
	{
		// The date pattern, a fixed separator and the chosen time pattern, joined in that order.
		return getDatePattern() + a.a("") + getTimePattern(pattern);
	}
	/**
	 * The order matters: normalize the type and store the sizes, then rebuild presentationMask
	 * through getPresentationMask, which reads the new sqlType. Only after that are the variant
	 * type, mask kind, webMask and size derived.
	 */
	public void setSQLType(int sqlType, int dSize, int iSize, int size, WFRSystem sys) throws Exception
	{
		adjustOracleTimestamp(sqlType);
		this.dSize = dSize;
		this.iSize = iSize;
		this.size = size;
		maskType = MASK_STRING;
		presentationMask = getPresentationMask();
		setRegularExpression(presentationMask);
		// isInteger is checked before isDouble; the time, timestamp, date and boolean branches
		// below then overwrite varType.
		if( isInteger() )
			varType = Variant.LONG;
		else if( isDouble() )
		{
			varType = Variant.BIGDECIMAL;
			if( this.dSize <= 0 )
				this.dSize = 9;
		}
		if( isTime() )
		{
			varType = Variant.TIME;
			maskType = MASK_DATE;
			if( presentationMask != null && presentationMask.trim().length() > 0 )
			{
				// Three regexes strip the mask, and a result of 5 chars or fewer chooses one web
				// mask, a longer one the other.
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				if( presentationMask.length() <= 5 )
					webMask = "";
				else
					webMask = "";
			}

		}
		else if( isTimestamp() )
		{
			if (presentationMask != null && presentationMask.trim().length() != 0)
			{
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				// The stripped mask's length picks the web mask, using thresholds of 18, 15, 12
				// and 9 chars; a blank mask or a blank result gets a default.
				if( presentationMask.length() > 18 )
					webMask = "";
				else if( presentationMask.length() > 15 )
					webMask = "";
				else if( presentationMask.length() > 12 )
					webMask = "";
				else if( presentationMask.length() > 9 )
					webMask = "";
			}
			else
				webMask = "";
			if( webMask == null || webMask.trim().length() == 0 )
				webMask = "";
			varType = Variant.TIMESTAMP;
			maskType = MASK_DATE;
		}
		else if( isDate() )
		{
			dateMask = true;
			varType = Variant.DATE;
			maskType = MASK_DATE;
			webMask = "";
		}
		else if( isBoolean() )
			varType = Variant.BOOLEAN;
		else if( isNumeric() && isNumberMask(presentationMask) )
		{
			// A mask with decimal places replaces dSize with that count and switches the repeated
			// character from '#' to '0'. Two decimal places therefore append "00" to a double's
			// web mask.
			char row = '#';
			if( presentationMask.length() > 0 )
			{
				int decimal = decimal(presentationMask);
				if( decimal > 0 )
				{
					this.dSize = decimal;
					row = '0';
				}
			}
			if( isDouble() )
			{
				webMask = "";
				if( presentationMask.indexOf(a.a("")) > 0 )
					webMask += a.a("");
				else
					webMask += a.a("");
				webMask += repeat("" + row, this.dSize);
			}
			else if( isSQLInteger(this.sqlType) )
				webMask = "";
			// For masks starting with a fixed prefix, the mask becomes the web mask. The digit
			// count is 2 unless the rest of the mask is numeric, and the display mask is rebuilt
			// from that count.
			if (presentationMask.startsWith(a.a("")))
			{	
				webMask = presentationMask;
				int digitos = 2;
				if (Functions.isNumeric(presentationMask.replace(a.a(""),"")))
					digitos = Integer.parseInt(presentationMask.replace(a.a(""),""));
				presentationMask = a.a("") + repeat("", digitos);
			}
			if( presentationMask.length() == 0 )
			{
				if( isSQLDouble(this.sqlType) )
					presentationMask = a.a("") + repeat("", this.dSize);
				if( isSQLInteger(this.sqlType) )
					presentationMask = "";
			}
			// Number masks report size -1.
			maskType = MASK_NUMBER;
			this.size = -1;
		}
		else
		{
			if( webMask.length() == 0 )
				if( presentationMask == null || !presentationMask.equalsIgnoreCase("") )
					webMask = convertToJsMask(presentationMask);
				else
					webMask = "";
		}
		// Non-number, non-date masks containing a fixed substring add their literal character
		// count to size; numeric columns instead take the length of the mask once three regexes
		// are removed.
		if( maskType != MASK_NUMBER && !isDate() && presentationMask != null && presentationMask.length() > 0 && presentationMask.indexOf(a.a("")) != -1 )
		{
			this.size += maskFixedSize(presentationMask);
			if( isNumeric() )
				this.size = presentationMask.replaceAll(a.a(""), "").replaceAll(a.a(""), "").replaceAll(a.a(""), "").trim().length();
		}
		// For date and time columns, the web mask length replaces any size computed above.
		if( isTime() || isDate() )
			this.size = webMask.length();
	}
	public String getTypeName()
	{
		String result;
		if (isDate())
			result = a.a("");
		else if (isTime())
			result = a.a("");
		else if (isInteger())
			result = a.a("");
		else if (isDouble())
			result = "";
		else
			result = a.a(""); 
		return result;
	}
	/**
	 * Codes 10 and 11 share one pattern, and any code other than 10, 11, 12 or 14 gets the same
	 * pattern as 13.
	 */
	public String getTimePattern(int pattern)
	{
		String result;
		switch (pattern)
		{
			case 10:
			case 11:
				result = a.a("");
				break;
			case 12:
				result = a.a("");
				break;
			case 14:
				result= a.a("");
				break;
			case 13:
			default:
				result = a.a("");
				break;
		}
		return result;
	}
	
	public String getUpdateValue(String value, boolean fillQuote, boolean shouldFillBlanks)
	{
		// Uses the stored display mask.
		return getUpdateValue(value, fillQuote, presentationMask, shouldFillBlanks);
	}
	public int getDecimalSize()
	{
		return dSize;
	}
	/**
	 * Returns SQL literal text. Dates and times outside TIMESTAMP columns are formatted by
	 * getMasked. A time in a TIMESTAMP column is rebuilt on 1980-01-01 by getTimestamp and
	 * formatted with pattern 13, while an empty value stays as it is. Other values have their
	 * string or number mask removed.
	 */
	public String getUpdateValue(String value, boolean fillQuote, String presentationMask, boolean shouldFillBlanks)
	{
		String result = value;
		if( isDate() || ( isTime() && sqlType != Types.TIMESTAMP ) )
		{
			result = getMasked(value, presentationMask);
		}
		else if( isTime() && sqlType == Types.TIMESTAMP )
		{
			if( value.length() > 0 )
			{
				SimpleDateFormat format = new SimpleDateFormat(getDateTimePattern());
				result = format.format(getTimestamp(value).getTime());
			}
		}
		else if( maskType != MASK_NUMBER )
		{
			if( this.presentationMask.length() > 0 && this.presentationMask.indexOf(a.a("")) != -1 )
				result = extractStringMask(this.presentationMask, value);
		}
		else
			result = extractNumberMask(value);
		// A blank result with fillQuote set is replaced by a constant, and booleans become one of
		// two constants. With shouldFillBlanks, non-numeric results are wrapped and matches of a
		// regex inside them are replaced.
		if( fillQuote && result.trim().length() == 0 )
			result = "";
		else
			if( isBoolean() )
				result = Functions.stringToBoolean(result) ? "" : "";
			else if( !isNumeric() && shouldFillBlanks )
				result = a.a("") + result.replaceAll(a.a(""), a.a("")) + a.a("");
		return result;
	}
	/**
	 * Collects the mask's literal characters using the same rule as maskFixedSize, then removes
	 * them from the value. Literals of '(' and '-' would turn "(11)-9" into "119".
	 */
	public String extractStringMask(String formatMask, String value)
	{
		String result = "";
		for( int i = 0; i < formatMask.length(); i++ )
		{
			char c = formatMask.charAt(i);
			if( STRING_MASK_CHARS.indexOf(c) != -1 )
			{
				if( i > 0 && formatMask.charAt(i - 1) == '\\' )
					result += c;
			}
			else if( c != '\\' )
				result += c;
		}
		result = Functions.removeChars(value, result);
		return result;	
	}
	public WFRDataType cloneObj() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow copy, so the copy shares the same sys instance.
		return (WFRDataType)this.clone(); 
	}
}
