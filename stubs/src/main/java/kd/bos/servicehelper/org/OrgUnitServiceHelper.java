// Stand-in for the host's org service: the root org comes from the settings.
package kd.bos.servicehelper.org;

import kd.bos.standin.Settings;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return Settings.getLong("org.id");
    }
}
