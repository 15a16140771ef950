package kd.ai.gai.core.nl2api.model;

import java.io.InputStream;

/**
 * A file waiting to be put into the temporary file cache.
 */
public class AttachmentTempInfo {
    private String fileName;
    private InputStream inputStream;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
