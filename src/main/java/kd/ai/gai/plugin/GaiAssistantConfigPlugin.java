/*
 * Drives the assistant configuration form: it loads a stored assistant, switches between the H5
 * layout (type "C") and the custom layout, and builds the shareable chat URL. The skill list being
 * edited lives in the page cache under "skill_id_list_cache" plus the assistant id. The gpt_skill
 * control's custom events and the F7 picker callbacks fill that cache, and reads fall back to
 * SkillService when it is empty. Saving takes two rounds: beforeDoOperation cancels the user's
 * save and asks gpt_skill to confirm its list. The doSaveSkillList event then sets the
 * "do_save_skill_mark" flag, invokes save again, stores the skills and pushes fresh init data to
 * the gpt_gai preview.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.ass.GaiAssistantSharePlugin;
import kd.ai.gai.plugin.ass.ReleaseChannel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 助手配置
 *
 */
public class GaiAssistantConfigPlugin extends AbstractGaiAssistantPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(GaiAssistantConfigPlugin.class);
    public static final String AI_H5_CHAT_DO = "ai/h5/chat.do";
    public static final String KEY_PROMPT = "flexpanel_prompt";
    public static final String GAI_GPT_CONTROL = "gpt_gai";
    public static final String SKILL_ID_LIST = "skillIdList";
    public static final String DO_SAVE_SKILL_LIST = "do_save_skill_mark";
    public static final String ASSISTANT_MSG = "assistantMsg";
    private static final String H5_URL_LABEL = "h5url_label";
    private static final String VECTOR_COPY_URL = "vectorcopyurl";
    /**
     * Panels shown only for the H5 type "C"; CUSTOM_FLEX holds the panels shown for every other
     * type, and each layout method hides the other group.
     */
    private static final String[] H5FLEX = {"flexpanel_h5url", "flexpanel_guest"};
    private static final String[] CUSTOM_FLEX = {"flexpanelap14", "flexpanelap142"};
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_3 = "GaiAssistantConfigPlugin_3";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_4 = "GaiAssistantConfigPlugin_4";
    private static final String MSG_DESCRIPTION_3 = "请先完成配置并保存数据。";
    private static final String MSG_DESCRIPTION_4 = "数据已修改，请先保存配置。";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    /**
     * Controls handled by click: vectorcopyurl copies the cached H5 URL, and the other three open
     * the share form.
     */
    private static final String[] COPY_NAME = {"copyflexpanelap", "copyvectorap", "copylabelap", "vectorcopyurl"};
    private static final String GAI_H5_SHARE_URL = "gai_h5_share_url";
    private static final String TYPE = "type";
    /**
     * Type codes stored in the "type" field: "C" selects the H5 layout, "A" is forced for the
     * record with id 10000, and any non-empty value other than "C" gets the custom layout.
     */
    private static final String H5 = "C";
    private static final String DEFAULT_TYPE = "A";
    public static final String CUSTOM = "B";

    @Override
    public void initialize() {
        // The copy controls need click listeners so that click receives them, and this plugin also
        // listens for row clicks on the entryentity grid.
        addClickListeners(COPY_NAME);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        super.beforeBindData(e);
        Object pkId = this.getModel().getValue("id");
        // A null or 0 id means a new, unsaved record. Otherwise the bill is reloaded by its key,
        // the caption takes the name, and dataChanged is reset so the reload does not count as a
        // user edit.
        if (pkId != null && !(pkId + "").equals("0")) {
            IBillModel model = (IBillModel) this.getModel();
            model.load(pkId);
            this.getView().getFormShowParameter().setCaption(getStringValue(model.getValue("name")));
            this.getModel().setDataChanged(false);
        }
        // For the record with id 10000 the type is fixed to "A" and the flexpanelap141 and
        // flex_tips panels are hidden.
        if (pkId != null && ((long)pkId) == 10000) {
            this.getModel().setValue(TYPE, DEFAULT_TYPE);
            this.getView().setVisible(false, new String[]{"flexpanelap141", "flex_tips"});
        }
    }

    /**
     * Turns a field value into display text: null gives "", a String is returned as is, a
     * multilingual OrmLocaleValue gives its value for the current locale, and anything else uses
     * toString.
     */
    private String getStringValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localeValue = (OrmLocaleValue) value;
            return localeValue.getLocaleValue();
        }
        return value.toString();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        FormShowParameter parameter = formView.getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        Long pkId = (Long) this.getModel().getValue("id");
        setReleaseChannel(pkId);
        assistantFormInit(formView, null, pkId);
        // The stored type is copied into the asstype selector and into the "chooseType" cache
        // entry, which beforeDoOperation writes back to "type" on save; then the matching layout
        // is shown.
        Object type = this.getModel().getValue("type");
        if (type != null && !"".equals(type)) {
            this.getModel().setValue("asstype", type);
            this.getPageCache().put("chooseType", (String) type);
            if (type.equals(H5)) {
                h5EditPage();
            } else {
                customEditPage();
            }
        }
        // Resets the change flag after the programmatic setValue calls above (picture, asstype),
        // so click does not report unsaved changes right after loading.
        this.getModel().setDataChanged(false);
    }

    /**
     * Sets a default avatar URL on the host returned by getHost. For id 10000 it is set only when
     * picture is empty, for id 0 (a new record) it is always set, and other ids are left
     * unchanged.
     */
    private void setReleaseChannel(Long pkId) {
        if (pkId == 10000) {
            Object picture = this.getModel().getValue("picture");
            if (null == picture || "".equals(picture)) {
                this.getModel().setValue("picture", getHost() + "/kingdee/gai/images/pc/icon/Cosmic_48_48.png");
            }
        } else if (pkId == 0) {
            this.getModel().setValue("picture", getHost() + "/kingdee/gai/images/pc/tool/avatar.png");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change of asstype matters here: the first change entry's non-empty new value is
        // remembered in "chooseType" and the layout follows it; a null or empty value changes
        // nothing.
        if ("asstype".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null && !"".equals(newValue)) {
                    String type = newValue + "";
                    this.getPageCache().put("chooseType", type);
                    if (type.equals(H5)) {
                        h5EditPage();
                    } else {
                        customEditPage();
                    }
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView formView = this.getView();
        FormShowParameter parameter = formView.getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        // Runs the same form setup for a new record as afterBindData, but without type or avatar
        // handling.
        assistantFormInit(formView, null, (Long) this.getModel().getValue("id"));
    }

    private void customEditPage() {
        this.getView().setVisible(false, H5FLEX);
        this.getView().setVisible(true, CUSTOM_FLEX);
        // The prompt panel is hidden here; the skill list events later show it only when two or
        // more skills are listed.
        this.getView().setVisible(false, new String[]{KEY_PROMPT});
    }

    private void h5EditPage() {
        this.getView().setVisible(true, H5FLEX);
        this.getView().setVisible(false, CUSTOM_FLEX);
        // The URL is rebuilt every time the H5 layout is shown, so the assistant and guest
        // parameters match the current record.
        buildUrl();
    }

    /**
     * Builds the H5 chat link: the domain context URL gets one trailing slash and
     * "ai/h5/chat.do?accountId=" plus the current account. "&assistant=" plus the id is added only
     * when the id is above 0, and "&userId=guest" is added when isguest is ticked. The link is
     * shown in the h5url label and cached for copying and sharing.
     */
    private void buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(addEndString(UrlService.getDomainContextUrl())).append(AI_H5_CHAT_DO);
        Long value = (Long) this.getModel().getValue("id");
        builder.append("?accountId=").append(RequestContext.get().getAccountId());
        if (value > 0L) {
            builder.append("&assistant=").append(value);
        }
        boolean isGuest = (boolean) this.getModel().getValue("isguest");
        if (isGuest) {
            builder.append("&userId=guest");
        }
        Label label = (Label) this.getControl("h5url");
        label.setText(builder.toString());
        this.getPageCache().put(H5_URL_LABEL, builder.toString());
    }

    /**
     * Makes sure exactly one slash separates the context URL from the path: "x" becomes "x/", and
     * "x/" is kept.
     */
    private String addEndString(String domainContextUrl) {
        if (domainContextUrl.endsWith("/")) {
            return domainContextUrl;
        }
        return domainContextUrl + "/";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // The layout choice cached from afterBindData or propertyChanged becomes the saved
            // type.
            String choose = this.getPageCache().get("chooseType");
            this.getModel().setValue(TYPE, choose);
            String picture = (String)this.getModel().getValue("picture");
            // A blank avatar cancels the save with a tip before the skill round trip starts.
            if (StringUtils.isBlank(picture)) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传头像。","RelChannelPlugin_4",AI_GAI_PLUGIN,new Object[0]));
                args.setCancel(true);
                return;
            }
            String doSave = this.getView().getPageCache().get(DO_SAVE_SKILL_LIST);
            // First pass of a save: without the flag, gpt_skill gets a pre-save request and the
            // save is cancelled. Its reply arrives in invokeCustomEvent as doSaveSkillList, which
            // saves again, or doNotSaveSkillList, which shows an error.
            if (StringUtils.isEmpty(doSave)) {
                Map<String, Object> resultMap = ResultVoHelper.buildPreSaveSkillList();
                CustomControl customControl = (CustomControl) this.getControl("gpt_skill");
                customControl.setData(resultMap);
                args.setCancel(true);
            }
            // The flag is cleared on every save so the next user-started save goes through the
            // confirmation round trip again.
            this.getView().getPageCache().put(DO_SAVE_SKILL_LIST, null);
        }
    }

    /**
     * Returns the client context path with one trailing slash removed, so the avatar paths
     * starting with "/" do not get a double slash; null or empty is returned unchanged.
     */
    private String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        this.getView().getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        // Only events from the gpt_skill control are handled here; all other keys go to the base
        // plugin.
        if (key.equals("gpt_skill")) {
            invokeCustomEvent(eventName, eventArgs, key);
        } else {
            super.customEvent(e);
        }
    }

    private void invokeCustomEvent(String eventName, String eventArgs, String controlKey) {
        // The event name must match a RequestActionType constant after trimming, otherwise valueOf
        // throws IllegalArgumentException. Anything left in resultMap is sent back to gpt_skill at
        // the end.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName.trim());
        JSONObject requestData = JSON.parseObject(eventArgs);
        CustomControl customControl = (CustomControl) this.getControl(controlKey);
        Map<String, Object> resultMap = new HashMap<>();
        switch (requestActionType) {
            // Keeps the edited list in the cache without saving and refreshes the gpt_gai preview;
            // the prompt panel shows only when the list has at least two skills. Nothing is sent
            // back to gpt_skill because resultMap stays empty.
            case saveTempSkillList:
                Object pkId = this.getModel().getValue("id");
                String skillJsonArrString = requestData.getString("skillList");
                List<Skill> skillList = JSON.parseObject(skillJsonArrString, new TypeReference<List<Skill>>() {});
                this.getView().setVisible(!(skillList == null || skillList.isEmpty() || skillList.size() == 1), new String[]{KEY_PROMPT});
                this.getView().getPageCache().put("skill_id_list_cache" + (Long) pkId, skillJsonArrString);
                CustomControl gptGaiControl = (CustomControl) this.getControl("gpt_gai");
                gptGaiControl.setData(ResultVoHelper.buildProcessList(skillList));
                break;
            // Answers gpt_skill with the cached list, or with the stored list when nothing is
            // cached.
            case getTempSkillList:
                pkId = this.getModel().getValue("id");
                skillList = getTemList((Long) pkId);
                this.getView().setVisible(!(skillList == null || skillList.isEmpty() || skillList.size() == 1), new String[]{KEY_PROMPT});
                resultMap = ResultVoHelper.buildProcessList(skillList);
                break;
            // Needs no work here; the empty map means no reply is sent.
            case preSaveSkillList:
                break;
            case doSaveSkillList:
                // The flag must be set before invokeOperation below, so that beforeDoOperation
                // lets this save through instead of cancelling it again.
                this.getView().getPageCache().put(DO_SAVE_SKILL_LIST, "true");
                //保存agent 列表 并保存 配置 最后返回skilllist
                String str = requestData.getString("skillList");
                this.getView().getPageCache().put("skill_id_list_cache" + (Long) this.getModel().getValue("id"), str);
                skillList = JSON.parseObject(str, new TypeReference<List<Skill>>() {});
                //保存主表数据 然后保存skill
                String introduce = getStringValue(this.getModel().getValue("introduce"));
                if (introduce != null) {
                    this.getModel().setValue("introduce",GaiUtils.removeExtraNewLines(introduce));
                }
                // A record without a number gets one generated by ReleaseChannel before saving.
                String number = (String) this.getModel().getValue("number");
                if (StringUtils.isEmpty(number)) {
                    this.getModel().setValue("number", ReleaseChannel.createNumber());
                }
                OperationResult result = this.getView().invokeOperation("save");
                // Skills are stored only after the main record saved, using its first saved key; a
                // failed save sends no reply.
                if (result.isSuccess()) {
                    long id = (long) result.getSuccessPkIds().get(0);
                    resultMap = saveSkillAndSendMsg(skillList, id);
                }
                break;
            case doNotSaveSkillList:
                // The front end refused the list, so its message is shown as an error and the save
                // stays cancelled.
                String errMsg = requestData.getString("msg");
                this.getView().showErrorNotification(errMsg);
                break;
            // Both pickers open with the ids already in the list preselected; the result comes
            // back in closedCallBack.
            case doAddAgent:
                JSONArray skillIdArr = requestData.getJSONArray(SKILL_ID_LIST);
                showSkillF7("gai_agent", skillIdArr);
                break;
            case doAddProcess:
                JSONArray processIdArr = requestData.getJSONArray(SKILL_ID_LIST);
                showSkillF7("gai_process", processIdArr);
                break;
            default:
                resultMap = new HashMap<>();
                break;
        }

        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }

    }

    /**
     * Prefers the cached, unsaved list for this assistant; an absent or empty entry
     * (saveSkillAndSendMsg caches "") falls back to SkillService.getList.
     */
    public List<Skill> getTemList(Long assId) {
        String temList = this.getView().getPageCache().get("skill_id_list_cache" + assId);
        List<Skill> skillList;
        if (StringUtils.isNotEmpty(temList)) {
            skillList = JSON.parseObject(temList, new TypeReference<List<Skill>>() {});
        } else {
            skillList = SkillService.getList(assId, null, null, true, false);
        }
        return skillList;
    }

    /**
     * Replaces the stored skills of the assistant, starts a new chat context in the slide, and
     * empties the cache so later reads come from storage. It then sends gpt_gai an "initial"
     * action with the assistant's settings and a "processList" action with the skills. The URL is
     * rebuilt because a newly saved record now has an id above 0. The same map is returned as the
     * reply to gpt_skill.
     */
    public Map<String, Object> saveSkillAndSendMsg(List<Skill> skillList, long pkId) {
        Map<String, Object> resultMap = new HashMap<>();
        //保存
        SkillService.clearAndSaveList(pkId, skillList);
        GaiUtils.newContextInSlide(this.getView(),  getChatSessionId(), pkId );
        this.getView().getPageCache().put("skill_id_list_cache" + pkId, "");
        //转换成 initmsg
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        Assistant assistant = AssistantService.getOne(pkId);
        // If no assistant is found, the initial action carries an empty GaiInitConfig.
        if (null != assistant){
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);
            }
            gaiInitConfig.setAssistantId(StrUtils.longAsString(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
            gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId()));
        }

        ActionVO actionVO1 = new ActionVO();
        actionVO1.setType(ResultActionType.initial);
        actionVO1.setData(gaiInitConfig);
        ActionVO actionVO2 = new ActionVO();
        actionVO2.setType(ResultActionType.processList);
        actionVO2.setData(skillList);
        resultMap.put("time", System.currentTimeMillis() + "");
        List<ActionVO> list = new ArrayList<>();
        list.add(actionVO1);
        list.add(actionVO2);
        resultMap.put("actionList", list);
        CustomControl gptGaiControl = (CustomControl) this.getControl("gpt_gai");
        if (!resultMap.isEmpty()) {
            gptGaiControl.setData(resultMap);
        }
        buildUrl();
        return resultMap;
    }


    /**
     * The action id is the form id passed to CloseCallBack in showSkillF7; other callbacks are
     * left to the base plugin.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(GaiFormIdEnum.GAI_AGENT.getId()) || event.getActionId().equals(GaiFormIdEnum.GAI_PROCESS.getId())) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
                List<Skill> temList = getTemList((Long) this.getModel().getValue("id"));
                List<Long> skillIds = new ArrayList<>();
                if (!temList.isEmpty()) {
                    // Skill ids are kept as strings and parsed to long to compare with the
                    // picker's Long keys.
                    List<Long> collect = temList.stream().map(v -> Long.parseLong(v.getId())).collect(Collectors.toList());
                    skillIds.addAll(collect);
                }
                List<Long> selectedIdList = new ArrayList<>(listSelectedRowCollection.size());
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    //计算新选的 agent ids
                    Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                    // Rows already in the list are skipped so the same agent or process is not
                    // added twice.
                    if (skillIds.contains(primaryKeyValue)) {
                        continue;
                    }
                    selectedIdList.add(primaryKeyValue);
                }
                //查询详情
                PageQuery pageQuery = new PageQuery();
                // One query of page size 100 fetches the details of the newly chosen ids. Its
                // result is used only in the agent branch; processes are looked up again by id
                // below.
                pageQuery.setPageSize(100);
                pageQuery.setIdList(selectedIdList);
                PageResult<Agent> agentPage = AgentService.getAgentPage(pageQuery);
                List<Agent> agentList = agentPage.getList();

                CustomControl customControl = (CustomControl) this.getControl("gpt_skill");
                CustomControl customControl2 = (CustomControl) this.getControl("gpt_gai");
                List<Skill> skills = new ArrayList<>(10);
                // Agents are mapped to Skill objects via getSkill, and processes come from
                // ProcessService by the same new ids.
                if ("gai_agent".equals(event.getActionId())) {
                    for (Agent agent : agentList) {
                        Skill skill = getSkill(agent);
                        skills.add(skill);
                    }
                }else {
                    skills = ProcessService.getProcessByIds(selectedIdList);
                }
                if (skills != null) {
                    temList.addAll(skills);
                }
                // The merged list, old entries first and new ones after, refreshes both the skill
                // editor and the gpt_gai preview.
                customControl.setData(ResultVoHelper.buildProcessList(temList));
                customControl2.setData(ResultVoHelper.buildProcessList(temList));
            }
        }
    }

    /**
     * Copies an agent into a Skill of type AGENT: the id becomes a string, and the description
     * becomes serviceDes.
     */
    private static Skill getSkill(Agent agent) {
        Skill skill = new Skill();
        skill.setId(agent.getAgentId() + "");
        skill.setName(agent.getName());
        skill.setNumber(agent.getNumber());
        skill.setType(Skill.Type.AGENT);
        skill.setPicture(agent.getPicture());
        skill.setBgColor(agent.getBgColor());
        skill.setPrologue(agent.getPrologue());
        skill.setServiceDes(agent.getDescription());
        return skill;
    }

    /**
     * Opens a modal bos_listf7 lookup list, 1200 by 700 pixels, over formId, limited to enabled
     * rows and preselecting the given ids. The form id doubles as the callback action id that
     * closedCallBack checks.
     */
    private void showSkillF7(String formId, JSONArray selectedIdJsonArr) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setShowApproved(true);
        lsp.setBillFormId(formId);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700px");
        inlineStyleCss.setWidth("1200px");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        lsp.setLookUp(true);
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        RequestContext.get().getCurrUserId();
        MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
        BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
        List<QFilter> qFilters = Collections.singletonList(qFilter);
        lsp.getListFilterParameter().setQFilters(qFilters);
        lsp.setLookUp(true);
        Long[] idList = new Long[selectedIdJsonArr.size()];
        for (int i = 0; i < selectedIdJsonArr.size(); i++) {
            idList[i] = selectedIdJsonArr.getLong(i);
        }
        lsp.setSelectedRows(idList);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), formId));
        this.getView().showForm(lsp);
    }

    @Override
    public void click(EventObject evt) {
        // Only the copy controls are handled. Unsaved changes block all of them with a tip,
        // because the URL and the share data come from the saved record.
        super.click(evt);
        Control source = (Control) evt.getSource();
        List<String> list = Arrays.asList(COPY_NAME);
        if (list.contains(source.getKey())) {
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                this.getView().showTipNotification(ResManager.loadKDString(MSG_DESCRIPTION_4,GAI_ASSISTANT_CONFIG_PLUGIN_4,AI_GAI_PLUGIN,new Object[0]));
                return;
            }
            // vectorcopyurl copies the URL that buildUrl cached, and the other copy controls open
            // the share form.
            if (VECTOR_COPY_URL.equals(source.getKey())) {
                GaiAssistantSharePlugin.copy(this.getPageCache().get(H5_URL_LABEL), this.getView());
                return;
            }
            Long value = (Long) this.getModel().getValue("id");
            // A record with id 0 has not been saved yet, so sharing shows the tip to configure and
            // save first.
            if (value > 0) {
                showShareForm(value);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(MSG_DESCRIPTION_3,GAI_ASSISTANT_CONFIG_PLUGIN_3,AI_GAI_PLUGIN,new Object[0]));
            }
        }
    }

    /**
     * Passes the name, opening speech, cached H5 URL and current skill list under "assistantMsg"
     * to the modal gai_h5_share_url form.
     */
    private void showShareForm(Long value) {
        Map<String, Object> map = new HashMap<>();
        Object name = this.getModel().getValue("name");
        Object openingspeech = this.getModel().getValue("openingspeech");
        map.put("name", getStringValue(name));
        map.put("openingspeech", getStringValue(openingspeech));
        map.put("url", this.getPageCache().get(H5_URL_LABEL));
        map.put("skillList", getTemList(value));
        FormShowParameter bsp = new FormShowParameter();
        bsp.setFormId(GAI_H5_SHARE_URL);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setCustomParam(ASSISTANT_MSG, map);
        this.getView().showForm(bsp);
    }
}
