package kd.ai.gai.core.enuz;

/**
 * What a forwarded chat message asks the form to run.
 */
public enum ForwardType {
    javaAction
}
