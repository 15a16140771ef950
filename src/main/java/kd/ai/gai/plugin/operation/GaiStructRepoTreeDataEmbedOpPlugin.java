/*
 * Sends the tree knowledge points being processed to the knowledge data service as one batch, then
 * marks them as processing. At transaction begin it builds a matrix: the first column is the row
 * id, and the other columns are the "_tag" values of the repo's fields, in the order
 * queryStructRepoFields returns. The first row's status picks add or modify. At transaction end
 * every row's status is set to processing and the rows are saved again.
 */
package kd.ai.gai.plugin.operation;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 树形知识库批量更新操作插件
 */
public class GaiStructRepoTreeDataEmbedOpPlugin extends AbstractOperationServicePlugIn {
  private static final Log logger = LogFactory.getLog(GaiStructRepoTreeDataEmbedOpPlugin.class);
  
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    try {
      DynamicObject[] dataObjs = e.getDataEntities();
      if (dataObjs.length == 0) {
        return;
      }
      
      SaveKnoDataParam param = new SaveKnoDataParam();
      
      DynamicObject dObjStructRepo = dataObjs[0].getDynamicObject("structrepo");
      
      param.setSchemaNumber(dObjStructRepo.getString("reponumber"));
      
      // The field definitions come from the first row's struct repo and apply to every row.
      List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(dObjStructRepo.getLong("id"));
      List<String> fieldNameList = new ArrayList<>(fieldDefinitionList.size());
      // "id" goes first, so field j-1 maps to column j. For example, fields [q, a] give the keys
      // [id, q, a] and the row [id, q_tag, a_tag].
      fieldNameList.add("id");
      fieldDefinitionList.forEach(field -> fieldNameList.add(field.getFieldName()));
      
      Object[][] allFieldDatas = new Object[dataObjs.length][fieldNameList.size()];
      
      //遍历所有行
      for (int i = 0; i < dataObjs.length; i++) {
        Object[] oneFieldDatas = new Object[fieldNameList.size()];
        //每一行第一列是ID列
        oneFieldDatas[0] = dataObjs[i].getLong("id");
        for (int j = 1; j < fieldNameList.size(); j++) {
          //剩余列
          oneFieldDatas[j] = dataObjs[i].getString(fieldNameList.get(j) + "_tag");
        }
        allFieldDatas[i] = oneFieldDatas;
      }
      
      param.setFieldKeys(fieldNameList);
      param.setData(allFieldDatas);
      
      KnowledgeDataService dataService = new KnowledgeDataService();
      
      // The first row's status decides for the whole batch: status NONE calls batchAddKnowledge,
      // and any other status calls batchModKnowledge.
      if (dataObjs[0].getString("datastatus").equals(RepoConstant.RepoDataStatus.NONE.getStatus())) {
        dataService.batchAddKnowledge(param);
      } else {
        dataService.batchModKnowledge(param);
      }
      
    } catch (KDException ex) {
      // Platform exceptions pass through unchanged; other exceptions are logged and wrapped below.
      throw ex;
    } catch (Exception ex) {
      logger.error("向量化操作发生异常", ex);
      
      String errMessage = ex.getMessage();
      if (StringUtils.isEmpty(errMessage)) {
        // An empty message falls back to toString, so the wrapped error still names the exception
        // class.
        errMessage = ex.toString();
      }
      
      throw new KDBizException(String.format("向量化过程中发生未知异常。异常信息=%s", errMessage));
    }
  }
  
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] dataObjs = e.getDataEntities();
    if (dataObjs.length == 0) {
      return;
    }
    
    for (DynamicObject data : dataObjs) {
      // Status changes only in the end phase, after the begin phase has sent the batch;
      // SaveServiceHelper.save then writes the new status.
      data.set("datastatus", RepoConstant.RepoDataStatus.PROCESSING.getStatus());
    }
    SaveServiceHelper.save(dataObjs);
  }
}
