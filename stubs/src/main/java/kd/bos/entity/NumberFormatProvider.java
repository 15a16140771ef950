// Stand-in for the host's number format provider: the rows of a list page and the fields formatted on them.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class NumberFormatProvider {
    private final List<?> fields;
    private final DynamicObjectCollection rows;

    public NumberFormatProvider(List<?> fields, DynamicObjectCollection rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<?> getFields() {
        return fields;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }
}
