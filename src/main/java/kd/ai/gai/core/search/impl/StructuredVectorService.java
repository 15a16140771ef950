/*
 * Manages the vector collections of structured repositories through the shared client from
 * MilvusClientFactory: counting, creating, dropping, inserting and deleting rows. Every store call
 * returns an R whose status goes through ok, which logs a failure and turns it into false, so a
 * refused call comes back as false or 0 rather than a throw. exists guards counting and creation.
 * Creation runs collection, index and load in that order and stops at the first refusal. Deletes
 * select rows by both id and fieldkey.
 */
package kd.ai.gai.core.search.impl;

import java.util.ArrayList;
import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.GetCollectionStatisticsResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.GetCollectionStatisticsParam;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.GetCollStatResponseWrapper;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The vector collections of the structured repositories in the vector store: Int64 primary key
 * {@code id}, VarChar {@code fieldkey} and {@code fieldname}, and the float vector {@code vector},
 * compared by cosine.
 */
public class StructuredVectorService {
    private static final Log LOG = LogFactory.getLog(StructuredVectorService.class);
    /**
     * Maximum length shared by the fieldkey and fieldname VarChar columns.
     */
    private static final int TEXT_LENGTH = 512;

    /** The number of vectors in the collection; 0 when there is no such collection. */
    public long queryCountByCollectionName(VectorDataCountParam param) {
        MilvusServiceClient client = MilvusClientFactory.getClient();
        // A missing collection counts as 0 rather than an error. A refused statistics call also
        // gives 0, so 0 alone does not tell the cases apart.
        if (!exists(client, param.getCollectionName())) {
            return 0L;
        }
        R<GetCollectionStatisticsResponse> r = client.getCollectionStatistics(GetCollectionStatisticsParam.newBuilder()
                .withCollectionName(param.getCollectionName()).build());
        if (!ok(r, "count of " + param.getCollectionName())) {
            return 0L;
        }
        return new GetCollStatResponseWrapper(r.getData()).getRowCount();
    }

    /** Creates, indexes and loads the collection; false when it exists or the store refused. */
    public boolean createCollection(VectorCollectionCreateParam param) {
        MilvusServiceClient client = MilvusClientFactory.getClient();
        String name = param.getCollectionName();
        // An existing collection gives false just as a refusal does, so the result does not tell
        // the two apart.
        if (exists(client, name)) {
            return false;
        }
        // The && chain stops at the first refused step. A collection created before a refused
        // index or load stays behind, and the next call then returns false at the exists check. id
        // is the primary key with autoID off, so inserts must supply ids. The vector field takes
        // its dimension from the request, which is 0 when the builder never set it. The index is
        // FLAT with the cosine metric, and neither index creation nor loading waits to complete.
        return ok(client.createCollection(CreateCollectionParam.newBuilder().withCollectionName(name)
                        .withDescription(param.getDesc() == null ? "" : param.getDesc())
                        .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64).withPrimaryKey(true).withAutoID(false).build())
                        .addFieldType(FieldType.newBuilder().withName("fieldkey").withDataType(DataType.VarChar).withMaxLength(TEXT_LENGTH).build())
                        .addFieldType(FieldType.newBuilder().withName("fieldname").withDataType(DataType.VarChar).withMaxLength(TEXT_LENGTH).build())
                        .addFieldType(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector).withDimension(param.getDim()).build())
                        .build()), "createCollection " + name)
                && ok(client.createIndex(CreateIndexParam.newBuilder().withCollectionName(name).withFieldName("vector")
                        .withIndexType(IndexType.FLAT).withMetricType(MetricType.COSINE).withSyncMode(false).build()), "createIndex " + name)
                && ok(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(name).withSyncLoad(false).build()), "load " + name);
    }

    /** Drops the collection; true when the store answered with success. */
    public boolean dropCollection(VectorCollectionDropParam param) {
        // No exists check here: dropping a missing collection returns whatever status the store
        // gives.
        return ok(MilvusClientFactory.getClient().dropCollection(DropCollectionParam.newBuilder()
                .withCollectionName(param.getCollectionName()).build()), "drop " + param.getCollectionName());
    }

    /** Stores the vectors under their ids; true when the store took them all. */
    public boolean batchAddData(VectorDataAddParam param) {
        List<VectorData> list = param.getVectorDataList();
        // Null or empty input makes no store call and counts as success.
        if (list == null || list.isEmpty()) {
            return true;
        }
        List<Long> ids = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<List<Float>> vectors = new ArrayList<>();
        // Turns rows into columns. Position i in each of the four lists belongs to the same row,
        // which is the layout the insert expects.
        for (VectorData data : list) {
            ids.add(data.getId());
            keys.add(data.getFieldKey());
            names.add(data.getFieldName());
            vectors.add(data.getVector());
        }
        List<InsertParam.Field> fields = new ArrayList<>();
        fields.add(new InsertParam.Field("id", ids));
        fields.add(new InsertParam.Field("fieldkey", keys));
        fields.add(new InsertParam.Field("fieldname", names));
        fields.add(new InsertParam.Field("vector", vectors));
        R<MutationResult> r = MilvusClientFactory.getClient().insert(InsertParam.newBuilder()
                .withCollectionName(param.getCollectionName()).withFields(fields).build());
        // Success also needs the stored count to match: inserting 3 rows with a reported count of
        // 2 gives false.
        return ok(r, "insert into " + param.getCollectionName()) && r.getData().getInsertCnt() == ids.size();
    }

    /** Deletes the vectors of the given ids and field keys; true when the store answered with success. */
    public boolean batchDelData(VectorDataDelParam param) {
        List<VectorDataDelParam.DelData> list = param.getDelDataList();
        if (list == null || list.isEmpty()) {
            return true;
        }
        MilvusServiceClient client = MilvusClientFactory.getClient();
        // One delete per entry. The first refused one returns false, and earlier deletions are not
        // undone.
        for (VectorDataDelParam.DelData data : list) {
            // Double quotes are removed from the key so it cannot end the string literal early: id
            // 42 with key ab"c gives the expression id in [42] and fieldkey in ["abc"].
            String expr = "id in [" + data.getId() + "] and fieldkey in [\"" + data.getFieldKey().replace("\"", "") + "\"]";
            if (!ok(client.delete(DeleteParam.newBuilder().withCollectionName(param.getCollectionName()).withExpr(expr).build()),
                    "delete in " + param.getCollectionName())) {
                return false;
            }
        }
        return true;
    }

    private static boolean exists(MilvusServiceClient client, String name) {
        R<Boolean> has = client.hasCollection(HasCollectionParam.newBuilder().withCollectionName(name).build());
        // A refused hasCollection call reads as absent, so createCollection then tries to create
        // and queryCountByCollectionName returns 0.
        return ok(has, "hasCollection " + name) && has.getData();
    }

    private static boolean ok(R<?> r, String what) {
        // Success is judged only by the status code. On failure the message is logged as the
        // reason.
        if (r.getStatus() != R.Status.Success.getCode()) {
            LOG.error("vector store {} failed: {}", what, r.getMessage());
            return false;
        }
        return true;
    }
}
