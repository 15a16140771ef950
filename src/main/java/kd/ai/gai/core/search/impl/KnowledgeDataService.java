/*
 * Adding or modifying checks the schema and the id column on the caller's thread, then hands the
 * rows to a background task. That task waits for PROCESSING, puts keyword documents row by row,
 * embeds all vector texts in one call and inserts them, then sets every row's status in a single
 * update. Search embeds the query with the schema's model, takes scores from the vector store and
 * reads the scored rows back from the data entity. Deletion removes vectors first and keyword
 * documents second.
 */
package kd.ai.gai.core.search.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The data of the structured repositories in the knowledge store. Added or changed rows are taken
 * at once and written in the background once their callers have marked them PROCESSING: the
 * vector-indexed fields of a row are vectorised together into one vector under the row's id, the
 * full-text fields go to the schema's keyword index, and the row's {@code datastatus} in the
 * schema's data entity turns SUCCESS, or FAILED with the error in {@code errormsg}.
 */
public class KnowledgeDataService {
    private static final Log LOG = LogFactory.getLog(KnowledgeDataService.class);
    /**
     * How long the background write waits for the rows to be marked PROCESSING: 10,000 ms, checked
     * every 20 ms.
     */
    private static final long WAIT_MS = 10_000L;

    public void batchAddKnowledge(SaveKnoDataParam param) {
        // Adding deletes nothing before writing.
        save(param, false);
    }

    public void batchModKnowledge(SaveKnoDataParam param) {
        // Modifying removes the rows' old vectors and keyword documents before writing the new
        // ones.
        save(param, true);
    }

    /** Deletes the rows' vectors and keyword entries. */
    public void batchDelKnowledge(DelKnoDataParam param) {
        DynamicObject schema = schema(param.getSchemaNumber());
        // Ids may be any objects whose text is a long, such as Long 5 or the string "5"; any other
        // text throws NumberFormatException.
        List<Long> ids = param.getKnoDataIds().stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
        // Vectors are removed first. If the store reports failure, this throws and the keyword
        // documents are left untouched.
        if (!KnowledgeRepoService.vectorStore(schema.getString("number"), schema.getString("metric_type")).delByIdList(ids)) {
            throw new KDBizException("the vector store did not delete the knowledge data");
        }
        deleteKeywords(schema.getString("number"), ids);
    }

    /**
     * The rows of a schema nearest to a text: the text is vectorised by the schema's model and
     * searched in its vector collection; each row with its fields as a JSON object of caption to
     * value and its similarity, nearest first, at most topK, none under minScore.
     */
    public List<StructuredRepoResult.Item> search(Long schemaId, String text, int topK, float minScore) {
        // A null id, or an id with no schema, throws.
        DynamicObject schema = schemaId == null ? null : BusinessDataServiceHelper.loadSingle(schemaId, KnowledgeRepoService.SCHEMA);
        if (schema == null) {
            throw new KDBizException("no knowledge schema " + schemaId);
        }
        // The embedding model is looked up through the AICC service by the schema's vector_model,
        // and an unparsable result throws.
        LLM llm = LLM.parse((String) AiccService.queryLlmAiccService(schema.getString("vector_model")).get("llm"));
        if (llm == null) {
            throw new KDBizException("no enabled embedding model " + schema.getString("vector_model"));
        }
        float[] vector = EmbeddingServiceFactory.getExecutor(llm, null).embed(Collections.singletonList(text)).get(0);
        // Maps each row id to its similarity, with at most topK entries and no filter.
        Map<Long, Float> scores = KnowledgeRepoService.vectorStore(schema.getString("number"), schema.getString("metric_type"))
                .searchScores(vector, null, topK);
        // Each field's value is read from the column named by its key plus _tag, so key
        // datafield01 is read from datafield01_tag.
        List<SaveKnoSchemaParam.SchemaFieldInfo> fields = JSON.parseArray(schema.getString("fields"), SaveKnoSchemaParam.SchemaFieldInfo.class);
        Map<Long, DynamicObject> rows = new HashMap<>();
        // Only the rows that received a score are loaded.
        for (DynamicObject row : BusinessDataServiceHelper.load(schema.getString("datasrc"), "id,"
                + fields.stream().map(f -> f.getFieldKey() + "_tag").collect(Collectors.joining(",")),
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(scores.keySet()))})) {
            rows.put(row.getLong("id"), row);
        }
        List<StructuredRepoResult.Item> items = new ArrayList<>();
        scores.forEach((id, score) -> {
            DynamicObject row = rows.get(id);
            // Ids with no row in the entity and scores under minScore are dropped, so fewer than
            // topK items can come back.
            if (row == null || score < minScore) {
                return;
            }
            // An ordered JSON object keeps the captions in schema field order, for example
            // {"Name":"Pen","Price":"2"}.
            JSONObject content = new JSONObject(true);
            for (SaveKnoSchemaParam.SchemaFieldInfo field : fields) {
                content.put(field.getFieldName(), row.getString(field.getFieldKey() + "_tag"));
            }
            StructuredRepoResult.Item item = new StructuredRepoResult.Item();
            item.setDataId(id);
            item.setContent(content.toJSONString());
            item.setScore((double) score);
            items.add(item);
        });
        return items;
    }

    private void save(SaveKnoDataParam param, boolean modify) {
        DynamicObject schema = schema(param.getSchemaNumber());
        List<String> keys = param.getFieldKeys();
        // The id column must be present, and its index locates each row's id; for example, keys
        // [name,id] give index 1.
        int idIndex = keys.indexOf("id");
        if (idIndex < 0) {
            throw new KDBizException("the knowledge data carries no id");
        }
        List<Long> ids = new ArrayList<>();
        // Ids are parsed on the caller's thread, so a bad id fails before any background work
        // starts.
        for (Object[] row : param.getData()) {
            ids.add(Long.parseLong(row[idIndex].toString()));
        }
        Object[][] data = param.getData();
        // Runs write on the thread pool under a name that carries the schema number. The call
        // returns without waiting for the write, so the caller can mark the rows PROCESSING
        // afterwards within the wait.
        ThreadPools.executeOnce("gai-knowledge-" + schema.getString("number"), () -> write(schema, keys, data, ids, modify));
    }

    private static DynamicObject schema(String number) {
        // A null number throws without querying.
        DynamicObject schema = number == null ? null : BusinessDataServiceHelper.loadSingle(KnowledgeRepoService.SCHEMA,
                new QFilter[]{new QFilter("number", "=", number)});
        if (schema == null) {
            throw new KDBizException("no knowledge schema " + number);
        }
        return schema;
    }

    private static void write(DynamicObject schema, List<String> keys, Object[][] data, List<Long> ids, boolean modify) {
        String entity = schema.getString("datasrc");
        // On a timeout only a warning is logged and the write goes on; the rows' status is
        // overwritten below either way.
        if (!awaitProcessing(entity, ids)) {
            LOG.warn("knowledge data {} were not marked as processing; written anyway", ids);
        }
        // The status starts as SUCCESS and turns FAILED if anything in the try block throws.
        String status = RepoConstant.RepoDataStatus.SUCCESS.getStatus();
        String error = null;
        try {
            List<SaveKnoSchemaParam.SchemaFieldInfo> fields = JSON.parseArray(schema.getString("fields"), SaveKnoSchemaParam.SchemaFieldInfo.class);
            String number = schema.getString("number");
            MilvusService store = KnowledgeRepoService.vectorStore(number, schema.getString("metric_type"));
            if (modify) {
                // A failed delete of the old vectors fails the whole write, and the keyword
                // documents are then left as they were.
                if (!store.delByIdList(ids)) {
                    throw new IllegalStateException("the vector store did not delete the old vectors");
                }
                deleteKeywords(number, ids);
            }
            List<String> texts = new ArrayList<>();
            List<Long> vectorIds = new ArrayList<>();
            // ids.get(r) belongs to data[r], because save built ids from data in the same order.
            for (int r = 0; r < data.length; r++) {
                StringBuilder text = new StringBuilder();
                JSONObject doc = new JSONObject(true);
                doc.put("id", ids.get(r));
                for (SaveKnoSchemaParam.SchemaFieldInfo field : fields) {
                    // A schema field that is missing from keys reads as null, and null or empty
                    // values are skipped.
                    int k = keys.indexOf(field.getFieldKey());
                    Object value = k < 0 ? null : data[r][k];
                    if (value == null || value.toString().isEmpty()) {
                        continue;
                    }
                    if (Boolean.TRUE.equals(field.getVectorIndexEnable())) {
                        // Each vector-indexed field adds one line of caption, colon and value,
                        // such as "Name: Pen" followed by a newline.
                        text.append(field.getFieldName()).append(": ").append(value).append('\n');
                    }
                    if (Boolean.TRUE.equals(field.getFullIndexEnable())) {
                        doc.put(field.getFieldKey(), value.toString());
                    }
                }
                // A row with no vector-indexed values gets no vector.
                if (text.length() > 0) {
                    texts.add(text.toString());
                    vectorIds.add(ids.get(r));
                }
                // doc always holds the id, so a size above 1 means there is at least one full-text
                // value. Only then is the document PUT under the row's id.
                if (doc.size() > 1) {
                    ESClientFactory.Response put = ESClientFactory.sendUnchecked("PUT", "/" + KnowledgeRepoService.keywordIndex(number) + "/_doc/" + ids.get(r), doc);
                    // Any status other than 200 or 201 fails the write. Documents already put for
                    // earlier rows stay in the index.
                    if (put.status != 200 && put.status != 201) {
                        throw new IllegalStateException("the keyword index did not take row " + ids.get(r) + ": " + put.body);
                    }
                }
            }
            // When there are no vector texts, no model lookup or insert happens.
            if (!texts.isEmpty()) {
                LLM llm = LLM.parse((String) AiccService.queryLlmAiccService(schema.getString("vector_model")).get("llm"));
                if (llm == null) {
                    throw new IllegalStateException("no enabled embedding model " + schema.getString("vector_model"));
                }
                // One embed call covers every text, and vectors[i] belongs to vectorIds[i].
                List<float[]> vectors = EmbeddingServiceFactory.getExecutor(llm, null).embed(texts);
                List<Long> repoIds = new ArrayList<>();
                // Structured rows are stored with the schema's repo_id and a file id of 0.
                List<Long> zeros = new ArrayList<>();
                for (int i = 0; i < vectorIds.size(); i++) {
                    repoIds.add(schema.getLong("repo_id"));
                    zeros.add(0L);
                }
                if (!store.insert(vectorIds, repoIds, zeros, vectors)) {
                    throw new IllegalStateException("the vector store did not take the vectors");
                }
            }
        } catch (Exception e) {
            // The exception's message becomes errormsg for every row in the batch.
            LOG.error("writing knowledge data " + ids + " failed", e);
            status = RepoConstant.RepoDataStatus.FAILED.getStatus();
            error = e.getMessage();
        }
        // This runs on success and on failure alike; on success the null error clears any earlier
        // message.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,datastatus,errormsg", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("datastatus", status);
            row.set("errormsg", error);
        }
        SaveServiceHelper.update(rows);
    }

    /** Waits until every row is stored as PROCESSING; false on timeout. */
    private static boolean awaitProcessing(String entity, List<Long> ids) {
        long end = System.currentTimeMillis() + WAIT_MS;
        String processing = RepoConstant.RepoDataStatus.PROCESSING.getStatus();
        // all is true only when every id has a row and every row is PROCESSING.
        while (System.currentTimeMillis() < end) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,datastatus", new QFilter[]{new QFilter("id", "in", ids)});
            boolean all = rows.length == ids.size();
            for (DynamicObject row : rows) {
                all &= processing.equals(row.getString("datastatus"));
            }
            if (all) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so the write goes on as it does
                // after a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static void deleteKeywords(String schemaNumber, List<Long> ids) {
        // The body is {"query":{"terms":{"id":[...]}}}, which matches keyword documents by the id
        // field that write stores in them.
        JSONObject body = new JSONObject().fluentPut("query", new JSONObject().fluentPut("terms", new JSONObject().fluentPut("id", ids)));
        ESClientFactory.Response r = ESClientFactory.sendUnchecked("POST", "/" + KnowledgeRepoService.keywordIndex(schemaNumber) + "/_delete_by_query", body);
        // A 404 is treated as nothing to delete; any other status apart from 200 throws.
        if (r.status != 200 && r.status != 404) {
            throw new KDBizException("the keyword index did not delete the knowledge data: " + r.body);
        }
    }

}
