package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.util.ProductUtil;

/**
 * The state of one chat session: who chats, with which assistant, on which page.
 */
public class Context {
    private long userId;
    private String chatSessionId;
    private String rootPageId;
    private Long assistantId;
    private SLIDEENV slideenv;
    private long time;
    private String assistantPageId;
    private final String pushControlKey = "gpt_gai";
    private Assistant assistant;
    /** The skills of the assistant that the chat offers; a list the callers may change. */
    private List<Skill> skillList = new ArrayList<>();
    private Skill currentSkill;
    /** The business page the assistant works beside. */
    private String bizPageId;
    private String chatTraceId;
    private String traceId;
    private String taskId;
    private long flowId;
    private boolean enableDeepSeek;

    public Context() {
    }

    public Context(long userId, String chatSessionId) {
        this.userId = userId;
        this.chatSessionId = chatSessionId;
        this.time = System.currentTimeMillis();
    }

    /** A context of the current user for a run with no chat page: a new session id, no pages. */
    public static Context create4API() {
        return new Context(kd.bos.context.RequestContext.get().getCurrUserId(),
                java.util.UUID.randomUUID().toString().replace("-", ""));
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The page of the assistant panel that pushed messages go to; the root page when not set. */
    public String getAssistantPageId() {
        return assistantPageId;
    }

    public void setAssistantPageId(String assistantPageId) {
        this.assistantPageId = assistantPageId;
    }

    /** The custom control on that page that receives pushed messages. */
    public String getPushControlKey() {
        return pushControlKey;
    }

    /**
     * Whether the skills a context offers must be licensed one by one: so on every edition but the
     * one that includes them.
     */
    public static boolean needCheckLicense(Context context) {
        return !ProductUtil.isGalaxyProduct();
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<Skill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<Skill> skillList) {
        this.skillList = skillList == null ? new ArrayList<>() : new ArrayList<>(skillList);
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    /** The trace of the request that asked the current question. */
    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    /** The trace of the answer being produced. */
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    /** Whether the user asked for answers by the reasoning model. */
    public boolean isEnableDeepSeek() {
        return enableDeepSeek;
    }

    public void setEnableDeepSeek(boolean enableDeepSeek) {
        this.enableDeepSeek = enableDeepSeek;
    }
}
