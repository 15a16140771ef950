// Stand-in for the host's business app service: apps are stored rows (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the app with the number, or null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        for (DynamicObject app : Store.get().loadAll("bos_devportal_bizapp")) {
            if (app.getString("number") != null && app.getString("number").equalsIgnoreCase(appNumber)) {
                return String.valueOf(app.getPkValue());
            }
        }
        return null;
    }
}
