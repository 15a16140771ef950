/*
 * After a save operation's transaction, splits the saved rows by their "operation" value into an
 * add group and a modify group, and sends each group to the knowledge data service as one batch.
 * For each group it loads the structured repo, builds a SaveKnoDataParam whose columns are the
 * repo's field names in sorted order plus a final "id", and fills one row per record. Records are
 * set to PROCESSING before the service call. If the call throws, they are set to FAILED with the
 * error message, and the exception is not rethrown.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 结构化表格知识库数据保存操作插件，保存后按新增/修改批量处理知识数据
 */
public class GaiStructTableRepoDataSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(GaiStructTableRepoDataSaveOpPlugin.class);

    private static final String BATCH_OPERATION_ADD = "add";
    private static final String BATCH_OPERATION_MODIFY = "modify";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] data = e.getDataEntities();
        // The repo ID is read only from the first entity and used for every row, so this assumes a
        // non-empty array in which all rows belong to one repo.
        DynamicObject item = data[0];
        Long repoId = item.getLong("structrepo_id");
        logger.info("完成批量保存表格知识数据，开始自动向量化数据。知识库ID:{}", repoId);

        List<DynamicObject> batchAddData = new ArrayList<>(0); // 批量新增数据
        List<DynamicObject> batchModifyData = new ArrayList<>(0); // 批量修改数据

        // The match ignores case. Rows whose operation is null or any other value go into neither
        // list and are not sent.
        for (DynamicObject row : data) {
            String operation = row.getString("operation");
            if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
                batchAddData.add(row);
            } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
                batchModifyData.add(row);
            }
        }

        // Adds are sent before modifies, each as a separate service call.
        if (!batchAddData.isEmpty()) {
            logger.info("共批量新增数据{}条", batchAddData.size());
            batchHandlerData(repoId, batchAddData.toArray(new DynamicObject[0]), BATCH_OPERATION_ADD);
        }
        if (!batchModifyData.isEmpty()) {
            logger.info("共批量修改数据{}条", batchModifyData.size());
            batchHandlerData(repoId, batchModifyData.toArray(new DynamicObject[0]), BATCH_OPERATION_MODIFY);
        }
    }

    /**
     * Turns one group of rows into a SaveKnoDataParam matrix, marks the rows as processing, and
     * calls the add or modify service that matches the operation.
     */
    private void batchHandlerData(Long repoId, DynamicObject[] batchData, String operation) {
        // Used only as a label in log and error text. It stays empty if the operation matches
        // neither constant.
        String tips = "";
        if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
            tips = "新增";
        } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
            tips = "修改";
        }

        logger.info("开始批量{}表格知识数据...", tips);

        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);

        // 构造参数
        SaveKnoDataParam param = new SaveKnoDataParam();
        String repoNumber = repo.getRepoNumber();
        repo.getNumber();
        param.setSchemaNumber(repoNumber);
        List<StructRepoField> structRepoFields = repo.getFields();
        // 获取表格知识数据需要保存的字段名称集合
        List<String> dataFields = structRepoFields.stream()
                .map(new Function<StructRepoField, String>() {
                    @Override
                    public String apply(StructRepoField structRepoField) {
                        return structRepoField.getFieldName();
                    }
                })
                .collect(Collectors.toList());
        // 字段名称排序
        Collections.sort(dataFields);
        // Copies the sorted names before "id" is appended, so the inner loop fills only repo
        // fields and the id goes in the last column. For example, fields [title, code] give keys
        // [code, title, id], and each row holds code_tag, title_tag, then the row id.
        List<String> originFields = new ArrayList<>(dataFields.size());
        for (String field : dataFields) {
            originFields.add(field);
        }

        dataFields.add("id");
        param.setFieldKeys(dataFields);

        int dataCount = batchData.length;
        int dataFieldLength = dataFields.size();

        Object[][] repoData = new Object[dataCount][dataFieldLength];
        List<Long> dataIdList = new ArrayList<>(0);
        for (int i = 0; i < dataCount; i++) {
            DynamicObject rowData = batchData[i];
            long dataId = rowData.getLong("id");
            dataIdList.add(dataId);
            Object[] datas = new Object[dataFieldLength];
            for (int k = 0; k < originFields.size(); k++) {
                String fieldKey = originFields.get(k);
                // Each repo field's value is read from the row property named "<field>_tag".
                Object fieldValue = rowData.get(String.format("%s_tag", fieldKey));
                datas[k] = fieldValue;
            }
            // Fills the last column, which matches the "id" key appended to dataFields.
            datas[dataFieldLength - 1] = dataId;
            repoData[i] = datas;
        }
        param.setData(repoData);

        logger.info("批量{}表格知识数据前批量更新数据IDS:{},状态为：{}", tips, dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getName());
        // The status is set before the service call. A successful call leaves it unchanged here.
        GaiStructRepoHelper.batchUpdateTableDataStatusWithMessage(dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getStatus());
        logger.info("完成批量{}表格知识数据前批量更新数据状态操作", tips);

        logger.info("开始批量{}表格知识数据请求参数：{}", tips, JSONObject.toJSONString(param));
        // Any exception from the service is caught here, so a failed push does not fail the save
        // operation.
        try {
            logger.info(String.format("开始批量%s表格知识数据请求参数：%s", tips, JSONObject.toJSONString(param)));
            if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
                KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(param);
            } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
                KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(param);
            }
        } catch (Exception e) {
            logger.error("批量{}表格知识数据失败,错误信息：{}", tips, CommonUtil.getStackTrace(e));
            logger.info(String.format("批量%s表格知识数据失败，更新状态为：%s", tips, RepoConstant.RepoDataStatus.FAILED.getStatus()));
            String errorMsg = String.format("批量%s表格知识数据失败,错误信息：%s", tips, e.getMessage());
            // Sets the same ID list to FAILED, with a message built from the exception's own
            // message.
            GaiStructRepoHelper.batchUpdateTableDataStatus(dataIdList, RepoConstant.RepoDataStatus.FAILED.getStatus(), errorMsg);
        }

        logger.info("完成批量{}表格知识数据...", tips);
    }
}
