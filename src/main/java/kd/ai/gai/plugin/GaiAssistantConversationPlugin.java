/*
 * Opens the assistant chat as a new record: the slide environment is set to CUSTOM and the base
 * form setup runs for the fixed assistant id 10000.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 创建助手聊天会话
 *
 */
public class GaiAssistantConversationPlugin extends AbstractGaiAssistantPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView formView = this.getView();
        FormShowParameter parameter = formView.getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.CUSTOM);
        assistantFormInit(formView, null, 10000L);
    }
}
