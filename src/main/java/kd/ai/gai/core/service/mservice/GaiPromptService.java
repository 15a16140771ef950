package kd.ai.gai.core.service.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLogWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The product's micro-service "ai.gai.GaiPromptService": runs a saved prompt (gai_prompt) for
 * other apps, waited for or in the background with the answer sent to the caller's callback
 * service, with or without a chat session's history, or answers from the nearest chunks of the
 * document repositories; and changes a prompt's model. Each call is a trace of the call log.
 */
public class GaiPromptService {
    private static final Log log = LogFactory.getLog(GaiPromptService.class);

    /** The answer of the prompt to the input, its variables filled from the map. */
    public String syncCall(Object promptId, String input, Map<String, String> variables) {
        return call(null, promptId, input, variables);
    }

    /** As syncCall, after the turns of the chat session; the question and answer join the session. */
    public String syncCallUseHistoryMsg(String chatSessionId, Object promptId, String input, Map<String, String> variables) {
        return call(chatSessionId, promptId, input, variables);
    }

    /**
     * Runs the prompt in the background and hands {requestId, promptId, content | error} to the
     * callback service named by callBackInfo (cloudId, appId, serviceName, methodName); the
     * request id comes back at once.
     */
    public String asyncCall(Map<String, String> callBackInfo, Boolean stream, Object promptId, String input,
                            Map<String, String> variables) {
        return async(callBackInfo, null, promptId, input, variables);
    }

    public String asyncCallUseHistoryMsg(Map<String, String> callBackInfo, String chatSessionId, Boolean stream,
                                         Object promptId, String input, Map<String, String> variables) {
        return async(callBackInfo, chatSessionId, promptId, input, variables);
    }

    /**
     * The answer of the first enabled chat model to the input, given as context the chunks of the
     * built document repositories nearest to it (three of each).
     */
    public String syncCallUseDynamicRepo(String input) {
        String session = UUID.randomUUID().toString().replace("-", "");
        TraceLogWriter.begin(session, input, null);
        List<Long> repoIds = new ArrayList<>();
        for (DynamicObject repo : BusinessDataServiceHelper.load("gai_repo_info", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("status", "=", "C")})) {
            repoIds.add(repo.getLong("id"));
        }
        List<Map<String, Object>> models = AiccService.getLlmList();
        if (models.isEmpty()) {
            throw new KDBizException("no enabled model service");
        }
        Prompt prompt = new Prompt();
        prompt.setServiceNumber((String) models.get(0).get("number"));
        prompt.setLlm(LLM.parse((String) models.get(0).get("llm")));
        prompt.setRepoIds(repoIds);
        String answer = LlmService.syncGpt(prompt, null, null, input, 0).getContent();
        TraceLogWriter.finish(session, answer);
        return answer;
    }

    /** As syncCallUseDynamicRepo, in the background; the answer goes to the callback service (see asyncCall). */
    public String asyncCallUseDynamicRepo(Map<String, String> callBackInfo, String input) {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        ThreadPools.executeOnce("gai-prompt-service", () -> callBack(callBackInfo, requestId, null, () -> syncCallUseDynamicRepo(input)));
        return requestId;
    }

    /**
     * Sets a prompt's model: bizParams {promptId, llmNumber} (an enabled model-service
     * instance). Answers {success, requestId, message}.
     */
    public String updatePrompt(String requiredParams, String bizParams) {
        JSONObject required = JSON.parseObject(requiredParams);
        JSONObject biz = JSON.parseObject(bizParams);
        JSONObject answer = new JSONObject(true);
        answer.put("requestId", required == null ? null : required.getString("requestId"));
        DynamicObject row = biz == null || biz.getLongValue("promptId") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(biz.getLongValue("promptId"), "gai_prompt");
        String llmNumber = biz == null ? null : biz.getString("llmNumber");
        if (row == null || AiccService.queryLlmAiccService(llmNumber).isEmpty()) {
            answer.put("success", false);
            answer.put("message", row == null ? "no such prompt" : "no enabled model service " + llmNumber);
            return answer.toJSONString();
        }
        row.set("language_model", llmNumber);
        SaveServiceHelper.save(new DynamicObject[]{row});
        answer.put("success", true);
        return answer.toJSONString();
    }

    private String async(Map<String, String> callBackInfo, String chatSessionId, Object promptId, String input,
                         Map<String, String> variables) {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        ThreadPools.executeOnce("gai-prompt-service", () -> callBack(callBackInfo, requestId, promptId,
                () -> call(chatSessionId, promptId, input, variables)));
        return requestId;
    }

    /** Runs a call and hands {requestId, promptId, content | error} to the callback service. */
    private static void callBack(Map<String, String> callBackInfo, String requestId, Object promptId,
                                 java.util.function.Supplier<String> call) {
        Map<String, Object> result = new HashMap<>();
        result.put("requestId", requestId);
        result.put("promptId", promptId == null ? null : String.valueOf(promptId));
        try {
            result.put("content", call.get());
        } catch (RuntimeException e) {
            result.put("error", e.getMessage());
        }
        try {
            DispatchServiceHelper.invokeBizService(callBackInfo.get("cloudId"), callBackInfo.get("appId"),
                    callBackInfo.get("serviceName"), callBackInfo.get("methodName"), result);
        } catch (RuntimeException e) {
            log.warn("callback of prompt request {} failed: {}", requestId, e.getMessage());
        }
    }

    private static String call(String chatSessionId, Object promptId, String input, Map<String, String> variables) {
        DynamicObject row = promptId == null ? null : BusinessDataServiceHelper.loadSingle(promptId, "gai_prompt");
        if (row == null) {
            throw new KDBizException("no prompt " + promptId);
        }
        Prompt prompt = new Prompt();
        prompt.setId(row.getLong("id"));
        prompt.setServiceNumber(row.getString("language_model"));
        Map<String, Object> service = AiccService.queryLlmAiccService(prompt.getServiceNumber());
        prompt.setLlm(LLM.parse(service.isEmpty() ? prompt.getServiceNumber() : (String) service.get("llm")));
        prompt.setLlmStyle(LlmStyle.parse(row.getString("model_style")));
        prompt.setCustomStyle(row.getString("customstyle"));
        String template = row.getString("prompt_tag");
        prompt.setPrompt(template == null || template.isEmpty() ? row.getString("prompt") : template);
        prompt.setRepoIds(kd.ai.gai.core.service.RepoService.promptRepoIds(row));
        List<Map<String, String>> history = new ArrayList<>();
        if (chatSessionId != null) {
            for (DynamicObject m : MessageService.getSessionMessages(chatSessionId)) {
                boolean user = ChatMessageTypeEnum.USER.name().equals(m.getString("messagetype"));
                history.add(Map.of("role", user ? "user" : "assistant", "content", String.valueOf(m.getString("content"))));
            }
        }
        String session = chatSessionId != null ? chatSessionId : UUID.randomUUID().toString().replace("-", "");
        TraceLogWriter.begin(session, input, null).owner("prompt", prompt.getId(), row.getString("name"));
        if (chatSessionId != null) {
            MessageService.insertMessage(chatSessionId, input, null, null, null, ChatMessageTypeEnum.USER, null);
        }
        String answer = LlmService.syncGpt(prompt, variables, history, input, 0).getContent();
        if (chatSessionId != null) {
            MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, null);
        }
        TraceLogWriter.finish(session, answer);
        return answer;
    }
}
