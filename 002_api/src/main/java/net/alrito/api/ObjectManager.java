/*
 * Keeps a process-wide registry from random UUID strings to objects; every method locks the one
 * shared map, so calls from several threads don't interleave.
 */
package net.alrito.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ObjectManager {

    private static Map<String, Object> objectList = new HashMap<String, Object>();

    /**
     * An object equal to one already stored gets that existing id instead of a second entry.
     */
    public static String put(Object object) {
        synchronized (objectList) {
            String id = getKey(object);
            if (id == null) {
                id = UUID.randomUUID().toString();
                objectList.put(id, object);
            }
            return id;
        }
    }

    public static void remove(String id) {
        synchronized (objectList) {
            if (objectList.containsKey(id))
                objectList.remove(id);
        }
    }

    public static Object get(String id) {
        synchronized (objectList) {
            if (objectList.containsKey(id))
                return objectList.get(id);
            else
                return null;
        }
    }

    /**
     * Linear scan using equals, so value must not be null; null means not registered.
     */
    public static String getKey(Object value) {
        synchronized (objectList) {
            for (Map.Entry<String, Object> entry : objectList.entrySet()) {
                if (value.equals(entry.getValue()))
                    return entry.getKey();
            }
            return null;
        }
    }
}
