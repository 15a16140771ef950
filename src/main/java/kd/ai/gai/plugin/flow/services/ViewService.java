/*
 * Manages the right-hand panel of the assistant flow designer. It opens the configuration form for
 * a node or a branch transfer inside the flexconfig container. It records the opened page as
 * CurrentNodeInfo in ModelService, which is how getNodePropertyView finds that page later.
 * setCurrentEditNode and setCurrentEditFlow first save the open node's data through ModelService,
 * then swap flexconfig and flexbaseinfo and retitle the panel. The form's status comes from the
 * designer's own status (VIEW means locked) and its "ispreset" field. lockFlow pushes the same
 * lock state to the client through FlowActionService.
 */
package kd.ai.gai.plugin.flow.services;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;

public class ViewService extends AbstractService {

    /**
     * Container on the designer that hosts node and branch configuration forms; it is visible only
     * while a single node or transfer is being edited.
     */
    private static final String KEY_FLEX_CONFIG = "flexconfig";
    /**
     * Container for the whole-flow settings; it is toggled against flexconfig so that only one of
     * the two shows at a time.
     */
    private static final String KEY_FLEX_BASEINFO = "flexbaseinfo";
    private static final String KEY_LABEL_CONFIGTITLE = "lblconfigtitle";
    private static final String KEY_SPLITCONTAINERAP = "splitcontainerap";
    private static final String KEY_SPLITPANELAP_RIGHT = "splitpanelap_right";
    private static final String KEY_DESC = "desc";
    private static final String KEY_SERVICE_DESC = "servicedesc";
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    // 编辑助手内流程的面板
    private IFormView designerView;

    // 当前运行请求所在的页面视图
    private IFormView currentRequestView;

    public IFormView getCurrentRequestView() {
        return currentRequestView;
    }

    public ViewService(IFormView processView, IFormView requestView) {
        this.designerView = processView;
        this.currentRequestView = requestView;
    }

    /**
     * 助手内流程编辑的 Designer
     */
    public IFormView getDesignerView() {
        return designerView;
    }

    /**
     * 获取当前正在编辑的节点页面，如果未成功创建，返回null
     */
    public IFormView getNodePropertyView() {
        // CurrentNodeInfo is stored by showTransferConfigView and showNodeConfigView after
        // showForm, so its page id resolves to the form they opened; before any node is opened it
        // is null and so is the result.
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        CurrentNodeInfo currentNodeInfo = modelService.getCurrentNodeInfo();
        IFormView nodePropertyView;
        if (currentNodeInfo != null) {
            nodePropertyView = getDesignerView().getView(currentNodeInfo.getPageId());
        } else {
            nodePropertyView = null;
        }
        return nodePropertyView;
    }

    /**
     * 打开分支配置页面
     */
    public boolean showTransferConfigView(int transferId, boolean isAddNew) {
        // 模型引擎
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // An unknown transfer id opens nothing; setCurrentEditNode sees false and leaves the
        // panels and title as they were.
        if (flow.isExistsTransfer(transferId) == false) {
            return false;
        }

        // 获取连线数据
        Transfer transfer = flow.findTransferById(transferId);
        Node fromNode = flow.findNodeById(transfer.getFromNodeId());
        // 获取由开始节点到分支起点的完整的历史流程
        List<ProcessNode> nodes = flow.allUpProcessNodes(fromNode.getId(), true);

        // Every branch is opened as a Condition; setCurrentEditNode routes Condition values back
        // here, so ids of this type are always transfer ids.
        ProcessNodeType nodeType = ProcessNodeType.Condition;

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        // 打开分支的显示页面
        parameter.setCustomParam("nodeType", nodeType.getValue());
        parameter.setCustomParam("nodeId", transferId);
        // 将前面的流程转换为 json 放入到自定义参数，供后续的页面处理
        parameter.setCustomParam("processNodes", SerializationUtils.toJsonString(nodes));

        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");

        // Locked or preset flows give VIEW, otherwise EDIT; ADDNEW then overrides this for new
        // items of non-preset flows, even when the designer is locked (isLock true, ispreset
        // false, isAddNew true gives ADDNEW).
        OperationStatus status = this.isLock() || ispreset == true ? OperationStatus.VIEW : OperationStatus.EDIT;
        if (isAddNew && ispreset == false) {
            status = OperationStatus.ADDNEW;
        }
        parameter.setStatus(status);

        // 配置实体
        String configEntity = FlowConfigEntityHelper.getConfigTransfer(nodeType);
        parameter.setFormId(configEntity);

        // 在右侧指定容器内打开
        this.getDesignerView().showForm(parameter);

        // The page id exists only once showForm has run; storing it here lets getNodePropertyView
        // reach this form later.
        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(transferId, nodeType.getValue(), parameter.getPageId());
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);

        return true;
    }

    /**
     * 打开对应类型的节点配置页面
     *
     * @param isAddNew 是否是添加节点
     */
    public boolean showNodeConfigView(int nodeId, boolean isAddNew) {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // A missing node id returns false without touching the view or the current node info.
        if (flow.isExistsNode(nodeId) == false) {
            return false;
        }

        Node currentNode = flow.findNodeById(nodeId);

        List<ProcessNode> nodes = new ArrayList<ProcessNode>(10);

        // A node with no incoming transfer, such as the start node or an unconnected node, gets
        // the history that begins at the start node; other nodes get the history above themselves.
        if (currentNode.getTransferInList().isEmpty()) {
            // 没有入线的节点，取从开始节点起的流程
            nodes = flow.allUpProcessNodes(flow.getStart().getId(), true);
        } else
            nodes = flow.allUpProcessNodes(currentNode.getId());

        // 根据节点类型打开对应的页面
        ProcessNodeType nodeType = currentNode.getNodeType();

        // 动态生成配置界面
        FormShowParameter parameter = new FormShowParameter();

        // 根据节点类型确定页面名称
        if (nodeType == null) {
            // A node without a type shows a tip and then aborts with an exception, so no form
            // opens and the previously stored CurrentNodeInfo stays in place.
            this.getDesignerView().showTipNotification(ResManager.loadKDString("请选择流程节点类型。", "GaiProcessPlugin_3", "ai-gai-plugin", new Object[0]));
            throw new KDBizException(ResManager.loadKDString("请选择流程节点类型", "GaiProcessPlugin_4", "ai-gai-plugin", new Object[0]));
        }

        // 在右侧容器内打开
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        // 打开对应节点内容的自定义页面
        parameter.setCustomParam("nodeType", nodeType.getValue());
        parameter.setCustomParam("nodeId", nodeId);
        // 将前面的流程转换为 json 放入到自定义参数，供后续的页面处理
        parameter.setCustomParam("processNodes", SerializationUtils.toJsonString(nodes));
        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");

        // In a preset flow only the types listed below are forced to VIEW; any other type keeps
        // EDIT unless the designer itself is locked.
        OperationStatus status = this.isLock() ? OperationStatus.VIEW : OperationStatus.EDIT;

        // 预置模板中以下类型的节点只允许查看
        if(ispreset){
            switch (nodeType){
                case Start:
                case End:
                case CusOption:
                case Message:
                case AskUser:
                case Loop:
                case SetVariable:
                case BreakLoop:
                case Parallel:
                case Code:
                case Tool:
                case Vision:
                case BILLQUERY:
                case BillOperate:
                case BILLSave:
                    status = OperationStatus.VIEW;
                    break;
                default:
                    break;
            }
        }

        // Adding a node in a preset flow never gives ADDNEW; it keeps the status chosen above.
        if (isAddNew && ispreset == false) {
            status = OperationStatus.ADDNEW;
        }
        parameter.setStatus(status);
        // 配置实体
        String configEntity = FlowConfigEntityHelper.getConfigEntity(nodeType);
        parameter.setFormId(configEntity);

        // 在右侧指定容器内打开
        this.getDesignerView().showForm(parameter);

        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(nodeId, nodeType.getValue(), parameter.getPageId());
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);

        return true;
    }

    /**
     * 切换当前编辑流程
     */
    public void setCurrentEditFlow() {
        // 在切换前，将当前编辑的节点，进行数据保存。
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        // Pending edits on the open node page are written back before its container is hidden, so
        // switching does not drop them.
        modelService.saveCurrentNodeData(true);

        // 编辑整个流程
        IFormView view = this.getDesignerView();

        // Hiding flexconfig and showing flexbaseinfo returns the panel to whole-flow settings.
        view.setVisible(false, KEY_FLEX_CONFIG);
        view.setVisible(true, KEY_FLEX_BASEINFO);

        // 更新提示信息
        Label label = (Label) view.getControl(KEY_LABEL_CONFIGTITLE);
        label.setText(ResManager.loadKDString("任务配置" , "GaiProcessPlugin_16", "ai-gai-plugin", new Object[0]));
    }

    /**
     * 添加 或 设置当前编辑节点
     */
    public void setCurrentEditNode(int nodeID, int nodeType, boolean isAddNew) {
        // 在切换前，将当前编辑的节点，进行数据保存。
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        modelService.saveCurrentNodeData(true);


        boolean bShowNodeViewResult;
        // Condition ids are transfer ids, so they go to the branch form; every other type id is
        // treated as a node id.
        if(nodeType == ProcessNodeType.Condition.getValue()){
            bShowNodeViewResult = this.showTransferConfigView(nodeID, isAddNew);
        }else {
            // 打开节点对应的配置页面
            bShowNodeViewResult = this.showNodeConfigView(nodeID, isAddNew);
        }

        // The save above has already happened even when nothing could be opened; only the panel
        // switch is skipped.
        if (bShowNodeViewResult == false) {
            return;
        }
        // 展开右侧面板
        SplitContainer splitContainer = getDesignerView().getControl(KEY_SPLITCONTAINERAP);
        // The right split panel may be collapsed, so it is expanded before the config container is
        // shown.
        splitContainer.setCollapse(KEY_SPLITPANELAP_RIGHT, false);

        // 打开节点配置界面
        getDesignerView().setVisible(false, KEY_FLEX_BASEINFO);
        getDesignerView().setVisible(true, KEY_FLEX_CONFIG);

        Label label = getDesignerView().getControl(KEY_LABEL_CONFIGTITLE);
        // The integer type is mapped back through ProcessNodeType.valueOf to put its display name
        // into the title.
        label.setText(ResManager.loadKDString("详情配置 - %s", "GaiProcessPlugin_17", "ai-gai-plugin", new Object[]{ProcessNodeType.valueOf(nodeType).getName()}));
    }

    /**
     * The designer counts as locked when it was itself opened with VIEW status.
     */
    public boolean isLock() {
        // 是否是锁定状态
        return getDesignerView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW);
    }

    public void lockFlow() {
        boolean bLock = this.isLock();
        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");

        // 设置选中状态
        CustomControlAction action = new CustomControlAction("lockFlow");
        // 如果是预置的模板 则为锁定
        action.setValue(bLock || ispreset);
        getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
    }
}
