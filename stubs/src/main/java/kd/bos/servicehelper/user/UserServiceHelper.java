// Stand-in for the host's user service: the current user of the request context, read from the store (bos_user).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's stored record (the stand-in loads every property, whatever is selected). */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return Store.get().load("bos_user", getCurrentUserId());
    }

    /** The user's theme: its colour comes from the "theme.color" setting. */
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("color", Settings.get("theme.color"));
        return theme;
    }
}
