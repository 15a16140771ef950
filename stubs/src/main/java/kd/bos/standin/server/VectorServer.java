// Stand-in for the outside vector store: the Milvus gRPC calls the core makes, kept in memory, brute-force search.
package kd.bos.standin.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FlushRequest;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.GetCollectionStatisticsRequest;
import io.milvus.grpc.GetCollectionStatisticsResponse;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.Status;
import kd.bos.standin.Settings;

/**
 * A vector store on localhost at the setting milvus.port, answering the Milvus gRPC calls the core
 * makes: collections with an Int64 primary key, Int64 scalar fields and one float-vector field;
 * insert, delete and search by an expression of the forms {@code f in [1,2]} and {@code f == 1}
 * (joined by {@code and}), search by L2 distance or cosine / inner-product score over every row.
 */
public final class VectorServer extends MilvusServiceGrpc.MilvusServiceImplBase {
    private static Server server;

    /** Collection name to its schema and rows (primary key to field values). */
    private final Map<String, CollectionSchema> schemas = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, Map<String, Object>>> rows = new ConcurrentHashMap<>();

    /** Starts the server on the setting milvus.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server == null) {
            try {
                VectorServer service = new VectorServer();
                service.load();
                server = ServerBuilder.forPort(Integer.parseInt(Settings.get("milvus.port")))
                        .addService(service).build().start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Settings.set("milvus.port", String.valueOf(server.getPort()));
        }
        return server.getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }

    /** The file that keeps the collections (setting servers.dir), or null when they live in memory only. */
    private static java.io.File file() {
        String dir = Settings.get("servers.dir");
        return dir == null || dir.isEmpty() ? null : new java.io.File(dir, "vectors.bin");
    }

    @SuppressWarnings("unchecked")
    private void load() {
        java.io.File f = file();
        if (f == null || !f.exists()) {
            return;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(f))) {
            ((Map<String, byte[]>) in.readObject()).forEach((name, schema) -> {
                try {
                    schemas.put(name, CollectionSchema.parseFrom(schema));
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalStateException(e);
                }
            });
            rows.putAll((Map<String, Map<Long, Map<String, Object>>>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every collection to the file after a change. */
    private synchronized void save() {
        java.io.File f = file();
        if (f == null) {
            return;
        }
        f.getParentFile().mkdirs();
        Map<String, byte[]> schemaBytes = new java.util.HashMap<>();
        schemas.forEach((name, schema) -> schemaBytes.put(name, schema.toByteArray()));
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(f))) {
            out.writeObject(schemaBytes);
            out.writeObject(new java.util.HashMap<>(rows));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).setCode(0).build();
    }

    private static Status error(String message) {
        return Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(1).setReason(message).build();
    }

    private static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    @Override
    public void connect(io.milvus.grpc.ConnectRequest request, StreamObserver<io.milvus.grpc.ConnectResponse> observer) {
        reply(observer, io.milvus.grpc.ConnectResponse.newBuilder().setStatus(ok()).setIdentifier(System.nanoTime())
                .setServerInfo(io.milvus.grpc.ServerInfo.newBuilder().setBuildTags("standin")).build());
    }

    @Override
    public void checkHealth(CheckHealthRequest request, StreamObserver<CheckHealthResponse> observer) {
        reply(observer, CheckHealthResponse.newBuilder().setStatus(ok()).setIsHealthy(true).build());
    }

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        reply(observer, BoolResponse.newBuilder().setStatus(ok()).setValue(schemas.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        try {
            CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
            if (schemas.putIfAbsent(request.getCollectionName(), schema) != null) {
                reply(observer, error("collection " + request.getCollectionName() + " exists"));
                return;
            }
            rows.put(request.getCollectionName(), new ConcurrentHashMap<>());
            save();
            reply(observer, ok());
        } catch (InvalidProtocolBufferException e) {
            reply(observer, error(e.getMessage()));
        }
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        schemas.remove(request.getCollectionName());
        rows.remove(request.getCollectionName());
        save();
        reply(observer, ok());
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        CollectionSchema schema = schemas.get(request.getCollectionName());
        if (schema == null) {
            reply(observer, DescribeCollectionResponse.newBuilder().setStatus(error("collection not found: " + request.getCollectionName())).build());
            return;
        }
        // Always reports one shard, whatever shard count the create request asked for.
        reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(schema)
                .setCollectionName(request.getCollectionName()).setShardsNum(1).build());
    }

    /**
     * The index parameters are ignored and no index is built, so every search here scans all rows
     * and gives exact results, unlike Milvus, which builds the requested index and may return
     * approximate neighbours.
     */
    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        reply(observer, schemas.containsKey(request.getCollectionName()) ? ok() : error("collection not found"));
    }

    /**
     * Loading does nothing here, so rows can be searched and queried as soon as they are inserted,
     * whereas Milvus refuses to search a collection that has not been loaded.
     */
    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        reply(observer, schemas.containsKey(request.getCollectionName()) ? ok() : error("collection not found"));
    }

    /**
     * Flush does nothing and reports no segments, because inserted rows are visible here at once.
     */
    @Override
    public void flush(FlushRequest request, StreamObserver<FlushResponse> observer) {
        reply(observer, FlushResponse.newBuilder().setStatus(ok()).build());
    }

    @Override
    public void getCollectionStatistics(GetCollectionStatisticsRequest request, StreamObserver<GetCollectionStatisticsResponse> observer) {
        Map<Long, Map<String, Object>> data = rows.get(request.getCollectionName());
        if (data == null) {
            reply(observer, GetCollectionStatisticsResponse.newBuilder().setStatus(error("collection not found")).build());
            return;
        }
        reply(observer, GetCollectionStatisticsResponse.newBuilder().setStatus(ok())
                .addStats(KeyValuePair.newBuilder().setKey("row_count").setValue(String.valueOf(data.size()))).build());
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        CollectionSchema schema = schemas.get(request.getCollectionName());
        if (schema == null) {
            reply(observer, MutationResult.newBuilder().setStatus(error("collection not found")).build());
            return;
        }
        String pk = primaryKey(schema);
        int n = request.getNumRows();
        List<Map<String, Object>> inserted = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            inserted.add(new LinkedHashMap<>());
        }
        for (FieldData field : request.getFieldsDataList()) {
            if (field.getType() == DataType.FloatVector) {
                int dim = (int) field.getVectors().getDim();
                List<Float> all = field.getVectors().getFloatVector().getDataList();
                for (int i = 0; i < n; i++) {
                    float[] v = new float[dim];
                    for (int d = 0; d < dim; d++) {
                        v[d] = all.get(i * dim + d);
                    }
                    inserted.get(i).put(field.getFieldName(), v);
                }
            } else if (field.getScalars().hasLongData()) {
                for (int i = 0; i < n; i++) {
                    inserted.get(i).put(field.getFieldName(), field.getScalars().getLongData().getData(i));
                }
            } else if (field.getScalars().hasStringData()) {
                for (int i = 0; i < n; i++) {
                    inserted.get(i).put(field.getFieldName(), field.getScalars().getStringData().getData(i));
                }
            }
        }
        LongArray.Builder ids = LongArray.newBuilder();
        for (Map<String, Object> row : inserted) {
            long id = (Long) row.get(pk);
            // A primary key that is already present replaces the earlier row here, while a plain
            // Milvus insert keeps both rows under the same key.
            rows.get(request.getCollectionName()).put(id, row);
            ids.addData(id);
        }
        save();
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setInsertCnt(n)
                .setIDs(IDs.newBuilder().setIntId(ids)).build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        Map<Long, Map<String, Object>> data = rows.get(request.getCollectionName());
        if (data == null) {
            reply(observer, MutationResult.newBuilder().setStatus(error("collection not found")).build());
            return;
        }
        long count = 0;
        for (Map.Entry<Long, Map<String, Object>> row : new ArrayList<>(data.entrySet())) {
            if (matches(request.getExpr(), row.getValue()) && data.remove(row.getKey()) != null) {
                count++;
            }
        }
        save();
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setDeleteCnt(count).build());
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        CollectionSchema schema = schemas.get(request.getCollectionName());
        if (schema == null) {
            reply(observer, SearchResults.newBuilder().setStatus(error("collection not found")).build());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        request.getSearchParamsList().forEach(p -> params.put(p.getKey(), p.getValue()));
        int topK = Integer.parseInt(params.getOrDefault("topk", "10"));
        String metric = params.getOrDefault("metric_type", "L2");
        String anns = params.get("anns_field");
        String pk = primaryKey(schema);
        List<float[]> queries = new ArrayList<>();
        try {
            PlaceholderGroup group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
            // Only the first placeholder is read, so a request carrying more than one placeholder
            // group has the rest ignored.
            for (ByteString bytes : group.getPlaceholders(0).getValuesList()) {
                ByteBuffer buf = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
                float[] v = new float[bytes.size() / 4];
                for (int i = 0; i < v.length; i++) {
                    v[i] = buf.getFloat();
                }
                queries.add(v);
            }
        } catch (InvalidProtocolBufferException e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(e.getMessage())).build());
            return;
        }
        boolean distance = "L2".equalsIgnoreCase(metric);
        SearchResultData.Builder result = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        LongArray.Builder ids = LongArray.newBuilder();
        Map<String, LongArray.Builder> outputs = new LinkedHashMap<>();
        for (String out : request.getOutputFieldsList()) {
            outputs.put(out, LongArray.newBuilder());
        }
        for (float[] q : queries) {
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> row : rows.get(request.getCollectionName()).values()) {
                if (request.getDsl().isEmpty() || matches(request.getDsl(), row)) {
                    hits.add(row);
                }
            }
            Map<Map<String, Object>, Float> scores = new java.util.IdentityHashMap<>();
            for (Map<String, Object> row : hits) {
                scores.put(row, score(q, (float[]) row.get(anns), distance, metric));
            }
            hits.sort(Comparator.comparing(scores::get));
            if (!distance) {
                java.util.Collections.reverse(hits);
            }
            List<Map<String, Object>> top = hits.subList(0, Math.min(topK, hits.size()));
            result.addTopks(top.size());
            for (Map<String, Object> row : top) {
                ids.addData((Long) row.get(pk));
                result.addScores(scores.get(row));
                for (Map.Entry<String, LongArray.Builder> out : outputs.entrySet()) {
                    Object value = row.get(out.getKey());
                    // Every output field is returned as Int64, and a value that is not a long
                    // becomes 0; Milvus returns each field in its own type.
                    out.getValue().addData(value instanceof Long ? (Long) value : 0L);
                }
            }
        }
        result.setIds(IDs.newBuilder().setIntId(ids));
        for (Map.Entry<String, LongArray.Builder> out : outputs.entrySet()) {
            result.addOutputFields(out.getKey());
            result.addFieldsData(FieldData.newBuilder().setFieldName(out.getKey()).setType(DataType.Int64)
                    .setScalars(ScalarField.newBuilder().setLongData(out.getValue())));
        }
        reply(observer, SearchResults.newBuilder().setStatus(ok()).setResults(result).setCollectionName(request.getCollectionName()).build());
    }

    /** The rows that meet the expression, with the asked fields (a vector field as FloatVector, others as Int64). */
    @Override
    public void query(io.milvus.grpc.QueryRequest request, StreamObserver<io.milvus.grpc.QueryResults> observer) {
        CollectionSchema schema = schemas.get(request.getCollectionName());
        if (schema == null) {
            reply(observer, io.milvus.grpc.QueryResults.newBuilder().setStatus(error("collection not found")).build());
            return;
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> row : rows.get(request.getCollectionName()).values()) {
            if (request.getExpr().isEmpty() || matches(request.getExpr(), row)) {
                hits.add(row);
            }
        }
        io.milvus.grpc.QueryResults.Builder result = io.milvus.grpc.QueryResults.newBuilder().setStatus(ok())
                .setCollectionName(request.getCollectionName());
        for (FieldSchema field : schema.getFieldsList()) {
            if (!request.getOutputFieldsList().contains(field.getName()) && !field.getIsPrimaryKey()) {
                continue;
            }
            result.addOutputFields(field.getName());
            if (field.getDataType() == DataType.FloatVector) {
                io.milvus.grpc.FloatArray.Builder values = io.milvus.grpc.FloatArray.newBuilder();
                int dim = 0;
                for (Map<String, Object> row : hits) {
                    float[] v = (float[]) row.get(field.getName());
                    dim = v.length;
                    for (float f : v) {
                        values.addData(f);
                    }
                }
                result.addFieldsData(FieldData.newBuilder().setFieldName(field.getName()).setType(DataType.FloatVector)
                        .setVectors(io.milvus.grpc.VectorField.newBuilder().setDim(dim).setFloatVector(values)));
            } else {
                LongArray.Builder values = LongArray.newBuilder();
                hits.forEach(row -> values.addData(row.get(field.getName()) instanceof Long ? (Long) row.get(field.getName()) : 0L));
                result.addFieldsData(FieldData.newBuilder().setFieldName(field.getName()).setType(DataType.Int64)
                        .setScalars(ScalarField.newBuilder().setLongData(values)));
            }
        }
        reply(observer, result.build());
    }

    private static float score(float[] q, float[] v, boolean distance, String metric) {
        if (v == null) {
            return distance ? Float.MAX_VALUE : -Float.MAX_VALUE;
        }
        double dot = 0, qq = 0, vv = 0, l2 = 0;
        for (int i = 0; i < Math.min(q.length, v.length); i++) {
            dot += q[i] * v[i];
            qq += q[i] * q[i];
            vv += v[i] * v[i];
            l2 += (q[i] - v[i]) * (q[i] - v[i]);
        }
        if (distance) {
            return (float) l2;
        }
        if ("COSINE".equalsIgnoreCase(metric)) {
            return qq == 0 || vv == 0 ? 0f : (float) (dot / Math.sqrt(qq * vv));
        }
        return (float) dot;
    }

    private static String primaryKey(CollectionSchema schema) {
        for (FieldSchema f : schema.getFieldsList()) {
            if (f.getIsPrimaryKey()) {
                return f.getName();
            }
        }
        throw new IllegalStateException("no primary key in " + schema.getName());
    }

    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s+\\[([^\\]]*)\\]");
    private static final Pattern EQ = Pattern.compile("(\\w+)\\s*==\\s*(-?\\d+)");

    /** Whether the row meets every term of an expression like {@code a in [1,2] and b == 3}. */
    static boolean matches(String expr, Map<String, Object> row) {
        for (String term : expr.split("(?i)\\s+and\\s+")) {
            term = term.trim().replaceAll("^\\(|\\)$", "");
            Matcher in = IN.matcher(term);
            Matcher eq = EQ.matcher(term);
            if (in.matches()) {
                Set<String> values = new HashSet<>();
                for (String v : in.group(2).split(",")) {
                    values.add(v.trim().replace("\"", "").replace("'", ""));
                }
                if (!values.contains(String.valueOf(row.get(in.group(1))))) {
                    return false;
                }
            } else if (eq.matches()) {
                if (!eq.group(2).equals(String.valueOf(row.get(eq.group(1))))) {
                    return false;
                }
            } else {
                // Any term other than "in" or "==", joined by "and", throws here, while Milvus
                // also accepts "or", comparisons and other operators.
                throw new IllegalArgumentException("expression not understood: " + expr);
            }
        }
        return true;
    }
}
