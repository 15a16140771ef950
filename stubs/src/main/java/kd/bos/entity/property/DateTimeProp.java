// Stand-in for the host's DateTimeProp: a date-and-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }
}
