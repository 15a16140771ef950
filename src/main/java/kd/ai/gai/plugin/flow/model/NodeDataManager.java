/*
 * Stores each flow node's configuration in the page cache under its own key, "nodecache-<id>", as
 * the JSON of a NodeConfigData, and also holds the process data model it was given. add overwrites
 * an entry, get parses it back, and remove and clear delete keys. No in-memory copy is kept, so
 * every read goes to the cache.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.common.NodeConfigData;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

public class NodeDataManager {

    private static final String CACHEKEY_NODECACHE_PREFIX = "nodecache";

    private IPageCache pageCache;
    private IDataModel processModel;

    public IDataModel getProcessModel() {
        return processModel;
    }

    public NodeDataManager(IPageCache pageCache, IDataModel processModel) {
        this.pageCache = pageCache;
        this.processModel = processModel;
    }

    public void add(NodeConfigData data) {
        // Adding data for a node id that already has an entry replaces the stored configuration.
        pageCache.put(getNodeCacheKey(data.getNodeId()), JSON.toJSONString(data));
    }

    /**
     * Scans all cache keys and removes those starting with the prefix. Any other key that starts
     * with "nodecache" is removed as well.
     */
    public void clear() {
        Map<String, String> allCache = pageCache.getAll();
        List<String> toRemoveKeyList = new ArrayList<>(allCache.size());
        for (Map.Entry<String, String> entry : allCache.entrySet()) {
            if (entry.getKey().startsWith(CACHEKEY_NODECACHE_PREFIX)) {
                toRemoveKeyList.add(entry.getKey());
            }
        }
        pageCache.batchRemove(toRemoveKeyList);
    }

    public void remove(List<Integer> nodeIdList) {
        for (Integer nodeId : nodeIdList) {
            remove(nodeId);
        }
    }

    public void remove(int nodeId) {
        pageCache.remove((getNodeCacheKey(nodeId)));
    }

    /**
     * Returns null when the key is absent or holds an empty string.
     */
    public NodeConfigData get(int nodeId) {
        String node = pageCache.get(getNodeCacheKey(nodeId));
        if (StringUtils.isNotEmpty(node)) {
            return (NodeConfigData) JSON.parseObject(node, NodeConfigData.class);
        }
        return null;
    }


    /**
     * For nodeId 12 this gives "nodecache-12".
     */
    private static String getNodeCacheKey(int nodeId) {
        return String.format("%s-%s", CACHEKEY_NODECACHE_PREFIX, nodeId);
    }

}
