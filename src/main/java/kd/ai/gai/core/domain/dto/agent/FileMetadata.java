/*
 * Holds the same name, size, type and link fields as FileInfo, but keeps both ids as strings and
 * adds the owning chat and a purpose.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A file a user sends in a chat, as the chat control describes it and gets it back.
 */
public class FileMetadata {
    /** The chat the file belongs to. */
    private String id;
    /**
     * The file's own id, kept apart from id, which names the chat; mixing the two up ties a file
     * to the wrong place.
     */
    private String fileId;
    private String name;
    /**
     * Primitive long, so it reads 0 until set.
     */
    private long fileSize;
    private String fileType;
    private String fileUrl;
    private String previewUrl;
    /**
     * Free text saying what the file is for; nothing here limits its values.
     */
    private String purpose;

    public FileMetadata() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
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

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
