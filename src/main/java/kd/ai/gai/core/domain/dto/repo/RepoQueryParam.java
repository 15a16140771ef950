/*
 * Gathers a full-text query: which repositories to search, the text to search for, and a cap on
 * how many entries come back.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.util.List;

/**
 * A full-text query over repositories.
 */
public class RepoQueryParam {
    /**
     * The repository ids and the query text are null until set, while size reads 0.
     */
    private List<Long> repoIds;
    private String query;
    /** How many entries at most. */
    private int size;

    public RepoQueryParam() {
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
