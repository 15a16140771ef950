package kd.ai.gai.core.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.VectorStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The stored knowledge of the document repositories ({@code gai_repo_info}).
 */
public final class RepoService {
    private RepoService() {
    }

    /** Whether the document repositories (the older kind of knowledge) are in use: any exists. */
    public static boolean isUsingOldKnowledge() {
        return QueryServiceHelper.exists("gai_repo_info", new QFilter[0]);
    }

    /**
     * The chunks of a repository nearest to a text: the text is embedded by the repository's
     * model and searched in its vector collection; at most topK, nearest first. The search is a
     * retriever step of the trace the thread works for.
     */
    public static List<kd.ai.gai.core.domain.dto.Chunk> searchChunks(long repoId, String text, int topK) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        LLM llm = repo == null ? null : LLM.parse(repo.getString("index_method"));
        if (llm == null || text == null || text.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        VectorMetricType metric = VectorMetricType.parse(repo.getString("metric_type"));
        kd.ai.gai.core.trace.TraceLogWriter trace = kd.ai.gai.core.trace.TraceLogWriter.current();
        kd.ai.gai.core.trace.TraceLogWriter.Step step = trace == null ? null
                : trace.step(kd.ai.gai.core.trace.constant.Constant.StepType.GPT_VECTOR_RETRIEVER, text).model(repo.getString("index_method"));
        float[] vector = kd.ai.gai.core.service.embedding.EmbeddingServiceFactory.getExecutor(llm, metric)
                .embed(java.util.Collections.singletonList(text)).get(0);
        List<kd.ai.gai.core.domain.dto.Chunk> chunks = ChunkService.getByList(
                MilvusService.getExecutor(llm, metric).search(vector, java.util.Collections.singletonList(repoId), topK));
        if (step != null) {
            step.end(chunks.stream().map(kd.ai.gai.core.domain.dto.Chunk::getContent).collect(Collectors.toList()), 0, "0");
        }
        return chunks;
    }

    /**
     * A model's instructions with the chunks of the repositories nearest to the input (three of
     * each, searched as {@link #searchChunks}) after them; the instructions alone without a hit.
     */
    public static String withPassages(String system, List<Long> repoIds, String input) {
        StringBuilder passages = new StringBuilder();
        for (Long repoId : repoIds == null ? List.<Long>of() : repoIds) {
            for (kd.ai.gai.core.domain.dto.Chunk chunk : searchChunks(repoId, input, 3)) {
                passages.append(chunk.getContent()).append('\n');
            }
        }
        if (passages.length() == 0) {
            return system;
        }
        return (system == null || system.isEmpty() ? "" : system + "\n\n") + "Answer from these passages:\n" + passages;
    }

    /** The repositories attached to a prompt (gai_prompt's prompt_repo_config rows). */
    public static List<Long> promptRepoIds(DynamicObject prompt) {
        List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject row : prompt == null ? List.<DynamicObject>of() : prompt.getDynamicObjectCollection("prompt_repo_config")) {
            if (row.getDynamicObject("repoid") != null) {
                ids.add(row.getDynamicObject("repoid").getLong("id"));
            }
        }
        return ids;
    }

    /** The documents the chunks were cut from, each once, in the order of their first chunk. */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        List<RepoFileVO> files = new java.util.ArrayList<>();
        if (chunkIds == null || chunkIds.isEmpty()) {
            return files;
        }
        java.util.Set<Long> seen = new java.util.LinkedHashSet<>();
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id,repoid,fileid",
                new QFilter[]{new QFilter("id", "in", chunkIds)})) {
            if (!seen.add(chunk.getLong("fileid"))) {
                continue;
            }
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(chunk.getLong("repoid"), "gai_repo_info");
            if (repo == null) {
                continue;
            }
            for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
                if (doc.getLong("id") == chunk.getLong("fileid")) {
                    RepoFileVO file = new RepoFileVO();
                    file.setId(doc.getLong("id"));
                    file.setRepoId(repo.getLong("id"));
                    file.setFileName(doc.getString("file_name"));
                    file.setFileType(doc.getString("file_type"));
                    file.setFilePath(doc.getString("file_path"));
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Deletes the chunks of the repositories with their vectors and full-text entries; a vector
     * store that refuses stops with an error before any chunk row is deleted.
     */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds) {
        if (repoIds == null) {
            return;
        }
        for (Object repoId : repoIds) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            if (repo == null) {
                continue;
            }
            QFilter byRepo = new QFilter("repoid", "=", repo.getLong("id"));
            List<Long> ids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{byRepo})
                    .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            LLM llm = LLM.parse(repo.getString("index_method"));
            if (!ids.isEmpty() && llm != null) {
                VectorMetricType metric = VectorMetricType.parse(repo.getString("metric_type"));
                VectorStore store = MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric) : MilvusService.getExecutor(llm, metric);
                if (!store.delByIdList(ids)) {
                    throw new KDBizException("the vector store did not delete the chunks of repository " + repo.getString("number"));
                }
            }
            if (repo.getBoolean("isfulltext")) {
                RepoFulltextService.getInstance().deleteByQuery(new RepoFulltextDeleteParam(repo.getLong("id"), null));
            }
            DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{byRepo});
        }
    }
}
