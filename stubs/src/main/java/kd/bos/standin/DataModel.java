// Stand-in for the host's data model: a DynamicObject of the form's entity, raising propertyChanged on changes.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Holds one DynamicObject of the form's main entity type and reports changes to the plug-ins of
 * the FormView it belongs to. Reads and writes first find the object that holds a field: the main
 * object, or a row of the entry that declares the field, either the row given or the entry's
 * current row. Current rows are kept per lower-cased entry key and default to row 0 when the entry
 * has rows. setValue turns basedata keys into stored rows and key lists into mulbasedata
 * collections, then marks the data changed and fires propertyChanged only when the value really
 * differs and no beginInit/endInit bracket is open. Adding, inserting, moving and deleting rows
 * raise the matching row events, and beforeDeleteRow may cancel a delete; every new row gets an id
 * and the defaults its entry declares.
 */
public class DataModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private boolean loaded;
    private boolean initializing;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        loaded = true;
    }

    /** Takes the data entity a plug-in handed in. */
    public void setDataEntity(DynamicObject obj) {
        data = obj;
        loaded = true;
    }

    @Override
    public void load(Object pk) {
        DynamicObject obj = Store.get().load(type.getName(), pk);
        if (obj == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        data = obj;
        loaded = true;
        changed = false;
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    /** The entry that holds a field, or null when the field is on the entity itself. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, kd.bos.entity.EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if (type.getAllEntities().containsKey(key.toLowerCase(Locale.ROOT)) && type.getProperty(key) != null
                && "entry".equals(type.getProperty(key).getKind())) {
            return getEntryEntity(key);
        }
        DynamicObject o = owner(key, row);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject o = owner(key, row);
        if (o == null) {
            return;
        }
        Object old = o.get(key);
        DynamicProperty p = o.getDynamicObjectType().getProperty(key);
        if (p != null && "basedata".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Store.get().loadRef(p.getRefEntity(), value);
            value = ref != null ? ref : value;
        }
        if (p != null && "mulbasedata".equals(p.getKind())
                && (value instanceof Object[] || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))) {
            value = mulBasedata(o, p, value);
        }
        o.set(key, value);
        Object now = o.get(key);
        if (Objects.equals(old, now) || old instanceof java.math.BigDecimal && now instanceof java.math.BigDecimal
                && ((java.math.BigDecimal) old).compareTo((java.math.BigDecimal) now) == 0) {
            // as the host, numbers are compared by value (0.7 is 0.7000000000)
            return;
        }
        if (old instanceof DynamicObject && now instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue())) {
            // as the host, a reference to the same row is no change
            return;
        }
        changed = true;
        if (initializing) {
            return;
        }
        if (p == null) {
            p = ((DynamicObjectType) o.getDynamicObjectType()).registerProperty(key, null, null);
        }
        String entry = entryOf(key);
        int r = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r, now, old, o)});
        for (IFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** Keys (an array or a collection) become the field's collection of references, as the host takes them. */
    private static DynamicObjectCollection mulBasedata(DynamicObject o, DynamicProperty p, Object keys) {
        DynamicObjectCollection col = Store.newCollection(o.getDynamicObjectType(), p, o);
        for (Object k : keys instanceof Object[] ? java.util.Arrays.asList((Object[]) keys) : (java.util.Collection<?>) keys) {
            Object id = k instanceof DynamicObject ? ((DynamicObject) k).getPkValue() : k;
            DynamicObject row = col.addNew();
            row.set("fbasedataid", id);
            row.set("fbasedataid_id", id);
        }
        return col;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(type.getAllEntities().get(entryKey.toLowerCase(Locale.ROOT)).getName());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(Locale.ROOT), getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        giveRowId(rows.addNew());
        changed = true;
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        afterAddRow(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** Adds the given row (its id kept) at the end of an entry. */
    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject obj = row != null ? row : new DynamicObject(rows.getDynamicObjectType());
        obj.setParent(data);
        rows.add(obj);
        changed = true;
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        afterAddRow(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** The property of an entry on the entity or the entry that holds it. */
    private EntryProp entryProp(String entryKey) {
        for (kd.bos.entity.EntityType t : type.getAllEntities().values()) {
            DynamicProperty p = t.getProperty(entryKey);
            if (p instanceof EntryProp) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    /** A new entry row gets its own id, as the host gives one to every row it adds. */
    private static void giveRowId(DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id) || "".equals(id)) {
            row.set("id", kd.bos.id.ID.genLongId());
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = row.getDynamicObjectType();
        if (t.getParentType() != null) {
            Meta entry = Meta.get(t.getParentType().getName()).entityMeta().entries.get(t.getName().toLowerCase(java.util.Locale.ROOT));
            applyDefaults(row, entry);
        }
    }

    /** A new entry row starts from the field defaults its entry declares ("defaults"), as a new data entity does. */
    public static void applyDefaults(DynamicObject obj, Meta meta) {
        com.alibaba.fastjson.JSONObject defaults = meta == null ? null : meta.json.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> {
                Object current = obj.get(k);
                if (current == null || "".equals(current)) {
                    obj.set(k, v);
                }
            });
        }
    }

    private void afterAddRow(String entryKey, int row) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey),
                new RowDataEntity[]{new RowDataEntity(row, getEntryRowEntity(entryKey, row))});
        for (IFormPlugin plugin : new java.util.ArrayList<>(view.plugins())) {
            plugin.afterAddRow(args);
        }
    }

    /** Moves a row of an entry one place up or down, as the move-entry operations do. */
    public void moveEntryRow(String entryKey, int row, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int to = up ? row - 1 : row + 1;
        if (row < 0 || row >= rows.size() || to < 0 || to >= rows.size()) {
            return;
        }
        rows.add(to, rows.remove(row));
        changed = true;
        setEntryCurrentRowIndex(entryKey, to);
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(this);
        for (IFormPlugin plugin : new java.util.ArrayList<>(view.plugins())) {
            if (up) {
                plugin.afterMoveEntryUp(args);
            } else {
                plugin.afterMoveEntryDown(args);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
        obj.setParent(data);
        giveRowId(obj);
        int at = Math.max(0, Math.min(row, rows.size()));
        if (rows.getDynamicObjectType().getProperty("pid") != null && row >= 0 && row < rows.size()) {
            // A tree entry inserts a child of the row, after the row's own descendants.
            Object parentId = rows.get(row).getPkValue();
            obj.set("pid", parentId);
            java.util.Set<Object> subtree = new java.util.HashSet<>();
            subtree.add(parentId);
            at = row + 1;
            while (at < rows.size() && subtree.contains(rows.get(at).get("pid"))) {
                subtree.add(rows.get(at).getPkValue());
                at++;
            }
        }
        rows.add(at, obj);
        changed = true;
        afterAddRow(entryKey, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            EntryProp prop = entryProp(entryKey);
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, prop, new int[]{row});
            for (IFormPlugin plugin : new java.util.ArrayList<>(view.plugins())) {
                plugin.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
            rows.remove(row);
            changed = true;
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, prop);
            for (IFormPlugin plugin : new java.util.ArrayList<>(view.plugins())) {
                plugin.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
