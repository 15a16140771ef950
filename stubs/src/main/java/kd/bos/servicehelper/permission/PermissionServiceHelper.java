// Stand-in for the host's permission service: admin and permission answers come from the settings.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Settings;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Settings.getBoolean("user.admin");
    }

    /** Whether the user holds the permission item on the entity of the app: the "permission.allowed" setting. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return allowed();
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return allowed();
    }

    /**
     * The data rule of the current user for an operation: null (no restriction) when allowed, else
     * a filter that matches no row.
     */
    public static QFilter getOperationRuleFilter(String appId, String entityNumber, String operationKey, StringBuilder message) {
        if (allowed()) {
            return null;
        }
        return new QFilter("id", "=", 0L);
    }

    private static boolean allowed() {
        String v = Settings.get("permission.allowed");
        return v == null || Boolean.parseBoolean(v);
    }
}
