package kd.ai.gai.core.service;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * Pushes messages to the chat control of a session's page (the assistant page, else the root page).
 */
public final class PushMsgService {
    private static final Log log = LogFactory.getLog(PushMsgService.class);

    private PushMsgService() {
    }

    /** Sends a message to the session's chat control; false when its page is no longer open. */
    public static boolean push(Context context, Map<String, Object> message) {
        String pageId = context.getAssistantPageId() != null ? context.getAssistantPageId() : context.getRootPageId();
        return push(pageId, context.getPushControlKey(), message);
    }

    /** Sends a message to a control of an open page; false when the page is closed. */
    public static boolean push(String pageId, String controlKey, Map<String, Object> message) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            log.warn("page {} is closed", pageId);
            return false;
        }
        CustomControl control = view.getControl(controlKey);
        control.setData(message);
        return true;
    }

    public static void pushResult(Context context, String action, Object data) {
        push(context, ResultVoHelper.buildResult(action, data, context));
    }

    /** Tells the client that the request was taken and the answer follows. */
    public static void pushWaitingDone(Context context) {
        push(context, ResultVoHelper.buildResult("waitingDone", null, context));
    }

    public static void pushErrMsg(Context context, String code, String message) {
        push(context, ResultVoHelper.buildErrMsg(code, message, context.getChatSessionId(), context));
    }

    /** One chunk of an answer: its task, flow, position and text. */
    public static void pushStreamChat(Context context, String taskId, String flowId, int index, String text,
                                      boolean stream, Map<String, Object> extra) {
        push(context, ResultVoHelper.buildResult("streamChat", chunk(taskId, flowId, index, text, stream, extra), context));
    }

    /** One chunk of the model's thinking. */
    public static void pushStreamThinkChat(Context context, String taskId, String flowId, int index, String text,
                                           boolean stream, Map<String, Object> extra) {
        push(context, ResultVoHelper.buildResult("streamThinkChat", chunk(taskId, flowId, index, text, stream, extra), context));
    }

    /** The references shown under an answer. */
    public static void pushChatBottom(Context context, ContextData contextData) {
        push(context, ResultVoHelper.buildResult("chatBottom", contextData, context));
    }

    private static Map<String, Object> chunk(String taskId, String flowId, int index, String text, boolean stream,
                                             Map<String, Object> extra) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("taskId", taskId);
        data.put("flowId", flowId);
        data.put("index", index);
        data.put("content", text);
        data.put("stream", stream);
        if (extra != null) {
            data.putAll(extra);
        }
        return data;
    }
}
