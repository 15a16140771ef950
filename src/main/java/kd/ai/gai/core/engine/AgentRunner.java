/*
 * Builds the Function values an agent offers and runs one agent turn with them. functions turns
 * each row of the agent's tool, open-API, process, prompt and repo collections into a Function
 * whose Call does the real work. start hands that list, together with the conversation, to run on
 * a pool thread and returns straight away. run keeps its own message list, asks the model up to
 * MAX_ROUNDS times, and passes each requested call to call, which turns any failure into text
 * instead of throwing. Apart from the compiled patterns, the class keeps no state, and each run
 * owns its messages.
 */
package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.ToolApiService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLogWriter;
import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ai.gai.core.trace.TraceLogWriter;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

/**
 * An agent's turn with what is attached to it: its tools' operations, task flows, prompts and
 * knowledge bases are offered to its model as functions; each call the model makes is run and its
 * result fed back until the model answers. In function-call mode the functions go in the request's
 * "tools" and the calls come back as "tool_calls"; in ReAct mode the system message lists them and
 * the model answers in Thought / Action / Action Input lines, each result going back as an
 * Observation. With repoautocall the knowledge bases are searched for the question first and the
 * hits given as context. The run is the session's open trace (its id the run's id): each model
 * call and each call the model makes is a step of it.
 */
public final class AgentRunner {
    private static final Log log = LogFactory.getLog(AgentRunner.class);
    /**
     * This caps the model requests of one run at eight. When every round still asks for calls, run
     * throws after the eighth request.
     */
    private static final int MAX_ROUNDS = 8;
    /**
     * DOTALL is off here, so .+ stops at the end of the line and only the tool name is captured.
     * "Action Input:" does not match, because the colon must come right after "Action".
     */
    private static final Pattern ACTION = Pattern.compile("Action:\\s*(.+)");
    /**
     * With DOTALL the capture runs from after the colon to the end of the whole answer, including
     * any lines that follow.
     */
    private static final Pattern ACTION_INPUT = Pattern.compile("Action Input:\\s*(.*)", Pattern.DOTALL);
    /**
     * With DOTALL the capture takes everything after the marker, so a multi-line final answer
     * comes back whole.
     */
    private static final Pattern FINAL = Pattern.compile("Final Answer:\\s*(.*)", Pattern.DOTALL);

    private AgentRunner() {
    }

    /** What a function does with the model's arguments; its answer is the result's text. */
    interface Call {
        /**
         * The method may throw; call catches the failure and gives its message to the model as the
         * result.
         */
        String run(JSONObject arguments) throws Exception;
    }

    /** One function offered to the model: its name, description, JSON schema of its arguments, its kind and its call. */
    static final class Function {
        final String name;
        final String description;
        /**
         * This is an object schema; reactPrompt reads its "properties" member, and every schema
         * built in this class has one.
         */
        final JSONObject parameters;
        final StepType kind;
        final Call call;

        Function(String name, String description, JSONObject parameters, StepType kind, Call call) {
            this.name = name;
            // A blank description falls back to the name, so both the tools array and the ReAct
            // text always carry some text.
            this.description = StringUtils.defaultIfBlank(description, name);
            this.parameters = parameters;
            this.kind = kind;
            this.call = call;
        }
    }

    /** Whether the agent's knowledge bases are searched for every question ("1" or "true"). */
    static boolean autoRetrieves(DynamicObject agent) {
        String auto = agent.getString("repoautocall");
        // Null and any other value give false. For example "TRUE" counts, but "yes" does not.
        return "1".equals(auto) || "true".equalsIgnoreCase(auto);
    }

    /**
     * The functions an agent offers: the chosen operations of its tools, its platform open APIs (their
     * request parameters as arguments), its task flows (their
     * Start inputs as arguments), its prompts (their variables) and, unless they are searched for
     * every question, its knowledge bases (a query).
     */
    static List<Function> functions(Context context, DynamicObject agent, String userInput) {
        // Functions are added in the order tools, open APIs, flows, prompts and then knowledge
        // bases. That order carries into the tools array and the ReAct list.
        List<Function> functions = new ArrayList<>();
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_tool")) {
            DynamicObject ref = row.getDynamicObject("tool");
            // The row holds only a reference, so the full record is loaded by its primary key. A
            // missing reference or record skips the row.
            DynamicObject tool = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "gai_tool");
            if (tool != null) {
                // Depending on the tool's type and the operations chosen in selected_tag, one row
                // can add no function or many functions.
                addToolFunctions(context, tool, row.getString("selected_tag"), functions);
            }
        }
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_openapi")) {
            DynamicObject ref = row.getDynamicObject("openapi");
            DynamicObject api = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "openapi_apilist");
            if (api != null) {
                functions.add(openApiFunction(api.getLong("id"), name(api.getString("number")), api.getString("discription")));
            }
        }
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_process")) {
            DynamicObject ref = row.getDynamicObject("process");
            DynamicObject process = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "gai_process");
            // A process with blank flow text is left out, because there is no flow to decode.
            if (process != null && StringUtils.isNotBlank(process.getString("flow"))) {
                functions.add(flowFunction(context, process, userInput));
            }
        }
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_prompt")) {
            DynamicObject ref = row.getDynamicObject("prompt");
            DynamicObject prompt = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "gai_prompt");
            if (prompt != null) {
                functions.add(promptFunction(context, prompt, userInput));
            }
        }
        List<Object> repoIds = repoIds(agent);
        // When autoRetrieves is true, the knowledge bases become no function at all, and retrieve
        // searches them instead.
        if (!repoIds.isEmpty() && !autoRetrieves(agent)) {
            for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_repo")) {
                DynamicObject repo = row.getDynamicObject("repo");
                if (repo != null) {
                    // Each knowledge base becomes its own function, using the number and name of
                    // the referenced row without reloading it. A blank query from the model falls
                    // back to the user's input.
                    functions.add(new Function(name(repo.getString("number")), "Searches the knowledge base " + repo.getString("name"),
                            schema(new String[][]{{"query", "string", "what to search for"}}), StepType.REPO,
                            args -> search(List.of(repo.getPkValue()), StringUtils.defaultIfBlank(args.getString("query"), userInput))));
                }
            }
        }
        return functions;
    }

    /**
     * Collects the primary keys of the referenced knowledge bases in row order and skips rows
     * whose repo is empty.
     */
    private static List<Object> repoIds(DynamicObject agent) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_repo")) {
            if (row.getDynamicObject("repo") != null) {
                ids.add(row.getDynamicObject("repo").getPkValue());
            }
        }
        return ids;
    }

    /** The hits of the agent's knowledge bases for a question, one paragraph a line; "" without hits. */
    static String retrieve(DynamicObject agent, String question) {
        List<Object> ids = repoIds(agent);
        // With no knowledge bases the search service is not called at all.
        return ids.isEmpty() ? "" : search(ids, question);
    }

    /** Searches knowledge bases of the knowledge app (aikm_knl_manager) through its search service. */
    private static String search(List<Object> repoIds, String query) {
        // The ids, the query and two fixed arguments go to the search service, which returns JSON
        // text holding an array of hit objects.
        String answer = DispatchServiceHelper.invokeBizService("ai", "aikm", "KnowledgeService", "search", repoIds, query, 5, 0.0);
        StringBuilder text = new StringBuilder();
        for (Object hit : JSON.parseArray(answer)) {
            // A newline goes only between hits, so two hits "a" and "b" give "a\nb" with no
            // trailing newline.
            text.append(text.length() == 0 ? "" : "\n").append(((JSONObject) hit).getString("content"));
        }
        return text.toString();
    }

    /** A function name the model accepts: letters, digits, _ and -, at most 64. */
    private static String name(String text) {
        // Every character outside the allowed set becomes _, and null becomes "". For example
        // "sales.query v2" becomes "sales_query_v2". Different numbers can therefore map to the
        // same name.
        String name = StringUtils.defaultString(text).replaceAll("[^A-Za-z0-9_-]", "_");
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /** A JSON schema of an object from {name, type, description} rows. */
    private static JSONObject schema(String[][] params) {
        // Ordered objects keep the parameters in row order. A repeated name keeps its first
        // position but takes the later row's type.
        JSONObject properties = new JSONObject(true);
        for (String[] p : params) {
            properties.put(p[0], property(p[1], p[2]));
        }
        JSONObject schema = new JSONObject(true);
        schema.put("type", "object");
        schema.put("properties", properties);
        return schema;
    }

    /** The schema of one parameter from a tool's or a flow's type text ("string", "array<float>", "ARRAY"...). */
    private static JSONObject property(String type, String description) {
        // A blank type counts as "string", and lowercasing lets "ARRAY" or "Int" match the checks
        // below.
        String t = StringUtils.lowerCase(StringUtils.defaultIfBlank(type, "string"));
        JSONObject property = new JSONObject(true);
        if (t.startsWith("array")) {
            property.put("type", "array");
            // The item type is read between the angle brackets and mapped the same way. For
            // example "ARRAY<Float>" becomes an array whose items have type number, and a bare
            // "array" gets string items.
            String item = t.contains("<") ? StringUtils.substringBetween(t, "<", ">") : "string";
            property.put("items", property(item, null));
        } else {
            // float, double and decimal map to number, and int and long map to integer. Any other
            // type, such as "boolean", is passed on lowercased as it stands.
            property.put("type", t.equals("float") || t.equals("double") || t.equals("decimal") ? "number"
                    : t.equals("int") || t.equals("long") ? "integer" : t);
        }
        // Item schemas are built with a null description, so they never get this member.
        if (StringUtils.isNotBlank(description)) {
            property.put("description", description);
        }
        return property;
    }

    private static void addToolFunctions(Context context, DynamicObject tool, String selectedTag, List<Function> functions) {
        String type = tool.getString("tool_type");
        String configText = tool.getString("config_tag");
        // Parsing with OrderedField keeps the configured parameters in their stored order.
        JSONObject config = StringUtils.isBlank(configText) ? new JSONObject(true) : JSON.parseObject(configText, Feature.OrderedField);
        JSONObject selected = StringUtils.isBlank(selectedTag) ? new JSONObject() : JSON.parseObject(selectedTag);
        // The operation description chosen for the agent wins over the tool's own description.
        String description = StringUtils.defaultIfBlank(selected.getString("operationDescription"), tool.getString("description"));
        // A platform action tool becomes exactly one function, whose arguments are the tool's
        // inputParams.
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(type)) {
            // This runs once, while the function is built, on the same config object that the
            // function's closure later uses for every call.
            ToolUtils.handlerCosmicToolAuthInfo(tool.getPkValue(), config);
            JSONArray inputs = config.getJSONArray("inputParams") == null ? new JSONArray() : config.getJSONArray("inputParams");
            String[][] params = new String[inputs.size()][];
            for (int i = 0; i < inputs.size(); i++) {
                JSONObject p = inputs.getJSONObject(i);
                params[i] = new String[]{p.getString("paramName"), p.getString("paramType"), p.getString("paramDesc")};
            }
            functions.add(new Function(name(tool.getString("number")), description, schema(params), StepType.TOOL, args -> {
                JSONArray values = new JSONArray();
                // Each argument becomes a {paramName, paramValue} entry. Non-string values are
                // sent as JSON text, so 3 becomes "3" and [1,2] becomes "[1,2]".
                args.forEach((k, v) -> values.add(new JSONObject(Map.of("paramName", k, "paramValue", v instanceof String ? v : JSON.toJSONString(v)))));
                return result(CosmicActionService.call(config, values, config.getJSONArray("outputParams"),
                        config.getJSONArray("configParams"), context, tool.getLong("id"), 0L));
            }));
            // The return keeps platform action tools out of the apiList handling below.
            return;
        }
        ToolUtils.handlerOpenAPIAuthInfo(tool.getPkValue(), config);
        // operations holds a comma-separated list. When it is blank, chosen is null and every
        // operation in apiList is offered.
        List<String> chosen = StringUtils.isBlank(selected.getString("operations")) ? null
                : List.of(selected.getString("operations").split(","));
        JSONArray apis = config.getJSONArray("apiList") == null ? new JSONArray() : config.getJSONArray("apiList");
        boolean internal = ToolConstant.ToolType.INTERNAL_MCP.getType().equals(type);
        for (int i = 0; i < apis.size(); i++) {
            JSONObject api = apis.getJSONObject(i);
            String operationId = api.getString("operationId");
            // an internal MCP tool's operations are chosen by the id of their open API
            if (operationId == null || chosen != null && !chosen.contains(internal ? api.getString("openApiId") : operationId)) {
                // Entries without an operationId are skipped even when nothing was chosen, since
                // the id is the function's name and the key of the call.
                continue;
            }
            // When exactly one operation is chosen, the agent-level description is used. Otherwise
            // each operation uses its own description, falling back to that one.
            String text = chosen != null && chosen.size() == 1 ? description : StringUtils.defaultIfBlank(api.getString("description"), description);
            if (internal) {
                // An internal MCP operation takes its arguments from the platform open API named
                // by openApiId, not from inputParams.
                functions.add(openApiFunction(api.getLong("openApiId"), name(operationId), text));
                continue;
            }
            JSONObject properties = new JSONObject(true);
            // inputParams may be stored as JSON text or as an object; text is parsed in order.
            // Anything other than an object leaves the function with no properties.
            Object inputs = api.get("inputParams") instanceof String ? JSON.parseObject(api.getString("inputParams"), Feature.OrderedField) : api.get("inputParams");
            if (inputs instanceof JSONObject) {
                ((JSONObject) inputs).forEach((k, v) -> {
                    JSONObject s = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                    JSONObject property = property(s.getString("type"), StringUtils.defaultIfBlank(s.getString("desc"), s.getString("description")));
                    // Stored item schemas replace the default string items, but only when the
                    // parameter's type resolves to array.
                    if (s.get("items") instanceof JSONObject && "array".equals(property.getString("type"))) {
                        property.put("items", s.get("items"));
                    }
                    properties.put(k, property);
                });
            }
            JSONObject schema = new JSONObject(true);
            schema.put("type", "object");
            schema.put("properties", properties);
            // Calls to the operation go through callApi, keyed by operationId.
            functions.add(new Function(name(operationId), text, schema, StepType.TOOL, args -> callApi(tool, type, config, configText, operationId, args)));
        }
    }

    /** A platform open API: its request parameters are the arguments; it is called through the host's open-API gateway. */
    private static Function openApiFunction(Long apiId, String name, String description) {
        List<String[]> params = new ArrayList<>();
        // The request parameters are read by API id each time the function list is built, and they
        // fill the schema in their given order.
        CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId).getRequest().forEach(p -> params.add(new String[]{p.getParamName(), p.getParamType(), p.getDesc()}));
        return new Function(name, description, schema(params.toArray(new String[0][])), StepType.TOOL, args -> result(ToolApiService.callOpenAPI(apiId, args)));
    }

    private static String callApi(DynamicObject tool, String type, JSONObject config, String configText, String operationId, JSONObject args) {
        // MCP tools receive the operation id and the arguments together in one params object.
        if (ToolConstant.ToolType.MCP_TOOL.getType().equals(type)) {
            MCPTool call = new MCPTool();
            JSONObject params = new JSONObject();
            params.put("operationId", operationId);
            params.put("parameters", args);
            call.setToolId(tool.getLong("id"));
            call.setToolParams(params);
            // A non-empty parsed config is serialized again, so any entries put into it after
            // parsing travel with the call. An empty one falls back to the raw text.
            return result(MCPService.getService().callApi(config.isEmpty() ? configText : config.toJSONString(), call));
        }
        // Other tool types resolve the REST operation from the config by operationId and send the
        // header list and the arguments with it.
        return result(ToolApiService.call(OpenAPIUtils.parserSingleRestfulOperationParam(config, operationId), config,
                config.getJSONArray("headerList"), args, type));
    }

    private static String result(BaseResult answer) {
        // A failed status becomes an exception, which call turns into error text. For example a
        // blank message with data {"a":1} gives "the call failed: {\"a\":1}".
        if (!answer.getStatus()) {
            throw new IllegalStateException(StringUtils.defaultIfBlank(answer.getMessage(), "the call failed")
                    + (answer.getData() == null ? "" : ": " + JSON.toJSONString(answer.getData())));
        }
        Object data = answer.getData();
        // A result shaped like {statusCode, body} is reduced to its body, and the status code is
        // dropped. For example {"statusCode":200,"body":"ok"} gives "ok".
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("statusCode") && ((Map<?, ?>) data).containsKey("body")) {
            data = ((Map<?, ?>) data).get("body");
        }
        // Strings pass through unchanged, and anything else becomes JSON text; null data gives
        // "null".
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }

    /** A task flow: its Start inputs are the arguments, its End values the result. */
    private static Function flowFunction(Context context, DynamicObject process, String userInput) {
        // The flow is decoded from the process's base64 text. Without a model or a Start node, the
        // function takes no arguments.
        kd.ai.gai.core.engine.flow.Flow model = kd.ai.gai.core.engine.json.JsonUtil.fromBase64String(process.getString("flow"));
        List<String[]> params = new ArrayList<>();
        if (model != null && model.getStart() != null) {
            // Parameters come from the Start node's input group first and then from its input
            // variables, and the schema keeps that order.
            model.getStart().getParamByGroup(model.getStart().getInputParamGroup()).forEach(p ->
                    params.add(new String[]{p.getName(), p.getType() == null ? null : p.getType().toString(), p.getDescription()}));
            model.getStart().getInputVars().forEach(v -> params.add(new String[]{v.getName(), v.getType(), v.getDesc()}));
        }
        // The description falls back from servicedesc to desc and then to the process name.
        String description = StringUtils.defaultIfBlank(process.getString("servicedesc"),
                StringUtils.defaultIfBlank(process.getString("desc"), process.getString("name")));
        return new Function(name(process.getString("number")), description, schema(params.toArray(new String[0][])), StepType.PROCESS, args -> {
            Map<String, String> start = new LinkedHashMap<>();
            // Every Start value is passed as text, with non-string arguments written as JSON.
            args.forEach((k, v) -> start.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            java.util.concurrent.CompletableFuture<Map<String, Object>> run =
                    kd.ai.gai.flow.flow.core.FlowRunner.runProcess(context, process.getLong("id"), userInput, start);
            if (run == null) {
                throw new IllegalStateException("flow " + process.getString("number") + " holds no flow");
            }
            // Waits up to 120 seconds. A timeout throws, and a failure inside the flow arrives
            // wrapped in an ExecutionException, which call unwraps.
            return JSON.toJSONString(run.get(120, TimeUnit.SECONDS));
        });
    }

    /**
     * A prompt: its variables are the arguments; its text, filled, goes to its model in its style,
     * with its remembered turns of the session and the question.
     */
    private static Function promptFunction(Context context, DynamicObject prompt, String userInput) {
        List<String[]> params = new ArrayList<>();
        for (DynamicObject var : prompt.getDynamicObjectCollection("var_configs")) {
            // Each variable row gives the parameter's name (var), its type (var_type) and its
            // description (var_name).
            params.add(new String[]{var.getString("var"), var.getString("var_type"), var.getString("var_name")});
        }
        return new Function(name(prompt.getString("number")), prompt.getString("name"), schema(params.toArray(new String[0][])), StepType.GPT_PROMPT, args -> {
            // The model service is looked up each time the prompt is called, and an empty map
            // means it is not registered.
            Map<String, Object> service = AiccService.queryLlmAiccService(prompt.getString("language_model"));
            if (service.isEmpty()) {
                throw new IllegalStateException("model service " + prompt.getString("language_model") + " is not registered");
            }
            Map<String, String> values = new LinkedHashMap<>();
            args.forEach((k, v) -> values.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            // prompt_tag is preferred; the plain prompt text is used only when prompt_tag is
            // blank.
            String text = StringUtils.defaultIfBlank(prompt.getString("prompt_tag"), prompt.getString("prompt"));
            LlmService llm = LlmServiceFactory.getExecutor(kd.ai.gai.core.enuz.LLM.parse((String) service.get("llm")), false);
            // The variables are filled first, and the result then goes to withPassages together
            // with the prompt's repo ids and the user's question.
            String system = kd.ai.gai.core.service.RepoService.withPassages(HandlerFactory.fillVariables(text, values),
                    kd.ai.gai.core.service.RepoService.promptRepoIds(prompt), userInput);
            List<Map<String, String>> messages = new ArrayList<>();
            messages.add(Map.of("role", "system", "content", system));
            // Without a session id there is no history to load, so only the system and user
            // messages are sent.
            if (context.getChatSessionId() != null) {
                messages.addAll(HandlerFactory.history(context.getChatSessionId(), prompt.getInt("remembercount")));
            }
            // The user message is the original input, not the model's arguments; the arguments
            // only fill the variables.
            messages.add(Map.of("role", "user", "content", userInput));
            JSONObject style = llm.getParamValues(kd.ai.gai.core.enuz.LlmStyle.parse(prompt.getString("model_style")),
                    prompt.getString("customstyle"));
            return TraceLogWriter.chat(null, llm, service, messages, style, null, () -> false);
        });
    }

    private static JSONObject message(String role, String content) {
        // An ordered object, so role is serialized before content.
        JSONObject m = new JSONObject(true);
        m.put("role", role);
        m.put("content", content);
        return m;
    }

    /** The ReAct instructions: the functions, then the format of the answer. */
    private static String reactPrompt(List<Function> functions) {
        // Each function takes one line, for example "sales_query: Looks up orders Input:
        // {\"id\":{\"type\":\"string\"}}", followed by the format the ACTION, ACTION_INPUT and
        // FINAL patterns expect.
        StringBuilder text = new StringBuilder("Answer the question, using these tools where they help:\n");
        List<String> names = new ArrayList<>();
        for (Function f : functions) {
            text.append(f.name).append(": ").append(f.description).append(" Input: ").append(f.parameters.getJSONObject("properties").toJSONString()).append('\n');
            names.add(f.name);
        }
        return text.append("Use this format:\nThought: what to do next\nAction: the tool to use, one of [")
                .append(String.join(", ", names)).append("]\nAction Input: the tool's input as a JSON object\n")
                .append("Observation: the tool's result\n(Thought, Action, Action Input and Observation may repeat)\n")
                .append("Thought: I know the answer\nFinal Answer: the answer to the question").toString();
    }

    /**
     * Starts the agent's turn in the background: the conversation so far (system, history, the
     * user's message) and the functions go to the model, calls are run and fed back, and the
     * final answer is pushed to the session's chat control and stored. Returns the run's id: the
     * id of the session's open trace, which records the run's steps.
     */
    static long start(Context context, DynamicObject agent, String chatSessionId, LlmService llm, Map<String, Object> service,
                      List<Map<String, String>> conversation, JSONObject params, List<Function> functions) {
        TraceLogWriter trace = TraceLogWriter.of(chatSessionId);
        // Without an open trace the run gets a fresh id, and call records no steps because trace
        // is null.
        long runId = trace == null ? ID.genLongId() : trace.getTraceId();
        // The agent uses ReAct when rolemode equals the REACT id, ignoring case; any other value
        // means function calling.
        boolean react = RoleModeEnum.REACT.getId().equalsIgnoreCase(agent.getString("rolemode"));
        // The run happens on a pool thread, so start returns the id before the model has answered.
        ThreadPools.executeOnce("gai-agent", () -> {
            try {
                String answer = run(trace, chatSessionId, llm, service, conversation, params, functions, react);
                Map<String, Object> extra = new LinkedHashMap<>();
                extra.put("runId", String.valueOf(runId));
                // The final answer is pushed in one go, with the run id as extra data so the
                // client can link it to the trace.
                PushMsgService.pushStreamChat(context, String.valueOf(runId), "0", 0, answer, true, extra);
                // The answer is stored and the trace finished only after the push, and the waiting
                // indicator is cleared last.
                MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
                TraceLogWriter.finish(chatSessionId, answer);
                PushMsgService.pushWaitingDone(context);
            } catch (Exception e) {
                // Only the message is logged. The client receives the same message under the LLM
                // error code.
                log.warn("agent run {} of session {} failed: {}", runId, chatSessionId, e.getMessage());
                PushMsgService.pushErrMsg(context, Errors.LLM_ERROR.getCode(), e.getMessage());
            }
        });
        return runId;
    }

    /** The loop of a run: ask, run the calls the answer makes, feed their results back, until a final answer. */
    static String run(TraceLogWriter trace, String chatSessionId, LlmService llm, Map<String, Object> service, List<Map<String, String>> conversation,
                      JSONObject params, List<Function> functions, boolean react) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Each map is copied into a new ordered object, so adding messages or changing the system
        // text never touches the caller's list.
        conversation.forEach(m -> messages.add(new JSONObject(new LinkedHashMap<>(m))));
        JSONArray tools = new JSONArray();
        Map<String, Function> byName = new LinkedHashMap<>();
        for (Function f : functions) {
            // A repeated name keeps only the later function for lookup, although the tools array
            // lists both entries.
            byName.put(f.name, f);
            JSONObject function = new JSONObject(true);
            function.put("name", f.name);
            function.put("description", f.description);
            function.put("parameters", f.parameters);
            JSONObject tool = new JSONObject(true);
            tool.put("type", "function");
            tool.put("function", function);
            tools.add(tool);
        }
        if (react) {
            // The ReAct instructions are appended to an existing leading system message after a
            // blank line, or inserted as a new first system message.
            JSONObject system = messages.isEmpty() || !"system".equals(messages.get(0).getString("role")) ? null : messages.get(0);
            String instructions = reactPrompt(functions);
            if (system == null) {
                messages.add(0, message("system", instructions));
            } else {
                system.put("content", system.getString("content") + "\n\n" + instructions);
            }
        }
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Cancellation is checked before every model request, and a cancelled run ends with an
            // empty answer.
            if (HandlerFactory.cancelled(chatSessionId)) {
                return "";
            }
            // Tools are sent only in function-call mode; in ReAct mode the model reads them from
            // the system text.
            JSONObject answer = TraceLogWriter.answer(chatSessionId, llm, service, messages, react ? null : tools, params);
            String content = StringUtils.defaultString(answer.getString("content"));
            JSONArray calls = answer.getJSONArray("tool_calls");
            // In function-call mode, an answer without calls is the final answer.
            if (!react && (calls == null || calls.isEmpty())) {
                return content;
            }
            if (react) {
                Matcher done = FINAL.matcher(content);
                Matcher action = ACTION.matcher(content);
                // A Final Answer wins even when an Action also appears. Without either marker, the
                // whole text is the answer. For example "Thought: done\nFinal Answer: 42" gives
                // "42".
                if (done.find() || !action.find()) {
                    return done.find(0) ? done.group(1).trim() : content;
                }
                Matcher input = ACTION_INPUT.matcher(content);
                // The tool name is trimmed before lookup, and an unknown name gives error text. A
                // missing Action Input sends "{}".
                String observation = call(trace, byName.get(action.group(1).trim()), action.group(1).trim(), input.find() ? input.group(1).trim() : "{}");
                messages.add(message("assistant", content));
                // The model's text goes back as an assistant message and the result as a user
                // message starting with "Observation: ".
                messages.add(message("user", "Observation: " + observation));
                continue;
            }
            // The raw content is used here, so it may be null. The assistant message with its
            // tool_calls must come before the tool results that answer it.
            JSONObject assistant = message("assistant", answer.getString("content"));
            assistant.put("tool_calls", calls);
            messages.add(assistant);
            for (int i = 0; i < calls.size(); i++) {
                JSONObject function = calls.getJSONObject(i).getJSONObject("function");
                JSONObject result = message("tool", call(trace, byName.get(function.getString("name")), function.getString("name"),
                        function.getString("arguments")));
                // Each result carries the id of the call it answers, and results follow the order
                // of the calls.
                result.put("tool_call_id", calls.getJSONObject(i).getString("id"));
                messages.add(result);
            }
        }
        // This is reached only when every one of the MAX_ROUNDS answers asked for more calls.
        throw new IllegalStateException("the agent made more than " + MAX_ROUNDS + " rounds of calls");
    }

    /** Runs one call; a failure, or a function the agent does not offer, is the result the model reads. */
    private static String call(TraceLogWriter trace, Function function, String name, String arguments) {
        // its tools log their API calls, its flows their nodes and its prompts their model calls themselves
        TraceLogWriter.Step step = trace == null || function == null || function.kind != StepType.REPO ? null : trace.step(StepType.REPO, arguments)
                .model(name).metadata("toolName", name);
        String result;
        String error = null;
        try {
            if (function == null) {
                throw new IllegalArgumentException("no tool " + name);
            }
            // Blank arguments become an empty object. JSON that fails to parse as an object throws
            // and comes back as error text.
            JSONObject args = StringUtils.isBlank(arguments) ? new JSONObject(true) : JSON.parseObject(arguments, Feature.OrderedField);
            result = function.call.run(args == null ? new JSONObject(true) : args);
        } catch (Exception e) {
            // The ExecutionException from a flow's future is unwrapped so the model sees the real
            // cause. For example a flow failing with IllegalStateException("x") gives "error: x",
            // and a failure without a message gives its class name.
            Throwable cause = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null ? e.getCause() : e;
            error = cause.getClass().getSimpleName();
            result = "error: " + StringUtils.defaultIfBlank(cause.getMessage(), error);
        }
        if (step != null) {
            // The step status is "0" on success and "1" on failure, and the step's output is the
            // same text the model reads.
            step.end(result, 0, error == null ? "0" : "1");
        }
        return result;
    }
}
