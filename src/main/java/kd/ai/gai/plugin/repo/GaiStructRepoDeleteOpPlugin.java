/*
 * Operation plugin that, for each entity in the operation, asks the knowledge-repo service to
 * delete that structured repository's schema, identified by its id and number. It runs in
 * beforeExecuteOperationTransaction, so deletion is requested before the operation's transaction
 * executes.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiStructRepoDeleteOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(GaiStructRepoDeleteOpPlugin.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        for (DynamicObject repo : data) {
            deleteStructRepoSchema(repo);
        }
    }

    /**
     * 删除结构化知识库schema
     * @param repo 知识库
     */
    private void deleteStructRepoSchema(DynamicObject repo) {
        // 删除结构化知识库
        DelKnoSchemaParam param = new DelKnoSchemaParam();
        long repoId = repo.getLong("id");
        String number = repo.getString("number");
        param.setRepoId(repoId);
        param.setRepoNumber(number);
        logger.info("开始删除结构化知识库，请求参数信息：{}", JSONObject.toJSONString(param));
        // No result is checked; the completion log is written whenever delSchema returns without
        // throwing.
        KnowledgeRepoServiceHelper.getRepoService().delSchema(param);
        logger.info("完成删除结构化知识库");
    }
}
