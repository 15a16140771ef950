package kd.ai.gai.core.repo.exp;

/**
 * The scheduled synchronisation of a table repository with its source business object: every
 * source row meeting the job's filters (bizObjectFilterString) is imported again, so rows imported
 * before are updated and new ones added.
 */
public class SyncDataToTableRepoTask extends ImportTableRepoDataTask {
}
