// Stand-in for the knowledge app's search service (ai.aikm.KnowledgeService): searches the text of its knowledge bases (aikm_knl_manager.content).
package kd.bos.standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KnowledgeManagerService {

    /** A search in no particular mode, without reranking. */
    public String search(Collection<?> knlIds, String query, int topK, double minScore) {
        return search(knlIds, query, topK, minScore, null, null);
    }

    /**
     * The paragraphs (parts of a knowledge base's text between blank lines) that share words with
     * the query, best first: a JSON array of {knlId, knlName, content, score, source}, score being
     * the share of the query's words a paragraph holds; at most topK, none under minScore. With a
     * rerank model the hits are put in the order of the rerank score, the share of a paragraph's
     * words that the query holds, which becomes their score. The source names the knowledge base
     * and paragraph, the mode searched in and the rerank model ("travel #2, TEXT_QA search,
     * reranked by R").
     */
    public String search(Collection<?> knlIds, String query, int topK, double minScore, String mode, String rerankModel) {
        Set<String> asked = FulltextServer.words(query == null ? "" : query);
        List<JSONObject> hits = new ArrayList<>();
        boolean rerank = rerankModel != null && !rerankModel.isEmpty();
        for (Object id : knlIds == null ? List.of() : knlIds) {
            DynamicObject knl = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), "aikm_knl_manager");
            if (knl == null || asked.isEmpty()) {
                continue;
            }
            String text = knl.getString("content");
            String[] paragraphs = (text == null ? "" : text).split("\\n\\s*\\n");
            for (int i = 0; i < paragraphs.length; i++) {
                Set<String> words = FulltextServer.words(paragraphs[i]);
                Set<String> shared = new java.util.HashSet<>(words);
                shared.retainAll(asked);
                double score = (double) shared.size() / asked.size();
                if (!shared.isEmpty() && score >= minScore) {
                    JSONObject hit = new JSONObject(true);
                    hit.put("knlId", knl.getPkValue());
                    hit.put("knlName", knl.getString("name"));
                    hit.put("content", paragraphs[i].trim());
                    hit.put("score", rerank ? (double) shared.size() / words.size() : score);
                    hit.put("source", knl.getString("number") + " #" + (i + 1) + ", " + (mode == null ? "default" : mode) + " search"
                            + (rerank ? ", reranked by " + rerankModel : ""));
                    hits.add(hit);
                }
            }
        }
        hits.sort((a, b) -> Double.compare(b.getDoubleValue("score"), a.getDoubleValue("score")));
        return new JSONArray(new ArrayList<>(hits.subList(0, Math.min(Math.max(topK, 0), hits.size())))).toJSONString();
    }
}
