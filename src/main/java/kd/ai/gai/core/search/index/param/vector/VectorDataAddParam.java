/*
 * Carries a target collection and the vectors to insert into it. The builder collects both, and
 * build hands them to an immutable instance whose getter exposes only the collection's derived
 * name.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * Adds vectors to a collection.
 */
public class VectorDataAddParam {
    private final VectorCollectionSchema collection;
    /**
     * The same list object the builder was given, not a copy; null when never set, and it may be
     * empty.
     */
    private final List<VectorData> vectorDataList;

    private VectorDataAddParam(Builder builder) {
        this.collection = builder.collection;
        this.vectorDataList = builder.vectorDataList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the collection.
     */
    public String getCollectionName() {
        // Null when no schema was set; otherwise the prefixed name, so repo 7 gives
        // "gai_struct_repo_7".
        return collection == null ? null : collection.getCollectionName();
    }

    public List<VectorData> getVectorDataList() {
        return vectorDataList;
    }

    /**
     * Builds a {@link VectorDataAddParam}.
     */
    public static class Builder {
        private VectorCollectionSchema collection;
        private List<VectorData> vectorDataList;

        private Builder() {
        }

        /**
         * Takes the schema that the collection name is derived from; a later call replaces it.
         */
        public Builder withCollectonName(VectorCollectionSchema collection) {
            this.collection = collection;
            return this;
        }

        /**
         * Keeps the reference as given, so entries added to the list before build still reach the
         * param.
         */
        public Builder withVectorDataList(List<VectorData> vectorDataList) {
            this.vectorDataList = vectorDataList;
            return this;
        }

        public VectorDataAddParam build() {
            return new VectorDataAddParam(this);
        }
    }
}
