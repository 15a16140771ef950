// Stand-in for the host's clone utility: a deep copy of a DynamicObject with its entries, optionally without keys.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /**
     * @param onlyDbProperty copy only properties that have a column
     * @param clearPrimaryKeyValue leave the keys of the copy and of its entry rows empty
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return copy(obj, null);
    }

    private DynamicObject copy(DynamicObject obj, Object parent) {
        if (obj == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        copy.setParent(parent == null ? obj.getParent() : parent);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            String key = e.getKey();
            DynamicProperty p = obj.getDynamicObjectType().getProperty(key);
            if (onlyDbProperty && (p == null || p.isDbIgnore())) {
                continue;
            }
            Object v = e.getValue();
            if (clearPrimaryKeyValue && ("id".equals(key) || "pkid".equals(key))) {
                continue;
            }
            if (v instanceof DynamicObjectCollection && p != null) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, copy));
                }
            } else if (v instanceof LocaleString) {
                LocaleString s = new OrmLocaleValue();
                s.putAll((LocaleString) v);
                copy.values().put(key, s);
            } else {
                copy.values().put(key, v);
            }
        }
        return copy;
    }
}
