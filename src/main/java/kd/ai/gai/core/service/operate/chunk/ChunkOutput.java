package kd.ai.gai.core.service.operate.chunk;

/**
 * A chunk cut from a document: its text and its place in the document.
 */
public class ChunkOutput {
    /** Position of the chunk in the document, from 0. */
    private int index;
    private String content;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
