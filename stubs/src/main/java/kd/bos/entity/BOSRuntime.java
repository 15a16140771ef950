// Stand-in for the host's runtime facts: which apps are the platform's own.
package kd.bos.entity;

public final class BOSRuntime {
    private BOSRuntime() {
    }

    /** Whether an app is the platform's own ("bos" or a "bos_" app). */
    public static boolean isBOSApp(String appId) {
        return appId != null && ("bos".equalsIgnoreCase(appId) || appId.toLowerCase().startsWith("bos_"));
    }
}
