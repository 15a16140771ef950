package kd.ai.gai.core.domain.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.GaiHistoryInitConfig;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ResultActionType;

/**
 * The messages sent to the chat controls: a map with the action the client runs ("action"), its
 * data ("data") and, where known, the chat session ("id") and the trace ("traceId"). Errors carry
 * "code" and "message".
 */
public final class ResultVoHelper {
    public static final String ACTION = "action";
    public static final String DATA = "data";
    public static final String ERROR = "error";
    public static final String FAKE_ERROR = "fakeError";

    private ResultVoHelper() {
    }

    private static Map<String, Object> result(String action, Object data) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(ACTION, action);
        map.put(DATA, data == null ? null : JSON.toJSON(data));
        return map;
    }

    public static Map<String, Object> buildInitial(GaiInitConfig config) {
        return result(ResultActionType.initial.name(), config);
    }

    public static Map<String, Object> buildInitial(GaiHistoryInitConfig config) {
        return result(ResultActionType.initial.name(), config);
    }

    /** The answer to a client request, for the session of the context. */
    public static Map<String, Object> buildResult(String action, Object data, Context context) {
        Map<String, Object> map = result(action, data);
        if (context != null) {
            map.put("id", context.getChatSessionId());
            map.put("traceId", context.getTraceId());
        }
        return map;
    }

    public static Map<String, Object> buildCustomCtrlResult(ResultActionType action, Object data) {
        return result(action.name(), data);
    }

    public static Map<String, Object> buildErrMsg(String code, String message, String chatSessionId, Context context) {
        Map<String, Object> map = result(ERROR, null);
        map.put("code", code);
        map.put("message", message);
        map.put("id", chatSessionId != null ? chatSessionId : context == null ? null : context.getChatSessionId());
        return map;
    }

    public static Map<String, Object> buildErrMsg(Errors error, String chatSessionId, Context context) {
        return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId, context);
    }

    /** An error the client shows as an answer rather than as a failure. */
    public static Map<String, Object> buildFakeErrMsg(String code, String message, String chatSessionId) {
        Map<String, Object> map = result(FAKE_ERROR, null);
        map.put("code", code);
        map.put("message", message);
        map.put("id", chatSessionId);
        return map;
    }

    /** The prompt's chat settings for the playground, and whether they are complete. */
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String customStyle, String prompt,
                                                       boolean configSuccess) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("llm", llm);
        data.put("llmStyle", llmStyle);
        data.put("llmCustomStyle", customStyle);
        data.put("promptTemplate", prompt);
        data.put("configSuccess", configSuccess);
        return result("getChatInfo", data);
    }

    /** The prompt variables (key to name) the playground asks values for. */
    public static Map<String, Object> buildInjectInfo(Map<String, String> variables) {
        return result("injectInfo", variables);
    }

    public static Map<String, Object> buildProcessList(List<Skill> skills) {
        return result(ResultActionType.processList.name(), skills);
    }

    /** Asks the skill-list control to hand back its list before the assistant is saved. */
    public static Map<String, Object> buildPreSaveSkillList() {
        return result("preSaveSkillList", null);
    }

    public static Map<String, Object> buildUserAgree(GaiInitConfig config) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("userAgree", config.getUserAgree());
        data.put("chatSessionId", config.getChatSessionId());
        return result("userAgree", data);
    }
}
