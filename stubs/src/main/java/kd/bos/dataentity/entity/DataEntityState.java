// Stand-in for the host's data entity state: per entry, the paging of its rows (start row, page size, row count); the properties set and the values as last read or written.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataEntityState {
    private final Map<String, Integer> startRowIndex = new HashMap<>();
    private final Map<String, Integer> pageSize = new HashMap<>();
    private final Map<String, Integer> rowCount = new HashMap<>();
    private final Map<String, Object> stored = java.util.Collections.synchronizedMap(new HashMap<>());
    private final java.util.Set<String> dirty = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static String key(String entryKey) {
        return entryKey.toLowerCase(Locale.ROOT);
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        startRowIndex.put(key(entryKey), index);
    }

    public int getEntryStartRowIndex(String entryKey) {
        return startRowIndex.getOrDefault(key(entryKey), 0);
    }

    public void setEntryPageSize(String entryKey, int size) {
        pageSize.put(key(entryKey), size);
    }

    public int getEntryPageSize(String entryKey) {
        return pageSize.getOrDefault(key(entryKey), 0);
    }

    public void setEntryRowCount(String entryKey, int count) {
        rowCount.put(key(entryKey), count);
    }

    public int getEntryRowCount(String entryKey) {
        return rowCount.getOrDefault(key(entryKey), 0);
    }

    /** Marks a property as set (or no longer set) since the row was last read or written. */
    public void setDirty(String property, boolean isDirty) {
        if (isDirty) {
            dirty.add(key(property));
        } else {
            dirty.remove(key(property));
        }
    }

    public boolean isDirty(String property) {
        return dirty.contains(key(property));
    }

    /** The column values of the row as last read from or written to the database, by property. */
    public Map<String, Object> storedValues() {
        return stored;
    }
}
