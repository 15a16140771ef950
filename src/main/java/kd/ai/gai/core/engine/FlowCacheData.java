/*
 * Keeps engine state in static concurrent maps shared by every thread of the process: contexts by
 * chat session id, root-page contexts by root page id, string values per global session and key,
 * and flows under a composite key. The getters return null for a null id instead of passing it to
 * a ConcurrentHashMap, which rejects null keys.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide caches of the chat engine: contexts by chat session, root pages, and values per global session.
 */
public final class FlowCacheData {
    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, RootPageIdContext> ROOT_PAGES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();
    /**
     * Flows are keyed by chat session id, "#" and flow id, so one session can hold several flows;
     * session "abc" with flow 42 gives "abc#42".
     */
    private static final Map<String, kd.ai.gai.core.engine.flow.Flow> FLOWS = new ConcurrentHashMap<>();

    private FlowCacheData() {
    }

    public static Context getContext(String chatSessionId) {
        return chatSessionId == null ? null : CONTEXTS.get(chatSessionId);
    }

    public static void putContext(String chatSessionId, Context context) {
        CONTEXTS.put(chatSessionId, context);
    }

    public static void putCache(String globalSessionId, String key, String value) {
        // The inner map is made on the first put for a session, and computeIfAbsent makes this
        // atomic, so two concurrent first writes share one map.
        CACHES.computeIfAbsent(globalSessionId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static String getCache(String globalSessionId, String key) {
        Map<String, String> cache = CACHES.get(globalSessionId);
        // An unknown session and an unknown key both give null.
        return cache == null ? null : cache.get(key);
    }

    public static void clearCache(String globalSessionId, String key) {
        Map<String, String> cache = CACHES.get(globalSessionId);
        if (cache != null) {
            cache.remove(key);
        }
    }

    /** The flow a session runs, by the flow's id; null when the session runs no such flow. */
    public static kd.ai.gai.core.engine.flow.Flow getFlowById(String chatSessionId, Long flowId) {
        // Either id being null gives null rather than a key such as "abc#null".
        return chatSessionId == null || flowId == null ? null : FLOWS.get(chatSessionId + "#" + flowId);
    }

    public static void putFlow(String chatSessionId, kd.ai.gai.core.engine.flow.Flow flow) {
        FLOWS.put(chatSessionId + "#" + flow.getId(), flow);
    }

    public static void removeFlow(String chatSessionId, Long flowId) {
        FLOWS.remove(chatSessionId + "#" + flowId);
    }

    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        return rootPageId == null ? null : ROOT_PAGES.get(rootPageId);
    }

    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext context) {
        ROOT_PAGES.put(rootPageId, context);
    }
}
