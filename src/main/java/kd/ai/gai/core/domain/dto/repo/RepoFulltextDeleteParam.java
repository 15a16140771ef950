package kd.ai.gai.core.domain.dto.repo;

/**
 * Which full-text entries to delete: those of a repository, or only of some of its files.
 */
public class RepoFulltextDeleteParam {
    private long repoId;
    /** The files; null or empty for the whole repository. */
    private Long[] fileIds;

    public RepoFulltextDeleteParam() {
    }

    public RepoFulltextDeleteParam(long repoId, Long[] fileIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public Long[] getFileIds() {
        return fileIds;
    }

    public void setFileIds(Long[] fileIds) {
        this.fileIds = fileIds;
    }
}
