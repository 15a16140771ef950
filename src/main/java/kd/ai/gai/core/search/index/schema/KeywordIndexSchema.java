package kd.ai.gai.core.search.index.schema;

/**
 * The full-text index of a structured repository, named after the repository's id.
 */
public class KeywordIndexSchema {
    private static final String NAME_PREFIX = "gai_struct_repo_";

    private final long repoId;

    public KeywordIndexSchema(long repoId) {
        this.repoId = repoId;
    }

    public String getIndexName() {
        return NAME_PREFIX + repoId;
    }
}
