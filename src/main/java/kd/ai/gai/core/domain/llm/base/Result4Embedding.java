package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * The vectors of an embedding call, one per text sent.
 */
public class Result4Embedding {
    private List<List<Float>> vectorList;

    public Result4Embedding() {
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }

    public void setVectorList(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }
}
