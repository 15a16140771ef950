package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.form.control.Label;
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
        labelap.setText(GaiPrivacyConformPlugin.getLabelText(false));
        Label labelap1 = (Label) this.getView().getControl("labelap1");
        labelap1.setText(GaiPrivacyConformPlugin.getLabelText(true));
    }
}
