package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * The structure of an entity: header, entry or sub-entry of a business object.
 */
public class Entity {
    /** Entity number. */
    private String id;
    /** Unique key within the tree: app id, header and entry names joined by underscores. */
    private String key;
    /** Caption. */
    private String name;
    /** Number of the business object the entity belongs to. */
    private String entityId;
    /** Database table. */
    private String tableName;
    private String parentId;
    /** Upload mode, one of {@link kd.ai.gai.core.nl2api.enumtype.UploadTypeEnum}. */
    private String uploadType;
    /** Field that marks changed rows in an incremental upload. */
    private String incrementField;
    private String pkFieldName;
    private String pkFieldType;
    /** 1 when the entity is a group of forms rather than a table. */
    private int isFormGroup;
    private List<Field> fields;
    private List<Entity> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public String getPkFieldType() {
        return pkFieldType;
    }

    public void setPkFieldType(String pkFieldType) {
        this.pkFieldType = pkFieldType;
    }

    public int getIsFormGroup() {
        return isFormGroup;
    }

    public void setIsFormGroup(int isFormGroup) {
        this.isFormGroup = isFormGroup;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Entity> getChildren() {
        return children;
    }

    public void setChildren(List<Entity> children) {
        this.children = children;
    }
}
