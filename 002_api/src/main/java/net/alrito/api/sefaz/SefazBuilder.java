/*
 * Fills JAXB-generated objects and turns values into the strings those objects hold. The
 * constructor builds one JAXBUtils for the context path the subclass returns. createObject
 * resolves a requested type to the class with the same simple name in the most specific package of
 * the subclass hierarchy. The static helpers format dates and decimals with fixed patterns, turn
 * null into null and compute a modulo 11 check digit.
 */
package net.alrito.api.sefaz;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.alrito.api.AlriToException;
import net.alrito.api.utils.JAXBUtils;

import org.apache.commons.lang.StringUtils;

public abstract class SefazBuilder {

    protected JAXBUtils jaxb;

    /**
     * getJAXBContextPath is called here, before subclass field initializers run, so an override
     * must return its path without relying on instance fields.
     */
    public SefazBuilder() throws AlriToException {
        jaxb = new JAXBUtils(getJAXBContextPath());
    }

    protected abstract String getJAXBContextPath();

    protected <T> T createObject(Class<T> declaredType) throws AlriToException {
        try {
            // The resolved class must have an accessible no-argument constructor, otherwise the
            // reflection error is rethrown as AlriToException.
            return (T) getObjectClass(declaredType).newInstance();
        } catch (InstantiationException e) {
            throw new AlriToException(e);
        } catch (IllegalAccessException e) {
            throw new AlriToException(e);
        }
    }

    // Looks for a class with the same simple name in the package of this class or of its superclasses.
    protected Class getObjectClass(Class declaredType) throws AlriToException {
        // Example: for a subclass in package a.b whose parent is in a.c, Foo is tried as a.b.Foo,
        // then a.c.Foo, and so on up to Object; once the superclass chain ends, the exception
        // below is thrown.
        Class context = getClass();
        while (context != null) {
            try {
                return Class.forName(context.getPackage().getName() + "." + declaredType.getSimpleName());
            } catch (ClassNotFoundException e) {
                context = context.getSuperclass();
            }
        }
        throw new AlriToException("Something is rotten in the state of Denmark.");
    }

    protected static String formatDate(Date d) {
        // A new SimpleDateFormat is made on each call because that class keeps mutable state and
        // is not safe to share between threads; the JVM default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    protected static String formatDateTime(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }   

    protected static String formatDec(Number n, String format) {
        return formatDec(n, format, "0");
    }   

    protected static String formatDec(Number n, String format, String zero) {
        // Zero, negative zero included, returns the given zero text instead of the pattern, so
        // formatDec(0, "0.00") gives "0" and the Opc variants give null. Other values use English
        // symbols, so the decimal separator is a dot: 1234.5 with "0.00" gives "1234.50".
        if (n != null) {
            if (Math.signum(n.doubleValue()) == 0.0) {
                return zero;
            } else {
                return new DecimalFormat(format, new DecimalFormatSymbols(Locale.ENGLISH)).format(n);
            }
        }
        return null;
    }

    protected static String formatDec1302(Number n) {
        return formatDec(n, "0.00");
    }

    protected static String formatDec1302Opc(Number n) {
        return formatDec(n, "0.00", null);
    }

    protected static String formatDec1203(Number n) {
        return formatDec(n, "0.000");
    }

    protected static String formatDec1104(Number n) {
        return formatDec(n, "0.0000");
    }

    protected static String formatDec0302(Number n) {
        return formatDec(n, "0.00");
    }

    protected static String formatDec1110v(Number n) {
        return formatDec(n, "0.0000000000");
    }


    protected static String formatDec1104v(Number n) {
        return formatDec(n, "0.0000");
    }

    protected static String formatDec1204(Number n) {
        return formatDec(n, "0.0000");
    }

    protected static String formatDec1204v(Number n) {
        return formatDec(n, "0.0000");
    }

    protected static String formatDec0302a04(Number n) {
        return formatDec(n, "0.0000");
    }	

    protected static String formatDec0302a04Opc(Number n) {
        return formatDec(n, "0.0000", null);
    }	

    protected static String valueOf(Object obj) {
        return obj == null ? null : obj.toString();
    }

    protected static String valueOf(Object obj, int size, String padStr) {
        // Pads on the left up to size with padStr and leaves longer text as it is, so 7 with size
        // 3 and "0" gives "007".
        return obj == null ? null : StringUtils.leftPad(obj.toString(), size, padStr);
    }

    public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
        // A null or blank name gives null. Any other name must match a constant exactly, or
        // Enum.valueOf throws IllegalArgumentException.
        return name == null || name.trim().length() == 0 ? null : Enum.valueOf(enumType, name);
    }

    // Modulo 11 check digit, weights 2..9 applied from the rightmost digit.
    protected static String calcMod11(String chave) {
        int total = 0;
        int peso = 2;
        for(int i = 0; i < chave.length(); i++) {
            total += (chave.charAt(chave.length() - 1 - i) - '0') * peso;
            if (++peso == 10) {
                peso = 2;
            }
        }
        // Each character counts as its code minus '0'. For "123": 3*2 + 2*3 + 1*4 = 16 and 16 % 11
        // = 5, so the digit is 11 - 5 = 6. Remainders 0 and 1 give 0, which keeps the result to
        // one digit.
        int resto = total % 11;
        return valueOf( resto == 0 || resto == 1 ? 0 : 11 - resto );
    }
}
