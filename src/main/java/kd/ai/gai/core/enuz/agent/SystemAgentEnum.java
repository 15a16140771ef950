package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.ResManager;

/**
 * The agents the product ships, with their name and avatar path (from the web root).
 */
public enum SystemAgentEnum {
    COMMON_AGENT("/gai/images/pc/agent/common_agent.png");

    private final String picture;

    SystemAgentEnum(String picture) {
        this.picture = picture;
    }

    public String getAgentName() {
        return ResManager.loadKDString("通用智能体", "SystemAgentEnum_0", "ai-gai-core");
    }

    public String getPicture() {
        return picture;
    }
}
