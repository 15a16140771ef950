/*
 * Immutable request to delete documents from one keyword index, built through Builder. Each
 * DelData pair becomes one delete-by-query in StructuredKeywordService.batchDelData. That query
 * matches documents whose id and fieldkey both equal the pair.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * Deletes documents from a full-text index, by record and field.
 */
public class KeywordDataDelParam {
    private final KeywordIndexSchema index;
    /**
     * Kept as given; null makes batchDelData delete nothing and return 0.
     */
    private final List<DelData> indexDelDatas;

    private KeywordDataDelParam(Builder builder) {
        this.index = builder.index;
        this.indexDelDatas = builder.indexDelDatas;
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

    public List<DelData> getIndexDelDatas() {
        return indexDelDatas;
    }

    /**
     * Names the text of one field of one record.
     */
    public static class DelData {
        /**
         * With id 7 and key title the delete matches the document written for that field, 7_title,
         * and the number it removed is added to batchDelData's total.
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
     * Builds a {@link KeywordDataDelParam}.
     */
    public static class Builder {
        private KeywordIndexSchema index;
        private List<DelData> indexDelDatas;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema index) {
            this.index = index;
            return this;
        }

        public Builder withIndexDelDatas(List<DelData> indexDelDatas) {
            this.indexDelDatas = indexDelDatas;
            return this;
        }

        public KeywordDataDelParam build() {
            return new KeywordDataDelParam(this);
        }
    }
}
