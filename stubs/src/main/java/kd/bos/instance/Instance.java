// Stand-in for the host's instance information: the name of the app this process serves, from the "app.name" setting.
package kd.bos.instance;

import kd.bos.standin.Settings;

public final class Instance {
    private Instance() {
    }

    public static String getAppName() {
        return Settings.get("app.name");
    }
}
