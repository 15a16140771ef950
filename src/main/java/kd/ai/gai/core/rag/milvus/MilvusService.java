/*
 * Puts one Milvus collection behind the VectorStore interface. The factories derive the collection
 * name and metric. The first insert creates, indexes and loads the collection using the first
 * vector's length, while reads, deletes and searches treat a missing collection as empty. Each
 * call fetches the client from MilvusClientFactory again, so the current tenant's address is used.
 * Failed statuses throw through check, except in insert and delete, which log them and answer
 * false.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.stream.Collectors;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.SearchResultsWrapper;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * A Milvus collection: Int64 primary key {@code id}, Int64 {@code repoid} and {@code fileid}, and the
 * float vector {@code vector}. The collection is created with the dimension of the first vectors
 * stored in it.
 */
public class MilvusService implements VectorStore {
    private static final Log LOG = LogFactory.getLog(MilvusService.class);
    private final String collectionName;
    private final VectorMetricType metricType;

    private MilvusService(String collectionName, VectorMetricType metricType) {
        this.collectionName = collectionName;
        // A null metric falls back to L2, the same default that getExecutor applies.
        this.metricType = metricType == null ? VectorMetricType.L2 : metricType;
    }

    /** Whether the tenant switched the general vector-database layer on (gai.vdb.enable). */
    public static boolean enableVDB() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("gai.vdb.enable", RequestContext.get().getTenantId()));
    }

    /** The collection of the document repositories vectorised by this model under this metric. */
    public static MilvusService getExecutor(LLM llm, VectorMetricType metricType) {
        VectorMetricType metric = metricType == null ? VectorMetricType.L2 : metricType;
        // Locale.ROOT keeps the lowercasing independent of the server locale. Model ABC with
        // metric COSINE would give gai_repo_abc_cosine.
        return new MilvusService("gai_repo_" + llm.name().toLowerCase(Locale.ROOT) + "_" + metric.name().toLowerCase(Locale.ROOT), metric);
    }

    /** A named collection compared under this metric. */
    public static MilvusService of(String collectionName, VectorMetricType metricType) {
        return new MilvusService(collectionName, metricType);
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    private MetricType metric() {
        // Only COSINE maps to the Milvus cosine metric; any other VectorMetricType value is
        // indexed and searched as L2.
        return metricType == VectorMetricType.COSINE ? MetricType.COSINE : MetricType.L2;
    }

    private static void check(R<?> r, String what) {
        // Compares the numeric status code with Success and carries the answer's message into the
        // exception text.
        if (r.getStatus() != R.Status.Success.getCode()) {
            throw new IllegalStateException("vector store " + what + " failed: " + r.getMessage());
        }
    }

    /** Whether the collection exists. */
    public boolean exists() {
        R<Boolean> has = MilvusClientFactory.getClient().hasCollection(HasCollectionParam.newBuilder().withCollectionName(collectionName).build());
        check(has, "hasCollection");
        // Unboxes the answer; a failed call has already thrown in check.
        return has.getData();
    }

    /** Creates, indexes and loads the collection unless it exists; one caller at a time, so concurrent first inserts create it once. */
    public void ensureCollection(int dim) {
        // The lock is on the class, so it serialises this step across every instance and
        // collection. Testing existence inside the lock means only the first caller creates the
        // collection.
        synchronized (MilvusService.class) {
            if (!exists()) {
                createCollection(dim);
            }
        }
    }

    private void createCollection(int dim) {
        MilvusServiceClient client = MilvusClientFactory.getClient();
        // Ids come from the caller because auto ID is off. The vector dimension is fixed at
        // creation, so later vectors of another length do not fit this schema.
        check(client.createCollection(CreateCollectionParam.newBuilder().withCollectionName(collectionName)
                .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64).withPrimaryKey(true).withAutoID(false).build())
                .addFieldType(FieldType.newBuilder().withName("repoid").withDataType(DataType.Int64).build())
                .addFieldType(FieldType.newBuilder().withName("fileid").withDataType(DataType.Int64).build())
                .addFieldType(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector).withDimension(dim).build())
                .build()), "createCollection");
        // A FLAT index compares against every stored vector. Its metric comes from metric(), just
        // like the searches, so index and queries agree. With sync mode off, the call does not
        // wait for the index to be built.
        check(client.createIndex(CreateIndexParam.newBuilder().withCollectionName(collectionName).withFieldName("vector")
                .withIndexType(IndexType.FLAT).withMetricType(metric()).withSyncMode(false).build()), "createIndex");
        // With sync load off, this does not wait for the load to finish.
        check(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(collectionName).withSyncLoad(false).build()), "loadCollection");
    }

    @Override
    public boolean insert(List<Long> ids, List<Long> repoIds, List<Long> fileIds, List<float[]> vectors) {
        // An empty batch succeeds without touching the store, so it creates no collection. The
        // four lists must be parallel and of equal length.
        if (ids.isEmpty()) {
            return true;
        }
        ensureCollection(vectors.get(0).length);
        List<List<Float>> values = new ArrayList<>();
        // Boxes each float[] into a List<Float>, the form the insert field takes.
        for (float[] v : vectors) {
            List<Float> list = new ArrayList<>(v.length);
            for (float f : v) {
                list.add(f);
            }
            values.add(list);
        }
        List<InsertParam.Field> fields = new ArrayList<>();
        // These field names must match the schema built in createCollection.
        fields.add(new InsertParam.Field("id", ids));
        fields.add(new InsertParam.Field("repoid", repoIds));
        fields.add(new InsertParam.Field("fileid", fileIds));
        fields.add(new InsertParam.Field("vector", values));
        R<MutationResult> r = MilvusClientFactory.getClient().insert(InsertParam.newBuilder()
                .withCollectionName(collectionName).withFields(fields).build());
        if (r.getStatus() != R.Status.Success.getCode()) {
            LOG.error("vector insert into {} failed: {}", collectionName, r.getMessage());
            return false;
        }
        // Success also requires the reported insert count to equal the number of ids. For example,
        // 5 ids with an insert count of 4 answer false.
        return r.getData().getInsertCnt() == ids.size();
    }

    @Override
    public boolean delByIdList(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        try {
            // A collection that was never created holds nothing to delete, so this counts as
            // success.
            if (!exists()) {
                return true;
            }
            // For example, ids 7 and 9 give the expression id in [7,9].
            String expr = "id in [" + ids.stream().map(String::valueOf).collect(Collectors.joining(",")) + "]";
            R<MutationResult> r = MilvusClientFactory.getClient().delete(DeleteParam.newBuilder()
                    .withCollectionName(collectionName).withExpr(expr).build());
            if (r.getStatus() != R.Status.Success.getCode()) {
                LOG.error("vector delete in {} failed: {}", collectionName, r.getMessage());
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            LOG.error("vector delete in " + collectionName + " failed", e);
            return false;
        }
    }

    /** The stored vectors of the given ids, by id; ids the collection does not hold are left out. */
    public Map<Long, List<Float>> query(List<Long> ids) {
        Map<Long, List<Float>> vectors = new java.util.HashMap<>();
        // Null or empty ids return an empty map before any search is made.
        if (ids == null || ids.isEmpty() || !exists()) {
            return vectors;
        }
        R<io.milvus.grpc.QueryResults> r = MilvusClientFactory.getClient().query(io.milvus.param.dml.QueryParam.newBuilder()
                .withCollectionName(collectionName).withOutFields(java.util.Arrays.asList("id", "vector"))
                .withExpr("id in [" + ids.stream().map(String::valueOf).collect(Collectors.joining(",")) + "]").build());
        check(r, "query");
        io.milvus.response.QueryResultsWrapper rows = new io.milvus.response.QueryResultsWrapper(r.getData());
        // Ids and vectors come back as parallel columns, so entry i of each belongs to the same
        // row.
        List<?> found = rows.getFieldWrapper("id").getFieldData();
        List<?> values = rows.getFieldWrapper("vector").getFieldData();
        for (int i = 0; i < found.size(); i++) {
            @SuppressWarnings("unchecked")
            List<Float> v = (List<Float>) values.get(i);
            vectors.put((Long) found.get(i), v);
        }
        return vectors;
    }

    /** The ids of the ten vectors nearest to the given one among those of the repositories. */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIds) {
        // Unboxes the query vector and delegates to search with a topK of 10.
        float[] v = new float[vector.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = vector.get(i);
        }
        return search(v, repoIds, 10);
    }

    @Override
    public Map<Long, Float> searchScores(float[] vector, List<Long> repoIds, int topK) {
        // The LinkedHashMap keeps the hits in the order Milvus returns them.
        Map<Long, Float> result = new java.util.LinkedHashMap<>();
        if (!exists()) {
            return result;
        }
        List<Float> query = new ArrayList<>(vector.length);
        for (float f : vector) {
            query.add(f);
        }
        // A single query vector is sent, so its hits are read at result index 0 below.
        SearchParam.Builder param = SearchParam.newBuilder().withCollectionName(collectionName)
                .withMetricType(metric()).withVectorFieldName("vector").withTopK(topK)
                .withFloatVectors(java.util.Collections.singletonList(query)).withParams("{}");
        // Without repository ids, no filter is applied and every repository is searched. Ids 3 and
        // 4 give the filter repoid in [3,4].
        if (repoIds != null && !repoIds.isEmpty()) {
            param.withExpr("repoid in [" + repoIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + "]");
        }
        R<SearchResults> r = MilvusClientFactory.getClient().search(param.build());
        check(r, "search");
        // Both metrics end up as "higher is closer". For L2, d 0 gives 1, d 2 (orthogonal) gives 0
        // and d 4 (opposite) gives -1. Cosine scores pass through unchanged.
        for (SearchResultsWrapper.IDScore score : new SearchResultsWrapper(r.getData().getResults()).getIDScore(0)) {
            // L2 answers the squared distance d, which for the unit vectors of the embeddings is 2 - 2 x cosine
            result.put(score.getLongID(), metric() == MetricType.L2 ? 1 - score.getScore() / 2 : score.getScore());
        }
        return result;
    }
}
