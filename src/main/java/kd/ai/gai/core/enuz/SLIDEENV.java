package kd.ai.gai.core.enuz;

/**
 * Where the assistant panel runs.
 */
public enum SLIDEENV {
    MAIN, ASSISTANT, BOS_EMBEDDED, CUSTOM, H5, AGENT, PLAYGROUND
}
