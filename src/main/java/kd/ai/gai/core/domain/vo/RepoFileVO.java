/*
 * Describes one repository file by its own id, the id of its repository, and its name, type and
 * path, each held in a plain field with a getter and a setter. Both ids are boxed Longs and stay
 * null until set.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A repository file a chunk comes from.
 */
public class RepoFileVO {
    private Long id;
    /**
     * Only holds the repository id; nothing here checks that such a repository exists.
     */
    private Long repoId;
    private String fileName;
    private String fileType;
    private String filePath;

    public RepoFileVO() {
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
