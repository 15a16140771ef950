package kd.ai.gai.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Copies of data entities across entity types that share field names.
 */
public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /**
     * A new data entity of the target type holding the source's values of the fields both types
     * have. With copyEntries, entry and multi-basedata rows are copied row by row into the
     * target's collections; with clearIds, the copy and its rows keep no primary key, so saving
     * makes new records.
     */
    public static DynamicObject deepCopy(DynamicObjectType targetType, DynamicObject source,
                                         boolean copyEntries, boolean clearIds) {
        DynamicObject target = new DynamicObject(targetType);
        copyValues(source, target, copyEntries, clearIds);
        return target;
    }

    private static void copyValues(DynamicObject source, DynamicObject target, boolean copyEntries, boolean clearIds) {
        String pkName = target.getDynamicObjectType().getPrimaryKey() == null ? "id"
                : target.getDynamicObjectType().getPrimaryKey().getName();
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!source.containsProperty(name) || clearIds && name.equalsIgnoreCase(pkName)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (!copyEntries) {
                    continue;
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    copyValues(sourceRow, targetRows.addNew(), true, clearIds);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
