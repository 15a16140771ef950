/*
 * Runs the assistant chat side panel of a form. It blocks opening when the app is disabled, loads
 * the panel's custom control with a start config, and sends each JSON event from the panel's
 * controls to chat, skill lists, session history, files, preview, agreements or page navigation.
 * Handlers share state by chat session id: the page cache holds the current session id and flags,
 * FlowCacheData holds the Context objects, and EngineCache app caches hold per-session extras. A
 * handler answers either at once, through the control's setData with a non-empty result map, or
 * later, through PushMsgService on the session's Context. A context must exist for a session, from
 * assistantFormInit or the initial event, before the handlers that read it.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioServiceHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.FilePreviewParams;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ProductUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.h5.DeepSeekChatHelper;
import kd.ai.gai.vipknowledge.KnowledgeService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Not declared abstract, so it can be bound to a form as is or extended; the protected constant
 * and getChatSessionId are shared with subclasses.
 */
public class AbstractGaiAssistantPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the panel's show state. assistantFormInit writes the config's switchSide
     * value here, and the statusChanged event overwrites it with the client's gaiShowStatus.
     */
    protected static final String CONTROL_VISIBLE_STATUS = "control_visible_status";

    private static final Log log = LogFactory.getLog(AbstractGaiAssistantPlugin.class);

    /**
     * Prefix of a page-cache key whose suffix is the form's id field value, e.g.
     * skill_id_list_cache plus 12345 for record 12345. getTempSkillList reads a JSON skill list
     * from it.
     */
    public static final String TEMP_SKILL_LIST = "skill_id_list_cache";

    /**
     * App id compared against the platform's disabled app ids in preOpenForm.
     */
    private static final String GAI_APP_ID = "3ACHGCGWU9MJ";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (disabledAppIds.contains(GAI_APP_ID)) {
            e.setCancel(true);
        }
    }

    /**
     * 开通附加功能后 弹出侧窗 新
     *
     * @param formView
     * @param chatSessionId 业务页面会话ID
     * @param assId         智能体
     */
    public void assistantFormInit(IFormView formView, String chatSessionId, long assId) {
        // 权限处理 附加功能开通
        Long userId = RequestContext.get().getCurrUserId();
        // Full start needs either the product check or the user's side-panel right. Otherwise a
        // disabled config is sent instead.
        boolean permissionShow = GaiUtils.canOpenSide(userId);
        CustomControl ctrl = (CustomControl) this.getControl("gpt_gai");
        if (ProductUtil.isGalaxyProduct() || permissionShow) {
            // Creates or binds the root-page context for this view. Its cross-page data and its
            // session id, not the chatSessionId argument, feed the config, so the config matches
            // the context actually returned.
            RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(formView, chatSessionId, assId);
            Map<String, String> crossPageData = rootPageIdContext.getData();
            GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView, rootPageIdContext.getChatSessionId(), assId);
            // The form may lack a gpt_gai control. Then only the page cache and the app cache
            // below are updated.
            if (ctrl != null) {
                ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
            }
            // Stored as the string form of switchSide, so later readers must parse it back.
            formView.getPageCache().put(CONTROL_VISIBLE_STATUS, String.valueOf(gaiInitConfig.getSwitchSide()));
            // Records the config's assistant id in the app cache named after the session id.
            cacheAssistantInfo(gaiInitConfig);
            // Returning here skips the fallback below, which would otherwise overwrite the control
            // with a disabled config.
            return;
        }
        // In the form designer a localized message is also shown; the fallback below still runs.
        if (isFormDev(formView)) {
            log.info("GAI TEMP show tips");
            formView.showMessage(ResManager.loadKDString("\u5f53\u524d\u529f\u80fd\u4f9d\u8d56Agent \u5e73\u53f0\u8bb8\u53ef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "gai.plugin.000011", "ai-gai-core"));
        }
        SLIDEENV slideenv = getSlideenv();
        // Fallback config built with both flags false and the slideEnv custom parameter, which may
        // be null.
        GaiInitConfig gaiInitConfig = new GaiInitConfig(false, false, slideenv);
        // Even without the right, this view's page id is stored under the global session id with
        // key pageId.
        FlowCacheData.putCache(RequestContext.get().getGlobalSessionId(), "pageId", getView().getPageId());
        if (ctrl != null) {
            ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
        }

    }

    /**
     * True only when the formId custom parameter equals bos_devpn_formdesign. A missing or empty
     * parameter gives false.
     */
    public static boolean isFormDev(IFormView formView) {
        // 业务单据自定义参数
        String formId = (String) formView.getFormShowParameter().getCustomParam("formId");
        if (StringUtils.isNotEmpty(formId) && formId.equals("bos_devpn_formdesign")) {
            return true;
        }
        return false;
    }

    /**
     * After data binding, if the page cache holds a session id, any process pending on that
     * session's context is started in this view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (getChatSessionId() != null) {
            Context context = FlowCacheData.getContext(getChatSessionId());
            GaiUtils.startProcessIfHas(context, this.getView());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Handles only events from the gpt_gai, gpt_skill and gai_optimization_stream controls; other
     * keys are ignored. Any exception from dispatch is logged, shown as an error notification and
     * turned into an ERR_ASSISTANT error map sent back to the control that raised it, so the
     * client always gets a reply for a failed event.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        if (key.equals("gpt_gai") || key.equals("gpt_skill") || key.equals("gai_optimization_stream")) {
            try {
                invokeCustomEvent(eventName, eventArgs, key);
            } catch (Exception ex) {
                log.error(ex);
                String message = ex.getMessage();
                this.getView().showErrorNotification(message);
                String chatSessionId = getChatSessionId();
                Map<String, Object> resultMap = ResultVoHelper.buildErrMsg(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ERR_ASSISTANT, message), chatSessionId, FlowCacheData.getContext(chatSessionId));
                CustomControl customControl = (CustomControl) this.getControl(key);
                customControl.setData(resultMap);
            }
        }
    }

    /**
     * The event name must match a RequestActionType constant, or valueOf throws and customEvent
     * reports it. resultMap starts empty. Actions that push results themselves leave it empty, and
     * only a non-empty map reaches the control at the end.
     */
    private void invokeCustomEvent(String eventName, String eventArgs, String controlKey) {
        log.info("customEventTime:{} {}", eventName, System.currentTimeMillis());
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSON.parseObject(eventArgs);
        CustomControl customControl = (CustomControl) this.getControl(controlKey);
        Map<String, Object> resultMap = new HashMap<>();

        // Session id comes from the request's id first. When that is empty it falls back to the
        // page cache, except for newChat, where the empty id is kept and handed to
        // newContextInSlide.
        String chatSessionId = requestData.getString("id");
        if (StringUtils.isEmpty(chatSessionId) && !StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = getChatSessionId();
        }
        Context context = null;
        String pageId = this.getView().getPageId();

        switch (requestActionType) {
            //初始化
            case initial:
                SLIDEENV slideenv = getSlideenv();
                //侧边栏进入才进行初始化，其他情况均不进行初始化
                if (slideenv != SLIDEENV.ASSISTANT) {
                    return;
                }
                // Without an id, a context is created from the form's id field, cast to Long as
                // the assistant id, and its session id is used.
                if (StringUtils.isEmpty(chatSessionId)) {
                    Object pk = this.getModel().getValue("id");
                    chatSessionId = GaiUtils.newContextInSlide(this.getView(), chatSessionId, (Long) pk).getChatSessionId();
                }
                context = FlowCacheData.getContext(chatSessionId);
                GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
                // The user-agree flag is read per user; the icon is hidden while the tenant has
                // not agreed.
                gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(context.getUserId()));
                if (!GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId())) {
                    gaiInitConfig.setShowIcon(false);
                }
                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);

                // The context is written back before starting any pending process, so the cache
                // holds the same instance the process uses.
                FlowCacheData.putContext(chatSessionId, context);
                GaiUtils.startProcessIfHas(context, this.getView());
                break;
            //新建对话
            case newChat:
                // Creates the new context, then reads the current session id from the page cache
                // instead of using the call's return value.
                GaiUtils.newContextInSlide(this.getView(), chatSessionId, getAssId());
                //当前会话ID
                chatSessionId = getChatSessionId();
                context = FlowCacheData.getContext(chatSessionId);
                JSONObject dataJo = new JSONObject();
                dataJo.put("id", chatSessionId);
                // The client's timestamp is echoed back only when it was sent.
                String timestamp = requestData.getString("timestamp");
                if (StringUtils.isNotEmpty(timestamp)) {
                    dataJo.put("timestamp", timestamp);
                }
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
                break;
            case chat:
                context = FlowCacheData.getContext(chatSessionId);
                // Trace id and the enableDeepSeek flag are set on the shared context per message.
                // fastjson's getBooleanValue gives false when the key is absent.
                context.setChatTraceId(RequestContext.get().getTraceId());
                context.setEnableDeepSeek(requestData.getBooleanValue("enableDeepSeek"));

                Result result = null;
                // The casts need these values to be JSON strings; a number in the request would
                // throw ClassCastException.
                String controlIds = (String) requestData.getOrDefault("controlIds", "");
                //技能或智能体id
                String skillIdString = (String) requestData.getOrDefault("skillId", "");
                //Process or Agent
                String skillTypeString = (String) requestData.getOrDefault("skillType", null);
                //用户输入消息
                String input = (String) requestData.getOrDefault("input", "");

                // Runs before process resolution, so it sees the skill type as sent; only AGENT
                // types are cached.
                cacheSkillInfo(chatSessionId, skillIdString, skillTypeString);

                // No skill id means a process is chosen. An explicit processId wins, else
                // processNumber is looked up. E.g. processNumber P001 found with id 42 gives
                // skillIdString 42 with type PROCESS. If neither resolves, the id becomes null but
                // the type is still PROCESS.
                if (StringUtils.isEmpty(skillIdString)) {
                    //流程主键ID
                    String processId = (String) requestData.getOrDefault("processId", "");
                    if (StringUtils.isEmpty(processId)) {
                        //流程编码
                        String processNumber = (String) requestData.getOrDefault("processNumber", "");
                        if (!StringUtils.isEmpty(processNumber)) {
                            kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(processNumber);
                            if (process != null) {
                                processId = process.getId() + "";
                            }
                        }
                    }
                    skillIdString = StringUtils.isEmpty(processId) ? null : processId;
                    //Process or Agent
                    skillTypeString = Skill.Type.PROCESS.toString();
                    log.info("processNumber skillIdString  {}", skillIdString);
                }
                // Skill type must match a Skill.Type name exactly or valueOf throws. A non-numeric
                // skill id throws NumberFormatException. Both caught by customEvent.
                Skill.Type skillType = StringUtils.isEmpty(skillTypeString) ? null : Skill.Type.valueOf(skillTypeString);
                Long skillId = StringUtils.isEmpty(skillIdString) ? null : Long.valueOf(Long.parseLong(skillIdString));

                // With no skill and an assistant whose promptId is 0, the default assistant
                // replaces it, or an empty Assistant when none is configured.
                if (StringUtils.isEmpty(skillIdString) && context.getAssistant() != null && context.getAssistant().getPromptId() == 0) {
                    Assistant assistant = AssistantService.getDefault();
                    assistant = (assistant == null) ? new Assistant() : assistant;
                    context.setAssistant(assistant);
                }
                ChatMessage chatMessage = new ChatMessage();
                // A missing skill id is sent to the handler as 0.
                chatMessage.setSkillId(skillId == null ? 0 : skillId);
                chatMessage.setSkillType(skillType);
                chatMessage.setUserInput(input);
                chatMessage.setChatSessionId(chatSessionId);

                // paramMap entries are added after controlIds, so a paramMap key named controlIds
                // overwrites it.
                Map<String, String> inParaMap = new HashMap<>();
                inParaMap.put("controlIds", controlIds);
                if (requestData.getJSONObject("paramMap") != null) {
                    Map<String, String> paramMap = requestData.getJSONObject("paramMap").toJavaObject(new TypeReference<Map<String, String>>() {
                    });
                    inParaMap.putAll(paramMap);
                }
                chatMessage.setInParaMap(inParaMap);
                // Rebinds the business page id on the context before the handler runs.
                GaiUtils.refreshBizPageId(context, this.getView(), getAssId());
                try {
                    // FAKE_OK becomes an LLM_ERROR-coded fake error reply. Any other non-OK code
                    // only pushes waiting-done and sends nothing at once. OK sends nothing either,
                    // leaving answers to pushes.
                    result = HandlerFactory.runHandler(context, chatMessage);
                    if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                        resultMap = ResultVoHelper.buildFakeErrMsg(Errors.LLM_ERROR.getCode(), result.getErrorCode().getMessage(), chatSessionId);
                        PushMsgService.pushWaitingDone(context);
                    } else if (!result.getErrorCode().equals(Errors.OK)) {
                        PushMsgService.pushWaitingDone(context);
                    }
                } catch (KDBizException e) {
                    log.info("\u8c03\u7528\u51fa\u73b0\u5f02\u5e38({})\uff1a{}", e.getErrorCode().getCode(), e.getMessage());
                    resultMap = ResultVoHelper.buildErrMsg(e.getErrorCode().getCode(), e.getErrorCode().getMessage(), chatSessionId, context);
                    PushMsgService.pushWaitingDone(context);
                } catch (Exception e) {
                    log.info("\u8c03\u7528 \u51fa\u73b0\u5f02\u5e38\uff1a{}", e.getMessage());
                    resultMap = ResultVoHelper.buildErrMsg(Errors.internalError(e.getMessage()).getCode(),
                            e.getMessage(), chatSessionId, context);
                    PushMsgService.pushWaitingDone(context);
                }
                break;
            case openWorkFlow:
                // 打开工作流，应用
                String crossPageData = requestData.getString("crossPageData");
                String appNumber = (String) requestData.get("appNumber");
                String source = (String) requestData.get("source");
                String entityNumber = (String) requestData.get("entityNumber");
                String caption = (String) requestData.get("caption");
                GaiUtils.openApp(getView(), caption, appNumber, source, entityNumber, crossPageData);
                break;
            case getSkillList:
            case getProcessList:
                // Both list actions share this branch.
                context = FlowCacheData.getContext(chatSessionId);
                Object groupIds = requestData.get("groupIds");
                //一级菜单list
                if (groupIds == null) {
                    long assId = getAssId();
                    GaiUtils.refreshBizPageId(context, this.getView(), getAssId());
                    List<Skill> processDataList = context.getSkillList();
                    log.info("processDataIDList: {}", (processDataList.stream().map(p -> Long.valueOf(p.getId())).collect(Collectors.toSet())).toString());

                    // 许可校验
                    processDataList = getSkillListByCheckLic(context, processDataList);
                    List<Skill> skills = getInitSkill(assId, processDataList);
                    processDataList.addAll(skills);

                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                } else {
                    //selected  二级list
                    JSONArray arr = (JSONArray) groupIds;
                    List<Long> groupIdList = new ArrayList<>(arr.size());
                    for (Object item : arr) {
                        groupIdList.add(Long.parseLong((String) item));
                    }
                    List<Skill> processDataList = ProcessService.getProcessListDataByGroupIds(groupIdList.toArray(new Long[0]));
                    log.info("processDataIDList: {}", (processDataList.stream().map(p -> Long.valueOf(p.getId())).collect(Collectors.toSet())).toString());

                    // 许可校验
                    processDataList = getSkillListByCheckLic(context, processDataList);

                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                }
                break;
            case getTempSkillList:
                //临时技能数据,缓存已存在
                Object pkId = this.getModel().getValue("id");
                String temList = this.getView().getPageCache().get(TEMP_SKILL_LIST + (Long) pkId);
                List<Skill> skillList;
                if (StringUtils.isNotEmpty(temList)) {
                    List<Skill> tempskillList = JSON.parseObject(temList, new TypeReference<List<Skill>>() {

                    });
                    skillList = GaiUtils.buildSkillList(tempskillList);
                } else {
                    skillList = SkillService.getList(Long.parseLong(pkId + ""), null, null, true, false);
                }
                resultMap = ResultVoHelper.buildProcessList(skillList);
                break;
            //停止聊天
            case stopStream:
                // Cancels the session's agent run with run id 0, then stops the flow. Returning
                // skips the reply.
                ChatService.agentCancel(chatSessionId, 0l);
                context = FlowCacheData.getContext(chatSessionId);
                String taskId = requestData.getString("taskId");
                String flowId = requestData.getString("flowId");
                FlowUtils.stopChat(context, taskId, flowId);
                return;
            // 打开单据类型
            case showBillForm:
                String appId = requestData.getString("appId");
                String billFormId = requestData.getString("billFormId");
                String billPkId = requestData.getString("billPkId");
                String type = requestData.getString("type");
                String showBillCrossPageData = requestData.getString("crossPageData");
                String menuId = requestData.getString("menuId");
                context = FlowCacheData.getContext(chatSessionId);

                // App id, bill form id and bill pk id are all required. Any empty one gives an
                // INPUT_NOT_EMPTY_ERROR reply and nothing opens.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId)) {
                    resultMap = ResultVoHelper.buildErrMsg(Errors.INPUT_NOT_EMPTY_ERROR, chatSessionId, context);
                    break;
                }

                // The whole request, not just the checked fields, goes to showBillForm as
                // parameters.
                Map<String, Object> gaiParams = requestData.toJavaObject(Map.class);
                // Routing by menuId: empty opens the bill form, home opens the app, openwf opens
                // the app and a workflow chart in a new tab, and any other value opens a menu.
                if (StringUtils.isEmpty(menuId)) {
                    GaiUtils.showBillForm(this.getView(), appId, billFormId, billPkId, showBillCrossPageData, gaiParams, type);
                } else if (menuId.equals("home")) {
                    OpenPageUtils.openApp(appId, null, null, this.getView());
                } else if (menuId.equals("openwf")) {
                    OpenStyle openStyle = new OpenStyle();
                    String rootPageId = requestData.getString("rootPageId");
                    openStyle.setShowType(ShowType.MainNewTabPage);
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    // Before opening, the parent's open style is set to a new main tab and its
                    // parent page id is cleared. This view's app id and root page id are set from
                    // the request.
                    getView().getParentView().getFormShowParameter().getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().getParentView().getFormShowParameter().setParentPageId(null);
                    formShowParameter.setAppId(appId);
                    formShowParameter.setRootPageId(rootPageId);
                    OpenPageUtils.openApp(appId, null, null, this.getView());
                    WorkflowServiceHelper.viewFlowchart(pageId, billPkId, openStyle);
                } else {
                    // A menu id found in the menu_search app cache replaces the request's value;
                    // otherwise the value is used as is.
                    IAppCache appCache = EngineCache.getAppCache("menu_search");
                    String cacheMenuId = (String) appCache.get(menuId, String.class);

                    if (StringUtils.isNotEmpty(cacheMenuId)) {
                        menuId = cacheMenuId;
                    }
                    OpenPageUtils.openMenu(this.getView(), menuId, AppMetadataCache.getAppInfo(appId).getId());
                }
                break;
            //转发
            case forward:
                context = FlowCacheData.getContext(chatSessionId);
                // The type must be a ForwardType name. Only javaAction does anything; other types
                // just break.
                ForwardType forwardType = ForwardType.valueOf(requestData.getString("type"));
                if (ForwardType.javaAction == forwardType) {
                    // actionKey and forwardMsgKey name page-cache entries written earlier. Their
                    // values, not the request, hold the actions and the message.
                    String actionString = this.getView().getPageCache().get(requestData.getString("actionKey"));
                    String forwardMsgString = this.getView().getPageCache().get(requestData.getString("forwardMsgKey"));
                    String bizPageId = GaiUtils.getCurrentBizPageId(getView());
                    if (StringUtils.isNotEmpty(actionString)) {
                        // Cached actions are replayed on the current business page through a
                        // sendDynamicFormAction client action.
                        List<Object> actionResult = (List) SerializationUtils.fromJsonString(actionString, List.class);
                        Map<String, Object> arg = new HashMap<>(3);
                        arg.put("pageId", bizPageId);
                        arg.put("actions", actionResult);
                        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("sendDynamicFormAction", arg);
                    }
                    ForwardMessage forwardMessage = JSON.parseObject(forwardMsgString, ForwardMessage.class);
                    // 恢复长程
                    if (AgentServiceService.isNewFlowEngine()) {
                        FlowUtils.resume(forwardMessage.getChatSessionId(), forwardMessage.getFlowId());
                    } else {
                        // 对话
                        HandlerFactory.callback(forwardMessage);
                    }
                }
                break;
            //文件预览
            case preview:
                // The whole request is reparsed as a ContextData.Item. Returning skips the reply
                // because preview opens its own view.
                ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
                preview(getView(), item);
                return;
            case statusChanged:
                this.getView().getPageCache().put(CONTROL_VISIBLE_STATUS, requestData.getString("gaiShowStatus"));
                break;
            case showAgreement:
                showUserAgreement(requestData);
                break;
            case showTenantAgreement:
                showTenantAgreement();
                break;
            case showAboutCosmic:
                showAboutCosmic();
                break;
            case getAgentList:
                context = FlowCacheData.getContext(chatSessionId);
                // Paging actions reply by push, not by setData, so resultMap stays empty.
                PageQuery pageQuery = parsePageQuery(requestData);
                PageResult<AgentSample> getAgentPage = AgentService.getAgentSamplePage(pageQuery);
                PushMsgService.pushResult(context, ResultActionType.getAgentList.name(), getAgentPage);
                break;
            case getChatInfoList:
                context = FlowCacheData.getContext(chatSessionId);
                pageQuery = parsePageQuery(requestData);
                PageResult<ChatSessionDTO> chatInfoPage = ChatService.getChatSessionPage(pageQuery);
                PushMsgService.pushResult(context, ResultActionType.getChatInfoList.name(), chatInfoPage);
                break;
            case getChatItemList:
                //添加
                GaiUtils.newContextInSlide(this.getView(), chatSessionId, getAssId());
                context = FlowCacheData.getContext(chatSessionId);
                context.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
                context.setAssistantPageId(pageId);
                pageQuery = parsePageQuery(requestData);
                PageResult<ChatMessageDTO> chatMessagePage = ChatService.getChatMessagePage(chatSessionId, pageQuery);
                PushMsgService.pushResult(context, ResultActionType.getChatItemList.name(), chatMessagePage);
                break;
            case renameChat:
                context = FlowCacheData.getContext(chatSessionId);
                renameChat(requestData, context);
                break;
            case deleteChat:
                context = FlowCacheData.getContext(chatSessionId);
                deleteChat(requestData, context);
                break;
            case saveMsgFeedback:
                context = FlowCacheData.getContext(chatSessionId);
                saveMsgFeedback(requestData, context);
                break;
            case agentCancel:
                // runId must be a numeric string, or parsing throws.
                long runId = Long.parseLong(requestData.getString("runId"));
                ChatService.agentCancel(chatSessionId, runId);
                break;
            case saveFile:
                saveFile(requestData);
                break;
            case showForm:
                FormAnnotation formAnnotation = requestData.toJavaObject(FormAnnotation.class);
                AnnotationService.showFormByAnnotation(getView(), formAnnotation);
                break;
            case showNotification:
                showNotification(requestData);
                break;
            case keepAlive:
                // The keep-alive timestamp is refreshed on both the session context and its
                // root-page context, and each is written back. The context needs a root page id
                // with a cached root-page context.
                context = FlowCacheData.getContext(chatSessionId);
                context.setTime(System.currentTimeMillis());
                FlowCacheData.putContext(chatSessionId, context);
                String rootPageId = context.getRootPageId();
                RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
                rootPageIdContext.setTime(System.currentTimeMillis());
                FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootPageIdContext);
                break;
            case openAudio:
                context = FlowCacheData.getContext(chatSessionId);
                String audioModelId = requestData.getString("audioModelId");
                // A missing model id gives audio.002; a null result from openAudio gives
                // audio.001; otherwise the parameters are pushed.
                if (StringUtils.isEmpty(audioModelId)) {
                    resultMap = ResultVoHelper.buildErrMsg("audio.002", "audioModelId is empty", chatSessionId, context);
                    break;
                }
                AudioParam audioParam = AudioServiceHelper.openAudio(audioModelId);
                if (audioParam == null) {
                    resultMap = ResultVoHelper.buildErrMsg("audio.001", "Audio Param empty", chatSessionId, context);
                } else {
                    PushMsgService.pushResult(context, ResultActionType.openAudio.name(), audioParam);
                }
                break;
            default:
                // Unknown actions leave the map empty, so nothing is sent.
                resultMap = new HashMap<>();
                break;
        }
        // An empty map means the action replied by push or needs no reply.
        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }
    }

    /**
     * Returns the slideEnv custom parameter as a SLIDEENV, or null when absent. A failed cast is
     * logged and also yields null.
     */
    private SLIDEENV getSlideenv() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object slide = parameter.getCustomParam("slideEnv");
        SLIDEENV slideenv = null;
        try {
            slideenv = (SLIDEENV) slide;
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        return slideenv;
    }

    /**
     * Only for assistant 10000 under the product check. If the knowledge skill is already in the
     * list, it is changed in place (supportDs set, suggested asks added when present) and the
     * returned list stays empty. Otherwise the loaded skill, if any, is returned for appending.
     * Any other assistant gets an empty list.
     */
    private List<Skill> getInitSkill(long assId, List<Skill> processDataList) {
        List<Skill> skills = new ArrayList<>();
        // 智能体列表默认添加特定权益知识Skill
        if (assId == 10000 && ProductUtil.isGalaxyProduct()) {
            String vipKnowledgeSkillId = KnowledgeService.getVipKnowledgeSkillIdStr();
            Optional<Skill> find = processDataList.stream().filter(skill -> skill.getId().equals(vipKnowledgeSkillId)).findFirst();
            if (find.isPresent()) {
                Skill skill = find.get();
                skill.setSupportDs(true);
                List<SuggestedAskData> suggestedAskData = KnowledgeService.getSuggestedAskData();
                if (suggestedAskData != null && !suggestedAskData.isEmpty()) {
                    skill.setSuggestedAsks(suggestedAskData);
                }
            } else {
                Skill skill = KnowledgeService.getVipKnowledgeSkill(vipKnowledgeSkillId);
                if (skill != null) {
                    skill.setSupportDs(true);
                    skills.add(skill);
                }
            }
        }
        return skills;
    }

    /**
     * When the context needs a license check, process ids and agent ids are checked separately and
     * the union of usable ids filters the list. E.g. process 1, agents 2 and 3, usable {1} and {2}
     * keeps [1, 2]. The filter compares ids only. Without a check the same list is returned.
     */
    public static List<Skill> getSkillListByCheckLic(Context context, List<Skill> processDataList) {
        if (Context.needCheckLicense(context)) {
            // 许可过滤 process_agent
            Set<Long> processIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.PROCESS).map(s -> Long.valueOf(s.getId())).collect(Collectors.toSet());
            Set<Long> agentIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.AGENT).map(s -> Long.valueOf(s.getId())).collect(Collectors.toSet());
            // 智能体技能许可校验
            Set<Long> usedSkillIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
            // 流程技能许可校验
            usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
            log.info("usedSkillIdList: {}", usedSkillIdList.toString());
            processDataList = processDataList.stream().filter(skill -> usedSkillIdList.contains(Long.valueOf(skill.getId()))).collect(Collectors.toList());
        }
        return processDataList;
    }

    /**
     * Without a gpt_skill control, the id comes from custom parameters, and 10000 is used when
     * absent or not above zero. With the control, the form's id field is cast to Long.
     */
    public long getAssId() {
        Object pkIdO = null;
        //代表在是智能体详情
        if (this.getView().getControl("gpt_skill") == null) {
            Long assistantId = getAssistantId(this.getView().getFormShowParameter());
            if (assistantId != null && assistantId > 0) {
                return assistantId;
            } else {
                return 10000;
            }
        } else {
            pkIdO = this.getModel().getValue("id");
        }
        return (Long) pkIdO;
    }

    /**
     * 从自定义参数中获取智能体ID
     *
     * @param formShowParameter
     * @return
     */
    public Long getAssistantId(FormShowParameter formShowParameter) {
        // 自定义参数 赋智能体专用
        String assistant = (String) formShowParameter.getCustomParam("assistant");
        String chatType = (String) formShowParameter.getCustomParam("chatType");
        try {
            if ("ds".equals(chatType)) {
                return DeepSeekChatHelper.getAssId();
            } else if (StringUtils.isNotEmpty(assistant)) {
                return Long.parseLong(assistant);
            }
        } catch (NumberFormatException exp) {
            log.error(exp);
        }
        return null;
    }

    /**
     * 文件预览
     *
     * @param view
     * @param item
     */
    public static void preview(IFormView view, ContextData.Item item) {
        if (StringUtils.isEmpty(item.getFileId())) {
            log.error("\u8f93\u5165\u9700\u8981fileId");
            throw new KDBizException("\u9700\u8981fileId");
        }

        Map<String, Object> map = new HashMap<>();
        map.put("status", "success");
        map.put("uid", System.currentTimeMillis());
        final RequestContext rc = RequestContext.get();
        //预览链接
        String previewPath = FilePreviewService.getPreviewUrl(item.getContent());
        //下载链接
        String downloadPath = FilePreviewService.getDownloadUrl(item.getContent());

        // The account id is added with & when the URL already has a query, else with ?. E.g.
        // /view?a=1 becomes /view?a=1&kdcdc= plus the id, and /view becomes /view?kdcdc= plus the
        // id.
        previewPath = String.format("%s%s%s", previewPath, previewPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId());
        downloadPath = String.format("%s%s%s", downloadPath, downloadPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId());
        map.put("previewurl", previewPath);
        map.put("url", downloadPath);

        // File metadata is first read from the file app cache under filePreview plus the file id,
        // falling back to the document table.
        IAppCache fileCache = EngineCache.getAppCacheForFile();
        String cachedFileParam = (String) fileCache.get("filePreview" + item.getFileId(), String.class);
        if (StringUtils.isNotEmpty(cachedFileParam)) {
            FilePreviewParams filePreviewParams = JSON.parseObject(cachedFileParam, FilePreviewParams.class);
            map.put("name", filePreviewParams.getFileName());
            map.put("size", filePreviewParams.getSize());
            map.put("type", filePreviewParams.getFileType());
        } else {
            StringBuilder sqlBuild = new StringBuilder();
            sqlBuild.append("SELECT A.fid,A.ffilename, A.ffilesize,A.ffiletype,A.ffilepath");
            sqlBuild.append(" FROM t_gai_repo_doc_manage A");
            sqlBuild.append(" WHERE A.fentryid = ?");
            // The file id must be numeric for Long.valueOf. With several rows the last wins; with
            // none, name, size and type stay unset. A type of text is sent as txt.
            DB.query(DBRoute.of("aidb"), sqlBuild.toString(), new Object[]{Long.valueOf(item.getFileId())}, (ResultSet resultSet) -> {
                while (resultSet.next()) {
                    map.put("name", resultSet.getString("ffilename"));
                    map.put("size", resultSet.getString("ffilesize"));
                    map.put("type", resultSet.getString("ffiletype").equals("text") ? "txt" : resultSet.getString("ffiletype"));
                }
                return null;
            });
        }
        GaiUtils.preViewFile(view, map);
    }

    /**
     * Null when no session id has been put in this page's cache.
     */
    protected String getChatSessionId() {
        return this.getView().getPageCache().get("chatSessionId");
    }

    /**
     * method defaults to the tip notification and duration to 3500 ms. duration must be an
     * Integer. Error notifications ignore duration, and an unknown method shows nothing.
     */
    private void showNotification(JSONObject requestData) {
        String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
        int duration = (Integer) requestData.getOrDefault("duration", 3500);
        String msg = requestData.getString("msg");
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
            this.getView().showTipNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
            this.getView().showSuccessNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
            this.getView().showErrorNotification(msg);
        }
    }

    private void saveFile(JSONObject requestData) {
        FileMetadata fileMetadata = requestData.toJavaObject(FileMetadata.class);
        fileMetadata.setPurpose(PurposeEnum.USER.getId());
        // 保存文件
        String name = fileMetadata.getName();
        // Names ending in jpg, png or jpeg, checked case-insensitively without the dot, are
        // limited to 10 * 1024 * 1024 = 10485760 bytes. Any file is limited to 150 MiB. A rejected
        // file shows a tip and is not saved.
        if ((name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("jpeg"))
                && fileMetadata.getFileSize() > 10 * 1024 * 1024L) {
            this.getView().showTipNotification(ResManager.loadKDString("\u56fe\u7247\u6587\u4ef6\u5927\u5c0f\u4e0d\u5141\u8bb8\u8d85\u8fc710M\u3002", "GaiAgentFormPlugin_3", "ai-gai-plugin", new Object[0]));
            return;
        }
        if (fileMetadata.getFileSize() > 150 * 1024 * 1024L) {
            this.getView().showTipNotification(ResManager.loadKDString("\u666e\u901a\u6587\u4ef6\u5927\u5c0f\u4e0d\u5141\u8bb8\u8d85\u8fc7150M\u3002", "GaiAgentFormPlugin_4", "ai-gai-plugin", new Object[0]));
            return;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(fileMetadata.getName());
        fileInfo.setFileSize(fileMetadata.getFileSize());
        fileInfo.setFileType(fileMetadata.getFileType());
        fileInfo.setFileUrl(fileMetadata.getFileUrl());
        // The saved FileInfo supplies the id and URLs that are copied back onto the metadata
        // pushed to the client.
        fileInfo = FileService.save(fileInfo);
        fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
        fileMetadata.setFileUrl(fileInfo.getFileUrl());
        fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());
        // 返回结果
        String chatSessionId = getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileMetadata);
    }

    /**
     * Soft delete: the session's enable field is set to NO and saved. Only sessions owned by the
     * current user are changed; a missing or foreign session is silently skipped with no reply.
     */
    private void deleteChat(JSONObject requestData, Context context) {
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        // only the current user's own session
        if (chatInfoDo != null && chatInfoDo.getLong("user_id") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("enable", EnableEnum.NO.getKeyStr());

            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                // 更换会话id？
                requestData.put("id", context.getChatSessionId());
                log.info("delete success size: {}", saveObjs.length);
                // 返回结果
                PushMsgService.pushResult(context, ResultActionType.deleteChat.name(), requestData);
            }
        }
    }

    /**
     * Renames a session only when the current user owns it. The reply echoes the request with id
     * set to the context's session id, and is sent only after a non-empty save.
     */
    private void renameChat(JSONObject requestData, Context context) {
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        String title = requestData.getString("title");
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        // only the current user's own session
        if (chatInfoDo != null && chatInfoDo.getLong("user_id") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("name", title);

            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                // 更换会话id？
                requestData.put("id", context.getChatSessionId());
                log.info("save success size: {}", saveObjs.length);
                // 返回结果
                PushMsgService.pushResult(context, ResultActionType.renameChat.name(), requestData);
            }
        }
    }

    /**
     * Content longer than 255 characters is rejected with an error notification; otherwise the
     * stored feedback is pushed back.
     */
    private void saveMsgFeedback(JSONObject requestData, Context context) {
        Feedback feedback = JSONObject.parseObject(requestData.toJSONString(), Feedback.class);
        if (StringUtils.length(feedback.getContent()) > 255) {
            this.getView().showErrorNotification(ResManager.loadKDString(String.format("\u5185\u5bb9\u957f\u5ea6\u4e0d\u5141\u8bb8\u8d85\u8fc7%s\u3002", 255)
                    , "AbstractGaiAssistantPlugin_0", "ai-gai-plugin", new Object[0]));
            return;
        }
        feedback = ChatService.reportUserFeedback(context, feedback);
        PushMsgService.pushResult(context, ResultActionType.saveMsgFeedback.name(), feedback);
    }

    /**
     * lastId defaults to 0 and may be a number or a numeric string, since it is parsed from its
     * string form. pageSize defaults to 20 and must be an Integer.
     */
    private PageQuery parsePageQuery(JSONObject requestData) {
        PageQuery pageQuery = new PageQuery();
        long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
        int pageSize = (Integer) requestData.getOrDefault("pageSize", 20);
        String searchKey = requestData.getString("searchKey");
        pageQuery.setPageSize(pageSize);
        pageQuery.setSearchKey(searchKey);
        pageQuery.setLasId(lastId);
        return pageQuery;
    }

    /**
     * Every close clears the showAgreement flag, so the agreement can open again. For
     * agreementClose, userAgree and userDisagree set the flag; other non-null data sends the
     * config's default. Null data sends nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            CustomControl customControl = (CustomControl) getControl("gpt_gai");
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            String chatSessionId = getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        }
    }

    /**
     * Opens the tenant agreement as a read-only modal on the parent view. sendFormAction then
     * carries the parent's queued actions back through this view's response.
     */
    private void showTenantAgreement() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_privacy_agreement");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("agreementType", PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey());
        showParameter.setStatus(OperationStatus.VIEW);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }

    /**
     * The showAgreement page-cache flag blocks a second dialog until closedCallBack removes it.
     * Mobile requests get the mobile form and policy type.
     */
    private void showUserAgreement(JSONObject requestData) {
        String pageId = getView().getPageCache().get("showAgreement");
        if (StringUtils.isNotEmpty(pageId)) {
            return;
        }
        getView().getPageCache().put("showAgreement", "true");

        String formId = "gai_privacy_agreement";
        String agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY.getKey();
        FormShowParameter fsp = new FormShowParameter();
        if (isMobile(requestData)) {
            formId = "gai_privacy_agreement_m";
            agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY_M.getKey();
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreementType);
        IFormView baseView;
        Context context = FlowCacheData.getContext(getChatSessionId());
        // A slide environment whose name starts with BOS opens the dialog on the parent, with
        // ShowCloseCallBack keyed by this page id. Otherwise it opens here and closedCallBack
        // handles agreementClose. A context must exist for the current session.
        if (context.getSlideenv().toString().startsWith("BOS")) {
            fsp.setCloseCallBack(new CloseCallBack(ShowCloseCallBack.class.getName(), getView().getPageId()));
            baseView = getView().getParentView();
        } else {
            fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
            baseView = getView();
        }
        baseView.showForm(fsp);
        getView().sendFormAction(baseView);
    }

    /**
     * A missing isMobile gives false; a present value must be a Boolean.
     */
    private boolean isMobile(JSONObject requestData) {
        Object mobile = requestData.get("isMobile");
        if (mobile != null) {
            return (Boolean) mobile;
        }
        return false;
    }

    /**
     * Opens the about form as a modal on the parent view and relays the parent's actions through
     * this view.
     */
    private void showAboutCosmic() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_about_cosmic");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }

    /**
     * Stores the config's assistant id under _chat_session_assistant_cache_ in the app cache named
     * by the session id. An empty session id writes nothing.
     */
    public void cacheAssistantInfo(GaiInitConfig gaiInitConfig) {
        String assistantAppCacheKey;
        if (!StringUtils.isEmpty(gaiInitConfig.getChatSessionId())) {
            assistantAppCacheKey = gaiInitConfig.getChatSessionId();
            IAppCache hisAssistantIdAppCache = EngineCache.getAppCache(assistantAppCacheKey);
            if (hisAssistantIdAppCache != null) {
                String assistantId = gaiInitConfig.getAssistantId();
                hisAssistantIdAppCache.put("_chat_session_assistant_cache_", assistantId);
            }
        }

    }

    /**
     * Stores the skill id under _chat_session_agent_cache_ in the session's app cache, only for
     * type AGENT (any letter case) and a non-empty session id.
     */
    private void cacheSkillInfo(String chatSessionId, String skillId, String skillType) {
        if (!StringUtils.isEmpty(chatSessionId)) {
            IAppCache hisAssistantIdAppCache = EngineCache.getAppCache(chatSessionId);
            if (hisAssistantIdAppCache != null && StringUtils.equalsIgnoreCase(skillType, "AGENT")) {
                hisAssistantIdAppCache.put("_chat_session_agent_cache_", skillId);
            }
        }

    }
}
