// Stand-in for the host portal's page opening: opening an app's home or a menu is recorded on the view.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public final class OpenPageUtils {
    private OpenPageUtils() {
    }

    /** Opens the home page of an app, at a menu when one is given. */
    public static void openApp(String appId, String menuId, Map<String, Object> params, IFormView view) {
        record(view, "open app " + appId + (menuId == null ? "" : " menu " + menuId) + (params == null ? "" : " " + params));
    }

    public static void openMenu(IFormView view, String menuId, String appId) {
        record(view, "open menu " + menuId + " of app " + appId);
    }

    private static void record(IFormView view, String line) {
        if (view instanceof FormView) {
            ((FormView) view).record(line);
        }
    }
}
