// Stand-in for the host's data layer: one H2 database whose tables are made from the metadata, holding DynamicObjects.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Keeps entity rows behind one JDBC connection, opened lazily by get() and shared process-wide
 * until reset(); on first open it creates tables for each metadata that is an entity in its own
 * right, runs schema.sql, and seeds seed.json and preset.json only into entities that still have
 * no rows. type() builds and caches one MainEntityType per entity, with its entry types, from the
 * metadata. query() turns result rows and their entry rows into DynamicObjects marked as read from
 * the database, recording each field's column value as stored and not dirty. save() gives missing
 * keys new ids and writes the main row through write(), which updates only changed columns and
 * falls back to a MERGE when nothing is stored yet or the update touches no row; it then deletes
 * entry rows no longer held and rewrites the rest with sequence numbers from 1. Multi-basedata
 * fields are kept as comma-joined key lists, and named counters live in a table of their own.
 */
public final class Store {
    private static Store current;

    private final Connection conn;
    private final Map<String, MainEntityType> types = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tables = new ConcurrentHashMap<>();

    private Store(String url) {
        try {
            this.conn = DriverManager.getConnection(url, "sa", "");
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store of this process, opened on the db.url setting at first use. */
    public static synchronized Store get() {
        if (current == null) {
            current = new Store(Settings.get("db.url"));
            current.init();
        }
        return current;
    }

    /** Closes the store; the next get() opens it again from the settings. */
    public static synchronized void reset() {
        if (current != null) {
            try {
                current.conn.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            current = null;
        }
    }

    public Connection connection() {
        return conn;
    }

    private void init() {
        for (String id : Meta.allIds()) {
            Meta m = Meta.get(id);
            if (m.isEntity() && (m.entity == null || m.entity.equalsIgnoreCase(m.id))) {
                ensureTable(m);
            }
        }
        runScript("/schema.sql");
        seed("/seed.json");
        // the product's preset data (src/main/resources/preset.json)
        seed("/preset.json");
    }

    private void runScript(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Statement st = conn.createStatement()) {
                for (String sql : text.split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (java.io.IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entity : all.keySet()) {
                if (!loadAll(entity).isEmpty()) {
                    continue;
                }
                JSONArray rows = all.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject obj = new DynamicObject(type(entity));
                    rows.getJSONObject(i).forEach((k, v) -> {
                        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                            // the rows of an entry
                            for (Object r : (JSONArray) v) {
                                DynamicObject row = obj.getDynamicObjectCollection(k).addNew();
                                ((JSONObject) r).forEach(row::set);
                            }
                        } else {
                            obj.set(k, v instanceof String ? resolve((String) v) : v);
                        }
                    });
                    save(obj);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces ${setting} in a seed value with the setting's value. */
    private static String resolve(String value) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([\\w.]+)}").matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf(Settings.get(m.group(1)))));
        }
        return m.appendTail(sb).toString();
    }

    // ---------------------------------------------------------------- types

    /** The entity type of an entity id, made from its metadata. */
    public MainEntityType type(String entity) {
        Meta meta = Meta.get(entity).entityMeta();
        return types.computeIfAbsent(meta.id.toLowerCase(Locale.ROOT), k -> {
            String kind = meta.json.getString("kind");
            MainEntityType t = "bill".equals(kind) ? new kd.bos.entity.BillEntityType(meta.id)
                    : "basedata".equals(kind) ? new kd.bos.entity.BasedataEntityType(meta.id) : new MainEntityType(meta.id);
            t.setAlias(meta.table);
            t.setDisplayName(new LocaleString(meta.name));
            t.setAppId(meta.json.getString("app"));
            fill(t, meta);
            t.getAllEntities().put(meta.id.toLowerCase(Locale.ROOT), t);
            for (Map.Entry<String, Meta> e : meta.entries.entrySet()) {
                EntryType et = new EntryType(e.getValue().id);
                et.setAlias(e.getValue().table);
                et.setDisplayName(new LocaleString(e.getValue().name));
                et.setParentType(t);
                et.registerProperty("id", "long", "fentryid");
                et.registerProperty("seq", "integer", "fseq");
                fill(et, e.getValue());
                t.registerProperty(e.getValue().id, "entry:" + e.getKey(), null);
                t.getAllEntities().put(e.getKey(), et);
            }
            return t;
        });
    }

    private static void fill(DynamicObjectType t, Meta meta) {
        t.registerProperty("id", textKey(meta) ? "text" : "long", "fid");
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            if (!"id".equals(f.getKey())) {
                DynamicProperty p = t.registerProperty(meta.keys.get(f.getKey()), f.getValue(), meta.columns.get(f.getKey()));
                describe(p, meta.json.getJSONObject("fields").get(meta.keys.get(f.getKey())));
            }
        }
    }

    /** A field given as an object may name its caption ("name"), "mustInput" and combo "items" (value to caption). */
    private static void describe(DynamicProperty p, Object spec) {
        if (!(spec instanceof JSONObject)) {
            return;
        }
        JSONObject o = (JSONObject) spec;
        if (o.getString("name") != null) {
            p.setDisplayName(new LocaleString(o.getString("name")));
        }
        if (p instanceof kd.bos.entity.property.FieldProp) {
            ((kd.bos.entity.property.FieldProp) p).setMustInput(o.getBooleanValue("mustInput"));
        }
        JSONObject items = o.getJSONObject("items");
        if (items != null && p instanceof kd.bos.entity.property.ComboProp) {
            List<kd.bos.entity.ValueMapItem> list = new ArrayList<>();
            items.forEach((v, caption) -> list.add(new kd.bos.entity.ValueMapItem(v, new LocaleString(String.valueOf(caption)))));
            ((kd.bos.entity.property.ComboProp) p).setComboItems(list);
        }
    }

    /** A new collection for an entry or multi-basedata property of an object. */
    public static DynamicObjectCollection newCollection(DynamicObjectType owner, DynamicProperty p, DynamicObject parent) {
        DynamicObjectType itemType;
        if ("entry".equals(p.getKind())) {
            DynamicObjectType root = owner;
            while (root.getParentType() != null) {
                root = root.getParentType();
            }
            itemType = ((MainEntityType) root).getAllEntities().get(p.getRefEntity());
        } else {
            itemType = new DynamicObjectType(p.getName());
            itemType.registerProperty("pkid", "long", null);
            // in the host's order: the referenced row is property 1
            itemType.registerProperty("fbasedataid", "basedata:" + p.getRefEntity(), null);
            itemType.registerProperty("fbasedataid_id", "text", null);
        }
        return "entry".equals(p.getKind()) ? new DynamicObjectCollection(itemType, parent)
                : new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, parent);
    }

    /** Converts a value set on a property of the given kind to the kind's Java type. */
    public static Object convert(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "muletext":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                if (v instanceof Map) {
                    OrmLocaleValue s = new OrmLocaleValue();
                    ((Map<?, ?>) v).forEach((a, b) -> s.put(String.valueOf(a), b == null ? null : String.valueOf(b)));
                    return s;
                }
                return new OrmLocaleValue(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : "".equals(v.toString()) ? 0 : Integer.valueOf(v.toString().trim());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : "".equals(v.toString()) ? 0L : Long.valueOf(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : "".equals(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            case "date":
            case "datetime":
                if (v instanceof CharSequence && !v.toString().trim().isEmpty()) {
                    // as the host, a date field takes a text "yyyy-MM-dd[ HH:mm:ss]"
                    String t = v.toString().trim();
                    try {
                        return new java.text.SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
                    } catch (java.text.ParseException e) {
                        throw new IllegalArgumentException("not a date: " + t, e);
                    }
                }
                return v instanceof Number ? new Date(((Number) v).longValue()) : v;
            case "text":
            case "combo":
            case "largetext":
                return v instanceof Enum || v instanceof CharSequence ? v.toString() : v;
            default:
                return v;
        }
    }

    /** An entity whose metadata declares "keyType": "text" is keyed by text (as bos_entityobject by the form number). */
    static boolean textKey(Meta meta) {
        return "text".equals(meta.json.getString("keyType"));
    }

    /** Whether an object has no key yet. */
    public static boolean isNew(DynamicObject obj) {
        Object pk = obj.getPkValue();
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    // ---------------------------------------------------------------- tables

    private void ensureTable(Meta meta) {
        if (tables.putIfAbsent(meta.table.toLowerCase(Locale.ROOT), Boolean.TRUE) != null) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(meta.table).append(" (fid ").append(textKey(meta) ? "VARCHAR" : "BIGINT").append(" PRIMARY KEY");
        exec(sql.append(")").toString());
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            if (!"id".equals(f.getKey())) {
                exec("ALTER TABLE " + meta.table + " ADD COLUMN IF NOT EXISTS " + meta.columns.get(f.getKey()) + " " + sqlType(f.getValue()));
            }
        }
        for (Meta entry : meta.entries.values()) {
            exec("CREATE TABLE IF NOT EXISTS " + entry.table + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
            for (Map.Entry<String, String> f : entry.fields.entrySet()) {
                if (!"id".equals(f.getKey())) {
                    exec("ALTER TABLE " + entry.table + " ADD COLUMN IF NOT EXISTS " + entry.columns.get(f.getKey()) + " " + sqlType(f.getValue()));
                }
            }
        }
    }

    private static String sqlType(String kind) {
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        switch (k) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "largetext":
            case "mulbasedata":
                return "CHARACTER LARGE OBJECT";
            default:
                return "VARCHAR";
        }
    }

    private void exec(String sql) {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    // ---------------------------------------------------------------- rows

    /** Every row of an entity, in key order. */
    public List<DynamicObject> loadAll(String entity) {
        return query(entity, null, null);
    }

    public DynamicObject load(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        Object id;
        try {
            id = textKey(Meta.get(entity).entityMeta()) ? pk.toString().trim()
                    : pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        List<DynamicObject> rows = query(entity, "fid = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The key of a row given by its key or, failing that, by its number (as a person types it). */
    public Object keyOf(String entity, String word) {
        DynamicObject row = load(entity, word);
        if (row == null) {
            for (DynamicObject r : loadAll(entity)) {
                if (word.equals(r.getString("number"))) {
                    return r.getPkValue();
                }
            }
            return word;
        }
        return row.getPkValue();
    }

    /** A basedata reference, or null where the entity has no metadata or no such row. */
    public DynamicObject loadRef(String entity, Object pk) {
        if (entity == null || Meta.find(entity) == null) {
            return null;
        }
        return load(entity, pk);
    }

    private List<DynamicObject> query(String entity, String where, Object arg) {
        MainEntityType t = type(entity);
        Meta meta = Meta.get(entity).entityMeta();
        ensureTable(meta);
        List<DynamicObject> result = new ArrayList<>();
        String sql = "SELECT * FROM " + meta.table + (where == null ? "" : " WHERE " + where) + " ORDER BY fid";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (arg != null) {
                ps.setObject(1, arg);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(t);
                    read(rs, meta, obj);
                    obj.set("id", textKey(meta) ? rs.getString("fid") : (Object) rs.getLong("fid"));
                    for (Map.Entry<String, Meta> e : meta.entries.entrySet()) {
                        DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getValue().id);
                        readEntry(e.getValue(), rows, rs.getLong("fid"));
                    }
                    obj.setFromDatabase(true);
                    result.add(obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return result;
    }

    private void readEntry(Meta entry, DynamicObjectCollection rows, long fid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + entry.table + " WHERE fid = ? ORDER BY fseq")) {
            ps.setLong(1, fid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = rows.addNew();
                    read(rs, entry, row);
                    row.set("id", rs.getLong("fentryid"));
                    row.set("seq", rs.getInt("fseq"));
                }
            }
        }
    }

    private void read(ResultSet rs, Meta meta, DynamicObject obj) throws SQLException {
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            if ("id".equals(f.getKey())) {
                continue;
            }
            Object v = rs.getObject(meta.columns.get(f.getKey()));
            String kind = f.getValue().contains(":") ? f.getValue().substring(0, f.getValue().indexOf(':')) : f.getValue();
            if (v instanceof java.sql.Clob) {
                java.sql.Clob c = (java.sql.Clob) v;
                v = c.getSubString(1, (int) c.length());
            }
            if (v instanceof Timestamp) {
                v = new Date(((Timestamp) v).getTime());
            }
            if ("mulbasedata".equals(kind)) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(meta.keys.get(f.getKey()));
                if (v != null) {
                    for (String id : v.toString().split(",")) {
                        if (!id.isBlank()) {
                            DynamicObject row = col.addNew();
                            row.set("fbasedataid", toId(id.trim()));
                            row.set("fbasedataid_id", toId(id.trim()));
                        }
                    }
                }
                continue;
            }
            if ("basedata".equals(kind) && v != null) {
                v = toId(v.toString());
            }
            obj.set(meta.keys.get(f.getKey()), v);
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            String key = meta.keys.get(f.getKey()).toLowerCase(Locale.ROOT);
            obj.getDataEntityState().storedValues().put(key, column(f.getValue(), obj, key));
            obj.getDataEntityState().setDirty(key, false);
        }
    }

    private static Object toId(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /**
     * Saves (inserts or updates) an object with its entries; a missing id is generated. As the
     * host's ORM, only the properties the object holds are written, and of a row read from the
     * database only those set or changed since it was read; an entry the object holds keeps just its rows.
     */
    public void save(DynamicObject obj) {
        Meta meta = Meta.get(obj.getDataEntityType().getName()).entityMeta();
        ensureTable(meta);
        if (isNew(obj)) {
            long id = kd.bos.id.ID.genLongId();
            obj.set("id", textKey(meta) ? (Object) String.valueOf(id) : (Object) id);
        }
        long fid = textKey(meta) ? 0L : obj.getLong("id");
        write(meta, obj, "fid", obj.getPkValue(), null, 0);
        for (Meta entry : meta.entries.values()) {
            if (!obj.values().containsKey(entry.id.toLowerCase(Locale.ROOT))) {
                continue;
            }
            List<Object> ids = new ArrayList<>();
            ids.add(fid);
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.id)) {
                if (row.getLong("id") == 0L) {
                    row.set("id", kd.bos.id.ID.genLongId());
                }
                ids.add(row.getLong("id"));
            }
            String sql = "DELETE FROM " + entry.table + " WHERE fid = ?" + (ids.size() == 1 ? ""
                    : " AND fentryid NOT IN (" + String.join(",", Collections.nCopies(ids.size() - 1, "?")) + ")");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < ids.size(); i++) {
                    ps.setObject(i + 1, ids.get(i));
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.id)) {
                write(entry, row, "fentryid", row.getLong("id"), fid, seq++);
            }
        }
        obj.setFromDatabase(true);
    }

    private void write(Meta meta, DynamicObject obj, String keyColumn, Object key, Long fid, int seq) {
        Map<String, Object> stored = obj.getDataEntityState().storedValues();
        Map<String, Object> held = new LinkedHashMap<>();
        Map<String, Object> changed = new LinkedHashMap<>();
        if (fid != null) {
            held.put("fid", fid);
            held.put("fseq", seq);
            changed.putAll(held);
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            String name = meta.keys.get(f.getKey()).toLowerCase(Locale.ROOT);
            if ("id".equals(f.getKey()) || !obj.values().containsKey(name)) {
                continue;
            }
            Object value = column(f.getValue(), obj, name);
            held.put(meta.columns.get(f.getKey()), value);
            if (!stored.containsKey(name) || !java.util.Objects.equals(stored.get(name), value) || obj.getDataEntityState().isDirty(name)) {
                changed.put(meta.columns.get(f.getKey()), value);
            }
        }
        // a row read before is updated where it changed; a new row, or one no longer stored, is written whole
        if (stored.isEmpty() || update(meta.table, keyColumn, key, changed) == 0) {
            held.put(keyColumn, key);
            String sql = "MERGE INTO " + meta.table + " (" + String.join(",", held.keySet()) + ") KEY(" + keyColumn + ") VALUES ("
                    + String.join(",", Collections.nCopies(held.size(), "?")) + ")";
            run(sql, new ArrayList<>(held.values()));
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            String name = meta.keys.get(f.getKey()).toLowerCase(Locale.ROOT);
            if (held.containsKey(meta.columns.get(f.getKey())) && !"id".equals(f.getKey())) {
                stored.put(name, held.get(meta.columns.get(f.getKey())));
                obj.getDataEntityState().setDirty(name, false);
            }
        }
    }

    private int update(String table, String keyColumn, Object key, Map<String, Object> values) {
        List<String> sets = new ArrayList<>();
        values.keySet().forEach(c -> sets.add(c + " = ?"));
        if (sets.isEmpty()) {
            sets.add(keyColumn + " = " + keyColumn);
        }
        List<Object> args = new ArrayList<>(values.values());
        args.add(key);
        return run("UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + keyColumn + " = ?", args);
    }

    private int run(String sql, List<Object> args) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Object column(String kind, DynamicObject obj, String key) {
        Object v = obj.values().get(key.toLowerCase(Locale.ROOT));
        if (v == null) {
            return null;
        }
        if (kind.startsWith("mulbasedata")) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.get("fbasedataid");
                Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : row.get("fbasedataid_id");
                if (id != null && !"".equals(id)) {
                    ids.add(id.toString());
                }
            }
            return String.join(",", ids);
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return kind.startsWith("basedata") || kind.equals("text") || kind.equals("combo") || kind.equals("largetext")
                ? v.toString() : v;
    }

    // ---------------------------------------------------------------- counters

    /** The value of a named counter kept in the store (0 when it was never set). */
    public synchronized long counter(String name) {
        exec("CREATE TABLE IF NOT EXISTS t_standin_counter (fname VARCHAR PRIMARY KEY, fvalue BIGINT)");
        try (PreparedStatement ps = conn.prepareStatement("SELECT fvalue FROM t_standin_counter WHERE fname = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setCounter(String name, long value) {
        exec("CREATE TABLE IF NOT EXISTS t_standin_counter (fname VARCHAR PRIMARY KEY, fvalue BIGINT)");
        try (PreparedStatement ps = conn.prepareStatement("MERGE INTO t_standin_counter (fname, fvalue) KEY(fname) VALUES (?, ?)")) {
            ps.setString(1, name);
            ps.setLong(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String entity, Object pk) {
        Meta meta = Meta.get(entity).entityMeta();
        ensureTable(meta);
        Object id = textKey(meta) ? pk.toString() : pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
        try {
            for (Meta entry : meta.entries.values()) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + entry.table + " WHERE fid = ?")) {
                    ps.setObject(1, id);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + meta.table + " WHERE fid = ?")) {
                ps.setObject(1, id);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
