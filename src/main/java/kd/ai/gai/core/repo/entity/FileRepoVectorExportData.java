package kd.ai.gai.core.repo.entity;

import java.util.List;

/**
 * The vectors of a document repository's chunks, as exported and imported.
 */
public class FileRepoVectorExportData {
    private long repoId;
    /** Embedding model the vectors were made with. */
    private String llm;
    private String vectorMetricType;
    private List<Long> chunkIds;
    /** Vector of each chunk, in the order of {@link #getChunkIds()}. */
    private List<List<Float>> vectors;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(String vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }
}
