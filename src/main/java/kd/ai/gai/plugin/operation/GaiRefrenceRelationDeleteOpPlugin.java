/*
 * At the end of the operation transaction, deletes all reference relations recorded for the
 * processed entities, keyed by this operation's entity type name and the entities' ids.
 */
package kd.ai.gai.plugin.operation;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.core.service.RefrenceRelationService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class GaiRefrenceRelationDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] processes = e.getDataEntities();
        // Duplicate ids collapse in the set; an empty batch still calls the service, with an empty
        // set.
        Set<Long> pkIds = new HashSet<>(processes.length);
        for (DynamicObject process : processes) {
            pkIds.add(process.getLong("id"));
        }
        RefrenceRelationService.deleteAllRelation(this.billEntityType.getName(), pkIds);
    }
}
