/*
 * Keeps node validation results across the requests of one page, stored in the IPageCache as two
 * JSON maps: one for node checks and one for parameter-reference checks. The constructor loads the
 * stored maps, and results from the current request go into separate new maps through the add
 * methods. mergeAllValidateInfos then pairs each node's two kinds of result and returns only those
 * that differ from what was stored. It also saves the new results into the stored maps and the
 * cache. Saving does not clear the new maps.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

public class ValidateInfoManager {

    /**
     * These are the cache keys under which the two stored maps are written as JSON keyed by node
     * id.
     */
    private static final String CACHEKEY_NODE_VALIDATE_INFO_MAP = "node_validate_info_map";
    private static final String CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP = "node_refrence_param_validate_info_map";

    /**
     * Holds results known from earlier requests, loaded from the page cache and written back to
     * it.
     */
    private Map<Integer, NodeValidateInfo> nodeValidateInfoMap = new HashMap<>();
    private Map<Integer, NodeValidateInfo> nodeRefrenceParamValidateInfoMap = new HashMap<>();

    /**
     * Holds results added during this request; save is the only thing that moves them into the
     * stored maps.
     */
    private Map<Integer, NodeValidateInfo> newNodeValidateInfoMap = new HashMap<>();
    private Map<Integer, NodeValidateInfo> newNodeRefrenceParamValidateInfoMap = new HashMap<>();


    private IPageCache pageCache;

    public ValidateInfoManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        initValidateInfos();
    }

    /**
     * A missing or empty cache entry leaves its map empty.
     */
    private void initValidateInfos() {
        String sNodeValidateInfoCache = pageCache.get(CACHEKEY_NODE_VALIDATE_INFO_MAP);
        if (StringUtils.isNotEmpty(sNodeValidateInfoCache)) {
            nodeValidateInfoMap = JSON.parseObject(sNodeValidateInfoCache, new TypeReference<Map<Integer, NodeValidateInfo>>() {
            });
        }

        String sCache = pageCache.get(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP);
        if (StringUtils.isNotEmpty(sCache)) {
            nodeRefrenceParamValidateInfoMap = JSON.parseObject(sCache, new TypeReference<Map<Integer, NodeValidateInfo>>() {
            });
        }
    }

    /**
     * The node part prefers this request's result over the stored one. The reference part is read
     * only from the stored map, so reference results added in this request show here only after a
     * save.
     */
    public NodeValidateInfo getNodeValidateInfo(int nodeId) {
        NodeValidateInfo nodeValidateInfo = newNodeValidateInfoMap.getOrDefault(nodeId, null);
        if (nodeValidateInfo == null) {
            nodeValidateInfo = nodeValidateInfoMap.getOrDefault(nodeId, null);
        }
        NodeValidateInfo nodeRefrenceParamValidateInfo =
                nodeRefrenceParamValidateInfoMap.getOrDefault(nodeId, null);

        return mergeOneNodeValidateInfo(nodeValidateInfo, nodeRefrenceParamValidateInfo);
    }

    public void addNodeValidateInfo(NodeValidateInfo newValidateInfo) {
        if (newValidateInfo == null) {
            return;
        }
        //如果原来有错误,现在又有错误,合并一下
        NodeValidateInfo oldValidateInfo = newNodeValidateInfoMap.getOrDefault(newValidateInfo.getNodeId(), null);
        // The merge keeps an earlier error when the new result is a PASS. Two errors become one
        // error whose message is the new text, a newline, then the old text. A new error replaces
        // an earlier PASS.
        if (oldValidateInfo != null) {
            newValidateInfo = mergeOneNodeValidateInfo(newValidateInfo
                    , oldValidateInfo);
        }
        newNodeValidateInfoMap.put(newValidateInfo.getNodeId(), newValidateInfo);
    }

    public void addNodeRefrenceParamValidateInfo(NodeValidateInfo newValidateInfo) {
        if (newValidateInfo == null) {
            return;
        }
        //参数引用信息不用累加，
        newNodeRefrenceParamValidateInfoMap.put(newValidateInfo.getNodeId(), newValidateInfo);
    }

    public void addNodeRefrenceParamValidateInfo(List<NodeValidateInfo> newValidateInfoList) {
        for (NodeValidateInfo newValidateInfo : newValidateInfoList) {
            addNodeRefrenceParamValidateInfo(newValidateInfo);
        }
    }

    /**
     * Drops the id from all four maps and rewrites the stored maps to the cache after each id; the
     * new results of this request stay new, to be sent. An empty list writes nothing.
     */
    public void remove(List<Integer> nodeIdList) {
        // Removing the stored entries means the next mergeAllValidateInfos treats these ids as
        // having no earlier result, so only errors for them are reported.
        for (Integer nodeId : nodeIdList) {
            nodeValidateInfoMap.remove(nodeId);
            nodeRefrenceParamValidateInfoMap.remove(nodeId);
            newNodeValidateInfoMap.remove(nodeId);
            newNodeRefrenceParamValidateInfoMap.remove(nodeId);
            pageCache.put(CACHEKEY_NODE_VALIDATE_INFO_MAP, JSON.toJSONString(nodeValidateInfoMap));
            pageCache.put(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP, JSON.toJSONString(nodeRefrenceParamValidateInfoMap));
        }
    }

    /**
     * Only the cache entries are removed; the in-memory maps stay, and a later save writes them
     * back.
     */
    public void clear() {
        pageCache.remove(CACHEKEY_NODE_VALIDATE_INFO_MAP);
        pageCache.remove(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP);
    }

    /**
     * 合并所有验证结果
     */
    public List<NodeValidateInfo> mergeAllValidateInfos() {
        // Each new node result is paired with this request's reference result for the same id, or
        // with the stored one when there is none.
        List<NodeValidateInfo> mergeNodeValidateInfoList =
                new ArrayList<>(newNodeValidateInfoMap.size() + newNodeRefrenceParamValidateInfoMap.size());
        List<Integer> nodeIdList = new ArrayList<>(mergeNodeValidateInfoList.size());
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeValidateInfoMap.entrySet()) {
            NodeValidateInfo nodeValidateInfo = entry.getValue();
            int nodeId = entry.getKey();
            NodeValidateInfo nodeRefrenceParamValidateInfo =
                    newNodeRefrenceParamValidateInfoMap.getOrDefault(nodeId,
                            nodeRefrenceParamValidateInfoMap.getOrDefault(nodeId, null));
            NodeValidateInfo mergeNodeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfo,
                    nodeRefrenceParamValidateInfo);
            mergeNodeValidateInfoList.add(mergeNodeValidateInfo);
            nodeIdList.add(nodeId);
        }

        // Ids that have only a reference result in this request are paired with their stored node
        // result; nodeIdList keeps each id once.
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeRefrenceParamValidateInfoMap.entrySet()) {
            NodeValidateInfo nodeRefrenceParamValidateInfo = entry.getValue();
            int nodeId = entry.getKey();
            if (!nodeIdList.contains(nodeId)) {
                NodeValidateInfo mergeNodeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfoMap.getOrDefault(nodeId, null)
                        ,nodeRefrenceParamValidateInfo);
                mergeNodeValidateInfoList.add(mergeNodeValidateInfo);
                nodeIdList.add(nodeId);
            }
        }


        // Entries are dropped when they would not change what was stored. With no stored result, a
        // PASS is dropped. With a stored result of the same status, a PASS is dropped, and an
        // ERROR is dropped when its message is unchanged. Example: against a stored ERROR "x", a
        // new ERROR "x" is dropped, while a new ERROR "y" or a PASS is kept, so the PASS clears
        // the old error.
        ListIterator<NodeValidateInfo> listIterator = mergeNodeValidateInfoList.listIterator();
        while (listIterator.hasNext()) {
            NodeValidateInfo validateInfo = listIterator.next();
            NodeValidateInfo oldMergeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfoMap.getOrDefault(validateInfo.getNodeId(), null),
                    nodeRefrenceParamValidateInfoMap.getOrDefault(validateInfo.getNodeId(), null));
            if (oldMergeValidateInfo == null) {
                if (validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                    listIterator.remove();
                }
            } else {
                if (validateInfo.getStatus().equals(oldMergeValidateInfo.getStatus())) {
                    if (validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                        listIterator.remove();
                    } else {
                        if (validateInfo.getValidMessage().equals(oldMergeValidateInfo.getValidMessage())) {
                            listIterator.remove();
                        }
                    }
                }
            }
        }


        // The save must come after the comparison, which needs the stored maps as they were before
        // this request.
        save();

        return mergeNodeValidateInfoList;
    }

    /**
     * Works on copies, and the order of the arguments matters: the first is treated as the base
     * result and the second as the one added to it.
     */
    private NodeValidateInfo mergeOneNodeValidateInfo(NodeValidateInfo nodeValidateInfo1,
                                                      NodeValidateInfo nodeValidateInfo2) {
        //避免改变原有值
        NodeValidateInfo nodeValidateInfo = nodeValidateInfo1 == null ? null : nodeValidateInfo1.copy();
        NodeValidateInfo nodeRefrenceParamValidateInfo = nodeValidateInfo2 == null ? null : nodeValidateInfo2.copy();
        // When one side is null the other side's copy is returned, and when both are null the
        // result is null.
        if (nodeValidateInfo == null) {
            return nodeRefrenceParamValidateInfo;
        }
        if (nodeRefrenceParamValidateInfo == null) {
            return nodeValidateInfo;
        }
        //节点通过时以参数引用结果为准，否则在节点结果上追加参数引用的错误信息
        if (nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            return nodeRefrenceParamValidateInfo;
        }
        // Example: node ERROR "a" with reference ERROR "b" gives ERROR "a\nb"; with reference PASS
        // the result stays ERROR "a".
        if (!nodeRefrenceParamValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            String sValidMessage = String.format("%s\n%s",
                    nodeValidateInfo.getValidMessage(), nodeRefrenceParamValidateInfo.getValidMessage());
            nodeValidateInfo.setValidMessage(sValidMessage);
        }
        return nodeValidateInfo;
    }


    /**
     * Copies the new results into the stored maps and writes both maps to the cache as JSON.
     */
    private void save() {
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeValidateInfoMap.entrySet()) {
            nodeValidateInfoMap.put(entry.getKey(), entry.getValue());
        }
        List<Integer> removeKeyList = new ArrayList<>(newNodeRefrenceParamValidateInfoMap.size());
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeRefrenceParamValidateInfoMap.entrySet()) {
            nodeRefrenceParamValidateInfoMap.put(entry.getKey(), entry.getValue());
            // A passing reference result is stored and then removed, so it erases an earlier
            // reference error. Node results are kept even when they PASS.
            if (entry.getValue().getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
               removeKeyList.add(entry.getKey());
            }
        }
        for (Integer key : removeKeyList) {
            nodeRefrenceParamValidateInfoMap.remove(key);
        }

        pageCache.put(CACHEKEY_NODE_VALIDATE_INFO_MAP, JSON.toJSONString(nodeValidateInfoMap));
        pageCache.put(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP,
                JSON.toJSONString(nodeRefrenceParamValidateInfoMap));
    }
}
