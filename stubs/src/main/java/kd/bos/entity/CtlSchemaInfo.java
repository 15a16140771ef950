// Stand-in for the host's custom-control schema info: the schema a custom control renders with.
package kd.bos.entity;

public class CtlSchemaInfo {
    private final String schemaId;
    private final String schemaNumber;
    private final String isvId;
    private final String moduleId;

    public CtlSchemaInfo(String schemaId, String schemaNumber, String isvId, String moduleId) {
        this.schemaId = schemaId;
        this.schemaNumber = schemaNumber;
        this.isvId = isvId;
        this.moduleId = moduleId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public String getIsvId() {
        return isvId;
    }

    public String getModuleId() {
        return moduleId;
    }
}
