/*
 * One entry of the document's servers list: the url that an operation's location is relative to,
 * and a description.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * A server of an OpenAPI document.
 */
public class Server {
    private String url;
    private String description;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
