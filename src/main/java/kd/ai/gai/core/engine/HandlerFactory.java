package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.TrustLayerService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLogWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Runs the engine's messages: a prompt test against its model, a chat turn, a stop of a running
 * answer. Answers are produced in the background and pushed to the session's control.
 */
public final class HandlerFactory {
    private static final Log log = LogFactory.getLog(HandlerFactory.class);
    private static final String CANCELLED = "flowCancelled";
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_]+)\\s*}}");

    private HandlerFactory() {
    }

    /** Fills the {{variable}} placeholders of a prompt; unknown ones stay as they are. */
    public static String fillVariables(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        Matcher m = VARIABLE.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = values == null ? null : values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }

    static boolean cancelled(String chatSessionId) {
        return "true".equals(FlowCacheData.getCache(chatSessionId, CANCELLED));
    }

    /** The last turns of a session (at most remember pairs), before its newest user message. */
    public static List<Map<String, String>> history(String chatSessionId, int remember) {
        List<DynamicObject> rows = MessageService.getSessionMessages(chatSessionId);
        if (!rows.isEmpty()) {
            rows = rows.subList(0, rows.size() - 1);
        }
        List<Map<String, String>> turns = new ArrayList<>();
        int from = Math.max(0, rows.size() - remember * 2);
        for (DynamicObject row : rows.subList(from, rows.size())) {
            boolean user = ChatMessageTypeEnum.USER.name().equals(row.getString("messagetype"));
            turns.add(message(user ? "user" : "assistant", row.getString("content")));
        }
        return turns;
    }

    private static Map<String, String> message(String role, String content) {
        Map<String, String> m = new HashMap<>(2);
        m.put("role", role);
        m.put("content", content == null ? "" : content);
        return m;
    }

    /**
     * Tests a prompt: its text with the variables filled, then the chunks of its repositories
     * nearest to the user input (a step of the trace), is the system message, the user input the
     * last one. The answer goes, chunk by chunk when streaming, to the control the callback names,
     * then as a whole with the prompt's output variables; a failure goes there as an error.
     */
    public static Result runHandler(Context context, LLMMessage message) {
        Prompt prompt = message.getPrompt();
        PromptTestCallbackMessage callback = message.getCallbackMessage();
        String chatSessionId = callback.getChatSessionId();
        String pageId = context.getRootPageId();
        Map<String, Object> service = AiccService.queryLlmAiccService(prompt.getServiceNumber());
        if (service.isEmpty()) {
            PushMsgService.push(pageId, callback.getControlKey(), ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(),
                    "model service " + prompt.getServiceNumber() + " is not registered", chatSessionId, context));
            return new Result(Errors.LLM_ERROR);
        }
        TraceLogWriter.begin(context, chatSessionId, message.getUserInput()).owner("prompt", prompt.getId() == null ? 0L : prompt.getId(), null);
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(message("system", RepoService.withPassages(fillVariables(prompt.getPrompt(), message.getParamMap()),
                prompt.getRepoIds(), message.getUserInput())));
        messages.addAll(history(chatSessionId, prompt.getRemembercount()));
        messages.add(message("user", message.getUserInput()));
        LlmService llm = LlmServiceFactory.getExecutor(prompt.getLlm(), message.isStream());
        JSONObject params = llm.getParamValues(prompt.getLlmStyle(), prompt.getCustomStyle());
        String taskId = UUID.randomUUID().toString().replace("-", "");
        ThreadPools.executeOnce("gai-prompt-test", () -> {
            int[] index = {0};
            try {
                String answer = TraceLogWriter.chat(chatSessionId, llm, service, messages, params, chunk -> PushMsgService.push(pageId,
                        callback.getControlKey(), ResultVoHelper.buildResult("streamChat", chunk(taskId, index[0]++, chunk), context)),
                        () -> cancelled(chatSessionId));
                MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
                TraceLogWriter.finish(chatSessionId, answer);
                Map<String, Object> data = chunk(taskId, index[0], answer);
                data.put("finish", true);
                data.put("stopped", cancelled(chatSessionId));
                if (callback.isParseOutput()) {
                    data.put("output", outputs(prompt.getPromptOutVarList(), answer));
                }
                PushMsgService.push(pageId, callback.getControlKey(), ResultVoHelper.buildResult("promptTestResult", data, context));
            } catch (Exception e) {
                log.warn("prompt test of session {} failed: {}", chatSessionId, e.getMessage());
                PushMsgService.push(pageId, callback.getControlKey(),
                        ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), e.getMessage(), chatSessionId, context));
            }
        });
        return new Result(Errors.OK);
    }

    private static Map<String, Object> chunk(String taskId, int index, String content) {
        Map<String, Object> data = new HashMap<>(6);
        data.put("taskId", taskId);
        data.put("index", index);
        data.put("content", content);
        return data;
    }

    /** The output variables of an answer: the whole text, or a field of it read as JSON. */
    private static Map<String, Object> outputs(List<PromptOutVar> vars, String answer) {
        Map<String, Object> out = new HashMap<>();
        if (vars == null) {
            return out;
        }
        for (PromptOutVar var : vars) {
            if (var.isJsonAnalysis()) {
                try {
                    JSONObject json = JSON.parseObject(answer);
                    out.put(var.getVar(), json == null ? null : json.get(var.getVar()));
                } catch (RuntimeException e) {
                    out.put(var.getVar(), null);
                }
            } else {
                out.put(var.getVar(), answer);
            }
        }
        return out;
    }

    /** Stops the answer that the session is producing. */
    public static Result runHandler(Context context, StopStreamMessage message) {
        if (context == null) {
            return new Result(Errors.internalError("no chat session"));
        }
        FlowCacheData.putCache(context.getChatSessionId(), CANCELLED, "true");
        return new Result(Errors.OK);
    }

    /**
     * A chat turn: a task flow or an agent chosen as the skill runs; with none, the user's message
     * and the recent turns go to the model of the context's assistant's prompt, in its style, its
     * text (with the nearest chunks of its repos) the system message and its memory the turns kept;
     * an assistant without a prompt uses the first enabled model service. The answer is streamed
     * to the session's chat control and stored.
     */
    public static Result runHandler(Context context, ChatMessage message) {
        if (message.getUserInput() == null || message.getUserInput().trim().isEmpty()) {
            return new Result(Errors.INPUT_NOT_EMPTY_ERROR);
        }
        DynamicObject agent = message.getSkillType() == kd.ai.gai.core.domain.vo.Skill.Type.AGENT
                ? kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(message.getSkillId(),
                kd.ai.gai.core.enuz.agent.GaiFormIdEnum.GAI_AGENT.getId()) : null;
        if (!TrustLayerService.beginTurn(context, message.getChatSessionId(), message.getUserInput(), agent)) {
            return new Result(Errors.OK);
        }
        // A process run that asked the user something takes this message as the answer.
        if (kd.ai.gai.flow.flow.core.FlowRunner.answer(message.getChatSessionId(), message.getUserInput())) {
            return new Result(Errors.OK);
        }
        boolean recorded = false;
        if (message.getSkillType() == kd.ai.gai.core.domain.vo.Skill.Type.PROCESS && message.getSkillId() != 0) {
            if (context.getChatSessionId() == null) {
                context.setChatSessionId(message.getChatSessionId());
            }
            startTurn(message.getChatSessionId(), message.getUserInput());
            recorded = true;
            if (kd.ai.gai.flow.flow.core.FlowRunner.startProcess(context, message.getSkillId(),
                    message.getUserInput(), message.getInParaMap())) {
                return new Result(Errors.OK);
            }
        }
        if (agent != null) {
            return runAgent(context, message, agent);
        }
        long promptId = context.getAssistant() == null ? 0L : context.getAssistant().getPromptId();
        DynamicObject prompt = promptId == 0L ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(promptId, "gai_prompt");
        List<String> instances = AiccService.getAiccInstanceList();
        if (prompt == null && instances.isEmpty()) {
            return new Result(Errors.FAKE_OK);
        }
        String serviceNumber = prompt != null ? prompt.getString("language_model") : instances.get(0);
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service.isEmpty()) {
            PushMsgService.pushErrMsg(context, Errors.LLM_ERROR.getCode(), "model service " + serviceNumber + " is not registered");
            return new Result(Errors.LLM_ERROR);
        }
        String chatSessionId = message.getChatSessionId();
        if (!recorded) {
            startTurn(chatSessionId, message.getUserInput());
        }
        List<Map<String, String>> messages = new ArrayList<>();
        if (prompt != null) {
            String text = prompt.getString("prompt_tag") == null || prompt.getString("prompt_tag").isEmpty()
                    ? prompt.getString("prompt") : prompt.getString("prompt_tag");
            messages.add(message("system", RepoService.withPassages(text, RepoService.promptRepoIds(prompt), message.getUserInput())));
        }
        messages.addAll(history(chatSessionId, prompt == null ? 5 : prompt.getInt("remembercount")));
        messages.add(message("user", message.getUserInput()));
        LlmService llm = LlmServiceFactory.getExecutor(prompt == null ? null : kd.ai.gai.core.enuz.LLM.parse((String) service.get("llm")), true);
        JSONObject params = prompt == null ? null
                : llm.getParamValues(kd.ai.gai.core.enuz.LlmStyle.parse(prompt.getString("model_style")), prompt.getString("customstyle"));
        return streamTurn(context, chatSessionId, llm, service, messages, params);
    }

    /** Records the user's turn of a chat session: the session is listed and the message stored. */
    private static void startTurn(String chatSessionId, String userInput) {
        FlowCacheData.clearCache(chatSessionId, CANCELLED);
        kd.ai.gai.core.service.agent.ChatService.registerSession(chatSessionId, userInput);
        MessageService.insertMessage(chatSessionId, userInput, null, null, null, ChatMessageTypeEnum.USER, EnableEnum.NO);
    }

    /** Streams the model's answer to the session's chat control in the background, then stores it. */
    private static Result streamTurn(Context context, String chatSessionId, LlmService llm, Map<String, Object> service,
                                     List<Map<String, String>> messages, JSONObject params) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        ThreadPools.executeOnce("gai-chat", () -> {
            int[] index = {0};
            try {
                String answer = TraceLogWriter.chat(chatSessionId, llm, service, messages, params, chunk -> PushMsgService.pushStreamChat(context, taskId,
                        "0", index[0]++, chunk, true, null), () -> cancelled(chatSessionId));
                MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
                TraceLogWriter.finish(chatSessionId, answer);
                PushMsgService.pushWaitingDone(context);
            } catch (Exception e) {
                PushMsgService.pushErrMsg(context, Errors.LLM_ERROR.getCode(), e.getMessage());
            }
        });
        return new Result(Errors.OK);
    }

    /**
     * A turn of an agent: its role text is the system message (with the hits of its knowledge
     * bases when it searches them for every question), then its remembered turns and the user's
     * message go to its model in its style. An agent with tools, flows, prompts or knowledge bases
     * to call runs through {@link AgentRunner}; otherwise the answer is streamed to the session's
     * chat control. The answer is stored.
     */
    private static Result runAgent(Context context, ChatMessage message, DynamicObject agent) {
        Map<String, Object> service = AiccService.queryLlmAiccService(agent.getString("llm"));
        if (service.isEmpty()) {
            PushMsgService.pushErrMsg(context, Errors.LLM_ERROR.getCode(),
                    "model service " + agent.getString("llm") + " is not registered");
            return new Result(Errors.LLM_ERROR);
        }
        String chatSessionId = message.getChatSessionId();
        startTurn(chatSessionId, message.getUserInput());
        List<Map<String, String>> messages = new ArrayList<>();
        String role = agent.getString("roledesc_tag");
        role = role == null || role.trim().isEmpty() ? agent.getString("roledesc") : role;
        String hits = AgentRunner.autoRetrieves(agent) ? AgentRunner.retrieve(agent, message.getUserInput()) : "";
        if (!hits.isEmpty()) {
            role = (role == null || role.trim().isEmpty() ? "" : role + "\n\n") + "Knowledge:\n" + hits;
        }
        if (role != null && !role.trim().isEmpty()) {
            messages.add(message("system", role));
        }
        messages.addAll(history(chatSessionId, agent.getInt("remembercount")));
        messages.add(message("user", message.getUserInput()));
        List<AgentRunner.Function> functions = AgentRunner.functions(context, agent, message.getUserInput());
        LlmService llm = LlmServiceFactory.getExecutor(kd.ai.gai.core.enuz.LLM.parse((String) service.get("llm")), functions.isEmpty());
        JSONObject params = llm.getParamValues(kd.ai.gai.core.enuz.LlmStyle.parse(agent.getString("llmstyle")), null);
        if (!functions.isEmpty()) {
            AgentRunner.start(context, agent, chatSessionId, llm, service, messages, params, functions);
            return new Result(Errors.OK);
        }
        return streamTurn(context, chatSessionId, llm, service, messages, params);
    }

    /**
     * Goes on with a session after the client ran a forwarded action: the flow run waiting for it
     * goes on; with none, the client is told it is done.
     */
    public static void callback(ForwardMessage message) {
        // a flow run that waits for the client to run a forwarded action goes on
        if (kd.ai.gai.flow.flow.core.FlowRunner.resumeForward(message.getChatSessionId(), message.getFlowId())) {
            return;
        }
        Context context = FlowCacheData.getContext(message.getChatSessionId());
        if (context != null) {
            PushMsgService.pushWaitingDone(context);
        }
    }
}
