/*
 * Before the delete transaction proceeds, removes the tree knowledge points being deleted from the
 * knowledge data service in one batch. The schema is the repo number of the first entity's struct
 * repo, and the data ids are the entities' primary keys.
 */
package kd.ai.gai.plugin.operation;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 结构化知识库树形知识点删除
 */
public class GaiStructRepoTreeDataDeleteOpPlugin extends AbstractOperationServicePlugIn {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // The struct repo reference must be loaded so its "reponumber" can be read below.
    e.getFieldKeys().add("structrepo");
  }
  
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    DynamicObject[] dataObjs = e.getDataEntities();
    if (dataObjs.length == 0) {
      return;
    }
    
    KnowledgeDataService dataService = new KnowledgeDataService();
    //从知识库中删除
    DelKnoDataParam param = new DelKnoDataParam();
    
    // All entities are assumed to belong to the first entity's repo, since one schema number
    // covers the whole batch.
    DynamicObject dObjStructRepo = dataObjs[0].getDynamicObject("structrepo");
    
    param.setSchemaNumber(dObjStructRepo.getString("reponumber"));
    
    List<Object> dataIds = new ArrayList<>(dataObjs.length);
    for (DynamicObject data : dataObjs) {
      // Primary key values are passed as they are, without converting to Long.
      dataIds.add(data.getPkValue());
    }
    
    param.setKnoDataIds(dataIds);
    
    dataService.batchDelKnowledge(param);
    
  }
  
  
}
