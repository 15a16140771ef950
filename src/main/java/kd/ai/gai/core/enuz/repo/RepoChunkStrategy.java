package kd.ai.gai.core.enuz.repo;

/**
 * How repository files are cut into chunks; {@link #getType()} is the stored value.
 */
public enum RepoChunkStrategy {
    IDENTIFIER("identifier"),
    CUSTOMIZE("customize");

    private final String type;

    RepoChunkStrategy(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
