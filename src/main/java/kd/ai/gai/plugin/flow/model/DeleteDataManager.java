/*
 * Keeps the flow nodes that have been deleted, keyed by node id, and mirrors them into the page
 * cache as one JSON array, so they survive across requests that share that cache. The constructor
 * reloads the map from the cache. Each change through addNode, addNodes or clear rewrites the
 * whole array. Each entry stores the node's concrete class name next to its JSON, so that it can
 * be rebuilt as that class rather than as plain Node.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.instance.Instance;

public class DeleteDataManager {

    /**
     * Page-cache key under which save writes the serialized array and init reads it back.
     */
    private static final String CACHEKEY_DELETE_NODE_MAP = "delete-node-map";
    private static final String CACHEKEY_DELETE_TRANSFER_MAP = "delete-transfer-map";
    private static final String JSONKEY_NODE_ID = "nodeId";
    private static final String JSONKEY_NODE_CLASSNAME = "nodeClassName";
    private static final String JSONKEY_NODE_VALUE = "value";

    private Map<Integer, Node> mapDeleteNode;

    private IPageCache pageCache;

    public DeleteDataManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        mapDeleteNode = new HashMap<>(1);
        init();
    }

    /**
     * A missing or empty cache value leaves the map empty. Otherwise each element's class is
     * loaded by name, its value is parsed to that class and then cast to Node. An unknown class
     * name throws a RuntimeException that names the app and the class.
     */
    private void init() {
        String sdeleteNodeMapCache = pageCache.get(CACHEKEY_DELETE_NODE_MAP);
        if (StringUtils.isNotEmpty(sdeleteNodeMapCache)) {
            JSONArray jsonArrayDeleteNodes = JSON.parseArray(sdeleteNodeMapCache);
            for (int i = 0; i < jsonArrayDeleteNodes.size(); i++) {
                JSONObject jsonObject = jsonArrayDeleteNodes.getJSONObject(i);
                String sClassName = jsonObject.getString(JSONKEY_NODE_CLASSNAME);
                String sValue = jsonObject.getString(JSONKEY_NODE_VALUE);
                int nodeId = jsonObject.getInteger(JSONKEY_NODE_ID);
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(sClassName);
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), sClassName), ex);
                }
                Object node = JSON.parseObject(sValue, clazz);
                mapDeleteNode.put(nodeId, (Node) node);
            }
        }

    }


    public void addNode(Node node) {
        if (node == null) {
            return;
        }
        // A node with an id already in the map replaces the earlier entry. The cache is rewritten
        // straight away.
        mapDeleteNode.put(node.getId(), node);
        save();
    }


    /**
     * An empty list returns without touching the cache. Otherwise the cache is written once, after
     * the loop, rather than once per node.
     */
    public void addNodes(List<Node> nodes) {
        if (nodes.isEmpty()) {
            return;
        }
        for (Node node : nodes) {
            if(node==null) {
                return;
            }
            mapDeleteNode.put(node.getId(), node);
        }
        save();
    }


    /**
     * Filters by node type with ==. The returned list is new, and its order follows HashMap
     * iteration, not the order in which nodes were deleted.
     */
    public List<Node> getNodes(ProcessNodeType processNodeType) {

        List<Node> nodeList = new ArrayList<>(mapDeleteNode.size());

        for (Map.Entry<Integer, Node> entry : mapDeleteNode.entrySet()) {
            Node node = entry.getValue();
            if (node.getNodeType() == processNodeType) {
                nodeList.add(node);
            }
        }
        return nodeList;
    }


    /**
     * Saving the empty map writes an empty array to the cache, so a later init restores no nodes.
     */
    public void clear() {
        mapDeleteNode.clear();
        save();
    }

    /**
     * Returns null when no deleted node has that id.
     */
    public Node getNode(int nodeId) {
        return mapDeleteNode.get(nodeId);
    }

    /**
     * The whole map is serialized on every call. Each node's JSON is nested as a string inside its
     * entry, which is why init parses the value a second time.
     */
    private void save() {
        JSONArray jsonNodeArray = new JSONArray();
        for (Map.Entry<Integer, Node> entry : mapDeleteNode.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSONKEY_NODE_ID, entry.getKey());
            jsonObject.put(JSONKEY_NODE_CLASSNAME, entry.getValue().getClass().getName());
            jsonObject.put(JSONKEY_NODE_VALUE, JSON.toJSONString(entry.getValue()));
            jsonNodeArray.add(jsonObject);
        }
        pageCache.put(CACHEKEY_DELETE_NODE_MAP, jsonNodeArray.toJSONString());
    }

}
