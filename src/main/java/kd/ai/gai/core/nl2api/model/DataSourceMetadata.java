package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * The field selection of a data source, serialised as
 * {@code {"fieldInfoList":[{"entityNumber":..., "plainFieldList":[...]}]}}.
 */
public class DataSourceMetadata {
    private List<FieldInfo> fieldInfoList;

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }
}
