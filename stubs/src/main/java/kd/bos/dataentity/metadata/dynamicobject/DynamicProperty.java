// Stand-in for the host's dynamic property: one field, its stand-in type word (text, basedata:X, ...) and column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private final String kind;
    private String alias;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private boolean dbIgnore;

    public DynamicProperty(String name, String kind, String alias, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
        this.alias = alias;
        this.parent = parent;
    }

    /** A property named later (setName), of the given stand-in type word. */
    protected DynamicProperty(String kind) {
        this(null, kind, null, null);
    }

    /** A property of the class that the stand-in's type word calls for. */
    public static DynamicProperty create(String name, String kind, String alias, DynamicObjectType parent) {
        String k = kind == null ? "text" : kind;
        int i = k.indexOf(':');
        switch (i < 0 ? k : k.substring(0, i)) {
            case "entry":
                return new EntryProp(name, k, alias, parent);
            case "basedata":
                return new BasedataProp(name, k, alias, parent);
            case "combo":
                return new ComboProp(name, k, alias, parent);
            case "integer":
                return new IntegerProp(name, k, alias, parent);
            case "long":
                return new LongProp(name, k, alias, parent);
            case "decimal":
                return new DecimalProp(name, k, alias, parent);
            case "boolean":
                return new BooleanProp(name, k, alias, parent);
            case "date":
                return new DateProp(name, k, alias, parent);
            case "datetime":
                return new DateTimeProp(name, k, alias, parent);
            default:
                return new FieldProp(name, k, alias, parent);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Whether the property has no column: its value lives only in memory. */
    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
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

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The java.sql.Types code of the property's column. */
    public int getDbType() {
        switch (getKind()) {
            case "integer":
                return Types.INTEGER;
            case "long":
                return Types.BIGINT;
            case "decimal":
                return Types.DECIMAL;
            case "boolean":
                return Types.CHAR;
            case "date":
                return Types.DATE;
            case "datetime":
                return Types.TIMESTAMP;
            case "largetext":
                return Types.CLOB;
            default:
                return Types.VARCHAR;
        }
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

    /** A copy of this property for a cloned type. */
    DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
