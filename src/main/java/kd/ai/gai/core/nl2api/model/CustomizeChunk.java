package kd.ai.gai.core.nl2api.model;

/**
 * One line of a customised-chunk repository file: the chunk text with its source.
 */
public class CustomizeChunk {
    /** Text of the chunk. */
    private String content;
    /** Page of the source the chunk comes from, from 1. */
    private long page;
    private String title;
    /** Kind of source, e.g. {@code http}. */
    private String sourceType;
    /** Where the chunk comes from, e.g. a link. */
    private String source;

    public CustomizeChunk() {
    }

    public CustomizeChunk(String content, long page, String title, String sourceType, String source) {
        this.content = content;
        this.page = page;
        this.title = title;
        this.sourceType = sourceType;
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
