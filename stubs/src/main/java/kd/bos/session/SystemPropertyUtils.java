// Stand-in for the host's system properties per tenant: the stand-in settings (one tenant).
package kd.bos.session;

import kd.bos.standin.Settings;

public final class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return Settings.get(key);
    }

    public static Integer getInteger(String tenantId, String key, int defaultValue) {
        String v = Settings.get(key);
        return v == null || v.isBlank() ? defaultValue : Integer.valueOf(v.trim());
    }
}
