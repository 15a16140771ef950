package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;

/**
 * A direct model call for the engine: the prompt, the user text and its variables, and where the answer goes.
 */
public class LLMMessage {
    private PromptTestCallbackMessage callbackMessage;
    private String userInput;
    private Prompt prompt;
    private boolean stream;
    /** The values of the prompt's variables. */
    private Map<String, String> paramMap;

    public LLMMessage() {
    }

    public PromptTestCallbackMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(PromptTestCallbackMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
