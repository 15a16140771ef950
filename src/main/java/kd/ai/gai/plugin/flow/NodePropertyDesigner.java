/*
 * Backs one node's property page in the flow designer. It reads the node id and type from the
 * page's show parameters and finds the page's AbstractGaiProcessSetPlugin. It reaches the shared
 * model, validation and action services through a FlowEditingContext, built on first use from the
 * parent designer view. Loading uses a cached serialized entity when one exists. Otherwise
 * initData fills name and description from the flow and lets the plugin fill the rest.
 * saveNodeData validates through the plugin. It caches the page data when validation does not pass
 * or an error occurs, and otherwise writes changed data into the flow. It then reports the results
 * on the nodes. The class also sends rename and icon actions to the designer.
 */
package kd.ai.gai.plugin.flow;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.NodeDataManager;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 步骤属性页代理类
 *
 */
public class NodePropertyDesigner {

	protected final static Log logger = LogFactory.getLog(NodePropertyDesigner.class);

	/**
	 * Field keys on the page's data entity. The relation key is read only for condition pages.
	 */
	private final static String KEY_NAME = "name";
	private final static String KEY_DESC = "desc";
	private final static String KEY_RELATION = "relation";

	private AbstractGaiProcessSetPlugin designerPlugin;
	private FlowEditingContext flowEditingContext;
	private NodeDataManager nodeDataManager;
	private ValidateService validateService;

	/**
	 * Set only by loadEntityFromCache. When it is true, initData does nothing, so cached edits are
	 * not replaced with values from the flow.
	 */
	private boolean isDataLoadedFromCache;
	private IFormView nodePropertyView;
	/**
	 * On a condition page this id names a transfer, not a node.
	 */
	private int nodeId;
	private ProcessNodeType nodeType;

	public NodePropertyDesigner(IFormView view) {
		initialize(view);
	}

	final void initialize(IFormView view) {
		this.nodePropertyView = view;
		this.designerPlugin = getNodeDesignerPlugin(nodePropertyView);
		// Both custom parameters are cast to int, so each must be present as an integer; a missing
		// one fails when it is unboxed.
		this.nodeId = (int) getView().getFormShowParameter().getCustomParam("nodeId");
		int type = (int) getView().getFormShowParameter().getCustomParam("nodeType");
		this.nodeType = ProcessNodeType.valueOf(type);
	}

	/**
	 * Returns the first plugin in proxy order that extends AbstractGaiProcessSetPlugin, or null if
	 * there is none. initData and saveNodeData call into it, so the page must carry one.
	 */
	private AbstractGaiProcessSetPlugin getNodeDesignerPlugin(IFormView view) {
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = pluginProxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractGaiProcessSetPlugin) {
				return (AbstractGaiProcessSetPlugin) plugin;
			}
		}
		return null;
	}

	public IFormView getView() {
		return this.nodePropertyView;
	}

	public IDataModel getModel() {
		return nodePropertyView.getModel();
	}

	/**
	 * The context is built from the parent view and this page, so the property page shares the
	 * designer's flow model.
	 */
	public FlowEditingContext getFlowEditingContext() {
		if (flowEditingContext == null) {
			FlowEditingContext.initContext(getView().getParentView(), getView());
			flowEditingContext = FlowEditingContext.get();
		}
		return flowEditingContext;
	}

	/**
	 * The manager is kept after the first lookup, while the reference-parameter and
	 * validation-info managers are looked up on each call.
	 */
	public NodeDataManager getNodeDataManager() {
		if (nodeDataManager == null) {
			nodeDataManager = this.getFlowEditingContext().getService(ModelService.class).getNodeDataManager();
		}
		return nodeDataManager;
	}

	public RefrenceParamManager getRefrenceParamManager() {
		return this.getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
	}

	public ValidateInfoManager getValidateInfoManager() {
		return this.getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
	}

	public ValidateService getValidateService() {
		if (validateService == null) {
			validateService = getFlowEditingContext().getService(ValidateService.class);
		}
		return validateService;
	}

	public Flow getFlow() {
		return this.getFlowEditingContext().getService(ModelService.class).getFlow();
	}

	public int getNodeId() {
		return nodeId;
	}

	public ProcessNodeType getNodeType() {
		return nodeType;
	}

	public boolean isDataLoadedFromCache() {
		return isDataLoadedFromCache;
	}

	public boolean isAddNew() {
		return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	/**
	 * Returns null when nothing is cached for this id or the serialized entity is empty. The flag
	 * is updated in every case, so this must run before initData.
	 */
	public DynamicObject loadEntityFromCache() {
		NodeConfigData data = getNodeDataManager().get(this.getNodeId());
		DynamicObject nodeEntity = null;
		if (data != null && StringUtils.isNotEmpty(data.getDataEntity())) {
			nodeEntity = data.deSerializeDataEntity();
		}
		isDataLoadedFromCache = (nodeEntity != null);
		return nodeEntity;
	}

	public void initData() {
		if (isDataLoadedFromCache) {
			return;
		}
		// 初始化节点名称
		Flow flow = getFlow();
		int nodeId = this.getNodeId();
		String nodeName = "";
		String desc = "";
		// A condition page reads from the transfer with this id. If that transfer no longer
		// exists, the fields stay unset and the plugin's initData is skipped as well.
		if (this.getNodeType() == ProcessNodeType.Condition) {
			if (!flow.isExistsTransfer(nodeId)) {
				return;
			}
			Transfer transfer = flow.findTransferById(nodeId);
			// The localized default name is used only when the transfer has no condition. In that
			// case the description stays empty.
			nodeName = ResManager.loadKDString("条件", "GaiProcessPlugin_5", "ai-gai-plugin", new Object[0]);
			if (transfer.getCondition() != null) {
				nodeName = transfer.getCondition().getName();
				desc = transfer.getCondition().getDesc();
			}
		} else {
			if (!flow.isExistsNode(nodeId)) {
				return;
			}
			Node node = flow.findNodeById(nodeId);
			nodeName = node.getName();
			desc = node.getDesc();
		}
		this.getModel().setValue(KEY_NAME, nodeName);
		this.getModel().setValue(KEY_DESC, desc);
		// 调用各步骤属性界面代码，初始化界面数据
		designerPlugin.initData();
	}

	/**
	 * 保存节点数据
	 */
	public void saveNodeData() {
		// Steps: validate and record the result. On failure, cache the page. On a pass with
		// changes, drop the cached copy, write into the flow and check parameter references.
		// Finally show all results on the nodes.
		try {
			// 校验节点参数配置，生成校验结果
			NodeValidateInfo validateInfo = designerPlugin.nodeValidate(this.getNodeType(), this.getNodeId());
			getValidateInfoManager().addNodeValidateInfo(validateInfo);
			// Any status other than PASS counts as a failure.
			if (!validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
				cacheNodeData();// 校验未通过，缓存节点数据
			} else {
				if (!this.getModel().getDataChanged()) {
					// A pass with no changes returns here, so the recorded result is not sent to
					// the nodes on this call.
					return;
				}
				// The cached copy is removed so that the next open loads from the updated flow
				// instead of from old cached data.
				getNodeDataManager().remove(this.getNodeId());
				saveFlowData();
				// 对参数引用数据做校验
				getValidateService().validateNodeRefrenceParams(this.getNodeId(), this.getNodeType(), true);
			}
			getValidateService().sendNodeValidateInfos();// 校验结果展示到各个节点
		} catch (Exception ex) {
			// Any exception is recorded as an ERROR status with its message. The page is cached so
			// the user's edits are kept.
			logger.error(ex);
			NodeValidateInfo validateInfo = new NodeValidateInfo();
			validateInfo.setNodeId(this.getNodeId());
			validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
			validateInfo.setValidMessage(ex.getMessage());
			getValidateInfoManager().addNodeValidateInfo(validateInfo);
			getValidateService().sendNodeValidateInfos();
			cacheNodeData();
		}
	}

	/**
	 * Stores the page id and the Base64 entity. The plugin can add its own data before the entry
	 * goes into the node data manager.
	 */
	private void cacheNodeData() {
		NodeConfigData nodeConfigData = new NodeConfigData();// 序列化dataentity
		nodeConfigData.setNodeId(this.getNodeId());
		nodeConfigData.setConfigViewPageId(this.getView().getPageId());// 保存画面id
		nodeConfigData.setDataEntityToBase64(this.getModel().getDataEntity(true));
		designerPlugin.cacheData(nodeConfigData);
		getNodeDataManager().add(nodeConfigData);
	}

	/**
	 * Order matters. The plugin writes its fields, then name and description are set, then the
	 * flow is saved. Clearing the dirty flag last means a later save with no edits returns early.
	 */
	private void saveFlowData() {
		Flow flow = this.getFlow();
		designerPlugin.saveDataToFlow(flow);
		this.updateNodeName(flow);
		this.getFlowEditingContext().getService(ModelService.class).updateFlow(flow);
		this.getModel().setDataChanged(false);
	}

	/**
	 * For conditions, the relation text goes through RelationType.valueOf. Text that is not a
	 * constant name throws, and saveNodeData catches that and reports it as ERROR. When a transfer
	 * has no condition, its name is not saved.
	 */
	private void updateNodeName(Flow flow) {
		if (this.getNodeType() == ProcessNodeType.Condition) {
			Transfer transfer = flow.findTransferById(this.getNodeId());
			Condition condition = transfer.getCondition();
			if (condition != null) {
				condition.setName(this.getModel().getDataEntity().getString(KEY_NAME));
				condition.setDesc(this.getModel().getDataEntity().getString(KEY_DESC));
				condition.setRelation(
						Condition.RelationType.valueOf(this.getModel().getDataEntity().getString(KEY_RELATION)));
			}
		} else {
			Node node = flow.findNodeById(this.getNodeId());
			if (node != null) {
				node.setName(this.getModel().getDataEntity().getString(KEY_NAME));
				node.setDesc(this.getModel().getDataEntity().getString(KEY_DESC));
			}
		}
	}

	/**
	 * 发送修改名称动作
	 */
	public void sendModifyNameAction(String nodeName) {
		// The action's value is a JSON object holding nodeId and nodeName, sent through
		// FlowActionService.
		CustomControlAction action = new CustomControlAction("modifyName");
		JSONObject jsonValue = new JSONObject();
		jsonValue.put("nodeId", this.getNodeId());
		jsonValue.put("nodeName", nodeName);
		action.setValue(jsonValue);
		this.getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
	}

	public void sendModifyIconAction(String iconPath) {
		// Has the same form as the rename action, carrying nodeId and iconPath.
		CustomControlAction action = new CustomControlAction("modifyIcon");
		JSONObject jsonValue = new JSONObject();
		jsonValue.put("nodeId", this.getNodeId());
		jsonValue.put("iconPath", iconPath);
		action.setValue(jsonValue);
		this.getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
	}

	/**
	 * Releases the shared context through the static FlowEditingContext.release, the same way
	 * FlowDesigner.release does.
	 */
	public void release() {
		FlowEditingContext.release();
	}

}
