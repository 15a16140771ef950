// Stand-in for the host's basedata service: a basedata row belongs to the org that creates it and is used by its use org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** After a new basedata row is saved: its empty create org and use org become the given org. */
    public static void baseDataAddnewHandler(DynamicObject obj, Long orgId) {
        boolean changed = false;
        for (String key : new String[]{"createorg", "useorg"}) {
            if (obj.containsProperty(key) && obj.getLong(key) == 0L && orgId != null) {
                obj.set(key, orgId);
                changed = true;
            }
        }
        if (changed && obj.getLong("id") != 0L) {
            Store.get().save(obj);
        }
    }

    /** The rows an org may use: those whose use org (or, without one, create org) is the org; all rows otherwise. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        Meta meta = Meta.get(entity).entityMeta();
        if (meta.type("useorg") != null) {
            return new QFilter("useorg", "=", orgId);
        }
        if (meta.type("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return new QFilter("1", "=", 1);
    }
}
