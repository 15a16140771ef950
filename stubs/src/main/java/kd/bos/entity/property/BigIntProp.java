// Stand-in for the host's BigIntProp: a big integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }
}
