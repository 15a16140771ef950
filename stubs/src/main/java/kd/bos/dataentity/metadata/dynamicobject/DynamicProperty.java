// Stand-in for the host's dynamic property: one field, its stand-in type word (text, basedata:X, ...) and column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String alias;
    private final DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String alias, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
        this.alias = alias;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** The stand-in's type word: text, muletext, basedata, entry ... */
    public String getKind() {
        int i = kind.indexOf(':');
        return i < 0 ? kind : kind.substring(0, i);
    }

    /** The entity a basedata, mulbasedata or entry property refers to. */
    public String getRefEntity() {
        int i = kind.indexOf(':');
        return i < 0 ? null : kind.substring(i + 1);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (getKind()) {
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            case "muletext":
                return LocaleString.class;
            case "basedata":
                return DynamicObject.class;
            case "mulbasedata":
            case "entry":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
