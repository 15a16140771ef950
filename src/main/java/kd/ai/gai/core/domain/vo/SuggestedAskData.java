/*
 * Wraps one suggested question in a single text field, which is null until set; a Skill keeps a
 * list of these.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A question the chat suggests asking.
 */
public class SuggestedAskData {
    private String question;

    public SuggestedAskData() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
