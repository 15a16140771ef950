/*
 * Drives the gai_tool bill form, where a user sets up an agent tool in one of two ways: as a
 * third-party OpenAPI, or as a custom action. A third-party OpenAPI tool has a JSON swagger
 * document, an auth mode, custom headers and body parameters, and a grid of operations to enable
 * and test. A custom action tool has an app, a class name, an action, and input, output and config
 * parameter grids. Lifecycle hooks choose the panels for copy, new, view and edit, and changes to
 * the tool-type and auth-type fields switch panels. Parsed operations, components, servers, test
 * results, row indexes, the last clicked row and the tool id live in a page cache keyed by the
 * string constants, which initialize creates before any handler uses it. Save is validated in
 * beforeItemClick, which writes the whole configuration as compact JSON into config_tag;
 * afterDoOperation then redraws the grids from what that build step cached.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Server;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *    General interface toolbill plug-in
 */
public class GaiToolBillPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Page-scoped store for every cache key below; values put in one event are read back in later
     * events of the same page, such as the parsed operations or the last clicked row. It is null
     * until initialize runs.
     */
    private ToolPageCache cache;

    private static final Log logger = LogFactory.getLog(GaiToolBillPlugin.class);

    /**
     * Model field and combo holding the tool type code; every branch compares it
     * case-insensitively with ToolConstant.ToolType values to choose panels and the shape of the
     * saved JSON.
     */
    private static final String CONTROL_AGENT_TYPE = "tool_type";
    private static final String CONTROL_NUMBER= "number";
    private static final String CONTROL_NAME = "name";
    private static final String CONTROL_ENABLE = "enable";
    private static final String CONTROL_DESCRIPTION = "description";
    // third-party dock tool configuration
    private static final String CONTROL_THD_OPENAPI_CONFIG = "thd_openapi_config";
    // Custom Operation Configuration
    private static final String CUSTOM_ACTION_CONFIG = "custom_action_config";

    // Third party docking tool authentication mode selection
    private static final String CONTROL_AUTH_TYPE_SELECTOR = "auth_selector";

    // Key selector
    private static final String CONTROL_KEY_HEADER_SELECTOR = "key_selector";

    /**
     * Panel holding the auth mode selector; shown only for third-party OpenAPI tools.
     */
    private static final String CONTROL_THD_AUTH = "thd_auth";
    private static final String CONTROL_PARAM_NAME = "param_name";
    private static final String CONTROL_PARAM_VALUE = "param_value";
    /**
     * Three auth detail panels; the select* auth methods show at most one of them, and no-auth
     * shows none.
     */
    private static final String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    private static final String CONTROL_OPENAPI_AP = "openapi_ap";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";
    /**
     * Code editor whose text is the swagger JSON; parsing, formatting and the saved swaggerSchema
     * all read from this control, not from a model field.
     */
    private static final String CONTROL_SWAGGER_EDIT = "swagger_edit";
    private static final String CONTROL_BTN_PARSER_SWAGGER = "btn_swagger_parser";
    /**
     * Entry grid with one row per parsed operation; its row selection, not a field value, decides
     * which operations are enabled on save.
     */
    private static final String API_ENTITY = "apientity";
    /**
     * Model field storing the whole tool configuration as compact JSON; the OpenAPI and custom
     * action paths each write their own shape into it, and edit reads it back.
     */
    private static final String CONTROL_SWAGGER_CONFIG_TAG = "config_tag";

    /**
     * Cloud, app and picture fields, shown or locked per tool type and filled from the
     * toolbasicinfo show parameter in init.
     */
    private static final String CONTROL_TEXT_FIELD_CLOUD = "cloud";
    private static final String CONTROL_TEXT_FIELD_APP = "app";
    private static final String CONTROL_PICTURE_FIELD_APP = "picture";

    // Delete custom header key value pair
    private static final String CONTROL_BTN_HEADER_DEL = "headerbtndel";

    // Add custom key-value pair for header
    private static final String CONTROL_BTN_HEADER_ADD = "headerbtnadd";

    // Delete custom key-value pairs in body
    private static final String CONTROL_BTN_BODY_PARAM_DEL = "bodyparamdel";

    // Add custom key-value pairs to body
    private static final String CONTROL_BTN_BODY_PARAM_ADD = "bodyparamadd";

    private static final String CONTROL_PANEL_SWAGGER_CONFIG = "flexpanelap";

    // Key: parsed plug-in openapi swagger operation parameter information
    private static final String OPENAPI_SWAGGER_OPERATION_PARAM_CACHE = "_openapi_operation_param_cache";

    // Key: the components parameter section of the swagger plug-in configured by OpenAPI
    private static final String OPENAPI_SWAGGER_COMPONENTS_CACHE = "_openapi_swagger_components_cache";

    // OAuth settings
    private static final String CONTROL_CLIENT_ID = "client_id";
    private static final String CONTROL_CLIENT_SECRET = "client_secret";
    private static final String CONTROL_AUTHORIZATION_URL = "authorization_url";
    private static final String CONTROL_TOKEN_URL = "token_url";
    private static final String CONTROL_SCOPE = "scope";

    // COSMIC_ACCESS_TOKEN configuration
    private static final String CONTROL_COSMIC_CLIENT_ID = "cosmic_client_id";
    private static final String CONTROL_COSMIC_CLIENT_SECRET = "cosmic_client_secret";
    private static final String CONTROL_COSMIC_USERNAME = "cosmic_username";
    private static final String CONTROL_COSMIC_ACCOUNTID = "cosmic_accountid";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_URL = "cosmic_token_url";

    // Configure custom header information parameters
    private static final String CONTROL_HEADER_ENTIRY = "headerentity";
    // Configure custom body parameter information parameters
    private static final String CONTROL_BODY_ENTIRY = "bodyentity";

    // OpenAPI schema config -> save
    private static final String CONTROL_SAVE_BTN = "bar_save";

    // openapi test cache pre
    private static final String OPENAPI_TEST_CACHE_PRE = "_openapi_test_cache_pre_";

    // parsed operation ids
    private static final String OPENAPI_API_LIST_CACHE =  "_openapi_api_list_cache";

    // openapi tool header
    private static final String OPENAPI_API_HEADERS_CACHE =  "_openapi_api_headers_cache";

    // openapi tool body param
    private static final String OPENAPI_API_BODY_PARAMS_CACHE =  "_openapi_api_body_params_cache";

    // operations
    private static final String OPENAPI_API_OPERATIONS_CACHE =  "_openapi_api_operations_cache";

    // API list saved with the tool
    private static final String OPENAPI_API_API_LIST_CACHE =  "_openapi_api_api_list_cache";

    // parsed server addresses
    private static final String OPENAPI_API_SERVERS_LIST_CACHE =  "_openapi_api_servers_list_cache";

    // last saved test flag
    private static final String OPENAPI_API_LAST_TEST_PASS_CACHE = "_openapi_api_last_test_pass_cache";

    // Import swagger configuration
    private static final String CONTROL_IMPORT_URL_LABEL = "import_url";

    // openapi api control bar
    private static final String CONTROL_API_LIST_TOOL_BAR = "apicontrolbar";

    // parser swagger
    private static final String OPERATION_KEY_PARSER_SWAGGER = "parser_swagger";

    /**
     * test_api and save are handled after the operation runs, while parser_swagger and
     * cosmicactiontest are handled as toolbar item clicks in itemClick.
     */
    private static final String OPERATION_KEY_TEST_API = "test_api";
    private static final String OPERATION_KEY_SAVE = "save";
    private static final String OPERATION_KEY_COSMIC_ACTION_TEST = "cosmicactiontest";

    /**
     * Field in each API grid row holding the operationId; it links a row back to the parsed
     * operation maps and the test status cache.
     */
    private static final String API_ENTITY_FIELD_OPERATION = "api_operation";

    // Format swagger
    private static final String CONTROL_FORMAT_LABEL = "format_swagger";

    // Swagger example view
    private static final String CONTROL_API_EXAMPLE_LABEL = "view_example";

    /**
     * Auth type recorded in the cache when a save passes the test check; it is written only in
     * beforeItemClick.
     */
    private static final String CURRENT_AUTH_TYPE_CACHE = "_current_auth_type_cache_";

    // operation id to row index of the api entry
    private static final String OPENAPI_API_ENTRY_INDEX_CACHE = "_openapi_api_entry_index_cache";

    // Maximum maximum number of selection operations
    private static final int MAX_ENABLE_API_NUM = 5;

    /**
     * Index of the API row clicked last, stored as a string by entryRowClick; afterDoOperation
     * uses it to choose the operation for test_api.
     */
    private static final String OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE = "_openapi_api_entry_current_click_cache";

    // Top-level swagger keys removed from the LLM schema
    private static final String DELETE_TAGS = "externalDocs,tags";

    // Action class name
    private static final String KEY_SERVICE_NAME = "servicename";

    // Choose a backend application
    private static final String KEY_SERVICE_APP = "serviceapp";

    // Select operation name
    private static final String KEY_ACTION_NAME = "actionname";

    // Select the action entry
    private static final String KEY_INPUT_ENTITY = "input_entryentity";
    /**
     * Output-parameter and config-parameter grids of the custom action panel; they are read when
     * building the config and refilled when showing it.
     */
    private static final String KEY_OUTPUT_ENTITY = "output_entryentity";
    private static final String KEY_CONFIG_ENTITY = "config_entryentity";

    /**
     * Field keys of a config grid row; they map to configName, configValue and configDesc in the
     * saved JSON.
     */
    private static final String KEY_CONFIG_VAR_NAME = "configvarname";
    private static final String KEY_CONFIG_VAR_VALUE = "configvarvalue";
    private static final String KEY_CONFIG_VAR_DESC = "configvardesc";

    // Operation parameters
    private static final String KEY_VAR_NAME = "var_name";
    /**
     * Suffixes placed after the input_ or output_ prefix to form field keys; for example
     * input_var_name or output_var_desc.
     */
    private static final String KEY_VAR_TYPE = "var_type";
    private static final String KEY_VAR_DESC = "var_desc";
    private static final String KEY_VAR_INPUT_PREFIX = "input_";

    private static final String KEY_VAR_OUTPUT_PREFIX = "output_";

    // Cache custom configuration information
    private static final String KEY_CUSTOM_ACTION_CONFIG_CACHE = "_custom_action_config_cache_";

    // Add input parameters
    private static final String KEY_INPUT_ADD = "actioninputadd";

    // Delete input parameters
    private static final String KEY_INPUT_DEL = "actioninputdel";

    // Add output parameters
    private static final String KEY_OUTPUT_ADD = "actionoutputadd";

    // Delete output parameters
    private static final String KEY_OUTPUT_DEL = "actionoutputdel";

    // Custom operation test
    private static final String CONTROL_COSMIC_ACTION_TEST = "baractiontest";

    /**
     * Primary key of the tool, stored as a string; edit and a completed save write it, and the
     * custom action test adds it as toolId when present.
     */
    private static final String KEY_TOOL_ID_CACHE = "_view_tool_id_cache_";

    private static final String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Returns null if called before initialize has created the cache.
     */
    public ToolPageCache getCache() {
        return cache;
    }

    /**
     * Creates the cache bound to this view's page id; the null check keeps a cache that already
     * exists on this instance.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (cache == null) {
            cache = new ToolPageCache(getView().getPageId());
        }
    }

    /**
     * Calls saveChanges on the page cache when the plug-in is torn down, so puts made in this
     * round are handed to ToolPageCache.
     */
    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            cache.saveChanges();
        }
    }

    /**
     * Releases the page cache once the page itself is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }
    

    /**
     * Registers clicks for the import, example and format labels, toolbar item clicks for the API
     * bar, and row clicks for the API grid. click, itemClick and entryRowClick only fire for these
     * registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label importUrl = (Label) this.getControl(CONTROL_IMPORT_URL_LABEL);
        importUrl.addClickListener(this);

        Label apiExample = (Label) this.getControl(CONTROL_API_EXAMPLE_LABEL);
        apiExample.addClickListener(this);

        this.addItemClickListeners(CONTROL_API_LIST_TOOL_BAR);

        Label format = (Label) this.getControl(CONTROL_FORMAT_LABEL);
        format.addClickListener(this);

        EntryGrid apiEntity = (EntryGrid) this.getControl(API_ENTITY);
        apiEntity.addRowClickListener(this);
    }

    /**
     * Routes on how the form was opened: a copy, a new tool, view or edit. Copy is checked first,
     * so a copy takes the copy path whatever its status is.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, CONTROL_AGENT_TYPE);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();

        // The iscopy custom param marks a copy; in that case the pk in the show parameter belongs
        // to the source tool, not to the new bill.
        Boolean isCopy = (Boolean) billShowParameter.getCustomParam("iscopy");
        OperationStatus status = billShowParameter.getStatus();

        if (isCopy != null && isCopy) {
            // Policy is not to modify the tool type after copying
            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);

            // Loads the source tool and takes a fresh number from the gai_tool code rule; only the
            // name is copied as is.
            Object originPk = billShowParameter.getPkId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(originPk, "gai_tool");
            String toolType = dynamicObject.getString("tool_type");
            String config = dynamicObject.getString(CONTROL_SWAGGER_CONFIG_TAG);

            JSONObject configObj = JSONObject.parseObject(config);
            String number = CodeRuleServiceHelper.readNumber("gai_tool", dynamicObject, null);
            String name = dynamicObject.getString("name");
            this.getModel().setValue(CONTROL_NUMBER, number);
            this.getModel().setValue(CONTROL_NAME, name);

            // For an OpenAPI copy, the source swagger text goes into the editor but is not parsed,
            // so the API grid stays empty until the user parses again.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // third openapi
                this.getView().setVisible(Boolean.FALSE, CONTROL_COSMIC_ACTION_TEST);

                if (configObj != null) {
                    String swaggerSchema = configObj.getString("swaggerSchema");
                    CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                    swaggerEdit.setText(swaggerSchema);
                }


                // init runs after the editor is filled; it resets the combo and sets the tool type
                // to OpenAPI and the auth type to no-auth, so the source auth settings are not
                // carried over.
                this.init();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // For a custom action copy, the test button is shown and the parameter grids are
                // refilled from the source config before the panels are switched.
                this.getView().setVisible(Boolean.TRUE, CONTROL_COSMIC_ACTION_TEST);

                if (configObj != null) {
                    this.showCustomActionInfo(config);
                }

                // initCosmicAction locks the type combo and shows the custom action panel, while
                // the fields just filled keep their values.
                this.initCosmicAction();
            }
        } else if (OperationStatus.ADDNEW.getValue() == status.getValue()) {
            this.init();
        } else if (OperationStatus.VIEW.getValue() == status.getValue()) {
            // View and edit both end in edit(pk), so view mode gets the same panels and filled
            // fields as edit.
            Object pk = billShowParameter.getPkId();
            this.view(pk);
        } else if (OperationStatus.EDIT.getValue() == status.getValue()) {
            Object pk = billShowParameter.getPkId();
            this.edit(pk);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Only tool type and auth type changes are handled; both only toggle panel visibility and
     * enablement and leave existing field values alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (StringUtils.equalsIgnoreCase(name, CONTROL_AGENT_TYPE)) {
            // Tool type changed
            this.handlerAgentToolTypeSelectorChange(e);
        } else if (StringUtils.equalsIgnoreCase(name, CONTROL_AUTH_TYPE_SELECTOR)) {
            this.handlerOpenAPIAuthTypeSelectorChange(e);
        }
    }

    /**
     * Handles clicks from the labels registered in registerListener; each one opens a modal dialog
     * or reformats the editor text.
     */
    public void click(EventObject e) {
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        if (StringUtils.equalsIgnoreCase(key, CONTROL_IMPORT_URL_LABEL)) {
            this.importUrl();
        } else if (StringUtils.equalsIgnoreCase(key, CONTROL_API_EXAMPLE_LABEL)) {
            this.viewExample();
        } else if (StringUtils.equalsIgnoreCase(key, CONTROL_FORMAT_LABEL)) {
            this.formatSwagger();
        }
    }

    /**
     * Toolbar handler: parse_swagger rebuilds the API grid from the editor text, and
     * cosmicactiontest validates the class name and opens the action test form.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, GaiToolBillPlugin.OPERATION_KEY_PARSER_SWAGGER)) {
            // Clears all stored test results before parsing, so results from an earlier schema are
            // not kept for the new operations.
            this.getCache().remove(GaiToolBillPlugin.OPENAPI_TEST_CACHE_PRE);
            this.parserSwagger();
            // Reads what parser stored. When parsing stops early, this key keeps its earlier
            // value, and with no value the method returns without touching the grid.
            JSONArray operations = this.getCache().getAsArray(GaiToolBillPlugin.OPENAPI_API_OPERATIONS_CACHE);
            if (operations == null || operations.isEmpty()) {
                return;
            }

            this.showOpenAPIOperations(operations);
            // Every parsed operation starts selected; for example, three operations select rows 0,
            // 1 and 2. Save later rejects more than MAX_ENABLE_API_NUM selected rows.
            this.selectAllApi(operations.size());
            // Must run after showOpenAPIOperations, because it reads the seq values of the rows
            // just written to map each operationId to its row.
            this.recordRowIndex();
        } else if (StringUtils.equalsIgnoreCase(operationKey, GaiToolBillPlugin.OPERATION_KEY_COSMIC_ACTION_TEST)) {
            // Custom operation test
            this.saveCustomActionConfig();
            JSONObject configData = this.buildCustomActionConfig();
            // A test needs a class name; without one a tip is shown and no form opens.
            String className = configData.getString("serviceName");
            if (StringUtils.isEmpty(className)) {
                String message = ResManager.loadKDString("请配置类名。", "GaiToolBillPlugin_12", "ai-gai-plugin");
                this.getView().showTipNotification(message, 3000);
                return;
            }

            // The tool id exists only after edit or a save, so a never-saved tool is tested
            // without toolId.
            String toolId = this.getCache().get(KEY_TOOL_ID_CACHE);
            if (!StringUtils.isEmpty(toolId)) {
                configData.put("toolId", Long.parseLong(toolId));
            }

            String config = JSONObject.toJSONString(configData);
            this.cosmicActionToolTest(config);
        }
    }

    /**
     * Opens the action test form as a modal, passing the custom action JSON as config; the close
     * callback afterTestCosmicActionCallback has an empty branch in closedCallBack.
     */
    private void cosmicActionToolTest(String config) {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_action_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("config",config);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestCosmicActionCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Builds the indexes 0 to size-1 and selects them in the API grid starting from the first row;
     * size is the operation count just drawn into the grid.
     */
    private void selectAllApi(int size) {
        EntryGrid entryGrid = this.getControl(API_ENTITY);
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }

        entryGrid.selectRows(rows, 0);
    }

    /**
     * Opens the import dialog; afterImportApiCallback puts the returned text into the editor and
     * formats it.
     */
    private void importUrl() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_import");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCloseCallBack(new CloseCallBack(this, "afterImportApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the example dialog; viewExampleCallback replaces the editor text with the returned
     * example without formatting it.
     */
    private void viewExample() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_example");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCloseCallBack(new CloseCallBack(this, "viewExampleCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Reparses the editor text and writes it back pretty-printed, keeping null values. Empty text
     * does nothing, and text that is not a JSON object leaves the editor unchanged and shows a
     * tip.
     */
    private void formatSwagger() {
        CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
        String swaggerConfig = swaggerEdit.getText();
        try {
            if (StringUtils.isEmpty(swaggerConfig)) {
                return;
            }

            // No OrderedField feature is passed here, unlike in the parse methods, so the
            // formatted key order follows fastjson's default map.
            JSONObject config = JSONObject.parseObject(swaggerConfig);
            swaggerEdit.setText(JSONObject.toJSONString(config, new SerializerFeature[]{
                            SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue,
                            SerializerFeature.WriteDateUseDateFormat,
                            SerializerFeature.WriteNullListAsEmpty
                    }));
        } catch (Exception e) {
            logger.error("format swagger config error,{}", e.getMessage());
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错，只支持JSON格式的swagger配置。请检查配置信息的格式。", "GaiToolBillPlugin_7", "ai-gai-plugin"), 3000);
        }
    }

    /**
     * Stores only the clicked row index; the test_api handler reads it later to choose the row to
     * test.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int index = evt.getRow();
        this.getCache().put(OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE, String.valueOf(index));
    }

    /**
     * After test_api, opens the test form for the last clicked row. After save, redraws the grids
     * for the tool type and locks the type field.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operationKey, GaiToolBillPlugin.OPERATION_KEY_TEST_API)) {
            // The row is the last one clicked, taken from the cached index, not from the grid
            // selection. Without a clicked row still in the entry, nothing is tested.
            String clickCache = this.getCache().get(OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE);
            DynamicObjectCollection entry = this.getModel().getEntryEntity(GaiToolBillPlugin.API_ENTITY);
            int clickRow = StringUtils.isEmpty(clickCache) ? -1 : Integer.parseInt(clickCache);
            if (clickRow < 0 || clickRow >= entry.size()) {
                return;
            }
            DynamicObject dynamicObject = (DynamicObject) entry.get(clickRow);
            String operation = dynamicObject.getString(API_ENTITY_FIELD_OPERATION);
            this.testApi(operation);
        } else if (StringUtils.equalsIgnoreCase(operationKey, GaiToolBillPlugin.OPERATION_KEY_SAVE)) {
            String toolType = (String) this.getModel().getValue(CONTROL_AGENT_TYPE);
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // These entries carry testStatus, so showOpenAPIOperations restores the pass or
                // fail text and the colors after the save.
                JSONArray operations = this.getCache().getAsArray(OPENAPI_API_API_LIST_CACHE);

                JSONArray headers = this.getCache().getAsArray(OPENAPI_API_HEADERS_CACHE);
                JSONArray bodyParams = this.getCache().getAsArray(OPENAPI_API_BODY_PARAMS_CACHE);

                this.showHeaders(headers);
                this.showOpenAPIOperations(operations);
                this.showBodyCommonParams(bodyParams);

                JSONArray apiList = this.getCache().getAsArray(OPENAPI_API_API_LIST_CACHE);
                this.setApiSelected(apiList);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // For custom actions, the config cached by saveCustomActionConfig during
                // beforeItemClick is shown again.
                String config = this.getCache().get(KEY_CUSTOM_ACTION_CONFIG_CACHE);
                this.showCustomActionInfo(config);
            }

            // After savings, the type of tools is not allowed for modification
            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);

            // Records the saved primary key so a later custom action test can send it as toolId.
            Object pk = this.getModel().getDataEntity().getPkValue();
            this.getCache().put(KEY_TOOL_ID_CACHE, String.valueOf(pk));
        }
    }

    /**
     * Validates and builds the configuration before save runs. The checks run in order: selection
     * count, config build, server address, then test results. A failing count or server check
     * cancels the save.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        if (StringUtils.equals(operateKey, GaiToolBillPlugin.OPERATION_KEY_SAVE)) {

            String toolType = (String) this.getModel().getValue(CONTROL_AGENT_TYPE);
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {

                // Limit the number of selected APIs
                List<String> operations = this.getAllSelectedAPI();
                // For example, 6 selected rows exceed the limit of 5, so a tip is shown and the
                // save is cancelled before any config is built.
                if (operations.size() > GaiToolBillPlugin.MAX_ENABLE_API_NUM) {
                    // Select the maximum interface number to use 5
                    String message = ResManager.loadKDString("勾选的可用接口数量最大不能超过%s个。", "GaiToolBillPlugin_13", "ai-gai-plugin");
                    this.getView().showTipNotification(String.format(message, GaiToolBillPlugin.MAX_ENABLE_API_NUM), 3000);
                    evt.setCancel(Boolean.TRUE);
                    return;
                }

                // Builds config_tag first, because the server check reparses the editor and the
                // flag updates below edit this freshly built JSON.
                this.saveOpenAPIConfig();

                // Reject servers on internal network addresses
                if (this.checkServerIpIsValidate()) {
                    String message = ResManager.loadKDString("不支持访问该类IP。", "GaiToolBillPlugin_14", "ai-gai-plugin");
                    this.getView().showTipNotification(message, 3000);
                    evt.setCancel(Boolean.TRUE);
                    return;
                }

                // Check if the interface test is passed
                if (!this.checkSelectedApiIsTestSuccess()) {
                    // Untested or failed operations do not block the save: the tool is stored
                    // disabled, and flag 0 in config_tag records that the last test did not pass.
                    this.getModel().setValue(GaiToolBillPlugin.CONTROL_ENABLE, String.valueOf(0));

                    // Configuration label information
                    Object configTag = this.getModel().getValue(GaiToolBillPlugin.CONTROL_SWAGGER_CONFIG_TAG);
                    if (configTag != null) {
                        // Reparses the stored config, sets flag, and writes it back; edit later
                        // reads this flag into OPENAPI_API_LAST_TEST_PASS_CACHE.
                        JSONObject configData = JSONObject.parseObject(String.valueOf(configTag));
                        configData.put("flag", 0);
                        this.getModel().setValue(GaiToolBillPlugin.CONTROL_SWAGGER_CONFIG_TAG, JSONObject.toJSONString(configData));
                    }
                } else {
                    this.getModel().setValue(GaiToolBillPlugin.CONTROL_ENABLE, String.valueOf(1));
                    String currentAuthType = (String) this.getModel().getValue(CONTROL_AUTH_TYPE_SELECTOR);
                    // Only a save with all selected operations passed enables the tool and records
                    // its auth type in the cache.
                    this.getCache().put(CURRENT_AUTH_TYPE_CACHE, currentAuthType);

                    // Configuration label information
                    Object configTag = this.getModel().getValue(GaiToolBillPlugin.CONTROL_SWAGGER_CONFIG_TAG);
                    if (configTag != null) {
                        JSONObject configData = JSONObject.parseObject(String.valueOf(configTag));
                        configData.put("flag", 1);
                        this.getModel().setValue(GaiToolBillPlugin.CONTROL_SWAGGER_CONFIG_TAG, JSONObject.toJSONString(configData));
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // custom action
                if (!this.validateCusOperation()) {
                    // A custom action that fails validation is marked disabled and the save is
                    // cancelled; validateCusOperation has already shown the reason.
                    this.getModel().setValue(CONTROL_ENABLE, String.valueOf(0));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }

                // Validation passed, so the tool is enabled and the config is written to
                // config_tag and the cache before save proceeds.
                this.getModel().setValue(CONTROL_ENABLE, String.valueOf(1));

                // cache
                this.saveCustomActionConfig();

            }
        }
    }

    /**
     * Turns off the unsaved-change check, so closing the form never prompts about changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(Boolean.FALSE);
    }

    /**
     * Opens the API test form for one operationId; it needs an auth type and an operation present
     * in the last parse result.
     */
    private void testApi(String operationId) {
        // Test interface
        Object authTypeObj = this.getModel().getValue(CONTROL_AUTH_TYPE_SELECTOR);
        // An empty or missing selector value becomes an empty string, so the check below catches
        // both.
        String authType = ObjectUtils.isEmpty(authTypeObj) ? "" : (String) authTypeObj;
        if (StringUtils.isEmpty(authType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置鉴权方式。", "GaiToolBillPlugin_5", "ai-gai-plugin"), 3000);
            return;
        }

        // Save the current configuration
        this.saveOpenAPIConfig();

        // Look up the parsed operation
        String jsonCache = this.getCache().get(GaiToolBillPlugin.OPENAPI_SWAGGER_OPERATION_PARAM_CACHE);
        JSONObject operationParamMap = JSONObject.parseObject(jsonCache);
        // The grid row can name an operation missing from the latest parse, for example after the
        // editor changed; such a row gets a tip instead of a test.
        if (!operationParamMap.containsKey(operationId)) {
            String message = ResManager.loadKDString("api %s is not exist in plugin config", "GaiToolBillPlugin_15", "ai-gai-plugin");
            this.getView().showTipNotification(String.format(message, operationId), 3000);
            return;
        }


        // The operation's parsed parameter info is passed as JSON text in the operation custom
        // param.
        JSONObject operation = operationParamMap.getJSONObject(operationId);
        String operationJson = JSONObject.toJSONString(operation);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Pass the operation definition to the test form
        parameter.setCustomParam("operation", operationJson);

        // The components parsed from the schema and the current config_tag travel with the
        // operation, so the test form has the shared definitions and the auth settings.
        String componentsJson = this.getCache().get(GaiToolBillPlugin.OPENAPI_SWAGGER_COMPONENTS_CACHE);
        String config = (String) this.getModel().getValue(CONTROL_SWAGGER_CONFIG_TAG);
        parameter.setCustomParam("config", config);
        parameter.setCustomParam("components", componentsJson);

        // Pass custom header header information
        JSONArray headers = this.getHeaderList();
        // Only header rows with a non-blank key are sent, with keys trimmed, as built by
        // getHeaderList.
        String headerJson = headers.toJSONString();
        parameter.setCustomParam("headers", headerJson);

        parameter.setCustomParam("toolType", ToolConstant.ToolType.THIRD_OPENAPI.getType());

        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches on the action id given to each CloseCallBack: API test, import, example or action
     * test.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (action.equals("afterTestApiCallback")) {
            // Captured before the grid is updated; its enable flags reflect the selection when the
            // dialog closed and are used at the end to select rows again.
            JSONArray apiList = this.getAPIList();
            JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
            if (data != null) {
                // errCode "0" counts as passed; any other value, including a missing one, records
                // a failure for that operationId.
                String errorCode = data.getString("errCode");
                String operationId = data.getString("operationId");
                // Map from operationId to "1" or "0"; a missing map is created empty, so the first
                // test on a page starts a fresh map.
                JSONObject statusMap = (JSONObject) this.getCache().getAsObject(OPENAPI_TEST_CACHE_PRE, JSONObject.class);
                if (statusMap == null) {
                    statusMap = new JSONObject();
                }

                if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                    // test passed
                    statusMap.put(operationId, String.valueOf(1));
                    this.updateOperationAPIStatus(operationId, 1);
                } else {
                    // The test is not passed
                    statusMap.put(operationId, String.valueOf(0));
                    this.updateOperationAPIStatus(operationId, 0);
                }
                // The whole map is written back so results for other operations are kept.
                this.getCache().put(OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
            }

            // Runs even when the form returned no data, so the selection is always restored from
            // the captured list.
            this.setApiSelected(apiList);
        } else if (action.equalsIgnoreCase("afterImportApiCallback")) {
            // Import returns the swagger text; empty data leaves the editor alone, otherwise the
            // text is set and then formatted.
            Object value = closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(value)) {
                String config = (String) value;
                CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                swaggerEdit.setText(config);
                // formating text
                this.formatSwagger();
            }

        } else if (action.equalsIgnoreCase("viewExampleCallback")) {
            // The example text replaces the editor content as returned, without formatting.
            Object value = closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(value)) {
                String config = (String) value;
                CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                swaggerEdit.setText(config);
            }
        } else if (action.equalsIgnoreCase("afterTestCosmicActionCallback")) {
            // cosmic action test callback.
        }
    }

    /**
     *  Handling changes in tool types within agents (adjusting interface components after changes)
     *
     * @param e Property asset change event parametersPropertyChangedArgs
     */
    private void handlerAgentToolTypeSelectorChange(PropertyChangedArgs e) {
        // Reads only the first change entry; a tool type matching none of the three constants
        // leaves the panels unchanged.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] != null) {
            String toolType = (String) changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // select preset agent
                this.selectAgentPreset();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // select tool type (third-party openapi)
                this.selectThdOpenAPI();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // select custom action
                this.selectCustomAction();
            }
        }
    }

    /**
     *Handling the changes in authentication method selector for openapi tools
     */
    private void handlerOpenAPIAuthTypeSelectorChange(PropertyChangedArgs e) {
        // Maps the new auth type to one panel-switch method; unknown values change nothing.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] != null) {
            String authType = (String) changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                // select no auth
                this.selectNOauth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                // select service auth
                this.selectServiceAuth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                // select oauth
                this.selectOAuth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                // select cosmic_access_token
                this.selectCosmicAccessToken();
            }
        }

    }

    /**
     * select agent preset
     */
    private void selectAgentPreset() {
        // Preset agent tools show neither the OpenAPI nor the custom action panels, and cloud, app
        // and picture are both locked and hidden.
        this.getView().setVisible(Boolean.FALSE, CONTROL_COSMIC_ACTION_TEST);
        this.getView().setEnable(Boolean.FALSE, CONTROL_TEXT_FIELD_CLOUD, CONTROL_TEXT_FIELD_APP, CONTROL_PICTURE_FIELD_APP);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.FALSE, CUSTOM_ACTION_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_TEXT_FIELD_CLOUD, CONTROL_TEXT_FIELD_APP, CONTROL_PICTURE_FIELD_APP);
    }

    /**
     * Select Configuring ThirdParty OpenAPI
     */
    private void selectThdOpenAPI() {
        // Shows the swagger and auth panels, hides the custom action panel and test button, and
        // keeps the number read-only.
        this.getView().setVisible(Boolean.FALSE, CONTROL_COSMIC_ACTION_TEST);
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);
        this.getView().setVisible(Boolean.TRUE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.TRUE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.FALSE, CUSTOM_ACTION_CONFIG);
    }

    /**
     * Choose no authentication
     */
    private void selectNOauth() {
        // No auth needs no extra fields, so all three detail panels are hidden.
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    /**
     * Select service authentication
     */
    private void selectServiceAuth() {
        // Hides the OAuth and access token panels before showing the service auth panel.
        this.getView().setVisible(Boolean.FALSE, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);

        this.getView().setVisible(Boolean.TRUE, CONTROL_SERVICE_AUTH_AP);
    }

    /**
     * openapi preset
     */
    private void openAPIPreset(Boolean ispreset) {
        // For preset tools, locks everything that could change the OpenAPI setup: type, name,
        // description, editor, parse and param buttons, the label links and the API grid. The
        // selchexkbox metadata is also set to false on the grid. Non-preset tools are left as they
        // are.
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);

            this.getView().setEnable(Boolean.FALSE, CONTROL_NAME);
            this.getView().setEnable(Boolean.FALSE, CONTROL_DESCRIPTION);

            this.getView().setEnable(Boolean.FALSE, CONTROL_SWAGGER_EDIT);

            this.getView().setEnable(Boolean.FALSE, CONTROL_BTN_PARSER_SWAGGER);

            this.getView().setEnable(Boolean.FALSE, CONTROL_BTN_HEADER_DEL);
            this.getView().setEnable(Boolean.FALSE, CONTROL_BTN_HEADER_ADD);

            this.getView().setEnable(Boolean.FALSE, CONTROL_BTN_BODY_PARAM_DEL);
            this.getView().setEnable(Boolean.FALSE, CONTROL_BTN_BODY_PARAM_ADD);

            this.getView().setEnable(Boolean.FALSE, CONTROL_FORMAT_LABEL, CONTROL_IMPORT_URL_LABEL, CONTROL_API_EXAMPLE_LABEL, API_ENTITY);
            Map<String, Object> data = new HashMap<>(1);
            data.put("selchexkbox", false);
            this.getView().updateControlMetadata(GaiToolBillPlugin.API_ENTITY, data);
        }
    }

    /**
     * For preset custom actions, also disables the save button, so the tool cannot be saved from
     * this form.
     */
    private void cosmicActionPreset(Boolean ispreset) {
        if (ispreset) {

            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE, CONTROL_SAVE_BTN);
            this.getView().setEnable(Boolean.FALSE, CONTROL_NAME);
            this.getView().setEnable(Boolean.FALSE,
                    CONTROL_DESCRIPTION, KEY_SERVICE_APP, KEY_SERVICE_NAME, KEY_ACTION_NAME,
                    KEY_INPUT_ENTITY, KEY_OUTPUT_ENTITY, KEY_INPUT_ADD, KEY_INPUT_DEL, KEY_OUTPUT_ADD, KEY_OUTPUT_DEL);
        }
    }

    /**
     * select oauth
     */
    private void selectOAuth() {
        // Shows the OAuth panel and hides the service and access token panels.
        this.getView().setVisible(Boolean.TRUE, CONTROL_OPENAPI_AP);

        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    /**
     * select cosmic_access_token
     */
    private void selectCosmicAccessToken() {
        // Shows the access token panel and hides the service and OAuth panels.
        this.getView().setVisible(Boolean.TRUE, CONTROL_COSMIC_ACCESS_TOKEN_AP);

        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP);
    }

    /**
     *Initialization page
     */
    private void init() {
        // tool type list
        this.initToolTypeSelectCombo();

        // The combo is set up first, then the number is locked and every OpenAPI panel is hidden
        // before the defaults below show the right ones again.
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);

        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);

        // Select Configuring ThirdParty OpenAPI
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        // Defaults to third-party OpenAPI. selectThdOpenAPI is called directly to show its panels,
        // and the auth selector starts at no-auth.
        this.getModel().setValue(CONTROL_AGENT_TYPE, ToolConstant.ToolType.THIRD_OPENAPI.getType());
        selectThdOpenAPI();
        this.getModel().setValue(CONTROL_AUTH_TYPE_SELECTOR, AuthType.NO_AUTH.getType());

        // Optional tool info passed by the opener; its name and description are maps keyed by
        // language code, read with the current ResManager language.
        JSONObject toolInfo = (JSONObject) this.getView().getFormShowParameter().getCustomParam("toolbasicinfo");
        if (null != toolInfo) {
            String description = toolInfo.getJSONObject("description").getString(ResManager.getLanguage());
            String name = toolInfo.getJSONObject("name").getString(ResManager.getLanguage());
            String picture = toolInfo.getString("picture");

            this.getModel().setValue(CONTROL_DESCRIPTION, description);
            this.getModel().setValue(CONTROL_NAME, name);
            this.getModel().setValue(CONTROL_PICTURE_FIELD_APP, picture);
            this.getModel().setValue("createtime", new Date());
            this.getModel().setValue("modifytime", new Date());
            this.getModel().setValue(CONTROL_PICTURE_FIELD_APP, picture);

            // Creator, modifier, org and create org come from the current request's user and org,
            // and both timestamps are set to now.
            this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
            this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
            this.getModel().setValue("org", BusinessDataServiceHelper.loadSingle(RequestContext.getOrCreate().getOrgId(), "bos_org"));
            this.getModel().setValue("createorg", BusinessDataServiceHelper.loadSingle(RequestContext.getOrCreate().getOrgId(), "bos_org"));

            // When an app is given, it is loaded by id and its bizcloud value fills the cloud
            // field, so cloud and app stay consistent.
            if (toolInfo.containsKey(CONTROL_TEXT_FIELD_APP) && null != toolInfo.get(CONTROL_TEXT_FIELD_APP)) {
                String appid = toolInfo.getJSONObject(CONTROL_TEXT_FIELD_APP).getString("id");
                DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(appid, "bos_devportal_bizapp");
                this.getModel().setValue(CONTROL_TEXT_FIELD_CLOUD, appObject.getDynamicObject("bizcloud"));
                this.getModel().setValue(CONTROL_TEXT_FIELD_APP, appObject);
            }
        }

    }

    private String generateNumber() {
        StringBuilder number = new StringBuilder("tool-");
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            int index = random.nextInt(charSet.length());
            number.append(charSet.charAt(index));
        }

        return number.toString();
    }

    /**
     * View page, shown the same way as the edit page
     */
    private void view(Object pk) {
        this.edit(pk);
    }

    /**
     * Strips one trailing slash from the client context path, so appending a picture path that
     * starts with "/" does not give "//".
     */
    private String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        return host;
    }

    /**
     * Edit page
     */
    private void edit(Object pk) {
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, "gai_tool");
        if (tool != null) {
            this.getCache().put(KEY_TOOL_ID_CACHE, String.valueOf(pk));
            String config = tool.getString(CONTROL_SWAGGER_CONFIG_TAG);
            String toolType = tool.getString(CONTROL_AGENT_TYPE);
            String number = tool.getString(CONTROL_NUMBER);
            String name = tool.getString(CONTROL_NAME);
            Boolean ispreset = tool.getBoolean("ispreset");
            String source = tool.getString("source");

            // Tools from the preset source keep picture paths relative to the server; a path
            // beginning with the matched prefix is turned into an absolute URL with getHost.
            if (!StringUtils.isEmpty(source)
                    && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                // Relative picture paths of these tools are converted to absolute paths
                String picture = tool.getString(CONTROL_PICTURE_FIELD_APP);
                if (!StringUtils.isEmpty(picture) && picture.startsWith("/kingdee")) {
                    String toolPicture = this.getHost() + picture;

                    this.getModel().setValue(CONTROL_PICTURE_FIELD_APP, toolPicture);
                }
            }

            this.getModel().setValue(CONTROL_NUMBER, number);

            // Preset agent tools show no config panels and are locked, including save.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // preset agent
                this.selectAgentPreset();
                this.getModel().setValue(CONTROL_NUMBER, number);
                this.getModel().setValue(CONTROL_NAME, name);
                this.getModel().setValue(CONTROL_AGENT_TYPE, ToolConstant.ToolType.AGENT_PRESET.getType());
                this.getView().setEnable(Boolean.FALSE, CONTROL_NAME, CONTROL_DESCRIPTION, CONTROL_SAVE_BTN);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                this.getModel().setValue(CONTROL_NAME, name);
                // third-party openapi
                this.selectThdOpenAPI();

                JSONObject swaggerConfig = JSONObject.parseObject(config);
                if (swaggerConfig != null) {
                    // The stored flag (1 if the last save passed the tests, else 0) goes into the
                    // cache; a missing flag reads as 0.
                    int flag = swaggerConfig.getIntValue("flag");
                    this.getCache().put(OPENAPI_API_LAST_TEST_PASS_CACHE, String.valueOf(flag));

                    String swaggerSchema = swaggerConfig.getString("swaggerSchema");
                    CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                    swaggerEdit.setText(swaggerSchema);
                    // The saved schema is compact, so it is pretty-printed for the editor.
                    this.formatSwagger();


                    // The saved list holds every operation with its enable and testStatus, in the
                    // order it was saved.
                    JSONArray apiList = swaggerConfig.getJSONArray("apiList");

                    // The silent parse refills the operation, components and server caches that
                    // tests and the next save need, without showing tips.
                    this.parseSwagger(swaggerSchema);
                    // The grid comes from the saved list, not the fresh parse, so the rows keep
                    // their saved order and test status text.
                    this.showOpenAPIOperations(apiList);
                    this.recordRowIndex();

                    // Write the test cache
                    this.putAPITestCache(apiList);

                    // Selects the rows whose saved enable is 1, using the index map recorded just
                    // above.
                    this.setApiSelected(apiList);
                    // auth type
                    String authType = swaggerConfig.getString("authtype");
                    // The auth selector is set from config; each branch then shows its panel,
                    // applies the preset lock and fills that mode's fields from its sub-object.
                    this.getModel().setValue(GaiToolBillPlugin.CONTROL_AUTH_TYPE_SELECTOR, authType);
                    if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                        this.selectNOauth();
                        this.openAPIPreset(ispreset);
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                        this.selectServiceAuth();
                        this.openAPIPreset(ispreset);
                        JSONObject serviceConfig = swaggerConfig.getJSONObject("serviceConfig");
                        this.showServiceAuthFields(serviceConfig);
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                        this.selectOAuth();
                        this.openAPIPreset(ispreset);
                        JSONObject oauthConfig = swaggerConfig.getJSONObject("oauthConfig");
                        this.showOAuthFields(oauthConfig);
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                        this.selectCosmicAccessToken();
                        this.openAPIPreset(ispreset);
                        JSONObject cosmicAccessTokenConfig = swaggerConfig.getJSONObject("cosmicAccessTokenConfig");
                        this.showCosmicAccessTokenAuthFields(cosmicAccessTokenConfig);
                    }

                    // Display custom header parameters
                    JSONArray headers = swaggerConfig.getJSONArray("headerList");
                    this.showHeaders(headers);
                    // Display custom body parameter information parameters
                    JSONArray bodyParams = swaggerConfig.getJSONArray("bodyParamList");
                    this.showBodyCommonParams(bodyParams);
                }
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // custom action
                this.selectCustomAction();
                this.cosmicActionPreset(ispreset);
                this.showCustomActionInfo(config);
            }
        }
    }

    /**
     * API information test cache
     */
    private void putAPITestCache(JSONArray operations) {
        // Rebuilds the test status map from saved testStatus values. Values other than "1" or "0"
        // leave the id out; for example, [{a,"1"},{b,""}] gives {a:1}. Here the values are
        // numbers, while closedCallBack stores "1" or "0" strings.
        if (operations == null || operations.isEmpty()) {
            return;
        }

        JSONObject statusMap = new JSONObject(operations.size());
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationId = operation.getString("operationId");
            String status = operation.getString("testStatus");
            if (StringUtils.equalsIgnoreCase(String.valueOf(1), status)) {
                statusMap.put(operationId, 1);
            } else if (StringUtils.equalsIgnoreCase(String.valueOf(0), status)) {
                statusMap.put(operationId, 0);
            }
        }

        this.getCache().put(GaiToolBillPlugin.OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
    }

    /**
     *Show header parameter table
     */
    private void showHeaders(JSONArray headers) {
        // Existing rows are always removed, so a null or empty list leaves the grid empty; the
        // view refresh happens only when rows were added.
        this.getModel().deleteEntryData(CONTROL_HEADER_ENTIRY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(CONTROL_HEADER_ENTIRY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(CONTROL_HEADER_ENTIRY).getDynamicObjectType();
        if (headers != null && !headers.isEmpty()) {
            for (int i = 0; i < headers.size(); i++) {
                JSONObject parameter = headers.getJSONObject(i);
                String name = parameter.getString("key");
                String value = parameter.getString("value");

                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("header_key", name);
                dynamicObject.set("header_value", value);
                billEntityCollection.add(dynamicObject);
            }

            this.getModel().updateEntryCache(billEntityCollection);
            this.getView().updateView(CONTROL_HEADER_ENTIRY);
        }
    }

    /**
     * Show body common parameter
     */
    private void showBodyCommonParams(JSONArray bodyParams) {
        // Same pattern as showHeaders, for paramName and paramValue pairs in the body grid.
        this.getModel().deleteEntryData(CONTROL_BODY_ENTIRY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(CONTROL_BODY_ENTIRY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(CONTROL_BODY_ENTIRY).getDynamicObjectType();
        if (bodyParams != null && !bodyParams.isEmpty()) {
            for (int i = 0; i < bodyParams.size(); i++) {
                JSONObject parameter = bodyParams.getJSONObject(i);
                String name = parameter.getString("paramName");
                String value = parameter.getString("paramValue");

                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("body_param_name", name);
                dynamicObject.set("body_param_value", value);
                billEntityCollection.add(dynamicObject);
            }

            this.getModel().updateEntryCache(billEntityCollection);
            this.getView().updateView(CONTROL_BODY_ENTIRY);
        }
    }

    /**
     * Parse the entered open configuration text
     */
    private void parserSwagger(String swaggerSchema) {
        // Interactive parse: each failure shows its own tip and stops, and only a JSON object with
        // a top-level openapi key reaches parser.
        if (StringUtils.isEmpty(swaggerSchema)) {
            this.getView().showTipNotification(ResManager.loadKDString("OpenAPI的swagger配置不能为空.", "GaiToolBillPlugin_6", "ai-gai-plugin"), 3000);
            return;
        }

        JSONObject swagger = null;
        try {
            // OrderedField keeps the document's key order, so paths and methods are listed in the
            // grid in the order they were written.
            swagger = JSONObject.parseObject(swaggerSchema, Feature.OrderedField);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错，只支持JSON格式的swagger配置。请检查配置信息的格式。", "GaiToolBillPlugin_7", "ai-gai-plugin"), 3000);
            return;
        }

        if (swagger == null) {
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错", "GaiToolBillPlugin_8", "ai-gai-plugin"), 3000);
            return;
        }

        // A document without the top-level openapi key is refused here, for example one that
        // declares its version under a different key.
        if (!swagger.containsKey("openapi")) {
            this.getView().showTipNotification(ResManager.loadKDString("无法读取OpenAPI协议信息，请检查配置中是否包含openapi协议信息。", "GaiToolBillPlugin_9", "ai-gai-plugin"), 3000);
            return;
        }

        if (swagger.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无法读取OpenAPI协议信息，请检查配置信息。", "GaiToolBillPlugin_10", "ai-gai-plugin"), 3000);
            return;
        }

        this.parser(swagger);
    }

    /**
     * Parse the entered openapi configuration text
     */
    private void parseSwagger(String swaggerSchema) {
        // Silent variant used by edit: it runs the same checks as parserSwagger but returns
        // without any tip, so a bad stored schema does not interrupt loading.
        if (StringUtils.isEmpty(swaggerSchema)) {
            return;
        }

        JSONObject swagger = null;
        try {
            swagger = JSONObject.parseObject(swaggerSchema, Feature.OrderedField);
        } catch (Exception e) {
            return;
        }

        if (swagger == null) {
            return;
        }

        if (!swagger.containsKey("openapi")) {
            return;
        }

        if (swagger.isEmpty()) {
            return;
        }

        this.parser(swagger);
    }

    /**
     * Single point that fills the parse caches: operation params, components, operation ids, grid
     * operations and servers. The test, save and server checks all read from these.
     */
    private void parser(JSONObject swagger) {
        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
        // Map from operationId to its parameter info; testApi looks operations up by this key.
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(openAPI);
        String jsonCache = JSONObject.toJSONString(operationParamMap);
        this.getCache().put(GaiToolBillPlugin.OPENAPI_SWAGGER_OPERATION_PARAM_CACHE, jsonCache);

        //Swagger parameter group information resolution Components Object section
        Components components = openAPI.getComponents();
        this.getCache().put(GaiToolBillPlugin.OPENAPI_SWAGGER_COMPONENTS_CACHE, JSONObject.toJSONString(components));


        logger.info("parse swagger : {}", JSONObject.toJSONString(openAPI));

        // api list
        List<String> operationIds = operationParamMap.keySet().stream().collect(Collectors.toList());
        // Keys of the parameter map as a JSON list of ids.
        this.getCache().put(OPENAPI_API_LIST_CACHE, JSONObject.toJSONString(operationIds));

        // Save API Operation Data
        JSONArray operations = this.parseOpenAPIOperations(openAPI);
        // The list drawn into the API grid and read by getAPIList when building the saved config.
        this.getCache().put(OPENAPI_API_OPERATIONS_CACHE, operations.toJSONString());

        // Save address
        List<Server> servers = openAPI.getServers();
        // Servers declared in the schema; checkServerIpIsValidate reads this list back.
        this.getCache().put(OPENAPI_API_SERVERS_LIST_CACHE, JSONObject.toJSONString(servers));
    }

    /**
     * Takes the text from the editor control, so a parse always uses what is currently shown.
     */
    private void parserSwagger() {
        CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
        String swaggerSchema = swaggerEdit.getText();
        this.parserSwagger(swaggerSchema);
    }

    /**
     * Extract the operations from the OpenAPI paths
     */
    private JSONArray parseOpenAPIOperations(OpenAPI openAPI) {
        // Walks every path and adds one entry per GET, POST, PUT and DELETE operation in that
        // order; other methods are not listed. For example, /orders with get and post gives two
        // entries.
        Map<String, Path> paths = openAPI.getPaths();
        JSONArray operations = new JSONArray();
        if (paths == null || paths.isEmpty()) {
            // No interface found
            return operations;
        }

        for (Map.Entry<String, Path> entry : paths.entrySet()) {
            String location = entry.getKey();
            Path path = entry.getValue();

            Operation get = path.getGet();
            if (get != null) {
                this.buildOperation(operations, get, location, HttpMethod.GET.toString().toLowerCase(Locale.ROOT));
            }

            Operation post = path.getPost();
            if (post != null) {
                this.buildOperation(operations, post, location, HttpMethod.POST.toString().toLowerCase(Locale.ROOT));
            }

            Operation put = path.getPut();
            if (put != null) {
                this.buildOperation(operations, put, location, HttpMethod.PUT.toString().toLowerCase(Locale.ROOT));
            }

            Operation delete = path.getDelete();
            if (delete != null) {
                this.buildOperation(operations, delete, location, HttpMethod.DELETE.toString().toLowerCase(Locale.ROOT));
            }
        }

        return operations;
    }

    /**
     * The operation's summary is stored under description, which the grid shows as the API
     * description.
     */
    private void buildOperation(JSONArray operations, Operation op, String location, String method) {
        JSONObject operation = new JSONObject();
        operation.put("operationId", op.getOperationId());
        operation.put("description", op.getSummary());
        operation.put("method", method);
        operation.put("location", location);
        operations.add(operation);
    }

    /**
     * Rewrites the API grid from the given list, with seq set to the list position; an empty or
     * null list leaves the current rows as they are.
     */
    private void showOpenAPIOperations(JSONArray operations) {
        if (operations == null || operations.isEmpty()) {
            return;
        }

        this.getModel().deleteEntryData(API_ENTITY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(API_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(API_ENTITY).getDynamicObjectType();

        JSONObject indexMap = new JSONObject(operations.size());
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);

            // Generate a data row
            DynamicObject doObj = new DynamicObject(dynamicObjectType);

            String operationId = operation.getString("operationId");
            doObj.set("seq", i);
            doObj.set(API_ENTITY_FIELD_OPERATION, operationId);
            doObj.set("api_description", operation.getString("description"));
            doObj.set("api_method", operation.getString("method"));

            // A testStatus of "1" shows the pass text in green, any other non-empty value shows
            // the fail text in red, and an empty value shows nothing.
            String status = operation.getString("testStatus");
            String showText = "";
            if (!StringUtils.isEmpty(status)) {
                if (StringUtils.equalsIgnoreCase(status, String.valueOf(1))) {
                    showText = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin");
                    // Modify API Status style - Green
                    this.changeRelationCellStyle("api_test_status", i, "green");
                } else {
                    showText = ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin");
                    this.changeRelationCellStyle("api_test_status", i, "red");
                }
            }

            doObj.set("api_test_status", showText);
            doObj.set("api_location", operation.getString("location"));

            indexMap.put(operationId, i);

            billEntityCollection.add(doObj);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(API_ENTITY);
    }

    /**
     * Update the status of a certain operation API
     */
    private void updateOperationAPIStatus(String operationId, int testStatus) {
        // First restyles every row from its current text, then changes text and color only for
        // rows whose operationId matches; all matching rows are updated.
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(API_ENTITY);
        for (int i = 0; i < billEntityCollection.size(); i++) {
            DynamicObject obj = (DynamicObject) billEntityCollection.get(i);
            String opId = obj.getString(API_ENTITY_FIELD_OPERATION);
            String opstatus = obj.getString("api_test_status");
            if (!StringUtils.isEmpty(opstatus)) {
                String text = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin");
                // through
                if (StringUtils.equalsIgnoreCase(opstatus, text)) {
                    this.changeRelationCellStyle("api_test_status", i, "green");
                } else if (StringUtils.equalsIgnoreCase(opstatus, ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin"))) {
                    // not through
                    this.changeRelationCellStyle("api_test_status", i, "red");
                }
            }

            if (!StringUtils.equalsIgnoreCase(opId, operationId)) {
                continue;
            }

            String showText = "";
            if (StringUtils.equalsIgnoreCase(String.valueOf(testStatus), String.valueOf(1))) {
                showText = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin");
                // Modify API Status style - Green
                this.changeRelationCellStyle("api_test_status", i, "green");
            } else {
                showText = ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin");
                this.changeRelationCellStyle("api_test_status", i, "red");
            }
           obj.set("api_test_status", showText);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(API_ENTITY);
    }

    /**
     *Get api Test Status Map
     */
    private Map<String, String> getApiTestStatusMap() {
        // Reads test results back from the grid's display text by comparing it with the localized
        // pass and fail strings. The map holds "1", "0" or "" per id, and text matching neither
        // string is left out.
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(API_ENTITY);
        Map<String, String> status = new HashMap<>(1);
        for (int i = 0; i < billEntityCollection.size(); i++) {
            DynamicObject obj = (DynamicObject) billEntityCollection.get(i);
            String opId = obj.getString(API_ENTITY_FIELD_OPERATION);
            String opstatus = obj.getString("api_test_status");

            if (!StringUtils.isEmpty(opstatus)) {
                String text = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin");
                // through
                if (StringUtils.equalsIgnoreCase(opstatus, text)) {
                    status.put(opId, String.valueOf(1));
                } else if (StringUtils.equalsIgnoreCase(opstatus, ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin"))) {
                    status.put(opId, String.valueOf(0));
                }
            } else {
                status.put(opId, "");
            }
        }

        return status;
    }

    /**
     *Change the font color of a certain field in the dynamic relationship view table
     */
    private void changeRelationCellStyle(String fieldKey, int row, String coreColor) {
        // Applies one foreground color to one cell of the API grid; the grid is always API_ENTITY,
        // whatever field key is passed.
        EntryGrid grid = this.getControl(API_ENTITY);
        CellStyle cs = new CellStyle();
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        cs.setForeColor(coreColor);
        List<CellStyle> cellStyles = new ArrayList<>(1);
        cellStyles.add(cs);
        grid.setCellStyle(cellStyles);
    }

    /**
     *Build plug-in configuration openAPI
     */
    private JSONObject buildToolConfig(String authType, String swaggerConfig) {
        // Builds the OpenAPI config: auth type, compact swagger text, that mode's auth sub-object,
        // headers, body params, the API list and a schema trimmed for the model. It also caches
        // the lists that afterDoOperation redraws.
        JSONObject data = new JSONObject();
        data.put("authtype", authType);
        if (!StringUtils.isEmpty(swaggerConfig)) {
            try {
                JSONObject obj = JSONObject.parseObject(swaggerConfig);
                // Round-trips through fastjson and strips whitespace; if parsing fails, the raw
                // editor text is kept as it is.
                swaggerConfig = FastJsonUtil.removeWhitespaceAndNewlines(JSONObject.toJSONString(obj));
            } catch (Exception e) {
                logger.error("swagger configuration information error");
            }
        }


        // swaggerSchema is only written for the four known auth types, so an empty or unknown auth
        // type saves no schema.
        if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
            data.put("swaggerSchema", swaggerConfig);
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            JSONObject serviceConfig = this.getServiceAuthConfig();
            data.put("serviceConfig", serviceConfig);
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            JSONObject oauthConfig = this.getOAuthConfig();
            data.put("oauthConfig", oauthConfig);
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            JSONObject cosmicAccessTokenConfig = this.getCosmicAccessTokenConfig();
            data.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
        }

        // Store header information
        JSONArray headers = this.getHeaderList();
        // Get body information
        JSONArray bodyParmas = this.getRequestBodyParams();

        data.put("bodyParamList", bodyParmas);
        data.put("headerList", headers);

        // Get interface data
        JSONArray apiList = this.getAPIList();
        data.put("apiList", apiList);

        // The model schema is derived from the same compact text and the API list just built, so
        // it drops exactly the operations saved with enable 0.
        JSONObject llmSwagger = this.buildLLMApiSchema(apiList, swaggerConfig);
        data.put("llmSchema", FastJsonUtil.removeWhitespaceAndNewlines(JSONObject.toJSONString(llmSwagger)));

        // Store tool list information
        this.getCache().put(OPENAPI_API_API_LIST_CACHE, apiList.toJSONString());
        this.getCache().put(OPENAPI_API_HEADERS_CACHE, headers.toJSONString());
        this.getCache().put(OPENAPI_API_BODY_PARAMS_CACHE, bodyParmas.toJSONString());

        return data;
    }

    /**
     * Construct large model callable openAPI configuration
     */
    private JSONObject buildLLMApiSchema(JSONArray apiList, String swaggerConfig) {
        // Removes each disabled operation from the parsed schema and drops the top-level
        // externalDocs and tags keys. For example, with get /a enabled and post /a disabled, only
        // get /a remains.
        JSONObject swagger = JSONObject.parseObject(swaggerConfig);
        if (swagger != null) {
            // All eight method names count when deciding whether a path still has operations, even
            // though the grid lists only four of them.
            String[] supportsMethods = "get,put,post,delete,options,head,patch,trace".split(",");
            for (int i = 0; i < apiList.size(); i ++) {
                JSONObject api = apiList.getJSONObject(i);
                int enable = api.getIntValue("enable");
                String method = api.getString("method");
                String location = api.getString("location");

                if (enable == 0) {
                    // Remove information
                    this.deleteApiMethodFromSwagger(swagger, location, method, supportsMethods);
                }
            }

            for (String tag : DELETE_TAGS.split(",")) {
                if (swagger.containsKey(tag)) {
                    swagger.remove(tag);
                }
            }
        }

        return swagger;
    }

    /**
     * Removes one method from a path, and removes the whole path once no other method key remains.
     * Keys such as parameters do not keep a path alive.
     */
    private void deleteApiMethodFromSwagger(JSONObject swagger, String location, String method, String[] supportsMethods) {
        if (!swagger.containsKey("paths")) {
            return;
        }

        JSONObject paths = swagger.getJSONObject("paths");
        if (paths == null || paths.isEmpty()) {
            return;
        }

        if (!paths.containsKey(location)) {
            return;
        }

        JSONObject pathObj = paths.getJSONObject(location);
        if (pathObj == null || pathObj.isEmpty()) {
            return;
        }

        // Check if there is a method
        if (pathObj.containsKey(method)) {
            pathObj.remove(method);

            // Remove the entire uri
            Boolean exist = Boolean.FALSE;
            for (String opMethod : supportsMethods) {
                if (!StringUtils.equalsIgnoreCase(opMethod, method) && pathObj.containsKey(opMethod)) {
                    exist = Boolean.TRUE;
                    break;
                }
            }

            if (!exist) {
                paths.remove(location);
            }
        }
    }

    /**
     * Get the save version of the tool API list
     */
    private JSONArray getAPIList() {
        // Builds the saved API list from the parsed operations, adding testStatus from the grid
        // text and enable from the current selection.
        JSONArray operations = this.getCache().getAsArray(OPENAPI_API_OPERATIONS_CACHE);
        Map<String, String> statusMap = this.getApiTestStatusMap();


        JSONArray apiList = new JSONArray(0);
        if (operations == null || operations.isEmpty()) {
            return apiList;
        }

        apiList = new JSONArray(operations.size());
        List<String> selectApis = this.getAllSelectedAPI();
        for (int i = 0; i < operations.size(); i ++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationId = operation.getString("operationId");
            String description = operation.getString("description");
            String method = operation.getString("method");
            String location = operation.getString("location");

            JSONObject opData = new JSONObject();
            opData.put("operationId", operationId);
            opData.put("description", description);
            opData.put("method", method);
            opData.put("location", location);

            // Every parsed id gets a testStatus of "1", "0" or empty: for example, grid text pass
            // gives "1", fail gives "0", and no text gives "".
            if (statusMap == null) {
                opData.put("testStatus", "");
            } else {
                String status = statusMap.get(operationId);
                if (!StringUtils.isEmpty(status)) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(1), status)) {
                        opData.put("testStatus", status);
                    } else {
                        opData.put("testStatus", String.valueOf(0));
                    }
                } else {
                    opData.put("testStatus", "");
                }
            }

            // Only selected ids get enable 1; with nothing selected, every operation is saved with
            // enable 0.
            if (!selectApis.isEmpty()) {
                // There is data selected
                if (selectApis.contains(operationId)) {
                    opData.put("enable", 1);
                } else {
                    opData.put("enable", 0);
                }
            } else {
                // No data selected
                opData.put("enable", 0);
            }

            apiList.add(opData);
        }

        return apiList;
    }

    /**
     * Get the list of all selected APIs
     */
    private List<String> getAllSelectedAPI() {
        // Maps each selected grid row index to that row's operationId, keeping the selection
        // order.
        List<String> operationIds = new ArrayList<>(1);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(API_ENTITY);
        EntryGrid entryGrid = this.getControl(API_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject rowData = (DynamicObject) dynamicObjects.get(row);
            String operationId = rowData.getString(API_ENTITY_FIELD_OPERATION);
            operationIds.add(operationId);
        }

        return operationIds;
    }

    /**
     * Select the enabled APIs in the grid
     */
    private void setApiSelected(JSONArray apiList) {
        // Turns enabled operationIds into grid rows through the cached index map. fastjson's
        // getIntValue gives 0 for an id missing from the map.
        EntryGrid entryGrid = this.getControl(API_ENTITY);

        JSONObject apiIndexMap = this.getCache().getAsObject(OPENAPI_API_ENTRY_INDEX_CACHE);
        List<Integer> selectRows = new ArrayList<>();
        for (int i = 0; i < apiList.size(); i ++) {
            JSONObject operation = apiList.getJSONObject(i);
            String operationId = operation.getString("operationId");
            int enable = operation.getIntValue("enable");

            int rowIndex = apiIndexMap.getIntValue(operationId);

            if (enable == 1) {
                selectRows.add(rowIndex);
            }
        }

        // enable == 1
        String[] rowIndexs = StringUtils.split(StringUtils.join(selectRows, ","), ",");
        int[] indexs = new int[rowIndexs.length];
        for (int i = 0; i < indexs.length; i ++) {
            indexs[i] = Integer.parseInt(rowIndexs[i]);
        }

        entryGrid.selectRows(indexs, 0);
    }

    /**
     * Record row indexes
     */
    private void recordRowIndex() {
        // Stores each row's operationId with its seq, which showOpenAPIOperations set to the row
        // position; setApiSelected depends on this map.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(API_ENTITY);
        JSONObject indexMap = new JSONObject(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String operationId = dynamicObject.getString(API_ENTITY_FIELD_OPERATION);
            int seq = dynamicObject.getInt("seq");
            indexMap.put(operationId, seq);
        }

        this.getCache().put(OPENAPI_API_ENTRY_INDEX_CACHE, JSONObject.toJSONString(indexMap));
    }

    /**
     *Get header list
     */
    private JSONArray getHeaderList() {
        // Rows with a blank key are skipped, keys are trimmed and values are kept as entered.
        EntryGrid entryGrid = this.getControl(CONTROL_HEADER_ENTIRY);
        DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
        JSONArray headers = new JSONArray();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject: dynamicObjects) {
                String key = dynamicObject.getString("header_key");
                if (!StringUtils.isEmpty(key)) {
                    String value = dynamicObject.getString("header_value");
                    JSONObject item = new JSONObject();
                    item.put("key", key.trim());
                    item.put("value", value);
                    headers.add(item);
                }
            }
        }
        return headers;
    }

    /**
     *Get the list of Body parameters
     */
    private JSONArray getRequestBodyParams() {
        // Same rules as getHeaderList, using paramName and paramValue for body params.
        EntryGrid entryGrid = this.getControl(CONTROL_BODY_ENTIRY);
        DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
        JSONArray bodyParams = new JSONArray();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject: dynamicObjects) {
                String key = dynamicObject.getString("body_param_name");
                if (!StringUtils.isEmpty(key)) {
                    String value = dynamicObject.getString("body_param_value");
                    JSONObject item = new JSONObject();
                    item.put("paramName", key.trim());
                    item.put("paramValue", value);
                    bodyParams.add(item);
                }
            }
        }
        return bodyParams;
    }

    /**
     *Get service authentication information
     */
    private JSONObject getServiceAuthConfig() {
        // The service auth config records where the key goes (from the key selector) and the
        // parameter name and value to send.
        JSONObject config = new JSONObject();
        config.put("location", this.getModel().getValue(CONTROL_KEY_HEADER_SELECTOR));
        config.put("paramName", this.getModel().getValue(CONTROL_PARAM_NAME));
        config.put("paramValue", this.getModel().getValue(CONTROL_PARAM_VALUE));
        return config;
    }

    /**
     * Get oauth information
     */
    private JSONObject getOAuthConfig() {
        // OAuth settings are copied from the form fields as they are, under snake_case keys that
        // showOAuthFields reads back.
        JSONObject config = new JSONObject();
        config.put("client_id", this.getModel().getValue(CONTROL_CLIENT_ID));
        config.put("client_secret", this.getModel().getValue(CONTROL_CLIENT_SECRET));
        config.put("scope", this.getModel().getValue(CONTROL_SCOPE));
        config.put("authorization_url", this.getModel().getValue(CONTROL_AUTHORIZATION_URL));
        config.put("token_url", this.getModel().getValue(CONTROL_TOKEN_URL));

        return config;
    }

    /**
     * Access token settings are copied from the form fields; the key names must match
     * showCosmicAccessTokenAuthFields.
     */
    private JSONObject getCosmicAccessTokenConfig() {
        JSONObject config = new JSONObject();
        config.put("client_id", this.getModel().getValue(CONTROL_COSMIC_CLIENT_ID));
        config.put("client_secret", this.getModel().getValue(CONTROL_COSMIC_CLIENT_SECRET));
        config.put("username", this.getModel().getValue(CONTROL_COSMIC_USERNAME));
        config.put("accountId", this.getModel().getValue(CONTROL_COSMIC_ACCOUNTID));
        config.put("token_url", this.getModel().getValue(CONTROL_COSMIC_ACCESS_TOKEN_URL));

        return config;
    }

    /**
     * serviceauth show
     */
    private void showServiceAuthFields(JSONObject serviceConfig) {
        // Expects the serviceConfig object stored by buildToolConfig and fills the three service
        // auth fields from it.
        this.getModel().setValue(CONTROL_KEY_HEADER_SELECTOR, serviceConfig.get("location"));
        this.getModel().setValue(CONTROL_PARAM_NAME, serviceConfig.get("paramName"));
        this.getModel().setValue(CONTROL_PARAM_VALUE, serviceConfig.get("paramValue"));
    }

    /**
     * Show OAuth fields
     */
    private void showOAuthFields(JSONObject oauthConfig) {
        this.getModel().setValue(CONTROL_CLIENT_ID, oauthConfig.get("client_id"));
        this.getModel().setValue(CONTROL_CLIENT_SECRET, oauthConfig.get("client_secret"));
        this.getModel().setValue(CONTROL_SCOPE, oauthConfig.get("scope"));
        this.getModel().setValue(CONTROL_AUTHORIZATION_URL, oauthConfig.get("authorization_url"));
        this.getModel().setValue(CONTROL_TOKEN_URL, oauthConfig.get("token_url"));
    }

    private void showCosmicAccessTokenAuthFields(JSONObject cosmicConfig) {
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_ID, cosmicConfig.get("client_id"));
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_SECRET, cosmicConfig.get("client_secret"));
        this.getModel().setValue(CONTROL_COSMIC_USERNAME, cosmicConfig.get("username"));
        this.getModel().setValue(CONTROL_COSMIC_ACCOUNTID, cosmicConfig.get("accountId"));
        this.getModel().setValue(CONTROL_COSMIC_ACCESS_TOKEN_URL, cosmicConfig.get("token_url"));
    }

    /**
     * Save tool configuration
     */
    private void saveOpenAPIConfig() {
        // Writes config_tag only for preset agents (cleared) and third-party OpenAPI tools; custom
        // action configs are written by saveCustomActionConfig instead.
        Object value = this.getModel().getValue(CONTROL_AGENT_TYPE);
        String toolType = ObjectUtils.isEmpty(value) ? "" : (String) value;
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
            // select preset agent configuration
            this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, "");
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            // select third-party openapi configuration
            Object authTypeObj = this.getModel().getValue(GaiToolBillPlugin.CONTROL_AUTH_TYPE_SELECTOR);
            String authType = ObjectUtils.isEmpty(authTypeObj) ? "" : (String) authTypeObj;
            CodeEdit swaggerEdit = this.getControl(GaiToolBillPlugin.CONTROL_SWAGGER_EDIT);
            String swaggerConfig = swaggerEdit.getText();

            JSONObject configData = this.buildToolConfig(authType, swaggerConfig);
            String configJson = JSON.toJSONString(configData, new SerializerFeature[]{SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});

            // The config is serialized with nulls kept and then compacted, so config_tag never
            // holds pretty-printed text.
            String press = FastJsonUtil.removeWhitespaceAndNewlines(configJson);

            this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, press);
        }
    }

    /**
     * 检查用勾选的api是否测试通过
     */
    private boolean checkSelectedApiIsTestSuccess() {
        // Passes only when at least one API is selected and every selected id has status "1"; for
        // example, selecting a (1) and b (blank) fails because of b.
        Map<String, String> statusMap = this.getApiTestStatusMap();
        List<String> selectedApis = this.getAllSelectedAPI();

        if (selectedApis.isEmpty()) {
            return Boolean.FALSE;
        }

        if (statusMap == null) {
            return Boolean.FALSE;
        }

        StringBuilder sb = new StringBuilder();
        for (String operationId : selectedApis) {
            String status = statusMap.get(operationId);

            if (StringUtils.isBlank(status) || StringUtils.equalsIgnoreCase(String.valueOf(0), status)) {
                sb.append(String.format("api (%s) test no passed", operationId));
            }
        }


        if (!StringUtils.isEmpty(sb.toString())) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Check if any server address is an internal network IP
     */
    private boolean checkServerIpIsValidate() {
        // Parsing Plugin
        this.parserSwagger();

        // Reads the same key that parser wrote as OPENAPI_API_SERVERS_LIST_CACHE, after the
        // reparse above has refreshed it.
        String serverStr = this.getCache().get("_openapi_api_servers_list_cache");
        if (StringUtils.isBlank(serverStr)) {
           return Boolean.FALSE;
        }

        // Returns true as soon as OpenAPIUtils.containsInternalIP is true for any server URL;
        // beforeItemClick then cancels the save.
        Boolean isValidate = Boolean.FALSE;

        List<Server> servers = JSONObject.parseObject(serverStr, new TypeReference<List<Server>>() {});
        for (Server server : servers) {
            String url = server.getUrl();
            if (OpenAPIUtils.containsInternalIP(url)) {
                isValidate = Boolean.TRUE;
            }
        }

        return isValidate;
    }

    /**
     * Check custom action parameters
     */
    private boolean validateCusOperation() {
        // Checks the custom action in order: app, class name, action, input rows, output rows, and
        // finally a remote lookup of the class. The first failure shows a tip and returns false.
        String className = (String) this.getModel().getValue(KEY_SERVICE_NAME);

        DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_SERVICE_APP);
        String appid  = app == null ? "" : app.getString("number");
        // A blank number or a BOS app number becomes "bos", so the lookup service is called in the
        // bos app.
        appid =  !StringUtils.isBlank(appid) && !BOSRuntime.isBOSApp(appid) ? appid : "bos";

        if (app == null) {
            String message = ResManager.loadKDString("请选择应用。", "GaiToolBillPlugin_15", "ai-gai-plugin");
            this.getView().showTipNotification(message);
            return Boolean.FALSE;
        }

        if (StringUtils.isBlank(className)) {
            String message = ResManager.loadKDString("请输入操作类名。", "GaiToolBillPlugin_16", "ai-gai-plugin");
            this.getView().showTipNotification(message);
            return Boolean.FALSE;
        }

        String action = (String) this.getModel().getValue(KEY_ACTION_NAME);
        if (StringUtils.isBlank(action)) {
            String message = ResManager.loadKDString("请输入操作名称。", "GaiToolBillPlugin_17", "ai-gai-plugin");
            this.getView().showTipNotification(message);
            return Boolean.FALSE;
        }

        // check input parameters
        if (!this.validateInputParams()) {
            return Boolean.FALSE;
        }

        // check output parameters
        if (!this.validateOutputParams()) {
            return Boolean.FALSE;
        }


        // Asks the app's IGPTService.getObject about the class. status 0 means not found or
        // invalid; status 1 with no type means the class does not implement the action interface.
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid, "IGPTService", "getObject", new Object[]{className});
        // A missing result or missing status becomes -1, which matches neither check below, so
        // validation passes.
        int status = ret != null && ret.get("status") != null ? (int) ret.get("status") : -1;
        String type = ret != null && ret.get("type") != null ? (String) ret.get("type") : "";
        if (status == 0) {
            String message = ResManager.loadKDString("输入的类名在系统中不存在或不合规范，请检查后操作。", "GaiToolBillPlugin_18", "ai-gai-plugin");
            this.getView().showTipNotification(message);
            return Boolean.FALSE;
        } else if (status == 1 && StringUtils.isBlank(type)) {
            String message = ResManager.loadKDString("输入的类名未实现操作接口，请检查后操作。", "GaiToolBillPlugin_19", "ai-gai-plugin");
            this.getView().showTipNotification(message);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * The first incomplete input row stops the loop with a tip; an empty grid is valid.
     */
    private boolean validateInputParams() {
        EntryGrid entryGrid = this.getControl(KEY_INPUT_ENTITY);
        DynamicObject[] entites = entryGrid.getEntryData().getDataEntitys();

        Boolean flag = Boolean.TRUE;

        if (entites != null && entites.length > 0) {
            for (DynamicObject dynamicObject: entites) {
                String varName = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_NAME));
                String varType = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_TYPE));
                String varDesc = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_DESC));


                if (StringUtils.isBlank(varName))  {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数名称。", "GaiToolBillPlugin_20", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }

                if (StringUtils.isBlank(varType)) {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数类型。", "GaiToolBillPlugin_21", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }

                if (StringUtils.isBlank(varDesc)) {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数描述。", "GaiToolBillPlugin_22", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Same checks as validateInputParams, on the output grid with the output_ prefix.
     */
    private boolean validateOutputParams() {
        EntryGrid entryGrid = this.getControl(KEY_OUTPUT_ENTITY);
        DynamicObject[] entites = entryGrid.getEntryData().getDataEntitys();

        Boolean flag = Boolean.TRUE;

        if (entites != null && entites.length > 0) {
            for (DynamicObject dynamicObject: entites) {
                String varName = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_NAME));
                String varType = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_TYPE));
                String varDesc = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_DESC));


                if (StringUtils.isBlank(varName))  {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数名称。", "GaiToolBillPlugin_20", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }

                if (StringUtils.isBlank(varType)) {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数类型。", "GaiToolBillPlugin_21", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }

                if (StringUtils.isBlank(varDesc)) {
                    flag = Boolean.FALSE;
                    String message = ResManager.loadKDString("请输入输出参数描述。", "GaiToolBillPlugin_22", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Save custom action parameters
     */
    private void saveCustomActionConfig() {
        // The cache gets fastjson's default serialization, while config_tag gets a
        // null-preserving, compacted form of the same data.
        JSONObject configData = this.buildCustomActionConfig();
        this.getCache().put(KEY_CUSTOM_ACTION_CONFIG_CACHE, JSONObject.toJSONString(configData));
        String configJson = JSON.toJSONString(configData, new SerializerFeature[]{SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
        String press = FastJsonUtil.removeWhitespaceAndNewlines(configJson);
        this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, press);
    }

    /**
     * Construct saved data of custom actions
     */
    private JSONObject buildCustomActionConfig() {
        // Collects the app, class, action and the three parameter grids into one JSON object; a
        // missing app gives appId "bos" and app null.
        String className = (String) this.getModel().getValue(KEY_SERVICE_NAME);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(KEY_SERVICE_APP);

        String appId = null;
        String app = null;
        if (dynamicObject != null) {
            appId = dynamicObject.getString("number");
            app = dynamicObject.getString("id");
        }

        // Same normalization as in validateCusOperation, so validation and the saved config name
        // the same target app.
        appId = StringUtils.isBlank(appId) || BOSRuntime.isBOSApp(appId) ? "bos" : appId;

        String action = (String) this.getModel().getValue(KEY_ACTION_NAME);
        JSONObject config = new JSONObject();
        config.put("appId", appId);
        config.put("app", app);
        config.put("serviceName", className);
        config.put("action", action);

        JSONArray inputParams = this.buildCustomActionParams("input");
        JSONArray outputParams = this.buildCustomActionParams("output");
        JSONArray configParams = this.buildCustomActionConfigParams();

        config.put("inputParams", inputParams);
        config.put("outputParams", outputParams);
        config.put("configParams", configParams);

        return config;
    }

    /**
     * Get the parameters of custom actions
     */
    private JSONArray buildCustomActionParams(String type) {
        // Reads every row of the input or output grid, including rows with blank fields; the
        // prefix selects field keys such as input_var_type.
        String grid = "";
        String prefix = "";
        if (StringUtils.equalsIgnoreCase(type, "input")) {
            grid = KEY_INPUT_ENTITY;
            prefix = KEY_VAR_INPUT_PREFIX;
        } else if (StringUtils.equalsIgnoreCase(type, "output")) {
            grid = KEY_OUTPUT_ENTITY;
            prefix = KEY_VAR_OUTPUT_PREFIX;
        }

        EntryGrid entryGrid = this.getControl(grid);
        JSONArray params = new JSONArray();
        DynamicObject[] entites = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dynamicObject: entites) {
            String varName = dynamicObject.getString(String.format("%s%s", prefix, KEY_VAR_NAME));
            String varType = dynamicObject.getString(String.format("%s%s", prefix, KEY_VAR_TYPE));
            String varDesc = dynamicObject.getString(String.format("%s%s", prefix, KEY_VAR_DESC));

            JSONObject param = new JSONObject();
            param.put("paramName", varName);
            param.put("paramType", varType);
            param.put("paramDesc", varDesc);
            params.add(param);
        }

        return params;
    }

    /**
     * Operational configuration
     */
    private JSONArray buildCustomActionConfigParams() {
        // Copies every config grid row into configName, configValue and configDesc entries.
        EntryGrid entryGrid = this.getControl(KEY_CONFIG_ENTITY);
        JSONArray params = new JSONArray();
        DynamicObject[] entites = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dynamicObject: entites) {
            String varName = dynamicObject.getString(GaiToolBillPlugin.KEY_CONFIG_VAR_NAME);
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
     * Render custom action data
     */
    private void showCustomActionInfo(String config) {
        // Fills the custom action panel from stored config JSON. app holds the app's id, which is
        // set directly into the app field.
        JSONObject ca = JSONObject.parseObject(config);
        String app = ca.getString("app");

        this.getModel().setValue(KEY_SERVICE_APP, app);
        this.getModel().setValue(KEY_SERVICE_NAME, ca.getString("serviceName"));
        this.getModel().setValue(KEY_ACTION_NAME, ca.getString("action"));

        // An operationId in the config is kept in the cache under the key operation_id.
        if (ca.containsKey("operationId")) {
            this.getCache().put("operation_id", ca.getString("operationId"));
        }


        JSONArray inputParams = ca.getJSONArray("inputParams");
        this.showCustomActionParams("input", inputParams);

        JSONArray outputParams = ca.getJSONArray("outputParams");
        this.showCustomActionParams("output", outputParams);

        JSONArray configParams = ca.getJSONArray("configParams");
        this.showCustomActionConfigParams(configParams);
    }

    /**
     * Clears the input or output grid and refills it from params; the view is refreshed only when
     * rows were added.
     */
    private void showCustomActionParams(String type, JSONArray params) {
        String grid = "";
        String prefix = "";
        if (StringUtils.equalsIgnoreCase(type, "input")) {
            grid = KEY_INPUT_ENTITY;
            prefix = KEY_VAR_INPUT_PREFIX;
        } else if (StringUtils.equalsIgnoreCase(type, "output")) {
            grid = KEY_OUTPUT_ENTITY;
            prefix = KEY_VAR_OUTPUT_PREFIX;
        }

        this.getModel().deleteEntryData(grid);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(grid);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(grid).getDynamicObjectType();
        if (params != null && !params.isEmpty()) {
            for (int i = 0; i < params.size(); i++) {
                JSONObject param = params.getJSONObject(i);
                String varName = param.getString("paramName");
                String varType = param.getString("paramType");
                String varDesc = param.getString("paramDesc");

                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_NAME), varName);
                dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_TYPE), varType);
                dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_DESC), varDesc);
                billEntityCollection.add(dynamicObject);
            }

            this.getModel().updateEntryCache(billEntityCollection);
            this.getView().updateView(grid);
        }
    }

    /**
     * Same pattern for the config grid, using configName, configValue and configDesc.
     */
    private void showCustomActionConfigParams(JSONArray params) {
        this.getModel().deleteEntryData(KEY_CONFIG_ENTITY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(KEY_CONFIG_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(KEY_CONFIG_ENTITY).getDynamicObjectType();
        if (params != null && !params.isEmpty()) {
            for (int i = 0; i < params.size(); i++) {
                JSONObject param = params.getJSONObject(i);
                String varName = param.getString("configName");
                String varType = param.getString("configValue");
                String varDesc = param.getString("configDesc");

                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);

                dynamicObject.set(GaiToolBillPlugin.KEY_CONFIG_VAR_NAME, varName);
                dynamicObject.set(KEY_CONFIG_VAR_VALUE, varType);
                dynamicObject.set(KEY_CONFIG_VAR_DESC, varDesc);
                billEntityCollection.add(dynamicObject);
            }

            this.getModel().updateEntryCache(billEntityCollection);
            this.getView().updateView(KEY_CONFIG_ENTITY);
        }
    }

    /**
     * Select Custom Operation
     */
    private void selectCustomAction() {
        // display test button
        this.getView().setVisible(Boolean.TRUE, CONTROL_COSMIC_ACTION_TEST);
        // Shows the custom action panel and its test button, hides both OpenAPI panels, and keeps
        // the number read-only.
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);
        // Configuring ThirdParty OpenAPI
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.TRUE, CUSTOM_ACTION_CONFIG);
    }

    /**
     * Initialize the tool type list
     */
    private void initToolTypeSelectCombo() {
        // The combo is given a single item, third-party OpenAPI, and is then disabled, so the type
        // cannot be changed through it here.
        List<ToolConstant.ToolType> types = new ArrayList<>();
        types.add(ToolConstant.ToolType.THIRD_OPENAPI);
        ComboEdit selector = this.getControl(CONTROL_AGENT_TYPE);
        List<ComboItem> items = new ArrayList<>(types.size());
        for (ToolConstant.ToolType type : types) {
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(type.getTypeName()));
            ci.setValue(type.getType());

            items.add(ci);
        }

        selector.setComboItems(items);
        this.getView().setEnable(false, CONTROL_AGENT_TYPE);
    }

    /**
     * Used for custom action copies: sets up the locked type combo, then shows the custom action
     * panels.
     */
    private void initCosmicAction() {
        // Tool Type List
        this.initToolTypeSelectCombo();

        this.selectCustomAction();
    }
}
