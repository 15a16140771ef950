/*
 * Backs a tool detail form: it shows one stored tool record, lets the user edit its authorization,
 * header and config entries, saves them, and opens a modal test form. When new data is created,
 * afterCreateNewData loads the record named by the "id" custom parameter, fills the labels and
 * puts the tool type and id in the page cache, and showParams builds the type-specific panels from
 * the record's config_tag JSON. save reads the stored config again, collects auth values from the
 * form into a separate auth object, writes config_tag back and hands the auth object to ToolUtils.
 * A per-operation test-status map, kept as JSON in the page cache, is seeded on load, updated when
 * the test form closes, and read back by save.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.ToolAPIInfo;
import kd.ai.gai.core.domain.dto.agent.ToolParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Each handler works from the page cache entries written in afterCreateNewData, so save and
 * toolTest expect that method to have found the record; both parse the cached id with
 * Long.parseLong.
 */
public class GaiToolDetailFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiToolDetailFormPlugin.class);

    /**
     * Toolbar item keys matched in itemClick; BTN_TEST is also used as a control key to hide the
     * test button for MCP tool types.
     */
    public static final String BTN_SAVE = "barsave";
    public static final String BTN_TEST = "bartest";
    public static final String CONTROL_PICTURE = "picturefield";
    public static final String CONTROL_LABEL_NAME = "labeltoolname";
    public static final String CONTROL_LABEL_NUMBER = "labeltoolnumber";
    public static final String CONTROL_LABEL_CLOUD = "labelcloud";
    public static final String CONTROL_LABEL_APP = "labelapp";
    public static final String CONTROL_LABEL_DESC = "labeldesc";
    public static final String CONTROL_LABEL_ILLUSTRATE = "labelillustrate";

    /**
     * Keys of the input, output and config entry grids; the input and output keys also pick the
     * column prefix in buildAPIBodyDynamicObjectRow.
     */
    private static final String KEY_INPUT_ENTITY = "input_entryentity";
    private static final String KEY_OUTPUT_ENTITY = "output_entryentity";
    private static final String KEY_CONFIG_ENTITY = "config_entryentity";

    private static final String KEY_VAR_INPUT_PREFIX = "input";
    private static final String KEY_VAR_OUTPUT_PREFIX = "output";
    private static final String KEY_VAR_NAME = "paramname";
    private static final String KEY_VAR_TYPE = "paramtype";
    private static final String KEY_VAR_DESC = "paramdesc";

    private static final String KEY_CONFIG_VAR_NAME = "configparamname";
    private static final String KEY_CONFIG_VAR_VALUE = "configparamvalue";
    private static final String KEY_CONFIG_VAR_DESC = "configparamdesc";

    private static final String CONTROL_PANEL_OPENAPI_HEADER = "flexpanelheader";
    private static final String CONTROL_PANEL_OPENAPI_AUTHORIZE = "authorizeap";
    private static final String CONTROL_PANEL_COSMIC_ACTION_CONFIG = "flexpanelconfig";
    private static final String CONTROL_AUTH_TYPE_SELECTOR = "auth_selector";
    private static final String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    private static final String CONTROL_OPENAPI_AP = "openapi_ap";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";
    private static final String CONTROL_KEY_HEADER_SELECTOR = "key_selector";
    private static final String CONTROL_PARAM_NAME = "param_name";
    private static final String CONTROL_PARAM_VALUE = "param_value";
    private static final String CONTROL_CLIENT_ID = "client_id";
    private static final String CONTROL_CLIENT_SECRET = "client_secret";
    private static final String CONTROL_AUTHORIZATION_URL = "authorization_url";
    private static final String CONTROL_TOKEN_URL = "token_url";
    private static final String CONTROL_SCOPE = "scope";
    private static final String CONTROL_COSMIC_CLIENT_ID = "cosmic_client_id";
    private static final String CONTROL_COSMIC_CLIENT_SECRET = "cosmic_client_secret";
    private static final String CONTROL_COSMIC_USERNAME = "cosmic_username";
    private static final String CONTROL_COSMIC_ACCOUNTID = "cosmic_accountid";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_URL = "cosmic_token_url";


    private static final String CONTROL_HEADER_ENTIRY = "header_entryentity";

    /**
     * Page cache keys for the tool type and tool id, written at the end of afterCreateNewData only
     * when the record loads.
     */
    private static final String CACHE_TOOL_TYPE = "_cache_tool_type_";
    private static final String CACHE_TOOL_ID = "_cache_tool_id_";

    private static final String CONTROL_TOOL_ILLUSTRATE = "viewtool";

    /**
     * Page cache key of a JSON map from operationId to test status, where "1" means a passed test,
     * "0" a failed one, and null means not yet tested.
     */
    private static final String OPENAPI_TEST_CACHE_PRE = "_openapi_test_cache_pre_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick; the click listener covers the hyperlink that opens
        // the tool's link URL.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(CONTROL_TOOL_ILLUSTRATE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                save();
                // The success notice shows for 3000 ms and appears only after save returns, so an
                // exception thrown inside save suppresses it.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GaiToolDetailFormPlugin_13885617", "ai-gai-plugin", new Object[0]), 3000);
                break;
            case BTN_TEST:
                // toolTest calls save itself, so testing also persists the current form values,
                // without the success notice.
                toolTest();
                break;
            default:
                break;
        }
    }

    public void save() {
        // Both values come from the page cache set in afterCreateNewData; if the record was not
        // found there, the cached id is absent and Long.parseLong fails here.
        String toolType = (String) this.getPageCache().get(CACHE_TOOL_TYPE);
        String toolId = (String) this.getPageCache().get(CACHE_TOOL_ID);
        // The record is loaded fresh from storage on every save rather than reused from the form
        // model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(toolId), "gai_tool");
        // 从config_tag获取配置
        String configTag = dynamicObject.getString("config_tag");
        // The stored config is the starting point, so any key the form does not touch is written
        // back unchanged.
        JSONObject config = JSONObject.parseObject(configTag);
        // Auth values are gathered into this object rather than into config, and it is passed to
        // ToolUtils.updateToolAuthInfo after the record is saved.
        JSONObject authObj = new JSONObject();
        // Auth type is read from the stored config, not from the auth selector, which showParams
        // disables so the type cannot change here.
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            String authType = config.getString("authtype");
            config.put("authtype", authType);
            authObj.put("authtype", authType);
            // Only one of the three auth sub-objects is filled, matching the stored auth type; a
            // no-auth type adds none and leaves only authtype and the header list.
            if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                JSONObject authConfig = buildServiceAuthFields();
                authObj.put("serviceConfig", authConfig);
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                JSONObject authConfig = buildOAuthFields();
                authObj.put("oauthConfig", authConfig);
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                // Also switches panel visibility to the access-token panel before its field values
                // are read.
                selectCosmicAccessToken();
                JSONObject authConfig = buildCosmicAccessTokenAuthFields();
                authObj.put("cosmicAccessTokenConfig", authConfig);
            }

            // The header list comes from the header grid as it currently stands, so rows the user
            // deleted are dropped from the saved auth.
            JSONArray headers = buildOpenAPIHeaderParams();
            authObj.put("headerList", headers);
            // fastjson returns the array held inside config, so the testStatus values written by
            // updateApiTestStatus become part of the config serialized below.
            JSONArray apiList = config.getJSONArray("apiList");
            updateApiTestStatus(apiList);
            // The record is switched to enabled only when every cached status passes; a failed or
            // missing status leaves the existing enable value as it was.
            if (checkApiTestSuccess()) {
                dynamicObject.set("enable", String.valueOf(1));
            }
            // Body parameters are copied from the stored config into the auth object unchanged, so
            // they are never edited on this form.
            JSONArray bodyParmas = config.getJSONArray("bodyParamList");
            authObj.put("bodyParamList", bodyParmas);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
            // Action tools carry only the config parameter rows; no auth type or header list is
            // added to the auth object.
            JSONArray configParams = buildCustomActionConfigParams();
            authObj.put("configParams", configParams);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
        ) {
            // RESTful, MCP and internal MCP tools gather auth and headers as the OpenAPI branch
            // does, but without test status, enablement or body parameters.
            String authType = config.getString("authtype");
            config.put("authtype", authType);
            authObj.put("authtype", authType);
            if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                JSONObject authConfig = buildServiceAuthFields();
                authObj.put("serviceConfig", authConfig);
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                JSONObject authConfig = buildOAuthFields();
                authObj.put("oauthConfig", authConfig);
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                selectCosmicAccessToken();
                JSONObject authConfig = buildCosmicAccessTokenAuthFields();
                authObj.put("cosmicAccessTokenConfig", authConfig);
            }
            JSONArray headers = buildOpenAPIHeaderParams();
            authObj.put("headerList", headers);
        }

        // WriteMapNullValue keeps keys whose value is null, so an untested operation still stores
        // a testStatus key with null instead of losing it.
        String configJson = JSON.toJSONString(config,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
        // The serialized JSON passes through FastJsonUtil.removeWhitespaceAndNewlines before being
        // stored in config_tag.
        String press = FastJsonUtil.removeWhitespaceAndNewlines(configJson);
        dynamicObject.set("config_tag", press);
        // The record is saved before ToolUtils.updateToolAuthInfo runs with the collected auth
        // object.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // 更新工具鉴权信息
        ToolUtils.updateToolAuthInfo(dynamicObject, authObj);
    }

    /**
     * Returns true when the status cache is missing or empty, so a tool with no cached operations
     * counts as passed; for example {"a":"1","b":null} gives false and {"a":"1","b":"1"} gives
     * true.
     */
    private boolean checkApiTestSuccess() {
        String cacheStr = (String) this.getPageCache().get(OPENAPI_TEST_CACHE_PRE);
        Map<String, String> statusMap = StringUtils.isEmpty(cacheStr) ?
                null : JSONObject.parseObject(cacheStr, Map.class);
        // 遍历查看所有调试是否成功
        Boolean success = Boolean.TRUE;
        if (statusMap != null && !statusMap.isEmpty()) {
            for (Map.Entry<String, String> entry : statusMap.entrySet()) {
                // A null status means an operation that has not been tested yet and fails the
                // check just as "0" does.
                if (entry.getValue() == null || StringUtils.equalsIgnoreCase(entry.getValue(), String.valueOf(0))) {
                    success = Boolean.FALSE;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Copies each cached status onto the matching apiList entry as testStatus; with no cache the
     * entries keep their stored testStatus.
     */
    private void updateApiTestStatus(JSONArray apiList) {
        String cacheStr = (String) this.getPageCache().get(OPENAPI_TEST_CACHE_PRE);
        Map<String, String> statusMap = StringUtils.isEmpty(cacheStr) ?
                null : JSONObject.parseObject(cacheStr, Map.class);
        if (apiList == null || apiList.isEmpty()) {
            return;
        }
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            String operationId = api.getString("operationId");
            // An operation missing from a non-empty cache gets testStatus null, because Map.get
            // returns null for it.
            if (statusMap != null && !statusMap.isEmpty()) {
                String status = statusMap.get(operationId);
                api.put("testStatus", status);
            }
        }
    }

    /**
     * Saves the form, reloads the stored config, adds the tool id and routes to a test form by
     * tool type; other types open nothing.
     */
    public void toolTest() {
        String toolType = (String) this.getPageCache().get(CACHE_TOOL_TYPE);
        String toolId = (String) this.getPageCache().get(CACHE_TOOL_ID);
        // Saving first makes the config_tag reloaded below reflect the values currently on the
        // form.
        save();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(toolId), "gai_tool");
        String configTag = dynamicObject.getString("config_tag");
        JSONObject configJsonObj = JSONObject.parseObject(configTag);
        // toolId is added only to this copy sent to the test form, not to the stored config_tag.
        configJsonObj.put("toolId", toolId);
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            // Any change ToolUtils makes to configJsonObj with the tool id is included, because
            // the object is serialized only afterwards.
            ToolUtils.handlerOpenAPIAuthInfo(Long.parseLong(toolId), configJsonObj);
            configTag = configJsonObj.toString();
            openApiToolTest(configTag);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
            ToolUtils.handlerCosmicToolAuthInfo(Long.parseLong(toolId), configJsonObj);
            configTag = configJsonObj.toString();
            cosmicActionToolTest(configTag);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
            ToolUtils.handlerOpenAPIAuthInfo(Long.parseLong(toolId), configJsonObj);
            configTag = configJsonObj.toString();
            restfulApiToolTest(configTag);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
        }
    }

    /**
     * Action tools open the action test form as a modal with the whole config; the close callback
     * id it sets is not one that closedCallBack handles.
     */
    private void cosmicActionToolTest(String configTag) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_action_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("config", configTag);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestCosmicActionCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Builds the OpenAPI test form input from the stored swagger schema: the operation's
     * parameters, the schema components and the headers.
     */
    private void openApiToolTest(String configTag) {
        JSONObject swagger = JSONObject.parseObject(configTag);
        JSONArray apiList = swagger.getJSONArray("apiList");
        // With no operations there is nothing to test, so no form opens and the test status cache
        // is not changed.
        if (apiList == null || apiList.isEmpty()) {
            return;
        }
        // 默认取第一个进行调试
        JSONObject api = apiList.getJSONObject(0);
        // The schema is parsed again on each test, and the operation is looked up in the parsed
        // map by the operationId of the first apiList entry.
        String swaggerConfig = swagger.getString("swaggerSchema");
        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swaggerConfig);
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(openAPI);
        String operationId = api.getString("operationId");
        OperationParam operation = operationParamMap.get(operationId);
        String operationJson = JSONObject.toJSONString(operation);
        Components components = openAPI.getComponents();
        String componentsJson = JSONObject.toJSONString(components);
        JSONArray headers = swagger.getJSONArray("headerList");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operation", operationJson);
        parameter.setCustomParam("config", configTag);
        parameter.setCustomParam("components", componentsJson);
        // headers must be present in the config; the header list is written on every save of this
        // tool type, which toolTest runs first.
        String headerJson = headers.toJSONString();
        parameter.setCustomParam("headers", headerJson);
        // toolType tells the shared test form which input it receives; RESTful tests send the
        // RESTful type and an empty components value instead.
        parameter.setCustomParam("toolType", ToolConstant.ToolType.THIRD_OPENAPI.getType());
        // When this form closes, closedCallBack records its pass or fail result in the status
        // cache.
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * RESTful tools have no swagger schema here, so the operation is rebuilt from the config
     * itself for the first apiList entry.
     */
    private void restfulApiToolTest(String configTag) {
        JSONObject swagger = JSONObject.parseObject(configTag);
        JSONArray apiList = swagger.getJSONArray("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return;
        }
        // 默认取第一个进行调试
        JSONObject api = apiList.getJSONObject(0);
        String operationId = api.getString("operationId");
        // Lookup is by operationId of apiList entry zero, in the same way as the OpenAPI test.
        OperationParam operation = OpenAPIUtils.parserSingleRestfulOperationParam(swagger, operationId);
        String operationJson = JSONObject.toJSONString(operation);
        JSONArray headers = swagger.getJSONArray("headerList");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operation", operationJson);
        parameter.setCustomParam("config", configTag);
        // 如果是openAPI需要传operation Json 和 components Json
        parameter.setCustomParam("components", "");
        // The same test form and callback id as the OpenAPI test, so results from both update the
        // same status cache.
        String headerJson = headers.toJSONString();
        parameter.setCustomParam("headers", headerJson);
        parameter.setCustomParam("toolType", ToolConstant.ToolType.RESTFUL_API.getType());
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Handles only the API test callback; any other action id, including the action test callback,
     * falls through without changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // The test form's returned data is expected as a fastjson JSONObject with errCode and
        // operationId; closing it without data leaves the cache as it is.
        if (action.equals("afterTestApiCallback")) {
            JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
            if (data == null) {
                return;
            }
            String errorCode = data.getString("errCode");
            String operationId = data.getString("operationId");
            String cacheStr = (String) this.getPageCache().get(OPENAPI_TEST_CACHE_PRE);
            Map<String, String> statusMap = StringUtils.isEmpty(cacheStr) ?
                    null : JSONObject.parseObject(cacheStr, Map.class);
            // The first test result on a form whose cache was never seeded starts a new map here.
            if (statusMap == null) {
                statusMap = new HashMap<>(0);
            }

            // Only errCode "0" counts as a pass; any other value, including a missing code, stores
            // "0". For example errCode "0" for operation "a" stores {"a":"1"}.
            if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                statusMap.put(operationId, String.valueOf(1));
            } else {
                statusMap.put(operationId, String.valueOf(0));
            }
            // The updated map is written back at once, so a later save reads the newest results
            // through updateApiTestStatus and checkApiTestSuccess.
            this.getPageCache().put(OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
        }
    }

    /**
     * Returns the client context path with one trailing slash removed, so a picture path beginning
     * with "/" joins it without a doubled slash; for example "ctx/" becomes "ctx".
     */
    private String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Fills the header labels and picture from the record named by the "id" custom parameter, then
     * builds the tool-type panels and caches the type and id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // If no record is found, the form stays blank and no cache entries are written, which save
        // and toolTest depend on.
        Object pkId = formShowParameter.getCustomParam("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_tool");
        if (dynamicObject != null) {
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            String desc = dynamicObject.getString("description");
            String illustrate = dynamicObject.getString("illustrate");
            String picture = dynamicObject.getString("picture");
            DynamicObject cloudObj = dynamicObject.getDynamicObject("cloud");
            DynamicObject appObj = dynamicObject.getDynamicObject("app");
            String source = dynamicObject.getString("source");
            // 官方来源的工具图标为相对路径时补充主机前缀
            if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                // A picture from the official source is shown only when it starts with the checked
                // relative prefix, prefixed with the host; any other official picture value is not
                // set at all.
                if (!StringUtils.isEmpty(picture) && picture.startsWith("/kingdee")) {
                    String toolPicture = getHost() + picture;
                    this.getModel().setValue(CONTROL_PICTURE, toolPicture);
                }
            } else {
                // Pictures from any other source, or with no source, are shown exactly as stored.
                this.getModel().setValue(CONTROL_PICTURE, picture);
            }
            Label nameEl = this.getControl(CONTROL_LABEL_NAME);
            nameEl.setText(name);
            // The "official" field is set to the localized official label for every tool, whatever
            // its source.
            this.getModel().setValue("official", ResManager.loadKDString("金蝶官方", "GaiToolDetailFormPlugin_0", "ai-gai-plugin", new Object[0]));
            Label numberEl = this.getControl(CONTROL_LABEL_NUMBER);
            numberEl.setText(number);
            Label cloudEl = this.getControl(CONTROL_LABEL_CLOUD);
            if (cloudObj != null) {
                cloudEl.setText(cloudObj.getString("name"));
            }
            Label appEl = this.getControl(CONTROL_LABEL_APP);
            if (appObj != null) {
                appEl.setText(appObj.getString("name"));
            }
            Label descEl = this.getControl(CONTROL_LABEL_DESC);
            descEl.setText(desc);
            Label illustrateEl = this.getControl(CONTROL_LABEL_ILLUSTRATE);
            illustrateEl.setText(illustrate);
            // 获取config_tag工具配置
            String configTag = dynamicObject.getString("config_tag");
            String toolType = dynamicObject.getString("tool_type");
            // showParams runs before the cache writes below; the type and id it needs are passed
            // in directly.
            showParams(configTag, toolType, dynamicObject.getPkValue());
            getPageCache().put(CACHE_TOOL_TYPE, toolType);
            getPageCache().put(CACHE_TOOL_ID, String.valueOf(pkId));
        }
    }

    /**
     * Shows the panels for one tool type and fills the auth fields, headers, test-status cache,
     * parameter trees and link from the stored config JSON; each branch parses its own data and
     * types not matched show nothing.
     */
    private void showParams(String config, String toolType, Object toolId) {
        JSONObject swaggerConfig = JSONObject.parseObject(config);
        // The OpenAPI branch reads swaggerConfig without a null check, so this type expects a
        // config_tag that parses to an object.
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            getView().setVisible(false, CONTROL_PANEL_COSMIC_ACTION_CONFIG);
            getView().setVisible(true, CONTROL_PANEL_OPENAPI_AUTHORIZE);
            String authType = swaggerConfig.getString("authtype");
            // ToolUtils is given the tool id and the parsed config before any auth fields are read
            // from swaggerConfig below.
            ToolUtils.handlerOpenAPIAuthInfo(toolId, swaggerConfig);
            if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                selectNOauth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                selectServiceAuth();
                showServiceAuthFields(swaggerConfig.getJSONObject("serviceConfig"));
                // For service auth the location selector is read-only; the name and value fields
                // stay editable.
                getView().setEnable(false, CONTROL_KEY_HEADER_SELECTOR);
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                selectOAuth();
                showOAuthFields(swaggerConfig.getJSONObject("oauthConfig"));
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                selectCosmicAccessToken();
                showCosmicAccessTokenAuthFields(swaggerConfig.getJSONObject("cosmicAccessTokenConfig"));
            }
            // The selector shows the stored auth type and is disabled, since save keeps using the
            // stored type regardless of the selector.
            getModel().setValue(CONTROL_AUTH_TYPE_SELECTOR, authType);
            getView().setEnable(false, CONTROL_AUTH_TYPE_SELECTOR);
            JSONArray headers = swaggerConfig.getJSONArray("headerList");
            showHeaders(headers);
            JSONArray apiList = swaggerConfig.getJSONArray("apiList");
            // Seeds the test-status cache from the stored testStatus values; only this branch does
            // so, so other types start with an empty cache.
            putAPITestCache(apiList);
            if (apiList != null && !apiList.isEmpty()) {
                JSONObject api = apiList.getJSONObject(0);
                JSONArray inputParams = api.getJSONArray("inputParams");
                ToolAPIInfo info = new ToolAPIInfo();
                // Only the first operation's parameters are shown, converted flat with no
                // sub-parameters, so the tree shows a single level.
                info.setInputParams(transformOpenAPIToolParam(inputParams));
                JSONArray outputParams = api.getJSONArray("outputParams");
                info.setOutputParams(transformOpenAPIToolParam(outputParams));
                showInputOutputTreeParams(toolType, info);
            }
            showHyperLink(swaggerConfig);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
            // Action tools hide the header and authorize panels and show the config parameter grid
            // instead.
            getView().setVisible(false, CONTROL_PANEL_OPENAPI_HEADER, CONTROL_PANEL_OPENAPI_AUTHORIZE);
            if (swaggerConfig != null) {
                // A second parse gives ToolUtils its own object; the config parameters and link
                // are then read from that object, so any values ToolUtils adds are seen.
                JSONObject ca = JSONObject.parseObject(config);
                ToolUtils.handlerCosmicToolAuthInfo(toolId, ca);
                // Parameters come from the raw config string through ToolUtils, which may include
                // nested sub-parameters shown as a tree.
                List<ToolAPIInfo> apiInfos = ToolUtils.parserToolAPIList(config, toolType);
                if (!apiInfos.isEmpty()) {
                    ToolAPIInfo info = apiInfos.get(0);
                    showInputOutputTreeParams(toolType, info);
                }
                JSONArray configParams = ca.getJSONArray("configParams");
                showCustomActionConfigParams(configParams);
                showHyperLink(ca);
            }
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
            || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
        ) {
            // MCP tools share the RESTful auth and header handling but also hide headers, output
            // panels and the test button.
            getView().setVisible(false, CONTROL_PANEL_COSMIC_ACTION_CONFIG);
            getView().setVisible(true, CONTROL_PANEL_OPENAPI_AUTHORIZE);
            // The MCP test button is hidden here, and toolTest has no handling for MCP tools
            // either.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                getView().setVisible(false, CONTROL_PANEL_OPENAPI_HEADER, "flexpaneloutput", "flexpaneloutputtitle");
                getView().setVisible(false, BTN_TEST);
            }
            if (swaggerConfig != null) {
                String authType = swaggerConfig.getString("authtype");
                ToolUtils.handlerOpenAPIAuthInfo(toolId, swaggerConfig);
                if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                    selectNOauth();
                } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                    selectServiceAuth();
                    showServiceAuthFields(swaggerConfig.getJSONObject("serviceConfig"));
                    getView().setEnable(false, CONTROL_KEY_HEADER_SELECTOR);
                } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                    selectOAuth();
                    showOAuthFields(swaggerConfig.getJSONObject("oauthConfig"));
                } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                    selectCosmicAccessToken();
                    showCosmicAccessTokenAuthFields(swaggerConfig.getJSONObject("cosmicAccessTokenConfig"));
                }
                getModel().setValue(CONTROL_AUTH_TYPE_SELECTOR, authType);
                getView().setEnable(false, CONTROL_AUTH_TYPE_SELECTOR);
                JSONArray headers = swaggerConfig.getJSONArray("headerList");
                showHeaders(headers);
                JSONArray apiList = swaggerConfig.getJSONArray("apiList");
                if (apiList != null && !apiList.isEmpty()) {
                    // The apiList check only guards the call; parameters are parsed from the full
                    // config string, and only the first returned entry is shown.
                    List<ToolAPIInfo> apiInfos = ToolUtils.parserToolAPIList(config, toolType);
                    if (!apiInfos.isEmpty()) {
                        ToolAPIInfo info = apiInfos.get(0);
                        showInputOutputTreeParams(toolType, info);
                    }
                }
                showHyperLink(swaggerConfig);
            }
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
            // Internal MCP tools show only the parameter trees and the link; auth, headers, config
            // and testing are all hidden.
            getView().setVisible(false, CONTROL_PANEL_OPENAPI_HEADER, CONTROL_PANEL_OPENAPI_AUTHORIZE);
            getView().setVisible(false, CONTROL_PANEL_COSMIC_ACTION_CONFIG);
            getView().setVisible(false, BTN_TEST);

            // Like the OpenAPI branch, this reads swaggerConfig without a null check.
            JSONArray apiList = swaggerConfig.getJSONArray("apiList");
            if (apiList != null && !apiList.isEmpty()) {
                List<ToolAPIInfo> apiInfos = ToolUtils.parserToolAPIList(config, toolType);
                if (!apiInfos.isEmpty()) {
                    ToolAPIInfo info = apiInfos.get(0);
                    showInputOutputTreeParams(toolType, info);
                }
            }
            showHyperLink(swaggerConfig);
        }
    }

    /**
     * Hides the link control when the config has no linkUrl; otherwise points the hyperlink at it.
     */
    private void showHyperLink(JSONObject config) {
        String linkUrl = config.getString("linkUrl");
        if (StringUtils.isEmpty(linkUrl)) {
            this.getView().setVisible(Boolean.FALSE, CONTROL_TOOL_ILLUSTRATE);
        } else {
            Hyperlink hyperlink = this.getControl(CONTROL_TOOL_ILLUSTRATE);
            hyperlink.setUrl(linkUrl);
        }
    }

    /**
     * Replaces the whole status cache with one entry per operation; duplicate operationIds keep
     * the later entry, and an empty or missing list leaves the cache untouched.
     */
    private void putAPITestCache(JSONArray operations) {
        if (operations == null || operations.isEmpty()) {
            return;
        }
        Map<String, String> statusMap = new HashMap<>(0);
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationId = operation.getString("operationId");
            // A missing testStatus becomes a null value, which checkApiTestSuccess treats as a
            // failure.
            String status = operation.getString("testStatus");
            statusMap.put(operationId, status);
        }
        this.getPageCache().put(OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
    }

    /**
     * Rebuilds the header grid from the given key and value list.
     */
    private void showHeaders(JSONArray headers) {
        // Existing rows are cleared first, so reloading does not duplicate headers; an empty list
        // leaves the grid empty.
        this.getModel().deleteEntryData(CONTROL_HEADER_ENTIRY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(CONTROL_HEADER_ENTIRY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(CONTROL_HEADER_ENTIRY).getDynamicObjectType();
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (int i = 0; i < headers.size(); i++) {
            JSONObject parameter = headers.getJSONObject(i);
            String name = parameter.getString("key");
            String value = parameter.getString("value");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("headerkey", name);
            dynamicObject.set("headervalue", value);
            billEntityCollection.add(dynamicObject);
        }
        // New rows must be pushed into the entry cache and the grid view refreshed, or they are
        // not shown.
        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(CONTROL_HEADER_ENTIRY);
    }

    /**
     * Copies the stored service auth values into the form; the keys match those written by
     * buildServiceAuthFields, and serviceConfig is expected to be present.
     */
    private void showServiceAuthFields(JSONObject serviceConfig) {
        this.getModel().setValue(CONTROL_KEY_HEADER_SELECTOR, serviceConfig.get("location"));
        this.getModel().setValue(CONTROL_PARAM_NAME, serviceConfig.get("paramName"));
        this.getModel().setValue(CONTROL_PARAM_VALUE, serviceConfig.get("paramValue"));
    }

    /**
     * Turns the header grid back into key and value objects for saving; rows with an empty key are
     * dropped.
     */
    private JSONArray buildOpenAPIHeaderParams() {
        EntryGrid entryGrid = this.getControl(CONTROL_HEADER_ENTIRY);
        DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
        JSONArray headers = new JSONArray();
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return headers;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String key = dynamicObject.getString("headerkey");
            if (!StringUtils.isEmpty(key)) {
                String value = dynamicObject.getString("headervalue");
                JSONObject item = new JSONObject();
                // Only the key is trimmed; a key " X-A " is saved as "X-A", while its value keeps
                // any spaces.
                item.put("key", key.trim());
                item.put("value", value);
                headers.add(item);
            }
        }
        return headers;
    }

    /**
     * Turns every config grid row into a configName, configValue and configDesc object, keeping
     * rows even when their fields are empty.
     */
    private JSONArray buildCustomActionConfigParams() {
        EntryGrid entryGrid = this.getControl(KEY_CONFIG_ENTITY);
        JSONArray params = new JSONArray();
        DynamicObject[] entites = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dynamicObject : entites) {
            String varName = dynamicObject.getString(KEY_CONFIG_VAR_NAME);
            String configValue = dynamicObject.getString(KEY_CONFIG_VAR_VALUE);
            String configDesc = dynamicObject.getString(KEY_CONFIG_VAR_DESC);
            JSONObject param = new JSONObject();
            param.put("configName", varName);
            param.put("configValue", configValue);
            param.put("configDesc", configDesc);
            params.add(param);
        }
        return params;
    }

    /**
     * Reads the three service auth fields from the model, using the same keys
     * showServiceAuthFields reads back.
     */
    private JSONObject buildServiceAuthFields() {
        JSONObject serviceConfig = new JSONObject();
        serviceConfig.put("location", this.getModel().getValue(CONTROL_KEY_HEADER_SELECTOR));
        serviceConfig.put("paramName", this.getModel().getValue(CONTROL_PARAM_NAME));
        serviceConfig.put("paramValue", this.getModel().getValue(CONTROL_PARAM_VALUE));
        return serviceConfig;
    }


    /**
     * Fills the OAuth fields from the stored oauthConfig, whose keys are the ones buildOAuthFields
     * writes.
     */
    private void showOAuthFields(JSONObject oauthConfig) {
        this.getModel().setValue(CONTROL_CLIENT_ID, oauthConfig.get("client_id"));
        this.getModel().setValue(CONTROL_CLIENT_SECRET, oauthConfig.get("client_secret"));
        this.getModel().setValue(CONTROL_SCOPE, oauthConfig.get("scope"));
        this.getModel().setValue(CONTROL_AUTHORIZATION_URL, oauthConfig.get("authorization_url"));
        this.getModel().setValue(CONTROL_TOKEN_URL, oauthConfig.get("token_url"));
    }

    /**
     * Collects the OAuth fields for saving; values are taken from the model as stored, without
     * trimming or checks.
     */
    private JSONObject buildOAuthFields() {
        JSONObject oauthConfig = new JSONObject();
        oauthConfig.put("client_id", this.getModel().getValue(CONTROL_CLIENT_ID));
        oauthConfig.put("client_secret", this.getModel().getValue(CONTROL_CLIENT_SECRET));
        oauthConfig.put("scope", this.getModel().getValue(CONTROL_SCOPE));
        oauthConfig.put("authorization_url", this.getModel().getValue(CONTROL_AUTHORIZATION_URL));
        oauthConfig.put("token_url", this.getModel().getValue(CONTROL_TOKEN_URL));
        return oauthConfig;
    }

    /**
     * Fills the access-token fields; the client_id and token_url keys match the OAuth ones but sit
     * in a separate cosmicAccessTokenConfig object.
     */
    private void showCosmicAccessTokenAuthFields(JSONObject cosmicConfig) {
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_ID, cosmicConfig.get("client_id"));
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_SECRET, cosmicConfig.get("client_secret"));
        this.getModel().setValue(CONTROL_COSMIC_USERNAME, cosmicConfig.get("username"));
        this.getModel().setValue(CONTROL_COSMIC_ACCOUNTID, cosmicConfig.get("accountId"));
        this.getModel().setValue(CONTROL_COSMIC_ACCESS_TOKEN_URL, cosmicConfig.get("token_url"));
    }

    /**
     * Collects the access-token fields under the keys showCosmicAccessTokenAuthFields reads.
     */
    private JSONObject buildCosmicAccessTokenAuthFields() {
        JSONObject cosmicConfig = new JSONObject();
        cosmicConfig.put("client_id", this.getModel().getValue(CONTROL_COSMIC_CLIENT_ID));
        cosmicConfig.put("client_secret", this.getModel().getValue(CONTROL_COSMIC_CLIENT_SECRET));
        cosmicConfig.put("username", this.getModel().getValue(CONTROL_COSMIC_USERNAME));
        cosmicConfig.put("accountId", this.getModel().getValue(CONTROL_COSMIC_ACCOUNTID));
        cosmicConfig.put("token_url", this.getModel().getValue(CONTROL_COSMIC_ACCESS_TOKEN_URL));
        return cosmicConfig;
    }

    /**
     * The no-auth choice hides all three auth detail panels.
     */
    private void selectNOauth() {
        getView().setVisible(false, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    /**
     * Each select method shows at most one of the three auth panels and hides the other two, so
     * they stay mutually exclusive.
     */
    private void selectOAuth() {
        getView().setVisible(true, CONTROL_OPENAPI_AP);
        getView().setVisible(false, CONTROL_SERVICE_AUTH_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    private void selectServiceAuth() {
        getView().setVisible(false, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        getView().setVisible(true, CONTROL_SERVICE_AUTH_AP);
    }

    private void selectCosmicAccessToken() {
        getView().setVisible(true, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        getView().setVisible(false, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP);
    }


    /**
     * Rebuilds the config grid from stored parameters, clearing it first in the same way as
     * showHeaders.
     */
    private void showCustomActionConfigParams(JSONArray params) {
        this.getModel().deleteEntryData(KEY_CONFIG_ENTITY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(KEY_CONFIG_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(KEY_CONFIG_ENTITY).getDynamicObjectType();
        // An empty or missing list leaves the grid cleared with no rows.
        if (params == null || params.isEmpty()) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            String varName = param.getString("configName");
            String varType = param.getString("configValue");
            String varDesc = param.getString("configDesc");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set(KEY_CONFIG_VAR_NAME, varName);
            dynamicObject.set(KEY_CONFIG_VAR_VALUE, varType);
            dynamicObject.set(KEY_CONFIG_VAR_DESC, varDesc);
            billEntityCollection.add(dynamicObject);
        }
        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(KEY_CONFIG_ENTITY);
    }

    /**
     * 展示工具入参、出参结构树
     *
     * @param type
     * @param apiInfo
     */
    private void showInputOutputTreeParams(String type, ToolAPIInfo apiInfo) {
        // Rows are appended to whatever the input and output entries already hold; the grids are
        // not cleared here.
        List<ToolParam> inputParams = apiInfo.getInputParams();
        List<ToolParam> outputParams = apiInfo.getOutputParams();
        if (CollectionUtils.isNotEmpty(inputParams)) {
            DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(KEY_INPUT_ENTITY).getDynamicObjectType();
            inputParams.stream().forEach(param -> {
                DynamicObject row = buildAPIBodyDynamicObjectRow(KEY_INPUT_ENTITY, param, dynamicObjectType);
                buildAPIEntryEntity(row, KEY_INPUT_ENTITY, param, dynamicObjectType);
            });
        }
        if (CollectionUtils.isNotEmpty(outputParams)) {
            DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(KEY_OUTPUT_ENTITY).getDynamicObjectType();
            outputParams.stream().forEach(param -> {
                DynamicObject row = buildAPIBodyDynamicObjectRow(KEY_OUTPUT_ENTITY, param, dynamicObjectType);
                buildAPIEntryEntity(row, KEY_OUTPUT_ENTITY, param, dynamicObjectType);
            });
        }
    }

    /**
     * Builds one unattached row for a parameter; the column names are picked by entry key, and any
     * key other than the input entry gets the output columns.
     */
    private DynamicObject buildAPIBodyDynamicObjectRow(String entryKey, ToolParam param, DynamicObjectType dynamicObjectType) {
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        String paramName = KEY_INPUT_ENTITY.equals(entryKey) ? "inputparamname" : "outputparamname";
        String paramType = KEY_INPUT_ENTITY.equals(entryKey) ? "inputparamtype" : "outputparamtype";
        String desc = KEY_INPUT_ENTITY.equals(entryKey) ? "inputparamdesc" : "outputparamdesc";
        dynamicObject.set(paramName, param.getName());
        dynamicObject.set(paramType, param.getType());
        dynamicObject.set(desc, param.getDescription());
        return dynamicObject;
    }

    /**
     * 递归解析层级结构
     *
     * @param parentRow
     * @param entryKey
     * @param param
     * @param dynamicObjectType
     */
    private void buildAPIEntryEntity(DynamicObject parentRow, String entryKey, ToolParam param, DynamicObjectType dynamicObjectType) {
        // Adds rows depth first with each parent before its children; for a parameter a with
        // sub-parameters b (a leaf) and c (whose child is d), rows are added in the order a, b, c,
        // d.
        if (CollectionUtils.isNotEmpty(param.getSubParams())) {
            // The parent row is added to the entry before its sub-parameters are handled, so its
            // row comes first.
            this.getModel().createNewEntryRow(entryKey, parentRow);
            param.getSubParams().stream().forEach(subParam -> {
                DynamicObject subRow = buildAPIBodyDynamicObjectRow(entryKey, subParam, dynamicObjectType);
                // Each child's Pid takes the parent row's Id value, which links the rows in the
                // tree entry.
                subRow.set("Pid", parentRow.get("Id"));
                // A child with its own sub-parameters recurses, and that call adds the child row
                // itself; a leaf child is added directly.
                if (CollectionUtils.isNotEmpty(subParam.getSubParams())) {
                    buildAPIEntryEntity(subRow, entryKey, subParam, dynamicObjectType);
                } else {
                    this.getModel().createNewEntryRow(entryKey, subRow);
                }
            });
        } else {
            this.getModel().createNewEntryRow(entryKey, parentRow);
        }
    }

    /**
     * Converts stored OpenAPI parameter objects into ToolParam values from paramName, paramType
     * and paramDesc; no sub-parameters are set, so the result is flat.
     */
    private static List<ToolParam> transformOpenAPIToolParam(JSONArray params) {
        List<ToolParam> toolParams = new ArrayList<>(0);
        // A null or empty array gives an empty list, so showInputOutputTreeParams adds no rows for
        // that side.
        if (params == null || params.isEmpty()) {
            return toolParams;
        }
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            String varName = param.getString("paramName");
            String varType = param.getString("paramType");
            String varDesc = param.getString("paramDesc");
            ToolParam toolParam = new ToolParam(varName, varType, varDesc);
            toolParams.add(toolParam);
        }
        return toolParams;
    }

}
