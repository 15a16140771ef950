/*
 * Holds four component groups of an OpenAPI document, each a JSON object of component name to
 * definition, which OpenAPIUtils looks up to replace $ref references; a reference into any other
 * group stays unresolved.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.JSONObject;

/**
 * The reusable parts of an OpenAPI document that operations refer to with {@code $ref}, as the
 * document gives them.
 */
public class Components {
    /**
     * A reference #/components/schemas/Pet reads the entry Pet of this object, and likewise for
     * the other groups.
     */
    private JSONObject schemas;
    private JSONObject parameters;
    private JSONObject requestBodies;
    private JSONObject responses;

    public JSONObject getSchemas() {
        return schemas;
    }

    public void setSchemas(JSONObject schemas) {
        this.schemas = schemas;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    public JSONObject getRequestBodies() {
        return requestBodies;
    }

    public void setRequestBodies(JSONObject requestBodies) {
        this.requestBodies = requestBodies;
    }

    public JSONObject getResponses() {
        return responses;
    }

    public void setResponses(JSONObject responses) {
        this.responses = responses;
    }
}
