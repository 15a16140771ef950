// Stand-in for the host's permission service: admin and permission answers come from the settings.
package kd.bos.servicehelper.permission;

import kd.bos.standin.Settings;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Settings.getBoolean("user.admin");
    }
}
