package kd.ai.gai.core.util;

import java.util.UUID;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the assistant: page ids and chat contexts.
 */
public final class GaiUtils {
    private GaiUtils() {
    }

    /** Closes a stream, ignoring a failure to close; null is ignored. */
    public static void safeClose(java.io.InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (java.io.IOException e) {
            // nothing left to do with a stream that cannot be closed
        }
    }

    /** The address of the web client (scheme, host, port and context path), without a closing "/". */
    public static String getHost() {
        String path = kd.bos.context.RequestContext.get().getClientFullContextPath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The root page of a view: the page its session was opened from, or the view itself. */
    public static String getRootPageId(IFormView view) {
        String rootPageId = view.getFormShowParameter().getRootPageId();
        return StringUtils.isEmpty(rootPageId) ? view.getPageId() : rootPageId;
    }

    /**
     * Starts a new chat session for the prompt playground of a view: its context answers to the
     * view's page, and the page cache keeps the session id under "chatSessionId".
     */
    public static void newContextInPrompt(IFormView view) {
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        Context context = new Context(RequestContext.get().getCurrUserId(), chatSessionId);
        context.setRootPageId(view.getPageId());
        context.setSlideenv(kd.ai.gai.core.enuz.SLIDEENV.PLAYGROUND);
        FlowCacheData.putContext(chatSessionId, context);
        view.getPageCache().put("chatSessionId", chatSessionId);
    }

    /**
     * Starts a new chat session for the agent playground of a view: its context answers to the
     * view's page, and the page cache keeps the session id under "chatSessionId".
     */
    public static void newContextInAgentPlayground(IFormView view) {
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        Context context = new Context(RequestContext.get().getCurrUserId(), chatSessionId);
        context.setRootPageId(view.getPageId());
        context.setSlideenv(SLIDEENV.AGENT);
        FlowCacheData.putContext(chatSessionId, context);
        view.getPageCache().put("chatSessionId", chatSessionId);
    }

    /** Marks whether the user has agreed to the privacy policy (see {@link GptPrivacyHelper#isUserAgree}). */
    public static void setUserAgree(kd.ai.gai.core.domain.dto.GaiInitConfig config, long userId) {
        config.setUserAgree(GptPrivacyHelper.isUserAgree(userId));
    }

    /** The entries of a JSON object as texts; an empty map for null. */
    public static java.util.Map<String, String> toMap(com.alibaba.fastjson.JSONObject json) {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        if (json != null) {
            json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }

    /**
     * Makes the chat context of the assistant panel on a view's root page and caches it; the view's
     * page cache keeps the session id under "chatSessionId". Without a chat session id the root
     * page's session goes on when the panel opens, and a new one starts when the view already shows
     * that session (a new chat) or the root page has none. A root page's first context holds the
     * cross-page data the page was opened with; a new chat keeps what is left of it.
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, Long assistantId) {
        String rootPageId = getRootPageId(view);
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(rootPageId);
        String sid = chatSessionId;
        if (StringUtils.isEmpty(sid)) {
            boolean goesOn = rootContext != null
                    && !rootContext.getChatSessionId().equals(view.getPageCache().get("chatSessionId"));
            sid = goesOn ? rootContext.getChatSessionId() : UUID.randomUUID().toString().replace("-", "");
        }
        Context context = new Context(RequestContext.get().getCurrUserId(), sid);
        context.setRootPageId(rootPageId);
        context.setAssistantId(assistantId);
        context.setAssistantPageId(view.getPageId());
        SLIDEENV slideEnv = toSlideEnv(view.getFormShowParameter().getCustomParam("slideEnv"));
        context.setSlideenv(slideEnv == null ? SLIDEENV.ASSISTANT : slideEnv);
        FlowCacheData.putContext(sid, context);
        if (rootContext == null || !sid.equals(rootContext.getChatSessionId())) {
            RootPageIdContext made = new RootPageIdContext(sid);
            made.getData().putAll(rootContext != null ? rootContext.getData() : crossPageData(rootPageId));
            rootContext = made;
        }
        rootContext.setTime(System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootContext);
        view.getPageCache().put("chatSessionId", sid);
        return rootContext;
    }

    /** The cross-page data a root page was opened with (its custom parameter crossPageData, JSON), as texts. */
    private static java.util.Map<String, String> crossPageData(String rootPageId) {
        IFormView root = kd.bos.mvc.SessionManager.getCurrent().getView(rootPageId);
        Object data = root == null ? null : root.getFormShowParameter().getCustomParam("crossPageData");
        return toMap(data instanceof com.alibaba.fastjson.JSONObject ? (com.alibaba.fastjson.JSONObject) data
                : data == null || data.toString().trim().isEmpty() ? null : com.alibaba.fastjson.JSON.parseObject(data.toString()));
    }

    /** Cross-page data: whether the panel opens expanded, and locked so. */
    private static final String SWITCH_SIDE = "switchSide";
    private static final String LOCK_SIDE = "lockSide";
    /** Cross-page data: the task flow the panel preselects. */
    private static final String SELECTED_PROCESS_ID = "selectedProcessId";
    /** Cross-page data: a task flow to run once when the panel opens, its parameters (JSON) and input. */
    private static final String START_PROCESS_ID = "startProcessId";
    private static final String START_PARAMS = "startParams";
    private static final String USER_INPUT = "userInput";
    private static final String FILE_PREVIEW_FORM = "gai_file_preview";

    /**
     * Whether a user may open the assistant panel outside the edition that includes it: the panel
     * is an add-on, so only where the licence service grants it.
     */
    public static boolean canOpenSide(Long userId) {
        return userId != null && userId > 0 && GPTLicenseHelper.hasLicense();
    }

    /**
     * The configuration the assistant panel of a view starts with: the session, the assistant and
     * how it shows, whether the tenant and the user have agreed, and the panel state the cross-page
     * data asks for. The session's context learns its assistant, skills, environment and page, and
     * the view's page cache keeps the session id under "chatSessionId".
     */
    public static GaiInitConfig getInitGaiConfig(java.util.Map<String, String> crossPageData, IFormView view,
                                                 String chatSessionId, long assistantId) {
        RequestContext rc = RequestContext.get();
        SLIDEENV slideEnv = toSlideEnv(view.getFormShowParameter().getCustomParam("slideEnv"));
        GaiInitConfig config = new GaiInitConfig(Boolean.parseBoolean(crossPageData.get(SWITCH_SIDE)),
                GptPrivacyHelper.isTenantAgree(rc.getTenantId()), slideEnv);
        config.setLockSide(Boolean.parseBoolean(crossPageData.get(LOCK_SIDE)));
        config.setChatSessionId(chatSessionId);
        config.setAssistantId(StrUtils.longAsString(assistantId));
        config.setSelectedProcessId(crossPageData.get(SELECTED_PROCESS_ID));
        config.setChatUser(rc.getCurrUserId() > 0 ? rc.getUserName() : null);
        setUserAgree(config, rc.getCurrUserId());
        Assistant assistant = AssistantService.getOne(assistantId);
        if (assistant != null) {
            config.setAssistantName(assistant.getName());
            config.setIntroduce(assistant.getIntroduce());
            config.setOpeningSpeech(assistant.getOpeningSpeech());
            if (StringUtils.isNotEmpty(assistant.getPicture())) {
                config.setAvatar(AgentService.assemblyPictureWebUrl(assistant.getPicture()));
            }
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            context.setSlideenv(slideEnv == null ? SLIDEENV.ASSISTANT : slideEnv);
            context.setAssistantPageId(view.getPageId());
            context.setAssistantId(assistantId);
            context.setAssistant(assistant);
            context.setSkillList(SkillService.getList(assistantId, null, null, true, false));
            context.setBizPageId(getCurrentBizPageId(view));
        }
        view.getPageCache().put("chatSessionId", chatSessionId);
        return config;
    }

    private static SLIDEENV toSlideEnv(Object value) {
        if (value instanceof SLIDEENV) {
            return (SLIDEENV) value;
        }
        if (value != null) {
            for (SLIDEENV env : SLIDEENV.values()) {
                if (env.name().equalsIgnoreCase(value.toString())) {
                    return env;
                }
            }
        }
        return null;
    }

    /**
     * Runs, once, the task flow that the cross-page data of the session's root page asks to start,
     * with its parameters and input; a refusal goes to the chat as an error.
     */
    public static void startProcessIfHas(Context context, IFormView view) {
        if (context == null) {
            return;
        }
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(context.getRootPageId());
        if (rootContext == null) {
            return;
        }
        java.util.Map<String, String> data = rootContext.getData();
        String processId = data.remove(START_PROCESS_ID);
        String params = data.remove(START_PARAMS);
        String input = data.remove(USER_INPUT);
        if (StringUtils.isEmpty(processId)) {
            return;
        }
        context.setBizPageId(getCurrentBizPageId(view));
        ChatMessage message = new ChatMessage();
        message.setSkillId(Long.parseLong(processId));
        message.setSkillType(Skill.Type.PROCESS);
        message.setUserInput(input);
        message.setChatSessionId(context.getChatSessionId());
        message.setInParaMap(StringUtils.isEmpty(params) ? new java.util.HashMap<>()
                : toMap(com.alibaba.fastjson.JSON.parseObject(params)));
        Result result = HandlerFactory.runHandler(context, message);
        if (!Errors.OK.equals(result.getErrorCode())) {
            PushMsgService.pushErrMsg(context, result.getErrorCode().getCode(), result.getErrorCode().getMessage());
        }
    }

    /**
     * Brings a session's context up to date with the panel of a view: the business page it works
     * beside, and the assistant with its skills when the assistant changed or they are not loaded.
     */
    public static void refreshBizPageId(Context context, IFormView view, long assistantId) {
        if (context == null) {
            return;
        }
        context.setBizPageId(getCurrentBizPageId(view));
        boolean switched = context.getAssistantId() == null || context.getAssistantId() != assistantId;
        if (switched || context.getAssistant() == null) {
            context.setAssistant(AssistantService.getOne(assistantId));
        }
        if (switched || context.getSkillList().isEmpty()) {
            context.setSkillList(SkillService.getList(assistantId, null, null, true, false));
        }
        context.setAssistantId(assistantId);
    }

    /** The business page a panel works beside: the page it is shown in, else its root page. */
    public static String getCurrentBizPageId(IFormView view) {
        IFormView parent = view.getParentView();
        return parent != null ? parent.getPageId() : getRootPageId(view);
    }

    /**
     * Opens an app (by number or id) from a view, passing the caption, the source, the entity to
     * show and the cross-page data to it.
     */
    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber,
                               String crossPageData) {
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("caption", caption);
        params.put("source", source);
        params.put("entityNumber", entityNumber);
        params.put("crossPageData", crossPageData);
        OpenPageUtils.openApp(AppMetadataCache.getAppInfo(appNumber).getId(), null, params, view);
    }

    /**
     * Opens a bill from a view in a new main tab, in the status the type names (view when it names
     * none), with the cross-page data and the chat's parameters as custom parameters.
     */
    public static void showBillForm(IFormView view, String appId, String formId, String pkId, String crossPageData,
                                    java.util.Map<String, Object> gaiParams, String type) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        for (OperationStatus status : OperationStatus.values()) {
            if (status.name().equalsIgnoreCase(type)) {
                parameter.setStatus(status);
            }
        }
        parameter.setCustomParam("crossPageData", crossPageData);
        parameter.setCustomParam("gaiParams", gaiParams);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Fills skills given by id and type with the names and looks of their task flows and agents,
     * keeping their order; skills whose flow or agent is gone are left out.
     */
    public static java.util.List<Skill> buildSkillList(java.util.List<Skill> skills) {
        java.util.List<Skill> built = new java.util.ArrayList<>();
        if (skills == null) {
            return built;
        }
        for (Skill skill : skills) {
            if (skill == null || skill.getType() == null || skill.getId() == null || !skill.getId().matches("\\d+")) {
                continue;
            }
            if (skill.getType() == Skill.Type.PROCESS) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(skill.getId()),
                        GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name,servicedesc,entryentity_suggestedask.question");
                if (row == null) {
                    continue;
                }
                skill.setNumber(row.getString("number"));
                skill.setName(row.getString("name"));
                skill.setServiceDes(row.getString("servicedesc"));
                setSuggestedAsks(skill, row.getDynamicObjectCollection("entryentity_suggestedask"));
            } else {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(skill.getId()),
                        GaiFormIdEnum.GAI_AGENT.getId(), "id,number,name,picture,bgcolor,prologue,description,gai_agent_start.question");
                if (row == null) {
                    continue;
                }
                skill.setNumber(row.getString("number"));
                skill.setName(row.getString("name"));
                skill.setPicture(AgentService.assemblyPictureWebUrl(row.getString("picture")));
                skill.setBgColor(row.getString("bgcolor"));
                skill.setPrologue(row.getString("prologue"));
                skill.setServiceDes(row.getString("description"));
                setSuggestedAsks(skill, row.getDynamicObjectCollection("gai_agent_start"));
            }
            built.add(skill);
        }
        return built;
    }

    /** Gives a skill the questions of the rows (a flow's suggested asks, an agent's start questions), blank ones left out. */
    private static void setSuggestedAsks(Skill skill, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        java.util.List<kd.ai.gai.core.domain.vo.SuggestedAskData> asks = new java.util.ArrayList<>();
        for (DynamicObject row : rows) {
            if (StringUtils.isNotBlank(row.getString("question"))) {
                kd.ai.gai.core.domain.vo.SuggestedAskData ask = new kd.ai.gai.core.domain.vo.SuggestedAskData();
                ask.setQuestion(row.getString("question"));
                asks.add(ask);
            }
        }
        if (!asks.isEmpty()) {
            skill.setSuggestedAsks(asks);
        }
    }

    /** The text with each run of blank lines cut to one line break and no line breaks at its ends; null stays null. */
    public static String removeExtraNewLines(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(\\r?\\n[ \\t]*){2,}", "\n").replaceAll("^(\\r?\\n)+|(\\r?\\n)+$", "");
    }

    /** Opens the preview of a file (name, size, type, url, previewurl ...) over a view. */
    public static void preViewFile(IFormView view, java.util.Map<String, Object> file) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FILE_PREVIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(file);
        view.showForm(parameter);
    }
}
