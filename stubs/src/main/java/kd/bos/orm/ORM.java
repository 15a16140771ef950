// Stand-in for the host's ORM: ids for new rows and counts of stored rows.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return kd.bos.id.ID.genLongIds(count);
    }

    /** The number of stored rows of the entity meeting the filters. */
    public int count(String algoKey, String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Store.get().loadAll(entity)) {
            if (QFilter.matchAll(row, filters)) {
                n++;
            }
        }
        return n;
    }
}
