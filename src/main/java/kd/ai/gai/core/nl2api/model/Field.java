package kd.ai.gai.core.nl2api.model;

import java.util.Map;

/**
 * A field of an entity as read from the business object's metadata.
 */
public class Field {
    /** Column key, lower case, unique within the entity. */
    private String key;
    /** Caption. */
    private String name;
    /** Dotted property path. */
    private String fieldName;
    /** Field type, one of {@link kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum}. */
    private String fieldType;
    /** Whether the field is mandatory on input. */
    private boolean must;
    /** Value to caption of a combo field. */
    private Map<String, Object> enumKv;
    /** Number of the referenced base data entity, for reference fields. */
    private String refEntityId;
    /** Caption of the referenced base data entity. */
    private String refEntityName;
    /** Key of the base data field this sub-field belongs to. */
    private String baseFieldKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public void setRefEntityName(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    public String getBaseFieldKey() {
        return baseFieldKey;
    }

    public void setBaseFieldKey(String baseFieldKey) {
        this.baseFieldKey = baseFieldKey;
    }

    public boolean getMust() {
        return must;
    }
}
