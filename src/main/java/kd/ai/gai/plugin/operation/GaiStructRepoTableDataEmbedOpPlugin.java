/*
 * Sends a batch of table-knowledge rows to the knowledge data service as a modify, from inside the
 * operation transaction. The repo id comes from the first row. The repo's field list decides which
 * "_tag" values go into a row-by-column matrix, with the row id in the last column. The rows'
 * status is set to processing before the call; a failing call sets it to failed with the message
 * and throws a business exception. In the begin hook, KDException is rethrown as is, and any other
 * exception is logged and wrapped in a KDBizException.
 */
package kd.ai.gai.plugin.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.ai.gai.plugin.repo.StructRepoUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表格知识向量化批量更新和对引擎表创建索引操作插件
 */
public class GaiStructRepoTableDataEmbedOpPlugin extends AbstractOperationServicePlugIn {
  private static final Log logger = LogFactory.getLog(GaiStructRepoTableDataEmbedOpPlugin.class);
  /**
   * These keys pick which service call batchHandlerData makes: batchAddKnowledge or
   * batchModKnowledge.
   */
  private static final String BATCH_OPERATION_ADD = "add";
  private static final String BATCH_OPERATION_MODIFY = "modify";
  
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // Loads the repo id and each data field key with its "_tag" companion, because
    // batchHandlerData copies the "_tag" values.
    e.getFieldKeys().add("structrepo_id");
    List<String> keys = StructRepoUtil.getDataFieldKeys();
    for (String key : keys) {
      e.getFieldKeys().add(key);
      e.getFieldKeys().add(key + "_tag");
    }
  }
  
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    try {
      DynamicObject[] dataObjs = e.getDataEntities();
      if (dataObjs.length == 0) {
        return;
      }
      
      DynamicObject[] data = e.getDataEntities();
      DynamicObject item = data[0];
      
      // All rows are treated as belonging to the first row's repo.
      Long repoId = item.getLong("structrepo_id");
      
      logger.info("完成批量{}保存表格知识数据，开始自动向量化数据。知识库ID:{}", "修改", repoId);
      List<DynamicObject> batchModifyData = new ArrayList<>(0);
      batchModifyData.addAll(Arrays.asList(data));
      logger.info("共批量修改数据{}条", batchModifyData.size());
      batchHandlerData(repoId, batchModifyData.toArray(new DynamicObject[0]), BATCH_OPERATION_MODIFY);
      
    } catch (KDException ex) {
      // Rethrown unchanged, so platform exceptions are not wrapped a second time by the generic
      // handler below.
      throw ex;
    } catch (Exception ex) {
      logger.error("构建索引操作发生异常", ex);
      
      String errMessage = ex.getMessage();
      // An exception with no message is reported through its toString, which at least names its
      // class.
      if (StringUtils.isEmpty(errMessage)) {
        errMessage = ex.toString();
      }
      
      throw new KDBizException(String.format("构建索引过程中发生未知异常。异常信息=%s", errMessage));
    }
  }
  
  /**
   * 批量处理数据
   *
   * @param repoId    知识库ID
   * @param batchData 批量数据
   */
  private void batchHandlerData(Long repoId, DynamicObject[] batchData, String operation) {
    // For an operation string matching neither key, tips stays empty and neither service method is
    // called below; only the status update happens.
    String tips = "";
    if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
      tips = "新增";
    } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
      tips = "修改";
    }
    
    logger.info("开始批量{}表格知识数据...", tips);
    
    StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
    
    SaveKnoDataParam param = new SaveKnoDataParam();
    
    String repoNumber = repo.getRepoNumber();
    repo.getNumber();
    // The repo number serves as the schema number of the target knowledge schema.
    param.setSchemaNumber(repoNumber);
    
    //获取知识库结构
    List<StructRepoField> structRepoFields = repo.getFields();
    
    List<String> dataFields = structRepoFields.stream().map(new Function<StructRepoField, String>() {
      @Override
      public String apply(StructRepoField structRepoField) {
        return structRepoField.getFieldName();
      }
    }).collect(Collectors.toList());
    
    // Fields are sorted by name so the column order is fixed. originFields keeps that sorted list
    // before "id" is appended to dataFields.
    Collections.sort(dataFields);
    //暂存字段
    List<String> originFields = new ArrayList<>(dataFields.size());
    for (String field : dataFields) {
      originFields.add(field);
    }
    
    //将ID字段插入，以防ID字段在表单后面被插入在字段列中
    dataFields.add("id");
    
    // The keys are the sorted fields followed by "id". For example, fields ["title", "answer"]
    // give ["answer", "title", "id"], and every data row below follows this order.
    param.setFieldKeys(dataFields);
    
    int dataCount = batchData.length;
    int dataFieldLength = dataFields.size();
    // The matrix has one row per entity and one column per repo field plus one for the id.
    Object[][] repoData = new Object[dataCount][dataFieldLength];
    List<Long> dataIdList = new ArrayList<>(0);
    
    for (int i = 0; i < dataCount; i++) {
      DynamicObject rowData = batchData[i];
      long dataId = rowData.getLong("id");
      dataIdList.add(dataId);
      
      Object[] datas = new Object[dataFieldLength];
      
      for (int k = 0; k < originFields.size(); k++) {
        String fieldKey = originFields.get(k);
        // Column k takes "<field>_tag". With the fields answer and title, a row becomes
        // [answer_tag, title_tag, id].
        Object fieldValue = rowData.get(String.format("%s_tag", fieldKey));
        datas[k] = fieldValue;
      }
      // The id always goes in the last column, matching the "id" key appended last.
      datas[dataFieldLength - 1] = dataId;
      
      repoData[i] = datas;
    }
    
    param.setData(repoData);
    
    //更改状态为数据向量库中处理
    logger.info("批量{}表格知识数据前批量更新数据IDS:{},状态为：{}", tips, dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getName());
    // Status moves to processing before the service call. A failure below overwrites it with
    // failed; on success this method leaves it at processing.
    GaiStructRepoHelper.batchUpdateTableDataStatusWithMessage(dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getStatus());
    logger.info("完成批量{}表格知识数据前批量更新数据状态操作", tips);
    
    logger.info("开始批量{}表格知识数据请求参数：{}", tips, JSONObject.toJSONString(param));
    
    try {
      logger.info(String.format("开始批量%s表格知识数据请求参数：%s", tips, JSONObject.toJSONString(param)));
      if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(param);
      } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
        KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(param);
      }
      
    } catch (Exception e) {
      logger.error("批量{}表格知识数据失败,错误信息：{}", tips, CommonUtil.getStackTrace(e));
      //更新状态为 失败
      logger.info(String.format("批量%s表格知识数据失败，更新状态为：%s", tips, RepoConstant.RepoDataStatus.FAILED.getStatus()));
      
      String errorMsg = String.format("批量%s表格知识数据失败,错误信息：%s", tips, e.getMessage());
      
      //更新状态为 失败
      GaiStructRepoHelper.batchUpdateTableDataStatus(dataIdList, RepoConstant.RepoDataStatus.FAILED.getStatus(), errorMsg);
      throw new KDBizException(errorMsg);
    }
    
    logger.info("完成批量{}表格知识数据...", tips);
    
  }
  
  
}
