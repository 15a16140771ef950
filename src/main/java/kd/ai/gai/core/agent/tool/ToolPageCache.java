package kd.ai.gai.core.agent.tool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The cache of one page of the tool forms, kept in the distributed cache under the region
 * {@code {acctId}.gaitoolcache.{pageId}}. Reads and writes go to a local copy; saveChanges writes
 * the changed and removed keys back, release drops the whole region.
 */
public class ToolPageCache {

    private static final DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("gai-tool-cache");

    private final String regionKey;
    private Map<String, String> values;
    private final Set<String> changed = new HashSet<>();
    private final Set<String> removed = new HashSet<>();

    public ToolPageCache(String pageId) {
        this.regionKey = CacheKeyUtil.getAcctId() + ".gaitoolcache." + pageId;
        Map<String, String> stored = CACHE.getAll(regionKey);
        this.values = stored == null ? new HashMap<>(16) : new HashMap<>(stored);
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * Stores a value; null removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        changed.add(key);
        removed.remove(key);
    }

    public void remove(String key) {
        values.remove(key);
        changed.remove(key);
        removed.add(key);
    }

    /**
     * The value as a JSON array, or null when the key is absent or blank.
     */
    public JSONArray getAsArray(String key) {
        String value = get(key);
        return StringUtils.isBlank(value) ? null : JSON.parseArray(value);
    }

    /**
     * The value as a JSON object, or null when the key is absent or blank.
     */
    public JSONObject getAsObject(String key) {
        String value = get(key);
        return StringUtils.isBlank(value) ? null : JSON.parseObject(value);
    }

    /**
     * The value read as the given class, or null when the key is absent or blank.
     */
    public <T> T getAsObject(String key, Class<T> clazz) {
        String value = get(key);
        return StringUtils.isBlank(value) ? null : JSON.parseObject(value, clazz);
    }

    /**
     * Writes the keys changed or removed since the last save to the distributed cache.
     */
    public void saveChanges() {
        if (!changed.isEmpty()) {
            Map<String, String> changes = new HashMap<>(16);
            for (String key : changed) {
                changes.put(key, values.get(key));
            }
            CACHE.put(regionKey, changes, CacheKeyUtil.getPageCacheKeyTimeout());
            changed.clear();
        }
        if (!removed.isEmpty()) {
            CACHE.remove(regionKey, removed.toArray(new String[0]));
            removed.clear();
        }
    }

    /**
     * Drops the page's region and empties the local copy.
     */
    public void release() {
        CACHE.remove(regionKey);
        values = new HashMap<>(16);
        changed.clear();
        removed.clear();
    }
}
