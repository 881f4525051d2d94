/*
 * Stores objects by string key in a ConcurrentHashMap shared across threads; add replaces an
 * earlier value, and null keys or values throw NullPointerException.
 */
package es.lornelio.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache of objects by key.
 */
public class Cache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public Object get(final String key) {
        return entries.get(key);
    }

    public void add(final String key, final Object value) {
        entries.put(key, value);
    }
}
