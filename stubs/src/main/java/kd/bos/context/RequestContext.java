// Stand-in for the host's request context: one tenant, account and user taken from the settings.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.Settings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private static String globalSessionId = java.util.UUID.randomUUID().toString().replace("-", "");
    private String requestId;

    /** The stand-in's session changes: a person signs in again (a new global session). */
    public static void newGlobalSession() {
        globalSessionId = java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return Settings.getLong("user.id");
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return Settings.get("user.name") == null ? "admin" : Settings.get("user.name");
    }

    public String getTenantId() {
        return Settings.get("tenant");
    }

    public String getAccountId() {
        return Settings.get("account");
    }

    public long getOrgId() {
        return Settings.getLong("org.id");
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The user's language: the "lang" setting. */
    public Lang getLang() {
        return Lang.valueOf(Settings.get("lang"));
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId()) + globalSessionId.substring(0, 8);
    }

    /** Marks the requests this context makes from now on with the id. */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getClientFullContextPath() {
        return "http://localhost:" + kd.bos.standin.Settings.get("web.port") + "/ierp/";
    }
}
