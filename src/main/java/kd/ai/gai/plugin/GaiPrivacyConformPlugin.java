/*
 * Confirmation dialog for changing the privacy-signing switch. It reads the proposed value from
 * the notsign show parameter and shows the matching warning text. The close operation returns the
 * opposite value so the switch is reverted, while doconform returns the proposed value and closes
 * the form.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiPrivacyConformPlugin extends AbstractFormPlugin {

    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter must be present, as GaiParamsPlugin sets it. A missing value fails the
        // unboxing cast with a NullPointerException.
        boolean sign = (boolean)this.getView().getFormShowParameter().getCustomParam(GaiParamsPlugin.NOTSIGN);
        Label labelap = (Label) this.getControl("labelap");
        labelap.setText(getLabelText(sign));
    }

    /**
     * true yields the two texts about turning signing off, joined without a separator. false
     * yields the single text about turning it on.
     */
    protected static String getLabelText(boolean sign) {
        StringBuilder builder=new StringBuilder();
        if(sign){
            //关闭签署的时候
            builder.append(ResManager.loadKDString("关闭签署，平台将不再校验用户是否已签署平台隐私政策。您关闭隐私签署功能的行为应视为获得企业授权同意，关闭场景仅适用于企业内部使用。","GaiPrivacyConformPlugin_0",AI_GAI_PLUGIN,new Object[0]));
            builder.append(ResManager.loadKDString("如因企业违规向外部用户提供服务而导致的各类风险，由企业自行承担相应法律责任。","GaiPrivacyConformPlugin_1",AI_GAI_PLUGIN,new Object[0]));
            return builder.toString();
        }
        builder.append(ResManager.loadKDString("开启签署，用户使用平台功能时，平台会校验用户是否已签署平台隐私政策。","GaiPrivacyConformPlugin_2",AI_GAI_PLUGIN,new Object[0]));
        return builder.toString();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        boolean sign = (boolean)this.getView().getFormShowParameter().getCustomParam(GaiParamsPlugin.NOTSIGN);
        String operateKey = eventArgs.getOperateKey();
        if("close".equals(operateKey)){
            this.getView().returnDataToParent(!sign);
        }
        if("doconform".equals(operateKey)){
            this.getView().returnDataToParent(sign);
            this.getView().close();
        }
    }
}
