/*
 * Rebuilds a document repository from an exported zip. importRepoFile reads every zip entry into
 * memory and rejects packages without repo.json or whose repository number is taken. importRepo
 * then creates the repository bill with new ids for the repository, its documents and its chunks.
 * Documents are uploaded again to the attachment file service. Chunks of documents marked C are
 * embedded and written to the vector store, and to the full-text index when the repository has
 * that on, all before the repository and chunk rows are saved. Progress and failures go to the
 * listener held by the instance.
 */
package kd.ai.gai.core.repo.exp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Imports a document repository from a zip written by {@link GaiRepoExpUtils}: the repository is
 * created anew with its documents and chunks, and the chunks are vectorised again with its
 * embedding model (and indexed for full-text search when the repository is). A repository of the
 * same number must not exist.
 */
public class GaiRepoImpUtils {
    private static final Log LOG = LogFactory.getLog(GaiRepoImpUtils.class);
    /**
     * Receives the progress stages and any failure message of the import.
     */
    private final RepoExpCallbackListener listener;

    public GaiRepoImpUtils(RepoExpCallbackListener listener) {
        this.listener = listener;
    }

    /** Runs the work in the background. */
    public static void execute(Runnable task) {
        // Hands the task to the platform thread pool under this name and returns without waiting.
        ThreadPools.executeOnce("gai-repo-import", task);
    }

    /** Imports the zip behind the uploaded file's URL; the outcome goes to the listener. */
    public void importRepoFile(String url) {
        try {
            listener.updateStatus(ExpStatusEnum.READ_FILE, 10);
            // The whole archive is read before any check, so a large package is held in memory in
            // full.
            Map<String, byte[]> entries = read(url);
            byte[] repoBytes = entries.get("repo.json");
            // Without repo.json the zip is not taken as an export, and nothing is created.
            if (repoBytes == null) {
                listener.operationResult(false, "文件不是知识库导出文件。");
                return;
            }
            JSONObject repoJson = JSON.parseObject(new String(repoBytes, StandardCharsets.UTF_8));
            String number = repoJson.getString("number");
            // Repository numbers stay unique: an existing repository with this number stops the
            // import before any id is generated or any file is uploaded.
            if (QueryServiceHelper.exists(GaiRepoExpUtils.REPO, new QFilter[]{new QFilter("number", "=", number)})) {
                listener.operationResult(false, String.format("编码为%s的知识库已存在。", number));
                return;
            }
            listener.updateStatus(ExpStatusEnum.IMPORT_DATA, 40);
            importRepo(repoJson, entries);
            listener.updateStatus(ExpStatusEnum.FINISH, 100);
        } catch (Exception e) {
            // Any failure, such as a parse error or a vector store refusing the chunks, is logged
            // and reported to the listener with its message.
            LOG.error("repository import failed", e);
            listener.operationResult(false, "知识库导入失败：" + e.getMessage());
        }
    }

    private static Map<String, byte[]> read(String url) throws IOException {
        // The URL is looked up in the temporary file cache first, and in the attachment file
        // service when the cache gives no stream for it.
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        if (in == null) {
            in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                // Entries are keyed by their full name, e.g. files/123; when a name repeats, the
                // last entry's bytes are kept.
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }

    private static void importRepo(JSONObject repoJson, Map<String, byte[]> entries) {
        // A newly generated id means the imported repository never reuses the exported
        // repository's id.
        long repoId = DB.genLongId(GaiRepoExpUtils.REPO);
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject(GaiRepoExpUtils.REPO);
        repo.set("id", repoId);
        for (String field : GaiRepoExpUtils.REPO_FIELDS) {
            // Values come back as the strings the export wrote. The repository's use organisation
            // is the current request's organisation, not the exported one.
            repo.set(field, repoJson.get(field));
        }
        repo.set("useorg", RequestContext.get().getOrgId());
        Map<Long, Long> fileIds = new HashMap<>();
        Map<Long, String> fileStatus = new HashMap<>();
        JSONArray docs = repoJson.getJSONArray("docs");
        for (int i = 0; i < docs.size(); i++) {
            JSONObject d = docs.getJSONObject(i);
            long oldId = d.getLongValue("id");
            // Each document entry gets a fresh id; fileIds maps the exported id to it so that
            // chunks can be reattached below.
            long newId = DB.genLongId("gai_repo_doc_manage");
            DynamicObject doc = repo.getDynamicObjectCollection("doc_manage").addNew();
            doc.set("id", newId);
            for (String field : GaiRepoExpUtils.DOC_FIELDS) {
                doc.set(field, d.get(field));
            }
            byte[] file = entries.get("files/" + oldId);
            String status = d.getString("file_status");
            if (file != null) {
                // Only the last component of the name is used, so a file name from the zip cannot
                // reach outside the document's own directory.
                String fileName = baseName(d.getString("file_name"));
                String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName,
                        "/gai/gai_repo_info/" + newId + "/" + fileName, new ByteArrayInputStream(file)));
                doc.set("file_path", path);
                // A document whose file came with the zip keeps status C only if it had C; any
                // other status becomes A. Every document without a file also becomes A, e.g. an
                // exported C document with no files/{id} entry.
                status = "C".equals(status) ? "C" : "A";
            } else {
                status = "A";
            }
            doc.set("file_status", status);
            fileIds.put(oldId, newId);
            fileStatus.put(newId, status);
        }
        // file_total counts every document entry, with or without a file.
        repo.set("file_total", docs.size());
        JSONArray chunks = entries.containsKey("chunks.json")
                ? JSON.parseArray(new String(entries.get("chunks.json"), StandardCharsets.UTF_8)) : new JSONArray();
        List<DynamicObject> rows = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        List<Long> repoIds = new ArrayList<>();
        List<Long> files = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<RepoFulltextData> fulltext = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            JSONObject c = chunks.getJSONObject(i);
            Long fileId = fileIds.get(c.getLong("fileid"));
            // Chunks are kept only for known documents with status C; e.g. a chunk of a document
            // that came without its file is dropped.
            if (fileId == null || !"C".equals(fileStatus.get(fileId))) {
                continue;
            }
            // Every kept chunk gets a new id. The lists ids, repoIds, files and texts stay aligned
            // by index, so the i-th vector belongs to the i-th id.
            long id = DB.genLongId("gai_text_chunk");
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            row.set("id", id);
            row.set("repoid", repoId);
            row.set("fileid", fileId);
            row.set("pageid", c.getIntValue("pageid"));
            row.set("order", c.getIntValue("order"));
            row.set("content_tag", c.getString("content"));
            rows.add(row);
            ids.add(id);
            repoIds.add(repoId);
            files.add(fileId);
            texts.add(c.getString("content"));
            RepoFulltextData data = new RepoFulltextData();
            data.setId(id);
            data.setRepoId(repoId);
            data.setFileId(fileId);
            data.setContent(c.getString("content"));
            fulltext.add(data);
        }
        // With no kept chunks, no embedding model is looked up, so an unknown model fails the
        // import only when there is text to embed.
        if (!texts.isEmpty()) {
            LLM llm = LLM.parse(repo.getString("index_method"));
            if (llm == null) {
                throw new IllegalStateException("unknown embedding model " + repo.getString("index_method"));
            }
            VectorMetricType metric = VectorMetricType.parse(repo.getString("metric_type"));
            // The store is chosen to match the model and metric: the platform vector store when it
            // is enabled, otherwise the Milvus executor.
            VectorStore store = MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric) : MilvusService.getExecutor(llm, metric);
            // All texts are embedded in one call, in list order; a refused insert aborts before
            // any repository or chunk row is saved.
            if (!store.insert(ids, repoIds, files, EmbeddingServiceFactory.getExecutor(llm, metric).embed(texts))) {
                throw new IllegalStateException("the vector store did not take the chunks");
            }
            if (repo.getBoolean("isfulltext")) {
                // Full-text documents are written only for repositories with isfulltext set, using
                // the same new chunk ids as the vectors.
                RepoFulltextService.getInstance().batchSave(fulltext);
            }
        }
        // Status C needs at least one document, all of them C; e.g. documents C, C, A give A, and
        // no documents give A even though allMatch holds on an empty set.
        repo.set("status", fileStatus.values().stream().allMatch("C"::equals) && !fileStatus.isEmpty() ? "C" : "A");
        // The repository is saved before its chunk rows, which refer to it by repoid.
        SaveServiceHelper.save(new DynamicObject[]{repo});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The last component of a file name, so that it stays within its document directory. */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // Cuts after the last slash or backslash, e.g. docs/a\b.pdf gives b.pdf; a name with
        // neither stays whole, because lastIndexOf gives -1 and the cut starts at 0.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A bare . or .. would name a directory, so it becomes _.
        return ".".equals(base) || "..".equals(base) ? "_" : base;
    }
}
