/*
 * Immutable request naming one keyword index for StructuredKeywordService.delIndex, which sends a
 * DELETE for it and reports false when the engine refuses.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * Drops the full-text index of a structured repository.
 */
public class KeywordIndexDropParam {
    private final KeywordIndexSchema index;

    private KeywordIndexDropParam(Builder builder) {
        this.index = builder.index;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the index.
     */
    public String getIndexName() {
        // Null when no index was set on the builder.
        return index == null ? null : index.getIndexName();
    }

    /**
     * Builds a {@link KeywordIndexDropParam}.
     */
    public static class Builder {
        private KeywordIndexSchema index;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema index) {
            this.index = index;
            return this;
        }

        public KeywordIndexDropParam build() {
            return new KeywordIndexDropParam(this);
        }
    }
}
