/*
 * Streams assistant output to the client chunk by chunk while keeping a running copy, then saves
 * that copy, and also records error and reference-list messages. pushMessage appends each chunk to
 * a per-session local cache under a task-specific key, with thinking and answer text kept apart.
 * It pushes the chunk, and on the final call saves the full answer with the accumulated thinking
 * to chat history and to the message store. The task id falls back to the chat trace id when
 * blank. pushErrorMessage and pushChatBottom each store a PROCESS message before pushing.
 */
package kd.ai.gai.sidebar.vipknowledge.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.cache.LocalMemoryCache;

import org.apache.commons.lang3.StringUtils;

public class PushMessageUtils {
    /**
     * 流式输出 文本、思考
     */
    public static void pushMessage(Context context, String message,
            String questionId, boolean isThink, boolean end, int index) {
        // pushChatBottom uses the same fallback, so reference lists and streamed text share one
        // task id.
        String taskId =
                StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() :
                        context.getTaskId();
        LocalMemoryCache appCache = EngineCache.getLocalCache(context.getChatSessionId());
        // 思考/文本
        String cacheKey = isThink ? "streamThinkBuffer" +
                taskId : "streamBuffer" + taskId;
        // A missing entry means this is the first chunk for the task, so it starts from empty; for
        // example, chunks "Hel" then "lo" leave "Hello" under streamBuffer plus the task id.
        String streamBuffer = (String) appCache.get(cacheKey);
        streamBuffer = streamBuffer == null ? "" : streamBuffer;
        streamBuffer += message;
        appCache.put(cacheKey, streamBuffer);

        if (isThink) {
            PushMsgService.pushStreamThinkChat(context, taskId, context.getFlowId() + "",
                    index, message, true, null);
        } else {
            PushMsgService.pushStreamChat(context, taskId, context.getFlowId() + "", index,
                    message, true, null);
        }
        // On the last chunk the saved answer is the whole buffer, not just this message; the
        // thinking text is whatever the thinking buffer holds for this task.
        if (end) {
            ChatHistoryService.save(context.getChatSessionId(), 0L, Collections.singletonList(
                    new ChatItem(1, streamBuffer,
                            (String) appCache.get("streamThinkBuffer" + taskId))));
            // The question id is stored as a one-field JSON string, for example
            // {"questionId":"q1"}.
            JSONObject object = new JSONObject();
            object.put("questionId", questionId);

            MessageService.insertMessage(context.getChatSessionId(), streamBuffer,
                    (String) appCache.get("streamThinkBuffer" + taskId),
                    object.toJSONString(),
                    context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES,
                    context.getTraceId());
        }
    }

    /**
     * The error text is stored first, then pushed to the client.
     */
    public static void pushErrorMessage(Context context, String errorCode, String msg) {
        MessageService.insertMessage(context.getChatSessionId(), msg, null,
                null,
                context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS,
                EnableEnum.YES, context.getTraceId());
        PushMsgService.pushErrMsg(context, errorCode, msg);
    }

    public static void pushChatBottom(Context context, ContextData contextData) {
        String taskId =
                StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() :
                        context.getTaskId();
        contextData.setTaskId(taskId);
        StringBuilder builder = new StringBuilder();
        List<ContextData.Item> fileList = contextData.getFileList();
        // Each file becomes one block inside the gaireferenceurl tag, carrying its name, its
        // content as the link and its order; an empty list stores an empty message.
        for (ContextData.Item item : fileList) {
            builder.append("[").append(GaiTagEnum.gaireferenceurl.name()).append("]");
            builder.append("<urlname>");
            builder.append(item.getName());
            builder.append("</urlname>");
            builder.append("<urlhref>");
            builder.append(item.getContent());
            builder.append("</urlhref>");
            builder.append("<urlorder>");
            builder.append(item.getOrder());
            builder.append("</urlorder>");
            builder.append("[/").append(GaiTagEnum.gaireferenceurl.name()).append("]");
        }

        MessageService.insertMessage(context.getChatSessionId(), builder.toString(), null,
                null,
                context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS,
                EnableEnum.YES, context.getTraceId());
        PushMsgService.pushChatBottom(context, contextData);
    }
}
