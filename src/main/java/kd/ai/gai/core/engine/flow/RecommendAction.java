package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The node that suggests follow-up questions after a flow's answer, generated from question and
 * answer repositories.
 */
public class RecommendAction extends Action {

    private Boolean enable;
    private String generateWay;
    private Integer generateNum;
    private Float similarity;
    private List<Long> repoIdList = new ArrayList<>();
    private String llmNumber;
    private String userPrompt;

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * How questions are generated: the value of a {@link GenerateWay}.
     */
    public String getGenerateWay() {
        return generateWay;
    }

    public void setGenerateWay(String generateWay) {
        this.generateWay = generateWay;
    }

    /**
     * How many questions are suggested.
     */
    public Integer getGenerateNum() {
        return generateNum;
    }

    public void setGenerateNum(Integer generateNum) {
        this.generateNum = generateNum;
    }

    /**
     * The lowest similarity of a repository question to be suggested; null when not set.
     */
    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    /**
     * The ids of the question and answer repositories.
     */
    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    /**
     * The number of the model service.
     */
    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    /**
     * How suggested questions are generated.
     */
    public enum GenerateWay {
        /**
         * From the questions of the question and answer repositories.
         */
        QA("qa");

        private final String value;

        GenerateWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
