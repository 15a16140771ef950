package kd.ai.gai.core.service.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The product's micro-service "ai.gai.GaiRagService": the document repositories (gai_repo_info)
 * for other apps: the embedding models a repository may index with, a repository, its files, its
 * chunks by file, and deleting it with its chunks and vectors.
 */
public class GaiRagService {

    /** The enabled embedding models, each {number, name}. */
    public List<Map<String, Object>> queryIndexMethod() {
        List<Map<String, Object>> methods = new ArrayList<>();
        for (ComboItem item : GaiFieldTypeInitUtils.createEmbeddingComboItem()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("number", item.getValue());
            m.put("name", item.getCaption() == null ? null : item.getCaption().toString());
            methods.add(m);
        }
        return methods;
    }

    /** A repository: {id, number, name, type, status, enable, indexMethod, metricType, fileTotal}; null when there is none. */
    public Map<String, Object> queryRepoInfo(long repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        if (repo == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", repo.getLong("id"));
        info.put("number", repo.getString("number"));
        info.put("name", repo.getString("name"));
        info.put("type", repo.getString("type"));
        info.put("status", repo.getString("status"));
        info.put("enable", repo.getString("enable"));
        info.put("indexMethod", repo.getString("index_method"));
        info.put("metricType", repo.getString("metric_type"));
        info.put("fileTotal", repo.getDynamicObjectCollection("doc_manage").size());
        return info;
    }

    /** The repository's files, each {id, name, type, size, status, path}. */
    public List<Map<String, Object>> queryRepoFilesInfo(long repoId) {
        List<Map<String, Object>> files = new ArrayList<>();
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        for (DynamicObject doc : repo == null ? new ArrayList<DynamicObject>() : repo.getDynamicObjectCollection("doc_manage")) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("id", doc.getLong("id"));
            file.put("name", doc.getString("file_name"));
            file.put("type", doc.getString("file_type"));
            file.put("size", doc.getLong("file_size"));
            file.put("status", doc.getString("file_status"));
            file.put("path", doc.getString("file_path"));
            files.add(file);
        }
        return files;
    }

    /** The number of chunks of each file of the repository: file id to count. */
    public Map<Long, Integer> queryRepoGroupDatasInfo(long repoId) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (DynamicObject chunk : chunks(repoId)) {
            counts.merge(chunk.getLong("fileid"), 1, Integer::sum);
        }
        return counts;
    }

    /** The stored chunks of each file of the repository, in order: file id to texts. */
    public Map<Long, List<String>> queryDBRepoGroupDatas(long repoId) {
        Map<Long, List<String>> groups = new LinkedHashMap<>();
        for (DynamicObject chunk : chunks(repoId)) {
            groups.computeIfAbsent(chunk.getLong("fileid"), k -> new ArrayList<>()).add(chunk.getString("content_tag"));
        }
        return groups;
    }

    /** Deletes the repository with its chunks, vectors and full-text entries; false when there is none. */
    public Boolean deleteRepoById(long repoId) {
        if (BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info") == null) {
            return false;
        }
        RepoService.delRepoChunkAndVectorByIds(new Object[]{repoId});
        DeleteServiceHelper.delete("gai_repo_info", new QFilter[]{new QFilter("id", "=", repoId)});
        return true;
    }

    private static List<DynamicObject> chunks(long repoId) {
        return QueryServiceHelper.query("gai_text_chunk", "id,fileid,order,content_tag",
                new QFilter[]{new QFilter("repoid", "=", repoId)}, "fileid,order");
    }
}
