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

    /**
     * The paragraphs (parts of a knowledge base's text between blank lines) that share words with
     * the query, best first: a JSON array of {knlId, knlName, content, score}, score being the share
     * of the query's words a paragraph holds; at most topK, none under minScore.
     */
    public String search(Collection<?> knlIds, String query, int topK, double minScore) {
        Set<String> asked = FulltextServer.words(query == null ? "" : query);
        List<JSONObject> hits = new ArrayList<>();
        for (Object id : knlIds == null ? List.of() : knlIds) {
            DynamicObject knl = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), "aikm_knl_manager");
            if (knl == null || asked.isEmpty()) {
                continue;
            }
            String text = knl.getString("content");
            for (String paragraph : (text == null ? "" : text).split("\\n\\s*\\n")) {
                Set<String> shared = FulltextServer.words(paragraph);
                shared.retainAll(asked);
                double score = (double) shared.size() / asked.size();
                if (!shared.isEmpty() && score >= minScore) {
                    JSONObject hit = new JSONObject(true);
                    hit.put("knlId", knl.getPkValue());
                    hit.put("knlName", knl.getString("name"));
                    hit.put("content", paragraph.trim());
                    hit.put("score", score);
                    hits.add(hit);
                }
            }
        }
        hits.sort((a, b) -> Double.compare(b.getDoubleValue("score"), a.getDoubleValue("score")));
        return new JSONArray(new ArrayList<>(hits.subList(0, Math.min(Math.max(topK, 0), hits.size())))).toJSONString();
    }
}
