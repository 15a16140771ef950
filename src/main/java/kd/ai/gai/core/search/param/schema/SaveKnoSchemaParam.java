/*
 * Mutable bean that describes a structured repository's schema for the knowledge store. It holds
 * the repository's identity, the settings of its vector and full-text indexes, the entity that
 * holds its rows, and its fields. Each field carries flags for which index covers it. Callers fill
 * it through setters, and schemaNumber chooses between an update and a create.
 */
package kd.ai.gai.core.search.param.schema;

import java.util.List;

/**
 * The schema of a structured repository to create or update in the knowledge store: an update
 * carries the schema number, a create carries none.
 */
public class SaveKnoSchemaParam {
    /**
     * A primitive, so it reads 0 until set, and an unset id cannot be told apart from 0.
     */
    private long repoId;
    /** Number of the repository bill. */
    private String repoNumber;
    private String repoName;
    /** Embedding model of the vector index. */
    private String vectorModel;
    /**
     * Kept as a plain string; this class checks no value.
     */
    private String vectorMetricType;
    /** One of {@link kd.ai.gai.core.repo.constant.RepoConstant.RepoType}. */
    private String repoType;
    /** Tokenizer of the full-text index. */
    private String tokenizerType;
    /** Entity that holds the repository's rows. */
    private String dataSrcNumber;
    /** Number of the existing schema; null to create one. */
    private String schemaNumber;
    /**
     * Null until set; each entry describes one data column of the rows, with its type and index
     * flags.
     */
    private List<SchemaFieldInfo> fields;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public String getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(String vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(String tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<SchemaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<SchemaFieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * A field of the schema.
     */
    public static class SchemaFieldInfo {
        /**
         * A wrapper type, so it can be null, unlike the repository's primitive repoId.
         */
        private Long fieldId;
        /** Data column of the rows. */
        private String fieldKey;
        /** Caption. */
        private String fieldName;
        /**
         * Free text; this class does not restrict it to any set of values.
         */
        private String fieldType;
        /**
         * Boolean objects, so each flag has three states: true, false, or null when never set.
         */
        private Boolean fullIndexEnable;
        private Boolean vectorIndexEnable;

        public Long getFieldId() {
            return fieldId;
        }

        public void setFieldId(Long fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        /**
         * Returns the wrapper, so a caller that unboxes it, for example in if
         * (getFullIndexEnable()), throws NullPointerException when the flag was never set.
         */
        public Boolean getFullIndexEnable() {
            return fullIndexEnable;
        }

        public void setFullIndexEnable(Boolean fullIndexEnable) {
            this.fullIndexEnable = fullIndexEnable;
        }

        /**
         * Same three-state rule as the full-text flag: test against Boolean.TRUE to treat null as
         * disabled.
         */
        public Boolean getVectorIndexEnable() {
            return vectorIndexEnable;
        }

        public void setVectorIndexEnable(Boolean vectorIndexEnable) {
            this.vectorIndexEnable = vectorIndexEnable;
        }
    }
}
