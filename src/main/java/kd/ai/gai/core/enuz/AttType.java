package kd.ai.gai.core.enuz;

/**
 * The kind of an attachment shown under a chat answer.
 */
public enum AttType {
    document
}
