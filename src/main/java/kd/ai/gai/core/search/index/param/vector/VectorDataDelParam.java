/*
 * Names a collection and the vectors to remove from it, each given by record id plus field key.
 * The builder gathers both, and build passes the references into an immutable instance.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * Deletes vectors from a collection, by record and field.
 */
public class VectorDataDelParam {
    private final VectorCollectionSchema collection;
    /**
     * The builder's list reference, not a copy; null when never set.
     */
    private final List<DelData> delDataList;

    private VectorDataDelParam(Builder builder) {
        this.collection = builder.collection;
        this.delDataList = builder.delDataList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the collection.
     */
    public String getCollectionName() {
        // Null with no schema; otherwise the prefixed name, so repo 12 gives "gai_struct_repo_12".
        return collection == null ? null : collection.getCollectionName();
    }

    public List<DelData> getDelDataList() {
        return delDataList;
    }

    /**
     * Names the vector of one field of one record.
     */
    public static class DelData {
        /**
         * Together with fieldKey it forms the same pair of keys that VectorData carries, which
         * selects a single field's vector of a record rather than all of the record's vectors.
         */
        private final long id;
        private final String fieldKey;

        public DelData(long id, String fieldKey) {
            this.id = id;
            this.fieldKey = fieldKey;
        }

        public long getId() {
            return id;
        }

        public String getFieldKey() {
            return fieldKey;
        }
    }

    /**
     * Builds a {@link VectorDataDelParam}.
     */
    public static class Builder {
        private VectorCollectionSchema collection;
        private List<DelData> delDataList;

        private Builder() {
        }

        public Builder withCollectionName(VectorCollectionSchema collection) {
            this.collection = collection;
            return this;
        }

        /**
         * Replaces any earlier list, and stores the list as given.
         */
        public Builder withDelDataList(List<DelData> delDataList) {
            this.delDataList = delDataList;
            return this;
        }

        public VectorDataDelParam build() {
            return new VectorDataDelParam(this);
        }
    }
}
