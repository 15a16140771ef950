// Stand-in for the host's business-data service: loads and creates entity objects from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    /**
     * The field list is ignored and the whole row comes back, whereas the host's loadSingle loads
     * only the named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] rows = load(entity, null, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * No cache is used here: the row is read straight from the store, unlike the host, which
     * serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /** The rows meeting the filters, ordered by "field [desc], ..." when an order is given. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.get().loadAll(entity)) {
            if (QFilter.matchAll(row, filters)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(kd.bos.standin.Rows.comparator(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of pageSize rows meeting the filters, in the given order. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] rows = load(entity, fields, filters, orderBy);
        int from = (int) Math.min((long) Math.max(pageIndex, 0) * Math.max(pageSize, 0), rows.length);
        int to = (int) Math.min((long) from + Math.max(pageSize, 0), rows.length);
        return java.util.Arrays.copyOfRange(rows, from, to);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(pks, Store.get().type(entity))) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
