/*
 * Names the collection whose vectors are to be counted. The builder holds only the collection
 * schema, and build passes it to an immutable instance that exposes the derived name.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * Counts the vectors in a collection.
 */
public class VectorDataCountParam {
    private final VectorCollectionSchema collection;

    private VectorDataCountParam(Builder builder) {
        this.collection = builder.collection;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the collection.
     */
    public String getCollectionName() {
        // Derives the name from the schema's repo id, so repo 3 gives "gai_struct_repo_3"; it is
        // null when the builder got no schema.
        return collection == null ? null : collection.getCollectionName();
    }

    /**
     * Builds a {@link VectorDataCountParam}.
     */
    public static class Builder {
        private VectorCollectionSchema collection;

        private Builder() {
        }

        /**
         * A later call replaces the earlier schema.
         */
        public Builder withCollectionName(VectorCollectionSchema collection) {
            this.collection = collection;
            return this;
        }

        public VectorDataCountParam build() {
            return new VectorDataCountParam(this);
        }
    }
}
