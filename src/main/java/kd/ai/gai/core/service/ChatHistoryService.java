package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.service.agent.ChatService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The history of a chat session (gai_chat_history): the turns, by role, that later answers of the
 * session build on.
 */
public final class ChatHistoryService {
    private static final String ENTITY = "gai_chat_history";

    private ChatHistoryService() {
    }

    /**
     * Adds turns to a session's history and records the session in the user's chat list.
     *
     * @param chatSessionId the session
     * @param skillId       the skill that produced the turns; 0 for none
     * @param items         the turns, in order
     */
    public static void save(String chatSessionId, long skillId, List<ChatItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ChatService.registerSession(chatSessionId, items.get(0).getContent());
        List<DynamicObject> rows = new ArrayList<>(items.size());
        Date now = new Date();
        for (ChatItem item : items) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("chatsessionid", chatSessionId);
            row.set("skillid", skillId);
            row.set("role", item.getRole());
            row.set("content", item.getContent());
            row.set("think", item.getThink());
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
