/*
 * Starts the assistant form when it is nested inside another form. The show parameter is tagged
 * with the embedded slide environment before the shared initialisation runs.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 在别的表单中嵌套使用的助手插件
 *
 */


public class GaiAssistantEmbeddedPlugin extends AbstractGaiAssistantPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView formView = this.getView();
		FormShowParameter parameter = formView.getFormShowParameter();
		parameter.setCustomParam("slideEnv", SLIDEENV.BOS_EMBEDDED);
		assistantFormInit(formView,null,10000L);
	}
}
