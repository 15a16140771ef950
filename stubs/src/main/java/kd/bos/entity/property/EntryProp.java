// Stand-in for the host's entry property: the rows of an entry of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, String kind, String alias, DynamicObjectType parent) {
        super(name, kind, alias, parent);
    }

    /** The type of one row of the entry. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType root = (DynamicObjectType) getParent();
        while (root != null && root.getParentType() != null) {
            root = root.getParentType();
        }
        return root instanceof MainEntityType ? ((MainEntityType) root).getAllEntities().get(getRefEntity()) : null;
    }

    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
