/*
 * Holds one chunk of an entity's metadata with plain getters and setters and no checks. Through
 * @JSONType, fastjson writes the properties in a fixed order: key, name and description first,
 * then the field part, then the length.
 */
package kd.ai.gai.core.nl2api.model;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * One chunk of an entity's metadata for a metadata repository, serialised as
 * {@code {"entityKey","entityName","entityDesc","partialEntityFields":{"desc","fields"},"chunkLength"}}.
 */
@JSONType(orders = {"entityKey", "entityName", "entityDesc", "partialEntityFields", "chunkLength"})
public class EntityChunk {
    private String entityKey;
    private String entityName;
    private String entityDesc;
    // Holds only the fields this chunk carries, together with the sentence that names them.
    private PartialEntityFields partialEntityFields;
    /** Length of the chunk's JSON; omitted when null. */
    private Integer chunkLength;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public PartialEntityFields getPartialEntityFields() {
        return partialEntityFields;
    }

    public void setPartialEntityFields(PartialEntityFields partialEntityFields) {
        this.partialEntityFields = partialEntityFields;
    }

    // Returns the boxed value, so a caller that unboxes it gets a NullPointerException when no
    // length was ever set.
    public Integer getChunkLength() {
        return chunkLength;
    }

    public void setChunkLength(Integer chunkLength) {
        this.chunkLength = chunkLength;
    }
}
