/*
 * Before each imported record is applied, tags its source data with operation "modify" when the
 * data carries an id and "add" otherwise; the other two hooks only call the base class.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiStructTableRepoBillPlugin extends AbstractBillPlugIn{
    private static final Log logger = LogFactory.getLog(GaiStructTableRepoBillPlugin.class);

    private static final String BATCH_OPERATION_ADD = "add";
    private static final String BATCH_OPERATION_MODIFY = "modify";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> billData = e.getSourceData();
        // Only whether the id key is present matters, so an id mapped to null still counts as
        // modify.
        if(billData.containsKey("id")){
            billData.put("operation", BATCH_OPERATION_MODIFY);
        }
        else{
            billData.put("operation", BATCH_OPERATION_ADD);
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }
}
