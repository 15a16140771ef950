package kd.ai.gai.core.enuz;

/**
 * Who wrote a chat message: the user, the assistant, or a running process.
 */
public enum ChatMessageTypeEnum {
    USER,
    ASSISTANT,
    PROCESS
}
