package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The chats of a user: the list of sessions (gai_chat_session), their messages
 * (gai_chat_message), feedback on answers (gai_user_feedback) and cancelling a running answer.
 */
public final class ChatService {
    private static final Log log = LogFactory.getLog(ChatService.class);
    private static final String MESSAGE_ENTITY = "gai_chat_message";
    private static final int TITLE_LENGTH = 50;

    private ChatService() {
    }

    /**
     * Records a session in its user's chat list, titled with the given text when it is new; a
     * session already listed only gets its modify time updated. A numeric session id is also the
     * row's key, so the list's ids and the session ids are the same.
     */
    public static void registerSession(String chatSessionId, String title) {
        if (StringUtils.isEmpty(chatSessionId)) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)});
        Date now = new Date();
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
            row.set("id", chatSessionId.matches("\\d{1,18}") ? Long.parseLong(chatSessionId) : ID.genLongId());
            row.set("chatsessionid", chatSessionId);
            row.set("name", title(title));
            row.set("enable", EnableEnum.YES.getKeyStr());
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("createtime", now);
        }
        row.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String title(String text) {
        if (text == null) {
            return "";
        }
        String line = text.trim();
        int end = line.indexOf('\n');
        line = end < 0 ? line : line.substring(0, end).trim();
        return line.length() > TITLE_LENGTH ? line.substring(0, TITLE_LENGTH) : line;
    }

    /**
     * One page of the current user's sessions, newest first: those with an id below the query's
     * last id (all for 0), whose name contains its search key, among its ids when it names some.
     */
    public static PageResult<ChatSessionDTO> getChatSessionPage(PageQuery query) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
        if (StringUtils.isNotEmpty(query.getSearchKey())) {
            filters.add(new QFilter("name", "like", "%" + query.getSearchKey() + "%"));
        }
        if (query.getIdList() != null && !query.getIdList().isEmpty()) {
            filters.add(new QFilter("id", "in", query.getIdList()));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                "id,chatsessionid,name,createtime", filters.toArray(new QFilter[0]), "id desc");
        List<ChatSessionDTO> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (query.getLasId() > 0 && row.getLong("id") >= query.getLasId()) {
                continue;
            }
            if (query.getPageSize() > 0 && list.size() >= query.getPageSize()) {
                break;
            }
            ChatSessionDTO dto = new ChatSessionDTO();
            dto.setId(String.valueOf(row.getLong("id")));
            dto.setTitle(row.getString("name"));
            dto.setCreateTime(row.getDate("createtime"));
            dto.setLastUserMessage(lastUserMessage(row.getString("chatsessionid")));
            list.add(dto);
        }
        PageResult<ChatSessionDTO> page = new PageResult<>();
        page.setList(list);
        page.setTotal(rows.length);
        return page;
    }

    /**
     * The listed chat sessions, each with its chat session id as id, its title and its last user
     * message.
     */
    public static List<ChatSessionDTO> getChatSessionList(List<String> chatSessionIds) {
        List<ChatSessionDTO> list = new ArrayList<>();
        if (chatSessionIds == null || chatSessionIds.isEmpty()) {
            return list;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                "id,chatsessionid,name,createtime", new QFilter[]{new QFilter("chatsessionid", "in", chatSessionIds)}, "id")) {
            ChatSessionDTO dto = new ChatSessionDTO();
            dto.setId(row.getString("chatsessionid"));
            dto.setTitle(row.getString("name"));
            dto.setCreateTime(row.getDate("createtime"));
            dto.setLastUserMessage(lastUserMessage(row.getString("chatsessionid")));
            list.add(dto);
        }
        return list;
    }

    private static String lastUserMessage(String chatSessionId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(MESSAGE_ENTITY, "content",
                new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId),
                        new QFilter("messagetype", "=", ChatMessageTypeEnum.USER.name())}, "id desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getString("content");
    }

    /**
     * One page of a session's messages, in the order they were written: the latest ones with an
     * id below the query's last id (all for 0), containing its search key when it has one.
     */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery query) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("chatsessionid", "=", chatSessionId));
        if (StringUtils.isNotEmpty(query.getSearchKey())) {
            filters.add(new QFilter("content", "like", "%" + query.getSearchKey() + "%"));
        }
        if (query.getIdList() != null && !query.getIdList().isEmpty()) {
            filters.add(new QFilter("id", "in", query.getIdList()));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(MESSAGE_ENTITY,
                "id,chatsessionid,traceid,messagetype,content,think,createtime", filters.toArray(new QFilter[0]), "id desc");
        List<ChatMessageDTO> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (query.getLasId() > 0 && row.getLong("id") >= query.getLasId()) {
                continue;
            }
            if (query.getPageSize() > 0 && list.size() >= query.getPageSize()) {
                break;
            }
            ChatMessageDTO dto = new ChatMessageDTO();
            dto.setId(String.valueOf(row.getLong("id")));
            dto.setChatSessionId(row.getString("chatsessionid"));
            dto.setChatTraceId(row.getString("traceid"));
            dto.setType(row.getString("messagetype"));
            dto.setContent(row.getString("content"));
            dto.setThink(row.getString("think"));
            dto.setCreateTime(row.getDate("createtime"));
            list.add(dto);
        }
        Collections.reverse(list);
        PageResult<ChatMessageDTO> page = new PageResult<>();
        page.setList(list);
        page.setTotal(rows.length);
        return page;
    }

    /**
     * Stops the answer a session is producing. The engine runs one answer of a session at a time,
     * so the run id (0 for whatever runs) only goes to the log.
     */
    public static void agentCancel(String chatSessionId, long runId) {
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.info("cancel of run {}: no session {}", runId, chatSessionId);
            return;
        }
        log.info("cancel of run {} in session {}", runId, chatSessionId);
        HandlerFactory.runHandler(context, new StopStreamMessage());
    }

    /**
     * Stores a user's feedback on an answer, or updates it when it has an id; the feedback comes
     * back with its id.
     */
    public static Feedback reportUserFeedback(Context context, Feedback feedback) {
        String entity = GaiFormIdEnum.GAI_USER_FEEDBACK.getId();
        DynamicObject row = null;
        if (feedback.getId() != null && feedback.getId() > 0) {
            row = BusinessDataServiceHelper.loadSingle(feedback.getId(), entity);
        }
        boolean added = row == null;
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("createtime", new Date());
        }
        if (StringUtils.isEmpty(feedback.getChatSessionId()) && context != null) {
            feedback.setChatSessionId(context.getChatSessionId());
        }
        if (StringUtils.isEmpty(feedback.getChatTraceId()) && context != null) {
            feedback.setChatTraceId(context.getTraceId());
        }
        row.set("chatsessionid", feedback.getChatSessionId());
        row.set("chattraceid", feedback.getChatTraceId());
        row.set("traceid", org.apache.commons.lang3.StringUtils.isNumeric(feedback.getChatTraceId()) ? Long.parseLong(feedback.getChatTraceId()) : 0L);
        row.set("answer", feedback.getAnswer());
        row.set("content", feedback.getContent());
        row.set("contenttype", feedback.getContentType());
        SaveServiceHelper.save(new DynamicObject[]{row});
        feedback.setId(row.getLong("id"));
        if (added) {
            // the message feedback of the assistant the chat is with
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("gai_chat_msg_feedback");
            msg.set("chatsessionid", feedback.getChatSessionId());
            msg.set("assistantid", context == null || context.getAssistantId() == null ? null : String.valueOf(context.getAssistantId()));
            msg.set("content", feedback.getContent());
            msg.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{msg});
        }
        return feedback;
    }
}
