/*
 * Plain holder of the panel's start-up settings: display flags, the slide environment, the chat
 * session, the assistant shown, the processes to select or start with their parameters, and text
 * prefilled as user input. Flags are boxed Booleans with declared defaults. Each constructor sets
 * a subset of fields and leaves the rest at those defaults or null.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Map;

import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * The configuration the assistant panel is initialised with.
 */
public class GaiInitConfig {
    /**
     * switchSide, lockSide, userAgree and ds start false and showIcon starts true, so a config
     * made with no arguments has these values; a setter can still set any of them to null.
     */
    private Boolean switchSide = Boolean.FALSE;
    private Boolean showIcon = Boolean.TRUE;
    private Boolean lockSide = Boolean.FALSE;
    private Boolean userAgree = Boolean.FALSE;
    private Boolean ds = Boolean.FALSE;
    /**
     * Has no default and stays null unless a constructor or setter sets it.
     */
    private SLIDEENV slideEnv;
    private String chatSessionId;
    /**
     * Kept as text here, unlike the Long assistant id of the history config.
     */
    private String assistantId;
    private String assistantName;
    private String avatar;
    private String introduce;
    private String openingSpeech;
    private String selectedProcessId;
    private String startProcessId;
    /**
     * Parameters by name for the start process, null until set; the setter stores the map it is
     * given rather than a copy.
     */
    private Map<String, String> startParams;
    private String userInput;
    /** The name of the user who chats; null when nobody is logged in. */
    private String chatUser;

    public GaiInitConfig() {
    }

    /**
     * Sets only the session id, so every other field keeps its declared default.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    /**
     * The primitive arguments autobox into the Boolean fields; lockSide keeps its false default
     * and the session stays null.
     */
    public GaiInitConfig(boolean switchSide, boolean showIcon, SLIDEENV slideEnv) {
        this.switchSide = switchSide;
        this.showIcon = showIcon;
        this.slideEnv = slideEnv;
    }

    /**
     * Delegates to the seven-argument constructor with a null assistant and selected process, so
     * both stay unset.
     */
    public GaiInitConfig(Boolean switchSide, Boolean showIcon, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId) {
        this(switchSide, showIcon, lockSide, slideEnv, chatSessionId, null, null);
    }

    /**
     * Stores the Booleans as passed, so a null argument replaces the default with null and code
     * reading these flags must allow for that. userAgree and ds are left at their defaults.
     */
    public GaiInitConfig(Boolean switchSide, Boolean showIcon, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId,
                         String assistantId, String selectedProcessId) {
        this.switchSide = switchSide;
        this.showIcon = showIcon;
        this.lockSide = lockSide;
        this.slideEnv = slideEnv;
        this.chatSessionId = chatSessionId;
        this.assistantId = assistantId;
        this.selectedProcessId = selectedProcessId;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public Boolean getUserAgree() {
        return userAgree;
    }

    public void setUserAgree(Boolean userAgree) {
        this.userAgree = userAgree;
    }

    public Boolean getDs() {
        return ds;
    }

    public void setDs(Boolean ds) {
        this.ds = ds;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SLIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getChatUser() {
        return chatUser;
    }

    public void setChatUser(String chatUser) {
        this.chatUser = chatUser;
    }
}
