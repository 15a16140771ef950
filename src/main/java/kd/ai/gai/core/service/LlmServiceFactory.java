package kd.ai.gai.core.service;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.LlmService;

/**
 * Gives the executor of a chat model.
 */
public final class LlmServiceFactory {
    private LlmServiceFactory() {
    }

    /** The executor of a model, streaming its answers when asked. */
    public static LlmService getExecutor(LLM llm, boolean stream) {
        return new LlmService(llm, stream);
    }
}
