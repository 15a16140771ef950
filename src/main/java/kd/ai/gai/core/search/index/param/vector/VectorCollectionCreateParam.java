/*
 * Immutable request for StructuredVectorService.createCollection, built through Builder. The
 * collection name comes from a VectorCollectionSchema, alongside a description and the vector
 * dimension.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * Creates the vector collection of a structured repository.
 */
public class VectorCollectionCreateParam {
    private final VectorCollectionSchema collection;
    /**
     * May be null; createCollection then sends an empty description.
     */
    private final String desc;
    /**
     * Dimension of the vector field. It stays 0 when withDim is never called, and each inserted
     * vector must carry this many floats.
     */
    private final int dim;

    private VectorCollectionCreateParam(Builder builder) {
        this.collection = builder.collection;
        this.desc = builder.desc;
        this.dim = builder.dim;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the collection.
     */
    public String getCollectionName() {
        // Null when no collection was set on the builder.
        return collection == null ? null : collection.getCollectionName();
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Dimension of the vectors.
     */
    public int getDim() {
        return dim;
    }

    /**
     * Builds a {@link VectorCollectionCreateParam}.
     */
    public static class Builder {
        private VectorCollectionSchema collection;
        private String desc;
        private int dim;

        private Builder() {
        }

        public Builder withCollectionName(VectorCollectionSchema collection) {
            this.collection = collection;
            return this;
        }

        public Builder withDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder withDim(int dim) {
            this.dim = dim;
            return this;
        }

        public VectorCollectionCreateParam build() {
            return new VectorCollectionCreateParam(this);
        }
    }
}
