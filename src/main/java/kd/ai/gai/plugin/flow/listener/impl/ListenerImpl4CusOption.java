/*
 * Handles flow nodes of type CusOption, which point by action id at records of the gai_operation
 * entity. When a template is applied, each referenced operation is cloned into per-node data so
 * the flow owns a private copy, and invalid records are reported in the template's validate
 * contents. Saving runs in two steps that share state only through OperateOption variables holding
 * JSON. beforeFlowSave records the ids of operations behind deleted nodes and the node data to
 * save. beginFlowSaveTransaction, which must run afterwards, deletes those records, saves the
 * copies and writes the new ids back into the nodes.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.ai.gai.plugin.flow.model.DeleteDataManager;
import kd.ai.gai.plugin.flow.model.NodeDataManager;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 自定义操作监听器
 *
 */
public class ListenerImpl4CusOption implements IFlowTemplateListener, IFlowSaveListener {
    private static final String GAI_OPERATION = "gai_operation";
    /**
     * 要删除的自定义操作ID集合 变量名
     */
    private static final String PRAMSNAME_CUSTOM_OPERTION_LIST_TODELETE = "CustomOperationListToDelete";
    /**
     * 要保存的自定义操作数据 变量名
     */
    private static final String PRAMSNAME_CUSTOM_OPERTION_DATA_TOSAVE = "CustomOperationDataToSave";
    @Override
    public void beforeApplyTemplate(FlowOperationManager flowOperationManager,
                                    FlowTemplate flowTemplate) {
        // The elements are JavaPluginAction because getNodeActions returns the CusOption actions
        // cast to the caller's type.
        List<JavaPluginAction> javaPluginActionList = flowOperationManager.getNodeActions(ProcessNodeType.CusOption);
        // 校验内容
        List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(javaPluginActionList.size());
        javaPluginActionList.forEach(pluginAction -> {
            // 节点引用了已有operation实体且未设置服务名时，复制一份作为节点数据
            if (pluginAction.getActionId() <= 0 || StringUtils.isNotEmpty(pluginAction.getServiceName())) {
                return;
            }
            long actionId = pluginAction.getActionId();
            MainEntityType dt = EntityMetadataCache.getDataEntityType(GAI_OPERATION);
            DynamicObject operationDO = null;
            try {
                // A failed load skips the node without any validation entry; a null result
                // likewise adds nothing.
                operationDO = BusinessDataServiceHelper.loadSingle(actionId, dt);
            }catch (Exception e){
                return;
            }
            if (operationDO != null) {
                // copy一份作为流程里这个节点的数据, 不影响操作设计器里操作数据
                CloneUtils cloneUtils = new CloneUtils(false, true);
                DynamicObject dObjNewOperation = (DynamicObject)cloneUtils.clone(operationDO);
                // The timestamps are cleared and the current user is set as creator and modifier,
                // so the copy is stamped as new data of this user.
                dObjNewOperation.set("createtime", null);
                dObjNewOperation.set("modifytime", null);
                dObjNewOperation.set("creator", RequestContext.get().getCurrUserId());
                dObjNewOperation.set("modifier", RequestContext.get().getCurrUserId());
                // 置换节点数据中的Action ID
                pluginAction.setActionId(0);
                NodeConfigData nodeConfigData = new NodeConfigData();
                nodeConfigData.setNodeId(pluginAction.getId());
                nodeConfigData.setDataByDynamicObject(dObjNewOperation);
                // The data goes into the session from FlowEditingContext.get() rather than the
                // manager's context, which is null for managers built from a process entity.
                FlowEditingContext.get().getService(ModelService.class)
                        .getNodeDataManager().add(nodeConfigData);

                // Validation runs on the original record. The copy is stored even when validation
                // fails; only a non-blank message adds an error entry for the node.
                String validMessage = valid(operationDO);
                if(!StringUtils.isNotBlank(validMessage)) {
                    return;
                }
                Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
                validateContentMap.put("nodeId", String.valueOf(pluginAction.getId()));
                validateContentMap.put("validMessage", validMessage);
                validateContentMap.put("status", "error");
                validateContentMapList.add(validateContentMap);
            }
        });
        // When the template has no list yet, the collected list becomes it; otherwise the entries
        // are appended to the existing list.
        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        if (validateContents == null){
            flowTemplate.setValidateContents(validateContentMapList);
        } else {
            validateContents.addAll(validateContentMapList);
        }
    }

    /**
     * 参数校验
     *
     * @param operationDO 自定义操作数据
     * @return 校验不通过的提示信息，校验通过时为空字符串
     */
    public String valid(DynamicObject operationDO) {
        // Checks run in a fixed order and stop at the first failure: app, service class name,
        // action name, then each input row.
        Object app = operationDO.get("app");
        if (app == null) {
            return ResManager.loadKDString("请选择应用。", "GaiProcessOperationSetPlugin_0", "ai-gai-plugin",
                    new Object[0]);
        }
        String className = operationDO.getString("servicename");
        if (StringUtils.isBlank(className)) {
            return ResManager.loadKDString("请输入操作类名。", "GaiProcessOperationSetPlugin_1", "ai-gai-plugin",
                    new Object[0]);
        }
        String action = operationDO.getString("action");
        if (StringUtils.isBlank(action)) {
            return ResManager.loadKDString("请输入操作名称。", "GaiProcessOperationSetPlugin_4", "ai-gai-plugin",
                    new Object[0]);
        }
        DynamicObjectCollection inputs = operationDO.getDynamicObjectCollection("input");
        // A record with no input collection passes.
        if (inputs == null) {
            return "";
        }
        // i is the 1-based row number shown in the message. Example: if rows 1 and 2 are complete
        // and row 3 has isinput set but a blank input_value, the manual-content message is
        // returned with 3.
        int i = 1;
        for (DynamicObject show : inputs) {
            boolean showInputs = show.getBoolean("isinput");
            String inputType = show.getString("input_type");
            String inputValue = show.getString("input_value");

            // Every row needs a parameter type; a manual value is required only on rows whose
            // isinput flag is set.
            if (StringUtils.isBlank(inputType)) {
                return String.format(
                        ResManager.loadKDString("请按要求填写第%s行“参数类型”", "GaiProcessMessageSetPlugin_0",
                                "ai-gai-plugin", new Object[0]),
                        i);
            }
            if (showInputs) {
                if (StringUtils.isBlank(inputValue)) {
                    return String.format(
                            ResManager.loadKDString("请按要求填写第%s行“手工维护内容”", "GaiProcessMessageSetPlugin_1",
                                    "ai-gai-plugin", new Object[0]),
                            i);
                }
            }
            i++;
        }
        return "";
    }

    @Override
    public void beforeFlowSave(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        // 找到指定节点配置中，要删除的自定义操作的ID集合
        List<Long> toDeleteCustomOperationIDs = getToDeleteCustomOperationIDs(flowOperationManager);
        // OperateOption variables hold strings, so the ids travel as a JSON array string that
        // beginFlowSaveTransaction parses back.
        saveOption.setVariableValue(PRAMSNAME_CUSTOM_OPERTION_LIST_TODELETE, JSON.toJSONString(toDeleteCustomOperationIDs));
        // 获取要保存的自定义操作数据
        NodeDataManager nodeDataManager = flowOperationManager.getContext().getService(ModelService.class).getNodeDataManager();
        List<JavaPluginAction> javaPluginActions = flowOperationManager.getNodeActions(ProcessNodeType.CusOption);
        // Keys are node ids as strings and values are the stored node data. Nodes without data are
        // skipped, so nodes that have no data in the NodeDataManager are not saved.
        Map<String, String> mapToSaveCusOperationData = new HashMap<>(javaPluginActions.size());
        javaPluginActions.forEach(action -> {
            NodeConfigData nodeConfigData = nodeDataManager.get(action.getId());
            if(nodeConfigData == null ||
                    StringUtils.isEmpty(nodeConfigData.getData())) {
                return;
            }
            mapToSaveCusOperationData.put(String.valueOf(action.getId()), nodeConfigData.getData());
        });
        saveOption.setVariableValue(PRAMSNAME_CUSTOM_OPERTION_DATA_TOSAVE, JSON.toJSONString(mapToSaveCusOperationData));
    }

    private List<Long> getToDeleteCustomOperationIDs(FlowOperationManager flowOperationManager) {
        DeleteDataManager deleteDataManager = flowOperationManager.getContext().getService(ModelService.class)
                .getDeleteDataManager();
        List<Node> cusOptionNodeList = deleteDataManager.getNodes(ProcessNodeType.CusOption);
        List<Long> toDeleteCustomOperationPkIds = new ArrayList<>(cusOptionNodeList.size());
        for(Node node : cusOptionNodeList) {
            // The cast holds because the nodes were fetched by CusOption type.
            long actionId = ((JavaPluginAction)node).getActionId();
            // Only positive action ids are collected, so a deleted node whose operation was never
            // saved (id 0) deletes nothing.
            if(actionId > 0){
                toDeleteCustomOperationPkIds.add(actionId);
            }
        }
        return toDeleteCustomOperationPkIds;
    }

    @Override
    public void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        Flow flow = flowOperationManager.getFlow();
        // 删除要删除的自定义操作
        List<Long> listToDeleteCustomOperationPkIds = new ArrayList<>(10);
        // A missing or empty variable, for example when beforeFlowSave did not run, leaves the
        // list empty and skips deletion; the save variable below is handled the same way.
        String sToDelete = saveOption.getVariableValue(PRAMSNAME_CUSTOM_OPERTION_LIST_TODELETE);
        if (StringUtils.isNotEmpty(sToDelete)) {
            listToDeleteCustomOperationPkIds = JSON.parseArray(sToDelete).toJavaList(Long.class);
        }
        if (!listToDeleteCustomOperationPkIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(GAI_OPERATION),
                    listToDeleteCustomOperationPkIds.toArray());
        }
        // 保存自定义操作
        Map<String, String> mapToSaveCusOperationData = new HashMap<>();
        String sToSave = saveOption.getVariableValue(PRAMSNAME_CUSTOM_OPERTION_DATA_TOSAVE);
        if(StringUtils.isNotEmpty(sToSave)) {
            mapToSaveCusOperationData = JSON.parseObject(sToSave,
                    new TypeReference<Map<String, String>>(){});
        }
        for (Map.Entry<String, String> entry : mapToSaveCusOperationData.entrySet()) {
            // Keys were written from node ids. A node that is no longer in the flow is skipped.
            int nodeId = Integer.parseInt(entry.getKey());
            if (!flow.isExistsNode(nodeId)) {
                // 流程里面的节点没有该自定义操作节点，不做操作
                continue;
            }
            // 将自定义操作序列化字符串，转换为DynamicObject
            DynamicObject dObjCusOperation = (DynamicObject) SerializationUtils.deSerializeFromBase64(entry.getValue());
            // Each copy is saved on its own with a fresh OperateOption. A failed save throws
            // KDBizException carrying the result message, which stops processing of the remaining
            // nodes.
            OperationResult result = OperationServiceHelper.executeOperate("save", GAI_OPERATION,
                    new DynamicObject[] { dObjCusOperation },OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getOperationResultMessage(result));
            }
            // 将保存得到的自定义操作ID，设置至节点数据中
            JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
            // The first success pk id is the id of the record just saved. Writing it as the action
            // id makes the node reference that record from now on.
            pluginAction.setActionId(Long.parseLong(result.getSuccessPkIds().get(0).toString()));
        }
    }


}
