/*
 * Adds toolbar actions that upgrade a stored task flow from its legacy parameter mode to VARIABLE
 * mode, and that restore the pre-upgrade copy. afterBindData decides which button shows from the
 * flow's param mode and whether a backup exists. beforeItemClick blocks either action when flow
 * validation fails. itemClick asks for confirmation, and confirmCallBack does the work on Yes.
 * Both paths reload the saved gai_process record, rewrite its base64 "flow" column, push the new
 * Flow into the ModelService and resend an "init" action so the designer redraws.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowDesigner;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.event.InitEventHandler;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiProcessUpdatePlugin extends AbstractFormPlugin {

    /**
     * Resource app id passed to ResManager for the localized prompts.
     */
    private static final String SYSTEM = "ai-gai-plugin";

    private static final String BTN_UPDATE = "update";
    private static final String BTN_ROLLBACK = "rollback";

    // 升级确认回调Id
    private static final String CONFIRM_UPDATE = "confirmUpdate";
    // 回滚确认回调Id
    private static final String CONFIRM_ROLLBACK = "confirmRollback";
    /**
     * Created lazily on first use and bound to this plugin's view.
     */
    private FlowDesigner flowDesigner;

    private FlowDesigner getFlowDesigner() {
        if (flowDesigner == null) {
            flowDesigner = new FlowDesigner(this.getView());
        }
        return flowDesigner;
    }

    // 注册监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the "tbmain" toolbar routes the update and rollback clicks to
        // beforeItemClick and itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        Flow flow = getModelService().getFlow();
        Long flowId = getFlowId().orElse(0L);
        // The backup record shares the process's primary key, as set in backupFlow.
        DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(flowId, "gai_process_backup");
        // 新模式的任务流不展示升级按钮, 有备份数据时展示回退按钮
        if(ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
            getView().setVisible(false, BTN_UPDATE);
            getView().setVisible(backupData != null, BTN_ROLLBACK);
        } else {
            getView().setVisible(true, BTN_UPDATE);
            getView().setVisible(false, BTN_ROLLBACK);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 如果是更新或者回滚, 则进行流程校验
        if (BTN_UPDATE.equals(evt.getItemKey()) || BTN_ROLLBACK.equals(evt.getItemKey())) {
            // A true result from validateFlow cancels the click, so itemClick never runs.
            ValidateService validateService = getFlowDesigner().getEditingContext().getService(ValidateService.class);
            boolean iscancel = validateService.validateFlow();
            if (iscancel) {
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_UPDATE.equals(evt.getItemKey())) {
            // The upgrade works on the saved record, so unsaved editor changes would be ignored;
            // the user must save first.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请保存后再升级。", "GaiProcessUpdatePlugin_0", SYSTEM));
                return;
            }
            // The literal callback id equals CONFIRM_UPDATE, which confirmCallBack matches.
            this.getView().showConfirm(ResManager.loadKDString("即将为您升级当前任务流数据至支持复杂参数，升级后请务必完成功能测试后再上线。\r\n" +
                    "是否确定？", "GaiProcessUpdatePlugin_1", SYSTEM), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmUpdate"));
        } else if (BTN_ROLLBACK.equals(evt.getItemKey())) {
            this.getView().showConfirm(ResManager.loadKDString("即将回退当前任务流数据至升级前的版本，此操作不可逆，会清除升级后更新的相关配置，请谨慎操作！\r\n" +
                    "是否确定？", "GaiProcessUpdatePlugin_2", SYSTEM), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmRollback"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only a Yes answer proceeds; any other result falls through and does nothing.
        if (CONFIRM_UPDATE.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // 流程升级
            long primaryKeyValue = getFlowId().orElseThrow(() -> new RuntimeException("流程ID为空, 请保存后重新打开该流程"));
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            // The raw encoded string is kept for the backup, and the decoded Flow is what gets
            // migrated.
            Flow flow = JsonUtil.fromBase64String(flowStr);
            // 判断是否为新版本, 如果是新版本, 不需要升级
            if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
                this.getView().showTipNotification("已是新版任务流， 无需升级");
                return;
            }
            // 备份流程
            backupFlow(originData, flowStr);
            // 更新新流程
            updateNewFlow(originData, flow);
            getView().showSuccessNotification("升级成功");
            getView().updateView();
        } else if (CONFIRM_ROLLBACK.equals(callBackId) &&MessageBoxResult.Yes.equals(result)) {
            // 流程回滚
            long primaryKeyValue = getFlowId().orElseThrow(() -> new RuntimeException("流程ID为空, 请保存后重新打开该流程"));
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            Flow flow = JsonUtil.fromBase64String(flowStr);
            // 判断是否为新版本, 如果不是新版本, 不需要回滚
            if (!ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
                this.getView().showTipNotification("非新版任务流， 无需恢复");
                return;
            }

            // The backup is looked up by the same primary key as the process.
            DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "gai_process_backup");
            if (backupData == null) {
                this.getView().showTipNotification("无升级过程数据， 无法恢复， 请确认是否为升级任务流");
                return;
            }

            // 回滚流程
            rollbackFlow(originData, backupData);
            getView().showSuccessNotification("恢复成功");
            getView().updateView();
        }

    }

    /**
     * 获取流程ID
     */
    private Optional<Long> getFlowId() {
        ModelService modelService = getModelService();
        Flow flow = modelService.getFlow();
        // The id comes from the in-memory flow held by the ModelService.
        return Optional.of(flow.getId());
    }

    /**
     * 获取模型服务
     */
    private ModelService getModelService() {
        return getFlowDesigner().getEditingContext().getService(ModelService.class);
    }

    /**
     * 备份流程
     */
    private void backupFlow(DynamicObject originData, String flowStr) {
        // 将数据 保存到gai_process_backup
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_process_backup");
        DynamicObject backupData = new DynamicObject(dataEntityType);
        // Reusing the process id keeps one backup per process, and a later upgrade overwrites it.
        backupData.set("id", originData.getPkValue());
        backupData.set("billno", originData.getString("number"));
        backupData.set("flow_tag", flowStr);
        // 判断是否存在
        boolean exists = QueryServiceHelper.exists("gai_process_backup", originData.getPkValue());
        // Updates when a backup row already exists and inserts otherwise.
        if (exists) {
            SaveServiceHelper.update(new DynamicObject[]{backupData});
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{backupData});
    }

    /**
     * 转换新版本数据
     * 主要是将旧版本的参数转换为新的变量参数
     * @param originData 原始数据
     * @param flow 流程
     */
    private void updateNewFlow(DynamicObject originData, Flow flow) {
        Start start = flow.getStart();
        End end = flow.getEnd();
        List<Action> actions = flow.getActions();

        // Start, end and every action are migrated in place before the mode flag changes.
        LegacyMigrationHelper.migrateNode(start);
        LegacyMigrationHelper.migrateNode(end);
        for (Action action : actions) {
            LegacyMigrationHelper.migrateNode(action);
        }
        // Marking VARIABLE makes afterBindData and both confirm paths treat the flow as upgraded.
        flow.setParamMode(ParamMode.VARIABLE.name());
        // The record is persisted before the ModelService and designer are refreshed with the same
        // Flow object.
        String flowStr = JsonUtil.toBase64String(flow);
        originData.set("flow", flowStr);
        SaveServiceHelper.update(originData);
        getModelService().updateFlow(flow);
        sendInitAction(flow);
    }

    /**
     * 回滚流程
     * 将备份的流程数据还原到原流程
     * @param originData 原始数据
     * @param backupData 备份数据
     */
    private void rollbackFlow(DynamicObject originData, DynamicObject backupData) {
        // flow_tag holds the exact base64 string saved by backupFlow, written back unchanged.
        String flowStr = backupData.getString("flow_tag");
        originData.set("flow", flowStr);
        SaveServiceHelper.update(originData);
        Flow originFlow = JsonUtil.fromBase64String(flowStr);
        // After the swap, the cached node data and pending deletions from the upgraded flow are
        // cleared in the steps that follow.
        getModelService().updateFlow(originFlow);
        // 清空当前节点数据
        FlowEditingContext.get().getService(ModelService.class).getNodeDataManager().clear();
        // 当前删除的临时数据也清空
        FlowEditingContext.get().getService(ModelService.class).getDeleteDataManager().clear();

        sendInitAction(originFlow);
    }

    /**
     * 发送Action 更新所有数据
     * @param flow 流程
     */
    private void sendInitAction(Flow flow) {
        // The "init" action carries the flow as JSON with recommend nodes removed, plus its action
        // base infos.
        CustomControlAction action = new CustomControlAction("init");
        RecommendNodeUtil.removeRecommendNode(flow);
        action.setValue(JsonUtil.toJson(flow));
        List<ActionBaseInfo> actionBaseInfoList = InitEventHandler.getActionBaseInfoByFlow(flow);
        action.setActionBaseInfos(JsonUtil.toJson(actionBaseInfoList));
        // 发送action
        getFlowDesigner()
                .getEditingContext()
                .getService(FlowActionService.class)
                .sendAction(action);
    }

}
