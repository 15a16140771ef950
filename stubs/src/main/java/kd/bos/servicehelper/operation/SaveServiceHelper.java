// Stand-in for the host's save service: writes entity objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them, each with its key. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj);
        }
        return objs;
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] objs) {
        DynamicObject[] rows = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            rows[i] = (DynamicObject) objs[i];
        }
        return save(rows);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    /** Saves through the entity's save operation, with its operation plug-ins. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(entity, "save", objs, option);
    }

    /** Runs the given operation (such as "save") of the entity on the objects. */
    public static OperationResult saveOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(entity, operationKey, objs, option);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs) {
        return saveOperate(entity, objs, OperateOption.create());
    }
}
