/*
 * Carries the collection to drop as a VectorCollectionSchema and exposes only the name derived
 * from it. The builder holds the schema until build passes it into an immutable instance.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * Drops the vector collection of a structured repository.
 */
public class VectorCollectionDropParam {
    /**
     * Null when the builder was never given a schema.
     */
    private final VectorCollectionSchema collection;

    private VectorCollectionDropParam(Builder builder) {
        this.collection = builder.collection;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the collection.
     */
    public String getCollectionName() {
        // The name comes from the schema's repo id, so repo 42 gives "gai_struct_repo_42"; with no
        // schema set, the result is null rather than an exception.
        return collection == null ? null : collection.getCollectionName();
    }

    /**
     * Builds a {@link VectorCollectionDropParam}.
     */
    public static class Builder {
        private VectorCollectionSchema collection;

        private Builder() {
        }

        /**
         * Takes the whole schema, not a name string; a later call replaces the earlier schema.
         */
        public Builder withCollectionName(VectorCollectionSchema collection) {
            this.collection = collection;
            return this;
        }

        public VectorCollectionDropParam build() {
            return new VectorCollectionDropParam(this);
        }
    }
}
