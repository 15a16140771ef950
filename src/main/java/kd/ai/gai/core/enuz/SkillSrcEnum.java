package kd.ai.gai.core.enuz;

/**
 * Where a skill of a chat comes from.
 */
public enum SkillSrcEnum {
    USER
}
