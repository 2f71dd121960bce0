/*
 * Keeps one shared instance per distinct value. The add method stores a value the first time it is
 * seen and afterwards returns that stored instance. The get methods look a value up without
 * storing it and return null if it is absent.
 */
package com.britedor.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommonObjectPool {
    static private Map map = null;
    private static CommonObjectPool me = null;

    public CommonObjectPool() {
        map = Collections.synchronizedMap(new HashMap());
    }

    public static CommonObjectPool getOnlyInstance() {
        synchronized (CommonObjectPool.class) {
            if (me == null) {
                me = new CommonObjectPool();
            }

            return me;
        }
    }

    public Object add(Object o) {
        Object result = null;

        // Lookup and insert happen under one lock, so threads adding equal values all receive the
        // same stored object.
        synchronized (map) {
            result = map.get(o);

            if (result == null) {
                map.put(o, o);
                result = o;
            }
        }

        return result;
    }

    /**
     * Arrays match by identity, not contents, so only the same array object is found again.
     */
    public char[] add(char[] o) {
        return (char[]) add((Object) o);
    }

    public Object get(Object o) {
        return map.get(o);
    }

    public String get(String o) {
        return (String) map.get(o);
    }

    public BigDecimal get(BigDecimal o) {
        return (BigDecimal) map.get(o);
    }
}
