/*
 * Lets the user edit a long text passed in by the opening form. After binding, the content custom
 * parameter is copied into two model fields. The largecontent_tag value is sent back to the parent
 * when the saveprompt operation runs, and again whenever the view is about to close.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiPromptContentPlugin extends AbstractFormPlugin {

    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String content = (String) formShowParameter.getCustomParam("content");
        this.getModel().setValue("largecontent", content);
        // The same text goes into both fields, and only largecontent is refreshed on screen, but
        // the value returned to the parent is always read from largecontent_tag.
        this.getModel().setValue("largecontent_tag", content);
        getView().updateView("largecontent");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        Donothing donothing = (Donothing) source;
        String operate = donothing.getOperateKey();
        // Any other operation key falls through untouched. The cast above expects every operation
        // source on this form to be a Donothing.
        if (operate.equals("saveprompt")) {
            returnDataToParent();
            this.getView().close();
        }
    }

    private void returnDataToParent() {
        String content = (String) this.getView().getModel().getValue("largecontent_tag");
        this.getView().returnDataToParent(content);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, including the close issued after saveprompt, so in that case the
        // parent receives the same value a second time.
        returnDataToParent();
    }
}
