/*
 * Drives a dialog for choosing a parameter to reference. A card entry lists the source nodes, and
 * a tree view shows the parameters of the selected node. The reference parameters available to the
 * edited node are grouped by node once, then cached in the page cache as JSON. That cache feeds
 * both the card rows (afterCreateNewData) and the tree rebuilt on each row click
 * (refreshParamList). treeNodeClick records the clicked tree node in the page cache, and the OK
 * button turns that id into a ParamDefinition, returns it to the parent view and closes the
 * dialog. The flow editing context is read from a thread local, created from the grandparent view
 * when absent, and released in destory.
 */
package kd.ai.gai.plugin.flow.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.config.helper.ParamDefinitionTreeHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 多层级选择引用参数插件
 */
public class FlowTreeViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ItemClickListener,
    RowClickEventListener {
    // 节点实体标识
    public static final String NODE_ENTRYENTITY = "entryentity";
    // 树形下拉列表标识
    private static String SHOW_FROM_TREEVIEW = "select_param_treeview";
    /**
     * Page-cache key for the grouped reference parameters; the cache reads and writes below use
     * the same text.
     */
    private static final String GROUPED_REFERENCE_PARAMS_CACHE_KEY = "GROUPED_REFERENCE_PARAMS";

    @Override
    public void registerListener(EventObject e) {
        // OK and cancel buttons go to click, tree node clicks go to treeNodeClick, and card row
        // clicks go to entryRowClick.
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok", "btncancel"});
        ((TreeView)this.getControl(SHOW_FROM_TREEVIEW)).addTreeNodeClickListener(this);
        ((CardEntry)this.getControl(NODE_ENTRYENTITY)).addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each node id group becomes one card row, in the map's order. For example, groups {8:[a],
        // 3:[b,c]} give row 0 for node 8 and row 1 for node 3.
        Map<Integer, List<RefrenceParam>> groupedParams = this.getGroupedReferenceParamsFromCache();
        if (MapUtils.isNotEmpty(groupedParams)) {
            this.getModel().batchCreateNewEntryRow(NODE_ENTRYENTITY, groupedParams.size());
            int i = 0;
            for (Map.Entry<Integer, List<RefrenceParam>> entry : groupedParams.entrySet()) {
                // A group built by groupingBy is never empty, and its members share one node id,
                // so the first member supplies both the key and the name.
                RefrenceParam refrenceParam = entry.getValue().get(0);
                this.getModel().setValue("node_key", refrenceParam.getNodeId(), i);
                // The post-increment moves to the next row only after both fields of the current
                // row are set.
                this.getModel().setValue("node_name", refrenceParam.getNodeName(), i++);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(NODE_ENTRYENTITY);
        int size = entryData.size();
        // Row 0 is selected when there is no existing reference path or no row matches its node.
        int selectRowed = 0;
        if (size > 0) {
            Optional<NodeParamPath> nodeParamPath = this.getNodeParamPathFromCustomParam();
            if (nodeParamPath.isPresent()) {
                // 引用参数的节点ID
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(NODE_ENTRYENTITY);
                int entryEntitiesSize = entryEntities.size();
                for (int i = 0; i < entryEntitiesSize; i++) {
                    DynamicObject entryEntity = (DynamicObject)entryEntities.get(i);
                    Object nodeKey = entryEntity.get("node_key");
                    // The match uses equals, so the path's node id and the stored node_key must be
                    // equal objects, not just the same digits.
                    if (nodeParamPath.get().getNodeId().equals(nodeKey)) {
                        selectRowed = i;
                        break;
                    }
                }
            }
            ((CardEntry)this.getControl(NODE_ENTRYENTITY)).selectRows(selectRowed);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the node card entry rebuild the parameter tree.
        if (evt.getSource() instanceof CardEntry
            && NODE_ENTRYENTITY.equals(((CardEntry)evt.getSource()).getKey())) {
            int row = evt.getRow();
            // 参数列表刷新
            this.refreshParamList(row);
        }
    }

    /**
     * Rebuilds the tree for the node in the given row from that node's cached reference
     * parameters. Each parameter's definition is resolved against the flow first, then against the
     * parameters being edited.
     */
    private void refreshParamList(int row) {
        // A negative row means no row was clicked, so the tree is left unchanged.
        if (row < 0) {
            return;
        }
        Object nodeIdObj = this.getModel().getValue("node_key", row);
        if (nodeIdObj == null) {
            return;
        }
        // node_key must hold decimal digits, because it is parsed as an int to match the Integer
        // keys of the grouped map.
        int currentNodeId = Integer.parseInt(nodeIdObj.toString());
        Map<Integer, List<RefrenceParam>> groupedParams = this.getGroupedReferenceParamsFromCache();
        List<RefrenceParam> sameNodeParams = groupedParams.get(currentNodeId);
        if (CollectionUtils.isEmpty(sameNodeParams)) {
            return;
        }
        Flow flow = this.getFlowEditingContextFromThreadLocal().getService(ModelService.class).getFlow();
        List<ParamDefinition> paramDefinitions = new ArrayList<>();
        for (RefrenceParam refrenceParam : sameNodeParams) {
            // When the edited id belongs to a transfer, the lookup uses the transfer's target
            // action instead. For example, a transfer with id 12 that leads to node 7 is resolved
            // against action 7.
            int nodeIdFromCustomParam = this.getNodeIdFromCustomParam();
            // 判断节点ID是否存在于连线当中
            if (flow.isExistsTransfer(nodeIdFromCustomParam)) {
                Transfer transferById = flow.findTransferById(nodeIdFromCustomParam);
                nodeIdFromCustomParam = transferById.getToNodeId();
            }
            // 解析父参数定义
            Optional<ParamDefinition> paramDefinition = FlowConfigParamHelper.findParentParamDefinition(flow,
                flow.findActionById(nodeIdFromCustomParam), String.valueOf(currentNodeId),
                refrenceParam.getParamName());
            // The definition may exist only among the unsaved parameters of the node being edited.
            if (!paramDefinition.isPresent()) {
                paramDefinition = this.findParamFromEditingParams(currentNodeId, refrenceParam.getParamName());
            }
            paramDefinition.ifPresent(paramDefinitions::add);
        }
        // If no definition resolves, the tree keeps whatever it showed before.
        if (!paramDefinitions.isEmpty()) {
            RefrenceDataConfig refrenceDataConfig = this.getReferenceDataConfigFromCustomParam();
            Optional<NodeParamPath> nodeParamPath = this.getNodeParamPathFromCustomParam();
            // The tree is built under this node id, using the existing reference path or null, and
            // the config's only-top-node flag.
            ParamDefinitionTreeHelper.generateParamTreeList(this.getView(), SHOW_FROM_TREEVIEW,
                nodeIdObj.toString(), paramDefinitions, nodeParamPath.orElse(null),
                refrenceDataConfig.isOnlySelectTopNode());
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            if ("btnok".equals(key)) {
                // treeNodeId is null when no tree node was clicked; the dialog then returns null
                // to the parent.
                String treeNodeId = (String)this.getPageCache().get("treeNodeId");
                ParamDefinition newParamDefinition = null;
                if (treeNodeId != null) {
                    // The root node is not a parameter, so a message is shown and the dialog stays
                    // open.
                    if (treeNodeId.equals("root")) {
                        this.getView().showConfirm(ResManager.loadKDString("请选择一个具体的参数", "FlowTreeViewPlugin_0",
                            "ai-gai-plugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }

                    NodeParamPath paramPath = ParamDefinitionTreeHelper.getNodeParamPath(this.getView(), treeNodeId);
                    Flow flow = this.getFlowEditingContextFromThreadLocal().getService(ModelService.class).getFlow();
                    // The current card row must carry a node key; if it does not, the click
                    // returns without closing.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(NODE_ENTRYENTITY);
                    Object nodeIdObj = this.getModel().getValue("node_key", rowIndex);
                    if (nodeIdObj == null) {
                        return;
                    }
                    // Same transfer-to-target redirection as in refreshParamList.
                    int nodeIdFromCustomParam = this.getNodeIdFromCustomParam();
                    // 判断节点ID是否存在于连线当中
                    if (flow.isExistsTransfer(nodeIdFromCustomParam)) {
                        Transfer transferById = flow.findTransferById(nodeIdFromCustomParam);
                        nodeIdFromCustomParam = transferById.getToNodeId();
                    }
                    // 解析父参数定义
                    Optional<ParamDefinition> paramDefinition = FlowConfigParamHelper.findParentParamDefinition(flow,
                        flow.findActionById(nodeIdFromCustomParam), paramPath.getNodeId(),
                        paramPath.getOutputParamName());
                    if (!paramDefinition.isPresent()) {
                        // The path's node id is a string and is parsed here, so it must be
                        // numeric.
                        paramDefinition = this.findParamFromEditingParams(Integer.parseInt(paramPath.getNodeId()),
                            paramPath.getOutputParamName());
                    }
                    if (paramDefinition.isPresent()) {
                        // 解析父参数定义和真实参数的引用关系
                        newParamDefinition = ParamReferenceHelper.resolveReference("param", paramDefinition.get(),
                            paramPath);
                    }
                }
                // The result is null when nothing was selected or no definition was found; the
                // dialog closes in both cases.
                this.getView().returnDataToParent(newParamDefinition);
                this.getView().close();
            } else if ("btncancel".equals(key)) {
                this.getView().close();
            }
        }
    }

    /**
     * Searches the parameters being edited, but only when nodeId is the edited node from the
     * config. It returns the first one whose name equals paramName, and getName must not return
     * null.
     */
    private Optional<ParamDefinition> findParamFromEditingParams(int nodeId, String paramName) {
        RefrenceDataConfig config = this.getReferenceDataConfigFromCustomParam();
        List<ParamDefinition> edittingParamList = config.getEditingParamList();
        if (nodeId == config.getNodeId() && edittingParamList != null && !edittingParamList.isEmpty()) {
            // 尝试获取当前正在编辑的参数
            for (ParamDefinition param : edittingParamList) {
                if (param.getName().equals(paramName)) {
                    return Optional.of(param);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Initializes the context from the grandparent view and this view when the thread has none;
     * destory releases it.
     */
    private FlowEditingContext getFlowEditingContextFromThreadLocal() {
        FlowEditingContext context = FlowEditingContext.get();
        if (context == null) {
            FlowEditingContext.initContext(this.getView().getParentView().getParentView(), this.getView());
        }
        return FlowEditingContext.get();
    }

    /**
     * On the first call, loads the parameters the node can reference and groups them by node id in
     * first-seen order. It then reverses the group order and caches the result as JSON. For
     * example, parameter node ids [3,3,5,8] give groups 3,5,8, stored as 8,5,3. Later calls, such
     * as on row clicks, parse the cached JSON instead of recomputing.
     */
    private Map<Integer, List<RefrenceParam>> getGroupedReferenceParamsFromCache() {
        String groupedReferenceParamsJson = (String)this.getPageCache().get("GROUPED_REFERENCE_PARAMS");
        if (StringUtils.isBlank(groupedReferenceParamsJson)) {
            FlowEditingContext flowEditingContext = this.getFlowEditingContextFromThreadLocal();
            ModelService modelService = (ModelService)flowEditingContext.getService(ModelService.class);
            RefrenceDataConfig refrenceDataConfig = this.getReferenceDataConfigFromCustomParam();
            int nodeId = this.getNodeIdFromCustomParam();
            List<RefrenceParam> referenceParams = new ArrayList<>(8);
            referenceParams.addAll(modelService.getRefrenceParamManager().getCanRefrenceParamList(nodeId,
                refrenceDataConfig));
            Map<Integer, List<RefrenceParam>> groupedParams = referenceParams.stream().collect(
                Collectors.groupingBy(RefrenceParam::getNodeId, LinkedHashMap::new,
                    Collectors.toCollection(ArrayList::new)));
            List<Map.Entry<Integer, List<RefrenceParam>>> entryList = new ArrayList<>(groupedParams.entrySet());
            Collections.reverse(entryList);
            Map<Integer, List<RefrenceParam>> reversedGroupedParams = new LinkedHashMap<>();
            entryList.forEach(entry -> {
                List list = reversedGroupedParams.put(entry.getKey(), entry.getValue());
            });
            this.getPageCache().put("GROUPED_REFERENCE_PARAMS", JSON.toJSONString(reversedGroupedParams));
            return reversedGroupedParams;
        } else {
            // The TypeReference makes the map keys Integer again, so get(currentNodeId) can match
            // them.
            return (Map<Integer, List<RefrenceParam>>)JSON.parseObject(groupedReferenceParamsJson,
                new TypeReference<Map<Integer, List<RefrenceParam>>>() {
                }, new Feature[0]);
        }
    }

    // 获取节点ID
    private int getNodeIdFromCustomParam() {
        // The opener must pass "nodeId" with a numeric value.
        Object nodeId = this.getView().getFormShowParameter().getCustomParam("nodeId");
        return Integer.parseInt(nodeId.toString());
    }

    private Optional<NodeParamPath> getNodeParamPathFromCustomParam() {
        Object referenceParamFullPath = this.getView().getFormShowParameter()
            .getCustomParam("referenceParamFullPath");
        // An absent or blank path means no previously chosen reference.
        if (referenceParamFullPath != null && !StringUtils.isBlank(referenceParamFullPath.toString())) {
            return Optional.of(ParamPathHelper.parseFullPath(referenceParamFullPath.toString()));
        } else {
            return Optional.empty();
        }
    }

    // 获取上下文信息
    private RefrenceDataConfig getReferenceDataConfigFromCustomParam() {
        // The config is passed under the class's simple name and parsed from its string form.
        Object referenceDataConfig = this.getView().getFormShowParameter()
            .getCustomParam(RefrenceDataConfig.class.getSimpleName());
        return RefrenceDataConfig.parse(referenceDataConfig.toString());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeNodeId = (String)evt.getNodeId();
        // Only the most recent click is kept; the OK button reads it from here.
        this.getPageCache().put("treeNodeId", treeNodeId);
    }

    @Override
    public void destory() {
        // Releases the thread-local flow editing context when the dialog is destroyed.
        super.destory();
        FlowEditingContext.release();
    }
}
