package kd.ai.gai.plugin.operation;

import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiThirdCheckServiceEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Enabling is cancelled when any gai_thirdcheck_service record is already enabled, so at
        // most one check service is enabled at a time. Enabling several records in one batch is
        // cancelled as well.
        QFilter qFilter = new QFilter("enable","=", EnableEnum.YES.getKeyStr());
        boolean isEnable = QueryServiceHelper.exists("gai_thirdcheck_service",new QFilter[]{qFilter});
        if(isEnable){
            e.setCancelMessage("已有启用的机审服务，不能再启用别的机审服务。");
            e.setCancel(true);
        } else if (e.getDataEntities() != null && e.getDataEntities().length > 1) {
            e.setCancelMessage("不能同时启用多个机审服务。");
            e.setCancel(true);
        }



    }
}
