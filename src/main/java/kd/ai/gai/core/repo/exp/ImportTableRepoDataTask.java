/*
 * Runs as a scheduled task that copies rows of a structured repository's source business object
 * into gai_table_repo records. execute reads the repository, builds the mapping from source fields
 * to data fields out of its entries, and loads the chosen source rows. It saves them in batches of
 * 1000 through the save operation, reporting progress after each batch and a final result map at
 * 100. toRows pairs each source row with any record already imported from it, so repeated imports
 * of the same rows update records instead of adding new ones.
 */
package kd.ai.gai.core.repo.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Imports rows of a table repository's source business object as table knowledge data
 * ({@code gai_table_repo}): each field of the repository with a source field takes that field's
 * value. The rows are those of the ids given in batches (batchKeys, batchKey1 ...) or those meeting
 * the filters given (bizObjectFilterString, a JSON array of serialized filters; none: every row).
 * A row imported before from the same source row is updated, the others are added; the save sends
 * them to the knowledge store. The task's data tells {success, dealCount, count, error}.
 */
public class ImportTableRepoDataTask extends AbstractTask {
    /**
     * Number of source rows per save operation, which also bounds the ids in each lookup of
     * existing records.
     */
    private static final int BATCH = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Parsed outside the try, so a missing or non-numeric id escapes execute instead of
        // landing in the result map.
        long repoId = Long.parseLong(params.get("StructRepoID").toString());
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        Map<String, Object> result = new HashMap<>();
        int count = 0;
        int dealCount = 0;
        try {
            if (repo == null || repo.getSourceBizObjectNumber() == null || repo.getSourceBizObjectNumber().isEmpty()) {
                throw new IllegalStateException("the repository has no source business object");
            }
            Map<String, String> mapping = fieldMapping(repoId);
            List<DynamicObject> sources = sources(repo.getSourceBizObjectNumber(), params);
            count = sources.size();
            // Batches follow the load order. A failed batch stops the loop, and earlier batches
            // stay saved and counted in dealCount.
            for (int start = 0; start < sources.size(); start += BATCH) {
                List<DynamicObject> batch = sources.subList(start, Math.min(sources.size(), start + BATCH));
                OperationResult saved = SaveServiceHelper.saveOperate("save", "gai_table_repo",
                        toRows(repoId, batch, mapping), OperateOption.create());
                if (!saved.isSuccess()) {
                    throw new IllegalStateException(saved.getMessage());
                }
                // Counts the records the save reported as saved.
                dealCount += saved.getSuccessPkIds().size();
                // Percent done, held at 99 until the final report; e.g. 2500 rows give 40 after
                // 1000, 80 after 2000 and 99 rather than 100 after 2500. Math.max keeps the
                // division defined for zero rows, though the loop does not run then.
                feedbackProgress(Math.min(99, (start + batch.size()) * 100 / Math.max(1, count)),
                        String.format("%s/%s", start + batch.size(), count), null);
            }
            result.put("success", "true");
        } catch (RuntimeException e) {
            result.put("success", "false");
            result.put("error", e.getMessage());
        }
        result.put("count", count);
        result.put("dealCount", dealCount);
        // The final report at 100 carries the result map, with error set only on failure.
        feedbackProgress(100, null, result);
    }

    /** The repository's data fields by the source field they take. */
    private static Map<String, String> fieldMapping(long repoId) {
        Map<String, String> mapping = new HashMap<>();
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_struct_repo");
        for (DynamicObject entry : repo.getDynamicObjectCollection("entryentity")) {
            String source = entry.getString("srcfieldkey");
            if (source != null && !source.isEmpty()) {
                // Entries without a source field are left out, and fieldindex picks the data
                // column, e.g. fieldindex 3 maps to datafield03; two entries with the same source
                // field keep the later one.
                mapping.put(source, String.format("datafield%02d", entry.getInt("fieldindex")));
            }
        }
        return mapping;
    }

    private static List<DynamicObject> sources(String entity, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        Object batchKeys = params.get("batchKeys");
        if (batchKeys != null) {
            List<Long> ids = new ArrayList<>();
            // batchKeys names the parameters that hold the ids; e.g. batchKeys batchKey1,batchKey2
            // with batchKey1 = "5, 7" adds ids 5 and 7, and a named parameter that is absent
            // throws.
            for (String key : batchKeys.toString().split(",")) {
                for (String id : params.get(key).toString().split(",")) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
            filters.add(new QFilter("id", "in", ids));
        } else {
            // Serialized filters are used only when no batchKeys are given; an absent or empty
            // string adds no filter, so every row of the entity is loaded.
            Object text = params.get("bizObjectFilterString");
            if (text != null && !text.toString().isEmpty()) {
                for (String f : JSON.parseArray(text.toString(), String.class)) {
                    filters.add(QFilter.fromSerializedString(f));
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) {
            // The first load fetches only ids; each row is then loaded in full, one call per row,
            // so every source field the mapping names is present.
            rows.add(BusinessDataServiceHelper.loadSingle(row.getPkValue(), entity));
        }
        return rows;
    }

    private static DynamicObject[] toRows(long repoId, List<DynamicObject> sources, Map<String, String> mapping) {
        List<Long> sourceIds = new ArrayList<>();
        sources.forEach(s -> sourceIds.add(s.getLong("id")));
        Map<Long, DynamicObject> existing = new HashMap<>();
        // Finds records already imported into this repository from the batch's source rows, keyed
        // by source id, and loads each in full before it is updated.
        for (DynamicObject row : BusinessDataServiceHelper.load("gai_table_repo", "id,srcdataid",
                new QFilter[]{new QFilter("structrepo", "=", repoId), new QFilter("srcdataid", "in", sourceIds)})) {
            existing.put(row.getLong("srcdataid"), BusinessDataServiceHelper.loadSingle(row.getPkValue(), "gai_table_repo"));
        }
        long userId = RequestContext.get().getCurrUserId();
        // The current organisation becomes the creating organisation of new records.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
        DynamicObject[] rows = new DynamicObject[sources.size()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject source = sources.get(i);
            DynamicObject row = existing.get(source.getLong("id"));
            // A new record starts as not yet sent to the knowledge store, with operation add; an
            // existing one keeps its datastatus and is marked modify.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
                row.set("name", "知识数据");
                row.set("structrepo", repoId);
                row.set("srcdataid", source.getLong("id"));
                row.set("datastatus", RepoConstant.RepoDataStatus.NONE.getStatus());
                row.set("enable", "1");
                row.set("creator", userId);
                row.set("createorg", org);
                row.set("ctrlstrategy", 5);
                row.set("operation", "add");
            } else {
                row.set("modifier", userId);
                row.set("modifytime", new java.util.Date());
                row.set("operation", "modify");
            }
            for (Map.Entry<String, String> field : mapping.entrySet()) {
                Object value = source.get(field.getKey());
                // A referenced object contributes its name, any other value its string form, and
                // null stays null.
                String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                        : value == null ? null : value.toString();
                // The data column holds at most 255 characters, while the _tag column gets the
                // full text; e.g. a 300-character value puts its first 255 characters in
                // datafield03 and all 300 in datafield03_tag.
                row.set(field.getValue(), text == null || text.length() <= 255 ? text : text.substring(0, 255));
                row.set(field.getValue() + "_tag", text);
            }
            rows[i] = row;
        }
        return rows;
    }
}
