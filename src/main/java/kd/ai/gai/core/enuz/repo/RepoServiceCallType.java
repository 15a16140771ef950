package kd.ai.gai.core.enuz.repo;

/**
 * How a repository service is reached.
 */
public enum RepoServiceCallType {
    MSERVICE
}
