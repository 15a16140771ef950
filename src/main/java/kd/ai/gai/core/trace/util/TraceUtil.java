package kd.ai.gai.core.trace.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the traces of the call log (gai_log).
 */
public final class TraceUtil {
    private static final String LOG_ENTITY = "gai_log";

    private TraceUtil() {
    }

    /**
     * The key of the trace that a run of an agent left in a chat session (its trace id is the run
     * id); 0 when there is none.
     */
    public static long getAgentTraceIdByRunId(String chatSessionId, long runId) {
        DynamicObject row = QueryServiceHelper.queryOne(LOG_ENTITY, "id", new QFilter[]{
                new QFilter("chatsessionid", "=", chatSessionId), new QFilter("traceid", "=", String.valueOf(runId))});
        return row == null ? 0L : row.getLong("id");
    }
}
