package wfr.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamReader;

import oracle.sql.CLOB;

import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * This class represents a variable of any type that can exists in a rule
 * and some utility functions.
 */

public class Variant implements Comparable<Variant> {

    private static final String NATIVE_TYPE_LPVOID = "";

    private static final String NATIVE_TYPE_LPCSTR = "";

    private static final String NATIVE_TYPE_DWORD = "DWORD";

    private static final String NATIVE_TYPE_INT = "int";

    private static final String NATIVE_TYPE_BYTE = "BYTE";

    private static final String NATIVE_TYPE_BOOL = "bool";

    private static final String NATIVE_TYPE_TCHAR = "TCHAR";

    private static final String NATIVE_TYPE_CHAR = "char";

    private static final String NATIVE_TYPE_CHARARRAY = "char*";

    private static final String NATIVE_TYPE_WORD = "WORD";

    private static final String NATIVE_TYPE_SHORT = "short";

    private static final String NATIVE_TYPE_WCHAR = "wchar";

    private static final String NATIVE_TYPE_LONG = "long";

    private static final String NATIVE_TYPE_LONG64 = "long64";

    private static final String NATIVE_TYPE_FLOAT = "float";

    private static final String NATIVE_TYPE_DOUBLE = "double";

    private static final String NATIVE_TYPE_POINTER = "void*";

    private static final String NATIVE_TYPE_HANDLE = "HANDLE";

    private static final int MAX_OBJECT_XML_LEVEL = 2;

    private static final Double DOUBLE_ZERO = 0.0;

    private static final Long LONG_ZERO = 0L;

    private static final Date DATE_1980 = Functions.toDate(a.a(""), a
            .a(""));

    private static final Boolean BOOLEAN_FALSE = Boolean.FALSE;

    private static final Boolean BOOLEAN_TRUE = Boolean.TRUE;

    private static final StringBuilder STRING_CLEAN = new StringBuilder();

    public static final Variant VARIANT_LONG_ZERO = new Variant(LONG_ZERO);

    public static final Variant VARIANT_DOUBLE_ZERO = new Variant(DOUBLE_ZERO);

    public static final Variant VARIANT_DATE_1980 = new Variant(DATE_1980);

    public static final Variant VARIANT_TRUE = new Variant(BOOLEAN_TRUE);

    public static final Variant VARIANT_FALSE = new Variant(BOOLEAN_FALSE);

    public static final Variant VARIANT_NULL = new Variant((Object) null);

    public static final Variant VARIANT_STRING_EMPTY = new Variant("");

    static {
        VARIANT_LONG_ZERO.setStatic(true);
        VARIANT_DOUBLE_ZERO.setStatic(true);
        VARIANT_DATE_1980.setStatic(true);
        VARIANT_TRUE.setStatic(true);
        VARIANT_FALSE.setStatic(true);
        VARIANT_NULL.setStatic(true);
        VARIANT_STRING_EMPTY.setStatic(true);
    }

    private static final int VALUE_MAX_CHARS = 100;

    private static final String DEBUG_XML_HEADER = a
            .a("") + Settings.CHARSET
            + a.a("");

    private static final String DEBUG_XML_VARIABLE = DEBUG_XML_HEADER
            + a.a("");

    private static final String DEBUG_XML_FIELD = "<FIELD NAME=\"{0}\" ISNULL=\"{1}\">{2}</FIELD>";

    private static final String DEBUG_XML_ENTITY = "<ENTITY NAME=\"{0}\" FRIENDLY_NAME=\"{1}\">";

    private static final String DEBUG_XML_ATTRIBUTE = "<ATTRIBUTE NAME=\"{0}\" FRIENDLY_NAME=\"{1}\" TYPE=\"{2}\"{3}{4}{5}/>";

    public static final String TABX = "  ";

    private Double vdouble = DOUBLE_ZERO;

    private Long vlong = LONG_ZERO;

    private StringBuilder vstr = STRING_CLEAN;

    private ResultSet vrset;

    private WFRRuleType type;

    private Boolean vbool = BOOLEAN_FALSE;

    private Date vdate = DATE_1980;

    private Object vobject;

    private boolean staticVariant;

    private static Logger logger = Logger.getLogger(Variant.class);

    /**
     * Returns a <i>Variant</i> object represented by <i>ResultSet</i> object
     * rs.
     * 
     * @param rs The <i>ResultSet</i> object to compose the <i>Variant</i>
     *            object
     */

    public Variant(ResultSet rs) {
        setValue(rs);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Object</i> object obj.
     * 
     * @param obj The <i>Object</i> object to contain in the <i>Variant</i>
     *            object
     */

    public Variant(Object obj) {
        if (obj instanceof Data) {
            obj = ((Data) obj).getValue();
        }
        if (obj == null) {
            setNull();
        } else if (obj instanceof String || obj instanceof Character) {
            setValue(obj.toString());
        } else if (obj instanceof StringBuilder) {
            setValue((StringBuilder) obj);
        } else if (obj instanceof StringBuffer) {
            setValue((StringBuffer) obj);
        } else if (obj instanceof Double) {
            setValue((Double) obj);
        } else if (obj instanceof Float) {
            setValue((Float) obj);
        } else if (obj instanceof BigDecimal) {
            if (((BigDecimal) obj).scale() == 0) {
                setValue(((BigDecimal) obj).longValue());
            } else {
                setValue(((BigDecimal) obj).doubleValue());
            }
        } else if (obj instanceof Long) {
            setValue((Long) obj);
        } else if (obj instanceof BigInteger) {
            setValue(((BigInteger) obj).longValue());
        } else if (obj instanceof Integer) {
            setValue(((Integer) obj).longValue());
        } else if (obj instanceof Date || obj instanceof java.sql.Date) {
            setValue((Date) obj);
        } else if (obj instanceof Calendar) {
            setValue((Calendar) obj);
        } else if (obj instanceof Timestamp) {
            long millis = ((Timestamp) obj).getTime();
            setValue(new Date(millis));
        } else if (obj instanceof Boolean) {
            setValue((Boolean) obj);
        } else if (obj instanceof ResultSet) {
            setValue((ResultSet) obj);
        } else if (Blob.class.isAssignableFrom(obj.getClass())) {
            setValue((Blob) obj);
        } else if (Clob.class.isAssignableFrom(obj.getClass())) {
            setValue((Clob) obj);
        } else if (obj instanceof JsonElement) {
            setValue((JsonElement) obj);
        } else {
            vobject = checkObjectType(obj);
            type = WFRRuleType.OBJECT;
        }
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Variant</i> object v.
     * 
     * @param v The <i>Variant</i> object to contain in the <i>Variant</i>
     *            object
     * @throws WFRRuleException If any rule exception occurs
     */

    public Variant(Variant v) throws WFRRuleException {
        if (v == null) {
            setNull();
        } else {
            switch (v.getType()) {
                case DOUBLE:
                    setValue(v.getDouble());
                    break;
                case LONG:
                    setValue(v.getLong());
                    break;
                case STRING:
                    setValue(v.getStringBuilder());
                    break;
                case DATE:
                    setValue(v.getDate());
                    break;
                case RESULTSET:
                    setValue(v.getResultSet());
                    break;
                case BOOLEAN:
                    setValue(v.getBoolean());
                    break;
                case OBJECT:
                    setValue(v.getObject());
                    break;
                default:
                    setNull();
                    break;
            }
        }
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Object</i> object v and
     * the rule type declared by the parameter type.
     * 
     * @param type The rule type declared of the variable
     * @param v The <i>Object</i> object to contain in the <i>Variant</i> object
     * @throws WFRRuleException If v object cannot be converted to type
     */

    public Variant(WFRRuleType type, String v) throws WFRRuleException {
        this(type, v, true);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Object</i> object v and
     * the rule type declared by the parameter type. Parameter withTrimCheck to
     * true is used to evaluate the string v trimmed
     * 
     * @param type The rule type declared of the variable
     * @param v The <i>Object</i> object to contain in the <i>Variant</i> object
     * @param withTrimCheck If the string must be trimmed
     * @throws WFRRuleException If v object cannot be converted to type
     */

    public Variant(WFRRuleType type, String v, boolean withTrimCheck) throws WFRRuleException {
        if (v == null || (withTrimCheck && v.trim().length() == 0)) {
            setNull();
        } else {
            switch (type) {
                case DOUBLE:
                    try {
                        Resources resources = Resources.getThreadResources();
                        String groupingSeparator = String.valueOf(resources.getDecimalSymbols()
                                        .getGroupingSeparator());
                        String decimalSeparator = String.valueOf(resources.getDecimalSymbols()
                                        .getDecimalSeparator());
                        v = v
                                    .replaceAll(a.a("")
                                                        + groupingSeparator, "").replaceAll(
                                        a.a("") + decimalSeparator, a.a(""));
                        setValue(Double.valueOf(v));
                    } catch (NumberFormatException e) {
                        throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, v);
                    }
                    break;
                case LONG:
                    try {
                        setValue(Long.valueOf(v));
                    } catch (NumberFormatException e) {
                        throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, v);
                    }
                    break;
                case STRING:
                    setValue(v);
                    break;
                case DATE:
                    manageDate(v);
                    break;
                case BOOLEAN:
                    setValue(Boolean.valueOf(v));
                    break;
                default:
                    setValue((Object) v);
                    break;
            }
        }
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Date</i> object v.
     * 
     * @param v The <i>Date</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Date v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Long</i> object v.
     * 
     * @param v The <i>Long</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Long v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>long</i> object v.
     * 
     * @param v The <i>long</i> object to contain in the <i>Variant</i> object
     */

    public Variant(long v) {
        this(Long.valueOf(v));
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Double</i> object v.
     * 
     * @param v The <i>Double</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Double v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>double</i> object v.
     * 
     * @param v The <i>double</i> object to contain in the <i>Variant</i> object
     */

    public Variant(double v) {
        this(Double.valueOf(v));
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Float</i> object v.
     * 
     * @param v The <i>Float</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Float v) {
        if (v == null) {
            setNull();
        } else {
            setValue(Double.valueOf(v.doubleValue()));
        }
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>float</i> object v.
     * 
     * @param v The <i>float</i> object to contain in the <i>Variant</i> object
     */

    public Variant(float v) {
        this(Float.valueOf(v));
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Boolean</i> object v.
     * 
     * @param v The <i>Boolean</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Boolean v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>boolean</i> object v.
     * 
     * @param v The <i>boolean</i> object to contain in the <i>Variant</i> object
     */

    public Variant(boolean v) {
        this(Boolean.valueOf(v));
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>String</i> object v.
     * 
     * @param v The <i>String</i> object to contain in the <i>Variant</i> object
     */

    public Variant(String v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>StringBuilder</i> object v.
     * 
     * @param v The <i>StringBuilder</i> object to contain in the <i>Variant</i> object
     */

    public Variant(StringBuilder v) {
        setValue(v);
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>StringBuffer</i> object v.
     * 
     * @param v The <i>StringBuffer</i> object to contain in the <i>Variant</i> object
     */

    public Variant(StringBuffer v) {
        setValue(new StringBuilder(v));
    }

    /**
     * Returns a <i>Variant</i> object represented by <i>Calendar</i> object v.
     * 
     * @param v The <i>Calendar</i> object to contain in the <i>Variant</i> object
     */

    public Variant(Calendar v) {
        setValue(v.getTime());
    }

    /**
     * Constructs an empty <i>Variant</i> object and sets its rule type to null.
     */

    public Variant() {
        setNull();
    }

    private void setValue(Object obj) {
        if (obj instanceof Data) {
            obj = ((Data) obj).getValue();
        }
        if (obj == null) {
            setNull();
        } else if (obj instanceof String) {
            if (!checkJSObject(obj)) {
                setValue((String) obj);
            }
        } else if (obj instanceof Double) {
            setValue((Double) obj);
        } else if (obj instanceof Long) {
            setValue((Long) obj);
        } else if (obj instanceof Float) {
            setValue(Double.valueOf(((Float) obj).doubleValue()));
        } else if (obj instanceof Date) {
            setValue((Date) obj);
        } else if (obj instanceof ResultSet) {
            setValue((ResultSet) obj);
        } else if (obj instanceof Boolean) {
            setValue((Boolean) obj);
        } else if (obj instanceof StringBuilder) {
            if (!checkJSObject(obj)) {
                setValue((StringBuilder) obj);
            }
        } else if (obj instanceof StringBuffer) {
            if (!checkJSObject(obj)) {
                setValue((StringBuffer) obj);
            }
        } else {
            vobject = checkObjectType(obj);
            type = WFRRuleType.OBJECT;
        }

    }

    private boolean checkJSObject(Object obj) {
        String value = obj.toString();
        if (value.startsWith(a.a("")) && value.endsWith(a.a(""))) {
            value = value.substring(13, value.length() - 1);
            JsonElement elem = new JsonParser().parse(value);
            setValue(elem);
            return true;
        } else if (value.startsWith(a.a(""))
                    && value.endsWith(a.a(""))) {
            value = value.substring(14, value.length() - 1);
            JsonElement elem = new JsonParser().parse(value);
            setValue(elem);
            return true;
        }
        return false;
    }

    private Object checkObjectType(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass().isArray() && !(obj instanceof byte[])) {
            return convertToList(obj);
        }
        return obj;
    }

    private List<Object> convertToList(Object obj) {
        List<Object> list = new ArrayList<Object>(Array.getLength(obj));
        for (int i = 0; i < Array.getLength(obj); i++) {
            list.add(Array.get(obj, i));
        }
        return list;
    }

    private void setValue(Clob v) {
        if (v == null) {
            setNull();
        } else {
            try {
                if (v instanceof CLOB) {
                    CLOB clob = (CLOB) v;
                    Reader isr = clob.getCharacterStream();
                    int c = -1;
                    CharArrayWriter writer = new CharArrayWriter();
                    while ((c = isr.read()) != -1) {
                        writer.write(c);
                    }
                    vstr = new StringBuilder(new String(writer.toCharArray()));
                    type = WFRRuleType.STRING;
                } else {
                    vobject = v.getSubString(1, (int) v.length()).getBytes();
                    type = WFRRuleType.OBJECT;
                }
            } catch (SQLException e) {
                logger.error(e);
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    private void setValue(Blob v) {
        if (v == null) {
            setNull();
        } else {
            try {
                vobject = v.getBytes(1, (int) v.length());
            } catch (SQLException e) {
                logger.error(e);
            }
            type = WFRRuleType.OBJECT;
        }
    }

    private void setValue(JsonElement obj) {
        if (obj == null) {
            setNull();
        } else if (obj.isJsonNull()) {
            setNull();
        } else if (obj.isJsonArray()) {
            JsonArray array = obj.getAsJsonArray();
            List<Object> list = new ArrayList<Object>(array.size()) {

                private static final long serialVersionUID = -5842769661952492603L;

                @Override
                public String toString() {
                    String s = super.toString();
                    s = s.substring(1, s.length() - 1);
                    return s;
                }

            };
            for (int i = 0; i < array.size(); i++) {
                try {
                    list.add(new Variant(array.get(i)).getObject());
                } catch (WFRRuleException e) {
                    logger.error(e);
                }
            }
            setValue(list);
        } else if (obj.isJsonPrimitive()) {
            JsonPrimitive prim = obj.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                setValue(Boolean.valueOf(prim.getAsBoolean()));
            } else if (prim.isNumber()) {
                if (prim.getAsDouble() == prim.getAsLong()) {
                    setValue(Long.valueOf(prim.getAsLong()));
                } else {
                    setValue(Double.valueOf(prim.getAsDouble()));
                }
            } else {
                String str = prim.getAsString();
                if (str.matches(a.a(""))) {
                    manageDate(str);
                } else {
                    setValue(str);
                }
            }
        } else {
            JsonObject jsonObject = obj.getAsJsonObject();
            Map<Object, Object> objMap = new TreeMap<Object, Object>();
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                try {
                    objMap.put(new Variant(entry.getKey()).getObject(), new Variant(entry.getValue()));
                } catch (WFRRuleException e) {
                    logger.error(e);
                }
            }
            setValue(objMap);
        }
    }

    private void manageDate(String str) {
        Date d;
        if (str.matches(a.a(""))) {
            str = str.substring(9, str.length() - 1);
            d = new Timestamp(Long.parseLong(str));
        } else if (Functions.isTime(str)) {
            d = Functions.getTimeAsDate(str);
        } else {
            d = Functions.toDate(str, Resources.getThreadResources());
        }
        setValue(d);
    }

    private void setValue(Long v) {
        if (v == null) {
            setNull();
        } else {
            vlong = v;
            type = WFRRuleType.LONG;
        }
    }

    private void setValue(String v) {
        if (v == null) {
            setNull();
        } else {
            if (v.length() == 0) {
                vstr = STRING_CLEAN;
            } else {
                vstr = new StringBuilder(v);
            }
            type = WFRRuleType.STRING;
        }
    }

    private void setValue(Date v) {
        if (v == null) {
            setNull();
        } else {
            vdate = v;
            type = WFRRuleType.DATE;
        }
    }

    private void setValue(ResultSet v) {
        if (v == null) {
            setNull();
        } else {
            vrset = v;
            type = WFRRuleType.RESULTSET;
        }
    }

    private void setValue(Boolean v) {
        if (v == null) {
            setNull();
        } else {
            vbool = v;
            type = WFRRuleType.BOOLEAN;
        }
    }

    private void setValue(Double v) {
        if (v == null) {
            setNull();
        } else {
            vdouble = v;
            type = WFRRuleType.DOUBLE;
        }
    }

    private void setValue(StringBuffer v) {
        if (v == null) {
            setNull();
        } else {
            setValue(new StringBuilder(v));
        }
    }

    private void setValue(StringBuilder v) {
        if (v == null) {
            setNull();
        } else {
            if (v.length() == 0) {
                vstr = STRING_CLEAN;
            } else {
                vstr = new StringBuilder(v);
            }
            type = WFRRuleType.STRING;
        }
    }

    private void setValue(Calendar v) {
        if (v == null) {
            setNull();
        } else {
            vdate = v.getTime();
            type = WFRRuleType.DATE;
        }
    }

    private void setNull() {
        type = WFRRuleType.NULL;
        vdouble = DOUBLE_ZERO;
        vlong = LONG_ZERO;
        vstr = STRING_CLEAN;
        vdate = DATE_1980;
        vrset = null;
        vbool = BOOLEAN_FALSE;
        vobject = null;
    }

    /**
     * Sets this <i>Variant</i> object to the given <i>Long</i> value. A null
     * value turns it into a null variant.
     * 
     * @param v The new value
     */

    public void setLong(Long v) {
        VariantPool.remove(vlong);
        if (v == null) {
            setNull();
        } else {
            vlong = v;
            type = WFRRuleType.LONG;
        }
    }

    /**
     * Sets this <i>Variant</i> object to the given <i>Double</i> value. A null
     * value turns it into a null variant.
     * 
     * @param v The new value
     */

    public void setDouble(Double v) {
        VariantPool.remove(vdouble);
        if (v == null) {
            setNull();
        } else {
            vdouble = v;
            type = WFRRuleType.DOUBLE;
        }
    }

    /**
     * Sets this <i>Variant</i> object to the given <i>Date</i> value. A null
     * value turns it into a null variant.
     * 
     * @param v The new value
     */

    public void setDate(Date v) {
        VariantPool.remove(vdate);
        if (v == null) {
            setNull();
        } else {
            vdate = v;
            type = WFRRuleType.DATE;
        }
    }

    /**
     * Sets this <i>Variant</i> object to the given <i>String</i> value. A null
     * value turns it into a null variant.
     * 
     * @param v The new value
     */

    public void setString(String v) {
        VariantPool.remove(vstr.toString());
        if (v == null) {
            setNull();
        } else {
            vstr = new StringBuilder(v);
            type = WFRRuleType.STRING;
        }
    }

    /**
     * Sets this <i>Variant</i> object to the given <i>ResultSet</i> value. A
     * null value turns it into a null variant.
     * 
     * @param v The new value
     */

    public void setResultSet(ResultSet v) {
        if (v == null) {
            setNull();
        } else {
            vrset = v;
            type = WFRRuleType.RESULTSET;
        }
    }

    /**
     * Sets this <i>Variant</i> object to the given object value. Arrays other
     * than byte arrays are stored as lists. A null value turns it into a null
     * variant.
     * 
     * @param v The new value
     */

    public void setObject(Object v) {
        if (v == null) {
            setNull();
        } else {
            vobject = checkObjectType(v);
            type = WFRRuleType.OBJECT;
        }
    }

    /**
     * Returns this <i>Variant</i> object string value.
     * 
     * @return This <i>Variant</i> object string value.
     */

    public String getString() {
        String result;
        switch (type) {
            case DOUBLE:
                Resources resources = Resources.getThreadResources();
                NumberFormat nf = NumberFormat.getNumberInstance(resources.getLocale());
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(Integer.MAX_VALUE);
                result = nf.format(vdouble);
                break;
            case LONG:
                result = String.valueOf(vlong);
                break;
            case STRING:
                result = vstr.toString();
                break;
            case DATE:
                if (vdate != null) {
                    Calendar timestamp = Calendar.getInstance();
                    timestamp.setTime(vdate);
                    resources = Resources.getThreadResources();
                    result = new SimpleDateFormat(resources.getDateTimePattern())
                                    .format(timestamp.getTime());
                } else {
                    result = "";
                }
                break;
            case RESULTSET:
                result = a.a("");
                break;
            case BOOLEAN:
                result = vbool.booleanValue() ? "true" : a.a("");
                break;
            case OBJECT:
                if (vobject instanceof Blob) {
                    Blob blob = (Blob) vobject;
                    try {
                        result = new String(blob.getBytes(1, (int) blob.length()));
                        break;
                    } catch (SQLException e) {
                        logger.error(e);
                    }
                } else if (vobject instanceof Clob) {
                    Clob clob = (Clob) vobject;
                    try {
                        result = clob.getSubString(1, (int) clob.length());
                        break;
                    } catch (SQLException e) {
                        logger.error(e);
                    }
                }
                result = vobject.toString();
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object trimmed string value. It is
     * equivalent to <i>this.getString().trim()</i>.
     * 
     * @return This <i>Variant</i> object trimmed string value.
     */

    public String getTrimString() {
        return getString().trim();
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Returns this <i>Variant</i> object string builder value.
     * 
     * @return This <i>Variant</i> object string builder value.
     */

    public StringBuilder getStringBuilder() {
        StringBuilder result;
        if (type == WFRRuleType.STRING) {
            result = vstr;
        } else {
            result = new StringBuilder(getString());
        }
        return result;
    }

    /**
     * Returns the size of this <i>Variant</i> object string value.
     * 
     * @return This <i>Variant</i> object string value size.
     */

    public int getStringSize() {
        int ret;
        if (type == WFRRuleType.STRING) {
            ret = vstr != null ? vstr.length() : 0;
        } else {
            ret = toString().length();
        }
        return ret;
    }

    /**
     * Replaces each occurrence of the text search with the given replacement.
     * Returns the object itself to allow to call more methods in chain.
     * 
     * @param search String to search
     * @param replace Replacement to search String
     * @return This <i>Variant</i> object value whose occurrences of search
     *         have been replaced.
     * @throws Exception
     */

    public Variant replaceAll(String search, String replace) throws Exception {
        if (this == VARIANT_NULL) {
            throw new Exception(a.a(""));
        } else if (isStatic()) {
            throw new Exception(a.a(""));
        }
        StringBuilder src = getStringBuilder();
        int index = 0;
        while (search.length() > 0 && (index = src.indexOf(search, index)) != -1) {
            int end = index + search.length();
            int indexNewValue = index + replace.length();
            if (index >= 0 && end <= src.length()) {
                src.replace(index, end, replace);
            }
            index = indexNewValue;
        }
        if (type != WFRRuleType.STRING) {
            setValue(src);
        }
        return this;
    }

    /**
     * Replaces the first occurrence of the text search with the given
     * replacement. Returns the object itself to allow to call more methods in
     * chain.
     * 
     * @param search String to search
     * @param replace Replacement to search String
     * @return This <i>Variant</i> object value which had its first occurrence
     *         of search replaced.
     * @throws Exception
     */

    public Variant replaceFirst(String search, String replace) throws Exception {
        if (this == VARIANT_NULL) {
            throw new Exception(a.a(""));
        } else if (isStatic()) {
            throw new Exception(a.a(""));
        }
        StringBuilder src = getStringBuilder();
        int index = src.indexOf(search);
        int end = index + search.length();
        if (index >= 0 && end <= src.length()) {
            src.replace(index, end, replace);
        }
        if (type != WFRRuleType.STRING) {
            setValue(src);
        }
        return this;
    }

    /**
     * Appends the given string value to its string value at the end. The
     * variant must be of String type or null. Returns the object itself to
     * allow to call more methods in chain.
     * 
     * @param info A String variant with the string to add
     * @return A String variant representing this string and the new variable
     *         new String value.
     * @throws Exception
     */

    public Variant append(Variant... info) throws Exception {
        if (this == VARIANT_NULL) {
            throw new Exception(a.a(""));
        } else if (isStatic()) {
            throw new Exception(a.a(""));
        }
        if (type != WFRRuleType.STRING && type != WFRRuleType.NULL) {
            throw new Exception(a.a(""));
        }
        for (Variant var : info) {
            if (type == WFRRuleType.NULL || vstr == STRING_CLEAN) {
                setValue(var.getStringBuilder());
            } else {
                vstr.append(var.getStringBuilder());
            }
        }
        return this;
    }

    /**
     * Returns this <i>Variant</i> object Boolean value. If the rule type of the
     * object this <i>Variant</i> object isn't of <i>Boolean</i> type, a type
     * conversion is required and <i>WFRRuleException</i> could be thrown.
     * 
     * @return This <i>Variant</i> object <i>Boolean</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Boolean</i>
     * 
     */

    public Boolean getBoolean() throws WFRRuleException {
        Boolean result;
        switch (type) {
            case DOUBLE:
                result = vdouble > 0;
                break;
            case LONG:
                result = vlong > 0;
                break;
            case STRING:
                String value = vstr.toString();
                if (!value.equals("") && !value.equalsIgnoreCase("")
                                    && !value.equalsIgnoreCase(a.a(""))
                                    && !value.equalsIgnoreCase(a.a(""))
                                    && !value.equalsIgnoreCase(a.a(""))
                                    && !value.equalsIgnoreCase("true")) {
                    value = a.a("");
                } else {
                    value = a.a("");
                }
                result = Boolean.valueOf(value);
                break;
            case BOOLEAN:
                result = vbool.booleanValue();
                break;
            case OBJECT:
                if (vobject instanceof Boolean) {
                    result = (Boolean) vobject;
                } else {
                    result = false;
                }
                break;
            case RESULTSET:
                throw new WFRRuleException(ExceptionMessage.ERROR_BOOLEAN_CONVERSION,
                                ExceptionMessage.LABEL_TABLE);
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object Date value. If the rule type of the
     * object this <i>Variant</i>  object isn't of <i>Date</i> type, a type
     * conversion is required and <i>WFRRuleException</i> could be thrown.
     * 
     * @return This <i>Variant</i> object <i>Date</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Date</i>
     * 
     */

    public Date getDate() throws WFRRuleException {
        Date result;
        switch (type) {
            case DOUBLE:
                result = new Date(Math.round(vdouble));
                break;
            case LONG:
                result = new Date(vlong);
                break;
            case STRING:
                result = Functions.toDate(vstr.toString(), Resources.getThreadResources());
                break;
            case DATE:
                result = vdate;
                break;
            case OBJECT:
                if (vobject instanceof Date) {
                    result = (Date) vobject;
                } else {
                    result = Functions.toDate(vobject.toString(), Resources.getThreadResources());
                }
                if (result == null) {
                    throw new WFRRuleException(ExceptionMessage.ERROR_VALUE_MUST_BE_DATE,
                                    vobject.toString());
                }
                break;
            case RESULTSET:
                throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,
                                ExceptionMessage.LABEL_TABLE);
            default:
                throw new WFRRuleException(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object Double value. If the rule type of the
     * object this <i>Variant</i>  object isn't of <i>Double</i> type, a type
     * conversion is required and <i>WFRRuleException</i> could be thrown.
     * 
     * @return This <i>Variant</i> object <i>Double</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Double</i>
     * 
     */

    public Double getDouble() throws WFRRuleException {
        Double result;
        switch (type) {
            case DOUBLE:
                result = vdouble;
                break;
            case LONG:
                result = vlong.doubleValue();
                break;
            case STRING:
                Number number = Functions.toNumber(vstr.toString());
                if (number == null) {
                    throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, vstr);
                } else {
                    result = number.doubleValue();
                }
                break;
            case DATE:
                result = (double) vdate.getTime();
                break;
            case BOOLEAN:
                result = vbool ? 1.0 : 0.0;
                break;
            case OBJECT:
                if (vobject instanceof Number) {
                    result = ((Number) vobject).doubleValue();
                } else {
                    result = 0.0;
                }
                break;
            case RESULTSET:
                throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,
                                ExceptionMessage.LABEL_TABLE);
            default:
                result = 0.0;
                break;
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object Long value. If the rule type of the
     * object this <i>Variant</i>  object isn't of <i>Long</i> type, a type
     * conversion is required and <i>WFRRuleException</i> could be thrown.
     * 
     * @return This <i>Variant</i> object <i>Long</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Long</i>
     * 
     */

    public Long getLong() throws WFRRuleException {
        Long result;
        switch (type) {
            case DOUBLE:
                result = getDouble().longValue();
                break;
            case LONG:
                result = vlong;
                break;
            case STRING:
                Number number = Functions.toNumber(vstr.toString());
                if (number == null) {
                    throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, vstr);
                }
                result = number.longValue();
                break;
            case DATE:
                result = vdate.getTime();
                break;
            case BOOLEAN:
                result = vbool ? 1L : 0L;
                break;
            case OBJECT:
                if (vobject instanceof Number) {
                    result = ((Number) vobject).longValue();
                } else {
                    result = 0L;
                }
                break;
            case RESULTSET:
                throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION,
                                ExceptionMessage.LABEL_TABLE);
            default:
                result = 0L;
                break;
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object <i>ResultSet</i> value. If the rule
     * type of the object this <i>Variant</i> object isn't of <i>ResultSet</i>
     * type, a type conversion is required and <i>WFRRuleException</i> could be
     * thrown.
     * 
     * @return This <i>Variant</i> object <i>ResultSet</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>ResultSet</i>
     * 
     */

    public ResultSet getResultSet() throws WFRRuleException {
        if (type != WFRRuleType.RESULTSET) {
            throw new WFRRuleException(ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT);
        }
        return vrset;
    }

    /**
     * Returns this <i>Variant</i> object <i>Object</i> value. If the rule type
     * of the object this <i>Variant</i> object isn't equivalent to its
     * <i>Object</i> type, a type conversion is required and
     * <i>WFRRuleException</i> could be thrown.
     * 
     * @return This <i>Variant</i> object <i>Object</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Object</i>
     * 
     */

    public Object getObject() throws WFRRuleException {
        return toObject();
    }

    /**
     * It is an alias of getObject() method.
     * 
     * @return This <i>Variant</i> object <i>Object</i> value.
     * @throws WFRRuleException If the value cannot be converted to <i>Object</i>
     * 
     */
    public Object toObject() throws ClassCastException, WFRRuleException {
        Object result;
        switch (type) {
            case DOUBLE:
                result = getDouble();
                break;
            case LONG:
                result = getLong();
                break;
            case STRING:
                result = getString();
                break;
            case DATE:
                result = getDate();
                break;
            case RESULTSET:
                result = getResultSet();
                break;
            case BOOLEAN:
                result = getBoolean();
                break;
            case OBJECT:
                result = vobject;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public Object toObject(Class<?> classType) throws Exception {
        if (classType.isAssignableFrom(String.class)) {
            return getString();
        } else if (classType.isAssignableFrom(BigInteger.class)) {
            return new BigInteger(this.toString());
        } else if (classType.isAssignableFrom(BigDecimal.class)) {
            return BigDecimal.valueOf(this.getDouble());
        } else if (classType.isAssignableFrom(byte.class)) {
            return new Byte(this.getLong().byteValue());
        } else if (classType.isAssignableFrom(boolean.class)) {
            return this.getBoolean();
        } else if (classType.isAssignableFrom(double.class)) {
            return this.getDouble();
        } else if (classType.isAssignableFrom(float.class)) {
            return new Float(this.getDouble().floatValue());
        } else if (classType.isAssignableFrom(int.class)) {
            return new Integer(this.getLong().intValue());
        } else if (classType.isAssignableFrom(long.class)) {
            return this.getLong();
        } else if (classType.isAssignableFrom(short.class)) {
            return new Short(this.getLong().shortValue());
        } else if (classType.isAssignableFrom(Number.class)) {
            if (this.type == WFRRuleType.LONG) {
                return getLong();
            } else {
                return getDouble();
            }
        } else if (classType.isAssignableFrom(Date.class)) {
            return this.getDate();
        } else if (classType.isAssignableFrom(Boolean.class)) {
            return this.getBoolean();
        } else if (classType.isAssignableFrom(Calendar.class)) {
            Calendar c = Calendar.getInstance();
            c.setTime(this.getDate());
            return c;
        } else if (classType.isArray()) {
            return this.toArray(classType, false);
        } else if (vobject instanceof Map && !Map.class.isAssignableFrom(classType)) {
            try {
                Map<?, ?> map = (Map<?, ?>) vobject;
                Map<String, Method> methodsMap = new TreeMap<String, Method>(
                                String.CASE_INSENSITIVE_ORDER);
                Method[] methods = classType.getMethods();
                for (Method m : methods) {
                    if (m.getName().startsWith(a.a(""))
                                        && m.getParameterTypes().length == 1) {
                        methodsMap.put(m.getName().substring(3), m);
                    }
                }
                Constructor<?> c = classType.getConstructor();
                Object instance = c.newInstance();
                Iterator<?> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (methodsMap.containsKey(key)) {
                        Variant var = new Variant(map.get(key));
                        Class<?> type = methodsMap.get(key).getParameterTypes()[0];
                        methodsMap.get(key).invoke(instance, var.toObject(type));
                    }
                }
                return instance;

            } catch (Exception e) {
                logger.error(e);
            }
            // getFactory
        } else if (type == WFRRuleType.STRING && hasFactory(classType.getName())) {
            Method factoryParser = getFactoryParser(classType.getName());
            StringBuilder xml = getStringBuilder();
            XMLStreamReader reader = StAXUtils.createXMLStreamReader(StAXParserConfiguration.STANDALONE,
                            new ByteArrayInputStream(xml.toString().getBytes()));
            return factoryParser.invoke(null, reader);
        } else if (classType.isAssignableFrom(Byte.class)) {
            return this.getLong().byteValue();
        } else if (classType.isAssignableFrom(Double.class)) {
            return this.getDouble();
        } else if (classType.isAssignableFrom(Float.class)) {
            return this.getDouble().floatValue();
        } else if (classType.isAssignableFrom(Integer.class)) {
            return this.getLong().intValue();
        } else if (classType.isAssignableFrom(Long.class)) {
            return this.getLong();
        } else if (classType.isAssignableFrom(Short.class)) {
            return this.getLong().shortValue();
        }
        return this.toObject();
    }

    public Object toArray(Class<?> classType) throws Exception {
        return toArray(classType, true);
    }

    public Object toArray(Class<?> classType, boolean inTable) throws Exception {
        if (classType.isArray()) {
            classType = classType.getComponentType();
        }
        Object myObject = this.getObject();
        if (myObject == null) {
            return Array.newInstance(classType, 0);
        } else if (myObject.getClass().isArray()) {
            return myObject;
        } else {
            if (myObject instanceof List<?>) {
                List<?> l = (List<?>) myObject;
                Object array = Array.newInstance(classType, l.size());
                for (int i = 0; i < l.size(); i++) {
                    if (inTable) {
                        Array.set(array, i, VariantPool.get(l.get(i)));
                    } else if (l.get(i) instanceof Variant) {
                        Array.set(array, i, ((Variant) l.get(i)).toObject(classType));
                    } else {
                        Array.set(array, i, l.get(i));
                    }
                }
                return array;
            } else {
                Object array = Array.newInstance(classType, 1);
                Array.set(array, 0, myObject);
                return array;
            }
        }
    }

    public Object getJNAValue(String nativeType) throws Exception {
        if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR)) {
            return getString();
        } else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD)) {
            return getDouble().intValue();
        } else if (nativeType.equals(NATIVE_TYPE_BOOL)) {
            return getBoolean();
        } else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE)
                            || nativeType.equals(NATIVE_TYPE_TCHAR)) {
            return getDouble().byteValue();
        } else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD)) {
            return getDouble().shortValue();
        } else if (nativeType.equals(NATIVE_TYPE_WCHAR)) {
            return getString().charAt(0);
        } else if (nativeType.equals(NATIVE_TYPE_LONG)) {
            return new NativeLong(getLong());
        } else if (nativeType.equals(NATIVE_TYPE_LONG64)) {
            return getLong();
        } else if (nativeType.equals(NATIVE_TYPE_FLOAT)) {
            return getDouble().floatValue();
        } else if (nativeType.equals(NATIVE_TYPE_DOUBLE)) {
            return getDouble();
        } else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID)
                            || nativeType.equals(NATIVE_TYPE_HANDLE)) {
            return Pointer.createConstant(getLong());
        }
        throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
    }

    public static Class<?> getJNAType(String nativeType) throws WFRException {
        if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR)) {
            return String.class;
        } else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD)) {
            return Integer.class;
        } else if (nativeType.equals(NATIVE_TYPE_BOOL)) {
            return Boolean.class;
        } else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE)
                            || nativeType.equals(NATIVE_TYPE_TCHAR)) {
            return Byte.class;
        } else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD)) {
            return Short.class;
        } else if (nativeType.equals(NATIVE_TYPE_WCHAR)) {
            return Character.class;
        } else if (nativeType.equals(NATIVE_TYPE_LONG)) {
            return NativeLong.class;
        } else if (nativeType.equals(NATIVE_TYPE_LONG64)) {
            return Long.class;
        } else if (nativeType.equals(NATIVE_TYPE_FLOAT)) {
            return Float.class;
        } else if (nativeType.equals(NATIVE_TYPE_DOUBLE)) {
            return Double.class;
        } else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID)
                            || nativeType.equals(NATIVE_TYPE_HANDLE)) {
            return Pointer.class;
        }
        throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
    }

    /**
     * Returns the equivalent value of this <i>Variant</i> object for its
     * communication with the web browser.
     * 
     * @return The equivalent JavaScript <i>String</i> of this <i>Variant</i>
     *         object.
     */
    public String toJS() {
        StringBuilder result = new StringBuilder();
        switch (type) {
            case DOUBLE:
                result.append(vdouble.doubleValue());
                break;
            case LONG:
                result.append(vlong.longValue());
                break;
            case STRING:
                result.append(a.a("")).append(Functions.stringToJs(vstr.toString()));
                result.append(a.a(""));
                break;
            case DATE:
                if (vdate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(vdate);
                    result.append(a.a(""));
                    result.append(c.get(Calendar.YEAR)).append(a.a(""));
                    result.append(c.get(Calendar.MONTH)).append(a.a(""));
                    result.append(c.get(Calendar.DAY_OF_MONTH)).append(a.a(""));
                    result.append(c.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
                    result.append(c.get(Calendar.MINUTE)).append(a.a(""));
                    result.append(c.get(Calendar.SECOND)).append(a.a(""));
                } else {
                    result.append(a.a(""));
                }
                break;
            case RESULTSET:
                Map<String, Variant> map = new HashMap<String, Variant>();
                try {
                    for (int i = 1; i <= vrset.getMetaData().getColumnCount(); i++) {
                        String name = vrset.getMetaData().getColumnName(i);
                        Variant value = new Variant(vrset.getObject(i));
                        map.put(name, value);
                    }
                } catch (SQLException e) {
                    logger.error(e);
                }
                result.append(mapToJs(map));
                break;
            case BOOLEAN:
                result.append(vbool);
                break;
            case OBJECT:
                if (vobject instanceof Time) {
                    Time d = (Time) vobject;
                    if (d != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(d.getTime());
                        result.append(a.a(""));
                        result.append(c.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
                        result.append(c.get(Calendar.MINUTE)).append(a.a(""));
                        result.append(c.get(Calendar.SECOND)).append(a.a(""));
                        result.append(c.get(Calendar.MILLISECOND)).append(a.a(""));
                    } else {
                        result.append(a.a(""));
                    }
                } else if (vobject instanceof List) {
                    result.append(iterableToJs(List.class.cast(vobject)));
                } else if (vobject instanceof Object[]) {
                    result.append(iterableToJs(Object[].class.cast(vobject)));
                } else if (vobject instanceof Map) {
                    result.append(mapToJs(Map.class.cast(vobject)));
                } else {
                    result.append(a.a(""));
                    if (vobject != null) {
                        result.append(Functions.stringToJs(vobject.toString()));
                    }
                    result.append(a.a(""));
                }

                break;
            default:
                result.append(a.a(""));
        }
        return result.toString();
    }

    /**
     * Returns the equivalent value of any <i>Object</i> array passed as
     * parameter for its communication with the web browser.
     * 
     * @param col The array to be converted to a string.
     * @return The equivalent JavaScript <i>String</i> of the array.
     */
    public String iterableToJs(Object[] col) {
        if (col == null) {
            return a.a("");
        } else {
            return iterableToJs(Arrays.asList(col));
        }
    }

    /**
     * Returns the equivalent value of any <i>Iterable</i> object passed as
     * parameter for its communication with the web browser.
     * 
     * @param col The collection to be converted to a string.
     * @return The equivalent JavaScript <i>String</i> of an <i>Iterable</i>
     *         object.
     */
    public String iterableToJs(Iterable<?> col) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        boolean first = true;
        if (col != null) {
            Iterator<?> it = col.iterator();
            while (it.hasNext()) {
                Object value = it.next();
                if (!first) {
                    sb.append(a.a(""));
                } else {
                    first = false;
                }
                if (value instanceof Variant) {
                    sb.append(((Variant) value).toJS());
                } else {
                    Variant var = new Variant(value);
                    sb.append(var.toJS());
                }

            }
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * Returns the equivalent value of any <i>Map</i> object passed as
     * parameter for its communication with the web browser.
     * 
     * @param col The map to be converted to a string.
     * @return The equivalent JavaScript <i>String</i> of a <i>Map</i> object.
     */
    public String mapToJs(Map<?, ?> col) {
        StringBuilder sb = new StringBuilder();
        if (col != null && col.size() != 0) {
            sb.append(a.a(""));
            Iterator<?> i = col.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                sb.append(a.a(""));
                if (key instanceof Variant) {
                    sb.append(((Variant) key).toJS());
                } else {
                    Variant k = new Variant(key);
                    sb.append(k.toJS());
                }
                sb.append(a.a(""));
                Object value = col.get(key);
                if (value instanceof Variant) {
                    sb.append(((Variant) value).toJS());
                } else {
                    Variant v = new Variant(value);
                    sb.append(v.toJS());
                }
                sb.append(a.a(""));
            }
        } else {
            return a.a("");
        }
        return sb.toString();
    }

    /**
     * Compares this <i>Variant</i> object with another one according to this
     * object rule type. Any error during the comparison results in -1.
     * 
     * @param v The <i>Variant</i> object to compare with
     * @return 0 if equal, 1 if greater, -1 otherwise
     */
    @Override
    public int compareTo(Variant v) throws ClassCastException {
        int result = -1;
        try {
            if (type == WFRRuleType.NULL && v == null) {
                result = 0;
            } else if (type == WFRRuleType.NULL && v != null) {
                if (v.getType() == WFRRuleType.NULL) {
                    result = 0;
                }
            } else if (type != WFRRuleType.NULL && v != null) {
                switch (type) {
                    case DOUBLE:
                        if (vdouble.doubleValue() == v.getDouble().doubleValue()) {
                            result = 0;
                        } else if (vdouble > v.getDouble()) {
                            result = 1;
                        } else {
                            result = -1;
                        }
                        break;
                    case LONG:
                        if (vlong.longValue() == v.getLong().longValue()) {
                            result = 0;
                        } else if (vlong > v.getLong()) {
                            result = 1;
                        } else {
                            result = -1;
                        }
                        break;
                    case STRING:
                        result = vstr.toString().compareTo(v.getString());
                        if (result <= -1) {
                            result = -1;
                        } else if (result >= 1) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                        break;
                    case DATE:
                        try {
                            result = vdate.compareTo(v.getDate());
                        } catch (Exception e) {
                            result = -1;
                        }
                        break;
                    case RESULTSET:
                        result = vrset == v.getResultSet() ? 0 : -1;
                        break;
                    case BOOLEAN:
                        result = vbool.booleanValue() == v.getBoolean().booleanValue() ? 0 : -1;
                        break;
                    case OBJECT:
                        if (vobject.equals(v.getObject())) {
                            result = 0;
                        } else if (vobject instanceof Comparable) {
                            result = ((Comparable) vobject).compareTo(v.getObject());
                        } else {
                            result = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            logger.error("SYSTEM", "", e);
        }
        return result;
    }

    /**
     * Returns this <i>Variant</i> object rule type.
     * 
     * @return This <i>Variant</i> object rule type.
     */

    public WFRRuleType getType() {
        return type;
    }

    /**
     * Sets this <i>Variant</i> object rule type.
     * 
     * @param type This <i>Variant</i> object rule type.
     */

    public void setType(WFRRuleType type) {
        this.type = type;
    }

    /**
     * Returns true if this <i>Variant</i> object rule type is
     * WFRRuleType.NULL.
     * 
     * @return True if rule type is WFRRuleType.NULL.
     */

    public Boolean isNull() {
        return type == WFRRuleType.NULL;
    }

    /**
     * Sets if an <i>Variant</i> object is static and, therefore,
     * should not change its value.
     * 
     * @param staticVariant If an <i>Variant</i> object is static.
     */

    public void setStatic(boolean staticVariant) {
        this.staticVariant = staticVariant;
    }

    /**
     * Returns if an <i>Variant</i> object is static and, therefore,
     * should not change its value.
     * 
     * @return If an <i>Variant</i> object is static.
     */

    public boolean isStatic() {
        return staticVariant;
    }

    /**
     * Returns true if this <i>Variant</i> object value represents a numerical
     * value, e.g. the value is of Number class.
     * 
     * @return True if numeric
     */

    public Boolean isNumeric() {
        return type == WFRRuleType.DOUBLE || type == WFRRuleType.LONG
                        || (type == WFRRuleType.OBJECT && vobject instanceof Number);
    }

    /**
     * Appends the string value of this <i>Variant</i> object to the string
     * builder parameter passed as argument.
     * 
     * @param sb A string builder to appends in
     * @return The string builder passed as argument with the <i>Variant</i>
     *         object string value attached.
     */
    public StringBuilder appendTo(StringBuilder sb) {
        if (type == WFRRuleType.STRING) {
            return vstr != null ? sb.append(vstr) : sb;
        } else {
            return sb.append(toString());
        }
    }

    private String getXMLIterable(Object[] col, int level) {
        if (col == null) {
            return null;
        } else {
            return getXMLIterable(Arrays.asList(col), level);
        }
    }

    private String getXMLIterable(Iterable<?> col, int level) {
        StringBuilder sb = new StringBuilder();
        sb.append(DEBUG_XML_HEADER);
        sb.append(a.a(""));
        if (col != null) {
            Iterator<?> i = col.iterator();
            while (i.hasNext()) {
                Object value = i.next();
                sb.append(a.a("")).append(
                            Functions.stringToXMLString(getReducedString(VariantPool.get(value)).value)).append(
                            a.a(""));
                if (value instanceof Variant) {
                    sb.append(Functions.stringToXMLString(((Variant) value)
                                    .getXMLString(level + 1)));
                } else {
                    sb.append(Functions.stringToXMLString(VariantPool.get(value).getXMLString(
                                    level + 1)));
                }
                sb.append(a.a(""));
            }
        }
        sb.append(a.a(""));
        return sb.toString();
    }

    private String getXMLMap(Map<?, ?> col, String name, int level) {
        StringBuilder sb = new StringBuilder();
        sb.append(DEBUG_XML_HEADER);
        sb.append(a.a("")).append(name).append(
                        a.a(""));
        if (col != null) {
            Iterator<?> i = col.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                if (key == null || !(key instanceof String)
                                    || !((String) key).equals(a.a(""))) {
                    Object value = col.get(key);
                    sb.append(a.a(""));
                    sb.append(a.a("")).append(
                                    Functions.stringToXMLString(getReducedString(
                                                    VariantPool.get(key)).value)).append(
                                    a.a(""));
                    if (key instanceof Variant) {
                        sb.append(Functions.stringToXMLString(((Variant) key)
                                        .getXMLString(level + 1)));
                    } else {
                        sb.append(Functions.stringToXMLString(VariantPool.get(key).getXMLString(
                                        level + 1)));
                    }
                    sb.append(a.a(""));
                    sb.append(a.a("")).append(
                                    Functions.stringToXMLString(getReducedString(
                                                    VariantPool.get(value)).value)).append(
                                    a.a(""));
                    if (value instanceof Variant) {
                        sb.append(Functions.stringToXMLString(((Variant) value).getXMLString(level + 1)));
                    } else {
                        sb.append(Functions.stringToXMLString(VariantPool.get(value).getXMLString(
                                        level + 1)));
                    }
                    sb.append(a.a(""));
                    sb.append(a.a(""));
                }
            }
        }
        sb.append(a.a(""));
        return sb.toString();
    }

    /**
     * Returns true if there is a parser (constructor) for the class passed as
     * argument.
     * 
     * @param classname The parser full class name
     * @return True if there is a parser (constructor) for the passed class name
     */
    public static boolean hasFactory(String classname) {
        try {
            Method m = getFactoryParser(classname);
            if (m != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the parser (constructor) for the class passed as argument.
     * 
     * @param classname The parser full class name
     * @return The Method object  for the parser (constructor)
     * @throws NoSuchMethodException If the constructor method isn't exists
     * @throws ClassNotFoundException If the parser class cannot be found
     */

    public static Method getFactoryParser(String classname) throws NoSuchMethodException,
                    ClassNotFoundException {
        return getFactory(classname).getMethod(a.a(""),
                        new Class[] {XMLStreamReader.class});
    }

    /**
     * Returns the class with parser for the class passed as argument.
     * 
     * @param classname The class name
     * @return The class with parser for the class passed as argument
     * @throws ClassNotFoundException If the parser class cannot be found
     */

    public static Class<?> getFactory(String classname) throws ClassNotFoundException {
        return WebrunClassLoader.forName(classname + a.a(""));
    }

    /**
     * Inverts the <i>Variant</i> object sign if its rule type is of Number type
     * and negates his Boolean value if its rule type is of Boolean type.
     * 
     * @throws WFRRuleException In the case exists a rule type
     * conversion error
     */

    public void not() throws WFRRuleException {
        switch (type) {
            case DOUBLE:
                setValue(Double.valueOf(-getDouble().doubleValue()));
                break;
            case LONG:
                setValue(Long.valueOf(-getLong().longValue()));
                break;
            case STRING:
                setValue(Double.valueOf(-getDouble().doubleValue()));
                break;
            case BOOLEAN:
                setValue(Boolean.valueOf(!getBoolean().booleanValue()));
                break;
            default:
                break;
        }
    }

    /**
     * Returns this <i>Variant</i> object xml string value.
     * 
     * @return This <i>Variant</i> object xml string value.
     */
    public String getXMLString() {
        return getXMLString(1);
    }

    /**
     * Returns this <i>Variant</i> object xml string value at the given
     * recursion level.
     * 
     * @param level Xml recursion level
     * @return This <i>Variant</i> object xml string value.
     */
    private String getXMLString(int level) {
        String value = "";
        String icon = a.a("");
        String type = getType().getFlowName();
        String objType = "";
        if (!isNull()) {
            switch (this.type) {
                case DOUBLE:
                case LONG:
                case STRING:
                case DATE:
                case BOOLEAN:
                    value = getString();
                    break;
                case RESULTSET:
                    String xml = getXMLResultSetCurrentRow();
                    if (xml != null) {
                        value = xml;
                        icon = a.a("");
                        objType = a.a("");
                    } else {
                        value = "[Table]";
                    }
                    break;
                case OBJECT:
                    objType = vobject.getClass().getSimpleName();
                    if (level > MAX_OBJECT_XML_LEVEL) {
                        value = getString();
                    } else if (vobject instanceof byte[]) {
                        value = Functions.encodeStringToBase64((byte[]) vobject);
                        objType = a.a("");
                        icon = a.a("");
                    } else if (vobject.getClass().isArray()) {
                        value = getXMLIterable((Object[]) vobject, level);
                        icon = a.a("");
                        objType = a.a("");
                    } else if (vobject instanceof Iterable) {
                        value = getXMLIterable((Iterable<?>) vobject, level);
                        icon = a.a("");
                        objType = a.a("");
                    } else if (vobject instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) vobject;
                        value = getXMLMap(map, vobject.getClass().getSimpleName(), level);
                        icon = a.a("");
                        objType = a.a("");
                    } else if (vobject instanceof Blob) {
                        Blob b = (Blob) vobject;
                        try {
                            value = Functions.encodeStringToBase64(b.getBytes(1, (int) b.length()));
                        } catch (SQLException e) {
                            logger.error(e);
                        }
                        icon = a.a("");
                        objType = a.a("");
                    } else if (vobject instanceof Clob) {
                        Clob b = (Clob) vobject;
                        try {
                            value = b.getSubString(1, (int) b.length());
                        } catch (SQLException e) {
                            logger.error(e);
                        }
                        objType = "";
                    } else {
                        value = getXMLMap(Functions.objectToMap(vobject), vobject.getClass()
                                        .getSimpleName(), level);
                        icon = a.a("");
                        objType = a.a("");
                    }
                    break;
                default:
                    break;
            }
        }
        return Functions.formatMessage(DEBUG_XML_VARIABLE, isNull(), icon, type, objType, String
                        .valueOf(hashCode()), Functions.stringToXMLString(value));
    }

    public VariantReducedInfo getReducedString() {
        return getReducedString(this, VALUE_MAX_CHARS);
    }

    public VariantReducedInfo getReducedString(int maxChars) {
        return getReducedString(this, maxChars);
    }

    public VariantReducedInfo getReducedString(Variant var) {
        return getReducedString(var, VALUE_MAX_CHARS);
    }

    public VariantReducedInfo getReducedString(Variant var, int maxChars) {
        VariantReducedInfo reducedInfo = new VariantReducedInfo();
        reducedInfo.value = "";
        if (!var.isNull()) {
            switch (var.type) {
                case DOUBLE:
                case LONG:
                case STRING:
                case DATE:
                case BOOLEAN:
                    reducedInfo.value = var.getString();
                    break;
                case RESULTSET:
                    reducedInfo.value = "[Table]";
                    reducedInfo.reduced = true;
                    break;
                case OBJECT:
                    if (var.vobject instanceof byte[] || var.vobject instanceof Blob) {
                        reducedInfo.value = "[Binary]";
                        reducedInfo.reduced = true;
                    } else if (var.vobject instanceof Iterable || var.vobject.getClass().isArray()) {
                        reducedInfo.value = "[Collection]";
                        reducedInfo.reduced = true;
                    } else if (var.vobject instanceof Map) {
                        reducedInfo.value = "[Map]";
                        reducedInfo.reduced = true;
                    } else if (var.vobject instanceof Clob) {
                        reducedInfo.value = var.getString();
                    } else {
                        reducedInfo.value = a.a("")
                                            + var.vobject.getClass().getSimpleName() + "";
                        reducedInfo.reduced = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (!reducedInfo.reduced && maxChars > -1 && reducedInfo.value.length() > maxChars) {
            reducedInfo.reduced = true;
            reducedInfo.value = reducedInfo.value.substring(0, maxChars)
                            + a.a("");
        }
        return reducedInfo;
    }

    /**
     * Returns the XML information of this <i>Variant</i> object.
     * 
     * @return The XML information of this <i>Variant</i> object.
     */

    public String getXMLResultSetCurrentRow() {
        String value = null;
        if (type == WFRRuleType.RESULTSET && vrset != null) {
            boolean hasData = DBConnection.resultSetHasData(vrset);
            StringBuilder rowsH = new StringBuilder();
            StringBuilder rowsD = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(a.a(""));
            try {
                ResultSetMetaData meta = vrset.getMetaData();
                String tableName = Functions.stringToXMLString(meta.getTableName(1));
                if (tableName == null || tableName.trim().length() == 0) {
                    tableName = a.a("");
                }
                String catalogName = Functions.stringToXMLString(meta.getCatalogName(1));
                if (catalogName == null || catalogName.trim().length() == 0) {
                    catalogName = a.a("");
                }
                String entity = Functions.formatMessage(DEBUG_XML_ENTITY, tableName, catalogName);
                rowsH.append(a.a(""));
                rowsH.append(entity);
                rowsD.append(a.a(""));
                if (hasData) {
                    rowsD.append(a.a(""));
                }
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String colName = Functions.stringToXMLString(meta.getColumnName(i));
                    String colFriName = Functions.stringToXMLString(meta.getColumnLabel(i));
                    String type = meta.getColumnTypeName(i);
                    int sqlType = meta.getColumnType(i);
                    int scale = meta.getScale(i);
                    int precision = 0;
                    try {
                        precision = meta.getPrecision(i);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    String size = "";
                    String precisionS = "";
                    String scaleS = "";
                    boolean date = Functions.isSQLDate(sqlType);
                    boolean timestamp = Functions.isSQLTimestamp(sqlType);
                    boolean time = Functions.isSQLTime(sqlType);
                    if (type.equalsIgnoreCase(a.a("")) || sqlType == Types.CLOB) {
                        size = a.a("");
                        type = a.a("");
                    } else if (Functions.isSQLInteger(sqlType, scale, precision)) {
                        size = a.a("");
                        type = a.a("");
                    } else if (Functions.isSQLDouble(sqlType, scale, precision)) {
                        size = a.a("");
                        scaleS = a.a("");
                        type = "float";
                    } else if (Functions.isSQLNumeric(sqlType, scale, precision)) {
                        precisionS = a.a("") + precision
                                            + a.a("");
                        scaleS = a.a("") + scale
                                            + a.a("");
                        type = "float";
                    } else if (Functions.isSQLBoolean(sqlType)) {
                        type = a.a("");
                    } else if (date) {
                        type = a.a("");
                    } else if (timestamp) {
                        type = a.a("");
                    } else if (time) {
                        type = a.a("");
                    } else if (sqlType == Types.BINARY || sqlType == Types.BLOB
                                        || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY) {
                        type = a.a("");
                    } else {
                        type = a.a("");
                        size = a.a("") + meta.getColumnDisplaySize(i)
                                            + a.a("");
                    }
                    String entry = Functions.formatMessage(DEBUG_XML_ATTRIBUTE, colName, colFriName,
                                    type, size, precisionS, scaleS);
                    rowsH.append(entry);
                    if (hasData) {
                        Object o = vrset.getObject(i);
                        boolean isnull = o == null;
                        String rdata = "";
                        if (!isnull) {
                            if (o instanceof byte[]) {
                                rdata = Functions.encodeStringToBase64((byte[]) o);
                            } else if (date) {
                                rdata = new SimpleDateFormat(a.a(""))
                                                .format(vrset.getDate(i));
                            } else if (timestamp) {
                                rdata = new SimpleDateFormat(a.a(""))
                                                .format(vrset.getTimestamp(i));
                            } else if (time) {
                                rdata = new SimpleDateFormat(a.a(""))
                                                .format(vrset.getTime(i));
                            } else {
                                rdata = Functions.stringToXMLString(o.toString());
                            }
                        }
                        String field = Functions.formatMessage(DEBUG_XML_FIELD, colName,
                                        Boolean.valueOf(isnull), rdata);
                        rowsD.append(field);
                    }
                }
                if (hasData) {
                    rowsD.append(a.a(""));
                }
                rowsD.append(a.a(""));
                rowsH.append(a.a(""));
                rowsH.append(a.a(""));
                sb.append(rowsH);
                sb.append(rowsD);
            } catch (SQLException e) {
                // the XML is closed with whatever was built so far
            }
            sb.append(a.a(""));
            value = sb.toString();
        }
        return value;
    }

    public class VariantReducedInfo {

        String value;

        boolean reduced;
    }
}
