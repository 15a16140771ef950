package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The messages of the chat sessions, kept in gai_chat_message.
 */
public final class MessageService {
    private static final String ENTITY = "gai_chat_message";
    /** The extra JSON of a question the trust layer refused and of its refusal. */
    public static final String REFUSED = "{\"refused\":true}";

    private MessageService() {
    }

    public static long insertMessage(String chatSessionId, String content, String think, String extJson,
                                     Object skill, ChatMessageTypeEnum type, EnableEnum feedbackEnable) {
        return insertMessage(chatSessionId, content, think, extJson, skill, type, feedbackEnable,
                kd.ai.gai.core.trace.TraceLogWriter.traceIdOf(chatSessionId));
    }

    /**
     * Stores one message of a session: its text, the model's thinking, extra JSON, the skill that
     * answered, who spoke, whether feedback may be given, and the trace it belongs to.
     */
    public static long insertMessage(String chatSessionId, String content, String think, String extJson,
                                     Object skill, ChatMessageTypeEnum type, EnableEnum feedbackEnable, String traceId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("chatsessionid", chatSessionId);
        row.set("content", content);
        row.set("think", think);
        row.set("extjson", extJson);
        row.set("skill", skill == null ? null : skill instanceof String ? skill : JSON.toJSONString(skill));
        row.set("messagetype", type == null ? null : type.name());
        row.set("feedbackenable", feedbackEnable == null ? null : feedbackEnable.getKeyStr());
        row.set("traceid", traceId);
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    /**
     * The first message of the given kind in a trace, as a domain message: its session, trace,
     * text and user, and the assistant named by "assistantId" in its extra JSON; null when the
     * trace has no such message.
     */
    public static Message getAgentMessage(String chatTraceId, ChatMessageTypeEnum type) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{
                new QFilter("traceid", "=", chatTraceId), new QFilter("messagetype", "=", type.name())}, "id");
        if (rows.length == 0) {
            return null;
        }
        DynamicObject row = rows[0];
        Message message = new Message();
        message.setChatSessionId(row.getString("chatsessionid"));
        message.setChatTraceId(row.getString("traceid"));
        message.setContent(row.getString("content"));
        DynamicObject user = row.getDynamicObject("user");
        message.setUserId(user == null ? null : user.getLong("id"));
        String extJson = row.getString("extjson");
        if (extJson != null && extJson.trim().startsWith("{")) {
            message.setAssistantId(JSON.parseObject(extJson).getLong("assistantId"));
        }
        return message;
    }

    /** The messages of a session that a model may be sent, oldest first: refused questions and their refusals stay out. */
    public static List<DynamicObject> getSessionMessages(String chatSessionId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)}, "createtime,id")) {
            if (!REFUSED.equals(row.getString("extjson"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
