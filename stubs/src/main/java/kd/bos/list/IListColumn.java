// Stand-in for the host's list column: a column of a list grid, bound to a field of the listed entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getKey();

    /** The field of the listed entity that the column shows. */
    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    boolean isFixed();

    void setFixed(boolean fixed);
}
