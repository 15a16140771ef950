// Stand-in for the host's field property: a stored field of an entity, with its must-input flag.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public FieldProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }

    protected FieldProp(String kind) {
        super(kind);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
