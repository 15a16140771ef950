package kd.ai.gai.plugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * What the designer keeps in the page cache for a node whose configuration page is not yet
 * written to the flow: the page's data entity (Base64), the page id and the node's own extra
 * data (a text, or a Base64 data entity such as a custom operation record).
 */
public class NodeConfigData {

    private int nodeId;
    private String configViewPageId;
    private String dataEntity;
    private String data;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getConfigViewPageId() {
        return configViewPageId;
    }

    public void setConfigViewPageId(String configViewPageId) {
        this.configViewPageId = configViewPageId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Keeps the configuration page's data entity as Base64 text.
     */
    public void setDataEntityToBase64(DynamicObject entity) {
        this.dataEntity = entity == null ? null : SerializationUtils.serializeToBase64(entity);
    }

    /**
     * The configuration page's data entity, or null when none is kept.
     */
    public DynamicObject deSerializeDataEntity() {
        return toDynamicObject(dataEntity);
    }

    /**
     * Keeps the node's own data object (for example a custom operation record) as Base64 text.
     */
    public void setDataByDynamicObject(DynamicObject obj) {
        this.data = obj == null ? null : SerializationUtils.serializeToBase64(obj);
    }

    /**
     * The node's own data object, or null when none is kept.
     */
    public DynamicObject deSerializeData() {
        return toDynamicObject(data);
    }

    private static DynamicObject toDynamicObject(String base64) {
        if (StringUtils.isEmpty(base64)) {
            return null;
        }
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(base64);
    }
}
