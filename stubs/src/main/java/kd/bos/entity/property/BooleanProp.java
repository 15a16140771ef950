// Stand-in for the host's BooleanProp: a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }
}
