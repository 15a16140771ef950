/*
 * When a new third-party check service bill is created, copies the "type" custom parameter passed
 * by the opener into the type field, leaving the field unchanged if the parameter is absent.
 */
package kd.ai.gai.plugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class GaiThirdCheckServiceEditPlugin  extends AbstractBillPlugIn {
    public GaiThirdCheckServiceEditPlugin() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object pkTypeId = this.getView().getFormShowParameter().getCustomParam("type");
        if( pkTypeId != null ) {
            this.getModel().setValue("type", pkTypeId);
        }
    }
}
