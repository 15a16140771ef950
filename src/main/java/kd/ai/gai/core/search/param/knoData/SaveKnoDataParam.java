package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * Rows to add to or change in a repository schema of the knowledge store. Each row of
 * {@link #getData()} holds one value per key of {@link #getFieldKeys()}, in the same order.
 */
public class SaveKnoDataParam {
    private String schemaNumber;
    private List<String> fieldKeys;
    private Object[][] data;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
