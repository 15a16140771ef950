package kd.ai.gai.flow.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.sys.action.Ocr;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.flow.vision.IeTransformServiceImpl;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.service.agent.ToolApiService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.KScriptUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The work of the flow nodes that call the product's services, the host's helpers or other apps:
 * each takes the node's saved configuration and its input values and answers with its output
 * values by name; {@link #WHOLE} holds the whole answer, which an output not named in it takes.
 */
final class NodeServices {

    /** The key of the whole answer among a node's output values. */
    static final String WHOLE = "";

    private NodeServices() {
    }

    /** A custom operation's outputs, and whether the run waits for the client to run the forwarded action. */
    static final class Answer {
        final Map<String, Object> values;
        final boolean forward;

        Answer(Map<String, Object> values, boolean forward) {
            this.values = values;
            this.forward = forward;
        }
    }

    /**
     * A code node: the inputs are the script's $input and fill the code's {{name}} placeholders;
     * the platform script runs through GaiScript, kscript through KScriptUtils. With JSON parsing
     * on, each output takes the value of its name in the result object; else "output" is the result.
     */
    static Map<String, Object> code(CodeAction node, Map<String, Object> in) {
        String code = node.getCode() == null ? "" : node.getCode();
        Map<String, Object> input = new HashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String text = text(e.getValue());
            input.put(e.getKey(), text);
            code = FlowUtils.fillCode(code, e.getKey(), text);
        }
        Map<String, Object> ctx = new HashMap<>(Constant.ENGINE.scriptCtx);
        ctx.put("$input", input);
        Object result;
        if ("kscript".equals(node.getLanguage())) {
            try {
                result = KScriptUtils.execScript(KScriptUtils.generateScript(node, code), ctx);
            } catch (Exception e) {
                throw new IllegalStateException("code error: " + Util.formatException(e), e);
            }
        } else {
            Script script;
            try {
                script = GaiScript.compile(code, ctx);
            } catch (Exception e) {
                throw new IllegalStateException("code compile error: " + e.getMessage(), e);
            }
            try {
                result = script.eval(ctx);
            } catch (Exception e) {
                throw new IllegalStateException("code error: " + Util.formatException(e), e);
            }
        }
        String text = StrUtils.getEvalResult(result);
        Map<String, Object> out = new LinkedHashMap<>();
        if (node.isEnableParseJson()) {
            JSONObject json = null;
            try {
                json = StringUtils.isBlank(text) ? null : JSON.parseObject(text);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json == null) {
                throw new IllegalStateException("code result " + text + " is not a JSON object");
            }
            out.putAll(json);
        } else {
            out.put("output", text);
        }
        out.put(WHOLE, text);
        return out;
    }

    /**
     * A tool node: the chosen operation of the tool (gai_tool) with the inputs as arguments, through
     * ToolApiService (RESTful API, OpenAPI, the platform open APIs of internal MCP), MCPService (MCP) or
     * CosmicActionService (custom action).
     * The outputs come from the answer's body; a failed call stops the run with its reason.
     */
    static Map<String, Object> tool(ToolAction node, Map<String, Object> in, Context context) {
        DynamicObject tool = node.getToolId() == null ? null : BusinessDataServiceHelper.loadSingle(node.getToolId(), "gai_tool");
        if (tool == null) {
            throw new IllegalStateException("tool " + node.getToolId() + " of node " + node.getId() + " does not exist");
        }
        String type = StringUtils.defaultIfBlank(node.getToolType(), tool.getString("tool_type"));
        String configText = tool.getString("config_tag");
        JSONObject config = StringUtils.isBlank(configText) ? new JSONObject() : JSON.parseObject(configText);
        JSONObject arguments = new JSONObject(true);
        // an input without a value is no argument (not the text "null")
        in.forEach((k, v) -> {
            if (v != null) {
                arguments.put(k, v);
            }
        });
        kd.ai.gai.core.trace.entity.BaseResult answer;
        if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(type)) {
            // an internal MCP tool's operation is the id of the platform open API it calls
            answer = ToolApiService.callOpenAPI(Long.valueOf(node.getOperationId()), arguments);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(type)) {
            kd.ai.gai.core.domain.dto.agent.MCPTool call = new kd.ai.gai.core.domain.dto.agent.MCPTool();
            JSONObject params = new JSONObject();
            params.put("operationId", node.getOperationId());
            params.put("parameters", arguments);
            call.setToolId(node.getToolId());
            call.setToolParams(params);
            answer = MCPService.getService().callApi(configText, call);
        } else if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(type)) {
            JSONArray inputs = new JSONArray();
            in.forEach((k, v) -> {
                JSONObject row = new JSONObject();
                row.put("paramName", k);
                row.put("paramValue", text(v));
                inputs.add(row);
            });
            JSONArray outputs = new JSONArray();
            for (ParamDefinition output : node.getParamByGroup(node.getOutputParamGroup())) {
                JSONObject row = new JSONObject();
                row.put("paramName", output.getName());
                outputs.add(row);
            }
            answer = CosmicActionService.call(config, inputs, outputs, config.getJSONArray("configParams"), context, 0L, 0L);
        } else {
            OperationParam operation = ToolConstant.ToolType.THIRD_OPENAPI.getType().equals(type)
                    ? OpenAPIUtils.parseOperationParam(OpenAPIUtils.parserSwaggerConfig(config.getString("swaggerSchema"))).get(node.getOperationId())
                    : OpenAPIUtils.parserSingleRestfulOperationParam(config, node.getOperationId());
            answer = ToolApiService.call(operation, config, config.getJSONArray("headerList"), arguments, type);
        }
        if (!answer.getStatus()) {
            throw new IllegalStateException("tool " + tool.getString("number") + " failed: "
                    + StringUtils.defaultIfBlank(answer.getMessage(), text(answer.getData())));
        }
        Object data = answer.getData();
        Map<String, Object> out = new LinkedHashMap<>();
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("statusCode") && ((Map<?, ?>) data).containsKey("body")) {
            // an HTTP answer: its status and body, and the body's values by name
            out.put("statusCode", ((Map<?, ?>) data).get("statusCode"));
            data = ((Map<?, ?>) data).get("body");
            out.put("body", data);
        }
        if (data instanceof String && ((String) data).trim().startsWith("{")) {
            data = JSON.parseObject((String) data);
        }
        if (data instanceof Map) {
            ((Map<?, ?>) data).forEach((k, v) -> out.put(String.valueOf(k), v));
        }
        out.put(WHOLE, data);
        return out;
    }

    /**
     * A knowledge retrieval node: the question (the input "query", else the first input besides the
     * repos a dynamic type names, else the user's input) searched in the repos the node names with
     * its retrieval settings. The product's document repos (gai_repo_info) go through the vector
     * store and, unless the mode is vector only, the full-text engine; a structured repo (its
     * gai_repo_schema) through the knowledge store; business objects' metadata (meta) through the
     * first enabled embedding model; the knowledge app's repos (universal) through its service,
     * with the node's mode and rerank model. The output "outputList" is the list of hits, each
     * {content, repoId, score} with a document's fileName and fileUrl, a structured
     * row's dataId, an object's entityKey and entityName or a knowledge base's title and source;
     * hits under the node's similarity are left out (but in TEXT_QA mode, to which it does not
     * apply). The whole answer is their text.
     */
    static Map<String, Object> retrieve(RepoAction node, Map<String, Object> in, String userInput) throws Exception {
        RetrievalConfig config = node.getRetrievalConfig() == null ? new RetrievalConfig() : node.getRetrievalConfig();
        int topK = config.getTopK() > 0 ? config.getTopK() : 5;
        Map<String, Object> asked = new LinkedHashMap<>(in);
        asked.remove("repoMapper");
        asked.remove("universalRepoMapper");
        String query = text(asked.containsKey("query") ? asked.get("query") : asked.values().stream().filter(v -> v != null && !"".equals(v))
                .findFirst().orElse(userInput));
        List<Map<String, Object>> hits = new ArrayList<>();
        String type = StringUtils.defaultIfBlank(node.getRepoType(), "select");
        if (type.endsWith("universal")) {
            List<Object> ids = new ArrayList<>(node.getUniversalIdList());
            if ("dynamic_universal".equals(type)) {
                ids = FlowRunner.asList(in.get("universalRepoMapper"));
            }
            double minScore = "TEXT_QA".equals(config.getMode()) ? 0 : config.getSimilarity();
            String answer = DispatchServiceHelper.invokeBizService("ai", "aikm", "KnowledgeService", "search",
                    ids, query, topK, minScore, config.getMode(), config.isReRank() ? config.getRerankModelNumber() : null);
            for (Object hit : JSON.parseArray(answer)) {
                JSONObject h = (JSONObject) hit;
                Map<String, Object> found = hit(h.getString("content"), h.get("knlId"), h.getDouble("score"));
                found.put("title", h.getString("knlName"));
                found.put("source", h.getString("source"));
                hits.add(found);
            }
        } else if ("structure".equals(type)) {
            for (StructuredRepoResult.Item item : KnowledgeRepoServiceHelper.getDataService().search(node.getStructureId(), query, topK,
                    config.getSimilarity())) {
                Map<String, Object> found = hit(item.getContent(), node.getStructureId(), item.getScore());
                found.put("dataId", item.getDataId());
                hits.add(found);
            }
        } else if ("meta".equals(type)) {
            searchMeta(node.getMetaIdList(), query, topK, config.getSimilarity(), hits);
        } else {
            List<Long> repoIds = new ArrayList<>(node.getRepoList());
            if ("dynamic".equals(type)) {
                repoIds.clear();
                FlowRunner.asList(in.get("repoMapper")).forEach(id -> repoIds.add(Long.valueOf(text(id))));
            }
            searchRepos(repoIds, query, topK, config.getMode(), config.getSimilarity(), hits);
        }
        StringBuilder whole = new StringBuilder();
        hits.forEach(h -> whole.append(whole.length() == 0 ? "" : "\n").append(h.get("content")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("outputList", hits);
        out.put(WHOLE, whole.toString());
        return out;
    }

    private static void searchRepos(List<Long> repoIds, String query, int topK, String mode, float minScore, List<Map<String, Object>> hits)
            throws Exception {
        if (repoIds.isEmpty() || StringUtils.isBlank(query)) {
            return;
        }
        String m = StringUtils.lowerCase(StringUtils.defaultString(mode));
        Map<Long, Double> scores = new LinkedHashMap<>();
        if (!m.contains("text") && !m.contains("keyword")) {
            Map<String, List<Long>> byIndex = new LinkedHashMap<>();
            for (Long repoId : repoIds) {
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
                if (repo != null) {
                    byIndex.computeIfAbsent(repo.getString("index_method") + "|" + repo.getString("metric_type"), k -> new ArrayList<>()).add(repoId);
                }
            }
            for (Map.Entry<String, List<Long>> e : byIndex.entrySet()) {
                String[] index = e.getKey().split("\\|", -1);
                LLM llm = LLM.parse(index[0]);
                VectorMetricType metric = VectorMetricType.parse(index[1]);
                if (llm == null) {
                    continue;
                }
                float[] vector = EmbeddingServiceFactory.getExecutor(llm, null).embed(Collections.singletonList(query)).get(0);
                VectorStore store = MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric) : MilvusService.getExecutor(llm, metric);
                store.searchScores(vector, e.getValue(), topK).forEach((id, score) -> scores.put(id, (double) score));
            }
        }
        if (!m.contains("vector") && !m.contains("semantic")) {
            RepoQueryParam param = new RepoQueryParam();
            param.setRepoIds(repoIds);
            param.setQuery(query);
            param.setSize(topK);
            for (RepoFulltextData data : RepoFulltextService.getInstance().qurey(param)) {
                // a chunk the vector store found keeps its similarity, one the engine alone found the engine's score
                scores.putIfAbsent(data.getId(), data.getScore());
            }
        }
        scores.values().removeIf(score -> score != null && score < minScore);
        if (scores.isEmpty()) {
            return;
        }
        List<Long> chunkIds = new ArrayList<>(scores.keySet());
        // the best first, so that the cut to topK keeps the best of every index group and of the engine
        chunkIds.sort(Comparator.comparing(scores::get, Comparator.nullsFirst(Comparator.<Double>naturalOrder())).reversed());
        Map<Long, DynamicObject> chunks = new HashMap<>();
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id,repoid,fileid,content_tag",
                new QFilter[]{new QFilter("id", "in", chunkIds)})) {
            chunks.put(chunk.getLong("id"), chunk);
        }
        for (Long id : chunkIds.subList(0, Math.min(topK, chunkIds.size()))) {
            DynamicObject chunk = chunks.get(id);
            if (chunk != null) {
                Map<String, Object> hit = hit(chunk.getString("content_tag"), chunk.getLong("repoid"), scores.get(id));
                for (kd.ai.gai.core.domain.vo.RepoFileVO file : kd.ai.gai.core.service.RepoService.getFilesByChunkIds(Collections.singletonList(id))) {
                    hit.put("fileName", file.getFileName());
                    hit.put("fileUrl", kd.ai.gai.core.service.FilePreviewService.getDownloadUrl(file.getFilePath()));
                }
                hits.add(hit);
            }
        }
    }

    /**
     * Business objects' metadata (the picked bos_entityobject keys): each object's fields, key to
     * caption, make a JSON chunk that the first enabled embedding model compares with the question;
     * the nearest first, at most topK, none under minScore.
     */
    private static void searchMeta(List<String> entityIds, String query, int topK, float minScore, List<Map<String, Object>> hits) {
        if (entityIds == null || entityIds.isEmpty() || StringUtils.isBlank(query)) {
            return;
        }
        String model = GaiFieldTypeInitUtils.getFirstEnableEmbedding();
        LLM llm = model == null ? null : LLM.parse((String) AiccService.queryLlmAiccService(model).get("llm"));
        if (llm == null) {
            throw new IllegalStateException("no enabled embedding model to compare the metadata with");
        }
        List<String> texts = new ArrayList<>();
        texts.add(query);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : entityIds) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber(id));
            JSONObject fields = new JSONObject(true);
            for (IDataEntityProperty property : type.getProperties()) {
                fields.put(property.getName(), property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
            }
            JSONObject chunk = new JSONObject(true);
            chunk.put("entityKey", type.getName());
            chunk.put("entityName", type.getDisplayName() == null ? type.getName() : type.getDisplayName().toString());
            chunk.put("fields", fields);
            Map<String, Object> hit = hit(chunk.toJSONString(), id, null);
            hit.put("entityKey", chunk.get("entityKey"));
            hit.put("entityName", chunk.get("entityName"));
            found.add(hit);
            texts.add(chunk.toJSONString());
        }
        List<float[]> vectors = EmbeddingServiceFactory.getExecutor(llm, null).embed(texts);
        for (int i = 0; i < found.size(); i++) {
            found.get(i).put("score", EmbeddingService.cosine(vectors.get(0), vectors.get(i + 1)));
        }
        found.removeIf(hit -> (double) hit.get("score") < minScore);
        found.sort((a, b) -> Double.compare((double) b.get("score"), (double) a.get("score")));
        hits.addAll(found.subList(0, Math.min(topK, found.size())));
    }

    private static Map<String, Object> hit(String content, Object repoId, Double score) {
        Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("content", content);
        hit.put("repoId", repoId);
        if (score != null) {
            hit.put("score", score);
        }
        return hit;
    }

    /**
     * A custom or preset operation node: its class runs the action with the inputs (and the chat
     * session id) as text parameters. An IGPTAction runs through the app's IGPTService; an
     * IGPTFormAction runs on the root page, and its answer is forwarded to the client, the run
     * waiting until the client has run it (FlowUtils.resume). An older flow's node names only its
     * gai_operation record, which holds the operation and the inputs typed into its form.
     */
    static Answer operation(JavaPluginAction node, Map<String, Object> in, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        DynamicObject record = node.getServiceName() == null && node.getActionId() != 0
                ? BusinessDataServiceHelper.loadSingle(node.getActionId(), "gai_operation") : null;
        if (record != null) {
            node.setServiceName(record.getString("servicename"));
            node.setAppId(record.getString("appid"));
            node.setAction(record.getString("action"));
            node.setOperationType(record.getString("operationtype"));
            for (DynamicObject input : record.getDynamicObjectCollection("input")) {
                if (input.getBoolean("isinput")) {
                    params.put(input.getString("input_name"), input.getString("input_value"));
                }
            }
        }
        in.forEach((k, v) -> params.put(k, text(v)));
        params.put("chatSessionId", context.getChatSessionId());
        Map<String, Object> out = new LinkedHashMap<>();
        boolean form = "0".equals(node.getOperationType()) || "IGPTFormAction".equals(node.getOperationType());
        if (!form) {
            Map<String, String> answer = DispatchServiceHelper.invokeBOSService(StringUtils.defaultIfBlank(node.getAppId(), "bos"),
                    "IGPTService", "invokeAction", node.getServiceName(), node.getAction(), params);
            if (answer != null) {
                out.putAll(answer);
            }
            out.put(WHOLE, answer == null ? "" : JSON.toJSONString(answer));
            return new Answer(out, false);
        }
        Object action;
        try {
            action = Class.forName(node.getServiceName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("no class " + node.getServiceName() + " of node " + node.getId(), e);
        }
        if (!(action instanceof kd.bos.form.gpt.IGPTFormAction)) {
            throw new IllegalStateException(node.getServiceName() + " is not an IGPTFormAction");
        }
        Map<String, String> answer = ((kd.bos.form.gpt.IGPTFormAction) action).invokeAction(context.getRootPageId(), node.getAction(), params);
        if (answer != null) {
            out.putAll(answer);
        }
        out.put(WHOLE, answer == null ? "" : JSON.toJSONString(answer));
        String pageId = context.getAssistantPageId() != null ? context.getAssistantPageId() : context.getRootPageId();
        IFormView view = pageId == null ? null : SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return new Answer(out, false);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        ForwardMessage message = new ForwardMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(context.getFlowId());
        List<Object> actions = new ArrayList<>();
        actions.add(answer == null ? Collections.emptyMap() : answer);
        view.getPageCache().put("action_" + key, JSON.toJSONString(actions));
        view.getPageCache().put("forward_" + key, JSON.toJSONString(message));
        Map<String, Object> forward = new LinkedHashMap<>();
        forward.put("type", "javaAction");
        forward.put("actionKey", "action_" + key);
        forward.put("forwardMsgKey", "forward_" + key);
        PushMsgService.pushResult(context, "forward", forward);
        return new Answer(out, true);
    }

    /**
     * A vision node: the file of the first input (an image-service path) read by the OCR service
     * and recognised with the node's template by the vision app's service, typed by the
     * template's fields. With back-fill on, the open page of the business object takes the values
     * of the fields its mapping fills. The output "output" is {status, message, savePermission, isBackFill, data:
     * {templateOutput: {number: {data: values}}, bizOutput: {object: {data: values filled, bizFormId, bizAppId}}}}.
     */
    static Map<String, Object> vision(VisionAction node, Map<String, Object> in, Context context) {
        String file = in.values().stream().map(NodeServices::text).filter(StringUtils::isNotBlank).findFirst().orElse(null);
        if (file == null) {
            throw new IllegalStateException("node " + node.getId() + " has no file to recognise");
        }
        String templateId = String.valueOf(node.getTemplateId());
        String number = StringUtils.defaultString(node.getTemplateNumber());
        Map<String, String> read = new Ocr().invokeAction("bill_ocr", Collections.singletonMap("file_path", file));
        JSONObject recognised = JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "AgentFlowService", "recognize",
                templateId, node.getTemplateType(), read.get("text")));
        if (recognised.getIntValue("code") != 0) {
            throw new IllegalStateException("vision: " + recognised.getString("message"));
        }
        JSONObject structure = JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "AgentFlowService",
                "getTemplateAndMappingFields", templateId, node.getTemplateType(), StringUtils.defaultString(node.getBusinessObjectNumber()),
                String.valueOf(node.getMapId())));
        JSONObject templateOutput = structure.getJSONObject("data") == null ? null : structure.getJSONObject("data").getJSONObject("templateOutput");
        Map<String, Object> values = new IeTransformServiceImpl().transform(recognised.getJSONObject("data").toJSONString(),
                templateOutput == null ? null : templateOutput.getJSONObject(number), number);
        values = values == null ? new LinkedHashMap<>() : values;
        JSONObject data = new JSONObject(true);
        data.put("templateOutput", Collections.singletonMap(number, Collections.singletonMap("data", values)));
        boolean backFill = node.isBackFill() && StringUtils.isNotBlank(node.getBusinessObjectNumber());
        String message = "";
        if (backFill) {
            Map<String, Object> filled = new LinkedHashMap<>();
            JSONObject biz = (JSONObject) com.alibaba.fastjson.JSONPath.eval(structure, "$.data.bizOutput['" + node.getBusinessObjectNumber() + "']");
            biz = biz == null ? new JSONObject(true) : biz;
            JSONObject fields = biz.getJSONObject("data") == null ? new JSONObject() : biz.getJSONObject("data");
            // the business page beside the panel, else the root page
            String pageId = context.getBizPageId() != null ? context.getBizPageId() : context.getRootPageId();
            IFormView view = pageId == null ? null : SessionManager.getCurrent().getView(pageId);
            if (view != null && view.getModel() != null && view.getModel().getDataEntity() != null
                    && node.getBusinessObjectNumber().equals(view.getModel().getDataEntity().getDataEntityType().getName())) {
                // each field of the object that the mapping fills takes the value of its template field
                for (String field : fields.keySet()) {
                    Object value = fields.get(field) instanceof JSONObject ? values.get(fields.getJSONObject(field).getString("mapField")) : null;
                    if (value != null && !(value instanceof List) && view.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(field)) {
                        view.getModel().setValue(field, value);
                        filled.put(field, value);
                    }
                }
            } else {
                message = "no open page of " + node.getBusinessObjectNumber() + " to fill";
            }
            biz.put("data", filled);
            data.put("bizOutput", Collections.singletonMap(node.getBusinessObjectNumber(), biz));
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("status", true);
        output.put("message", message);
        output.put("savePermission", true);
        output.put("isBackFill", backFill);
        output.put("data", data);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("output", output);
        out.put(WHOLE, output);
        return out;
    }

    /**
     * A bill query node: the records of the business object whose filter fields meet the inputs
     * of the same names (each input's operator kept in its custom properties, "=" by default),
     * with the query fields of the node's metadata. Outputs result, count, filter, status, message
     * and metaData.
     */
    static Map<String, Object> billQuery(String entityId, Action node, Map<String, Object> in, Map<String, String> operators) {
        String entity = entityNumber(entityId);
        String metaData = node instanceof BillNLQueryAction ? ((BillNLQueryAction) node).getMetaData()
                : ((kd.ai.gai.core.engine.flow.BillQueryAction) node).getMetaData();
        List<String> fields = fieldIds(metaData, entity);
        List<QFilter> filters = new ArrayList<>();
        StringBuilder filterText = new StringBuilder();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getValue() == null || "".equals(e.getValue())) {
                continue;
            }
            String operator = operators != null ? operators.get(e.getKey()) : node.getParamByName(node.getInputParamGroup(), e.getKey())
                    .map(d -> d.getCustomProperties() == null ? null : d.getCustomProperties().get(e.getKey())).orElse(null);
            String op = operator(operator);
            Object value = "in".equals(op) ? FlowRunner.asList(e.getValue()) : e.getValue();
            filters.add(new QFilter(e.getKey(), op, "like".equals(op) ? "%" + text(value) + "%" : value));
            filterText.append(filterText.length() == 0 ? "" : " and ").append(e.getKey()).append(' ').append(op).append(' ').append(text(value));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        String select = fields.isEmpty() ? "id,number,name" : "id," + String.join(",", fields);
        for (DynamicObject row : QueryServiceHelper.query(entity, select, filters.toArray(new QFilter[0]))) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : select.split(",")) {
                Object v = row.get(f);
                r.put(f, v == null ? null : v instanceof Number || v instanceof Boolean ? v : v.toString());
            }
            rows.add(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", rows);
        out.put("count", String.valueOf(rows.size()));
        out.put("filter", filterText.toString());
        out.put("status", true);
        out.put("message", "");
        out.put("metaData", entity);
        out.put(WHOLE, rows);
        return out;
    }

    /**
     * A natural-language query node: the model (its system and user prompts, {{question}} and the
     * inputs filled in) answers with a JSON object of field values, which filter the bill query.
     */
    static Map<String, Object> nlQuery(BillNLQueryAction node, Map<String, Object> in, String userInput) throws Exception {
        QueryEntityConfig config = node.getQueryENtityConfig() == null ? new QueryEntityConfig() : node.getQueryENtityConfig();
        Map<String, String> values = new HashMap<>();
        in.forEach((k, v) -> values.put(k, text(v)));
        String question = StringUtils.defaultIfBlank(values.get("question"), userInput);
        values.put("question", question);
        String system = HandlerFactory.fillVariables(StringUtils.defaultString(config.getSysPrompt()), values);
        String user = HandlerFactory.fillVariables(StringUtils.defaultIfBlank(config.getUserPrompt(), "{{question}}"), values);
        Map<String, Object> service = StringUtils.isBlank(config.getLlm()) ? Collections.emptyMap() : AiccService.queryLlmAiccService(config.getLlm());
        if (service.isEmpty()) {
            throw new IllegalStateException("node " + node.getId() + " names no registered model service: " + config.getLlm());
        }
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "system", "content", system));
        messages.add(Map.of("role", "user", "content", user));
        String answer = LlmServiceFactory.getExecutor(null, false).chat(service, messages, null, chunk -> { }, () -> false);
        int start = answer == null ? -1 : answer.indexOf('{');
        int end = answer == null ? -1 : answer.lastIndexOf('}');
        JSONObject filter = start >= 0 && end > start ? JSON.parseObject(answer.substring(start, end + 1)) : new JSONObject();
        Map<String, Object> conditions = new LinkedHashMap<>();
        Map<String, String> operators = new HashMap<>();
        List<kd.ai.gai.core.engine.flow.Var> allowed = node.getFilterList();
        for (String key : filter.keySet()) {
            if (allowed == null || allowed.isEmpty() || allowed.stream().anyMatch(v -> key.equals(v.getName()))) {
                conditions.put(key, filter.get(key));
                operators.put(key, "=");
            }
        }
        return billQuery(node.getBillId(), node, conditions, operators);
    }

    /**
     * A bill save node: the record of the business object whose filter fields equal the inputs of
     * the same names is updated (a new one made when none is), each field of the node's metadata
     * taking the input of its name; outputs status, message and data {id, billNo}.
     */
    static Map<String, Object> billSave(BillSaveAction node, Map<String, Object> in) {
        String entity = entityNumber(node.getBizId());
        List<QFilter> filters = new ArrayList<>();
        for (String key : fieldIds(node.getFilter(), entity)) {
            if (in.get(key) != null && !"".equals(in.get(key))) {
                filters.add(new QFilter(key, "=", in.get(key)));
            }
        }
        DynamicObject record = filters.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(entity, filters.toArray(new QFilter[0]));
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        List<String> fields = fieldIds(node.getMetadada(), entity);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if ((fields.isEmpty() || fields.contains(e.getKey())) && record.getDataEntityType().getProperties().containsKey(e.getKey())) {
                record.set(e.getKey(), e.getValue());
            }
        }
        OperationResult result = SaveServiceHelper.saveOperate(entity, new DynamicObject[]{record}, OperateOption.create());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", record.getPkValue());
        data.put("billNo", record.getDataEntityType().getProperties().containsKey("billno") ? record.getString("billno")
                : record.getDataEntityType().getProperties().containsKey("number") ? record.getString("number") : null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", result.isSuccess());
        out.put("message", message(result));
        out.put("data", data);
        out.put(WHOLE, data);
        return out;
    }

    /**
     * A bill operate node: the node's operation of the business object on the records whose ids
     * the input "ids" holds; outputs status, message, successIds and errorIds.
     */
    static Map<String, Object> billOperate(BillOperateAction node, Map<String, Object> in) {
        String entity = entityNumber(node.getBizBill());
        List<DynamicObject> records = new ArrayList<>();
        List<String> errorIds = new ArrayList<>();
        for (Object id : FlowRunner.asList(in.get("ids"))) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.valueOf(text(id)), entity);
            if (record == null) {
                errorIds.add(text(id));
            } else {
                records.add(record);
            }
        }
        OperationResult result = records.isEmpty() ? new OperationResult()
                : OperationServiceHelper.executeOperate(node.getBizOperate(), entity, records.toArray(new DynamicObject[0]), OperateOption.create());
        List<String> successIds = new ArrayList<>();
        result.getSuccessPkIds().forEach(id -> successIds.add(String.valueOf(id)));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errorIds.add(String.valueOf(info.getPkValue()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", !successIds.isEmpty() && errorIds.isEmpty());
        out.put("message", errorIds.isEmpty() ? message(result) : StringUtils.defaultIfBlank(message(result), "records not found: " + errorIds));
        out.put("successIds", successIds);
        out.put("errorIds", errorIds);
        out.put(WHOLE, successIds);
        return out;
    }

    private static String message(OperationResult result) {
        StringBuilder sb = new StringBuilder(StringUtils.defaultString(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() == 0 ? "" : "; ").append(info.getMessage());
        }
        return sb.toString();
    }

    /** The form number of a business object named by its bos_entityobject key. */
    private static String entityNumber(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalStateException("the node names no business object");
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_entityobject", "id,number", new QFilter[]{new QFilter("id", "=", id)});
        return row != null && StringUtils.isNotBlank(row.getString("number")) ? row.getString("number") : id;
    }

    /** The field ids a node's field metadata (a DataSourceMetadata) names for a business object. */
    private static List<String> fieldIds(String metaData, String entity) {
        List<String> ids = new ArrayList<>();
        if (StringUtils.isBlank(metaData)) {
            return ids;
        }
        DataSourceMetadata model = JSON.parseObject(metaData, DataSourceMetadata.class);
        for (FieldInfo info : model.getFieldInfoList() == null ? List.<FieldInfo>of() : model.getFieldInfoList()) {
            if (info.getEntityNumber() != null && info.getEntityNumber().equalsIgnoreCase(entity) && info.getPlainFieldList() != null) {
                for (PlainField field : info.getPlainFieldList()) {
                    ids.add(field.getFieldId());
                }
            }
        }
        return ids;
    }

    /** A QFilter operator for an operator of the node's input table. */
    private static String operator(String operator) {
        String op = StringUtils.lowerCase(StringUtils.defaultIfBlank(operator, "=")).replace("_", "");
        switch (op) {
            case "equal":
            case "eq":
                return "=";
            case "notequal":
            case "ne":
            case "<>":
                return "!=";
            case "greater":
            case "gt":
                return ">";
            case "greaterorequal":
            case "ge":
                return ">=";
            case "less":
            case "lt":
                return "<";
            case "lessorequal":
            case "le":
                return "<=";
            case "contains":
                return "like";
            default:
                return op;
        }
    }

    /** A value as text: text as it is, anything else as JSON. */
    static String text(Object value) {
        return value == null ? "" : value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
