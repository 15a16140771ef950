package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;

/**
 * How a knowledge-answer node answers: the model and prompts, whether the answer is shown and
 * cites its sources, and how many past chat messages it remembers.
 */
public class RepoReplyConfig {

    private String llm;
    private String userPrompt;
    private String sysPrompt;
    private boolean showMessage;
    private boolean reference;
    private boolean enableChatMsg;
    private BigDecimal rememberCount;

    public RepoReplyConfig() {
    }

    public RepoReplyConfig(String llm, String userPrompt, String sysPrompt, boolean showMessage,
                           boolean reference, boolean enableChatMsg, BigDecimal rememberCount) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
        this.showMessage = showMessage;
        this.reference = reference;
        this.enableChatMsg = enableChatMsg;
        this.rememberCount = rememberCount;
    }

    /**
     * The number of the model service.
     */
    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public boolean isEnableChatMsg() {
        return enableChatMsg;
    }

    public void setEnableChatMsg(boolean enableChatMsg) {
        this.enableChatMsg = enableChatMsg;
    }

    public BigDecimal getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(BigDecimal rememberCount) {
        this.rememberCount = rememberCount;
    }
}
