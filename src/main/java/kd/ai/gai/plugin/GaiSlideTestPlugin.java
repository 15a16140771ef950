/*
 * Once the form has bound its data, opens the gai_gpt_conversation form embedded inside this
 * page's flex_gpt control.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiSlideTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {
    private static final Log logger = LogFactory.getLog(GaiSlideTestPlugin.class);

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_gpt_conversation");
        // InContainer together with the target key embeds the child form in the flex_gpt control
        // on this page, rather than opening it in a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flex_gpt");
        this.getView().showForm(parameter);
    }
}
