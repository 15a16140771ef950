package kd.ai.gai.core.engine.message.llmcallback;

/**
 * Where the answer of a prompt test goes: the control that shows it, the chat, and whether the outputs are parsed.
 */
public class PromptTestCallbackMessage {
    private String controlKey;
    private String chatSessionId;
    /** Whether the answer is parsed into the prompt's output variables. */
    private boolean parseOutput;

    public PromptTestCallbackMessage(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }
}
