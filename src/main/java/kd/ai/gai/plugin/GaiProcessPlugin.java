/*
 * Backs the task-flow editing form. On bind, it optionally puts a template flow into the model and
 * starts and locks the flow designer. It also fills the recommend-question settings from the saved
 * flow's RecommendAction, or from defaults. Custom events from the flow control run one at a time
 * under a per-page distributed lock. Each gets a recommend node built from the current settings
 * fields before it goes to the designer. Template loads may first ask the user to confirm,
 * resuming in confirmCallBack through the page cache. Copying a flow clones its custom operation
 * records, and deletes the clones if the copy is closed unsaved.
 */
package kd.ai.gai.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.application.RecommendNodeApplication;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowDesigner;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务流plugin.
 */
public class GaiProcessPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(GaiProcessPlugin.class);

    private static final String KEY_SPLITCONTAINERAP = "splitcontainerap";
    private static final String KEY_SPLITPANELAP_RIGHT = "splitpanelap_right";
    private static final String KEY_ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String KEY_TBMAIN = "tbmain";
    private static final String KEY_COLLAPSE = "vectorapcollapse";
    /**
     * Operation key of the toolbar save item. beforeItemClick validates the flow and sends the
     * save action to the designer when this item is clicked.
     */
    private static final String OP_SAVE = "saveprocess";
    /**
     * Compared against the clicked item key, while KEY_ENGINE_TOOL below holds the same text and
     * is used to enable or disable that item.
     */
    private static final String OP_ENGINE_TOOL = "enginetool";
    private static final String OPERATION_KEY_ENABLE = "enable";
    private static final String OPERATION_KEY_DISABLE = "disable";
    private static final String OPERATION_KEY_MODIFY = "modify";

    private static final Logger log = LoggerFactory.getLogger(GaiProcessPlugin.class);

    private static final String PROCESS_FLOW = "flow";
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String ENTITY_PROCESS_TEMPLATE = "gai_process_template";
    /**
     * Page cache key for the comma-separated ids of operation records cloned in afterCopyData.
     * beforeClosed reads it to delete those records when the copy was never saved.
     */
    private static final String CACHE_KEY_COPY_OPERATION_IDS = "copy_operation_ids";
    private static final String KEY_ENGINE_TOOL = "enginetool";
    /**
     * Toolbar item that triggers save-as-template. It is hidden for flows whose param mode is not
     * VARIABLE, and disabled while a new flow is unsaved.
     */
    private static final String BAR_SAVE_AS_TEMPLATE = "bar_save_as_template";
    private static final String BAR_ITEM_UPDATE = "update";
    private static final String OP_SAVE_AS_TEMPLATE = "saveastemplate";
    private static final String CREATOR_ID = "creator_id";
    private static final String MODIFIER_ID = "modifier_id";
    private static final String CREATEORG_ID = "createorg_id";
    private static final String ORG_ID = "org_id";
    private static final String USEORG_ID = "useorg_id";
    private static final String ENTRY_SUGGESTED_ASK = "entryentity_suggestedask";
    private static final String ENTRY_PROP_QUESTION = "question";
    /**
     * Used both as the custom event name for loading a template and as the confirm callback id.
     * This lets confirmCallBack recognise the answer to the parameter-merge prompt.
     */
    private static final String EVENT_LOAD_TEMPLATE = "loadFlowTemplate";

    /**
     * Defaults written by initRecommendData when the saved flow holds no RecommendAction.
     */
    public static final String DEFAULT_RECOMMEND_WAY = RecommendAction.GenerateWay.QA.getValue();
    public static final String DEFAULT_RECOMMEND_USER_PROMPT =
        "- 生成问题应该知识紧密相关，可以引发进一步的讨论。\n - 生成问题不要与原始问题重复\n - 每句话只包含一个问题，但也可以不是问句而是一句指令\n -每个问题控制在30个字以内，生成问题不要过于相似\n - 根据当前知识，推荐你一定可以回答的问题。";
    public static final Integer DEFAULT_RECOMMEND_NUM = 3;
    public static final String KEY_ID = "ID";

    public static final String KEY_RECOMMEND_ENABLE = "recommend_question_enable";
    public static final String KEY_RECOMMEND_GENERATE_WAY = "question_generate_way";
    public static final String KEY_RECOMMEND_QA_REPO = "qa_repo";
    public static final String KEY_RECOMMEND_SIMILARITY = "similarity";
    public static final String KEY_RECOMMEND_LLM = "large_model";
    public static final String KEY_RECOMMEND_USER_PROMPT = "recommend_question_prompt";
    /**
     * Second field holding the same prompt text. Both fields are set together on init, and
     * buildRecommendNode prefers this one when it is not blank.
     */
    public static final String KEY_RECOMMEND_USER_PROMPT_TAG = "recommend_question_prompt_tag";
    public static final String KEY_RECOMMEND_NUM = "recommend_question_num";

    /**
     * Input parameter names ignored by isStartParamEmpty. A start node whose input group holds
     * only these names counts as having no parameters.
     */
    private static final List<String> SYSTEM_PARAMS = Arrays.asList(
        "system.user_input",
        "system.chat_sessionid",
        "system.chat_history",
        "system.chat_environment");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item listeners on both toolbars are needed for beforeItemClick to see the save and
        // engine tool items. The click listener serves the collapse icon.
        addItemClickListeners(KEY_ADVCONTOOLBARAP, KEY_TBMAIN);
        addClickListeners(KEY_COLLAPSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before initFlow, so the flow field already holds the template flow when the
        // designer is initialised from the model.
        loadTemplate();
        getFlowDesigner().initFlow();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locking is done after data binding, and is redone in afterDoOperation after successful
        // enable, disable or modify operations.
        getFlowDesigner().lockFlow();
        // 切换多任务流至当前任务流
        getFlowDesigner().getEditingContext().getService(ViewService.class).setCurrentEditFlow();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // A positive primary key means the record exists. A new record keeps the engine tool
        // disabled because that form is opened with the record's id.
        if (dataEntity != null && (long)dataEntity.getPkValue() > 0L) {
            resetFormTitle(dataEntity);
        } else {
            getView().setEnable(Boolean.FALSE, KEY_ENGINE_TOOL);
        }
        // 初始化另存为模板按钮
        setSaveAsTemplateBar();
        // 初始化推荐问题数据
        initRecommendData();
        // 初始化推荐问题设置中的大模型列表
        initLlmList();
    }

    /**
     * Reads the customParam templateId as a numeric string. If a template with that id exists, its
     * flow is written to the flow field as base64, replacing the bound flow. Failures are logged
     * and the form keeps its own flow.
     */
    private void loadTemplate() {
        Object templateId = this.getView().getFormShowParameter().getCustomParam("templateId");
        if (StringUtils.isNotBlank((String)templateId)) {
            try {
                Optional<FlowTemplate> flowTemplateOptional =
                    FlowTemplateFactory.getTemplateById(Long.valueOf((String)templateId));
                flowTemplateOptional.ifPresent(
                    flowTemplate -> this.getModel().setValue(PROCESS_FLOW,
                        JsonUtil.toBase64String(flowTemplate.getFlow())));
            } catch (Exception e) {
                log.error("load template error", e);
            }
        }
    }

    /**
     * After a copy, the preset flag is cleared. For non-parameterised flows, each custom operation
     * node gets its own cloned operation record, so the copy and the source never share one.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject processDo = getModel().getDataEntity(true);
        String fflow = processDo.getString(PROCESS_FLOW);
        Flow flow = JsonUtil.fromBase64String(fflow);
        Boolean isPreset = (Boolean)this.getModel().getValue("ispreset");
        if (isPreset) {
            this.getModel().setValue("ispreset", false);
        }
        // 参数化的任务流不处理
        if (flow == null || ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
            return;
        }
        List<Action> copyActionList = new ArrayList<>();
        List<Action> actionList = flow.getActions();
        if (actionList == null || actionList.isEmpty()) {
            return;
        }
        // This filter only sizes saveObjs. The loop below tests each action again.
        List<Action> operationActionList =
            actionList.stream().filter(Node::isCusOptionNode).collect(Collectors.toList());
        DynamicObject[] saveObjs = new DynamicObject[operationActionList.size()];

        int j = 0;
        List<Long> copyOperationIdList = new ArrayList<>();
        // Keeps every action in its original order, and swaps in new ids only for custom operation
        // nodes. Example: actions [A, op 101, B, op 102] give two cloned records, saveObjs of
        // length 2, and a list [A, op new1, B, op new2].
        for (int i = 0; i < actionList.size(); i++) {
            Action action = actionList.get(i);
            if (action.isCusOptionNode()) {
                JavaPluginAction javaPluginAction = (JavaPluginAction)actionList.get(i);
                long actionId = javaPluginAction.getActionId();
                DynamicObject operationDo = BusinessDataServiceHelper.loadSingle(actionId, ENTITY_OPERATION);
                CloneUtils cloneUtils = new CloneUtils(false, true);
                DynamicObject newOperationDo = (DynamicObject)cloneUtils.clone(operationDo);
                long id = ID.genLongId();
                // The fresh id is also written as masterid, so the clone is its own master record
                // instead of pointing at the source's.
                newOperationDo.set("id", id);
                newOperationDo.set("masterid", id);
                saveObjs[j++] = newOperationDo;
                javaPluginAction.setActionId(id);
                action = javaPluginAction;
                copyOperationIdList.add(id);
            }
            copyActionList.add(action);
        }
        // When no custom operation nodes exist, nothing is saved, the flow field stays as copied,
        // and no cache entry is written.
        if (saveObjs.length > 0) {
            SaveServiceHelper.save(saveObjs);
            // 复制了操作，修改ID
            flow.setActions(copyActionList);
            this.getModel().setValue(PROCESS_FLOW, JsonUtil.toBase64String(flow));
            // 记录复制的操作，未保存就关闭时删除这些操作
            this.getView().updateView();
            // Stored as "id1,id2" and split again in beforeClosed.
            this.getPageCache().put(CACHE_KEY_COPY_OPERATION_IDS, StringUtils.join(copyOperationIdList, ","));
        }
    }

    /**
     * When the record has a non-zero primary key, the copy was saved, so the cloned operations
     * stay. Otherwise the operations listed in the page cache are deleted in one call, filtered
     * with id in the parsed array.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = getModel().getDataEntity(false);
        Object pkValue = dataEntity.getPkValue();
        if (pkValue != null && (long)pkValue != 0L) {
            return;
        }
        String operationIds = this.getPageCache().get(CACHE_KEY_COPY_OPERATION_IDS);
        if (StringUtils.isNotEmpty(operationIds)) {
            long[] operationIdArr = Arrays.stream(operationIds.split(",")).mapToLong(Long::parseLong).toArray();
            DeleteServiceHelper.delete("gai_operation", new QFilter("id", "in", operationIdArr).toArray());
        }
    }

    /**
     * Builds the title as the localised form caption plus the record name, cut to 10 characters.
     * Example: the name "ABCDEFGHIJKL" (12 characters) gives "caption-ABCDEFGHIJ...". An empty
     * name leaves just the caption. A null name leaves the title unchanged.
     */
    private void resetFormTitle(DynamicObject dataEntity) {
        OrmLocaleValue name = (OrmLocaleValue)dataEntity.getLocaleString("name");
        if (name != null) {
            String nameLocaleValue = name.getLocaleValue();
            String title = ResManager.loadKDString("任务流", "GaiProcessPlugin_23", "ai-gai-plugin");
            if (StringUtils.isNotEmpty(nameLocaleValue)) {
                if (StringUtils.length(nameLocaleValue) > 10) {
                    nameLocaleValue = nameLocaleValue.substring(0, 10) + "...";
                }
                title = String.format("%s-%s", title, nameLocaleValue);
            }
            this.getView().setFormTitle(new LocaleString(title));
        }
    }

    @Override
    public void destory() {
        super.destory();
        // The field is read directly, not through getFlowDesigner, so closing a form that never
        // used the designer does not create one.
        if (flowDesigner != null) {
            flowDesigner.release();
        }
    }

    /**
     * Handles events only from the flow control keyed ai_gai_gpt_flow. Other keys are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (key.equals("ai_gai_gpt_flow")) {
            logger.info(String.format("traceid=%s,customEvent-beforelock,time=%s", RequestContext.get().getTraceId(),
                new Date().getTime()));
            // A reentrant lock named after the page id serialises events from the same page. The
            // finally block unlocks and closes it, including on the early return after a template
            // load and on exceptions.
            DLock mylock = DLock.createReentrant(this.getView().getPageId());
            mylock.lock();
            try {
                logger.info(String.format("traceid=%s,customEvent-before-invokeEvent,time=%s",
                    RequestContext.get().getTraceId(), new Date().getTime()));
                // Registers a PageCache bound to this page id as the view's IPageCache service
                // before any handler runs.
                getView().addService(IPageCache.class, new PageCache(getView().getPageId()));
                if (EVENT_LOAD_TEMPLATE.equals(eventName)) {
                    // Template loads skip the recommend node insertion below.
                    // handleTemplateParamAddition forwards the event itself, or defers it to
                    // confirmCallBack.
                    handleTemplateParamAddition(eventArgs);
                    return;
                }
                // 末尾新增推荐问题节点
                eventArgs = RecommendNodeUtil.insertRecommendNode(eventArgs, buildRecommendNode());
                getFlowDesigner().handleFlowEvent(eventName, eventArgs);
                logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s",
                    RequestContext.get().getTraceId(), new Date().getTime()));
            } finally {
                mylock.unlock();
                mylock.close();
                logger.info(String.format("traceid=%s,customEvent-afterunlock,time=%s",
                    RequestContext.get().getTraceId(), new Date().getTime()));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        String itemKey = evt.getItemKey();
        if (OP_SAVE.equals(operationKey)) {

            // validateFlow returns true when validation fails. Cancelling the item click stops the
            // platform save from running.
            boolean iscancel = getFlowDesigner().getEditingContext().getService(ValidateService.class).validateFlow();
            // 校验不通过
            if (iscancel) {
                evt.setCancel(true);
                return;
            }
            // 先清空空白的推荐问题行
            this.deleteEmptyRows();

            // 如果ok则发送保存事件
            CustomControlAction action = new CustomControlAction("saveFlow");
            // The saveFlow action goes to the designer. The click is not cancelled, so the
            // platform save continues after this handler.
            getFlowDesigner().getEditingContext().getService(FlowActionService.class).sendAction(action);
            // 保存事件事件发送后可以直接使用，不需要重新加载页面
            this.getView().setEnable(Boolean.TRUE, KEY_ENGINE_TOOL);
            // For non-VARIABLE flows, isOldProcess has already hidden the save-as-template bar, so
            // there is nothing to enable.
            if (this.isOldProcess()) {
                return;
            }
            // 保存后解除另存为模板置灰
            this.getView().setEnable(Boolean.TRUE, BAR_SAVE_AS_TEMPLATE);
        } else if (OP_ENGINE_TOOL.equals(itemKey)) {
            // Opens the engine tool in a new main tab with the current primary key passed as the
            // custom parameter id.
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity != null) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(GaiFormIdEnum.GAI_PROCESS_ENGINE_TOOL.getId());
                fsp.setCustomParam("id", dataEntity.getPkValue());
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
            } else {
                String message = ResManager.loadKDString("请先保存", "GaiProcessPlugin_25", "ai-gai-plugin");
                getView().showTipNotification(message);
            }
        }
    }

    /**
     * Applies only in ADDNEW status. It disables save-as-template when there is no data entity,
     * the primary key is null or not positive, or no record with that key exists yet. Other
     * statuses leave the bar as designed, except for non-VARIABLE flows, which hide it.
     */
    public void setSaveAsTemplateBar() {
        if (this.isOldProcess()) {
            return;
        }
        // 仅仅保存后可以另存为模板，所以对于新建的仅仅保存后才可以另存为
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
                return;
            }
            Object pkValue = dataEntity.getPkValue();
            if (pkValue == null || (long)pkValue <= 0) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
                return;
            }
            // 查询是否已经保存
            DynamicObject savedDO = BusinessDataServiceHelper.loadSingle(pkValue, dataEntity.getDynamicObjectType());
            if (savedDO == null) {
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
            }
        }
    }

    /**
     * Treats any flow whose param mode is not VARIABLE as old. As a side effect it hides the
     * save-as-template bar, so callers get both the check and the hiding in one call.
     */
    private boolean isOldProcess() {
        // 老版本的任务流不支持
        DynamicObject processDo = getModel().getDataEntity(true);
        String fflow = processDo.getString(PROCESS_FLOW);
        Flow flow = JsonUtil.fromBase64String(fflow);
        if (!ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE_AS_TEMPLATE);
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // The collapse icon folds the right panel of the split container.
        if (key.equals(KEY_COLLAPSE)) {
            SplitContainer splitContainer = this.getControl(KEY_SPLITCONTAINERAP);
            splitContainer.setCollapse(KEY_SPLITPANELAP_RIGHT, true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((FormOperate)args.getSource()).getOperateKey();
        switch (opKey) {
            // Enable and disable are refused while the model has unsaved changes. The same text is
            // shown as a tip and set as the cancel message.
            case OPERATION_KEY_DISABLE:
            case OPERATION_KEY_ENABLE:
                if (getModel().getDataChanged()) {
                    String message = ResManager.loadKDString("当前任务流数据已修改，请先保存。", "GaiProcessPlugin_22", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    args.setCancelMessage(message);
                    args.setCancel(true);
                }
                break;
            case OP_SAVE_AS_TEMPLATE:
                // 校验权限
                String appId = this.getView().getFormShowParameter().getAppId();
                boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                    ENTITY_PROCESS_TEMPLATE, "47156aff000000ac");
                if (!hasPerm) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("无“任务流模板”的“新增”权限，请联系管理员。", "GaiProcessPlugin_28", "ai-gai-plugin"));
                }
                break;
            default:
            }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case OPERATION_KEY_DISABLE:
            case OPERATION_KEY_ENABLE:
            case OPERATION_KEY_MODIFY:
                // Only a successful result relocks the designer. Failed operations leave the lock
                // state untouched.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // 操作成功后重新设置锁定
                    getFlowDesigner().lockFlow();
                }
                break;

            default:
            }

        // 另存为模板
        if (StringUtils.equalsIgnoreCase(opKey, OP_SAVE_AS_TEMPLATE)) {
            saveAsTemplate();
        }
    }

    /**
     * Resumes a template load deferred by handleTemplateParamAddition. On Yes, the event flow
     * takes the template's start and end nodes before forwarding. On any other answer, the cached
     * arguments are forwarded unchanged. A blank cache entry ends the callback.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (EVENT_LOAD_TEMPLATE.equals(callBackId)) {
            String eventArgs = this.getView().getPageCache().get("eventArgs");
            if (StringUtils.isBlank(eventArgs)) {
                return;
            }
            if (MessageBoxResult.Yes.equals(result)) {
                Flow eventFlow = JsonUtil.fromJson(eventArgs, Flow.class);
                long templateFlowId = eventFlow.getId();
                Optional<FlowTemplate> templateFlowOptional = FlowTemplateFactory.getTemplateById(templateFlowId);
                if (templateFlowOptional.isPresent()) {
                    Flow templateFlow = templateFlowOptional.get().getFlow();
                    eventFlow.setStart(templateFlow.getStart());
                    eventFlow.setEnd(templateFlow.getEnd());
                    eventArgs = JsonUtil.toJson(eventFlow);
                }
            }
            // The cache entry is removed before forwarding, so a later confirm cannot reuse stale
            // arguments.
            this.getView().getPageCache().remove("eventArgs");
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, eventArgs);
            logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s",
                RequestContext.get().getTraceId(), new Date().getTime()));
        }
    }

    /**
     * 初始化推荐问题相关数据
     */
    private void initRecommendData() {
        // Defaults cover only way, count, both prompt fields and similarity. The enable flag and
        // repositories keep their bound values, and initLlmList settles the model field.
        boolean initFinishByFlow = initRecommendDataByFlow();
        if (!initFinishByFlow) {
            // 没有初始化过, 设置默认值
            getModel().setValue(KEY_RECOMMEND_GENERATE_WAY, DEFAULT_RECOMMEND_WAY);
            getModel().setValue(KEY_RECOMMEND_NUM, DEFAULT_RECOMMEND_NUM);
            getModel().setValue(KEY_RECOMMEND_USER_PROMPT, DEFAULT_RECOMMEND_USER_PROMPT);
            getModel().setValue(KEY_RECOMMEND_USER_PROMPT_TAG, DEFAULT_RECOMMEND_USER_PROMPT);
            // Going through String.valueOf keeps the float's short decimal text. Example: 0.8f
            // becomes BigDecimal 0.8, not the full binary expansion 0.800000011920928955078125.
            BigDecimal similarityValue =
                new BigDecimal(String.valueOf(RecommendNodeApplication.DEFAULT_SIMILARITY));
            getModel().setValue(KEY_RECOMMEND_SIMILARITY, similarityValue);
        }
    }

    /**
     * 初始化推荐问题节点相关数据
     */
    private boolean initRecommendDataByFlow() {
        Object idObj = getModel().getValue(KEY_ID);
        if (idObj == null) {
            return false;
        }
        if (idObj instanceof Long) {
            long id = (Long)idObj;
            // A zero id means the model was not bound to a stored row. The show parameter's pkId
            // is then used when the parameter is a BaseShowParameter.
            if (id == 0L) {
                // id为0时从显示参数中获取主键
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                if (formShowParameter instanceof BaseShowParameter) {
                    Object pkId = ((BaseShowParameter)formShowParameter).getPkId();
                    if (pkId == null) {
                        return false;
                    }
                    id = (long)pkId;
                }
            }
            QFilter flowFilter = new QFilter("ID", "=", id);

            DynamicObject savedProcessDO =
                BusinessDataServiceHelper.loadSingle(getView().getEntityId(), new QFilter[] {flowFilter});
            if (savedProcessDO != null) {
                Object flowObj = savedProcessDO.get(PROCESS_FLOW);
                if (flowObj == null || StringUtils.isBlank(flowObj.toString())) {
                    return false;
                }
                Flow flow = JsonUtil.fromBase64String(flowObj.toString());
                List<Action> actionList = flow.getActions();
                // 找到推荐问题节点
                for (Action action : actionList) {
                    if (action instanceof RecommendAction) {
                        RecommendAction recommendAction = (RecommendAction)action;
                        // 是否开启推荐问题功能
                        Boolean enable = recommendAction.getEnable();
                        // 生成方式
                        String generateWay = recommendAction.getGenerateWay();
                        // 推荐问题数量
                        Integer generateNum = recommendAction.getGenerateNum();
                        // 相似度
                        Float similarity = recommendAction.getSimilarity();
                        similarity =
                            similarity == null ? RecommendNodeApplication.DEFAULT_SIMILARITY : similarity;
                        BigDecimal similarityValue = new BigDecimal(String.valueOf(similarity));
                        // 问答库
                        List<Long> repoIdList = recommendAction.getRepoIdList();
                        // 大模型
                        String llmNumber = recommendAction.getLlmNumber();
                        // 推荐问题提示词
                        String userPrompt = recommendAction.getUserPrompt();

                        // 为页面上的控件赋值
                        getModel().setValue(KEY_RECOMMEND_ENABLE, enable);
                        getModel().setValue(KEY_RECOMMEND_GENERATE_WAY, generateWay);
                        getModel().setValue(KEY_RECOMMEND_NUM, generateNum);
                        // The QA repository field is a multi-value base data field, so the id list
                        // is set as an array.
                        getModel().setValue(KEY_RECOMMEND_QA_REPO, repoIdList.toArray());
                        getModel().setValue(KEY_RECOMMEND_SIMILARITY, similarityValue);
                        getModel().setValue(KEY_RECOMMEND_LLM, llmNumber);
                        getModel().setValue(KEY_RECOMMEND_USER_PROMPT, userPrompt);
                        getModel().setValue(KEY_RECOMMEND_USER_PROMPT_TAG, userPrompt);

                        // 已找到推荐问题节点, 直接返回true
                        return true;
                    }
                }
            }
        }
        // 没有推荐节点或者是新增的流
        return false;
    }

    /**
     * 初始化推荐问题设置中大模型列表(默认初始化)
     */
    private void initLlmList() {
        // Items come from GaiFieldTypeInitUtils for the PROCESS task type and the current id. When
        // the stored model number is blank or not among the items, the first item whose caption
        // contains the marker text is selected. An empty item list clears both the value and the
        // items.
        ComboEdit llmComboEdit = (ComboEdit)getView().getControl(KEY_RECOMMEND_LLM);
        String id = String.valueOf(getModel().getValue("id"));
        List<ComboItem> llmComboItemList =
            GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        if (!llmComboItemList.isEmpty()) {
            llmComboEdit.setComboItems(llmComboItemList);
            // 默认还是选择实例已配置
            String llmNumber = (String)getModel().getValue(KEY_RECOMMEND_LLM);
            Set<String> llmNumberSet =
                llmComboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            if (StringUtils.isBlank(llmNumber) || !llmNumberSet.contains(llmNumber)) {
                for (ComboItem comboItem : llmComboItemList) {
                    LocaleString caption = comboItem.getCaption();
                    if (caption != null && caption.getLocaleValue().contains("实例已配置")) {
                        getModel().setValue(KEY_RECOMMEND_LLM, comboItem.getValue());
                        break;
                    }
                }
            }
        } else {
            getModel().setValue(KEY_RECOMMEND_LLM, null);
            llmComboEdit.setComboItems(null);
        }
    }

    /**
     * 从页面配置中创建推荐问题节点
     */
    public RecommendAction buildRecommendNode() {

        Boolean recommendEnable = (Boolean)getModel().getValue(KEY_RECOMMEND_ENABLE);
        // 获取问答库
        List<Long> repoIdList = new ArrayList<>();
        MulBasedataDynamicObjectCollection repoColl =
            (MulBasedataDynamicObjectCollection)getModel().getValue(KEY_RECOMMEND_QA_REPO);
        for (DynamicObject dynamicObject : repoColl) {
            // In each multi-value row, the property at index 1 holds the referenced repository
            // object, whose ID is collected.
            DynamicObject repoDO = (DynamicObject)dynamicObject.get(1);
            long repoId = repoDO.getLong("ID");
            repoIdList.add(repoId);
        }

        // 获取生成方式
        String generateWay = (String)getModel().getValue(KEY_RECOMMEND_GENERATE_WAY);
        // 获取大模型
        String llmNumber = (String)getModel().getValue(KEY_RECOMMEND_LLM);
        // 获取用户Prompt
        String userPrompt = (String)getModel().getValue(KEY_RECOMMEND_USER_PROMPT);
        String userPromptLongStr = (String)getModel().getValue(KEY_RECOMMEND_USER_PROMPT_TAG);
        userPrompt = StringUtils.isNotBlank(userPromptLongStr) ? userPromptLongStr : userPrompt;
        // 获取推荐问题数量
        BigDecimal generateNum = (BigDecimal)getModel().getValue(KEY_RECOMMEND_NUM);
        // 获取相似度
        BigDecimal similarity = (BigDecimal)getModel().getValue(KEY_RECOMMEND_SIMILARITY);

        RecommendAction recommendAction = new RecommendAction();
        recommendAction.setEnable(recommendEnable);
        recommendAction.setName(ProcessNodeType.RecommendQuestion.getName());
        recommendAction.setType(String.valueOf(ProcessNodeType.RecommendQuestion.getValue()));
        recommendAction.setGenerateWay(generateWay);
        recommendAction.setGenerateNum(generateNum.intValue());
        recommendAction.setRepoIdList(repoIdList);
        recommendAction.setSimilarity(similarity.floatValue());
        recommendAction.setLlmNumber(llmNumber);
        recommendAction.setUserPrompt(userPrompt);

        return recommendAction;
    }

    /**
     * Copies the stored process record, not the in-memory model, into a new template, so the
     * template reflects the last save. The newly created object only supplies the template type
     * before being replaced by the deep copy. On success, the template opens read-only in a new
     * tab; on failure, the operation message is shown.
     */
    private void saveAsTemplate() {
        String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
        String templateFormId = GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId();
        // 查询流程当前数据
        QFilter idFilter = new QFilter(KEY_ID, "=", getModel().getValue(KEY_ID));
        DynamicObject processDO =
            BusinessDataServiceHelper.loadSingle(processFormId, new QFilter[] {idFilter});
        DynamicObject templateDO = BusinessDataServiceHelper.newDynamicObject(templateFormId);
        DynamicObjectType templateDoType = templateDO.getDynamicObjectType();
        // 设置创建者修改者
        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();
        long currOrgId = rc.getOrgId();
        // Only id, name and number of the current organisation are loaded. The same object is used
        // for org, createorg and useorg.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(currOrgId, "bos_org",
            String.format("%s,%s,%s", "id", "name", "number"));
        // 设置时间
        Date currDate = KDDateUtils.now();
        // 复制流程数据到模板实体中
        templateDO = DynamicObjectUtils.deepCopy(templateDoType, processDO, true, true);
        long genId = ID.genLongId();
        // id和number由系统生成
        templateDO.set("id", genId);
        templateDO.set("number", null);
        // 创建者，修改者，包含组织等
        templateDO.set("creator", currUserId);
        templateDO.set("modifier", currUserId);
        // 创建时间，修改时间
        templateDO.set("createtime", currDate);
        templateDO.set("modifytime", currDate);
        templateDO.set("org", org);
        templateDO.set("createorg", org);
        templateDO.set("useorg", org);
        // 模板默认启用、非预设
        templateDO.set("enable", EnableEnum.YES.getKey());
        templateDO.set("ispreset", EnableEnum.NO.getKey());
        // 保存模板数据到数据库中
        OperationResult opResult =
            SaveServiceHelper.saveOperate(templateFormId, new DynamicObject[] {templateDO}, OperateOption.create());
        if (!opResult.isSuccess()) {
            getView().showErrorNotification(OperationResultUtil.getOperationResultMessage(opResult));
            return;
        }
        // 打开模板
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(genId);
        billShowParameter.setFormId(templateFormId);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        billShowParameter.setOpenStyle(openStyle);
        billShowParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(billShowParameter);
    }

    /**
     * Collects the indexes of blank question rows first, then deletes them in one call, because
     * deleting inside the loop would shift later indexes. Example: rows ["a", "", "b", ""] give
     * indexes [1, 3].
     */
    private void deleteEmptyRows() {
        int entryRowCount = getModel().getEntryRowCount(ENTRY_SUGGESTED_ASK);
        List<Integer> deleteRowIndexList = new ArrayList<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            Object ask = getModel().getValue(ENTRY_PROP_QUESTION, i);
            if (kd.bos.dataentity.utils.StringUtils.isBlank(ask)) {
                deleteRowIndexList.add(i);
            }
        }
        if (deleteRowIndexList.isEmpty()) {
            return;
        }
        getModel().deleteEntryRows(ENTRY_SUGGESTED_ASK,
            deleteRowIndexList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Decides how a template load meets the current canvas, using the template id carried in the
     * event flow. If the template is not found, nothing is forwarded. If the template's start and
     * end have no parameters, the event goes through unchanged. If the canvas has none, the
     * template's start and end are used. If both have parameters, the event is cached and the user
     * is asked to confirm.
     */
    private void handleTemplateParamAddition(String eventArgs) {
        // 获取模板画布
        Flow eventFlow = JsonUtil.fromJson(eventArgs, Flow.class);
        long templateFlowId = eventFlow.getId();
        Optional<FlowTemplate> flowTemplateOptional = FlowTemplateFactory.getTemplateById(templateFlowId);
        if (!flowTemplateOptional.isPresent()) {
            return;
        }
        // 模板画布
        Flow templateFlow = flowTemplateOptional.get().getFlow();
        Start templateStart = templateFlow.getStart();
        End templateEnd = templateFlow.getEnd();
        if ((templateStart == null || isStartParamEmpty(templateStart))
            && (templateEnd == null || templateEnd.getOutputParams().isEmpty())) {
            // 模板画布的开始节点和结束节点都没有参数，不需要合并画布参数
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, eventArgs);
            return;
        }
        // 获取流程画布
        String currentFlowStr = (String)getModel().getValue("flow");
        Flow currentFlow = JsonUtil.fromBase64String(currentFlowStr);
        // 流程画布中可能带有推荐问题节点
        RecommendNodeUtil.removeRecommendNode(currentFlow);
        Start currentStart = currentFlow.getStart();
        End currentEnd = currentFlow.getEnd();
        if ((currentStart == null || isStartParamEmpty(currentStart))
            && (currentEnd == null || currentEnd.getOutputParams().isEmpty())) {
            // 流程画布的开始节点和结束节点都没有参数，直接用模板画布的
            eventFlow.setStart(templateStart);
            eventFlow.setEnd(templateEnd);
            getFlowDesigner().handleFlowEvent(EVENT_LOAD_TEMPLATE, JsonUtil.toJson(eventFlow));
            logger.info(String.format("traceid=%s,customEvent-after-invokeEvent,time=%s",
                RequestContext.get().getTraceId(), new Date().getTime()));
            return;
        }
        // 当前流程画布和模板画布的开始/结束节点都有参数，需要提示用户
        this.getView().getPageCache().put("eventArgs", eventArgs);
        this.getView().showConfirm(
            ResManager.loadKDString(
                "模板和画布的输入/输出节点均有参数，模板的参数将追加到画布中，参数重名时舍弃模板的参数。\r\n是否确认追加？",
                "GaiProcessPlugin_27", "ai-gai-plugin"),
            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(EVENT_LOAD_TEMPLATE));
    }

    /**
     * Returns true when there is no parameter map, no input group, or only names from
     * SYSTEM_PARAMS. Example: a group {system.user_input, system.chat_history} gives true, while
     * adding "city" gives false.
     */
    private boolean isStartParamEmpty(Start start) {
        Map<String, Map<String, ParamDefinition>> params = start.getParams();
        if (params == null || params.isEmpty()) {
            return true;
        }
        Map<String, ParamDefinition> inputParams = params.get(start.getInputParamGroup());
        if (inputParams == null || inputParams.isEmpty()) {
            return true;
        }
        for (String paramName : inputParams.keySet()) {
            if (!SYSTEM_PARAMS.contains(paramName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Created lazily by getFlowDesigner and released in destory. It is shared by every handler of
     * this plugin instance.
     */
    private FlowDesigner flowDesigner;

    private FlowDesigner getFlowDesigner() {
        if (flowDesigner == null) {
            flowDesigner = new FlowDesigner(this.getView());
        }
        return flowDesigner;
    }
}
