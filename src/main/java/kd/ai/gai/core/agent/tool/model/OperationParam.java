package kd.ai.gai.core.agent.tool.model;

/**
 * One API operation of a tool, ready to be called or tested: where and how to call it, and the JSON
 * schemas of its input and output parameters (each a JSON object of parameter name to schema).
 */
public class OperationParam {
    private String operationId;
    private String summary;
    /** HTTP method, lower case. */
    private String method;
    /** Path of the operation, relative to the server. */
    private String location;
    /** Content type of the request body. */
    private String contentType;
    /** Input parameters as a JSON object of name to JSON schema. */
    private String inputParamsJson;
    /** Output parameters as a JSON object of name to JSON schema. */
    private String outputParamsJson;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getInputParamsJson() {
        return inputParamsJson;
    }

    public void setInputParamsJson(String inputParamsJson) {
        this.inputParamsJson = inputParamsJson;
    }

    public String getOutputParamsJson() {
        return outputParamsJson;
    }

    public void setOutputParamsJson(String outputParamsJson) {
        this.outputParamsJson = outputParamsJson;
    }
}
