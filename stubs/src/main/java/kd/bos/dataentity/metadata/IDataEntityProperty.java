// Stand-in for the host's data entity property: a field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    boolean isDbIgnore();
}
