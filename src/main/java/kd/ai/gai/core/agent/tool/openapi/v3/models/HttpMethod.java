package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * The HTTP methods whose operations a tool takes from an OpenAPI document.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
