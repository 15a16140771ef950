package kd.ai.gai.core.enuz.agent;

/**
 * The notification kinds a chat control asks its form to show, by the method name it sends.
 */
public enum TipsTypeEnum {
    SHOW_TIP_NOTIFICATION("showTipNotification"),
    SHOW_SUCCESS_NOTIFICATION("showSuccessNotification"),
    SHOW_ERROR_NOTIFICATION("showErrorNotification");

    private final String id;

    TipsTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
