package kd.ai.gai.core.flow.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Settings of the recommended-question node of a flow, and the questions it takes from its
 * question-and-answer repositories.
 */
public final class RecommendNodeApplication {

    /**
     * The similarity a recommended question needs when the node names none.
     */
    public static final float DEFAULT_SIMILARITY = 0.7f;

    /**
     * How many questions are recommended when the node names no number.
     */
    public static final int DEFAULT_NUM = 3;

    private RecommendNodeApplication() {
    }

    /**
     * The questions of the repositories nearest to a text, most similar first, at most num: a
     * question is the first line of one of a repository's chunks nearest to the text, kept when the
     * cosine of its embedding and the text's (by the repository's model) is at least the similarity.
     */
    public static List<String> qaQuestions(List<Long> repoIds, String text, float similarity, int num) {
        Map<String, Double> found = new LinkedHashMap<>();
        for (Long repoId : repoIds == null ? List.<Long>of() : repoIds) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            LLM llm = repo == null ? null : LLM.parse(repo.getString("index_method"));
            List<String> texts = new ArrayList<>();
            texts.add(text);
            RepoService.searchChunks(repoId, text, num).forEach(chunk -> texts.add(chunk.getContent().trim().split("\n")[0].trim()));
            if (llm == null || texts.size() == 1) {
                continue;
            }
            List<float[]> vectors = EmbeddingServiceFactory.getExecutor(llm, null).embed(texts);
            for (int i = 1; i < texts.size(); i++) {
                double score = EmbeddingService.cosine(vectors.get(0), vectors.get(i));
                if (score >= similarity) {
                    found.merge(texts.get(i), score, Math::max);
                }
            }
        }
        return found.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(num)
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }
}
