/*
 * Packs one document repository into a zip held in memory and uploads it to the attachment file
 * service, reporting progress to the listener at 10, 40, 80 and 100 percent. It reads the
 * repository bill with its document entries and the repository's text chunks, sorted by file and
 * then order, and writes them as two JSON entries. It then adds each stored document under its
 * entry id. The field lists are shared with GaiRepoImpUtils, which reads the same entry names back
 * and matches chunks to documents by those ids.
 */
package kd.ai.gai.core.repo.exp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Exports a document repository ({@code gai_repo_info}) as a zip: {@code repo.json} (the
 * repository's settings and documents), {@code chunks.json} (its chunks) and the documents under
 * {@code files/ENTRYID}.
 */
public final class GaiRepoExpUtils {
    static final String REPO = "gai_repo_info";
    /**
     * Repository settings copied field by field; the import sets each one back from this same
     * list.
     */
    static final String[] REPO_FIELDS = {"number", "name", "type", "index_method", "metric_type", "isfulltext",
            "chunk_strategy", "chunk_maxlength", "identifiertype", "combo_presetidentifier", "text_customidentifier"};
    static final String[] DOC_FIELDS = {"file_type", "file_name", "file_source", "file_size", "create_date"};

    private GaiRepoExpUtils() {
    }

    /** Runs the work in the background. */
    public static void execute(Runnable task) {
        // Hands the task to the platform thread pool under this name and returns without waiting
        // for it.
        ThreadPools.executeOnce("gai-repo-export", task);
    }

    /** Writes the repository's zip to the file service and answers its path there. */
    public static String writeRepoZipFile(Long repoId, String repoNumber, RepoExpCallbackListener listener) throws IOException {
        listener.updateStatus(ExpStatusEnum.QUERY_DATA, 10);
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        if (repo == null) {
            throw new KDBizException("no repository " + repoNumber);
        }
        JSONObject repoJson = new JSONObject(true);
        for (String field : REPO_FIELDS) {
            Object value = repo.get(field);
            // Values are stored as strings or null; e.g. a true flag becomes "true" and the number
            // 2000 becomes "2000".
            repoJson.put(field, value == null ? null : value.toString());
        }
        JSONArray docs = new JSONArray();
        for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
            JSONObject d = new JSONObject(true);
            // The entry id is kept so that on import the document's bytes can be found as
            // files/{id} in the zip and chunks can be matched to it.
            d.put("id", doc.getPkValue());
            for (String field : DOC_FIELDS) {
                d.put(field, doc.get(field));
            }
            d.put("file_status", doc.getString("file_status"));
            d.put("file_path", doc.getString("file_path"));
            docs.add(d);
        }
        repoJson.put("docs", docs);
        JSONArray chunks = new JSONArray();
        // Chunks are sorted by file and then order; their own ids are left out, and the import
        // generates new ones.
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id,fileid,pageid,order,content_tag",
                new QFilter[]{new QFilter("repoid", "=", repoId)}, "fileid,order")) {
            JSONObject c = new JSONObject(true);
            c.put("fileid", chunk.getLong("fileid"));
            c.put("pageid", chunk.getInt("pageid"));
            c.put("order", chunk.getInt("order"));
            c.put("content", chunk.getString("content_tag"));
            chunks.add(c);
        }
        listener.updateStatus(ExpStatusEnum.WRITE_FILE, 40);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are encoded as UTF-8. Closing the zip at the end of this block writes its
        // central directory, which must happen before the bytes are uploaded below.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry("repo.json"));
            zip.write(repoJson.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("chunks.json"));
            zip.write(chunks.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Object d : docs) {
                JSONObject doc = (JSONObject) d;
                String path = doc.getString("file_path");
                // A document with no stored file gets no files/ entry; the import then gives it
                // status A and drops its chunks.
                if (path == null || path.isEmpty()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry("files/" + doc.get("id")));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                    // Copies the stored file straight into the open zip entry; the whole archive
                    // stays in memory until the upload.
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
        listener.updateStatus(ExpStatusEnum.UPLOAD_FILE, 80);
        // The millisecond suffix keeps repeated exports of one repository apart; e.g. repository
        // KB01 gives KB01_, then the current time in milliseconds, then .zip.
        String name = repoNumber + "_" + System.currentTimeMillis() + ".zip";
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "/gai/repo_export/" + name, new ByteArrayInputStream(bytes.toByteArray())));
        listener.updateStatus(ExpStatusEnum.FINISH, 100);
        // The returned path is the one the file service answered for the upload.
        return path;
    }
}
