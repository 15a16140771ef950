/*
 * Records a user's reaction to one answer: the chat and trace it refers to, the answer text, the
 * feedback text and its kind. All fields are null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A user's feedback on an answer.
 */
public class Feedback {
    /**
     * Boxed Long, null until set, unlike the primitive id of FileInfo.
     */
    private Long id;
    private String chatSessionId;
    /** The answer the feedback is about. */
    private String chatTraceId;
    /**
     * The answer text itself, carried alongside its chatTraceId.
     */
    private String answer;
    private String content;
    /**
     * Plain string; this class does not restrict which kinds it holds.
     */
    private String contentType;

    public Feedback() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
