/*
 * Converts Java values into Variant objects. A null of any reference type yields
 * Variant.VARIANT_NULL, and booleans yield the shared VARIANT_TRUE or VARIANT_FALSE. Double, Long
 * and Date values are cached in static Hashtables, so equal values get back the same Variant
 * instance; the primitive and Float overloads box or widen their input and then reach those
 * caches. Strings, characters, string builders and result sets always get a new Variant. The
 * remove methods evict a cached value, so its next request builds a fresh Variant.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool {

    public static final boolean ENABLED = true;
    public static final int INITIAL_POOL_SIZE = 1000;
    /**
     * Bounds cache growth. A put happens only while a map holds at most 10000 entries, so a cache
     * can reach 10001 entries; after that, each unseen value gets a new uncached Variant on every
     * call.
     */
    public static final int MAX_POOL_SIZE = 10000;
    public static final int MAX_SIZE_STRING = 100;
    
    private static final Map<Double, Variant> doublePool = new Hashtable<Double, Variant>(INITIAL_POOL_SIZE);
    private static final Map<Long, Variant> longPool = new Hashtable<Long, Variant>(INITIAL_POOL_SIZE);
    private static final Map<Date, Variant> datePool = new Hashtable<Date, Variant>(INITIAL_POOL_SIZE);

    /**
     * The overload is chosen by the compile-time type. A Double passed as Object lands here and
     * gets a new uncached Variant, not the pooled one, while a Variant is returned as is.
     */
    public static final Variant get(Object v) {
        if (v == null) return Variant.VARIANT_NULL;
        else if (v instanceof Variant) return (Variant) v; else return new Variant(v);
    }

    /**
     * A char becomes a one-character String Variant and is not cached.
     */
    public static final Variant get(char v) {
        return new Variant(String.valueOf(v));
    }
    
    
    
    /**
     * Date keys are matched with Date.equals on their milliseconds. Changing a Date after it has
     * been cached changes its hash, so later lookups for that instant can miss the entry.
     */
    public static final Variant get(Date v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant var;
            if ((var = datePool.get(v)) == null) {
                var = new Variant(v);
                if (datePool.size() <= MAX_POOL_SIZE) datePool.put(v, var);
            }
            return var;
        }
    }    
    public static final Variant get(StringBuilder v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(v);
        }
    }    

    /**
     * Copies the buffer's current contents into a new StringBuilder, so later edits to the
     * StringBuffer do not reach the Variant.
     */
    public static final Variant get(StringBuffer v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(new StringBuilder(v));
        }
    }    
    
    public static final Variant get(ResultSet v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(v);
        }
    }    
    
    public static final Variant get(String v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(v);
        }
    }    

    public static final Variant get(Boolean v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else if (v) {
            return Variant.VARIANT_TRUE;
        } else {
            return Variant.VARIANT_FALSE;
        }
    }

    /**
     * Keys are compared with Double.equals, so 0.0 and -0.0 get separate entries and every NaN
     * shares one entry.
     */
    public static final Variant get(Double v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant var;
            if (ENABLED && (var = doublePool.get(v)) == null) {
                var = new Variant(v);
                if (doublePool.size() <= MAX_POOL_SIZE) doublePool.put(v, var);
            }
            return var;
        }
    }

    public static final Variant get(Long v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant var;
            if (ENABLED && (var = longPool.get(v)) == null) {
                var = new Variant(v);
                if (longPool.size() <= MAX_POOL_SIZE) longPool.put(v, var);
            }
            return var;
        }
    }    

    public static final Variant get(Variant v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return v;            
        }
    }
    
    /**
     * Widens to double and goes through the Double cache. 1.5f shares the entry of 1.5, but 0.1f
     * becomes 0.10000000149011612 and gets its own entry apart from 0.1.
     */
    public static final Variant get(Float v) {
        if (v == null) {
            return Variant.VARIANT_NULL;
        } else {
            return get(v.doubleValue());
        }
    }

    public static final Variant get(double v) {
        return get(new Double(v));
    }

    public static final Variant get(float v) {
        return get(new Float(v));
    }

    public static final Variant get(long v) {
        return get(new Long(v));
    }

    public static final Variant get(boolean v) {
        return get(Boolean.valueOf(v));
    }

    public static final void remove(String v) {
    }

    /**
     * Evicting leaves Variants already handed out untouched: their holders keep the old instance,
     * and the next get builds a new one.
     */
    public static final void remove(Double v) {
        if (doublePool != null) {
            doublePool.remove(v);
        }
    }

    public static final void remove(Long v) {
        if (longPool != null) {
            longPool.remove(v);
        }
    }    
    
    public static final void remove(Date v) {
        if (datePool != null) {
            datePool.remove(v);
        }
    }    

}
