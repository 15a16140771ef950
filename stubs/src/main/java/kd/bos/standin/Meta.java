// Stand-in for the host's metadata service: reads the forms and entities from metadata/<id>.json.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final String entity;
    public final String table;
    public final String name;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** control key (lower case) to control type */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** field key (lower case) to type */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** field key (lower case) to column */
    public final Map<String, String> columns = new LinkedHashMap<>();
    /** field key (lower case) to the key as written */
    public final Map<String, String> keys = new LinkedHashMap<>();
    public final Map<String, Meta> entries = new LinkedHashMap<>();
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();
    public final JSONObject json;

    private Meta(String id, JSONObject json, String defaultTable) {
        this.id = id;
        this.json = json;
        this.entity = json.getString("entity");
        this.name = json.getString("name") == null ? id : json.getString("name");
        this.table = json.getString("table") != null ? json.getString("table") : defaultTable;
        addAll(plugins, json.getJSONArray("plugins"));
        addAll(listPlugins, json.getJSONArray("listPlugins"));
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> controls.put(k.toLowerCase(Locale.ROOT), String.valueOf(v)));
        }
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (Map.Entry<String, Object> e : f.entrySet()) {
                String key = e.getKey().toLowerCase(Locale.ROOT);
                String type;
                String column = null;
                if (e.getValue() instanceof JSONObject) {
                    JSONObject fo = (JSONObject) e.getValue();
                    type = fo.getString("type");
                    column = fo.getString("column");
                } else {
                    type = String.valueOf(e.getValue());
                }
                fields.put(key, type);
                keys.put(key, e.getKey());
                columns.put(key, column != null ? column : "f" + key.replace("_", ""));
            }
        }
        JSONObject en = json.getJSONObject("entries");
        if (en != null) {
            for (Map.Entry<String, Object> e : en.entrySet()) {
                String key = e.getKey().toLowerCase(Locale.ROOT);
                entries.put(key, new Meta(e.getKey(), (JSONObject) e.getValue(), this.table + "_" + key.replace("_", "")));
            }
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> operations.put(k.toLowerCase(Locale.ROOT), (JSONObject) v));
        }
    }

    private static void addAll(List<String> to, com.alibaba.fastjson.JSONArray from) {
        if (from != null) {
            from.forEach(o -> to.add(String.valueOf(o)));
        }
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static Meta find(String id) {
        if (id == null) {
            return null;
        }
        String key = id.toLowerCase(Locale.ROOT);
        Meta m = CACHE.get(key);
        if (m != null) {
            return m;
        }
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + key + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            m = new Meta(json.getString("id") == null ? key : json.getString("id"), json, "t_" + key);
            CACHE.put(key, m);
            return m;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Meta get(String id) {
        Meta m = find(id);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return m;
    }

    /** The entity that a form stores: its own id when it declares fields, else its "entity". */
    public Meta entityMeta() {
        if (entity != null && !entity.equalsIgnoreCase(id)) {
            return get(entity);
        }
        return this;
    }

    public boolean isEntity() {
        return entity != null || json.containsKey("table");
    }

    public String type(String key) {
        return key == null ? null : fields.get(key.toLowerCase(Locale.ROOT));
    }

    public String opType(String opKey) {
        JSONObject op = operations.get(opKey.toLowerCase(Locale.ROOT));
        return op == null ? null : op.getString("type");
    }

    /** The ids of every metadata file on the class path. */
    public static List<String> allIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            for (URL url : Collections.list(urls)) {
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) {
                        for (File f : files) {
                            ids.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(ids);
    }
}
