/*
 * Immutable request to write documents into one keyword index, filled through Builder and read by
 * StructuredKeywordService.batchAddData. The index is held as a KeywordIndexSchema, and only its
 * name is exposed.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * Adds documents to a full-text index.
 */
public class KeywordDataAddParam {
    private final KeywordIndexSchema index;
    /**
     * The list is kept as given, so later changes to it by the caller show through. Null makes
     * batchAddData write nothing and report success.
     */
    private final List<KeywordData> indexDatas;

    private KeywordDataAddParam(Builder builder) {
        this.index = builder.index;
        this.indexDatas = builder.indexDatas;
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

    public List<KeywordData> getIndexDatas() {
        return indexDatas;
    }

    /**
     * Builds a {@link KeywordDataAddParam}.
     */
    public static class Builder {
        private KeywordIndexSchema index;
        private List<KeywordData> indexDatas;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema index) {
            this.index = index;
            return this;
        }

        public Builder withIndexDatas(List<KeywordData> indexDatas) {
            this.indexDatas = indexDatas;
            return this;
        }

        public KeywordDataAddParam build() {
            return new KeywordDataAddParam(this);
        }
    }
}
