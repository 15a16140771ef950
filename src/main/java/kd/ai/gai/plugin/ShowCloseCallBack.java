package kd.ai.gai.plugin;

import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * Hears the privacy form close when the chat is embedded in a business form: the form opens over
 * the business page, and the answer goes to the chat control of the assistant page whose id is the
 * action id.
 */
public class ShowCloseCallBack extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IFormView assistantView = SessionManager.getCurrent().getView(evt.getActionId());
        if (assistantView == null) {
            return;
        }
        assistantView.getPageCache().remove("showAgreement");
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        CustomControl customControl = assistantView.getControl("gpt_gai");
        if (customControl == null) {
            return;
        }
        GaiInitConfig gaiInitConfig = new GaiInitConfig(assistantView.getPageCache().get("chatSessionId"));
        if ("userAgree".equals(returnData)) {
            gaiInitConfig.setUserAgree(true);
        } else if ("userDisagree".equals(returnData)) {
            gaiInitConfig.setUserAgree(false);
        } else {
            return;
        }
        Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
        customControl.setData(resultMap);
    }
}
