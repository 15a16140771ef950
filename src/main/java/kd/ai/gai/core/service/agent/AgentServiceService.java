package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.service.config.GaiParamConfigService;

/**
 * Which engine runs the agents and task flows.
 */
public final class AgentServiceService {
    /** The product parameter that switches the new flow engine on ("true"). */
    private static final String NEW_FLOW_ENGINE = "newFlowEngine";

    private AgentServiceService() {
    }

    /** Whether the new flow engine runs flows, which resumes a paused flow by itself. */
    public static boolean isNewFlowEngine() {
        return Boolean.parseBoolean(GaiParamConfigService.getConfigValue(NEW_FLOW_ENGINE));
    }
}
