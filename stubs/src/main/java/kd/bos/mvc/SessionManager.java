// Stand-in for the host's session manager: the open pages of this session by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The page cache of an open page, or null when the page is closed. */
    public kd.bos.form.IPageCache getPageCache(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getPageCache();
    }

    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    /** The open pages, oldest first. */
    public Map<String, IFormView> views() {
        return views;
    }
}
