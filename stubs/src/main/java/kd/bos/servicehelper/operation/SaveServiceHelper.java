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

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.get().save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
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

    public static OperationResult saveOperate(String entity, DynamicObject[] objs) {
        return saveOperate(entity, objs, OperateOption.create());
    }
}
