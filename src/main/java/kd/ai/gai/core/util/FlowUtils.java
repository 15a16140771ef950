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
}
