/*
 * Runs repository builds on a background pool. dispatchTask checks that some document needs work
 * and queues build. build waits for the caller's status B, then walks the documents, saving the
 * repository after each status change. For each document, buildDocument clears what an earlier
 * attempt left, then reads, chunks, embeds and stores the chunks. chunk previews the same cutting
 * without storing anything.
 */
package kd.ai.gai.core.rag.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Builds document repositories ({@code gai_repo_info}) in the background: each stored document
 * that is not built yet is read, cut into chunks ({@code gai_text_chunk}), vectorised with the
 * repository's embedding model into the vector store and, when the repository is full-text
 * searchable, indexed in the full-text engine.
 * <p>
 * Document status: A stored, F being built, C built, G failed. Repository status: B building (set
 * by the caller once the task is taken), C built, D failed. The task starts once the caller has
 * stored status B.
 */
public final class RepoDispatchService {
    private static final Log LOG = LogFactory.getLog(RepoDispatchService.class);
    private static final String REPO = "gai_repo_info";
    /**
     * How long a queued build waits for status B before giving up on the task.
     */
    private static final long WAIT_MS = 10_000L;

    private RepoDispatchService() {
    }

    /** Queues the building of the repository; false when it has no document to build or is being built. */
    public static boolean dispatchTask(long repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        // A missing repository, or one already marked B, is refused.
        if (repo == null || "B".equals(repo.getString("status"))) {
            return false;
        }
        boolean todo = false;
        // Any document in status A or G means there is work. The |= gives the same answer as an
        // any-match.
        for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
            todo |= isToBuild(doc.getString("file_status"));
        }
        if (!todo) {
            return false;
        }
        // Returns true as soon as the task is queued, which may be before the caller stores B;
        // build waits for it.
        ThreadPools.executeOnce("gai-repo-build-" + repoId, () -> build(repoId));
        return true;
    }

    private static boolean isToBuild(String status) {
        // Failed documents (G) are retried together with newly stored ones (A).
        return "A".equals(status) || "G".equals(status);
    }

    private static void build(long repoId) {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Polls every 20 ms. If B never appears, the task is dropped after about ten seconds
        // without touching any document.
        while (!QueryServiceHelper.exists(REPO, new QFilter[]{new QFilter("id", "=", repoId), new QFilter("status", "=", "B")})) {
            if (System.currentTimeMillis() > end) {
                LOG.warn("repo {} was not marked as building; task dropped", repoId);
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and abandons the build, leaving every status as it
                // was.
                Thread.currentThread().interrupt();
                return;
            }
        }
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        LLM llm = LLM.parse(repo.getString("index_method"));
        VectorMetricType metric = VectorMetricType.parse(repo.getString("metric_type"));
        // With no known model, the store stays null and buildDocument throws for each document, so
        // each one ends as G and the repository as D. The gai.vdb.enable switch decides between
        // the general store and the Milvus collection.
        VectorStore store = llm == null ? null
                : MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric) : MilvusService.getExecutor(llm, metric);
        boolean failed = false;
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        for (DynamicObject doc : docs) {
            if (!isToBuild(doc.getString("file_status"))) {
                continue;
            }
            // Marking the document F and saving before the work makes progress visible. The whole
            // repository is saved because documents are its entries.
            doc.set("file_status", "F");
            SaveServiceHelper.update(new DynamicObject[]{repo});
            try {
                buildDocument(repo, doc, llm, store);
                doc.set("file_status", "C");
            } catch (Exception e) {
                LOG.error("building document " + doc.getString("file_name") + " of repo " + repoId + " failed", e);
                doc.set("file_status", "G");
                failed = true;
            }
            SaveServiceHelper.update(new DynamicObject[]{repo});
        }
        repo.set("status", failed ? "D" : "C");
        SaveServiceHelper.update(new DynamicObject[]{repo});
    }

    private static void buildDocument(DynamicObject repo, DynamicObject doc, LLM llm, VectorStore store) throws Exception {
        if (llm == null) {
            throw new IllegalStateException("the repository has no known embedding model: " + repo.getString("index_method"));
        }
        long repoId = repo.getLong("id");
        long fileId = doc.getLong("id");
        // what an earlier build of the document stored before it failed goes first
        QFilter byFile = new QFilter("fileid", "=", fileId);
        // Chunk ids double as vector ids and full-text ids, because the insert below gives all
        // three the same generated id.
        List<Long> earlier = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{byFile})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        if (!earlier.isEmpty()) {
            // The vectors are removed first. If that fails, the chunk rows stay, so the next
            // attempt can find these ids again.
            if (!store.delByIdList(earlier)) {
                throw new IllegalStateException("the vector store did not delete the earlier chunks");
            }
            if (repo.getBoolean("isfulltext")) {
                RepoFulltextService.getInstance().deleteByQuery(new RepoFulltextDeleteParam(repoId, new Long[]{fileId}));
            }
            DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{byFile});
        }
        String text;
        // The stream is closed once the text has been read.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(doc.getString("file_path"))) {
            text = RepoDocumentReader.read(doc.getString("file_type"), in);
        }
        // The customize strategy takes one chunk per line; the other strategies cut by separator
        // and maximum length.
        List<String> chunks = RepoChunkStrategy.CUSTOMIZE.getType().equals(repo.getString("chunk_strategy"))
                ? RepoDocumentReader.lines(text) : RepoDocumentReader.chunk(text, separator(repo), repo.getInt("chunk_maxlength"));
        // No chunks means no embedding call. The embedder must return one vector per chunk in the
        // same order, since vectors are matched to ids by position.
        List<float[]> vectors = chunks.isEmpty() ? new ArrayList<>()
                : EmbeddingServiceFactory.getExecutor(llm, null).embed(chunks);
        List<Long> ids = new ArrayList<>();
        List<Long> repoIds = new ArrayList<>();
        List<Long> fileIds = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        List<RepoFulltextData> fulltext = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            // One generated id per chunk is shared by the chunk row, its vector and its full-text
            // entry.
            long id = DB.genLongId("gai_text_chunk");
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            row.set("id", id);
            row.set("repoid", repoId);
            row.set("fileid", fileId);
            // pageid and order both get the 1-based chunk position; for example, the third chunk
            // gets 3.
            row.set("pageid", i + 1);
            row.set("order", i + 1);
            row.set("content_tag", chunks.get(i));
            rows.add(row);
            ids.add(id);
            repoIds.add(repoId);
            fileIds.add(fileId);
            RepoFulltextData data = new RepoFulltextData();
            data.setId(id);
            data.setRepoId(repoId);
            data.setFileId(fileId);
            data.setContent(chunks.get(i));
            fulltext.add(data);
        }
        // Vectors are stored before the rows are saved, so a refused insert leaves no rows behind.
        if (!store.insert(ids, repoIds, fileIds, vectors)) {
            throw new IllegalStateException("the vector store did not take the chunks");
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // If the full-text engine refuses after the rows are saved, the rows and vectors remain
        // until the next build's cleanup removes them by file id.
        if (repo.getBoolean("isfulltext") && !RepoFulltextService.getInstance().batchSave(fulltext)) {
            throw new IllegalStateException("the full-text engine did not take the chunks");
        }
    }

    /**
     * The chunks a file of the file service is cut into by a repository's chunk strategy, as its
     * build cuts its documents; nothing is stored.
     */
    public static List<kd.ai.gai.core.service.operate.chunk.ChunkOutput> chunk(long repoId, String fileType, String filePath)
            throws java.io.IOException {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        String text;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            text = RepoDocumentReader.read(fileType, in);
        }
        List<kd.ai.gai.core.service.operate.chunk.ChunkOutput> chunks = new ArrayList<>();
        List<String> contents = RepoChunkStrategy.CUSTOMIZE.getType().equals(repo.getString("chunk_strategy"))
                ? RepoDocumentReader.lines(text) : RepoDocumentReader.chunk(text, separator(repo), repo.getInt("chunk_maxlength"));
        for (String content : contents) {
            kd.ai.gai.core.service.operate.chunk.ChunkOutput chunk = new kd.ai.gai.core.service.operate.chunk.ChunkOutput();
            // The index is the 0-based position, unlike the 1-based pageid a build stores.
            chunk.setIndex(chunks.size());
            chunk.setContent(content);
            chunks.add(chunk);
        }
        return chunks;
    }

    /** The separator of the identifier strategy: the preset one (type 1) or the custom text (type 2). */
    private static String separator(DynamicObject repo) {
        // Only the identifier strategy uses a separator. null makes chunk split on a blank line.
        if (!RepoChunkStrategy.IDENTIFIER.getType().equals(repo.getString("chunk_strategy"))) {
            return null;
        }
        int type = repo.getInt("identifiertype");
        String value = type == 1 ? repo.getString("combo_presetidentifier") : type == 2 ? repo.getString("text_customidentifier") : null;
        // Turns the typed two-character escapes backslash-n and backslash-t into a real newline
        // and tab, so a setting of \n\n splits on blank lines. Identifier types other than 1 and 2
        // give null.
        return value == null ? null : value.replace("\\n", "\n").replace("\\t", "\t");
    }
}
