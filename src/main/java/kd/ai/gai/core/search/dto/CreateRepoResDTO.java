package kd.ai.gai.core.search.dto;

/**
 * What the knowledge store answers when a repository schema is saved.
 */
public class CreateRepoResDTO {
    /** Number of the schema, kept as the repository's {@code reponumber}. */
    private String schemaNumber;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }
}
