package kd.ai.gai.core.nl2api.model;

/**
 * A file saved as an attachment, as handed to repository creation.
 */
public class AttachmentFileInfo {
    private String name;
    private long size;
    /** Download URL of the attachment. */
    private String url;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The file-service path inside the URL: the {@code path} query parameter when there is one,
     * otherwise the URL itself.
     */
    public String getPath() {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                if (pair.startsWith("path=")) {
                    return java.net.URLDecoder.decode(pair.substring(5), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        }
        return url;
    }
}
