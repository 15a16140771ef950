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
        // A configuration that names a process to start runs it in a session of the sidebar.
        kd.ai.gai.core.domain.dto.GaiInitConfig init = JSON.parseObject(config, kd.ai.gai.core.domain.dto.GaiInitConfig.class);
        if (init != null && init.getStartProcessId() != null && !init.getStartProcessId().isEmpty()) {
            String chatSessionId = init.getChatSessionId() != null ? init.getChatSessionId()
                    : java.util.UUID.randomUUID().toString().replace("-", "");
            kd.ai.gai.core.engine.Context context = new kd.ai.gai.core.engine.Context(
                    kd.bos.context.RequestContext.get().getCurrUserId(), chatSessionId);
            context.setRootPageId(rootPageId);
            context.setSlideenv(init.getSlideEnv() == null ? kd.ai.gai.core.enuz.SLIDEENV.MAIN : init.getSlideEnv());
            kd.ai.gai.flow.flow.core.FlowRunner.startProcess(context, Long.parseLong(init.getStartProcessId()),
                    init.getUserInput(), init.getStartParams());
        }
    }
}
