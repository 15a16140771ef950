/*
 * Names a repository and the chunk ids whose vectors are wanted, as plain fields with no checks,
 * so a null or empty id list passes through as given.
 */
package kd.ai.gai.core.repo.entity;

import java.util.List;

/**
 * Which chunk vectors of a document repository to export.
 */
public class FileRepoExportVectorDataParam {
    private long repoId;
    private List<Long> chunkIds;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }
}
