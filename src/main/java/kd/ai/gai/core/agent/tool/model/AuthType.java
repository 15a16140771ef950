package kd.ai.gai.core.agent.tool.model;

/**
 * How a tool authenticates to the API it calls, by the code kept in the tool's
 * {@code authtype}.
 */
public enum AuthType {
    /** No authentication. */
    NO_AUTH("noauth"),
    /** A fixed key sent in a header or the query. */
    SERVICE("service"),
    /** An OAuth 2 client-credentials token. */
    OAUTH("oauth"),
    /** An access token of the platform, got with a client id, secret and user. */
    COSMIC_ACCESS_TOKEN("cosmic_access_token");

    private final String type;

    AuthType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
