// Stand-in for the host's ordering of query rows: "field [asc|desc], ..." over DynamicObjects.
package kd.bos.standin;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

public final class Rows {
    private Rows() {
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(key), b.get(key));
            if (desc) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** The value of a property path ("creator.name") on a row, as a query selects it. */
    public static Object path(DynamicObject row, String path) {
        return kd.bos.orm.query.QFilter.valueOfPath(row, path);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
