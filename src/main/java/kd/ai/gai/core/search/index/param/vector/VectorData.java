/*
 * Immutable holder that pairs one record id and one field with the embedding vector of that field.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

/**
 * The vector of one field of one record.
 */
public class VectorData {
    /**
     * With fieldKey it names one vector, the same pair DelData uses for deletion.
     */
    private final long id;
    private final String fieldKey;
    private final String fieldName;
    private final List<Float> vector;

    public VectorData(long id, String fieldKey, String fieldName, List<Float> vector) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        // Stores the caller's list itself, so later changes to that list show through getVector.
        this.vector = vector;
    }

    public long getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Float> getVector() {
        return vector;
    }
}
