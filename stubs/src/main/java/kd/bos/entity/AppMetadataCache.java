// Stand-in for the host's app metadata cache: an app by its id or number, from the stored apps (bos_devportal_bizapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class AppMetadataCache {
    private static final String BIZAPP = "bos_devportal_bizapp";

    private AppMetadataCache() {
    }

    /** The stored app whose id or number is given; where none is stored the stand-in's app id is its number. */
    public static AppInfo getAppInfo(String appId) {
        if (appId != null && Meta.find(BIZAPP) != null) {
            for (DynamicObject app : Store.get().loadAll(BIZAPP)) {
                if (appId.equals(String.valueOf(app.getPkValue())) || appId.equalsIgnoreCase(app.getString("number"))) {
                    return new AppInfo(String.valueOf(app.getPkValue()));
                }
            }
        }
        return new AppInfo(appId);
    }
}
