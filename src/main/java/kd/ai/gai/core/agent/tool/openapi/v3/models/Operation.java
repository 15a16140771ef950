/*
 * One operation as OpenAPIUtils reads it: the id and texts name it, and the JSON parts are
 * flattened into input and output schemas after their $ref references are replaced.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * An operation of an OpenAPI document. Its parameters, request body and responses are kept as
 * the document gives them.
 */
public class Operation {
    private String operationId;
    private String summary;
    private String description;
    /**
     * Parameter objects with name, in, schema, description and required, or $ref entries into the
     * components' parameters.
     */
    private JSONArray parameters;
    /**
     * Its content maps media types to schemas; only the first type is used.
     */
    private JSONObject requestBody;
    /**
     * Keyed by status code; only 200, or else 201, becomes the output schema.
     */
    private JSONObject responses;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public void setParameters(JSONArray parameters) {
        this.parameters = parameters;
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    public JSONObject getResponses() {
        return responses;
    }

    public void setResponses(JSONObject responses) {
        this.responses = responses;
    }
}
