/*
 * Moves a document repository's chunks and their vectors between systems. Chunk export pages by
 * id: the caller passes the highest id of the previous page as lastId to get the next page. Chunk
 * import saves rows under the exported ids, so importing the same chunks again replaces them.
 * Vector export reads the repository's embedding model and metric from its record and asks the
 * vector store for the chunks' vectors. Vector import takes each chunk's file id from the chunks
 * already stored, so the chunks should be imported before their vectors; the vectors are then
 * deleted and reinserted.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The chunks ({@code gai_text_chunk}) and chunk vectors of a document repository as data to move
 * between systems: exported page by page, imported under their own ids.
 */
public final class GaiFileRepoDataServiceHelper {
    private static final String REPO = "gai_repo_info";
    private static final String CHUNK = "gai_text_chunk";
    /**
     * Page size used when the parameter's page size is zero or negative.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    private GaiFileRepoDataServiceHelper() {
    }

    /**
     * The repository's chunks with ids above lastId, in id order, at most pageSize of them
     * (100 when not given); the total is the number of the repository's chunks.
     */
    public static QueryDataResult<List<FileRepoChunkExportData>> queryExportChunkData(FileRepoExportChunkDataParam param) {
        // A page size of 0 or -5 falls back to 100.
        int pageSize = param.getPageSize() > 0 ? param.getPageSize() : DEFAULT_PAGE_SIZE;
        QFilter repo = new QFilter("repoid", "=", param.getRepoId());
        // Sorting by id is what makes lastId paging work, since the next page starts above the
        // highest id returned. The query returns every remaining row, and the loop below keeps
        // only the first pageSize of them.
        DynamicObjectCollection rows = QueryServiceHelper.query(CHUNK, "id,repoid,fileid,order,content_tag",
                new QFilter[]{repo, new QFilter("id", ">", param.getLastId())}, "id");
        List<FileRepoChunkExportData> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            // With a page size of 100 and 250 remaining rows, rows 1 to 100 are copied and the
            // rest are dropped. The caller then asks again with the 100th id.
            if (list.size() == pageSize) {
                break;
            }
            FileRepoChunkExportData data = new FileRepoChunkExportData();
            data.setId(row.getLong("id"));
            data.setRepoId(row.getLong("repoid"));
            data.setFileId(row.getLong("fileid"));
            // The entity's order field travels as seq.
            data.setSeq(row.getInt("order"));
            data.setContent(row.getString("content_tag"));
            list.add(data);
        }
        QueryDataResult<List<FileRepoChunkExportData>> result = new QueryDataResult<>();
        result.setData(list);
        // Counts all of the repository's chunks regardless of lastId, so the total is the same on
        // every page and is not the number still left.
        result.setTotal(QueryServiceHelper.query(CHUNK, "id", new QFilter[]{repo}).size());
        return result;
    }

    /** Stores the chunks under their ids, replacing the chunks of the same ids. */
    public static boolean importChunkData(List<FileRepoChunkExportData> chunks) {
        // A null or empty list means there is nothing to store, and this counts as success.
        if (chunks == null || chunks.isEmpty()) {
            return true;
        }
        List<DynamicObject> rows = new ArrayList<>(chunks.size());
        for (FileRepoChunkExportData chunk : chunks) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CHUNK);
            // Keeping the source system's id means that vectors exported under the same ids still
            // point at these chunks after import.
            row.set("id", chunk.getId());
            row.set("repoid", chunk.getRepoId());
            row.set("fileid", chunk.getFileId());
            row.set("order", chunk.getSeq());
            row.set("content_tag", chunk.getContent());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Returns true whenever save returns without throwing.
        return true;
    }

    /**
     * The vectors of the repository's chunks (all of them when no chunk ids are given) as the vector
     * store holds them in the collection of the repository's embedding model and metric; chunks
     * without a stored vector are left out.
     */
    public static QueryDataResult<FileRepoVectorExportData> queryExportVectorData(FileRepoExportVectorDataParam param) {
        // repo throws when no record has this id, and llm throws when index_method names no known
        // model.
        DynamicObject repo = repo(param.getRepoId());
        LLM llm = llm(repo.getString("index_method"));
        // The metric may be null, and its name is then exported as null.
        VectorMetricType metric = VectorMetricType.parse(repo.getString("metric_type"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("repoid", "=", param.getRepoId()));
        // A null or empty chunk-id list selects every chunk of the repository. Otherwise only the
        // given ids that belong to the repository are selected.
        if (param.getChunkIds() != null && !param.getChunkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", param.getChunkIds()));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CHUNK, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.getLong("id"));
        }
        // Maps each chunk id to its stored vector; an id that is absent from the map has no
        // vector.
        Map<Long, List<Float>> stored = MilvusService.getExecutor(llm, metric).query(ids);
        List<List<Float>> vectors = new ArrayList<>();
        // Drops ids without a vector so that chunkIds and vectors stay aligned by position. For
        // ids [1,2,3] with no vector for 2, chunkIds becomes [1,3] and vectors holds those two
        // vectors in that order.
        for (java.util.Iterator<Long> id = ids.iterator(); id.hasNext(); ) {
            List<Float> v = stored.get(id.next());
            if (v == null) {
                id.remove();
            } else {
                vectors.add(v);
            }
        }
        FileRepoVectorExportData data = new FileRepoVectorExportData();
        data.setRepoId(param.getRepoId());
        data.setLlm(llm.name());
        data.setVectorMetricType(metric == null ? null : metric.name());
        data.setChunkIds(ids);
        data.setVectors(vectors);
        QueryDataResult<FileRepoVectorExportData> result = new QueryDataResult<>();
        result.setData(data);
        // The total is the number of vectors returned, not the number of chunks.
        result.setTotal(ids.size());
        return result;
    }

    /**
     * Stores the vectors under their chunk ids in the collection of their model and metric,
     * replacing the vectors of the same ids; the chunks' files come from the stored chunks.
     */
    public static boolean importVectorData(FileRepoVectorExportData data) {
        List<Long> ids = data.getChunkIds();
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        // Vectors are paired with ids by position, so the two counts must be equal. A mismatch
        // throws before anything is written.
        if (data.getVectors() == null || data.getVectors().size() != ids.size()) {
            throw new KDBizException("the vectors do not match the chunk ids");
        }
        Map<Long, Long> fileOf = new HashMap<>();
        // File ids come from chunks already stored under these ids on this system.
        for (DynamicObject row : QueryServiceHelper.query(CHUNK, "id,fileid", new QFilter[]{new QFilter("id", "in", ids)})) {
            fileOf.put(row.getLong("id"), row.getLong("fileid"));
        }
        List<Long> repoIds = new ArrayList<>();
        List<Long> fileIds = new ArrayList<>();
        List<float[]> vectors = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            repoIds.add(data.getRepoId());
            // A chunk that is not yet stored gets file id 0.
            fileIds.add(fileOf.getOrDefault(ids.get(i), 0L));
            List<Float> v = data.getVectors().get(i);
            // Unboxes the exported list into the float array that the store's insert takes.
            float[] a = new float[v.size()];
            for (int d = 0; d < a.length; d++) {
                a[d] = v.get(d);
            }
            vectors.add(a);
        }
        LLM llm = llm(data.getLlm());
        VectorMetricType metric = VectorMetricType.parse(data.getVectorMetricType());
        // When the VDB switch is on, the store comes from VDBServiceManager for this model and
        // metric; otherwise the MilvusService executor is used.
        VectorStore store = MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric) : MilvusService.getExecutor(llm, metric);
        // Deleting first makes a reimport replace the old vectors. Because of the &&, a failed
        // delete skips the insert and returns false.
        return store.delByIdList(ids) && store.insert(ids, repoIds, fileIds, vectors);
    }

    /**
     * Loads the repository record, and throws KDBizException when none has this id.
     */
    private static DynamicObject repo(long repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        if (repo == null) {
            throw new KDBizException("no repository " + repoId);
        }
        return repo;
    }

    /**
     * Parses a model name, and throws when LLM.parse yields null for it.
     */
    private static LLM llm(String name) {
        LLM llm = LLM.parse(name);
        if (llm == null) {
            throw new KDBizException("unknown embedding model " + name);
        }
        return llm;
    }
}
