/*
 * Wraps the flow designer's process form, that is, its data model and page cache. The flow lives
 * Base64-encoded in the form's "flow" field. getFlow decodes a fresh copy on each call, strips
 * recommend nodes and applies the form's number. newTransfers, newNodes and deleteNodes each
 * decode the flow, change that copy and write it back through updateFlow. Helper managers for node
 * data, reference parameters, validation info and deleted data share the page cache, the model or
 * this service. save runs the before-save listeners, executes the platform save, and then either
 * reports errors or clears the managers.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.listener.FlowOperationListenerManager;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.ai.gai.plugin.flow.model.DeleteDataManager;
import kd.ai.gai.plugin.flow.model.NodeDataManager;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ModelService extends AbstractService {
    /**
     * Form id passed to the save operation.
     */
    private static final String FORMID_PROCESS = "gai_process";
    /**
     * Model field that holds the Base64-encoded flow.
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    private IDataModel processModel;
    /**
     * Holds the last flow decoded by getFlow. If the field is empty, getFlow returns this earlier
     * value, or null if nothing was decoded yet.
     */
    private Flow flow;

    public IDataModel getProcessModel() {
        return processModel;
    }

    public Flow getFlow() {
        // Each call decodes a new Flow object from the field, so changes to a returned flow
        // persist only if they are written back through updateFlow.
        String sFlow = getProcessModel().getValue(KEY_PROCESS_FLOWSTR).toString();
        if (StringUtils.isNotEmpty(sFlow)) {
            Flow flowWithRecommend = JsonUtil.fromBase64String(sFlow);
            // Recommend nodes are removed before the flow is returned, so a flow read here and
            // written back via updateFlow does not carry them.
            RecommendNodeUtil.removeRecommendNode(flowWithRecommend);
            this.flow = flowWithRecommend;

            // The form's number field takes precedence over any number stored inside the encoded
            // flow.
            Object number = this.processModel.getValue("number");
            if (number != null) {
                this.flow.setNumber(number.toString());
            }
        }
        return flow;
    }

    private IPageCache cache;
    private NodeDataManager nodeDataManager;
    private RefrenceParamManager refrenceParamManager;
    private ValidateInfoManager validateInfoManager;
    private DeleteDataManager deleteDataManager;

    public NodeDataManager getNodeDataManager() {
        return nodeDataManager;
    }

    public RefrenceParamManager getRefrenceParamManager() {
        return refrenceParamManager;
    }

    public ValidateInfoManager getValidateInfoManager() {
        return validateInfoManager;
    }

    public DeleteDataManager getDeleteDataManager() {
        return deleteDataManager;
    }

    public ModelService(IFormView processView) {
        this.cache = processView.getPageCache();
        this.processModel = processView.getModel();
        this.nodeDataManager = new NodeDataManager(cache, processModel);
        // This manager receives the service itself, while the other managers receive only the
        // cache or the model.
        this.refrenceParamManager = new RefrenceParamManager(this);
        this.validateInfoManager = new ValidateInfoManager(this.cache);
        this.deleteDataManager = new DeleteDataManager(this.cache);
    }

    public IPageCache getCache() {
        return cache;
    }

    public void setCurrentNodeInfo(CurrentNodeInfo currentNodeInfo) {
        // Stored as JSON under the "CurrentNodeInfo" cache key. getCurrentNodeInfo returns null
        // when that key is absent or empty, and saveCurrentNodeData can remove it.
        getCache().put("CurrentNodeInfo", JSON.toJSONString(currentNodeInfo));
    }

    public CurrentNodeInfo getCurrentNodeInfo() {
        String jsonCurrentNodeInfo = getCache().get("CurrentNodeInfo");
        if (StringUtils.isEmpty(jsonCurrentNodeInfo)) {
            return null;
        }
        return JsonUtil.fromJson(jsonCurrentNodeInfo, CurrentNodeInfo.class);
    }

    /**
     * 保存当前编辑的节点数据
     */
    public void saveCurrentNodeData(boolean bRemoveCurrentNode) {
        // Values are written back only when a property view exists and its model has loaded data.
        // Sending the property view to the designer view then lets the canvas reflect the edit.
        // Passing true also drops the current-node selection from the cache, while validateFlow
        // passes false so the selection is kept.
        IFormView designerView = getFlowEditingContext().getService(ViewService.class).getDesignerView();
        IFormView nodeConfigView = getFlowEditingContext().getService(ViewService.class).getNodePropertyView();

        //保存参数值
        if (nodeConfigView != null && nodeConfigView.getModel().isDataLoaded()) {
            NodePropertyDesigner nodePropertyDesigner = new NodePropertyDesigner(nodeConfigView);
            nodePropertyDesigner.saveNodeData();

            //通知画布控件
            designerView.sendFormAction(nodeConfigView);
        }

        //从缓存中移除当前节点信息
        if (bRemoveCurrentNode) {
            getCache().remove("CurrentNodeInfo");
        }

    }

    public void updateFlow(Flow flow) {
        // Encodes the whole flow and replaces the field value, so the model always holds one
        // complete snapshot.
        String flowStr = JsonUtil.toBase64String(flow);
        getProcessModel().setValue(KEY_PROCESS_FLOWSTR, flowStr);
    }

    /**
     * 新增连接线，同时更新流程数据
     */
    public void newTransfers(List<Transfer> newTransfers) {
        Flow newFlow = getFlow();
        newFlow.appendNewTransfersInFlowDesignMode(newTransfers);
        // The append runs even for an empty list, but only a non-empty list triggers the write
        // back, so an empty list leaves the stored string untouched.
        if (!newTransfers.isEmpty()) {
            updateFlow(newFlow);
        }
    }

    /**
     * 新增节点，同时更新流程数据
     */
    public void newNodes(List<Node> newNodes) {
        Flow newFlow = getFlow();
        newFlow.appendNewNodesInFlowDesignMode(newNodes);
        if (!newNodes.isEmpty()) {
            updateFlow(newFlow);
        }
    }

    /**
     * When bIsTransfer is true, the ids are treated as transfer ids. The flow is written back in
     * both cases, and validation entries for the same ids are dropped so deleted items no longer
     * report errors.
     */
    public void deleteNodes(List<Integer> nodeIdList, boolean bIsTransfer) {
        Flow flowNew = getFlow();

        if (bIsTransfer) {
            flowNew.deleteTransfersInFlowDesignMode(nodeIdList);
        }
        else {
            flowNew.deleteNodesInFlowDesignMode(nodeIdList);
        }
        updateFlow(flowNew);

        //从ValidateInfoManager中删除
        getValidateInfoManager().remove(nodeIdList);
    }

    public void save() {
        DynamicObject process = getProcessModel().getDataEntity(true);

        // 操作选项
        OperateOption option = OperateOption.create();
        // Marks the save as coming from the designer. The listeners and the save operation receive
        // this same option object.
        option.setVariableValue("flowdesignersave", Boolean.TRUE.toString());

        Flow flowSave = getFlow();

        // Listeners run before the platform save and can act on the decoded flow and the option
        // through this manager.
        FlowOperationManager flowOperationManager = new FlowOperationManager(process, flowSave, option);
        flowOperationManager.setContext(FlowEditingContext.get());
        // 触发IFlowSaveListener的beforeFlowSave
        Set<IFlowSaveListener> listeners = FlowOperationListenerManager.getFlowOperationListener(IFlowSaveListener.class);
        listeners.forEach(listener -> listener.beforeFlowSave(flowOperationManager, option));

        // 进行保存操作
        OperationResult result = SaveServiceHelper.saveOperate("save", FORMID_PROCESS, new DynamicObject[]{process}, option);

        // 判断操作结果
        if (!result.isSuccess()) {
            // Builds the message from the summary followed by every error or validation message,
            // concatenated without separators.
            StringBuilder sbMessage = new StringBuilder();
            sbMessage.append(result.getMessage());
            List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
            if (infoList != null) {
                for (IOperateInfo operateInfo : infoList) {
                    sbMessage.append(operateInfo.getMessage());
                }
            }

            getFlowEditingContext().getService(ViewService.class).getDesignerView().showErrorNotification(sbMessage.toString());
            return;
        }

        // 判断是否有成功保存数据
        List<Object> pkIds = result.getSuccessPkIds();
        // The caches are cleared only when at least one primary key came back. A successful result
        // with no keys shows nothing and keeps the cached edits.
        if (pkIds != null && !pkIds.isEmpty()) {
            // 清空缓存数据
            getNodeDataManager().clear();
            getValidateInfoManager().clear();
            getDeleteDataManager().clear();

            // 重置主模型的数据变更状态
            getProcessModel().setDataChanged(false);

            // 成功提示
            getFlowEditingContext().getService(ViewService.class).getDesignerView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GaiProcessPlugin_6", "ai-gai-plugin", new Object[0]));
        }
    }
}
