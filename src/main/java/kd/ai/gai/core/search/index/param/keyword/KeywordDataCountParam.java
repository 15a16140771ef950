/*
 * Immutable request naming the keyword index whose documents
 * StructuredKeywordService.queryCountByIndexName counts, built through Builder from a
 * KeywordIndexSchema.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * Counts the documents in a full-text index.
 */
public class KeywordDataCountParam {
    private final KeywordIndexSchema index;

    private KeywordDataCountParam(Builder builder) {
        this.index = builder.index;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Name of the index.
     */
    public String getIndexName() {
        // Null when withIndexName was never called or was given null.
        return index == null ? null : index.getIndexName();
    }

    /**
     * Builds a {@link KeywordDataCountParam}.
     */
    public static class Builder {
        private KeywordIndexSchema index;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema index) {
            this.index = index;
            return this;
        }

        public KeywordDataCountParam build() {
            return new KeywordDataCountParam(this);
        }
    }
}
