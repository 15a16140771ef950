// Stand-in for the host's DateProp: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DateProp extends FieldProp {
    public DateProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }
}
