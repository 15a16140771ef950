package kd.ai.gai.core.enuz.agent;

/**
 * The tags that mark special parts of a chat answer; the constant name is the tag.
 */
public enum GaiTagEnum {
    gaireferenceurl
}
