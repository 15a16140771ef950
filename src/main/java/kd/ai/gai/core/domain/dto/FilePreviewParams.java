/*
 * Plain holder of a chat file's name, size and type for the preview, filled through its setters.
 */
package kd.ai.gai.core.domain.dto;

/**
 * What the preview of a chat file shows about it.
 */
public class FilePreviewParams {
    private String fileName;
    /**
     * Primitive long, so it reads 0 until set; this class fixes no unit.
     */
    private long size;
    private String fileType;

    public FilePreviewParams() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
