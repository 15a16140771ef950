/*
 * Tests one MCP tool operation from a dialog. afterBindData reads the "apiInfoJo" custom parameter
 * and prefills the request body editor with one default-valued key per input parameter. The "test"
 * operation sends the edited body, with the "configJo" tool configuration, to MCPService and shows
 * the pretty-printed reply. Each test that completes writes operationId and errCode to the page
 * cache, and beforeClosed returns that cached object, or null, to the parent.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiToolMCPTestFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(GaiToolMCPTestFormPlugin.class);

    private ToolPageCache cache;

    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";
    public static final String CONTROL_REQUEST_BODY = "request_body";

    /**
     * Page cache key under which callApi stores the outcome of the last completed test and
     * beforeClosed reads it.
     */
    public static final String API_TEST_CACHE = "_api_test_cache_pre";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject config = (JSONObject) formShowParameter.getCustomParam("configJo");
        // Dereferences configJo directly, so the dialog expects the caller to always pass it.
        logger.info("API Test Config:{}", config.toJSONString());

        JSONObject apiInfo = (JSONObject) formShowParameter.getCustomParam("apiInfoJo");
        JSONObject inputParams = apiInfo.getJSONObject("inputParams");
        JSONObject initParamsJo = new JSONObject();
        if(inputParams!=null){
            // Each input parameter gets a default chosen by its declared type: {} for object, []
            // for array, 0 for integer and number, false for boolean, "" for string, and null for
            // anything else. For example, city as string and days as integer give
            // {"city":"","days":0}. Keys set to null are left out by fastjson's default
            // serialization.
            for(String key:inputParams.keySet()){
                JSONObject itemJo=inputParams.getJSONObject(key);
                String itemType=itemJo.getString("type");
                Object defaultValue=null;
                if(StringUtils.equalsIgnoreCase("object", itemType)){
                    defaultValue=new JSONObject();
                }
                else if("array".equalsIgnoreCase(itemType)){
                    defaultValue=new JSONArray();
                }
                else if("integer".equalsIgnoreCase(itemType)){
                    defaultValue=0;
                }
                else if("number".equalsIgnoreCase(itemType)){
                    defaultValue=0;
                }
                else if("boolean".equalsIgnoreCase(itemType)){
                    defaultValue=false;
                }
                else if("string".equalsIgnoreCase(itemType)){
                    defaultValue="";
                }
                initParamsJo.put(key, defaultValue);
            }
        }
        CodeEdit body = (CodeEdit) this.getControl(CONTROL_REQUEST_BODY);
        // The body is written pretty-printed, so the user edits readable JSON before pressing
        // test.
        body.setText(JSONObject.toJSONString(initParamsJo, true));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();

        // 测试
        if ("test".equalsIgnoreCase(operateKey)) {
            callApi();
        }
    }

    private void callApi() {
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 工具id
            long toolId = null != formShowParameter.getCustomParam("toolId") ? (Long) formShowParameter.getCustomParam("toolId") : 0L;
            JSONObject configJo = (JSONObject) formShowParameter.getCustomParam("configJo");
            JSONObject apiInfoJo = (JSONObject) formShowParameter.getCustomParam("apiInfoJo");
            // 用于返回结果
            CodeEdit codeEdit = (CodeEdit) this.getControl("codeeditap");
            // The result editor is cleared first, so a failed call does not leave the previous
            // reply on screen.
            codeEdit.setText("");
            String url = configJo.getString("url");
            String operationId = apiInfoJo.getString("operationId");
            String toolConfig = configJo.toJSONString();

            CodeEdit bodyEdit = (CodeEdit) getControl(CONTROL_REQUEST_BODY);
            String requestBody = bodyEdit.getText();
            // The edited body text is parsed as a JSON object and sent as the tool's arguments.
            Map<String,Object> arguments = JSONObject.parseObject(requestBody);
            // The header map stays empty and is only logged; no headers are passed to the call.
            Map<String, String> headers = new HashMap<>(1);

            logger.info("url:{}, headers:{}", url, headers);

            // 调用工具
            JSONObject data = new JSONObject();
            // 工具名称放入参数中
            data.put("operationId", operationId);
            // errCode defaults to "1" (failure) and becomes "0" only when the reply has isError
            // set to false.
            String errCode = "1";
            // 构建调用参数
            MCPTool mcpTool = new MCPTool();
            JSONObject toolParams = new JSONObject();
            // toolParams pairs the operationId with the parsed arguments in the shape that
            // MCPService.callApi receives inside the MCPTool.
            toolParams.put("operationId", operationId);
            toolParams.put("parameters", arguments);
            mcpTool.setToolId(toolId);
            mcpTool.setToolParams(toolParams);
            BaseResult baseResult = MCPService.getService().callApi(toolConfig, mcpTool);
            // 结果
            if (baseResult.getData() instanceof JSONObject) {
                JSONObject baData =(JSONObject) baseResult.getData();
                if (baData.keySet().size() > 0) {
                    String text = JSONObject.toJSONString(baData, true);
                    codeEdit.setText(text);
                    errCode = baData.getBoolean("isError")?"1":"0";
                }
            } else {
                String baData = (String) baseResult.getData();
                if (StringUtils.isNotEmpty(baData)) {
                    // 调用接口的结果是否报错，根据isError判断 0：成功，1： 失败
                    String text = JSONObject.toJSONString(JSONObject.parseObject(baData), true);
                    codeEdit.setText(text);
                    errCode = JSONObject.parseObject(baData).getBoolean("isError")?"1":"0";
                }
            }
            data.put("errCode", errCode);
            // Only a call that reaches this line updates the cache; a failed call leaves any
            // earlier result in place.
            getPageCache().put(API_TEST_CACHE, data.toJSONString());
        } catch (Exception e) {
            logger.info("toolscall error:{}",e.getMessage(),e);
            String message = ResManager.loadKDString("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常：%s", "GaiMCPServerPlugin_2", "ai-gai-plugin", new Object[0]);
            String errorMessage = StringUtils.defaultString(e.getMessage());
            // Shows only the text after the last colon. For example, "java.net.ConnectException:
            // Connection refused" shows " Connection refused", and a null message becomes "".
            String[] split = errorMessage.split(":");
            String detailMessage = split.length > 0 ? split[split.length - 1] : errorMessage;
            this.getView().showErrorNotification(String.format(message,detailMessage));
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent receives the last cached test outcome, or null when no test reached the cache
        // write.
        String cache = getPageCache().get(API_TEST_CACHE);
        JSONObject data = StringUtils.isNotEmpty(cache) ? JSONObject.parseObject(cache) : null;
        this.getView().returnDataToParent(data);
    }
}
