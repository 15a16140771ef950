/*
 * Fills the request body with a pretty-printed template of the operation's inputs after binding,
 * runs test() when the "test" operation finishes, and hands the last test's summary back on close.
 * The operation comes from the "operation" custom parameter and is parsed again on each use.
 * test() and beforeClosed share a single page-cache entry, so the opener receives only the outcome
 * of the most recent test that got as far as calling the API.
 */
package kd.ai.gai.plugin.agent.tool;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.service.agent.ToolApiService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The test dialog of one API of a RESTful or OpenAPI tool ({@code gai_tool_api_test}). It gets
 * the operation, the tool's configuration, its headers and its type; the request body starts as
 * a template of the operation's inputs; the "test" operation calls the API and shows the answer.
 * Closing returns {operationId, errCode} of the last test, errCode "0" when the API answered 2xx.
 */
public class GaiToolApiTestFormPlugin extends AbstractFormPlugin {

    private static final String CONTROL_REQUEST_BODY = "request_body";
    private static final String CONTROL_RESULT = "codeeditap";
    /**
     * Page-cache key that carries the last test's summary from test() to beforeClosed; each
     * completed call overwrites it.
     */
    private static final String API_TEST_CACHE = "_api_test_cache_pre";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationParam operation = operation();
        CodeEdit body = this.getControl(CONTROL_REQUEST_BODY);
        body.setText(JSON.toJSONString(ToolApiService.argumentTemplate(operation), SerializerFeature.PrettyFormat));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("test".equalsIgnoreCase(eventArgs.getOperateKey())) {
            test();
        }
    }

    private OperationParam operation() {
        Object operation = this.getView().getFormShowParameter().getCustomParam("operation");
        // The parameter is parsed from its string form, so it may arrive as JSON text or as any
        // object whose toString is JSON.
        return operation == null ? null : JSON.parseObject(String.valueOf(operation), OperationParam.class);
    }

    private void test() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationParam operation = operation();
        Object config = parameter.getCustomParam("config");
        Object headers = parameter.getCustomParam("headers");
        String toolType = (String) parameter.getCustomParam("toolType");
        CodeEdit result = this.getControl(CONTROL_RESULT);
        // Clears the previous answer first, so a failed call that returns no data leaves the pane
        // empty.
        result.setText("");
        JSONObject arguments;
        try {
            String text = ((CodeEdit) this.getControl(CONTROL_REQUEST_BODY)).getText();
            // A blank body is sent as an empty object. Text that is not valid JSON throws, and the
            // user is told about it.
            arguments = StringUtils.isBlank(text) ? new JSONObject() : JSON.parseObject(text);
        } catch (RuntimeException ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("请求参数不是有效的JSON。", "GaiToolApiTestFormPlugin_0", "ai-gai-plugin"));
            // Returns before the call, so the cache still holds the previous test's summary, or
            // nothing at all.
            return;
        }
        // Config is parsed as an object and headers as an array; a missing parameter, or blank
        // headers, is passed as null.
        BaseResult answer = ToolApiService.call(operation,
            config == null ? null : JSON.parseObject(String.valueOf(config)),
            headers == null || StringUtils.isBlank(String.valueOf(headers)) ? null : JSON.parseArray(String.valueOf(headers)),
            arguments, toolType);
        // The data is shown even when the status is a failure, so an error payload stays visible
        // next to the notification.
        if (answer.getData() != null) {
            result.setText(JSON.toJSONString(answer.getData(), SerializerFeature.PrettyFormat));
        }
        if (!answer.getStatus()) {
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("接口调用失败：%s", "GaiToolApiTestFormPlugin_1", "ai-gai-plugin"), answer.getMessage()));
        }
        JSONObject data = new JSONObject();
        data.put("operationId", operation == null ? null : operation.getOperationId());
        // A status of true gives "0" and anything else gives "1"; the operation id is null when no
        // operation was passed.
        data.put("errCode", answer.getStatus() ? "0" : "1");
        this.getPageCache().put(API_TEST_CACHE, data.toJSONString());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String cache = this.getPageCache().get(API_TEST_CACHE);
        // Closing before any test that reached the API returns null to the opener.
        this.getView().returnDataToParent(StringUtils.isNotEmpty(cache) ? JSONObject.parseObject(cache) : null);
    }
}
