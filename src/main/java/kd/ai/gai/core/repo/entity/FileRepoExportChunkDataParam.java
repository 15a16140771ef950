package kd.ai.gai.core.repo.entity;

/**
 * Which chunks of a document repository to export, one page at a time.
 */
public class FileRepoExportChunkDataParam {
    private long repoId;
    /** Chunks with an id above this one are returned; 0 for the first page. */
    private long lastId;
    private int pageSize;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
