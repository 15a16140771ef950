/*
 * Keeps the schema records of structured repositories in step with their keyword indexes.
 * saveSchema creates or loads a record and copies the request into it. It makes sure the keyword
 * index exists and only then saves, so a refused index leaves nothing stored. delSchema walks
 * every record of one repository, dropping its vector collection if present, then its keyword
 * index, then the record. Both stores take their names from the schema number through keywordIndex
 * and vectorStore, which differ only in how they treat case.
 */
package kd.ai.gai.core.search.impl;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;

import com.alibaba.fastjson.JSON;

import io.milvus.param.R;
import io.milvus.param.collection.DropCollectionParam;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The schemas of the structured repositories in the knowledge store ({@code gai_repo_schema}): each
 * has a vector collection (made when the first data arrives) and a keyword index in the full-text
 * engine, both named after the schema number.
 */
public class KnowledgeRepoService {
    /**
     * Entity name used for id generation, loading, saving and deletion, and visible to the rest of
     * the package.
     */
    static final String SCHEMA = "gai_repo_schema";

    /** Creates the schema (no schema number given) or updates it; answers the schema number. */
    public CreateRepoResDTO saveSchema(SaveKnoSchemaParam param) {
        DynamicObject schema;
        // A null or empty schema number means create. The new number is repoSchema_ plus twelve
        // time digits from yyMMddHHmmss plus four random letters or digits, 27 characters in all.
        if (param.getSchemaNumber() == null || param.getSchemaNumber().isEmpty()) {
            schema = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
            schema.set("id", DB.genLongId(SCHEMA));
            schema.set("number", "repoSchema_" + DateTimeFormatter.ofPattern("yyMMddHHmmss").format(LocalDateTime.now())
                    + RandomStringUtils.randomAlphanumeric(4));
        } else {
            schema = BusinessDataServiceHelper.loadSingle(SCHEMA, new QFilter[]{new QFilter("number", "=", param.getSchemaNumber())});
            // A non-empty number that matches no record is an error rather than a create, so a
            // caller cannot pick the number of a new schema.
            if (schema == null) {
                throw new KDBizException("no knowledge schema " + param.getSchemaNumber());
            }
        }
        // These fields are set from the parameter on both create and update.
        schema.set("name", param.getRepoName());
        schema.set("repo_id", param.getRepoId());
        schema.set("repo_name", param.getRepoNumber());
        schema.set("vector_model", param.getVectorModel());
        schema.set("metric_type", param.getVectorMetricType());
        schema.set("repotype", param.getRepoType());
        schema.set("tokenizer", param.getTokenizerType());
        schema.set("datasrc", param.getDataSrcNumber());
        schema.set("fields", JSON.toJSONString(param.getFields()));
        String number = schema.getString("number");
        // HEAD answers 200 only for an existing index. Any other status leads to a PUT with an
        // empty body, and a refused PUT throws before the record is saved.
        ESClientFactory.Response index = ESClientFactory.sendUnchecked("HEAD", "/" + keywordIndex(number), null);
        if (index.status != 200) {
            ESClientFactory.Response created = ESClientFactory.sendUnchecked("PUT", "/" + keywordIndex(number), new com.alibaba.fastjson.JSONObject());
            if (created.status != 200) {
                throw new KDBizException("keyword index of " + number + " not created: " + created.body);
            }
        }
        // Saving after the index step means a refused index leaves no new or changed record.
        SaveServiceHelper.save(new DynamicObject[]{schema});
        CreateRepoResDTO dto = new CreateRepoResDTO();
        dto.setSchemaNumber(number);
        return dto;
    }

    /** Deletes the repository's schemas with their vector collection and keyword index. */
    public void delSchema(DelKnoSchemaParam param) {
        DynamicObject[] schemas = BusinessDataServiceHelper.load(SCHEMA, "id,number,metric_type",
                new QFilter[]{new QFilter("repo_id", "=", param.getRepoId())});
        for (DynamicObject schema : schemas) {
            String number = schema.getString("number");
            // The store is opened with the schema's own metric type, which is why metric_type is
            // loaded. An absent collection is skipped.
            MilvusService store = vectorStore(number, schema.getString("metric_type"));
            if (store.exists()) {
                R<?> r = MilvusClientFactory.getClient().dropCollection(DropCollectionParam.newBuilder()
                        .withCollectionName(store.getCollectionName()).build());
                // A refused drop throws, so records handled earlier in the loop are already gone
                // while this one and later ones remain.
                if (r.getStatus() != R.Status.Success.getCode()) {
                    throw new KDBizException("vector collection of " + number + " not dropped: " + r.getMessage());
                }
            }
            // The response is not checked, so a missing keyword index does not stop the record
            // from being deleted.
            ESClientFactory.sendUnchecked("DELETE", "/" + keywordIndex(number), null);
            DeleteServiceHelper.delete(SCHEMA, new QFilter[]{new QFilter("id", "=", schema.getPkValue())});
        }
    }

    /**
     * Lowercases with Locale.ROOT so the name does not depend on the default locale; for number
     * repoSchema_X the index is gai_struct_reposchema_x.
     */
    static String keywordIndex(String schemaNumber) {
        return "gai_struct_" + schemaNumber.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the number's case, so the collection for repoSchema_X is gai_struct_repoSchema_X,
     * unlike the keyword index name.
     */
    static MilvusService vectorStore(String schemaNumber, String metricType) {
        return MilvusService.of("gai_struct_" + schemaNumber, VectorMetricType.parse(metricType));
    }
}
