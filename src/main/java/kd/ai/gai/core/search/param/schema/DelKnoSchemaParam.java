package kd.ai.gai.core.search.param.schema;

/**
 * The repository whose schema is deleted from the knowledge store.
 */
public class DelKnoSchemaParam {
    private long repoId;
    private String repoNumber;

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
}
