package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * Rows to delete from a repository schema of the knowledge store.
 */
public class DelKnoDataParam {
    private String schemaNumber;
    /** Ids of the rows. */
    private List<Object> knoDataIds;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }
}
