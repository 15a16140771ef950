// Stand-in for the host's basedata property: a reference to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }

    /** The entity the property refers to. */
    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The type of the referenced entity; only its key when the entity has no metadata. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        String entity = getBaseEntityId();
        if (entity != null && Meta.find(entity) != null) {
            return Store.get().type(entity);
        }
        DynamicObjectType t = new DynamicObjectType(entity);
        t.registerProperty("id", "long", "fid");
        return t;
    }
}
