package kd.ai.gai.core.service.vdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A collection of the vector store: chunk vectors keyed by id, tagged with their repository and
 * file.
 */
public interface VectorStore {

    /** The collection's name. */
    String getCollectionName();

    /** Stores the vectors under their ids; true when the store took them all. */
    boolean insert(List<Long> ids, List<Long> repoIds, List<Long> fileIds, List<float[]> vectors);

    /** Deletes the vectors of these ids; true when the store answered with success. */
    boolean delByIdList(List<Long> ids);

    /** The ids of the topK vectors nearest to the given one among those of the repositories. */
    default List<Long> search(float[] vector, List<Long> repoIds, int topK) {
        return new ArrayList<>(searchScores(vector, repoIds, topK).keySet());
    }

    /**
     * The topK vectors nearest to the given one among those of the repositories (all, when none
     * are given), nearest first, each id with its similarity to it (1 for the same direction).
     */
    Map<Long, Float> searchScores(float[] vector, List<Long> repoIds, int topK);
}
