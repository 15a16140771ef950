/*
 * Keeps one full-text index of document-repository chunks on a search engine, reached over HTTP
 * through ESClientFactory. It creates or drops the index, writes chunks one document per request,
 * searches them by words within chosen repositories, and deletes them by repository and file.
 * Every call rebuilds the index path from the gaisearch server config, so a changed config takes
 * effect on the next call. The service holds no state of its own. Only batchSave first makes sure
 * the index exists; a search on a missing index fails with IOException, and a delete answers 0 on
 * a 404.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.bos.exception.KDBizException;

/**
 * The full-text index of the document repositories' chunks (one index, es.index): documents
 * {id, repoId, fileId, content}.
 */
public final class RepoFulltextService {
    /**
     * The class keeps no fields, so one shared instance serves every caller.
     */
    private static final RepoFulltextService INSTANCE = new RepoFulltextService();

    private RepoFulltextService() {
    }

    public static RepoFulltextService getInstance() {
        return INSTANCE;
    }

    private static String index() {
        // Path of the index, read from the config on each call; e.g. an index setting of chunks
        // gives /chunks.
        return "/" + ESClientFactory.getServerConfig("gaisearch").get("index");
    }

    /** Whether the engine answers and holds the index; IOException when it cannot be reached. */
    public boolean checkAlive() throws IOException {
        // HEAD on the index answers 200 only when it exists, so any other status, such as 404 for
        // a missing index, gives false rather than an exception.
        return ESClientFactory.send("HEAD", index(), null).status == 200;
    }

    /** Creates the index unless it exists. */
    public void initRepoIndex() {
        ESClientFactory.Response exists = ESClientFactory.sendUnchecked("HEAD", index(), null);
        if (exists.status == 200) {
            return;
        }
        // An empty body creates the index with the engine's defaults; any answer but 200 ends in
        // KDBizException carrying the engine's reply.
        ESClientFactory.Response created = ESClientFactory.sendUnchecked("PUT", index(), new JSONObject());
        if (created.status != 200) {
            throw new KDBizException("full-text index not created: " + created.body);
        }
    }

    /** Drops the index. */
    public void delRepoIndex() throws IOException {
        ESClientFactory.Response r = ESClientFactory.send("DELETE", index(), null);
        if (r.status != 200) {
            throw new IOException("full-text index not dropped: " + r.body);
        }
    }

    /** Stores the chunks; true when every one was stored. */
    public boolean batchSave(List<RepoFulltextData> data) {
        // Ensures the index exists before writing; this runs even for an empty list, which then
        // returns true.
        initRepoIndex();
        boolean all = true;
        for (RepoFulltextData d : data) {
            JSONObject doc = new JSONObject(true);
            doc.put("id", d.getId());
            doc.put("repoId", d.getRepoId());
            doc.put("fileId", d.getFileId());
            doc.put("content", d.getContent());
            // PUT to _doc/{id} creates the document or replaces one with the same id, so saving a
            // chunk again overwrites it; the engine answers 201 for a new document and 200 for a
            // replaced one.
            int status = ESClientFactory.sendUnchecked("PUT", index() + "/_doc/" + d.getId(), doc).status;
            // A failed chunk does not stop the loop; the rest are still written, and only the
            // returned flag records the failure.
            all &= status == 200 || status == 201;
        }
        return all;
    }

    /** The chunks of the repositories that share words with the query, best first. */
    public List<RepoFulltextData> qurey(RepoQueryParam param) throws IOException {
        JSONObject bool = new JSONObject(true);
        JSONArray must = new JSONArray();
        // The match clause scores chunks by the words they share with the query in content, and
        // hits come back ordered by that score.
        must.add(clause("match", "content", param.getQuery()));
        bool.put("must", must);
        if (param.getRepoIds() != null && !param.getRepoIds().isEmpty()) {
            // The terms clause sits in filter context, so it narrows the hits without changing
            // their scores; with no repository ids given, every repository is searched.
            bool.put("filter", List.of(clause("terms", "repoId", param.getRepoIds())));
        }
        JSONObject body = new JSONObject(true);
        body.put("query", new JSONObject().fluentPut("bool", bool));
        // A size of 0 or below falls back to 10 hits; e.g. size 0 asks for 10 and size 25 for 25.
        body.put("size", param.getSize() > 0 ? param.getSize() : 10);
        ESClientFactory.Response r = ESClientFactory.send("POST", index() + "/_search", body);
        List<RepoFulltextData> result = new ArrayList<>();
        if (r.status != 200) {
            throw new IOException("full-text search failed: " + r.body);
        }
        // Each hit's stored source becomes a RepoFulltextData with the hit's relevance score
        // copied onto it, in the order the engine returned.
        for (Object hit : r.body.getJSONObject("hits").getJSONArray("hits")) {
            RepoFulltextData data = ((JSONObject) hit).getJSONObject("_source").toJavaObject(RepoFulltextData.class);
            data.setScore(((JSONObject) hit).getDouble("_score"));
            result.add(data);
        }
        return result;
    }

    /** Deletes the chunks of the repository (of the given files only, when some are given); the count deleted. */
    public long deleteByQuery(RepoFulltextDeleteParam param) {
        JSONArray filter = new JSONArray();
        // Both clauses are filters, so a chunk is deleted only when it has the repository id and,
        // if file ids are given, one of those ids; e.g. repoId 7 with files [3, 4] deletes only
        // repository 7's chunks of files 3 and 4.
        filter.add(clause("term", "repoId", param.getRepoId()));
        if (param.getFileIds() != null && param.getFileIds().length > 0) {
            filter.add(clause("terms", "fileId", Arrays.asList(param.getFileIds())));
        }
        JSONObject body = new JSONObject().fluentPut("query", new JSONObject().fluentPut("bool", new JSONObject().fluentPut("filter", filter)));
        ESClientFactory.Response r = ESClientFactory.sendUnchecked("POST", index() + "/_delete_by_query", body);
        // A 404 answer counts as nothing deleted instead of failing.
        if (r.status == 404) {
            return 0L;
        }
        if (r.status != 200) {
            throw new KDBizException("full-text delete failed: " + r.body);
        }
        // The engine reports the number of removed documents in its deleted field.
        return r.body.getLongValue("deleted");
    }

    private static JSONObject clause(String kind, String field, Object value) {
        // Builds {kind: {field: value}}; e.g. clause("match", "content", "tax") gives
        // {"match":{"content":"tax"}}.
        return new JSONObject().fluentPut(kind, new JSONObject().fluentPut(field, value));
    }
}
