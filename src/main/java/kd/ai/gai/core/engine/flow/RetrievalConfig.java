package kd.ai.gai.core.engine.flow;

/**
 * How a retrieval node searches: the search mode, how many chunks to keep, the lowest
 * similarity, and whether the hits are reranked and by which model.
 */
public class RetrievalConfig {

    private String mode;
    private int topK;
    private float similarity;
    private Boolean reRank;
    private String rerankModelNumber;

    public RetrievalConfig() {
    }

    public RetrievalConfig(String mode, int topK, float similarity, boolean reRank, String rerankModelNumber) {
        this.mode = mode;
        this.topK = topK;
        this.similarity = similarity;
        this.reRank = reRank;
        this.rerankModelNumber = rerankModelNumber;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    /**
     * Whether hits are reranked; never null.
     */
    public boolean isReRank() {
        return Boolean.TRUE.equals(reRank);
    }

    public void setReRank(Boolean reRank) {
        this.reRank = reRank;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }
}
