package kd.ai.gai.core.domain.llm.base;

/**
 * The answer of a model call as the user gets it.
 */
public class Result2User {
    private String content;

    public Result2User() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
