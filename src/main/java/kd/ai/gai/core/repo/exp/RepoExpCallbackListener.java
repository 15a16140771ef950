package kd.ai.gai.core.repo.exp;

/**
 * Hears how a repository export or import goes.
 */
public interface RepoExpCallbackListener {

    /** The work reached this stage and percentage (100 when finished). */
    void updateStatus(ExpStatusEnum status, int percent);

    /** The work ended early with this outcome and message. */
    void operationResult(boolean success, String message);
}
