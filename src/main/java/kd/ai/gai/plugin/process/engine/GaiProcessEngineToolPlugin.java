/*
 * Drives a form for debugging a stored task flow. The user picks a process record, and the plugin
 * decodes the record's Base64 flow field and shows dumps of it in a code editor and a node tree.
 * From there the user can start or resume a debug run through the side bar service. Run state
 * comes back through a session-cache entry keyed by "debugProcessResult", the user id and the
 * process id. getDebugProperties reads that entry, and showDebugProperties and
 * loadProcessNodesTree turn it into the variable grid, the executing-node label and the green
 * highlight. Until the end node is executing, each tree rebuild schedules a one-second client
 * callback, so the view keeps polling.
 */
package kd.ai.gai.plugin.process.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程引擎调试工具插件
 */
public class GaiProcessEngineToolPlugin extends BaseFormPlugin implements RowClickEventListener, TabSelectListener, TreeNodeClickListener {
    private static final Logger log = LoggerFactory.getLogger(GaiProcessEngineToolPlugin.class);

    private static final String KEY_ADVCONTOOLBARAP = "toolbarap";
    private static final String KEY_TBMAIN = "tbmain";
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String KEY_PROCESS = "process";
    private static final String KEY_FLOW = "flow";
    private static final String KEY_TABAP = "tabap";
    private static final String KEY_TABAP_METADATA = "tabapmetadata";
    private static final String KEY_TAB_METADATA = "tab_metadata";
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_SEND_MSG = "sendmsg";
    private static final String KEY_NEXT_BREAK_POINT = "nextbreakpoint";
    private static final String KEY_RESUME_EXEC = "resumeexec";
    private static final String KEY_REFRESH_VAR = "refreshvar";
    private static final String KEY_VECTOR_NEXT_BREAK_POINT = "vectornextbreakpoint";
    private static final String KEY_VECTOR_RESUME_EXEC = "vectorresumeexec";
    private static final String KEY_VECTOR_REFRESH_VAR = "vectorrefreshvar";
    private static final String KEY_VECTOR_REFRESH = "vectorrefresh";
    private static final String KEY_USER_INPUT = "userinput";
    private static final String KEY_LABEL_DEBUG_NODE = "labeldebugnode";
    private static final String KEY_LABEL_EXEC_NODE = "labelexecnode";
    private static final String KEY_VAR_ENTRYENTITY = "varentryentity";
    private static final String KEY_NODE_NAME = "nodename";
    private static final String KEY_VAR_NAME = "varname";
    private static final String KEY_VAR_VALUE = "varvalue";
    /**
     * Colour given to the tree node whose id equals the executing node id, or to the root when
     * there is no debug info at all.
     */
    private static final String KEY_COLOR_GREEN = "#1ba854";
    /**
     * Prefix stripped from a metadata tab key to get the dump key for loadMetadata; for example
     * "tab_md_dumpjson" becomes "dumpjson".
     */
    private static final String KEY_TAB_MD = "tab_md_";
    private static final String OP_DUMP_DIAGRAM = "dumpdiagram";
    private static final String OP_DUMP_MICRO_PROGRAMS = "dumpmicroprograms";
    private static final String OP_DUMP_JSON = "dumpjson";
    private static final String OP_DUMP_FFLOW   = "dumpfflow";
    private static final String OP_DUMP_FFLOW_BASE64   = "dumpfflowbase64";
    /**
     * Save button and conversion-type field; loadMetadata hides both on every load and shows them
     * only for the editable FFlow dump.
     */
    private static final String KEY_SAVEFFLOW = "savefflow";
    private static final String KEY_OPTYPE = "optype";
    private static final String OP_SELECT_PROCESS = "selectprocess";
    /**
     * Client callback name used for polling; addClientCallBack with this name and 1000 ms leads
     * back to clientCallBack.
     */
    private static final String KEY_AUTO_REFRESH = "auto_refresh";
    /**
     * Start-parameter grid whose paramname and paramvalue rows become flow start parameters in
     * sendMsg.
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * Wires toolbar item clicks, the select-process button, both tab containers and tree node
     * clicks to this plugin's handlers; both tab containers share tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_ADVCONTOOLBARAP, KEY_TBMAIN);
        addClickListeners(OP_SELECT_PROCESS);
        // 1. 获取标签容器控件
        Tab tab = this.getControl(KEY_TABAP);
        tab.addTabSelectListener(this);
        Tab tabMetadata = this.getControl(KEY_TABAP_METADATA);
        tabMetadata.addTabSelectListener(this);
        // 4、获取树控件。注册树控件的节点点击事件
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * When the form is opened with a custom "id" parameter, selects that process, shows its
     * diagram and fills the start-parameter grid from the flow's start variables.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object id = fsp.getCustomParam("id");
        if (id != null) {
            showDebug(id);
            Flow gaiFlow = getGaiFlow();
            if (gaiFlow != null) {
                setLabelText(KEY_LABEL_DEBUG_NODE, gaiFlow.getName());
                Start start = gaiFlow.getStart();
                List<Var> inputVars = start.getStartVars();
                if (CollectionUtils.isNotEmpty(inputVars)) {
                    // 过滤掉系统变量
                    inputVars = inputVars.stream()
                            .filter(inputVar -> !StringUtils.startsWithIgnoreCase(inputVar.getName(), "system."))
                            .collect(Collectors.toList());
                    int count = inputVars.size();
                    if (count > 0) {
                        // Rows are created in one batch and then filled by index, so row i holds
                        // filtered variable i.
                        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, count);
                        for (int i = 0; i < count; i++) {
                            Var inputVar = inputVars.get(i);
                            this.getModel().setValue("paramname", inputVar.getName(), i);
                            this.getModel().setValue("paramdesc", inputVar.getDesc(), i);
                            // A value is prefilled only for variables marked as input; other rows
                            // start empty.
                            this.getModel().setValue("paramvalue", inputVar.isInput() ? inputVar.getValue() : null, i);
                        }
                    }
                }
            }
            setLabelText(KEY_LABEL_EXEC_NODE, " - ");
        }
        
        // Stepping and refresh buttons stay disabled until sendMsg enables them once a run has
        // been started.
        this.getView().setEnable(false, new String[] {KEY_VECTOR_NEXT_BREAK_POINT, KEY_VECTOR_RESUME_EXEC, KEY_VECTOR_REFRESH_VAR, KEY_VECTOR_REFRESH});
        this.getView().setVisible(false, new String[] {KEY_SAVEFFLOW, KEY_OPTYPE});
    }

    /**
     * Sets the process field, then removes this user's cached result for the process so an earlier
     * run's state is not shown, then loads the diagram and tree.
     */
    private void showDebug(Object id) {
        this.getModel().setValue(KEY_PROCESS, id);
        // 清空之前的结果
        String debugResultCacheKey = String.format("%s_%s_%s", "debugProcessResult", RequestContext.get().getCurrUserId(), id);
        SessionCache.get().remove(debugResultCacheKey);
        loadMetadata(OP_DUMP_DIAGRAM);
    }


    /**
     * Returns null after a tip when no process is selected. Otherwise it reloads the record by
     * primary key, decodes the Base64 flow field and replaces the flow's name with the record's
     * name.
     */
    private Flow getGaiFlow() {
        DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
        if (processDo == null) {
            this.getView().showTipNotification("请先选择任务流");
            return null;
        }
        processDo = BusinessDataServiceHelper.loadSingle(processDo.getPkValue(), GaiFormIdEnum.GAI_PROCESS.getId());
        String fflow = processDo.getString(KEY_FLOW);
        Flow gaiFlow = JsonUtil.fromBase64String(fflow);
        String processName = processDo.getString("name");
        gaiFlow.setName(processName);
        return gaiFlow;
    }


    /**
     * Builds the engine flow from the stored definition in an API context, then fills the code
     * editor according to the dump key. An unknown key leaves the editor text unchanged.
     */
    private void loadMetadata(String itemKey) {
        Flow gaiFlow = getGaiFlow();
        if (gaiFlow == null) {
            return;
        }
        kd.ai.gai.flow.flow.core.Flow flow = FlowUtils.buildFlow(Context.create4API(), gaiFlow);
        CodeEdit codeEdit = getControl(KEY_CODEEDITAP);
        // Hiding the save controls on every load means only the FFlow branch below can show them
        // again.
        this.getView().setVisible(false, new String[] {KEY_SAVEFFLOW, KEY_OPTYPE});
        if (OP_DUMP_DIAGRAM.equals(itemKey)) {
            codeEdit.setText(flow.dumpDiagram());
            // Only the diagram view also rebuilds the node tree, which in turn refreshes the
            // variable grid and schedules polling.
            loadProcessNodesTree(gaiFlow);
        } else if (OP_DUMP_MICRO_PROGRAMS.equals(itemKey)) {
            codeEdit.setText(flow.dumpMicroPrograms());
        } else if (OP_DUMP_JSON.equals(itemKey)) {
            // Serializes the built engine flow with fastjson, which is a different object from the
            // stored definition dumped by the FFlow branch.
            codeEdit.setText(JSONObject.toJSONString(flow, SerializerFeature.PrettyFormat));
        } else if (OP_DUMP_FFLOW.equals(itemKey)) {
            // Pretty JSON of the stored definition; this is the text the savefflow operation
            // parses and writes back.
            codeEdit.setText(getPrettyJson(gaiFlow));
            this.getView().setVisible(true, new String[] {KEY_SAVEFFLOW, KEY_OPTYPE});
        } else if (OP_DUMP_FFLOW_BASE64.equals(itemKey)) {
            // Shows the raw Base64 field as stored, read again from the database.
            DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
            processDo = BusinessDataServiceHelper.loadSingle(processDo.getPkValue(), GaiFormIdEnum.GAI_PROCESS.getId());
            String fflow = processDo.getString(KEY_FLOW);
            codeEdit.setText(fflow);
        }
    }

    /**
     * Rebuilds the tree with the root as id "-1", then the start node, then top-level actions with
     * their block-inner actions as children, then the end node. getDebugProperties also clears the
     * variable grid and updates the executing-node label. The node id equal to the executing id
     * turns green, and execNodeId stays -1 when nothing is cached.
     */
    private void loadProcessNodesTree(Flow gaiFlow) {
        Map<String, Object> properties = getDebugProperties();
        DebugInfo debugInfo = JSONObject.parseObject((String) properties.getOrDefault(FlowUtils.getPropertyName(0, "debug_info"), null), DebugInfo.class);
        int execNodeId = -1;
        if (debugInfo != null) {
            execNodeId = debugInfo.getExecNodeId();
        }
        TreeView tv = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        tv.deleteAllNodes();
        String rootNodeId = "-1";
        TreeNode rootNode = new TreeNode(null, rootNodeId, gaiFlow.getName(), true);
        rootNode.setIsOpened(true);
        if (execNodeId == -1) {
            rootNode.setColor(KEY_COLOR_GREEN);
        }
        Start start = gaiFlow.getStart();
        TreeNode startNode = new TreeNode(rootNodeId, String.valueOf(start.getId()), start.getName(), false);
        startNode.setIcon("kdfont kdfont-paixuxiangxia");
        rootNode.addChild(startNode);
        if (execNodeId == start.getId()) {
            startNode.setColor(KEY_COLOR_GREEN);
        }
        // 组装
        List<Action> actionList = gaiFlow.getActions();
        // Actions are split into top-level ones and block-inner ones, and the inner ones are
        // grouped by their block node id in list order.
        List<Action> normalActionList = actionList.stream().filter(action -> !action.isBlockInnerNode()).collect(Collectors.toList());
        // Example: actions 3, 4 (inner of block 3) and 5 give root, start, 3 with child 4, 5, and
        // then end.
        List<Action> blockInnerActionList = actionList.stream().filter(Node::isBlockInnerNode).collect(Collectors.toList());
        Map<Integer, List<Action>> blockInnerNodeIdActionListMap = blockInnerActionList.stream()
                .collect(Collectors.groupingBy(Node::getBlockNodeId, Collectors.mapping(action -> action, Collectors.toList())));

        if (CollectionUtils.isNotEmpty(normalActionList)) {
            for (Action action : normalActionList) {
                String actionNodeId = String.valueOf(action.getId());
                TreeNode actionNode = new TreeNode(rootNodeId, actionNodeId, action.getName(), action.isBlockInnerNode());
                actionNode.setIcon(getIconByType(action.getType()));
                if (execNodeId == action.getId()) {
                    actionNode.setColor(KEY_COLOR_GREEN);
                }
                actionNode.setIsOpened(true);
                rootNode.addChild(actionNode);
                // Inner actions attach only under a top-level action whose id matches their block
                // node id.
                if (blockInnerNodeIdActionListMap.containsKey(action.getId())) {
                    List<Action> innerNodeActionList = blockInnerNodeIdActionListMap.get(action.getId());
                    for (Action innerNodeAction : innerNodeActionList) {
                            String innerNodeActionId = String.valueOf(innerNodeAction.getId());
                            TreeNode innnerNode = new TreeNode(actionNodeId, innerNodeActionId, innerNodeAction.getName(), false);
                            innnerNode.setIcon(getIconByType(innerNodeAction.getType()));
                            if (execNodeId == innerNodeAction.getId()) {
                                innnerNode.setColor(KEY_COLOR_GREEN);
                            }
                            innnerNode.setIsOpened(true);
                            actionNode.addChild(innnerNode);
                    }
                }
            }
        }

        End end = gaiFlow.getEnd();
        TreeNode endNode = new TreeNode( rootNodeId, String.valueOf(end.getId()), end.getName(), false);
        endNode.setIcon("kdfont kdfont-paixuxiangshang");
        rootNode.addChild(endNode);
        // While the end node is not executing, a callback is scheduled, and clientCallBack calls
        // back into this method, which gives the polling loop.
        if (execNodeId == end.getId()) {
            endNode.setColor(KEY_COLOR_GREEN);
        } else {
            // 未执行到结束节点时，1000ms后触发客户端回调刷新执行状态
            this.getView().addClientCallBack(KEY_AUTO_REFRESH, 1000);
        }
        tv.addNode(rootNode);
        // Refills the variable grid for all nodes, since the grid was cleared while the debug
        // properties were read.
        showDebugProperties(null);
    }

    /**
     * Parses the type string as an integer before mapping it, so a non-numeric type throws
     * NumberFormatException. Types without a case get the generic task icon.
     */
    private String getIconByType(String type) {
        ProcessNodeType processNodeType = ProcessNodeType.valueOf(Integer.parseInt(type));
        String icon;
        switch (processNodeType) {
            case Llm:
                icon = "kdfont kdfont-gptcaozuoxianxing";
                break;
            case CusOption:
                icon = "kdfont kdfont-zidingyicaozuoxianxing";
                break;
            case Message:
                icon = "kdfont kdfont-xiaoxixianxing";
                break;
            case AskUser:
                icon = "kdfont kdfont-tishixinxi";
                break;
            case Repo:
                icon = "kdfont kdfont-zhishikuxianxing";
                break;
            case RepoReply:
                icon = "kdfont kdfont-fenxianghuilai";
                break;
            case Loop:
                icon = "kdfont kdfont-congSVNgengxinyuanshuju";
                break;
            case StartLoop:
                icon = "kdfont kdfont-kaishizhihang";
                break;
            case SetVariable:
                icon = "kdfont kdfont-hetongbiangeng";
                break;
            case BreakLoop:
                icon = "kdfont kdfont-shenpizhongzhi";
                break;
            case Code:
                icon = "kdfont kdfont-daima";
                break;
            default:
                icon = "kdfont kdfont-ditiexianrenwujiedian";
                break;
        }
        return icon;
    }
    /**
     * Serializes with JsonUtil, then reparses and reprints with fastjson PrettyFormat, so field
     * names follow JsonUtil and only the layout comes from fastjson.
     */
    private static String getPrettyJson(Object obj) {
        String jsonStr = JsonUtil.toJson(obj);
        return JSONObject.toJSONString(JSON.parse(jsonStr), SerializerFeature.PrettyFormat);
    }

    /**
     * Only the select-process button is handled here; it opens the process picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (OP_SELECT_PROCESS.equals(control.getKey())) {
            showProcessF7();
        }
    }

    /**
     * With no debug info cached, it starts a new run through sendMsg, using the given node as the
     * breakpoint. When the run is suspended, it stores the new target node in debug_info and
     * resumes the flow found by chat session and flow id. Otherwise it only schedules a refresh.
     */
    private void resumeExec(String nextDebugNodeId) {
        Map<String, Object> properties = getDebugProperties();
        DebugInfo debugInfo = JSONObject.parseObject((String) properties.getOrDefault(FlowUtils.getPropertyName(0, "debug_info"), null), DebugInfo.class);
        if (debugInfo == null) {
            sendMsg(nextDebugNodeId);
        } else if (debugInfo.isSuspend()) {
            String chatSessionId = (String) properties.get(FlowUtils.getPropertyName(0, "system.chat_sessionid"));
            // A flow missing from the flow cache skips the resume but still schedules the refresh
            // below.
            Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, debugInfo.getFlowId());
            if (gaiFlow != null) {
                debugInfo.setDebugNodeId(nextDebugNodeId);
                properties.put(FlowUtils.getPropertyName(0, "debug_info"), JSONObject.toJSONString(debugInfo));
                FlowUtils.resumeFromDebug(chatSessionId, gaiFlow.getId(), properties);
            }
        }
        // Scheduled in every case so the tree and grid follow the run after the step.
        this.getView().addClientCallBack(KEY_AUTO_REFRESH, 1000);
    }

    /**
     * Refreshes only when no tree node is focused. When one is, the tree is not rebuilt, so no new
     * callback is added and polling stops.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // 客户端回调事件必须由服务端逻辑触发调用，才会执行clientCallBack方法
        if(KEY_AUTO_REFRESH.equals(e.getName())){
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (focusNodeId == null) {
                refreshExecStatus(focusNodeId);
            }
        }
    }

    /**
     * Fills the grid, then rebuilds the tree. loadProcessNodesTree ends with
     * showDebugProperties(null), so the grid ends up listing every node's variables.
     */
    private void refreshExecStatus(String focusNodeId) {
        showDebugProperties(focusNodeId);
        Flow gaiFlow = getGaiFlow();
        loadProcessNodesTree(gaiFlow);
    }

    /**
     * Has side effects: it clears the variable grid and sets the executing-node label. It needs a
     * selected process, and it returns an empty map when nothing is cached for this user and
     * process.
     */
    private Map<String, Object> getDebugProperties() {
        Map<String, Object> properties = new HashMap<>();
        this.getModel().deleteEntryData(KEY_VAR_ENTRYENTITY);
        DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
        // 获取系统参数
        String debugResultCacheKey = String.format("%s_%s_%s", "debugProcessResult", RequestContext.get().getCurrUserId(), processDo.getPkValue());
        String debugResult = SessionCache.get().get(debugResultCacheKey);
        if (StringUtils.isNotEmpty(debugResult)) {
            properties = JSONObject.parseObject(debugResult);
            // debug_info is stored as a JSON string inside the cached map, so it is parsed a
            // second time into DebugInfo.
            DebugInfo debugInfo = JSONObject.parseObject((String) properties.getOrDefault(getDebugInfoPropertyName(), null), DebugInfo.class);
            Flow gaiFlow = getGaiFlow();
            if (gaiFlow != null) {
                setLabelText(KEY_LABEL_EXEC_NODE, gaiFlow.findNodeById(debugInfo.getExecNodeId()).getName());
            }
        }
        return properties;
    }

    /**
     * Same key that other methods build inline with FlowUtils.getPropertyName(0, "debug_info").
     */
    private static String getDebugInfoPropertyName() {
        return FlowUtils.getPropertyName(0, "debug_info");
    }


    /**
     * Lists cached "VAR_VALUE_" entries in the variable grid, limited to one node when nodeId is
     * set. The root id "-1" counts as no node.
     */
    private void showDebugProperties(String nodeId) {
        DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
        if (StringUtils.equalsIgnoreCase(nodeId, "-1")) {
            nodeId = null;
        }
        processDo = BusinessDataServiceHelper.loadSingle(processDo.getPkValue(), GaiFormIdEnum.GAI_PROCESS.getId());
        String fflow = processDo.getString(KEY_FLOW);
        Flow gaiFlow = JsonUtil.fromBase64String(fflow);
        if (StringUtils.isNotEmpty(nodeId)) {
            setLabelText(KEY_LABEL_DEBUG_NODE, gaiFlow.findNodeById(Integer.parseInt(nodeId)).getName());
        }
        // 获取系统参数
        Map<String, Object> properties = getDebugProperties();
        if (properties != null && !properties.isEmpty()) {
            Set<String> keySet = properties.keySet();
            // Keys sort as strings, so "VAR_VALUE_10.x" comes before "VAR_VALUE_2.x".
            keySet = keySet.stream().filter(s -> s.startsWith("VAR_VALUE_")).sorted().collect(Collectors.toCollection(LinkedHashSet::new));
            if (StringUtils.isNotEmpty(nodeId)) {
                String finalNodeId = nodeId;
                // The trailing dot keeps node 7 from matching node 17: "VAR_VALUE_7.answer" is
                // kept and "VAR_VALUE_17.answer" is dropped.
                keySet = keySet.stream().filter(s -> s.startsWith(String.format("%s%s.", "VAR_VALUE_", finalNodeId))).sorted()
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                setLabelText(KEY_LABEL_DEBUG_NODE, gaiFlow.findNodeById(Integer.parseInt(nodeId)).getName());
            }
            if (keySet.isEmpty()) {
                this.getModel().deleteEntryData(KEY_VAR_ENTRYENTITY);
            } else {
                // The grid was cleared inside getDebugProperties, so the new rows start at index
                // 0.
                this.getModel().batchCreateNewEntryRow(KEY_VAR_ENTRYENTITY, keySet.size());
                int index = 0;
                for (String key : keySet) {
                    Object value = properties.get(key);
                    // Example: key "VAR_VALUE_7.a.b" gives node id 7 and variable name "a.b",
                    // because the name split below keeps everything after the first dot.
                    String nodeIdStr = key.split("\\.")[0].replace("VAR_VALUE_", "");
                    Node node = gaiFlow.findNodeById(Integer.parseInt(nodeIdStr));
                    this.getModel().setValue(KEY_NODE_NAME, node.getName(), index);
                    this.getModel().setValue(KEY_VAR_NAME, key.split("\\.", 2)[1], index);
                    this.getModel().setValue(KEY_VAR_VALUE, value.toString(), index);
                    index++;
                }
            }
        }
    }


    /**
     * Shows the clicked node's variables; the root "-1" maps to null, which shows all nodes.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
        if (nodeId.equalsIgnoreCase("-1")) {
            nodeId = null;
        }
        showDebugProperties(nodeId);
    }

    /**
     * Dispatches toolbar operations and uses the focused tree node as the breakpoint target. The
     * FFlow save operation key is compared case-sensitively.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (KEY_SEND_MSG.equalsIgnoreCase(operateKey)) {
            sendMsg(focusNodeId);
            this.getView().addClientCallBack(KEY_AUTO_REFRESH, 1000);
        } else if (KEY_NEXT_BREAK_POINT.equalsIgnoreCase(operateKey)) {
            // Stepping to the next breakpoint needs a focused node; resumeexec below passes null
            // instead.
            if (StringUtils.isEmpty(focusNodeId)) {
                this.getView().showTipNotification("请先选中要调试的流程节点");
                return;
            }
            resumeExec(focusNodeId);
        } else if (KEY_RESUME_EXEC.equalsIgnoreCase(operateKey)) {
            resumeExec(null);
        } else if (KEY_REFRESH_VAR.equalsIgnoreCase(operateKey)) {
            refreshExecStatus(focusNodeId);
            this.getView().showSuccessNotification("执行状态已更新");
        } else if (KEY_SAVEFFLOW.equals(operateKey)) {
            DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
            CodeEdit codeEdit = (CodeEdit) this.getControl(KEY_CODEEDITAP);
            String text = codeEdit.getText();
            String opType = (String) this.getModel().getValue(KEY_OPTYPE);
            // The conversion is plain text replacement over the whole editor text, so every
            // matching substring changes, including ones inside names or prompts.
            if (StringUtils.equalsIgnoreCase(opType, "loop2parallel")) {
                text = text.replaceAll("LoopAction", "ParallelAction")
                        .replaceAll("\"type\":\"10\"", "\"type\":\"15\"")
                        .replaceAll("\"type\":\"13\"", "\"type\":\"16\"")
                        .replaceAll("循环", "并行");
            } else if (StringUtils.equalsIgnoreCase(opType, "parallel2loop")) {
                text = text.replaceAll("ParallelAction", "LoopAction")
                        .replaceAll("\"type\":\"15\"", "\"type\":\"10\"")
                        .replaceAll("\"type\":\"16\"", "\"type\":\"13\"")
                        .replaceAll("并行", "循环");
            }
            // The record is reloaded before the edited flow is encoded into its flow field, so the
            // saved object carries the current database state for its other fields.
            processDo = BusinessDataServiceHelper.loadSingle(processDo.getPkValue(), GaiFormIdEnum.GAI_PROCESS.getId());
            Flow flow = JsonUtil.fromJson(text, Flow.class);
            processDo.set(KEY_FLOW, JsonUtil.toBase64String(flow));
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] {processDo});
            // Success is reported only when the save returns at least one object.
            if (saveObjs != null && saveObjs.length > 0) {
                this.getView().showSuccessNotification("更新成功");
            }
        }
    }

    /**
     * Starts a debug run in the side bar with the user input, the start parameters and the focused
     * node as the breakpoint. It clears the variable grid first and returns with a tip when the
     * input or the process is missing.
     */
    private void sendMsg(String focusNodeId) {
        this.getModel().deleteEntryData(KEY_VAR_ENTRYENTITY);
        Object userInput = this.getModel().getValue(KEY_USER_INPUT);
        if (userInput == null || StringUtils.isEmpty(userInput.toString())) {
            this.getView().showTipNotification("用户输入不能为空");
            return;
        }
        DynamicObject processDo = (DynamicObject) this.getModel().getValue(KEY_PROCESS);
        if (processDo == null) {
            this.getView().showTipNotification("请先选择任务流");
            return;
        }
        // Stepping buttons are enabled only after both checks pass.
        this.getView().setEnable(true, new String[] {KEY_VECTOR_NEXT_BREAK_POINT, KEY_VECTOR_RESUME_EXEC, KEY_VECTOR_REFRESH_VAR, KEY_VECTOR_REFRESH});
        Flow gaiFlow = getGaiFlow();
        if (gaiFlow != null) {
            // The flow name is shown when no node is focused or when the focus is the root node
            // "-1". Otherwise the focused node's name is shown.
            setLabelText(KEY_LABEL_DEBUG_NODE, StringUtils.isEmpty(focusNodeId) || StringUtils.equalsIgnoreCase(focusNodeId, "-1")
                    ? gaiFlow.getName() : gaiFlow.findNodeById(Integer.parseInt(focusNodeId)).getName());
        }
        processDo = BusinessDataServiceHelper.loadSingle(processDo.getPkValue(), GaiFormIdEnum.GAI_PROCESS.getId());
        String processId = String.valueOf(processDo.getPkValue());
        // The side bar is initialised on the main view's page, falling back to the parent view
        // when there is no main view.
        IFormView iFormView = this.getView().getMainView();
        if (iFormView == null) {
            iFormView = this.getView().getParentView();
        }
        String rootPageId = iFormView.getPageId();
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setSwitchSide(true);
        gaiInitConfig.setLockSide(true);
        gaiInitConfig.setSelectedProcessId(processId);
        gaiInitConfig.setStartProcessId(processId);
        // Debug flags go in first and grid parameters after them, so a grid row with the same name
        // replaces a flag.
        Map<String, String> inParams = new HashMap<>();
        inParams.put("debug_is_debug", "true");
        inParams.put("debug_info", JSONObject.toJSONString(new DebugInfo(focusNodeId)));
        DynamicObjectCollection inputParamDoc = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        if (inputParamDoc != null) {
            for (DynamicObject inputParamDo : inputParamDoc) {
                inParams.put(inputParamDo.getString("paramname"), inputParamDo.getString("paramvalue"));
            }
        }
        gaiInitConfig.setStartParams(inParams);
        gaiInitConfig.setUserInput(userInput.toString());

        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit",
                        new Object[] {rootPageId, JSON.toJSONString(gaiInitConfig)});
    }

    /**
     * 选择流程
     */
    private void showProcessF7() {
        // Opens a modal list lookup of process records at 1200 by 700 pixels. The close callback
        // id is the process form id.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setShowApproved(false);
        lsp.setBillFormId(GaiFormIdEnum.GAI_PROCESS.getId());
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置弹框是否显示标题，单据类型或showTitle为true时有效
        lsp.setShowTitle(false);
        // 宽高：百分比要带上%号。像素，只需填数字
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        lsp.setLookUp(true);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), GaiFormIdEnum.GAI_PROCESS.getId()));
        this.getView().showForm(lsp);
    }

    /**
     * Acts on any returned row collection and uses only the first selected row as the process to
     * debug.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            if (!listSelectedRowCollection.isEmpty()) {
                Object id = listSelectedRowCollection.get(0).getPrimaryKeyValue();
                showDebug(id);
            }
        }
    }

    /**
     * The plain metadata tab shows the diagram. Other tab keys lose the "tab_md_" prefix; for
     * example "tab_md_dumpmicroprograms" selects the micro-program dump.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_METADATA)) {
            loadMetadata(OP_DUMP_DIAGRAM);
        } else {
            loadMetadata(tabKey.replace(KEY_TAB_MD, ""));
        }
    }
}
