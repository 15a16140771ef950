/*
 * Creates a document repository record for files already stored in the file service, then asks the
 * dispatch service to start building it. The request is checked first, then one record is filled
 * with a document row per file and saved. Only after that save is the build dispatched, and the
 * building status is saved only when dispatch accepts the task. The caller gets back the id, the
 * generated number and the requested name.
 */
package kd.ai.gai.core.helper;

import java.util.List;

import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Knowledge repositories made by other parts of the product.
 */
public final class RagHelper {
    /**
     * Status that is set on the repository only after the dispatch service accepts its build task.
     */
    private static final String STATUS_BUILDING = "B";
    /**
     * File status written on every document row, since each file is already in the file service.
     */
    private static final String FILE_STORED = "A";

    private RagHelper() {
    }

    /**
     * Creates a document repository from files already in the attachment file service and starts
     * building it (reading, chunking and embedding each file with the repository's embedding
     * model); returns the new repository's id, number and name. Fails when the name or the files
     * are missing.
     */
    public static RepoDataInfo createRepo(RepoServiceCallType callType, GaiRepoCreateParams params) {
        // This check runs before any id is made or record built, so a rejected request saves
        // nothing.
        if (StringUtils.isEmpty(params.getName())) {
            throw new KDBizException("the repository needs a name");
        }
        List<GaiRepoCreateParams.RepoFileParam> files = params.getFileInfos();
        // A single null entry or blank path rejects the whole list; for example, three files with
        // one blank path throw and nothing is saved.
        if (files == null || files.isEmpty() || files.stream().anyMatch(f -> f == null || StringUtils.isEmpty(f.getFilePath()))) {
            throw new KDBizException("the repository needs files stored in the file service");
        }
        // The same id serves as the key, inside the number and for dispatch; for example, id 123
        // gives the number REPO-123.
        long id = ID.genLongId();
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_REPO_INFO.getId());
        repo.set("id", id);
        repo.set("number", "REPO-" + id);
        repo.set("name", new LocaleString(params.getName()));
        repo.set("type", params.getType());
        repo.set("chunk_strategy", params.getChunkStrategy());
        repo.set("index_method", params.getIndexMethod());
        repo.set("useorg", params.getUseOrg());
        repo.set("enable", "1");
        repo.set("file_total", files.size());
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        for (GaiRepoCreateParams.RepoFileParam file : files) {
            DynamicObject doc = docs.addNew();
            doc.set("id", ID.genLongId());
            doc.set("file_name", file.getFileName());
            doc.set("file_size", file.getFileSize());
            doc.set("file_type", file.getFileType());
            doc.set("file_path", file.getFilePath());
            doc.set("file_status", FILE_STORED);
        }
        // The first save comes before dispatch, so the record exists even when dispatch returns
        // false and no building status is set.
        SaveServiceHelper.save(new DynamicObject[]{repo});
        if (RepoDispatchService.dispatchTask(id)) {
            // A second save is needed only to store the changed status.
            repo.set("status", STATUS_BUILDING);
            SaveServiceHelper.save(new DynamicObject[]{repo});
        }
        RepoDataInfo info = new RepoDataInfo();
        info.setId(id);
        info.setNumber(repo.getString("number"));
        // The name returned is the plain request name, not the LocaleString stored on the record.
        info.setName(params.getName());
        return info;
    }
}
