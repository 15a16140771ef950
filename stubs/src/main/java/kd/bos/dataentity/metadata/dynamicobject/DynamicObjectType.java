// Stand-in for the host's dynamic object type: an entity or entry type built from the stand-in metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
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

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    /** Adds a property, or returns the one of that name. */
    public DynamicProperty registerProperty(String key, String kind, String alias) {
        DynamicProperty p = properties.get(key);
        if (p == null) {
            p = new DynamicProperty(key.toLowerCase(Locale.ROOT).equals(key) ? key : key, kind, alias, this);
            properties.add(p);
        }
        return p;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
