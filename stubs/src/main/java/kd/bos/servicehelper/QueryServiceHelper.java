// Stand-in for the host's query service: selected fields of the rows meeting filters, as plain objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters).length > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().load(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /** The selected fields ("a, b.c, d as e") of at most top rows (all for -1), in the given order. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, null, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<String[]> selected = new ArrayList<>();
        for (String f : fields.split(",")) {
            String field = f.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] parts = field.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            type.registerProperty(alias.toLowerCase(Locale.ROOT), null, null);
            selected.add(new String[]{path, alias});
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            List<DynamicObject> expanded = new ArrayList<>();
            expanded.add(new DynamicObject(type));
            for (String[] s : selected) {
                Object v = kd.bos.standin.Rows.path(row, s[0]);
                expanded.get(0).set(s[1], v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v);
            }
            result.addAll(expanded);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
