/*
 * Screens tools before the enable operation's transaction and drops any tool that fails its check.
 * Each selected row's tool is reloaded from gai_tool. Preset agents, every type other than
 * third-party OpenAPI, and rows whose tool or config cannot be loaded all pass. A third-party
 * OpenAPI tool passes only when its config_tag lists APIs, at least one API is enabled, and every
 * enabled API has testStatus 1. Each failure is recorded as an error in the operation result so
 * that the user sees why the tool was skipped.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiToolEnableOperationPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The selection is rebuilt rather than edited in place: the list is cleared and only the
        // passing rows are added back.
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : e.getSelectedRows()) {
            if (canEnableTool(dataEntity))
                passDataEntitys.add(dataEntity);
        }
        e.getSelectedRows().clear();
        // When no row passes, the whole operation is cancelled instead of running on an empty
        // selection.
        if (passDataEntitys.isEmpty())
            e.cancel = true;
        else
            e.getSelectedRows().addAll(passDataEntitys);
    }

    private boolean canEnableTool(ExtendedDataEntity dataEntity) {
        Object toolId = dataEntity.getDataEntity().getPkValue();
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        if (tool != null) {
            String toolType = tool.getString("tool_type");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {//预置智能体，不需校验
                return Boolean.TRUE;
            }

            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {//三方API，校验接口测试状态
                String configTag = tool.getString("config_tag");
                JSONObject config = JSONObject.parseObject(configTag);
                if (config != null) {
                    JSONArray apiList = config.getJSONArray("apiList");

                    //不存在勾选项
                    Boolean flag = Boolean.TRUE;
                    if (apiList == null || apiList.isEmpty()) {
                        String message = ResManager.loadKDString("API勾选的可用接口测试未通过，不能启用该工具。", "GaiToolEnableOperationPlugin_3", "ai-gai-plugin", new Object[0]);
                        addErrMessage(dataEntity, message);
                        return Boolean.FALSE;
                    }

                    // Example: apiList [{operationId:A, enable:1, testStatus:1}, {operationId:B,
                    // enable:1, testStatus:0}] gives an enableCount of 2 and one error naming B,
                    // so the tool is rejected. If every entry has enable 0, the count stays 0 and
                    // the generic message is added.
                    int enableCount = 0;
                    //遍历每个接口的测试状态
                    for (int i = 0; i < apiList.size(); i++) {
                        JSONObject operation = apiList.getJSONObject(i);
                        String operationId = operation.getString("operationId");
                        // getIntValue yields 0 for a missing key, so an API without testStatus
                        // counts as untested and one without enable counts as disabled.
                        int status = operation.getIntValue("testStatus");
                        int enable = operation.getIntValue("enable");

                        if(enable == 1){
                            enableCount++;
                        }

                        // The loop continues after a failure so that every failing enabled API
                        // gets its own message, formatted with its operationId.
                        if (enable == 1 && status != 1) {
                            //当前接口生效, 但没有测试通过/或测试过了但失败了
                            String message = ResManager.loadKDString("API勾选的可用接口(%s)测试未通过，不能启用该工具。", "GaiToolEnableOperationPlugin_1", "ai-gai-plugin", new Object[0]);
                            addErrMessage(dataEntity, String.format(message, operationId));
                            flag = Boolean.FALSE;
                        }
                    }

                    if(enableCount == 0){
                        //当前没有接口生效
                        String message = ResManager.loadKDString("API勾选的可用接口测试未通过，不能启用该工具。", "GaiToolEnableOperationPlugin_3", "ai-gai-plugin", new Object[0]);
                        addErrMessage(dataEntity, message);
                        flag = Boolean.FALSE;
                    }

                    return flag;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Each error is attached to the entity's primary key and data index, with row 0 and Error
     * level, and operationResult collects the errors for display after the operation.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg){
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;

        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", "is test pass", errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }

}
