// Stand-in for the host's DynamicObject: the values of one entity row, typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean fromDatabase;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null || values.containsKey(lower(key));
    }

    private static String lower(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    private String kindOf(String key) {
        DynamicProperty p = type.getProperty(key);
        return p == null ? null : p.getKind();
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String key) {
        String k = lower(key);
        int dot = k.indexOf('.');
        if (dot > 0 && !values.containsKey(k)) {
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(k.substring(dot + 1));
            }
            return null;
        }
        String kind = kindOf(k);
        if (kind == null && k.endsWith("_id") && "basedata".equals(kindOf(k.substring(0, k.length() - 3)))) {
            Object ref = values.get(k.substring(0, k.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        Object v = values.get(k);
        // A key that no property of the type defines still gives whatever values holds (null when
        // nothing is stored), whereas the host's DynamicObject throws for a property its type does
        // not define.
        if (kind == null) {
            return v;
        }
        switch (kind) {
            case "basedata":
                if (v != null && !(v instanceof DynamicObject)) {
                    DynamicObject ref = Store.get().loadRef(type.getProperty(k).getRefEntity(), v);
                    if (ref != null) {
                        values.put(k, ref);
                    }
                    return ref;
                }
                return v;
            case "entry":
            case "mulbasedata":
                if (v == null) {
                    v = Store.newCollection(type, type.getProperty(k), this);
                    values.put(k, v);
                }
                return v;
            case "muletext":
                if (v == null) {
                    v = new OrmLocaleValue();
                    values.put(k, v);
                }
                return v;
            case "boolean":
                return v == null ? Boolean.FALSE : v;
            case "integer":
                return v == null ? 0 : v;
            case "long":
                return v == null ? 0L : v;
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "text":
            case "combo":
            case "largetext":
                return v == null ? "" : v;
            default:
                return v;
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String key, Object value) {
        String k = lower(key);
        String kind = kindOf(k);
        if (kind == null && k.endsWith("_id") && "basedata".equals(kindOf(k.substring(0, k.length() - 3)))) {
            values.put(k.substring(0, k.length() - 3), value);
            dataEntityState.setDirty(k.substring(0, k.length() - 3), true);
            return;
        }
        // A key that the type does not define is stored as given, whereas the host's DynamicObject
        // throws when asked to set a property its type does not define.
        values.put(k, kind == null ? value : Store.convert(kind, value));
        dataEntityState.setDirty(k, true);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v == null ? null : new LocaleString(v.toString());
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The name of the property at an index of the type (0 the key; 1 an entry row's seq). */
    private String nameAt(int index) {
        return type.getProperties().get(index).getName();
    }

    public String getString(int index) {
        return getString(nameAt(index));
    }

    public int getInt(int index) {
        return getInt(nameAt(index));
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(nameAt(index));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The keys that hold a value, as stored. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
