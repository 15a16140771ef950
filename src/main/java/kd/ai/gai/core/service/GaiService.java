package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * The product's micro-service "ai.gai.GaiService": actions on the assistant sidebar of a page.
 */
public class GaiService {

    /** Opens the assistant sidebar on a root page with the given init configuration (JSON). */
    public void sideBarInit(String rootPageId, String config) {
        IFormView view = SessionManager.getCurrent().getView(rootPageId);
        if (view != null) {
            view.getService(IClientViewProxy.class).addAction("sideBarInit", JSON.parseObject(config));
        }
    }
}
