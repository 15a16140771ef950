package kd.ai.gai.core.util;

import java.util.UUID;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * Helpers of the assistant: page ids and chat contexts.
 */
public final class GaiUtils {
    private GaiUtils() {
    }

    /** The root page of a view: the page its session was opened from, or the view itself. */
    public static String getRootPageId(IFormView view) {
        String rootPageId = view.getFormShowParameter().getRootPageId();
        return StringUtils.isEmpty(rootPageId) ? view.getPageId() : rootPageId;
    }

    /**
     * Makes the chat context of the assistant panel on a view's root page and caches it. Without a
     * chat session id the root page's session goes on, or a new one starts.
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, Long assistantId) {
        String rootPageId = getRootPageId(view);
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(rootPageId);
        String sid = chatSessionId;
        if (StringUtils.isEmpty(sid)) {
            sid = rootContext != null ? rootContext.getChatSessionId() : UUID.randomUUID().toString().replace("-", "");
        }
        Context context = new Context(RequestContext.get().getCurrUserId(), sid);
        context.setRootPageId(rootPageId);
        context.setAssistantId(assistantId);
        FlowCacheData.putContext(sid, context);
        if (rootContext == null || !sid.equals(rootContext.getChatSessionId())) {
            rootContext = new RootPageIdContext(sid);
        }
        rootContext.setTime(System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootContext);
        return rootContext;
    }
}
