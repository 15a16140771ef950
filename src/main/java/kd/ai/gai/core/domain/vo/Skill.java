/*
 * Describes one skill as a mutable bean: its identity (id, number, name), its Type, how it looks
 * (picture, bgColor), the texts it shows (prologue, serviceDes), its suggested questions, its
 * source and its place in a list. ResultVoHelper.buildProcessList sends a list of these under the
 * processList action after converting it with fastjson's JSON.toJSON. Nothing is validated.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.SkillSrcEnum;

/**
 * A skill an assistant offers in the chat: a process or an agent.
 */
public class Skill {
    private String id;
    /**
     * Stays null until set; the bean has no default kind.
     */
    private Type type;
    private String name;
    private String number;
    private String picture;
    private String bgColor;
    private String prologue;
    private String serviceDes;
    /** Whether the skill answers with the reasoning model. */
    private boolean supportDs;
    /**
     * The list object is stored as given, not copied, and it is null until set.
     */
    private List<SuggestedAskData> suggestedAsks;
    private SkillSrcEnum skillSrc;
    /**
     * This is a primitive, so a skill that is never given an order holds 0.
     */
    private int order;

    public Skill() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public boolean isSupportDs() {
        return supportDs;
    }

    public void setSupportDs(boolean supportDs) {
        this.supportDs = supportDs;
    }

    public List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }

    public SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * The kinds of skill.
     */
    public enum Type {
        /**
         * One of exactly two kinds a skill can be.
         */
        PROCESS,
        AGENT
    }
}
