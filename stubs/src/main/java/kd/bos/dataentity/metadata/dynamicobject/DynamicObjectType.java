// Stand-in for the host's dynamic object type: an entity or entry type built from the stand-in metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parentType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    public void setParentType(DynamicObjectType parentType) {
        this.parentType = parentType;
    }

    /** The type this entry type belongs to; null for a root type. */
    @Override
    public DynamicObjectType getParent() {
        return parentType;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        return (DynamicProperty) properties.get(key);
    }

    /** Adds a property, or returns the one of that name; its class follows the stand-in's type word. */
    public DynamicProperty registerProperty(String key, String kind, String alias) {
        DynamicProperty p = getProperty(key);
        if (p == null) {
            p = DynamicProperty.create(key, kind, alias, this);
            properties.add(p);
        }
        return p;
    }

    /** Adds a property made by the caller, replacing one of the same name. */
    public void registerSimpleProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** A copy with its own properties, so that changing the copy leaves this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = ((DynamicProperty) p).copy();
            c.setParent(copy);
            copy.properties.add(c);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
