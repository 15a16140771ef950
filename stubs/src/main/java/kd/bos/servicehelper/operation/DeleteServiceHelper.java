// Stand-in for the host's delete service: removes entity objects from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public final class DeleteServiceHelper {
    public DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, null, filters);
        for (DynamicObject row : rows) {
            Store.get().delete(entity, row.getPkValue());
        }
        return rows.length;
    }

    /** Runs the entity's delete operation, with its operation plug-ins, on the stored objects of the keys. */
    public static OperationResult deleteOperate(String entity, Object[] pks, OperateOption option) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, Store.get().type(entity));
        return Operations.execute(entity, "delete", objs, option);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }
}
