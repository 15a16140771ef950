// Stand-in for the host's data mutex (network control): locks on data rows per entity, group and row id, held by a user.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public final class DataMutex implements AutoCloseable {
    /** The user holding each lock, by entity, group and row id. */
    private static final Map<String, Long> HELD = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /**
     * Takes the lock of each row (keys entityKey, dataObjId, groupId). A row locked by another user
     * is refused; the current user may take its own lock again. Returns the outcome by dataObjId.
     */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        long user = RequestContext.get().getCurrUserId();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            Long holder = HELD.putIfAbsent(key(r), user);
            result.put(String.valueOf(r.get("dataObjId")), holder == null || holder == user);
        }
        return result;
    }

    /** Releases the current user's lock of each row; a row the user does not hold reports false. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        long user = RequestContext.get().getCurrUserId();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), HELD.remove(key(r), user));
        }
        return result;
    }

    private static String key(Map<String, Object> r) {
        return r.get("entityKey") + "/" + r.get("groupId") + "/" + r.get("dataObjId");
    }

    @Override
    public void close() {
    }
}
