/*
 * Immutable request to create one keyword index, built through Builder from a KeywordIndexSchema
 * and an optional description. StructuredKeywordService.createIndex uses the index name for a PUT
 * without a body.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * Creates the full-text index of a structured repository.
 */
public class KeywordIndexCreateParam {
    private final KeywordIndexSchema index;
    /**
     * Null unless withDesc was called.
     */
    private final String desc;

    private KeywordIndexCreateParam(Builder builder) {
        this.index = builder.index;
        this.desc = builder.desc;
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

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a {@link KeywordIndexCreateParam}.
     */
    public static class Builder {
        private KeywordIndexSchema index;
        private String desc;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema index) {
            this.index = index;
            return this;
        }

        public Builder withDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public KeywordIndexCreateParam build() {
            return new KeywordIndexCreateParam(this);
        }
    }
}
