package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of content a message or ask-user node shows; {@link #getValue()} is the stored value.
 */
public enum MessageType {
    Text("Text"),
    Picture("Picture"),
    Iframe("Iframe"),
    HyperLink("HyperLink");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label shown in the type lists.
     */
    public String getText() {
        switch (this) {
            case Text:
                return ResManager.loadKDString("文本", "MessageType_0", "ai-gai-core");
            case Picture:
                return ResManager.loadKDString("图片", "MessageType_1", "ai-gai-core");
            case Iframe:
                return ResManager.loadKDString("内嵌页面", "MessageType_2", "ai-gai-core");
            default:
                return ResManager.loadKDString("超链接", "MessageType_3", "ai-gai-core");
        }
    }
}
