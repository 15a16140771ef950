/*
 * Form plugin for the H5 assistant chat page. initialize caches whether the page was opened with
 * chatType "ds". beforeBindData sends anonymous users to login; otherwise it resolves and
 * validates the assistant, caches the outcome under "checked", and on success pushes the initial
 * config to the "gpt_gai" custom control. customEvent ignores every event until that check has
 * passed; it answers getSkillList and doLogin itself and passes any other event to the parent
 * plugin. The page cache stores only strings, so flags are kept as "true"/"false", and an absent
 * key reads back as false.
 */
package kd.ai.gai.plugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * h5-Assistant-Chat-Plugin
 */
public class H5AssistantChatPlugin extends AbstractGaiAssistantPlugin {
    private static final Log log = LogFactory.getLog(H5AssistantChatPlugin.class);

    /* 1 参数页面属性 */
    private static final String AI_H5_LOGIN_URL = "h5loginurl";

    /* 2 错误message key */
    private static final String ERROR_MSG_DESCRIPTION_1 = "该助手信息不存在。";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_1 = "H5AssistantChatPlugin_1";

    private static final String ERROR_MSG_DESCRIPTION_2 = "助手未启用。";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_2 = "H5AssistantChatPlugin_2";

    private static final String ERROR_MSG_DESCRIPTION_3 = "助手未发布至H5。";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_3 = "H5AssistantChatPlugin_3";

    private static final String ERROR_MSG_DESCRIPTION_0 = "助手信息有误。";
    private static final String H5_ASSISTANT_CHAT_PLUGIN_0 = "H5AssistantChatPlugin_0";

    /* 3.1 cache Key */
    private static final String IS_DS = "isDs";
    /**
     * Cache key for the assistant check result; customEvent reads it before acting on any event.
     */
    private static final String CHECKED = "checked";

    /**
     * Bound in initialize; assistantInit pushes data to it only when it is non-null.
     */
    private CustomControl customcontrol;

    @Override
    public void initialize() {
        this.customcontrol = this.getControl("gpt_gai");
        IFormView dmView = this.getView();
        FormShowParameter showParameter = dmView.getFormShowParameter();
        String chatType = (String) showParameter.getCustomParam("chatType");
        // Any other chatType, including a missing one, stores "false".
        boolean isDs = "ds".equals(chatType);
        putCache(IS_DS, String.valueOf(isDs));
    }

    @Override
    public void beforeBindData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        // A user id below 1 is treated as not logged in; the client is told to open the login URL
        // and binding stops there.
        if (currUserId < 1L) {
            doLogin();
            return;
        }

        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        formShowParameter.setCustomParam("slideEnv", "H5");

        Long assId = getAssistantId(formShowParameter);
        // When no id resolves, CHECKED is never written, so getBooleanCache reads false and
        // customEvent ignores later events.
        if (assId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(ERROR_MSG_DESCRIPTION_0, H5_ASSISTANT_CHAT_PLUGIN_0, AI_GAI_PLUGIN));
            return;
        }

        boolean checked = checkAssistant(assId);
        // The result is cached even when it is false, so customEvent blocks events for an invalid
        // assistant.
        putCache(CHECKED, String.valueOf(checked));
        if (checked) {
            assistantInit(formView, assId);
        }
    }

    private boolean checkAssistant(Long assId) {
        // Three checks run in order, each ending with its own message: the record must exist,
        // "enable" must be true, and "type" must equal "C".
        DynamicObject assistantConfigDy = BusinessDataServiceHelper.loadSingle(assId, GAI_GPT_ASSISTANT_CONFIG);
        if (assistantConfigDy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(ERROR_MSG_DESCRIPTION_1, H5_ASSISTANT_CHAT_PLUGIN_1, AI_GAI_PLUGIN));
            return false;
        }

        if (!assistantConfigDy.getBoolean("enable")) {
            this.getView().showErrorNotification(ResManager.loadKDString(ERROR_MSG_DESCRIPTION_2, H5_ASSISTANT_CHAT_PLUGIN_2, AI_GAI_PLUGIN));
            return false;
        }

        if (!"C".equals(assistantConfigDy.getString("type"))) {
            this.getView().showErrorNotification(ResManager.loadKDString(ERROR_MSG_DESCRIPTION_3, H5_ASSISTANT_CHAT_PLUGIN_3, AI_GAI_PLUGIN));
            return false;
        }

        return true;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // 助手校验未通过时直接返回
        if (!getBooleanCache(CHECKED)) {
            return;
        }

        String eventName = e.getEventName();
        // The event args are parsed as JSON, and their "id" is taken as the chat session id.
        JSONObject requestData = JSON.parseObject(e.getEventArgs());
        String chatSessionId = requestData.getString("id");

        Context context = null;
        Map<String, Object> resultMap = new HashMap<>();

        if ("getSkillList".equals(eventName)) {
            // If no context is cached for this session, a new one is created and looked up under
            // the session id that the new context got.
            context = FlowCacheData.getContext(chatSessionId);
            if (context == null) {
                chatSessionId = GaiUtils.newContextInSlide(this.getView(), null, getAssistantId(this.getView().getFormShowParameter())).getChatSessionId();
                context = FlowCacheData.getContext(chatSessionId);
            }

            List<Skill> processDataList = context.getSkillList();
            // Skill ids are logged as a set, so duplicate ids appear once.
            log.info("processDataIDList: {}", processDataList.stream().map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet()).toString());

            // The skills pass through the inherited license check before being sent; returning
            // here keeps the parent from handling the same event.
            processDataList = getSkillListByCheckLic(context, processDataList);
            resultMap = ResultVoHelper.buildProcessList(processDataList);
            customcontrol.setData(resultMap);
            return;
        }

        if ("doLogin".equals(eventName)) {
            doLogin();
            return;
        }

        // Events other than the two handled above go to the parent plugin's handling.
        super.customEvent(e);
    }

    private void doLogin() {
        // The client opens the login URL through an "openUrl" action with openStyle "0".
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>(8);
        mpURL.put("url", createLoginUrl());
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    private void assistantInit(IFormView formView, Long assId) {
        // 新建上下文，并获取上下文参数
        RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(formView, null, assId);
        Map<String, String> crossPageData = rootPageIdContext.getData();
        GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView, rootPageIdContext.getChatSessionId(), assId);
        // Side-switch visibility and assistant info are cached only when the init config carries a
        // chat user; the control still receives the config either way.
        if (gaiInitConfig.getChatUser() != null) {
            formView.getPageCache().put("control_visible_status", String.valueOf(gaiInitConfig.getSwitchSide()));
            cacheAssistantInfo(gaiInitConfig);
        }

        if (customcontrol != null) {
            // The ds flag cached in initialize marks the config as DeepSeek before it is built
            // into the control data.
            if (getBooleanCache(IS_DS)) {
                gaiInitConfig.setDs(true);
            }

            Map<String, Object> data = ResultVoHelper.buildInitial(gaiInitConfig);
            customcontrol.setData(data);
        }
    }

    /* 封装的常用方法 */
    private String createLoginUrl() {
        // The redirect back to ai/h5/chat.do carries every custom param except userId=guest, each
        // prefixed with "&"; for example {chatType=ds, userId=guest} gives
        // "ai/h5/chat.do?&chatType=ds".
        String domain = getDomainUrl();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            if ("userId".equalsIgnoreCase(entry.getKey()) && "guest".equalsIgnoreCase(entry.getValue() + "")) {
                continue;
            }

            builder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }

        // 完整的跳转链接，一级跳转地址要编码
        String redirectUrl = domain + "ai/h5/chat.do" + "?" + builder;
        String encode = null;
        try {
            // The full redirect is encoded once as a whole, so it can travel as a single query
            // value of the login URL.
            encode = URLEncoder.encode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // A configured login URL is used as a prefix with the encoded redirect appended directly;
        // if it is blank, the domain's login.html?redirect= is used instead.
        String url = getLoginUrl();
        if (StringUtils.isBlank(url)) {
            return getDomainUrl() + "login.html?redirect=" + encode;
        }

        return url + encode;
    }

    private String getLoginUrl() {
        // Reads this app's parameters for the root org from cache and returns h5loginurl, or null
        // when no parameters are found.
        AppParam appParam = new AppParam("3ACHGCGWU9MJ", OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> objectMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (!objectMap.isEmpty()) {
            return (String) objectMap.get(AI_H5_LOGIN_URL);
        }

        return null;
    }

    private String getDomainUrl() {
        String domain = UrlService.getDomainContextUrl();
        // A trailing slash is ensured so that relative paths such as "ai/h5/chat.do" can be
        // appended directly.
        if (domain.endsWith("/")) {
            return domain;
        } else {
            return domain + "/";
        }
    }

    /* 页面缓存 */
    private String getCache(String key) {
        return this.getPageCache().get(key);
    }

    private void putCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    private boolean getBooleanCache(String key) {
        return Boolean.parseBoolean(this.getCache(key));
    }

}
