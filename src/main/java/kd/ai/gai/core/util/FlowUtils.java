package kd.ai.gai.core.util;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Controls the task flows that chat sessions run.
 */
public final class FlowUtils {
    private static final Log log = LogFactory.getLog(FlowUtils.class);

    private FlowUtils() {
    }

    /** Stops the answer of a session's task (and flow, when one is given). */
    public static void stopChat(Context context, String taskId, String flowId) {
        if (context == null) {
            return;
        }
        StopStreamMessage message = new StopStreamMessage();
        message.setTaskId(taskId);
        if (StringUtils.isNotEmpty(flowId) && flowId.matches("-?\\d+")) {
            message.setFlowId(Long.parseLong(flowId));
        }
        HandlerFactory.runHandler(context, message);
    }

    /** Goes on with a session's flow that waited for the client to run a forwarded action. */
    public static void resume(String chatSessionId, long flowId) {
        if (FlowCacheData.getContext(chatSessionId) == null) {
            log.info("resume of flow {}: no session {}", flowId, chatSessionId);
            return;
        }
        ForwardMessage message = new ForwardMessage();
        message.setChatSessionId(chatSessionId);
        message.setFlowId(flowId);
        HandlerFactory.callback(message);
    }

    /** The code with each {{name}} placeholder replaced by the value (a null value by ""). */
    public static String fillCode(String code, String name, String value) {
        if (code == null || name == null) {
            return code;
        }
        return code.replace("{{" + name + "}}", value == null ? "" : value);
    }

    /** The runnable form of a task flow: one micro program per node the start reaches. */
    public static kd.ai.gai.flow.flow.core.Flow buildFlow(Context context, kd.ai.gai.core.engine.flow.Flow flow) {
        return kd.ai.gai.flow.flow.core.Flow.build(flow);
    }

    /**
     * Goes on with a session's debug run of a flow that stopped at a breakpoint; the properties
     * carry the next breakpoint in their debug info.
     */
    public static void resumeFromDebug(String chatSessionId, Long flowId, java.util.Map<String, Object> properties) {
        if (!kd.ai.gai.flow.flow.core.FlowRunner.resume(chatSessionId, flowId, properties)) {
            log.info("resume of flow {}: session {} has no stopped debug run", flowId, chatSessionId);
        }
    }

    /** The name of a node's variable among the properties of a run: VAR_VALUE_nodeId.name. */
    public static String getPropertyName(int nodeId, String name) {
        return kd.ai.gai.flow.flow.core.FlowRunner.propertyName(nodeId, name);
    }
}
