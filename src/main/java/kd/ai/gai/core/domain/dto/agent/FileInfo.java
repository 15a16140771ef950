/*
 * Describes a chat file as stored: a numeric id, name, size, type and two links, one to the file
 * and one to a preview.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A stored chat file.
 */
public class FileInfo {
    /**
     * Primitive long, so a fresh instance reads 0 rather than null; FileMetadata keeps its file id
     * as a String instead.
     */
    private long id;
    private String name;
    /**
     * Primitive long; it reads 0 until set, which cannot be told apart from an empty file.
     */
    private long fileSize;
    private String fileType;
    private String fileUrl;
    private String previewUrl;

    public FileInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
