/*
 * Holds string values for a single page in a local map, mirrored from a Redis-backed distributed
 * cache under one region key built from the account id and the page id. The constructor loads
 * every stored entry. put and remove change only the local map and record the key as either
 * changed or removed; a key is never in both sets. saveChanges then writes and deletes those keys
 * in two batches. Lists are stored as JSON strings, and release drops the whole region.
 */
package kd.ai.gai.plugin.nl2api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc Page级别的缓存，基于Redis的分布式缓存，但缓存仅用在单次Page的使用上，当用户离开表单后缓存自动释放。
 * <p>此缓存对象的唯一RegionKey为: {acctId}.gaiformcache.{pageId}, 此RegionKey相当于存在Redis中的唯一Key，可在Redis中取到指定内容</p>
 */
public class GaiPageCache {

    /**
     * 页面ID，唯一
     */
    private final String pageId;
    /**
     * Redis中缓存唯一key
     */
    private final String regionKey;
    /**
     * 仅用于提高访问效率，缓存更新后也会同步更新至Redis中
     */
    private Map<String, String> cacheMap = new HashMap<>(16);
    /**
     * 用于跟踪变更，在保存changes时使用。put一次就会往此集合中添加一个标识，如果在执行saveChanges前有2次完全相同的改动，在changeSet中只会产生一个
     */
    private final Set<String> changeSet = new HashSet<>();

    /**
     * 用于跟踪删除的key。 如果是saveChanges时，会把此集合中的key及缓存中的key联合起来集体删除
     */
    private final Set<String> removedKeys = new HashSet<>();

    /**
     * 初始默认缓存对象，使用名为gai-form-cache的分布式Redis缓存
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("gai-form-cache");

    public GaiPageCache(String pageId) {
        this.pageId = pageId;
        this.regionKey = CacheKeyUtil.getAcctId() + ".gaiformcache." + this.pageId;
        //从Redis中初始化缓存
        restore();
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * 新增/修改缓存
     *
     * @param keyName 缓存key
     * @param value   缓存内容
     */
    public void put(String keyName, String value) {
        if (value == null) {//值传入null时表示移除此值
            remove(keyName);
        } else {
            // When the new value equals the current one, nothing is recorded, so repeating the
            // same put costs no write at save time.
            if (!value.equals(cacheMap.get(keyName))) {
                cacheMap.put(keyName, value);
                changeSet.add(keyName);
                removedKeys.remove(keyName);
            }
        }
    }

    /**
     * 新增/修改缓存
     *
     * @param keyName 缓存key
     * @param value   缓存内容
     */
    public void put(String keyName, List<?> value) {
        if (value == null) {
            remove(keyName);
        } else {
            String json = JSON.toJSONString(value);
            put(keyName, json);
        }
    }

    /**
     * Values are neither compared nor checked here, so every key in the map is marked changed.
     */
    public void put(Map<String, String> values) {
        cacheMap.putAll(values);
        changeSet.addAll(values.keySet());
        removedKeys.removeAll(values.keySet());
    }

    /**
     * 获取缓存
     *
     * @param keyName 缓存key
     * @return String 缓存内容
     */
    public String get(String keyName) {
        return this.cacheMap.get(keyName);
    }

    /**
     * 移除指定缓存Key前缀的缓存
     *
     * @param keyPrefix 缓存key前缀
     */
    public void removeWithKeyPrefix(String keyPrefix) {
        List<String> keyList = new ArrayList<>();
        // Matching keys are gathered first and removed afterwards, because removing from cacheMap
        // while iterating its entry set would throw ConcurrentModificationException.
        for (Map.Entry mapEntry : cacheMap.entrySet()) {
            String key = (String) mapEntry.getKey();
            if (StringUtils.startsWithIgnoreCase(key, keyPrefix)) {
                keyList.add(key);
            }
        }

        if (keyList == null || keyList.isEmpty()) {
            return;
        }

        for (String key : keyList) {
            remove(key);
        }


    }

    public <T> List<T> getAsList(String keyName, Class<T> clazz) {
        String s = get(keyName);
        // A missing or empty value gives a new empty list, never null.
        if (StringUtils.isEmpty(s)) {
            return new ArrayList<T>();
        }
        return JSON.parseArray(s, clazz);
    }

    /**
     * The key is queued for deletion even if it was never present, and saveChanges sends that
     * deletion anyway.
     */
    public void remove(String keyName) {
        cacheMap.remove(keyName);
        changeSet.remove(keyName);
        removedKeys.add(keyName);
    }

    public void restore() {
        // Replaces the local map with whatever the store returns; changeSet and removedKeys are
        // left as they are.
        cacheMap = cache.getAll(regionKey);
    }

    /**
     * 单个线程中保存改动好，可批量保存新增及删除，减少访问Redis次数
     */
    public void saveChanges() {
        if (!changeSet.isEmpty()) {
            Map<String, String> changes = new HashMap<>(16);
            // Each value is read at save time, so a key changed several times is written once with
            // its latest value.
            for (String key : changeSet) {
                changes.put(key, cacheMap.get(key));
            }
            cache.put(regionKey, changes, CacheKeyUtil.getPageCacheKeyTimeout());
            changeSet.clear();
        }

        if (!removedKeys.isEmpty()) {
            // Deletions are sent after the writes. Because a key sits in only one of the two sets,
            // neither batch undoes the other.
            String[] keys = removedKeys.toArray(new String[0]);
            cache.remove(regionKey, keys);
            removedKeys.clear();
        }
    }

    /**
     * 手动调用时释放redis缓存，当用户离开当前表单时会自动释放缓存
     */
    public void release() {
        // After this call cacheMap is null, so the object must not be used again.
        cache.remove(regionKey);
        cacheMap = null;
    }
}
