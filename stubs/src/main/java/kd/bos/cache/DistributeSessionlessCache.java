// Stand-in for the host's distributed cache: maps of strings by key, each key living for its timeout.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** A copy of every field kept under the key; empty when the key is unknown or expired. */
    public Map<String, String> getAll(String key) {
        Entry e = live(key);
        if (e == null) {
            return new HashMap<>();
        }
        synchronized (e) {
            return new HashMap<>(e.fields);
        }
    }

    /** Puts the fields under the key, which then lives timeoutSeconds from now. */
    public void put(String key, Map<String, String> fields, int timeoutSeconds) {
        Entry e = entries.compute(key, (k, old) -> old == null || old.expired() ? new Entry() : old);
        synchronized (e) {
            e.fields.putAll(fields);
            e.expiresAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
        }
    }

    /** Removes the named fields of the key. */
    public void remove(String key, String[] fields) {
        Entry e = live(key);
        if (e != null) {
            synchronized (e) {
                for (String f : fields) {
                    e.fields.remove(f);
                }
            }
        }
    }

    /** Removes the key with all its fields. */
    public void remove(String key) {
        entries.remove(key);
    }

    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expired()) {
            entries.remove(key, e);
            return null;
        }
        return e;
    }


    private static final class Entry {
        private final Map<String, String> fields = new HashMap<>();
        private volatile long expiresAt = Long.MAX_VALUE;

        private boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
}
