// Stand-in for the host's DecimalProp: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }
}
