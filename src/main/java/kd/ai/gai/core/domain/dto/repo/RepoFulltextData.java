package kd.ai.gai.core.domain.dto.repo;

/**
 * A chunk of a repository as the full-text index keeps it.
 */
public class RepoFulltextData {
    /** The chunk. */
    private Long id;
    private Long repoId;
    private Long fileId;
    private String content;
    /** The engine's score of the chunk for the query searched. */
    private Double score;

    public RepoFulltextData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }
}
