package kd.ai.gai.core.repo.entity;

/**
 * A field of a structured repository ({@code gai_struct_repo.entryentity}).
 */
public class StructRepoField {
    /** Id of the entry row. */
    private Long id;
    /** Data column of the repository's rows, {@code datafield01} ... {@code datafield20}. */
    private String fieldName;
    /** Caption. */
    private String name;
    private String dataType;
    /** Whether the field is indexed for full-text search. */
    private Boolean fullIndex;
    /** Whether the field is indexed as vectors. */
    private Boolean embeddingIndex;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getFullIndex() {
        return fullIndex;
    }

    public void setFullIndex(Boolean fullIndex) {
        this.fullIndex = fullIndex;
    }

    public Boolean getEmbeddingIndex() {
        return embeddingIndex;
    }

    public void setEmbeddingIndex(Boolean embeddingIndex) {
        this.embeddingIndex = embeddingIndex;
    }
}
