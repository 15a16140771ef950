package kd.ai.gai.core.nl2api.model;

import java.util.Map;

/**
 * A field chosen from a business object for natural-language queries, as kept in the
 * {@code metadata_tag} JSON of a data-source configuration.
 */
public class PlainField {
    /** Dotted field path, e.g. {@code billentry.material.name}. */
    private String fieldId;
    /** Column key of the field; {@code must} marks a top-level parameter. */
    private String fieldKey;
    /** Caption of the field. */
    private String fieldName;
    /** Field type, one of {@link kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum}. */
    private String fieldType;
    /** Key of the entity the field belongs to. */
    private String entityKey;
    /** Whether a value is required; null when not stated. */
    private Boolean must;
    /** Whether the field's values are also uploaded to a value repository. */
    private boolean enableValueRepo;
    /** Value to caption of a combo field; null for other fields. */
    private Map<String, Object> enumKv;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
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

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Boolean getMust() {
        return must;
    }

    public void setMust(Boolean must) {
        this.must = must;
    }

    public boolean isEnableValueRepo() {
        return enableValueRepo;
    }

    public void setEnableValueRepo(boolean enableValueRepo) {
        this.enableValueRepo = enableValueRepo;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
    }
}
