/*
 * Plain holder of one stored chunk: its own id, the ids of the repository and file it came from,
 * and its text. The primitive ids read as 0 until set.
 */
package kd.ai.gai.core.domain.dto;

/**
 * A chunk of a repository file, as stored for retrieval.
 */
public class Chunk {
    private long id;
    private long repoId;
    private long fileId;
    /**
     * The chunk's text, null until set.
     */
    private String content;

    public Chunk() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
