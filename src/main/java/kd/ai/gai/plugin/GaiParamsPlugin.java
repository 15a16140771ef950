/*
 * Settings form for the privacy-signing switch. Its two labels show the texts for both switch
 * states. Any change of the notsign field opens a modal confirmation form with the new value, and
 * that form's reply is written back as the value the field keeps.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 设置参数
 *
 */
public class GaiParamsPlugin extends AbstractFormPlugin {

    public static final String NOTSIGN = "notsign";
    @Override
    public void afterCreateNewData(EventObject e) {
        setLabelText();
    }

    private void setLabelText() {
        Label labelap = (Label) this.getView().getControl("labelap");
        // labelap gets the text for turning signing on, and labelap1 the text for turning it off.
        labelap.setText(GaiPrivacyConformPlugin.getLabelText(false));
        Label labelap1 = (Label) this.getView().getControl("labelap1");
        labelap1.setText(GaiPrivacyConformPlugin.getLabelText(true));
    }

    /** A change of the signing switch asks for confirmation first. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (NOTSIGN.equals(e.getProperty().getName())) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gai_privacy_conform");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // Only the first change is read. The confirmation form requires this value, because it
            // unboxes it without a null check.
            fsp.setCustomParam(NOTSIGN, e.getChangeSet()[0].getNewValue());
            fsp.setCloseCallBack(new CloseCallBack(this, NOTSIGN));
            this.getView().showForm(fsp);
        }
    }

    /** The confirmation answers the value the switch keeps. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (NOTSIGN.equals(e.getActionId()) && e.getReturnData() != null) {
            // The reply is written in init mode, so this write is not handled as a fresh user
            // change that would open the dialog again. updateView then shows the value on the
            // client.
            this.getModel().beginInit();
            this.getModel().setValue(NOTSIGN, e.getReturnData());
            this.getModel().endInit();
            this.getView().updateView(NOTSIGN);
        }
    }
}
