package kd.ai.gai.core.search.index.schema;

/**
 * The vector collection of a structured repository, named after the repository's id.
 */
public class VectorCollectionSchema {
    private static final String NAME_PREFIX = "gai_struct_repo_";

    private final long repoId;

    public VectorCollectionSchema(long repoId) {
        this.repoId = repoId;
    }

    public String getCollectionName() {
        return NAME_PREFIX + repoId;
    }
}
