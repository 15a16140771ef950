// Stand-in for the host's filter column: a field of a filter container's common filters, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The property path the column filters on, e.g. "createtime" or "useorg.id". */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues = value == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(value));
    }

    /** Two values make a range: from the first to the second. */
    public void setDefaultValues(List<Object> values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName + (defaultValues.isEmpty() ? "" : "=" + defaultValues);
    }
}
