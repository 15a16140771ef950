/*
 * Holds one chunk of a document repository as plain mutable fields: its own id, the ids of its
 * repository and file, its position in the file and its text. Each field has a getter and a setter
 * and nothing is checked, so values such as a null content pass through unchanged.
 */
package kd.ai.gai.core.repo.entity;

/**
 * One chunk of a document repository, as exported and imported.
 */
public class FileRepoChunkExportData {
    private long id;
    private long repoId;
    private long fileId;
    /** Position of the chunk in its file. */
    private int seq;
    private String content;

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
