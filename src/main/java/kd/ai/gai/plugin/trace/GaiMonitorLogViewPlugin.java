/*
 * Drives a log viewer form that shows one chat session as a tree of session, trace and step nodes,
 * with a detail panel for the node the user picks. On page creation, the form parameters give an
 * origin and an id. refreshData resolves them to a session filter, buildTraceTree turns the
 * queried trace records into TraceNode objects, and showTree copies them into the tree control.
 * While doing so, showTree stores each node's parent, name and type in the page cache under a
 * tree_node_ key. Clicks, searches, the toolbar refresh and events from the custom trace control
 * read that cache, or the saved origin and id, to rebuild the tree or show a detail.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.trace.cache.TracePageCache;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.TraceNode;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志跟踪查看页面
 */
public class GaiMonitorLogViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Per-page store of node JSON, created in initialize from the page id. Every tree_node_ lookup
     * goes through it, so showTree must fill it before clicks, searches or focusNodes read from
     * it.
     */
    private TracePageCache cache;

    public static final String KEY_TREEVIEW = "treeviewap";

    public static final String TOOLBAR = "toolbarap";

    public static final String TREE_SEARCH_CONTROL = "searchap";

    /**
     * Page-cache key for the JSON {id, origin} that refreshData writes after a successful load.
     * search and getQFilterCache rebuild the session filter from it, and search does nothing while
     * it is empty.
     */
    public static final String TRACE_CACHE_KEY = "trace_cache";

    /**
     * Key of the custom control that renders the detail payloads. It is also sent as chartType and
     * containerId in showCustomControl and is the control key customEvent expects.
     */
    private static final String CUSTOM_CONTROL_TRACE = "ai_gai_monitor_trace";

    /**
     * Prefixes joined with the field names below to form label control keys, so session_ plus
     * sessionid gives session_sessionid. The step keys that already start with step_ are used as
     * they stand.
     */
    public static String LABEL_SESSION_PRE = "session_";

    public static String LABEL_TRACE_PRE = "trace_";

    public static String LABEL_STEP_PRE = "step_";

    public static String LABEL_SESSION_ID = "sessionid";

    public static String LABEL_TRACE_ID = "traceid";

    public static String LABEL_CLOUD_NAME = "cloudname";

    public static String LABEL_APP_NAME = "appname";

    public static String LABEL_TRACENUM = "tracenum";

    public static String LABEL_TOTAL_TOKEN = "totaltoken";

    public static String LABEL_LATENCY = "latency";

    public static String LABEL_CREATEORG = "createorg";

    public static String LABEL_USERID = "userid";

    public static String LABEL_CREATE_TIME = "createtime";

    public static String LABEL_STEPID = "step_stepid";

    public static String LABEL_GPT_PROCESS = "step_gpt_process";

    public static String LABEL_GPT_PROCESS_NODE = "step_gpt_process_node";

    public static String LABEL_STEP_TYPE = "step_steptype";

    public static String LABEL_STEP_MODELNAME = "step_modelname";

    /**
     * Shown or hidden together with LABEL_PROMPT_NAME in showStepLabelInfo; only this label
     * receives text.
     */
    public static String LABEL_PROMPT_TYPE = "prompt_type";

    public static String LABEL_PROMPT_NAME = "labelap113121";

    /**
     * Keys of the three detail panels. Each show*Detail method makes its own panel visible and
     * hides the other two.
     */
    public static String SESSION_AP = "session_ap";

    public static String TRACE_AP = "trace_ap";

    public static String STEP_AP = "step_ap";

    /**
     * Event name the custom control sends to ask for a trace's detail; its JSON arguments carry a
     * traceId.
     */
    private static final String CUSTOM_EVENT_TRACE_VIEW = "showTraceView";

    /**
     * Prefix for the per-node cache key. For example, node 12345 is stored under tree_node_12345
     * as JSON holding parentNodeId, nodeId, nodeName and nodeType.
     */
    private static final String TREE_NODE_CACHE_PRE = "tree_node_";

    public TracePageCache getCache() {
        return cache;
    }

    /**
     * Last tree built by initTraceTree or search. The field is static, so one value is shared by
     * every instance of this plugin class. The one-argument searchTraceNodeByKeywords reads it.
     */
    public static TraceNode tree = new TraceNode();

    @Override
    public void initialize() {
        super.initialize();
        // Created at most once per plugin instance and keyed by this view's page id, so node
        // entries are kept per page.
        if (cache == null) {
            cache = new TracePageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the page cache when the page is released, whereas destory only calls
        // saveChanges on it.
        if (cache != null) {
            cache.release();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the tree click, toolbar item click and search Enter listeners, so all three
        // events are routed back into this class.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        this.addItemClickListeners(TOOLBAR);
        Search search = this.getControl(TREE_SEARCH_CONTROL);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // origin decides how id is read: session means a session id and trace means a trace id.
        // Any other value leaves the tree empty.
        String origin = (String) formShowParameter.getCustomParam("origin");
        Object idObj = formShowParameter.getCustomParam("id");
        // A missing id becomes 0, which refreshData reports as a missing-id error.
        Long id = idObj != null ? (Long) idObj : 0L;
        String chatSessionId = (String) formShowParameter.getCustomParam("chatSessionId");
        // A chatSessionId is resolved to the internal session id, but that id replaces the id
        // parameter only when origin is session. With origin trace, the trace id is kept.
        if (StringUtils.isNotEmpty(chatSessionId)) {
            Long sessionId = SessionLogUtil.querySessionIdByChatSessionId(chatSessionId);
            if (StringUtils.equalsIgnoreCase(origin, "session")) {
                id = sessionId;
            }
        }
        // Saved so the toolbar refresh in itemClick can repeat the same load. The id is stored as
        // text and parsed back with Long.parseLong.
        this.getPageCache().put("current_page_origin",origin);
        this.getPageCache().put("current_id", String.valueOf(id));
        refreshData(origin,id);
    }

    /**
     * Checks origin and id, builds the tree for the whole session and opens the detail of the
     * requested node. Both checks show an error and return before any tree or cache change. An
     * unknown origin returns silently, so TRACE_CACHE_KEY is written only for session or trace
     * loads.
     */
    private void refreshData(String origin,long id) {
        if (StringUtils.isEmpty(origin)) {
            String message = ResManager.loadKDString("缺少origin参数","GaiMonitorLogViewPlugin_0","ai-gai-plugin",new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }
        if (id == 0) {
            String message = ResManager.loadKDString("缺少id参数","GaiMonitorLogViewPlugin_1","ai-gai-plugin",new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }
        QFilter filter = null;
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            long sessionId = findSessionIdByTrace(id);
            filter = new QFilter("sessionid", "=", sessionId);
        } else {
            return;
        }
        // The tree is built first because focusNode below targets ids that showTree has just added
        // to the control.
        initTraceTree(new QFilter[]{filter});
        Map<String,Object> data = new HashMap<>();
        data.put("id",id);
        data.put("origin",origin);
        this.getView().getPageCache().put(TRACE_CACHE_KEY,JSONObject.toJSONString(data));
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            // if parameter origin was session,show the session detail page.
            this.focusNode(String.valueOf(id));
            this.showSessionDetail(id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            // if parameter origin was trace,show the trace detail page.
            this.focusNode(String.valueOf(id));
            this.showTraceDetail(id);
        }
    }

    /**
     * Returns 0 when no trace record matches; the caller then filters on session id 0.
     */
    private long findSessionIdByTrace(long traceId) {
        DynamicObject dynamicObject = SessionLogUtil.queryTraceDetail(new QFilter[]{new QFilter("traceid", "=", traceId)});
        if (dynamicObject == null) {
            return 0;
        }
        long sessionId = dynamicObject.getLong("sessionid");
        return sessionId;
    }

    /**
     * Replaces the shared tree field and redraws the control from it.
     */
    private void initTraceTree(QFilter[] filters) {
        tree = buildTraceTree(filters);
        this.showTree(tree);
    }

    /**
     * Clears the control, then adds the root as an opened session node and recurses over its
     * children. The root's cache entry is written with an empty parent id, just like its tree
     * node.
     */
    public void showTree(TraceNode tree) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode("", tree.getNodeId(), tree.getDisplayName());
        Map<String,String> data = new HashMap<>();
        data.put("nodeType",Constant.NodeType.SESSION.toString());
        root.setData(data);
        root.setIcon("kdfont kdfont-lishijiluchayibijiaohuise");
        JSONObject rootNodeData = buildTreeNode("",tree.getNodeId(),tree.getDisplayName(),Constant.NodeType.SESSION.toString());
        this.getCache().put(String.format("%s%s",TREE_NODE_CACHE_PRE,tree.getNodeId()),JSONObject.toJSONString(rootNodeData));
        root.setIsOpened(Boolean.TRUE);
        treeView.addNode(root);
        treeView.setRootVisible(Boolean.TRUE);
        addTreeNodes(root, tree.getNodeId(),tree.getChilds());
        root.setExpend(Boolean.TRUE);
    }

    /**
     * Mirrors each TraceNode as a TreeNode under parentTreeNode and picks an icon by node type.
     * The node's cache entry is written before its children are visited, so every node shown in
     * the control has a tree_node_ entry. A null or empty list adds nothing.
     */
    public void addTreeNodes(TreeNode parentTreeNode, String parentNodeId, List<TraceNode> nodes) {
        if ((nodes != null) && (!nodes.isEmpty())) {
            nodes.stream().forEach(new Consumer<TraceNode>() {
                @Override
                public void accept(TraceNode node) {
                    String nodeId = node.getNodeId();
                    String nodeType = node.getNodeType();
                    String displayName = node.getDisplayName();
                    TreeNode treeNode = new TreeNode(parentNodeId, nodeId, displayName);
                    Map<String,String> data = new HashMap<>();
                    data.put("nodeType",nodeType);
                    treeNode.setData(data);
                    if (StringUtils.equals(nodeType, Constant.NodeType.TRACE.name())) {
                        treeNode.setIcon("kdfont kdfont-xiaoxi5");
                    } else if (StringUtils.equals(nodeType, Constant.NodeType.STEP.name())) {
                        // For step nodes the icon comes from the node name, which holds the step
                        // type passed as the second TraceNode constructor argument. Virtual LLM
                        // and process nodes get their own type's icon this way, and step nodes are
                        // expanded.
                        treeNode.setIcon(getIconByType(node.getNodeName()));
                        treeNode.setExpend(true);
                    } else {
                        treeNode.setIcon("kdfont kdfont-ditiexianrenwujiedian");
                    }
                    parentTreeNode.addChild(treeNode);
                    JSONObject treeNodeData = buildTreeNode(parentNodeId,nodeId,displayName,nodeType);
                    // The outer-class reference is needed inside the anonymous Consumer to reach
                    // the plugin's cache.
                    GaiMonitorLogViewPlugin.this.getCache().put(String.format("%s%s",TREE_NODE_CACHE_PRE,nodeId),JSONObject.toJSONString(treeNodeData));
                    List<TraceNode> subNodes = node.getChilds();
                    if ((subNodes != null) && (subNodes.size() > 0)) {
                        addTreeNodes(treeNode, nodeId,subNodes);
                    }
                }
            });
        }
    }

    /**
     * Maps a step type string to an icon class through Constant.StepType.parseStepType. Types not
     * listed fall to the default icon, which is the same one addTreeNodes gives to nodes that are
     * neither trace nor step.
     */
    private String getIconByType(String nodeType) {
        Constant.StepType stepType = Constant.StepType.parseStepType(nodeType);
        String icon = "";
        switch (stepType) {
            case LLM: {
                icon = "kdfont kdfont-gptcaozuoxianxing";
                break;
            }
            case TOOL: {
                icon = "kdfont kdfont-api2";
                break;
            }
            case CODE: {
                icon = "kdfont kdfont-daima";
                break;
            }
            case REPO: {
                icon = "kdfont kdfont-zhishikuxianxing";
                break;
            }
            case REPO_REPLY: {
                icon = "kdfont kdfont-fenxianghuilai";
                break;
            }
            case PROCESS: {
                icon = "kdfont kdfont-liucheng";
                break;
            }
            case GPT_PROCESS_START: {
                icon = "kdfont kdfont-paixuxiangxia";
                break;
            }
            case GPT_PROCESS_ACTION: {
                icon = "kdfont kdfont-zidingyicaozuoxianxing";
                break;
            }
            case GPT_PROCESS_MESSAGE: {
                icon = "kdfont kdfont-xiaoxixianxing";
                break;
            }
            case GPT_PROCESS_END: {
                icon = "kdfont kdfont-paixuxiangshang";
                break;
            }
            case ASK_USER:{
                icon ="kdfont kdfont-tishixinxi";
                break;
            }
            default: {
                icon = "kdfont kdfont-ditiexianrenwujiedian";
                break;
            }
        }
        return icon;
    }

    /**
     * Builds the JSON kept per node in the cache. nodeName here is the display name, which
     * focusNodes writes back as the node text when it highlights a match.
     */
    private JSONObject buildTreeNode(String parentNodeId,String nodeId,String nodeName, String nodeType) {
        JSONObject data = new JSONObject();
        data.put("parentNodeId",parentNodeId);
        data.put("nodeId",nodeId);
        data.put("nodeName",nodeName);
        data.put("nodeType",nodeType);
        return data;
    }

    /**
     * Queries the trace records and groups them into session, trace and step nodes. Each record
     * adds a trace node under its session node. Its steps, sorted by id, go directly under the
     * trace, under a virtual LLM node keyed by taskId, or under a virtual process node keyed by
     * flowId. Only the first session node is returned, or an empty TraceNode when nothing matched;
     * the callers filter on a single session id.
     */
    private TraceNode buildTraceTree(QFilter[] filters) {
        DynamicObject[] tracesObjects = SessionLogUtil.querySessionTraces(filters);
        List<TraceNode> nodes = new ArrayList<>();
        if (tracesObjects != null && tracesObjects.length > 0) {
            Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
                    String chatSessionId = dynamicObject.getString("chatsessionid");
                    String traceId = String.valueOf(dynamicObject.getLong("traceid"));
                    TraceNode sessionNode = new TraceNode(sessionId, sessionId);
                    sessionNode.setNodeType(Constant.NodeType.SESSION.toString());
                    String message = ResManager.loadKDString("会话","GaiMonitorLogViewPlugin_2","ai-gai-plugin",new Object[0]);
                    sessionNode.setDisplayName(String.format(message + "（Id:%s）",chatSessionId));
                    TraceNode traceNode = new TraceNode(traceId, traceId, sessionId, Constant.NodeType.TRACE.toString());
                    traceNode.setDisplayName(String.format("Trace（Id:%s）", traceId));
                    // A session node is reused when an equal one is already listed, with TraceNode
                    // equality deciding. Traces of the same session therefore collect under one
                    // node, in query order.
                    if (!nodes.contains(sessionNode)) {
                        sessionNode.getChilds().add(traceNode);
                        nodes.add(sessionNode);
                    } else {
                        nodes.get(nodes.indexOf(sessionNode)).getChilds().add(traceNode);
                    }
                    DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (!steps.isEmpty()) {
                        // Sorting by ascending id fixes the order in which the loop sees the
                        // steps. The grouping depends on it: a step can only collect children that
                        // were parked before it, and an LLM step can only take over a group that
                        // already exists.
                        steps.sort(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                return Long.compare(o1.getLong("id"), o2.getLong("id"));
                            }
                        });
                        // set trace node label by the first record
                        String traceNodeDisplayName = String.format("Trace（Id:%s）", traceId);
                        DynamicObject firstStepDo = steps.get(0);
                        String firstStepType = firstStepDo.getString("steptype");
                        // Trace label rules: if the first step is a process start, the label is
                        // the user input extracted from its stepinput_tag. If it is a vector
                        // retriever, the label is the raw stepinput_tag. Otherwise, or when that
                        // text is empty, the label stays Trace（Id:…）.
                        if (StringUtils.equals(firstStepType, Constant.StepType.GPT_PROCESS_START.getType())) {
                            String stepInputTag = firstStepDo.getString("stepinput_tag");
                            String userInput = SessionLogUtil.getUserInput(stepInputTag);
                            traceNodeDisplayName = StringUtils.isNotEmpty(userInput) ? userInput : traceNodeDisplayName;
                        } else if (StringUtils.equals(firstStepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())) {
                            String stepInputTag = firstStepDo.getString("stepinput_tag");
                            traceNodeDisplayName = StringUtils.isNotEmpty(stepInputTag) ? stepInputTag : traceNodeDisplayName;
                        }
                        traceNode.setDisplayName(traceNodeDisplayName);
                        // init tree
                        Map<String, TraceNode> virtualNodeMap = new HashMap<>(0);
                        Map<String, List<TraceNode>> childNodeMap = new HashMap<>(0);
                        for (DynamicObject step : steps) {
                            String stepId = String.valueOf(step.getLong("stepid"));
                            String stepType = step.getString("steptype");
                            String metadataTag = step.getString("metadata_tag");
                            // Missing metadata fields default to empty strings, so the checks
                            // below test isNotEmpty rather than null.
                            JSONObject metadataJo = StringUtils.isEmpty(metadataTag) ? new JSONObject() : JSONObject.parseObject(metadataTag);
                            String nodeName = metadataJo.getString("nodeName") != null ? metadataJo.getString("nodeName") : "";
                            String taskId = metadataJo.getString("taskId") != null ? metadataJo.getString("taskId") : "";
                            String parentLogId = metadataJo.getString("parentLogId") != null ? metadataJo.getString("parentLogId") : "";
                            String logId = metadataJo.getString("logId") != null ? metadataJo.getString("logId") : "";
                            String flowId = null;
                            // flowId stays null when the key is absent and becomes empty when its
                            // value is 0, so both cases count as outside a process in the
                            // isNotEmpty checks.
                            if (metadataJo.containsKey("flowId")) {
                                flowId = metadataJo.getLong("flowId") == 0 ? "" : String.valueOf(metadataJo.getLong("flowId"));
                            }
                            String tags = step.getString("tags");
                            JSONObject tagsJo = StringUtils.isEmpty(tags) ? new JSONObject() : JSONObject.parseObject(tags);
                            JSONObject processJo = tagsJo.getJSONObject("process");
                            String processName = processJo != null ? processJo.getString("name") : "";
                            // Retriever, trust layer, prompt and generation steps are grouped
                            // under one virtual LLM node per taskId. Example: prompt step 101 and
                            // generation step 102, both with taskId t1 and no flowId, give one
                            // node <LLM type>_101 under the trace, with nodes 101 and 102 as its
                            // children.
                            if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType()) || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType()) || StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType()) || StringUtils.equalsIgnoreCase(stepType,Constant.StepType.GPT_GENERATION.getType())) {
                                String llmStepId = String.format("%s_%s", Constant.StepType.LLM.getType(), stepId);
                                String llmKey = String.format("llm_%s", taskId);
                                // Inside a flow, the LLM node hangs under the flow's process node.
                                // If no process node for that flowId is in the map yet, the step
                                // is not added to the tree.
                                if (StringUtils.isNotEmpty(flowId)) {
                                    String flowKey = String.format("process_%s", flowId);
                                    if (virtualNodeMap.containsKey(flowKey)) {
                                        TraceNode processNode = virtualNodeMap.get(flowKey);
                                        if (!virtualNodeMap.containsKey(llmKey)) {
                                            TraceNode llmNode = new TraceNode(llmStepId, Constant.StepType.LLM.getType(), processNode.getNodeId(), Constant.NodeType.STEP.toString());
                                            llmNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.LLM.getName(), Constant.StepType.LLM.getType()));
                                            processNode.getChilds().add(llmNode);
                                            TraceNode llmStepNode = new TraceNode(stepId, stepType, llmNode.getNodeId(), Constant.NodeType.STEP.toString());
                                            llmStepNode.setDisplayName(String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                            llmNode.getChilds().add(llmStepNode);
                                            virtualNodeMap.put(llmKey, llmNode);
                                        } else {
                                            TraceNode llmNode = virtualNodeMap.get(llmKey);
                                            TraceNode llmStepNode = new TraceNode(stepId, stepType, llmNode.getNodeId(), Constant.NodeType.STEP.toString());
                                            llmStepNode.setDisplayName(String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                            llmNode.getChilds().add(llmStepNode);
                                        }
                                    }
                                } else {
                                    if (!virtualNodeMap.containsKey(llmKey)) {
                                        TraceNode llmNode = new TraceNode(llmStepId, Constant.StepType.LLM.getType(), traceId, Constant.NodeType.STEP.toString());
                                        llmNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.LLM.getName(), Constant.StepType.LLM.getType()));
                                        traceNode.getChilds().add(llmNode);
                                        TraceNode llmStepNode = new TraceNode(stepId, stepType, llmNode.getNodeId(), Constant.NodeType.STEP.toString());
                                        llmStepNode.setDisplayName(String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                        llmNode.getChilds().add(llmStepNode);
                                        virtualNodeMap.put(llmKey, llmNode);
                                    } else {
                                        TraceNode llmNode = virtualNodeMap.get(llmKey);
                                        TraceNode llmStepNode = new TraceNode(stepId, stepType, llmNode.getNodeId(), Constant.NodeType.STEP.toString());
                                        llmStepNode.setDisplayName(String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                        llmNode.getChilds().add(llmStepNode);
                                    }
                                }
                            } else if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.LLM.getType())) {
                                if (StringUtils.isNotEmpty(taskId)) {
                                    String llmKey = String.format("llm_%s", taskId);
                                    TraceNode llmNode = virtualNodeMap.get(llmKey);
                                    if (llmNode != null) {
                                        llmNode.setNodeId(stepId);
                                    }
                                    if (llmNode != null && StringUtils.isNotEmpty(parentLogId)) {
                                        String flowKey = String.format("process_%s", flowId);
                                        // Picks the same parent the LLM node was placed under when
                                        // it was created, so remove finds it there.
                                        TraceNode processNode = StringUtils.isNotEmpty(flowId) ? virtualNodeMap.get(flowKey) : traceNode;
                                        processNode.getChilds().remove(llmNode);
                                        List<TraceNode> childNodes = childNodeMap.computeIfAbsent(parentLogId, k -> new ArrayList<>(1));
                                        childNodes.add(llmNode);
                                    }
                                }
                            } else if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROCESS_START.getType())) {
                                String processStepId = String.format("%s_%s", Constant.StepType.PROCESS.getType(), stepId);
                                TraceNode processNode = new TraceNode(processStepId, Constant.StepType.PROCESS.getType(), traceId, Constant.NodeType.STEP.toString());
                                // The label uses the process name from tags.process.name when
                                // present, otherwise the PROCESS type's own name and type.
                                processNode.setDisplayName(StringUtils.isNotEmpty(processName) ? String.format("%s(%s)", processName, Constant.StepType.PROCESS.getType().toLowerCase(Locale.ROOT)) : String.format("%s(%s)", Constant.StepType.PROCESS.getName(), Constant.StepType.PROCESS.getType()));
                                traceNode.getChilds().add(processNode);
                                TraceNode processStepNode = new TraceNode(stepId, stepType, processNode.getNodeId(), Constant.NodeType.STEP.toString());
                                processStepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                processNode.getChilds().add(processStepNode);
                                virtualNodeMap.put(String.format("process_%s", flowId), processNode);
                            } else {
                                if (!StringUtils.isEmpty(flowId) && virtualNodeMap.containsKey(String.format("process_%s", flowId))) {
                                    TraceNode processNode = virtualNodeMap.get(String.format("process_%s", flowId));
                                    TraceNode processStepNode = new TraceNode(stepId, stepType, processNode.getNodeId(), Constant.NodeType.STEP.toString());
                                    processStepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                    // A step that names a parentLogId is parked for that parent
                                    // instead of going under the process node.
                                    if (StringUtils.isNotEmpty(parentLogId)) {
                                        List<TraceNode> childNodes = childNodeMap.computeIfAbsent(parentLogId, k -> new ArrayList<>(1));
                                        childNodes.add(processStepNode);
                                    } else {
                                        processNode.getChilds().add(processStepNode);
                                    }
                                    // Attaches the nodes parked earlier for this step's logId and
                                    // drops them from the map. Nodes whose parent comes later in
                                    // the sorted order stay in childNodeMap and are not shown.
                                    List<TraceNode> childNodes = childNodeMap.remove(logId);
                                    if (childNodes != null) {
                                        processStepNode.getChilds().addAll(childNodes);
                                    }
                                } else {
                                    TraceNode stepNode = new TraceNode(stepId, stepType, traceId, Constant.NodeType.STEP.toString());
                                    stepNode.setDisplayName(StringUtils.isNotEmpty(nodeName) ? nodeName : String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));
                                    // Tool steps outside a process are labelled with the metadata
                                    // toolName, falling back to the step type name. This label
                                    // replaces any nodeName set just above.
                                    if (StringUtils.equalsIgnoreCase(stepType,Constant.StepType.TOOL.getType())) {
                                        String toolName = metadataJo.getString("toolName");
                                        stepNode.setDisplayName(StringUtils.isEmpty(toolName) ? String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType) : String.format("%s(%s)", toolName, stepType));
                                    }
                                    traceNode.getChilds().add(stepNode);
                                }
                            }
                        }
                    }
                }
            });
        }
        return nodes.isEmpty() ? new TraceNode() : nodes.get(0);
    }

    /**
     * Rebuilds the tree from the cached filter each time Enter is pressed. With text, the fresh
     * tree is shown and step nodes whose name or display name contain the text are highlighted;
     * with empty text, the plain tree is restored. Nothing happens until a successful load has
     * written TRACE_CACHE_KEY.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(this.getView().getPageCache().get(TRACE_CACHE_KEY))) {
            return;
        }
        if (!StringUtils.isEmpty(text)) {
            QFilter filter = getQFilterCache();
            TraceNode searchTree = buildTraceTree(new QFilter[]{filter});
            tree = searchTree;
            // showTree must run before the keyword search, because the search reads each node's
            // type from the cache entries that showTree writes.
            this.showTree(searchTree);
            // Matching starts at the root's children and keeps only STEP nodes, so the session
            // node never matches. String.contains is case sensitive, so searching llm does not
            // match LLM.
            List<String> nodes = searchTraceNodeByKeywords(text, searchTree.getChilds());
            if (nodes.isEmpty()) {
                return;
            }
            // Only reached with at least one match; without matches the rebuilt tree is shown
            // without highlights.
            focusNodes(nodes);
        } else {
            QFilter filter = getQFilterCache();
            initTraceTree(new QFilter[]{filter});
        }
    }

    /**
     * A TreeNode carrying only the id is enough for focusNode here, and the same node is then
     * expanded.
     */
    private void focusNode(String nodeId) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        TreeNode node = new TreeNode();
        node.setId(nodeId);
        treeView.focusNode(node);
        treeView.expand(nodeId);
    }

    /**
     * Reads each matched node's cached name and parent, expands every parent and re-sends the node
     * with its own text and a text color. Only the direct parent of each match is expanded.
     */
    private void focusNodes(List<String> nodes) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        if (!nodes.isEmpty()) {
            List<TreeNode> updates = new ArrayList<>(nodes.size());
            List<String> parents = new ArrayList<>(nodes.size());
            for (String nodeId : nodes) {
                String nodeJson = this.getCache().get(String.format("%s%s",TREE_NODE_CACHE_PRE,nodeId));
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeName = nodeData.getString("nodeName");
                String parentNodeId = nodeData.getString("parentNodeId");
                parents.add(parentNodeId);
                TreeNode treeNode = new TreeNode();
                treeNode.setId(nodeId);
                treeNode.setText(nodeName);
                treeNode.setColor("#5582F3");
                updates.add(treeNode);
            }
            parents.stream().forEach((node)->{
                treeView.expand(node);
            });
            treeView.updateNodes(updates);
        }
    }

    /**
     * Searches the static tree field rather than a freshly built tree. Returns an empty list when
     * the tree is null or its child list is empty.
     */
    public List<String> searchTraceNodeByKeywords(String key) {
        List<String> res = new ArrayList<>();
        if (tree != null) {
            List<TraceNode> nodes = tree.getChilds();
            if (!nodes.isEmpty()) {
                res.addAll(searchTraceNodeByKeywords(key, nodes));
            }
        }
        return res;
    }

    /**
     * Depth-first walk that lists matching STEP node ids in tree order, each parent before its
     * children. Every visited node needs a cache entry, which showTree and addTreeNodes write.
     */
    public List<String> searchTraceNodeByKeywords(String key, List<TraceNode> childs) {
        List<String> res = new ArrayList<>();
        if (!childs.isEmpty()) {
            for (TraceNode catalog : childs) {
                String nodeName = catalog.getNodeName();
                String nodeId = catalog.getNodeId();
                String displayName = catalog.getDisplayName();
                String nodeJson = this.getCache().get(String.format("%s%s",TREE_NODE_CACHE_PRE,nodeId));
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeType = nodeData.getString("nodeType");
                if ((nodeName.contains(key) || displayName.contains(key))
                        && StringUtils.equalsIgnoreCase(nodeType,Constant.NodeType.STEP.toString())) {
                    res.add(nodeId);
                }
                List<TraceNode> subs = catalog.getChilds();
                List<String> result = searchTraceNodeByKeywords(key, subs);
                res.addAll(result);
            }
        }
        return res;
    }

    /**
     * Rebuilds the session filter from TRACE_CACHE_KEY the same way refreshData does, resolving a
     * trace id to its session again. For any other origin it returns null.
     */
    private QFilter getQFilterCache() {
        String filterJson = this.getView().getPageCache().get(TRACE_CACHE_KEY);
        Map data = JSONObject.parseObject(filterJson, HashMap.class);
        String origin = (String) data.get("origin");
        long id = (Long) data.get("id");
        QFilter filter = null;
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            long sessionId = findSessionIdByTrace(id);
            filter = new QFilter("sessionid", "=", sessionId);
        }
        return filter;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView treeView = (TreeView) evt.getSource();
        if (StringUtils.equals(KEY_TREEVIEW, treeView.getKey())) {
            Object obj = evt.getNodeId();
            String nodeId = (String) obj;
            String nodeJson = this.getCache().get(String.format("%s%s",TREE_NODE_CACHE_PRE,nodeId));
            if (!StringUtils.isEmpty(nodeJson)) {
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeType = nodeData.getString("nodeType");
                if (StringUtils.equalsIgnoreCase(nodeType,Constant.NodeType.SESSION.toString())) {
                    showSessionDetail(Long.parseLong(nodeId));
                } else if (StringUtils.equalsIgnoreCase(nodeType,Constant.NodeType.TRACE.toString())) {
                    showTraceDetail(Long.parseLong(nodeId));
                } else if (StringUtils.equalsIgnoreCase(nodeType,Constant.NodeType.STEP.toString())) {
                    if (nodeId.startsWith(Constant.StepType.LLM.getType()) || nodeId.startsWith(Constant.StepType.PROCESS.getType())) {
                        return;
                    }
                    showStepDetail(Long.parseLong(nodeId));
                }
            }
        }
    }

    /**
     * Shows the session panel and sends the custom control one entry per trace. Each entry holds
     * the trace id, its date and a user message and bot message built from the trace input and
     * output.
     */
    private void showSessionDetail(long sessionId) {
        this.getView().setVisible(Boolean.TRUE,SESSION_AP);
        this.getView().setVisible(Boolean.FALSE,new String[]{TRACE_AP,STEP_AP});
        JSONObject data = SessionLogUtil.querySessionDetailSample(sessionId);
        JSONArray sessionData = new JSONArray();
        Date sessionBeginDate = null;
        if (data != null) {
            if (data.containsKey("traces")) {
                JSONArray traces = data.getJSONArray("traces");
                for (int i = 0; i < traces.size(); i++) {
                    JSONObject trace = traces.getJSONObject(i);
                    // The first trace's createtime becomes the session's displayed createtime,
                    // overwriting the value the query returned.
                    if (i == 0) {
                        sessionBeginDate = trace.getDate("createtime");
                    }
                    JSONObject traceControl = new JSONObject();
                    String traceInput = trace.getString("traceinput");
                    String traceOutput = trace.getString("traceoutput");
                    traceControl.put("traceId", trace.getString("traceid"));
                    traceControl.put("date", trace.getDate("createtime"));
                    JSONArray messages = new JSONArray();
                    traceControl.put("messages", messages);
                    JSONObject user = new JSONObject();
                    user.put("sender", "user");
                    user.put("text", traceInput);
                    user.put("avatar",trace.getString("avatar"));
                    JSONObject bot = new JSONObject();
                    bot.put("sender", "bot");
                    bot.put("text", traceOutput);
                    messages.add(user);
                    messages.add(bot);
                    sessionData.add(traceControl);
                }
                data.put("createtime", sessionBeginDate);
            }
        }
        // Runs even when data is null. In that case the labels keep their previous text and the
        // control receives an empty list.
        showSessionLabelInfo(data);
        showCustomControl(getCustomData(sessionData, Constant.LogType.SESSION.getKey()));
    }

    /**
     * Shows the trace panel and adds three entries, input, thought and output, for each listed
     * trace whose traceid equals the requested id as text, ignoring case. Labels are filled from
     * the session-level data and that trace.
     */
    private void showTraceDetail(long traceId) {
        this.getView().setVisible(Boolean.TRUE, new String[]{TRACE_AP});
        this.getView().setVisible(Boolean.FALSE, new String[]{SESSION_AP, STEP_AP});
        JSONObject data = SessionLogUtil.queryTraceDetail(traceId);
        JSONArray traceData = new JSONArray();
        if (data != null) {
            if (data.containsKey("traces")) {
                JSONArray traces = data.getJSONArray("traces");
                for (int i = 0; i < traces.size(); i++) {
                    JSONObject trace = traces.getJSONObject(i);
                    String tid = trace.getString("traceid");
                    if (StringUtils.equalsIgnoreCase(String.valueOf(traceId), tid)) {
                        JSONObject traceInputObj = new JSONObject();
                        traceInputObj.put("role", "input");
                        traceInputObj.put("content", trace.getString("traceinput"));
                        JSONObject traceThoughtObj = new JSONObject();
                        traceThoughtObj.put("role", "thought");
                        traceThoughtObj.put("content", trace.getString("tracethoughtoutput"));
                        JSONObject traceOutputObj = new JSONObject();
                        traceOutputObj.put("role", "output");
                        traceOutputObj.put("content", trace.getString("traceoutput"));
                        traceData.add(traceInputObj);
                        traceData.add(traceThoughtObj);
                        traceData.add(traceOutputObj);
                        showTraceLabelInfo(data, trace);
                    }
                }
            }

        }
        // When no trace matches, the control still receives an empty list and the labels keep
        // their previous text.
        showCustomControl(getCustomData(traceData, Constant.LogType.TRACE.getKey()));
    }

    /**
     * Shows the step panel and sends input, output, tags and metadata in that order. For the four
     * GPT step types, the prompt template description is read from the metadata field
     * prompt.promptType. It is stored in data before showStepLabelInfo reads it.
     */
    private void showStepDetail(long stepId) {
        this.getView().setVisible(Boolean.TRUE, new String[]{STEP_AP});
        this.getView().setVisible(Boolean.FALSE, new String[]{TRACE_AP, SESSION_AP});
        JSONObject data = SessionLogUtil.queryStepDetail(stepId);
        JSONArray stepData = new JSONArray();
        JSONObject stepInputObj = new JSONObject();
        stepInputObj.put("role", "input");
        stepInputObj.put("content", data.getString("stepinput"));
        JSONObject stepOutputObj = new JSONObject();
        stepOutputObj.put("role", "output");
        stepOutputObj.put("content", data.getString("stepoutput"));
        JSONObject stepMetadataObj = new JSONObject();
        stepMetadataObj.put("role", "metadata");
        String metadata = data.getString("metadata_tag");
        stepMetadataObj.put("content", metadata);
        String stepType = data.getString("steptype");
        String promptTemplateName = "";
        if ((StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType()) ||
                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType()))
                && !StringUtils.isEmpty(metadata)) {
            JSONObject metadataJo = JSONObject.parseObject(metadata);
            JSONObject promptJo = metadataJo.getJSONObject("prompt");
            if (promptJo != null) {
                int promptType = promptJo.getIntValue("promptType");
                // valueOf here takes the numeric promptType; a null result leaves
                // promptTemplateName empty.
                PromptTemplateType tmpType =PromptTemplateType.valueOf(promptType);
                if (tmpType != null) {
                    promptTemplateName = tmpType.getDesc();
                }
            }
        }
        data.put("promptTemplateName",promptTemplateName);
        JSONObject tagObj = new JSONObject();
        tagObj.put("role", "tags");
        tagObj.put("content", data.getString("tags"));
        stepData.add(stepInputObj);
        stepData.add(stepOutputObj);
        stepData.add(tagObj);
        stepData.add(stepMetadataObj);
        showStepLabelInfo(data);
        showCustomControl(getCustomData(stepData, Constant.LogType.STEP.getKey()));
    }

    /**
     * Wraps the entries together with the Constant.LogType key, which is the only field that tells
     * session, trace and step payloads apart.
     */
    private JSONObject getCustomData(JSONArray cdata, String type) {
        JSONObject data = new JSONObject();
        data.put("data", cdata);
        data.put("type", type);
        return data;
    }

    /**
     * Fills the session labels from the query result; the label keys are session_ plus the field
     * names above. The app and cloud labels show the raw appid and cloudid values.
     */
    public void showSessionLabelInfo(JSONObject data) {
        if (data != null) {
            Label sessionLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_SESSION_ID));
            Label cloudLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_CLOUD_NAME));
            Label appLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_APP_NAME));
            Label traceLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_TRACENUM));
            Label tokenLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_TOTAL_TOKEN));
            Label latencyLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_LATENCY));
            Label createOrgLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_CREATEORG));
            Label userLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_USERID));
            Label createTimeLabel = this.getControl(String.format("%s%s",LABEL_SESSION_PRE,LABEL_CREATE_TIME));
            sessionLabel.setText(data.getString("chatsessionid"));
            appLabel.setText(data.getString("appid"));
            cloudLabel.setText(data.getString("cloudid"));
            traceLabel.setText(data.getString("tracenum"));
            tokenLabel.setText(data.getString("totaltoken"));
            latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));
            createOrgLabel.setText(data.getString("createorg_name"));
            userLabel.setText(data.getString("username"));
            createTimeLabel.setText(data.getString("createtime"));
        }
    }

    /**
     * Session-wide fields come from data, while token and latency come from this trace. The trace
     * id and createtime labels are set whenever trace is not null, even if data is null.
     */
    public void showTraceLabelInfo(JSONObject data, JSONObject trace) {
        if (data != null) {
            Label cloudLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_CLOUD_NAME));
            Label appLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_APP_NAME));
            Label tokenLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_TOTAL_TOKEN));
            Label latencyLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_LATENCY));
            Label createOrgLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_CREATEORG));
            Label userLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_USERID));
            appLabel.setText(data.getString("appid"));
            cloudLabel.setText(data.getString("cloudid"));
            tokenLabel.setText(trace.getString("totaltoken"));
            latencyLabel.setText(formatLatency(trace.getBigDecimal("latency")));
            createOrgLabel.setText(data.getString("createorg_name"));
            userLabel.setText(data.getString("username"));
        }
        if (trace != null) {
            Label traceLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_TRACE_ID));
            Label  createTimeLabel = this.getControl(String.format("%s%s",LABEL_TRACE_PRE,LABEL_CREATE_TIME));
            createTimeLabel.setText(trace.getString("createtime"));
            traceLabel.setText(trace.getString("traceid"));
        }
    }

    /**
     * The process node label prefers the node name, then the node id, and shows nothing for id 0:
     * an empty name with id 5 gives 5. Prompt labels are visible only for the four GPT step types,
     * and only the prompt type label gets text.
     */
    public void showStepLabelInfo(JSONObject data) {
        if (data != null) {
            Label stepIdLabel = this.getControl(LABEL_STEPID);
            Label stepTypeLabel = this.getControl(LABEL_STEP_TYPE);
            Label gptProcessLabel = this.getControl(LABEL_GPT_PROCESS);
            Label gptProcessNodeLabel=this.getControl(LABEL_GPT_PROCESS_NODE);
            Label modelNameLabel = this.getControl(LABEL_STEP_MODELNAME);
            Label tokenLabel = this.getControl(String.format("%s%s",LABEL_STEP_PRE,LABEL_TOTAL_TOKEN));
            Label latencyLabel = this.getControl(String.format("%s%s",LABEL_STEP_PRE,LABEL_LATENCY));
            Label createTimeLabel = this.getControl(String.format("%s%s",LABEL_STEP_PRE,LABEL_CREATE_TIME));
            stepIdLabel.setText(data.getString("stepid"));
            stepTypeLabel.setText(String.format("%s(%s)", data.getString("steptype_name"),data.getString("steptype")));
            gptProcessLabel.setText(data.getString("gptprocessname"));
            long gptNodeId = data.getLong("gptprocessnodeid");
            String gptNodeName = data.getString("gptprocessnodename");
            gptProcessNodeLabel.setText(StringUtils.isEmpty(gptNodeName) ? (gptNodeId==0 ? "" : String.valueOf(gptNodeId)) : gptNodeName);
            modelNameLabel.setText(data.getString("modelname"));
            tokenLabel.setText(data.getString("totaltoken"));
            latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));
            createTimeLabel.setText(data.getString("step_createtime"));
            String stepType = data.getString("steptype");
            if (!StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
                    && !StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_TRUST_LAYER.getType())
                    && !StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
                    && !StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
                this.getView().setVisible(Boolean.FALSE, new String[] {LABEL_PROMPT_NAME, LABEL_PROMPT_TYPE});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {LABEL_PROMPT_NAME, LABEL_PROMPT_TYPE});
                Label promptType = this.getControl(LABEL_PROMPT_TYPE);
                String tmpName = data.getString("promptTemplateName");
                promptType.setText(tmpName);
            }
        }
    }

    /**
     * Treats latency as thousandths of a second and rounds half up to three places: 1234 gives
     * 1.234s and 1500 gives 1.500s. Dividing by 1000 always ends in a finite decimal, so divide
     * without a scale cannot throw here. Null or zero gives 0s.
     */
    private String formatLatency(BigDecimal latency) {
        if ((latency != null) && (BigDecimal.ZERO.compareTo(latency) != 0)) {
            return String.format("%s%s", latency.divide(new BigDecimal(1000)).setScale(3, RoundingMode.HALF_UP), "s");
        }
        return String.format("%s%s", 0, "s");
    }

    /**
     * Wraps a payload for the custom control with its container id, the page id and the
     * create-new-data event name. The current time makes each payload differ from the previous one
     * even when the data is equal.
     */
    private void showCustomControl(JSONObject data) {
        HashMap<String, Object> customData = new HashMap<>();
        customData.put("chartType", CUSTOM_CONTROL_TRACE);
        customData.put("containerId", CUSTOM_CONTROL_TRACE);
        customData.put("timestamp", new Date().getTime());
        customData.put("data", data);
        customData.put("eventName", Constant.CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId", this.getView().getPageId());
        CustomControl customControl = this.getControl(CUSTOM_CONTROL_TRACE);
        customControl.setData(customData);
    }

    /**
     * Handles showTraceView from the custom control, such as a trace picked in the session view.
     * The trace node is focused and its detail shown; empty args or an empty traceId are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        if (CUSTOM_CONTROL_TRACE.equals(controlKey) && CUSTOM_EVENT_TRACE_VIEW.equals(eventName)) {
            String args = e.getEventArgs();
            if (!StringUtils.isEmpty(args)) {
                JSONObject info = JSONObject.parseObject(args);
                if (info != null) {
                    String traceId = info.getString("traceId");
                    if (!StringUtils.isEmpty(traceId)) {
                        this.focusNode(traceId);
                        this.showTraceDetail(Long.parseLong(traceId));
                    }
                }
            }
        }
    }

    /**
     * Refresh repeats the load with the origin and id saved in afterCreateNewData. This rebuilds
     * the tree and resets the detail panel to the originally requested node.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(key,"refresh")) {
            String origin = this.getPageCache().get("current_page_origin");
            String pk = this.getPageCache().get("current_id");
            long id = Long.parseLong(pk);
            refreshData(origin,id);
        }
    }
}
