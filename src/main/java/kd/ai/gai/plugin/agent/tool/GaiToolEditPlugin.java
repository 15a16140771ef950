/*
 * Drives the edit form for one gai_tool record of the four kinds handled here (RESTful API,
 * action, MCP server and internal MCP built from open-API entries): it loads the record into the
 * form model, lets the user maintain auth, headers and the API list, and writes the record back on
 * save. The working state is one config JSON held in the page cache under TOOL_CONFIG_CACHE
 * followed by the tool number. initToolData and the build*List methods seed that entry, while
 * propertyChanged, the dialog callbacks in closedCallBack and syncTool rewrite it, and the test,
 * view and delete paths read it. On the save operation, beforeDoOperation takes the stored object
 * (or buildToolInfo's new one) and updateToolField merges model fields, the cached config and
 * per-row test and enable flags into config_tag before SaveServiceHelper persists it. Card entries
 * are rebuilt from the config's apiList, and several paths assume card row i matches apiList entry
 * i.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.mcp.spec.McpSchema;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form plugin for the tool edit page. Besides the lifecycle hooks, it receives the button clicks
 * registered in registerListener and, as a HyperLinkClickListener, hyperlink clicks on the MCP
 * tool card entry. Apart from the ToolPageCache it keeps no tool data in fields; handlers read
 * everything from the form model or the page cache.
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private final static String FORM_ID = "gai_tool_edit";
    /**
     * Key of the request-header entry (header_key and header_value rows). buildHeader clears and
     * refills it, but buildToolInfo, propertyChanged and updateToolField read the same entry
     * through the literal key, so both spellings must change together.
     */
    private final static String entryentity = "headerentryentity";
    /**
     * Containers for the OAuth, service-key and access-token credential fields. The select*
     * helpers further down leave at most one of these three visible.
     */
    private final static String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    /**
     * Prefix of the page-cache key for the working config JSON. The tool number is appended with
     * no separator, so tool-Ab12Cd34 uses gai_tool_configtool-Ab12Cd34. Changing tool_number in
     * the model therefore points later reads and writes at a different, possibly empty, entry.
     */
    private final static String TOOL_CONFIG_CACHE = "gai_tool_config";
    private final static String CONTROL_OPENAPI_AP = "openapi_ap";
    private final static String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";
    /**
     * Layout containers toggled by tool type: the auth area, the RESTful API list, the header
     * list, and the two action-tool containers for service and action names and the parameter
     * trees.
     */
    private final static String authContainer = "authinfo";
    private final static String apilistContainer = "apilistcontainer";
    private final static String headerContainer = "headercontainer";
    private final static String actionContainer = "actioncontainer";
    private final static String actionVarContainer = "actionvarcontainer";
    /**
     * Flex panels whose titles resetApiCount rewrites with an API count: FLEX_API_CONFIG for
     * RESTful tools and FLEX_MCP for both MCP kinds. The empty and non-empty MCP panels are shown
     * alternately, depending on whether apiList has entries.
     */
    private final static String FLEX_API_CONFIG = "apiconfig";
    private final static String FLEX_MCP = "flexmcp";
    private final static String FLEX_MCP_EMPTY = "flex_mcp_empty";
    private final static String FLEX_MCP_NOT_EMPTY = "flex_mcp_not_empty";
    /**
     * Buttons on the API card entry that are wired to click(). The add button has no branch there;
     * adding goes through the addapi operation in afterDoOperation.
     */
    private final static String buttonaddapi = "buttonap";
    private final static String btneditapi = "editapi";
    private final static String TOOL_BASIC_INFO_FORM_ID = "gai_tool_info";
    /**
     * Dialog used both to add an API (opened without data) and to edit one (given the apiInfo
     * custom parameter). Its result comes back as add_api_callback or edit_api_callback.
     */
    private final static String TOOL_APP_API_FORM_ID = "gai_tool_add_api";
    private final static String TOOL_EDIT_CALLBACK_KEY = "gai_tool_edit_callback";
    /**
     * Card entry that shows RESTful APIs. buildRESTfulApiList appends its rows in apiList order,
     * and the edit and test paths use this entry's current row index as an index into apiList.
     */
    private final static String apientryentity = "apientryentity";
    /**
     * Tree entries for action-tool input and output parameters. Their rows carry id and pid, which
     * buildParamJson turns into nested JSON.
     */
    private final static String INPUTTREE = "inputtree";
    private final static String OUTPUTTREE = "outputtree";
    /**
     * The 62 characters from which generateNumber draws the eight random characters of a new tool
     * number.
     */
    private final static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Card entry shared by MCP server and internal MCP tools. buildMCPToolList,
     * buildInternalMCPToolList and syncTool fill it, and updateToolField reads mcptool_test_status
     * and mcptool_enable back from it, keyed by operation id.
     */
    private final static String MCP_TOOL_ENTRY_ENTITY = "mcptoolentryentity";
    /**
     * 工具测试
     */
    private final static String btntestapi = "operation_test";
    /**
     * Keys of the alternative children in an API card row that show test state: passed, in
     * progress and failed, alongside the untested operation_test button above. The code shows one
     * of them and hides the rest. The key of the visible one is what click() and the testapi
     * operation store in test_api_status so it can be restored later.
     */
    private final static String btntestapiok = "test_ok";
    private final static String btntestingapi = "testing";
    private final static String btntestapifail = "test_fail";
    /**
     * Delete button on an API card row; click() removes both the row and the matching apiList
     * entries.
     */
    private final static String deleteapi = "deleteapi";
    private static final Logger log = LoggerFactory.getLogger(GaiToolEditPlugin.class);
    /**
     * Per-page helper keyed by the view's page id, created in initialize and exposed through
     * getCache.
     */
    private ToolPageCache cache;
    /**
     * Operation keys handled in afterDoOperation: resync the MCP tools, open the add-API dialog,
     * and open the open-API picker.
     */
    private final static String SYNC_TOOL = "synctool";
    private final static String ADD_API = "addapi";
    private final static String ADD_OPEN_API= "addopenapi";
    /**
     * Names of the MCP card's test-state children; the code below uses the same keys as string
     * literals.
     */
    private final static String btnmcptestapi = "mcp_operation_test";
    private final static String btnmcptestapiok = "mcp_test_ok";
    private final static String btnmcptestingapi = "mcp_testing";
    private final static String btnmcptestapifail = "mcp_test_fail";
    /**
     * Page-cache key, used whole rather than as a prefix, of a JSON object that maps tool names to
     * generated picture paths. Renaming a tool back to an earlier name therefore reuses that
     * picture instead of generating another one.
     */
    private static final String CACHE_KEY_PREFIX = "toolname_images_cache";
    /**
     * Toolbar item that reruns MCP synchronisation; several places also hide it through its
     * literal key.
     */
    private static final String BTN_SYNC_TOOL = "advconbaritemap12";
    /**
     * Shared Gson instance used only to read and write the name-to-picture map.
     */
    private static final Gson gson = new Gson();
    /**
     * Page-cache key for the tool's source. It holds CUSTOMIZE for a new tool and the stored
     * source for a loaded one, and the edit-API dialog receives it as the source field of apiInfo.
     */
    private static final String TOOL_SOURCE_CACHE = "_tool_source_cache_";



    /**
     * Creates the ToolPageCache once per plugin instance; the null check keeps a repeated
     * initialize call from replacing it.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (cache == null) {
            cache = new ToolPageCache(this.getView().getPageId());
        }
    }

    public ToolPageCache getCache() {
        return cache;
    }

    /**
     * Wires the add, edit and delete API buttons and the four test-state children to click(),
     * toolbar items to itemClick(), and hyperlinks in the MCP card entry to hyperLinkClick(). The
     * test children are looked up as plain Control and cast to ISuportClick, so those keys must
     * resolve to clickable controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btnaddapi = this.getControl(buttonaddapi);
        btnaddapi.addClickListener(this);
        Button btnEditapi = this.getControl(btneditapi);
        btnEditapi.addClickListener(this);

        Button btndeleteapi = this.getControl(deleteapi);
        btndeleteapi.addClickListener(this);

        Control btntestapi = this.getControl(GaiToolEditPlugin.btntestapi);
        ((ISuportClick) btntestapi).addClickListener(this);

        Control btntestapifail = this.getControl(GaiToolEditPlugin.btntestapifail);
        ((ISuportClick) btntestapifail).addClickListener(this);

        Control btntestapiok = this.getControl(GaiToolEditPlugin.btntestapiok);
        ((ISuportClick) btntestapiok).addClickListener(this);

        Control btntestingapi = this.getControl(GaiToolEditPlugin.btntestingapi);
        ((ISuportClick) btntestingapi).addClickListener(this);
        this.addItemClickListeners("toolbarap");
        CardEntry cardEntry = this.getControl(MCP_TOOL_ENTRY_ENTITY);
        cardEntry.addHyperClickListener(this);
    }

    /**
     * Sets up a freshly opened page in one of two ways. With a toolId custom parameter,
     * initToolData loads the stored tool; without one, a new tool is started with a random number
     * and the type chosen before opening. The shared tail then converts tool_type back to its key
     * and hides the containers that do not belong to that type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every credential panel starts hidden; showAuthInfo or a later auth_selector change
        // reveals the one that applies.
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_SERVICE_AUTH_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP,CONTROL_OPENAPI_AP});
        // Present when an existing tool is opened for editing or copying, and absent for a new
        // tool.
        Long toolId = (Long) this.getView().getFormShowParameter().getCustomParam("toolId");
        if (null != toolId) {
            initToolData(toolId);
        } else {
            // The pickers open a new tool with the basic-info dialog's answer instead, its type
            // under radiogroupfield.
            JSONObject basicInfo = (JSONObject) this.getView().getFormShowParameter().getCustomParam("toolbasicinfo");
            String type = null == basicInfo ? (String) this.getView().getFormShowParameter().getCustomParam("toolType")
                : basicInfo.getString("radiogroupfield");
            // New tools take the CUSTOMIZE source; initToolData fills the same key from the stored
            // source.
            getPageCache().put(TOOL_SOURCE_CACHE, ToolConstant.ToolSource.CUSTOMIZE.getSource());
            // tool_type holds the type's display name, not its key. A type key that matches no
            // ToolType, null included, leaves findFirst() empty, and get() then throws
            // NoSuchElementException.
            String typeName = Arrays.stream(ToolConstant.ToolType.values()).filter(v -> v.getType().equals(type)).findFirst().get().getTypeName();
            // The number is generated on each open of a new tool, tool- followed by eight
            // characters. It also names this tool's config entry in the page cache.
            String number = this.generateNumber();
            this.getModel().setValue("tool_number", number);
            this.getModel().setValue("tool_type", typeName);
            if (null != basicInfo) {
                fillBasicInfo(basicInfo, type);
            }
            // advconbaritemap3 stays hidden until the API list has content; the add and edit
            // callbacks show it again.
            this.getView().setVisible(false, new String[]{CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP, "advconbaritemap3"});
            // Branches on the raw type key. Action tools hide the auth area. Both MCP kinds hide
            // the non-empty MCP panel, the sync item and the RESTful and action containers, since
            // a new tool has no tools listed yet. Other types hide the action containers and the
            // action test item.
            if (type.equals("cosmic_action")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{authContainer, "advconap"});
            } else if (type.equals(ToolConstant.ToolType.MCP_TOOL.getType())|| type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_MCP_NOT_EMPTY,BTN_SYNC_TOOL,ADD_OPEN_API,CONTROL_SERVICE_AUTH_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP,CONTROL_OPENAPI_AP,actionContainer, actionVarContainer, "api_entity_container", "baractiontest"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_SERVICE_AUTH_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP,CONTROL_OPENAPI_AP,actionContainer, actionVarContainer, "api_entity_container", "baractiontest"});
            }
            // Internal MCP tools do not let the user pick an auth type.
            if(type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())){
                this.getView().setEnable(Boolean.FALSE, new String[]{"auth_selector"});
            }
            // MCP server tools get the reduced auth list from getMCPAuthComboItem: no auth and
            // service key.
            if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType())){
                List<ComboItem> paramItems = getMCPAuthComboItem();
                ComboEdit inputSourceParam = this.getControl("auth_selector");
                inputSourceParam.setComboItems(paramItems);
            }
        }

        // Placeholder texts for the empty API and MCP panels. textfield2 may be set again below,
        // depending on the type.
        this.getModel().setValue("textfield",ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("picture_title",ResManager.loadKDString("工具标识", "GaiToolEditPlugin_28", "ai-gai-plugin", new Object[0]));
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"tool_type"});
        // Maps the display name in tool_type back to its key. If no ToolType has that display
        // name, toolType keeps the display name, no key comparison below matches, and every branch
        // that hides controls for other types runs.
        String toolType = (String)this.getModel().getValue("tool_type");
        ToolConstant.ToolType[] toolTypes = ToolConstant.ToolType.values();
        for (ToolConstant.ToolType type : toolTypes) {
            if (type.getTypeName().equals(toolType)) {
                toolType = type.getType();
                break;
            }
        }
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{authContainer, FLEX_MCP});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{actionContainer, actionVarContainer});
        }

        if (!ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{apilistContainer, headerContainer, "too_url"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_MCP});
        }

        // Both of the last two checks can run. A RESTful or action tool first gets the
        // GaiToolEditPlugin_25 text in textfield2 and then has it overwritten by the
        // GaiToolEditPlugin_26 text. An MCP server tool keeps only the second text, and an
        // internal MCP tool only the first.
        if (!ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonap2", "advconbaritemap12", "mcp_url"});
            this.getModel().setValue("textfield2", ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        }
        if (!ToolConstant.ToolType.INTERNAL_MCP.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonap21", "tool_cloud",ADD_OPEN_API});
            this.getModel().setValue("textfield2", ResManager.loadKDString("暂无接口，请先同步", "GaiToolEditPlugin_26", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * Takes over the basic-info dialog's answer: name, description, picture, URL, headers, app and
     * group.
     */
    private void fillBasicInfo(JSONObject basicInfo, String type) {
        this.getModel().setValue("tool_name", basicInfo.getString("name"));
        this.getModel().setValue("tool_description", basicInfo.getString("description"));
        if (StringUtils.isNotEmpty(basicInfo.getString("picture"))) {
            this.getModel().setValue("picture", basicInfo.getString("picture"));
        }
        // Only MCP server tools store the URL in mcp_url. Every other type, internal MCP included,
        // uses too_url, which buildToolInfo prefers when both are set.
        this.getModel().setValue(ToolConstant.ToolType.MCP_TOOL.getType().equals(type) ? "mcp_url" : "too_url", basicInfo.getString("tool_url"));
        JSONArray headers = basicInfo.getJSONArray("headerList");
        // The loop condition skips a missing headerList. Rows are appended to any header rows that
        // already exist.
        for (int i = 0; null != headers && i < headers.size(); i++) {
            int row = this.getModel().createNewEntryRow("headerentryentity");
            this.getModel().setValue("header_key", headers.getJSONObject(i).getString("key"), row);
            this.getModel().setValue("header_value", headers.getJSONObject(i).getString("value"), row);
        }
        // The app is looked up by a string id and the group by a long id from the answer; absent
        // keys leave those fields empty.
        if (null != basicInfo.get("app")) {
            this.getModel().setValue("serviceapp", BusinessDataServiceHelper.loadSingleFromCache(basicInfo.getString("app"), "bos_devportal_bizapp"));
        }
        if (null != basicInfo.get("group")) {
            this.getModel().setValue("tool_group", BusinessDataServiceHelper.loadSingleFromCache(basicInfo.getLong("group"), "gai_tool_group"));
        }
    }

    /**
     * Fills the picture field for the current tool name. A picture cached under that name in the
     * page cache wins. Otherwise ImageParam.createImages is asked for one, and a returned path is
     * both cached and set.
     */
    private void handleImageForSelectedProgramme() {

        // 获取名称用于缓存key
        String name = ((OrmLocaleValue)getModel().getValue("tool_name")).getLocaleValue();

        // 根据名称从缓存值取图片
        Optional<String> cachedImage = getImageFromCache(name);
        if (cachedImage.isPresent()) {
            getModel().setValue("picture", cachedImage.get());
            return;
        }


        // An empty Optional leaves picture unchanged, so callers that check for an empty picture
        // will try again on their next trigger.
        Optional<String> images = ImageParam.createImages(name, "tool");
        images.ifPresent(imagePath -> {
            saveImageToCache(name,imagePath);
            getModel().setValue("picture",imagePath);
        });

    }

    /**
     * Reads the whole name-to-path map from one page-cache entry. An entry that cannot be parsed
     * is logged and treated as a miss, so the caller falls back to generating an image.
     */
    private Optional<String> getImageFromCache(String programmeName) {
        String cacheContent = this.getPageCache().get(CACHE_KEY_PREFIX);
        if (StringUtils.isEmpty(cacheContent)) {
            return Optional.empty();
        }
        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return Optional.ofNullable(imageMap.get(programmeName));
        } catch (Exception e) {
            log.error("Failed to deserialize image cache: cache_key={}, error={}", CACHE_KEY_PREFIX, e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Read-modify-write of the same map: with cache {"A":"p1"}, saving B→p2 leaves
     * {"A":"p1","B":"p2"}. If the stored JSON cannot be parsed, it is replaced by a map that holds
     * just the new entry, so earlier entries are lost.
     */
    private void saveImageToCache(String toolName, String imagePath) {
        String cacheContent = this.getPageCache().get(CACHE_KEY_PREFIX);
        Map<String, String> imageMap;
        if (StringUtils.isEmpty(cacheContent)) {
            imageMap = new HashMap<>();
        } else {
            try {
                imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                log.error("Failed to deserialize image cache while saving: cache_key={}, error={}", CACHE_KEY_PREFIX, e.getMessage(), e);
                imageMap = new HashMap<>();
            }
        }
        imageMap.put(toolName, imagePath);
        this.getPageCache().put(CACHE_KEY_PREFIX, gson.toJson(imageMap));
    }

    /**
     * Creates an unsaved gai_tool object from the current model values for the first save of a new
     * tool. It sets status C, enable 0, source customize, the current user as creator and
     * modifier, and the current org. It also writes the resulting config to the page cache and
     * puts the object into tool_detail, from where beforeDoOperation passes it on to
     * updateToolField.
     */
    private DynamicObject buildToolInfo() {

        String picture =  (String) this.getModel().getValue("picture");
        // Display name back to type key, as in afterCreateNewData; when nothing matches, the
        // display name is what gets stored as tool_type.
        String toolType = (String) this.getModel().getValue("tool_type");
        ToolConstant.ToolType[] toolTypes = ToolConstant.ToolType.values();
        for (ToolConstant.ToolType type : toolTypes) {
            if (type.getTypeName().equals(toolType)) {
                toolType = type.getType();
                break;
            }
        }
        String number = (String) this.getModel().getValue("tool_number");
        OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue("tool_description");
        DynamicObject cloud = (DynamicObject) this.getModel().getValue("tool_cloud");
        DynamicObject group = (DynamicObject) this.getModel().getValue("tool_group");
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("tool_name");
        OrmLocaleValue illustrate = (OrmLocaleValue) this.getModel().getValue("illustrate");
        String url = (String) this.getModel().getValue("too_url");
        String mcpUrl = (String) this.getModel().getValue("mcp_url");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        dynamicObject.set("number", number);
        dynamicObject.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("picture", picture);
        dynamicObject.set("source", "customize");
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // The org is loaded from the current request context's org id.
        dynamicObject.set("org", BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.getOrCreate().getOrgId()), "bos_org"));
        dynamicObject.set("group", group);
        dynamicObject.set("cloud", cloud);
        // When an app is chosen, its id is kept under tool_app_id_ plus the number so
        // updateToolField can reload the app at save time. The cloud is then replaced by the app's
        // bizcloud in both the model and the object, overriding the tool_cloud read above.
        if (null != this.getModel().getValue("serviceapp")) {
            DynamicObject appObject = (DynamicObject)this.getModel().getValue("serviceapp");
            String appid = appObject.getString("id");
            this.getPageCache().put("tool_app_id_" + dynamicObject.getString("number"), appid);
            dynamicObject.set("app", appObject);
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appid, "bos_devportal_bizapp");
            this.getModel().setValue("tool_cloud", app.getDynamicObject("bizcloud"));
            dynamicObject.set("cloud", app.getDynamicObject("bizcloud"));
        }
        dynamicObject.set("tool_type", toolType);
        dynamicObject.set("description", description);
        dynamicObject.set("name", name);
        dynamicObject.set("illustrate", illustrate);
        JSONObject config = new JSONObject();
        // Starts from the cached config, so an apiList and auth sub-configs built during editing
        // are kept; only url, authtype and headerList are written below.
        if (StringUtils.isNotEmpty(getPageCache().get(TOOL_CONFIG_CACHE + dynamicObject.getString("number")))) {
            config = JSONObject.parseObject(getPageCache().get(TOOL_CONFIG_CACHE + dynamicObject.getString("number")));
        }
        // too_url wins when it is non-empty; otherwise mcp_url is used, which may be null.
        config.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
        // authtype is reset to no auth here. For RESTful and MCP types, updateToolField later
        // writes the selector's value through buildAuthInfo before the object is saved.
        config.put("authtype", AuthType.NO_AUTH.getType());
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
        // Headers are written only when rows exist; with none, a headerList already in the cached
        // config stays.
        if (entryentity.size() > 0) {
            JSONArray headerlist = new JSONArray();
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entity = (DynamicObject)entryentity.get(i);
                JSONObject headerParam = new JSONObject();
                headerParam.put("key", entity.getString("header_key"));
                headerParam.put("value", entity.getString("header_value"));
                headerlist.add(headerParam);
            }
            config.put("headerList", headerlist);
        }
        // picture was read before this call, so the object keeps the old value for now;
        // updateToolField copies the model's picture into the object afterwards.
        if(StringUtils.isEmpty((String)this.getModel().getValue("picture"))){
            handleImageForSelectedProgramme();
        }
        dynamicObject.set("config_tag", config.toJSONString());
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", 0);
        // The cache and the object carry the same config, so later handlers read what will be
        // saved.
        this.getPageCache().put(TOOL_CONFIG_CACHE + dynamicObject.getString("number"), config.toJSONString());
        this.getModel().setValue("tool_detail", dynamicObject);
        return dynamicObject;
    }

    /**
     * Replaces the header rows with the config's headerList. A missing or empty list returns early
     * and leaves the existing rows, so this method never clears the headers to nothing.
     */
    private void buildHeader(JSONObject swagger) {
        JSONArray headerList = swagger.getJSONArray("headerList");
        if (null == headerList || headerList.size() == 0) {
            return;
        }
        int size = getModel().getEntryEntity(entryentity).size();
        // Deleting index 0 once per row empties the entry: with 3 rows, row 0 is removed three
        // times while the others shift up.
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                getModel().deleteEntryRow(entryentity, 0);
            }
        }
        // The entry is empty at this point, so list index i becomes row i.
        getModel().batchCreateNewEntryRow(entryentity, headerList.size());
        for (int i = 0; i < headerList.size(); i++) {
            JSONObject header = headerList.getJSONObject(i);
            this.getModel().setValue("header_key", header.getString("key"), i);
            this.getModel().setValue("header_value", header.getString("value"), i);
        }
    }

    /**
     * Builds tool- plus eight characters drawn from charSet with SecureRandom, giving a
     * 13-character number such as tool-Xy3Kp09A.
     */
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
     * Keeps the cached config in step with field edits. The config is read from the page cache or,
     * when none exists yet, seeded from the URL, no auth and the header rows. One branch then
     * updates it for the changed property, and it is written back at the end whatever the property
     * was, so the first change of any field creates the cache entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined; its row index drives the card-entry
        // branches.
        ChangeData data = e.getChangeSet()[0];
        JSONObject configTag = new JSONObject();
        String configTagStr = this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
        if (StringUtils.isEmpty(configTagStr)) {
            String url = (String) this.getModel().getValue("too_url");
            String mcpUrl = (String) this.getModel().getValue("mcp_url");
            configTag.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
            configTag.put("authtype", AuthType.NO_AUTH.getType());
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
            if (entryentity.size() > 0) {
                JSONArray headerlist = new JSONArray();
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject entity = (DynamicObject)entryentity.get(i);
                    JSONObject headerParam = new JSONObject();
                    headerParam.put("key", entity.getString("header_key"));
                    headerParam.put("value", entity.getString("header_value"));
                    headerlist.add(headerParam);
                }
                configTag.put("headerList", headerlist);
            }
        } else {
            configTag = JSONObject.parseObject(configTagStr);
        }
        // Switching the auth type. If the config already has this type's sub-config, the fields
        // are refilled from it. Otherwise the other two sub-configs are dropped and a new one is
        // built from the current field values. Example: choosing service on a config that holds
        // only oauthConfig removes oauthConfig and adds serviceConfig. Going back to oauth then
        // builds from the field values, since oauthConfig is gone.
        if (propertyName.equals("auth_selector") && null != data.getNewValue()) {
            //鉴权方式选择变更
            switch (data.getNewValue().toString()) {
                case "oauth":
                    selectOAuth();
                    if (configTag.containsKey("oauthConfig")) {
                        JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                        this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                        this.getModel().setValue("client_secret", oauthConfig.getString("client_secret"));
                        this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                        this.getModel().setValue("scope", oauthConfig.getString("scope"));
                        this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    } else {
                        configTag.remove("cosmicAccessTokenConfig");
                        configTag.remove("serviceConfig");
                        JSONObject oauthConfig = new JSONObject();
                        oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                        oauthConfig.put("client_secret", this.getModel().getValue("client_secret"));
                        oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                        oauthConfig.put("scope", this.getModel().getValue("scope"));
                        oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                        configTag.put("oauthConfig", oauthConfig);
                    }
                    break;
                case "service":
                    selectServiceAuth();
                    if (configTag.containsKey("serviceConfig")) {
                        JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                        this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                        this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                        this.getModel().setValue("param_value", serviceConfig.getString("paramValue"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("cosmicAccessTokenConfig");

                        JSONObject serviceConfig = new JSONObject();
                        serviceConfig.put("location", this.getModel().getValue("key_selector"));
                        serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                        serviceConfig.put("paramValue", this.getModel().getValue("param_value"));
                        configTag.put("serviceConfig", serviceConfig);
                    }
                    break;
                case "cosmic_access_token":
                    selectCosmicAccessToken();
                    if (configTag.containsKey("cosmicAccessTokenConfig")) {
                        JSONObject cosmicAccessTokenConfig = JSONObject.parseObject(configTag.getString("cosmicAccessTokenConfig"));
                        this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                        this.getModel().setValue("cosmic_client_secret", cosmicAccessTokenConfig.getString("client_secret"));
                        this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                        this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                        this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("serviceConfig");
                        JSONObject cosmicAccessTokenConfig = new JSONObject();
                        cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                        cosmicAccessTokenConfig.put("client_secret", this.getModel().getValue("cosmic_client_secret"));
                        cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                        cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                        cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                        configTag.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    }
                    break;
                // No auth only hides the panels; sub-configs already in the config remain.
                case "noauth":
                default:
                    selectNOauth();
                    break;
            }
            // The stored authtype is the raw selector value, including values that fell into the
            // default case.
            configTag.put("authtype", data.getNewValue().toString());
        } else if (propertyName.equals("cosmic_client_id") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_id", data.getNewValue());
        } else if (propertyName.equals("cosmic_client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_secret", data.getNewValue());
        } else if (propertyName.equals("cosmic_username") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("username", data.getNewValue());
        } else if (propertyName.equals("cosmic_accountid") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("accountId", data.getNewValue());
        } else if (propertyName.equals("cosmic_token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("token_url", data.getNewValue());
        } else if (propertyName.equals("client_id") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("client_id", data.getNewValue());
        } else if (propertyName.equals("client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("client_secret", data.getNewValue());
        } else if (propertyName.equals("token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("token_url", data.getNewValue());
        } else if (propertyName.equals("scope") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("scope", data.getNewValue());
        } else if (propertyName.equals("authorization_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("authorization_url", data.getNewValue());
        } else if (propertyName.equals("key_selector") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("location", data.getNewValue());
        } else if (propertyName.equals("param_name") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramName", data.getNewValue());
        } else if (propertyName.equals("param_value") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramValue", data.getNewValue());
        } else if (propertyName.equals("mcp_url") && null != data.getNewValue()) {
            configTag.put("url", data.getNewValue());
        } else if (propertyName.equals("too_url") && null != data.getNewValue()) {
            configTag.put("url", data.getNewValue());
        } else if (propertyName.equals("enable") && (Boolean)data.getNewValue()) {
            int selectRow = data.getRowIndex();
            String testStatus = ((DynamicObject)this.getModel().getEntryEntity(apientryentity).get(selectRow)).getString("test_status");
            if (testStatus.equals("1")) {
                String message = ResManager.loadKDString("启用失败，api测试不通过。", "GaiToolEditPlugin_11", "ai-gai-plugin", new Object[0]);
                ((DynamicObject)this.getModel().getEntryEntity(apientryentity).get(selectRow)).set("enable", Boolean.valueOf(false));
                this.getView().showErrorNotification(message);
            } else if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                ((DynamicObject)this.getModel().getEntryEntity(apientryentity).get(selectRow)).set("enable", Boolean.valueOf(false));
                this.getView().updateView("enable", selectRow);
                this.getView().showErrorNotification(ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
            } else {
                CardEntry cardEntry = this.getControl(apientryentity);
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            }
        } else if (propertyName.equals("enable") && !(Boolean)data.getNewValue()) {
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl(apientryentity);
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("apicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
        } else if (propertyName.equals("mcptool_enable") && (Boolean)data.getNewValue()) {
            int selectRow = data.getRowIndex();
            String testStatus = ((DynamicObject)this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY).get(selectRow)).getString("mcptool_test_status");
            if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                ((DynamicObject)this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY).get(selectRow)).set("mcptool_enable", Boolean.valueOf(false));
                this.getView().updateView("mcptool_enable", selectRow);
                this.getView().showErrorNotification(ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
            } else {
                CardEntry cardEntry = this.getControl(MCP_TOOL_ENTRY_ENTITY);
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            }
        } else if (propertyName.equals("mcptool_enable") && !(Boolean)data.getNewValue()) {
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl(MCP_TOOL_ENTRY_ENTITY);
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("mcpapicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
        } else if (propertyName.equals("tool_name") && null != data.getNewValue() && StringUtils.isEmpty((String)this.getModel().getValue("picture"))) {
            handleImageForSelectedProgramme();
        }
        // The key uses the current tool_number, so after the number is edited, later writes go to
        // a new entry.
        this.getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configTag.toJSONString());
    }

    /**
     * Dispatches dialog results by action id: an added or edited RESTful API, the result of a
     * RESTful or MCP test, and the open-API picker for internal MCP tools. Each branch updates the
     * cached config and rebuilds or restyles the relevant card entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The edited API returns here. The row it replaces was stored as editapi_row when click()
        // opened the dialog.
        if (action.equals("edit_api_callback") && null != returnData) {
            JSONObject apiInfo = (JSONObject)returnData;
            if (null != apiInfo) {
                //下标
                int selectRow = Integer.parseInt(getPageCache().get("editapi_row"));
                // A missing cache entry parses to null and is replaced by an empty config.
                String configTag = getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"));
                JSONObject configJson = JSONObject.parseObject(configTag);
                if (null == configJson) {
                    configJson = new JSONObject();
                }
                // Without an apiList, the edited API becomes its only entry. Otherwise it replaces
                // the entry at the stored row only if checkApiChanged finds a difference; when it
                // finds none, nothing is rebuilt.
                JSONArray apiList = configJson.getJSONArray("apiList");
                Boolean isChanged = false;
                if (null == apiList) {
                    //新增
                    apiList = new JSONArray();
                    apiList.add(apiInfo);
                    isChanged = true;
                } else {
                    if (checkApiChanged(apiInfo, selectRow, apiList)) {
                        apiList.set(selectRow, apiInfo);
                        isChanged = true;
                    }
                }
                if (isChanged) {
                    configJson.put("apiList", apiList);
                    // Rebuild: every card row is removed and buildRESTfulApiList recreates them
                    // from the updated list, with ispreset false so the edit controls are not
                    // locked.
                    int size = this.getModel().getEntryEntity(apientryentity).size();
                    for (int i = 0; i < size; i++) {
                        getModel().deleteEntryRow(apientryentity, 0);
                    }
                    this.getView().setVisible(false, new String[]{"api_empty_container"});
                    this.getView().setVisible(true, new String[]{"api_entity_container", "advconbaritemap3"});
                    buildRESTfulApiList(configJson, false);
                    getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJson.toJSONString());
                }
            }
        } else if (action.equals("add_api_callback") && null != returnData) {
            JSONObject apiInfo = (JSONObject)returnData;
            if (null != apiInfo) {
                String configTag = getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"));
                JSONObject configJson = JSONObject.parseObject(configTag);
                if (null == configJson) {
                    configJson = new JSONObject();
                }
                // Duplicates are detected by operationId. On a match the error is shown, and
                // neither the config nor the card entry changes.
                JSONArray apiList = configJson.getJSONArray("apiList");
                if (null == apiList) {
                    apiList = new JSONArray();
                    apiList.add(apiInfo);
                } else {
                    for (int i = 0; i < apiList.size(); i++) {
                        JSONObject api = apiList.getJSONObject(i);
                        if (api.getString("operationId").equals(apiInfo.getString("operationId"))) {
                            String message = ResManager.loadKDString("新增的api路径和请求方法已存在！", "GaiToolEditPlugin_13", "ai-gai-plugin", new Object[0]);
                            this.getView().showErrorNotification(message);
                            return;
                        }
                    }
                    apiList.add(apiInfo);
                }
                // The same full rebuild as for an edit, plus the form is flagged as changed so
                // closing asks for confirmation.
                configJson.put("apiList", apiList);
                int size = this.getModel().getEntryEntity(apientryentity).size();
                for (int i = 0; i < size; i++) {
                    getModel().deleteEntryRow(apientryentity, 0);
                }
                this.getView().setVisible(false, new String[]{"api_empty_container"});
                this.getView().setVisible(true, new String[]{"api_entity_container", "advconbaritemap3"});
                buildRESTfulApiList(configJson, false);
                getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJson.toJSONString());
                this.getView().getModel().setDataChanged(true);
            }
        } else if (action.equals("afterTestApiCallback")) {
            JSONObject data = (JSONObject)closedCallBackEvent.getReturnData();
            if (data != null) {
                String errorCode = data.getString("errCode");
                String operationId = data.getString("operationId");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apientryentity");
                int row = 0;
                DynamicObject selectData = null;
                for (; row < entryEntity.size(); row++) {
                    DynamicObject v = (DynamicObject)entryEntity.get(row);
                    if (v.getString("operationId").equals(operationId)) {
                        selectData = v;
                        break;
                    }
                }
                // When no row carries that operationId, the failure state is shown and the config
                // is left alone.
                if (null == selectData) {
                    ((CardEntry)this.getControl("apientryentity")).setChildVisible(false, row, new String[]{"operation_test", "test_ok", "testing"});
                    ((CardEntry)this.getControl("apientryentity")).setChildVisible(true, row, new String[]{"apistatusfail", "test_fail"});
                    String message = ResManager.loadKDString("测试接口异常。", "GaiToolEditPlugin_1", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return;
                }
                // Both the card row and the cached apiList entry receive the status, so it
                // survives a rebuild from the config; the enable checkbox is unlocked only on a
                // pass.
                JSONObject config = JSONObject.parseObject(getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number")));
                JSONArray apiList = config.getJSONArray("apiList");
                for (int i = 0; i < apiList.size(); i++) {
                    JSONObject apiJSON = apiList.getJSONObject(i);
                    if (apiJSON.getString("operationId").equals(operationId)) {
                        if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                            this.getModel().setValue("test_status", "0", row);
                            apiJSON.put("testStatus", "0");
                            ((CardEntry)this.getControl("apientryentity")).setChildVisible(false, row, new String[]{"apistatusfail", "operation_test", "test_fail", "testing"});
                            ((CardEntry)this.getControl("apientryentity")).setChildVisible(true, row, new String[]{"apistatus_ok", "test_ok"});
                            ((CardEntry)this.getControl("apientryentity")).setChildEnable(true, row, new String[]{"enable"});
                        } else {
                            this.getModel().setValue("test_status", "1", row);
                            apiJSON.put("testStatus", "1");
                            ((CardEntry)this.getControl("apientryentity")).setChildVisible(true, row, new String[]{"apistatusfail", "test_fail"});
                            ((CardEntry)this.getControl("apientryentity")).setChildVisible(false, row, new String[]{"apistatus_ok", "operation_test", "test_ok", "testing"});
                        }
                        apiList.set(i, apiJSON);
                    }
                }
                config.put("apiList", apiList);
                getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), config.toJSONString());
            } else {
                Integer apiRow = Integer.valueOf(getPageCache().get("test_api_row"));
                String testApiStatus = getPageCache().get("test_api_status");
                ((CardEntry)this.getControl("apientryentity")).setChildVisible(false, apiRow, new String[]{"testing"});
                ((CardEntry)this.getControl("apientryentity")).setChildVisible(true, apiRow, new String[]{testApiStatus});
            }
        } else if (action.equals("afterTestMcpToolCallback")) {
            JSONObject data = (JSONObject)closedCallBackEvent.getReturnData();
            if (data != null) {
                String errorCode = data.getString("errCode");
                String operationId = data.getString("operationId");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY);
                int row = 0;
                DynamicObject selectData = null;
                for (; row < entryEntity.size(); row++) {
                    DynamicObject v = (DynamicObject)entryEntity.get(row);
                    if (v.getString("mcptool_operationId").equals(operationId)) {
                        selectData = v;
                        break;
                    }
                }
                if (null == selectData) {
                    String message = ResManager.loadKDString("测试工具异常。", "GaiToolEditPlugin_6", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return;
                }
                if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                    this.getModel().setValue("mcptool_test_status", Integer.valueOf(0), row);
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_testing"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, row, new String[]{"mcptool_status_ok", "mcp_test_ok"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildEnable(true, row, new String[]{"enable"});
                } else if (StringUtils.equalsIgnoreCase(errorCode, "1")) {
                    this.getModel().setValue("mcptool_test_status", Integer.valueOf(1), row);
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, row, new String[]{"mcptool_status_fail", "mcp_test_fail"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
                }
            } else {
                EntryGrid entryGrid = (EntryGrid)this.getControl(MCP_TOOL_ENTRY_ENTITY);
                int row = entryGrid.getEntryState().getFocusRow();
                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, row, new String[]{"mcp_operation_test"});
                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcp_test_ok", "mcp_testing", "mcp_testing"});
            }
        }else if (action.equals("select_openapi_callback") && null != returnData) {
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection)returnData;
            List<Object> apiIds = new ArrayList(0);
            selectRows.forEach(rowx -> apiIds.add(rowx.getPrimaryKeyValue()));
            // The picked rows are loaded in one call and the map's values are used, so their order
            // follows the returned map rather than the pick order.
            List<DynamicObject> apis =  BusinessDataServiceHelper.loadFromCache(apiIds.toArray(), "openapi_apilist").values().stream().collect(Collectors.toList());

            JSONArray apiArrays = new JSONArray();
            for(DynamicObject api : apis) {
                JSONObject apiInfo = new JSONObject();
                String method = (api.getString("httpmethod").equals("0")) ? "GET" : "POST";
                apiInfo.put("method",method);
                apiInfo.put("name",api.getLocaleString("name").getLocaleValue());
                apiInfo.put("testStatus","");
                String readlocation = api.getString("urlformat").replaceAll("/", "_");
                apiInfo.put("operationId",method+readlocation);
                apiInfo.put("description",api.getString("discription"));
                apiInfo.put("enable","0");
                apiInfo.put("location",api.getString("urlformat"));
                apiInfo.put("contentType",method.equals("GET") ? "x-www-form-urlencoded" : "application/json");
                // These two model reads replace the enable and testStatus values put above.
                apiInfo.put("enable",this.getModel().getValue("enable"));
                apiInfo.put("testStatus",this.getModel().getValue("test_status"));
                apiInfo.put("openApiId",api.getLong("id"));
                apiArrays.add(apiInfo);
            }
            String configTag = getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"));
            JSONObject configJson = JSONObject.parseObject(configTag);
            if (null == configJson) {
                configJson = new JSONObject();
            }
            JSONArray apiList = configJson.getJSONArray("apiList");


            // Merge step. Entries whose openApiId matches a picked one are removed, with i--
            // keeping the index on the element that shifted into place, and then all picked
            // entries are appended. Example: list [A(1), B(2)] with picks {2, 3} gives [A(1), new
            // B(2), C(3)].
            if (null == apiList) {
                apiList = new JSONArray();
                apiList.addAll(apiArrays);
            } else {
                for (int i = 0; i < apiList.size(); i++) {
                    JSONObject api = apiList.getJSONObject(i);
                    // Ids are compared as strings on both sides, so a stored Long and a picked
                    // Long with the same value match.
                    List<String> operationId = apiArrays.stream().map(v-> ((JSONObject)v).getString("openApiId")).collect(Collectors.toList());
                    if(operationId.contains(api.getString("openApiId"))){
                        apiList.remove(api);
                        i--;
                    }
                }

                apiList.addAll(apiArrays);
            }
            configJson.put("apiList", apiList);
            // Clears the RESTful API rows and the MCP rows; buildInternalMCPToolList appends, so
            // the MCP entry must be empty before it runs.
            int size = this.getModel().getEntryEntity(apientryentity).size();
            for (int i = 0; i < size; i++) {
                getModel().deleteEntryRow(apientryentity, 0);
            }
            this.getView().setVisible(false, new String[]{"api_empty_container"});
            this.getView().setVisible(true, new String[]{FLEX_MCP_NOT_EMPTY,ADD_OPEN_API});
            this.getModel().deleteEntryData(MCP_TOOL_ENTRY_ENTITY);
            buildInternalMCPToolList(configJson);
            getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJson.toJSONString());
            this.getView().getModel().setDataChanged(true);
        }
    }

    /**
     * Reports a change when any key of the returned API is missing or null in the stored entry, or
     * holds a different value by equals. Keys present only in the stored entry do not count: old
     * {name:a, x:1} against new {name:a} gives false.
     */
    private boolean checkApiChanged(JSONObject apiInfo, int selectRow, JSONArray apiList) {
        JSONObject apiOldData = apiList.getJSONObject(selectRow);
        boolean change = false;
        Set<Map.Entry<String, Object>> entries = apiInfo.entrySet();
        for (Map.Entry<String, Object> entry: entries) {
            if (null == apiOldData.get(entry.getKey()) || !entry.getValue().equals(apiOldData.get(entry.getKey()))) {
                change = true;
                break;
            }
        }
        return change;
    }

    /**
     * Handles the API card buttons, with keys compared in lower case. The edit button opens the
     * API dialog for the current row, delete removes the row and its apiList entries, and the
     * test-state children start a test.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.lowerCase(key).equals("editapi")) {
            // The row index goes into the page cache because edit_api_callback runs after the
            // dialog closes and needs it to know which apiList entry to replace.
            String configTag = getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"));
            int selectRow = this.getModel().getEntryCurrentRowIndex(apientryentity);
            getPageCache().put("editapi_row", selectRow + "");
            JSONArray apiList = JSONObject.parseObject(configTag).getJSONArray("apiList");
            JSONObject apiInfo = apiList.getJSONObject(selectRow);
            // The source is added so the dialog receives it together with the API data.
            apiInfo.put("source", getPageCache().get(TOOL_SOURCE_CACHE));
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_APP_API_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setCustomParam("apiInfo", apiInfo);
            lsp.setShowTitle(false);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_api_callback"));
            getView().showForm(lsp);
        } else if (StringUtils.lowerCase(key).equals(deleteapi)) {
            // The row's operationid, not its index, selects which apiList entries are removed, so
            // every entry sharing that id goes.
            int selectRow = this.getModel().getEntryCurrentRowIndex(apientryentity);
            String deleteOperationid = ((DynamicObject)this.getModel().getEntryEntity(apientryentity).get(selectRow)).getString("operationid");
            getModel().deleteEntryRow(apientryentity, selectRow);
            // Config lookup order: the cache entry for the current number, then the cache entry
            // for the stored tool's number, then config_tag from the database. With neither a
            // cache entry nor a stored tool, a tip is shown and the method returns.
            String configTag = "";
            DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
            if (null != getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"));
            } else {
                if (null == toolDetail || null == toolDetail.getPkValue()) {
                    this.getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                    return;
                }
                if (null != getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"))) {
                    configTag = getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"));
                } else {
                    DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                    configTag = tool.getString("config_tag");
                }
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            JSONArray apiList = configJo.getJSONArray("apiList");
            List<JSONObject> deleteApis = apiList.stream().filter(v -> ((JSONObject)v).getString("operationId").equals(deleteOperationid)).map(v -> (JSONObject)v)
                    .collect(Collectors.toList());
            apiList.removeAll(deleteApis);
            configJo.put("apiList", apiList.toJSONString());
            getPageCache().put(TOOL_CONFIG_CACHE + getModel().getValue("tool_number"), configJo.toJSONString());
            // Once the last row is gone, the empty placeholder replaces the list.
            if (this.getModel().getEntryEntity(apientryentity).size() == 0) {
                this.getView().setVisible(false, new String[]{"api_entity_container"});
                this.getView().setVisible(true, new String[]{"api_empty_container"});
            }
        } else if (!StringUtils.lowerCase(key).equals("test_fail") && !StringUtils.lowerCase(key).equals("test_ok")
                && !StringUtils.lowerCase(key).equals("operation_test")) {
            if (StringUtils.lowerCase(key).equals("testing")) {
                operaTestApi();
            }
        } else {
            int selectRow = this.getModel().getEntryCurrentRowIndex(apientryentity);
            ((CardEntry)this.getControl("apientryentity")).setChildVisible(false, selectRow, new String[]{"test_fail", "test_ok", "operation_test"});
            ((CardEntry)this.getControl("apientryentity")).setChildVisible(true, selectRow, new String[]{"testing"});
            getPageCache().put("test_api_row", selectRow + "");
            getPageCache().put("test_api_status", key);
            operaTestApi();
        }
    }

    /**
     * Opens the API dialog without data; the result comes back as add_api_callback.
     */
    private void showAddApiForm() {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(TOOL_APP_API_FORM_ID);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "add_api_callback"));
        getView().showForm(lsp);
    }

    /**
     * Opens a multi-select lookup over openapi_apilist in a 1200 by 700 modal. With tool_cloud
     * set, rows are limited to apps of that cloud and version "2"; without it the list is
     * unfiltered. The selection returns as select_openapi_callback.
     */
    private void showOpenAPISelectList(){
        ListShowParameter lsp = new ListShowParameter();
        String billFormId = "openapi_apilist";
        lsp.setBillFormId(billFormId);
        lsp.setShowApproved(true);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        DynamicObject cloud = (DynamicObject) getModel().getValue("tool_cloud");
        if(null != cloud){
            QFilter qFilter = new QFilter("appid.bizcloud.Id", "=", cloud.getString("id"));
            qFilter = qFilter.and(new QFilter("version", "=", "2"));
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            lsp.setListFilterParameter(listFilterParameter);
        }

        lsp.setLookUp(true);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "select_openapi_callback"));
        getView().showForm(lsp);
    }

    /**
     * MCP工具只允许选择Service、Cosmic Access Token及不需要鉴权三种方式
     *
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        if ("auth_selector".equals(fieldName)) {
            String authtype = (String)e.getValue();
            String toolType = (String)this.getModel().getValue("tool_type");

            // tool_type holds the display name, so it is compared with getTypeName(); other tool
            // types accept any auth value here.
            if (ToolConstant.ToolType.MCP_TOOL.getTypeName().equals(toolType)) {
                if (!(AuthType.SERVICE.getType().equals(authtype) || AuthType.COSMIC_ACCESS_TOKEN.getType().equals(authtype)||AuthType.NO_AUTH.getType().equals(authtype)) ) {
                    // Cancelling the post-back and refreshing the field puts the previous choice
                    // back in the client.
                    this.getView().updateView(fieldName);
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持该鉴权方式", "GaiToolEditPlugin_8", "ai-gai-plugin", new Object[0]));
                }
            }


        }

    }

    /**
     * Acts after the toolbar operations complete. Sync runs at once when the MCP list is empty;
     * otherwise it runs after a confirm whose answer confirmCallBack handles. The two add
     * operations open their dialogs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if (eventArgs.getOperateKey().equals(SYNC_TOOL)) {
            DynamicObjectCollection mcpEntryEntity = this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY);
            if (mcpEntryEntity == null || mcpEntryEntity.isEmpty()) {
                this.syncTool();
            } else {
                ConfirmCallBackListener listener = new ConfirmCallBackListener(SYNC_TOOL, this);
                this.getView().showConfirm(ResManager.loadKDString("确定重新同步？", "GaiToolEditPlugin_10", "ai-gai-plugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
            }
        } else if (eventArgs.getOperateKey().equals(ADD_API)) {
            this.showAddApiForm();
        } else if (eventArgs.getOperateKey().equals(ADD_OPEN_API)){
            this.showOpenAPISelectList();
        }
    }


    /**
     * Handles the resync confirm (callback SYNC_TOOL) and the unsaved-changes prompt raised in
     * beforeClosed (bar_close). On yes to the latter, confirmClose is set to 1 before closing
     * again, which lets beforeClosed pass.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(SYNC_TOOL, callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                this.syncTool();
            }
        }
        if (StringUtils.equals("bar_close", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("confirmClose", "1");
                this.getView().close();
            }
        }
    }

    /**
     * Fetches the MCP server's tool list and rebuilds the MCP card entry and apiList from it,
     * keeping the enable flag for tools whose names were already listed. An exception here,
     * including JSON errors wrapped below, ends in a connection-failure notification with the last
     * part of its message; the cache is written only after a successful call.
     */
    private void syncTool() {
        try {
            String configTag = "";
            // The stored config_tag is the fallback. The page-cache entry overrides it when
            // present, because propertyChanged keeps unsaved edits such as the URL there.
            if (null != this.getModel().getValue("tool_detail")) {

                DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
                DynamicObject tool = BusinessDataServiceHelper.loadSingleFromCache(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
            if (null != getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"))) {
                configTag = getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
            }
            // No config at all is reported as a missing URL.
            if (StringUtils.isEmpty(configTag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("URL不能为空", "GaiToolInfoPlugin_3", "ai-gai-plugin", new Object[0]));
                return;
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            // Enable state of the current rows, keyed by tool name. Collectors.toMap throws
            // IllegalStateException if two rows share a name, and the catch below reports that as
            // a connection failure.
            Map<String, Boolean> nameEnableMap = this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY).stream().collect(Collectors.toMap(v -> v.getString("mcptool_name"), v->v.getBoolean("mcptool_enable")));
            // Auth from the current fields is added, so the server is queried with credentials
            // that may not be saved yet.
            this.buildAuthInfo(configJo);
            JSONArray apiListJa=new JSONArray();
            McpSchema.ListToolsResult listToolsResult = MCPService.getService().toolsList(configJo.toJSONString());
            int apiCount = 0;
            // An empty or null result shows the empty panel, and the config's apiList is then
            // replaced by an empty list.
            if (listToolsResult != null && CollectionUtils.isNotEmpty(listToolsResult.tools())) {
                apiCount = listToolsResult.tools().size();
                this.getView().setVisible(Boolean.FALSE, new String[]{"flex_mcp_empty"});
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_MCP_NOT_EMPTY,BTN_SYNC_TOOL});
                List<McpSchema.Tool> toolList = listToolsResult.tools();
                // Rows are replaced outright. A tool already enabled under the same name comes
                // back enabled, with status "0" and the passed state; others come back untested.
                // Example: with rows a (enabled) and b, a server returning a and c leaves a
                // enabled and passed, c untested, and b gone.
                this.getModel().deleteEntryData(MCP_TOOL_ENTRY_ENTITY);
                this.getModel().batchCreateNewEntryRow(MCP_TOOL_ENTRY_ENTITY, toolList.size());
                for (int row = 0; row < toolList.size(); row++) {
                    McpSchema.Tool mcpTool = toolList.get(row);
                    this.getModel().setValue("mcptool_operationid", mcpTool.name(), row);
                    this.getModel().setValue("mcptool_name", mcpTool.name(), row);
                    this.getModel().setValue("mcptool_test_status", nameEnableMap.getOrDefault(mcpTool.name(), false) ? "0" : "", row);
                    this.getModel().setValue("mcptool_description", mcpTool.description(), row);
                    if (nameEnableMap.getOrDefault(mcpTool.name(), false)) {
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, row, new String[]{"mcp_test_ok", "mcptool_status_ok"});
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcp_operation_test", "mcptool_status_fail", "mcp_test_fail", "mcp_testing"});
                    } else {
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, row, new String[]{"mcp_operation_test"});
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
                    }
                    this.getModel().setValue("mcptool_enable", nameEnableMap.getOrDefault(mcpTool.name(), false), row);
                    JSONObject apiInfoJo = new JSONObject();
                    apiInfoJo.put("testStatus", nameEnableMap.getOrDefault(mcpTool.name(), false) ? "0" : "");
                    apiInfoJo.put("enable", nameEnableMap.getOrDefault(mcpTool.name(), false));
                    apiInfoJo.put("name", mcpTool.name());
                    apiInfoJo.put("operationId", mcpTool.name());
                    apiInfoJo.put("description", mcpTool.description());
                    McpSchema.JsonSchema inputSchema = mcpTool.inputSchema();

                    try {
                        // Jackson serialises the schema's property map and fastjson re-parses it.
                        // Null properties serialise to null, parseObject returns null, and an
                        // empty object is used instead.
                        String inputParamsStr = new ObjectMapper().writeValueAsString(inputSchema.properties());
                        JSONObject jsonObject = JSONObject.parseObject(inputParamsStr);
                        if (null == jsonObject) {
                            jsonObject = new JSONObject();
                        }
                        checkMCPParams(jsonObject);
                        apiInfoJo.put("inputParams", jsonObject);
                        //特殊接口
                        if(StringUtils.contains(mcpTool.name(),"{id}")){
                            apiInfoJo.put("inputParams", JSONObject.parseObject("{\"id\":{\"description\":\"id" + ResManager.loadKDString("属性", "GaiToolEditPlugin_13885618", "ai-gai-plugin", new Object[0]) + "\",\"type\":\"string\"}}"));
                        }
                    } catch (JsonProcessingException e) {
                        // Wrapped so the outer catch handles it like any other sync failure.
                        throw new RuntimeException(e);
                    }
                    apiListJa.add(apiInfoJo);

                    // Shows up to five parameter names in mcp_api_var_0 to 4; unused slots are
                    // hidden. With more than five, slot 4 shows ... instead of the fifth name.
                    // Seven parameters give four names and ...; exactly five give five names;
                    // three give three names and hide slots 3 and 4.
                    if (inputSchema.properties() != null) {
                        Map<String, McpSchema.JsonSchema> properties = inputSchema.properties();
                        Set<String> propertiesSet = properties.keySet();
                        for (int p = 0; p < 5; p++) {
                            if (p < propertiesSet.size()) {
                                if (p == 4 && propertiesSet.size() > 5) {
                                    this.getModel().setValue("mcp_api_var_" + p, "...", row);
                                } else {
                                    // The order of names follows the property map's key iteration.
                                    String paramName = ((String[])propertiesSet.toArray(new String[0]))[p];
                                    this.getModel().setValue("mcp_api_var_" + p, paramName, row);
                                }
                            } else {
                                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, row, new String[]{"mcp_api_var_" + p});
                            }
                        }
                    }
                }
            } else {
                this.getView().setVisible(true, new String[]{"flex_mcp_empty"});
                this.getView().setVisible(false, new String[]{FLEX_MCP_NOT_EMPTY});
            }


            resetApiCount(FLEX_MCP, apiCount);
            // The count reported is the number of entries written to apiList.
            this.getView().showSuccessNotification(ResManager.loadKDString(String.format("成功同步%s个接口",apiListJa.size()), "GaiToolEditPlugin_9", "ai-gai-plugin", new Object[0]));
            // apiList is replaced rather than merged, so entries for tools the server no longer
            // lists also leave the config. Nothing reaches the database until save.
            configJo.put("apiList", apiListJa);
            this.getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJo.toJSONString());
        } catch (Exception e) {
            log.info("toolslist error:{}", e.getMessage(), e);
            // Only the text after the last colon of the exception message is shown: a message a:
            // b: refused yields " refused", leading space included.
            String message = ResManager.loadKDString("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常：%s", "GaiMCPServerPlugin_2", "ai-gai-plugin", new Object[0]);
            String detailMessage = "";
            if (null != e.getMessage()) {
                String[] split = e.getMessage().split(":");
                detailMessage = split.length > 0 ? split[split.length - 1] : e.getMessage();
            }
            this.getView().showErrorNotification(String.format(message, detailMessage));
        }
    }

    /**
     * Formats the list title with the count and sets it as the control's text for both zh_CN and
     * en_US, so both languages get the string as loaded for the current one.
     */
    private void resetApiCount(String flexKey, int apiCount) {
        String title = ResManager.loadKDString("接口列表(%s个)", "GaiToolEditPlugin_13", "ai-gai-plugin", new Object[0]);
        title = String.format(title, apiCount);
        Map<String, Object> text = new HashMap();
        Map<String, Object> text1 = new HashMap();
        text.put("zh_CN", title);
        text.put("en_US", title);
        text1.put("text", text);
        this.getView().updateControlMetadata(flexKey, text1);
    }

    /**
     * Locks the basic fields of tools whose source matches the ToolSource constant compared in
     * initToolData, then applies type-specific limits. RESTful tools lose the header, add and
     * delete controls, and the edit button gets a view caption. MCP server tools lose the sync
     * item and the service-key placement fields, and internal MCP tools lose the open-API add
     * buttons.
     */
    private void initToolFieldVisiable(String toolType) {
        this.getView()
                .setEnable(Boolean.FALSE, new String[]{"basicinfocontainer", "picture", "tool_type", "tool_number", "tool_name", "tool_description", "tool_group",
                        "too_url", "mcp_url", "tool_cloud", "auth_selector", "illustrate"});
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{entryentity, "param_name", "key_selector"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"add_header", "delete_header", "advconbaritemap3", "deleteapi"});
            Map<String, Object> deleteapi = new HashMap(0);
            deleteapi.put("vi", Boolean.FALSE);
            this.getView().updateControlMetadata("deleteapi", deleteapi);
            Map<String, Object> editapi = new HashMap(0);
            Map<String, Object> data = new HashMap(0);
            editapi.put("text", data);
            data.put("zh_CN", "查看");
            this.getView().updateControlMetadata("editapi", editapi);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap12"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"key_selector", "param_name"});
        }else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"addopenapi","buttonap21"});
        }
    }

    /**
     * Loads the stored tool into the model. With isCopy set to 1, a copy is saved first (new
     * number, name plus _copy, same config_tag, enable 0) and the page edits the copy instead. It
     * then fills the basic fields, records the source, picks the config and builds the
     * type-specific part of the form.
     */
    private void initToolData(Long toolId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        // isCopy must be the string 1; any other value opens the stored tool itself.
        if (StringUtils.isNotEmpty((String)this.getView().getFormShowParameter().getCustomParam("isCopy")) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isCopy"))) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
            newDynamicObject.set("status", "C");
            newDynamicObject.set("enable", 0);
            newDynamicObject.set("number", generateNumber());
            newDynamicObject.set("createtime", new Date());
            newDynamicObject.set("modifytime", new Date());
            newDynamicObject.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
            newDynamicObject.set("picture", dynamicObject.getString("picture"));
            newDynamicObject.set("source", dynamicObject.getString("source"));
            newDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            newDynamicObject.set("creator", RequestContext.get().getCurrUserId());
            // The copy keeps ispreset, so the preset locks apply to it as well, but it takes no
            // group or cloud from the original.
            newDynamicObject.set("ispreset", dynamicObject.getBoolean("ispreset"));
            newDynamicObject.set("org", dynamicObject.getDynamicObject("org"));
            newDynamicObject.set("app", dynamicObject.getDynamicObject("app"));
            newDynamicObject.set("tool_type", dynamicObject.getString("tool_type"));
            newDynamicObject.set("description", dynamicObject.getString("description"));
            newDynamicObject.set("name", dynamicObject.getString("name") + "_copy");
            newDynamicObject.set("config_tag", dynamicObject.getString("config_tag"));
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
            // From here on, the copy, already saved, is the tool being edited.
            dynamicObject = newDynamicObject;
        }
        // tool_detail holds the record being edited; the save, delete and test paths use its
        // primary key.
        this.getModel().setValue("tool_detail", dynamicObject);
        String picture = dynamicObject.getString("picture");
        OrmLocaleValue name = (OrmLocaleValue)dynamicObject.getLocaleString("name");
        OrmLocaleValue illustrate = (OrmLocaleValue)dynamicObject.getLocaleString("illustrate");
        String number = dynamicObject.getString("number");
        String description = dynamicObject.getString("description");
        String toolType = dynamicObject.getString("tool_type");
        String source = dynamicObject.getString("source");
        this.getPageCache().put(TOOL_SOURCE_CACHE,source);
        DynamicObject app = dynamicObject.getDynamicObject("app");
        DynamicObject cloud = dynamicObject.getDynamicObject("cloud");
        DynamicObject groupDo = dynamicObject.getDynamicObject("group");
        if (groupDo != null) {
            this.getModel().setValue("tool_group", groupDo);
        }
        // A missing ispreset counts as false.
        Boolean ispreset = Boolean.valueOf((null == dynamicObject.get("ispreset")) ? false : dynamicObject.getBoolean("ispreset"));
        this.getModel().setValue("tool_description", description);
        this.getModel().setValue("tool_name", name);
        this.getModel().setValue("picture", picture);

        // The stored type key, upper-cased, must equal a ToolType constant name; otherwise valueOf
        // throws IllegalArgumentException.
        this.getModel().setValue("tool_type", ToolConstant.ToolType.valueOf(toolType.toUpperCase()).getTypeName());

        this.getModel().setValue("tool_number", number);
        this.getModel().setValue("tool_cloud", cloud);
        this.getModel().setValue("illustrate", illustrate);
        if (null != app) {
            DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(app.getPkValue(), "bos_devportal_bizapp");
            this.getModel().setValue("serviceapp", appObject);
        }

        // Action-only controls start hidden and are shown again in the action branch.
        this.getView().setVisible(Boolean.FALSE, new String[]{"tool_app", "baractiontest"});
        String configTag = dynamicObject.getString("config_tag");
        // For tools from the ToolSource constant compared here, the fields are locked and the
        // stored picture path is kept in the page cache while the form shows it with the host
        // prefix. The config comes from the tool's gai_tool_auth record when one exists. Save puts
        // the kept path back.
        if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
            initToolFieldVisiable(toolType);
            this.getPageCache().put("kingdee_tool_origin_picture_cache", picture);
            this.getModel().setValue("picture", getHost() + picture);
            QFilter filter = new QFilter("toolid", "=", toolId);
            DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth", "id,toolid,auth_tag", new QFilter[]{filter});
            if (null != authDo) {
                configTag = authDo.getString("auth_tag");
            }
        }


        // RESTful: cards are built from the config, then the raw config is cached under the stored
        // number.
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildRESTfulApiList(configJson, ispreset);
            getPageCache().put(TOOL_CONFIG_CACHE + dynamicObject.getString("number"), configTag);
            this.getView().setVisible(false, new String[]{"baractiontest", FLEX_MCP});
        } else if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{authContainer, FLEX_MCP, "tool_url"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tool_app", "baractiontest"});
            JSONObject actionConfig = JSONObject.parseObject(configTag);
            if (null != actionConfig.get("app")) {
                DynamicObject appObject = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", (new QFilter(
                        "id", "=", actionConfig.getString("app"))).toArray());
                this.getModel().setValue("serviceapp", appObject);
            }
            this.getModel().setValue("servicename", actionConfig.getString("serviceName"));
            this.getModel().setValue("actionname", actionConfig.getString("action"));
            // Missing parameter arrays are treated as empty.
            JSONArray inputParams = (actionConfig.getJSONArray("inputParams") == null) ? new JSONArray(0) : actionConfig
                    .getJSONArray("inputParams");
            JSONArray outputParams = (actionConfig.getJSONArray("outputParams") == null) ? new JSONArray(0) : actionConfig
                    .getJSONArray("outputParams");
            for (int in = 0; in < inputParams.size(); in++) {
                JSONObject inputParam = inputParams.getJSONObject(in);
                int newEntryRow = this.getModel().createNewEntryRow("inputtree");
                this.getModel().setValue("input_var_name", inputParam.getString("paramName"), newEntryRow);
                this.getModel().setValue("input_var_type", inputParam.getString("paramType"), newEntryRow);
                this.getModel().setValue("input_var_desc", inputParam.getString("paramDesc"), newEntryRow);
            }
            for (int in = 0; in < outputParams.size(); in++) {
                JSONObject outputParam = outputParams.getJSONObject(in);
                int newEntryRow = this.getModel().createNewEntryRow("outputtree");
                this.getModel().setValue("output_var_name", outputParam.getString("paramName"), newEntryRow);
                this.getModel().setValue("output_var_type", outputParam.getString("paramType"), newEntryRow);
                this.getModel().setValue("output_var_desc", outputParam.getString("paramDesc"), newEntryRow);
            }
            cosmicActionPreset(ispreset);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{actionContainer, actionVarContainer, "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
            this.getView().setVisible(true, new String[]{authContainer, FLEX_MCP, "tool_url"});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildMCPToolList(configJson);
        }
        else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{actionVarContainer, "mcp_test_ok", "mcp_test_fail", "mcp_testing","advconbaritemap12","servicename","actionname"});
            this.getView().setVisible(true, new String[]{FLEX_MCP});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildInternalMCPToolList(configJson);
            this.getView().setEnable(Boolean.FALSE, new String[]{"auth_selector"});
        }
    }

    /**
     * Client context path with one trailing slash removed (ctx/ becomes ctx), so prefixing a
     * stored picture path does not double that slash.
     */
    private static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Appends one MCP card row per apiList entry, setting the name (operationId when the name is
     * empty), description, test state and enable flag. Rows go after whatever the entry already
     * holds. It then caches the config, updates the count title, shows the stored auth and limits
     * the auth choices to the MCP list.
     */
    private void buildMCPToolList(JSONObject configJson) {

        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            this.getModel().setValue("mcp_url", configJson.getString("url"));

        }

        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;
        // An empty list hides the list container, the sync item and the non-empty panel, and the
        // count stays 0.
        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap12", FLEX_MCP_NOT_EMPTY});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{FLEX_MCP_EMPTY});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                String apiname = StringUtils.isNotEmpty(apiInfo.getString("name")) ? apiInfo.getString("name") : apiInfo.getString("operationId");
                String apidescription = apiInfo.getString("description");
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");
                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = new ArrayList<>();
                if (null != inputParams && inputParams.size() > 0) {
                    paramterNames = inputParams.keySet().stream().collect(Collectors.toList());
                }
                int newEntryRow = this.getModel().createNewEntryRow(MCP_TOOL_ENTRY_ENTITY);
                this.getModel().setValue("inputparamtitle1", ResManager.loadKDString("输入参数", "GaiToolEditPlugin_16", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("mcptool_status_ok", ResManager.loadKDString("测试通过", "GaiToolEditPlugin_18", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("mcptool_status_fail", ResManager.loadKDString("测试失败", "GaiToolEditPlugin_19", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("mcptool_name", apiname, newEntryRow);
                this.getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                this.getModel().setValue("mcptool_description", apidescription, newEntryRow);
                this.getModel().setValue("mcptool_test_status", testStatus, newEntryRow);
                CardEntry cardEntry = this.getControl(MCP_TOOL_ENTRY_ENTITY);
                Map<String, Object> customProperties = new HashMap();
                Map<String, String> properties = new HashMap();
                // Card colour is grey when enable is empty or "0" and blue otherwise.
                if (StringUtils.isEmpty(enable) || enable.equals("0")) {
                    properties.put("bc", "#FAFAFA");
                } else {
                    properties.put("bc", "#f2f6ff");
                }

                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // Test-state children: an empty status shows the test button, "0" shows the passed
                // label and button, and any other value shows the failed ones.
                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, newEntryRow, new String[]{"mcp_operation_test"});
                } else if (testStatus.equals("0")) {
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_ok", "mcp_test_ok"});
                } else {
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_fail", "mcp_test_fail"});
                }
                // The checkbox is ticked only when enable equals EnableEnum.YES's key, ignoring
                // case.
                if (StringUtils.equalsIgnoreCase(enable, EnableEnum.YES.getKeyStr())) {
                    this.getModel().setValue("mcptool_enable", Boolean.valueOf(true), newEntryRow);
                } else {
                    this.getModel().setValue("mcptool_enable", Boolean.valueOf(false), newEntryRow);
                }
                // The same five-slot parameter preview as in syncTool.
                for (int p = 0; p < 5; p++) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    }
                }
            }
        }
        // Cached under the model's number after the rows are built.
        getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJson.toJSONString());
        this.resetApiCount(FLEX_MCP, apiCount);
        showAuthInfo(configJson);

        // Auth choices are limited to the MCP list after showAuthInfo has set the stored type.
        List<ComboItem> paramItems = this.getMCPAuthComboItem();
        ComboEdit inputSourceParam = (ComboEdit)this.getControl("auth_selector");
        inputSourceParam.setComboItems(paramItems);
    }

    /**
     * Builds the internal MCP cards. Parameter names come from the body rows of the
     * openapi_customapi record whose id is the entry's openApiId, and a missing record gives no
     * parameters. Status, enable, view and test children are hidden, every card gets the
     * highlighted background, and an empty description becomes a single space.
     */
    private void buildInternalMCPToolList(JSONObject configJson) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;
        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{"api_entity_container", FLEX_MCP_NOT_EMPTY,ADD_OPEN_API});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{FLEX_MCP_EMPTY});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                String apiname = StringUtils.isNotEmpty(apiInfo.getString("name")) ? apiInfo.getString("name") : apiInfo.getString("operationId");
                String apidescription = StringUtils.isNotEmpty(apiInfo.getString("description")) ? apiInfo.getString("description") : " ";
                // openApiId is the primary key stored by the open-API picker callback.
                Long apiId = apiInfo.getLong("openApiId");
                DynamicObject customapi = BusinessDataServiceHelper.loadSingleFromCache(apiId, "openapi_customapi");

                List<String> paramterNames = new ArrayList<>();
                if (null != customapi && customapi.getDynamicObjectCollection("bodyentryentity").size() > 0) {
                    DynamicObjectCollection bodyentryentity = customapi.getDynamicObjectCollection("bodyentryentity");
                     paramterNames = bodyentryentity.stream().map(v->v.getString("paramname")).collect(Collectors.toList());
                }

                int newEntryRow = this.getModel().createNewEntryRow(MCP_TOOL_ENTRY_ENTITY);
                this.getModel().setValue("mcptool_name", apiname, newEntryRow);
                this.getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                this.getModel().setValue("mcptool_description", apidescription, newEntryRow);
                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow,
                        new String[]{"mcptool_status_ok", "mcptool_status_fail", "labelap1", "mcptool_enable", "viewmcp", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                CardEntry cardEntry = this.getControl(MCP_TOOL_ENTRY_ENTITY);
                Map<String, Object> customProperties = new HashMap();
                Map<String, String> properties = new HashMap();

                properties.put("bc", "#f2f6ff");

                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);

                for (int p = 0; p < 5; p++) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    }
                }
            }
        }
        getPageCache().put(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"), configJson.toJSONString());
        this.resetApiCount(FLEX_MCP, apiCount);
        showAuthInfo(configJson);

    }

    /**
     * Appends one RESTful card row per apiList entry, then shows the count, auth, headers and
     * preset locks. Each entry needs an inputParams object and a testStatus value (empty for
     * untested), because keySet() and equals() are called on them.
     */
    private void buildRESTfulApiList(JSONObject configJson, Boolean ispreset) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            this.getModel().setValue("too_url", configJson.getString("url"));
        }
        int apiCount = 0;
        if (null == apiList || apiList.size() <= 0) {
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap3"});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"api_empty_container"});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                String apiname = StringUtils.isNotEmpty(apiInfo.getString("name")) ? apiInfo.getString("name") : apiInfo.getString("operationId");
                String apidescription = apiInfo.getString("description");
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");
                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = inputParams.keySet().stream().collect(Collectors.toList());
                int newEntryRow = this.getModel().createNewEntryRow(apientryentity);
                this.getModel().setValue("inputparamtitle", ResManager.loadKDString("输入参数", "GaiToolEditPlugin_16", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("textfield1", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("textfield11", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("textfield111", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("apistatus_ok", ResManager.loadKDString("测试通过", "GaiToolEditPlugin_18", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("apistatusfail", ResManager.loadKDString("测试失败", "GaiToolEditPlugin_19", "ai-gai-plugin", new Object[0]), newEntryRow);
                this.getModel().setValue("apiname", apiname, newEntryRow);
                this.getModel().setValue("operationid", apiInfo.getString("operationId"), newEntryRow);
                this.getModel().setValue("apidescription", apidescription, newEntryRow);
                this.getModel().setValue("test_status", testStatus, newEntryRow);
                CardEntry cardEntry = this.getControl(apientryentity);
                Map<String, Object> customProperties = new HashMap();
                Map<String, String> properties = new HashMap();
                // Blue background only for enable "1"; any other value gives grey.
                if (StringUtils.isNotEmpty(enable) && enable.equals("1")) {
                    properties.put("bc", "#f2f6ff");
                } else {
                    properties.put("bc", "#FAFAFA");
                }
                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // Passed ("0"): the checkbox follows enable (true unless empty or "0") and the
                // passed controls stay. Failed (any other non-empty value): the failed controls
                // stay and enable is forced off. Untested: only the test button stays and enable
                // is off.
                if (testStatus.equals("0")) {
                    this.getModel().setValue("enable", Boolean.valueOf(!StringUtils.isEmpty(enable) && !enable.equals("0")), newEntryRow);
                    ((CardEntry)this.getControl(apientryentity)).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "operation_test", "test_fail", "testing"});
                } else if (StringUtils.isNotEmpty(testStatus)) {
                    ((CardEntry)this.getControl(apientryentity)).setChildVisible(false, newEntryRow,
                            new String[]{"apistatus_ok", "operation_test", "test_ok", "testing"});
                    this.getModel().setValue("enable", Boolean.valueOf(false), newEntryRow);
                } else {
                    ((CardEntry)this.getControl(apientryentity)).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "apistatus_ok", "test_fail", "test_ok", "testing"});
                    this.getModel().setValue("enable", Boolean.valueOf(false), newEntryRow);
                }
                // Five-slot preview of parameter names in api_var_0 to 4, with the same ... rule
                // as for MCP rows.
                for (int p = 0; p < 5; p++) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry)this.getControl(apientryentity)).setChildVisible(false, newEntryRow, new String[]{"api_var_" + p});
                    }
                }
            }
        }
        // The title count goes to the API config panel; headers are replaced only when the config
        // contains some.
        this.resetApiCount(FLEX_API_CONFIG, apiCount);
        showAuthInfo(configJson);
        buildHeader(configJson);
        apiPreset(ispreset);
    }

    /**
     * Preset action tools get their toolbar item, app, names, parameter trees and tree toolbars
     * disabled.
     */
    private void cosmicActionPreset(Boolean ispreset) {
        if (ispreset.booleanValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"serviceapp", "servicename", "actionname", "inputtree", "outputtree",
                    "advcontoolbarap4", "advcontoolbarap5"});
        }
    }

    /**
     * Preset RESTful tools cannot edit or delete APIs or change the auth area.
     */
    private void apiPreset(Boolean ispreset) {
        if (ispreset.booleanValue()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"editapi", "deleteapi", "buttonap1", "authinfo"});
        }
    }

    /**
     * The reverse of buildAuthInfo: selects the stored authtype and fills that type's fields from
     * its sub-config, which must be present for the stored type. A missing authtype, noauth or an
     * unknown value hides every credential panel.
     */
    private void showAuthInfo(JSONObject configTag) {
        this.getView().setVisible(false, new String[]{actionVarContainer, actionContainer});
        if (StringUtils.isNotEmpty(configTag.getString("authtype"))) {
            String authtype = configTag.getString("authtype");
            this.getModel().setValue("auth_selector", authtype);
            switch (authtype) {
                case "oauth":
                    selectOAuth();
                    JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                    this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                    this.getModel().setValue("client_secret", oauthConfig.getString("client_secret"));
                    this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                    this.getModel().setValue("scope", oauthConfig.getString("scope"));
                    this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    break;
                case "service":
                    selectServiceAuth();
                    JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                    this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                    this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                    this.getModel().setValue("param_value", serviceConfig.getString("paramValue"));
                    break;
                case "cosmic_access_token":
                    selectCosmicAccessToken();
                    JSONObject cosmicAccessTokenConfig = JSONObject.parseObject(configTag.getString("cosmicAccessTokenConfig"));
                    this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                    this.getModel().setValue("cosmic_client_secret", cosmicAccessTokenConfig.getString("client_secret"));
                    this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                    this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                    this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    break;
                case "noauth":
                default:
                    selectNOauth();
                    break;
            }
        } else {
            selectNOauth();
        }
    }

    /**
     * Writes the selector's auth type into configJo, and for oauth, service and the access-token
     * type also a sub-config built from the current fields, replacing only that one sub-config.
     * Other sub-configs already in configJo stay. An empty selector is stored as noauth. Only the
     * service and no-auth cases change panel visibility.
     */
    private void buildAuthInfo(JSONObject configJo) {
        this.getView().setVisible(false, new String[]{actionVarContainer, actionContainer});
        String authType = (String) this.getModel().getValue("auth_selector");
        if (StringUtils.isNotEmpty(authType)) {
            configJo.put("authtype", authType);
            switch (authType) {
                case "oauth":
                    JSONObject oauthConfig = new JSONObject();
                    oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                    oauthConfig.put("client_secret", this.getModel().getValue("client_secret"));
                    oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                    oauthConfig.put("scope", this.getModel().getValue("scope"));
                    oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                    configJo.put("oauthConfig", oauthConfig);
                    break;
                case "service":
                    selectServiceAuth();
                    JSONObject serviceConfig = new JSONObject();
                    serviceConfig.put("location", this.getModel().getValue("key_selector"));
                    serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                    serviceConfig.put("paramValue", this.getModel().getValue("param_value"));
                    configJo.put("serviceConfig", serviceConfig);
                    break;
                case "cosmic_access_token":
                    JSONObject cosmicAccessTokenConfig = new JSONObject();
                    cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                    cosmicAccessTokenConfig.put("client_secret", this.getModel().getValue("cosmic_client_secret"));
                    cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                    cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                    cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                    configJo.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    break;
                case "noauth":
                default:
                    selectNOauth();
                    break;
            }
        } else {
            configJo.put("authtype", "noauth");
            selectNOauth();
        }
    }

    private void selectOAuth() {
        this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_OPENAPI_AP});
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_SERVICE_AUTH_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP});
    }

    /**
     * Hides all three credential panels; used for no auth and for unknown types.
     */
    private void selectNOauth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_SERVICE_AUTH_AP,CONTROL_OPENAPI_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP});
    }

    private void selectServiceAuth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_OPENAPI_AP,CONTROL_COSMIC_ACCESS_TOKEN_AP});
        this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_SERVICE_AUTH_AP});
    }
    private void selectCosmicAccessToken() {
        this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_COSMIC_ACCESS_TOKEN_AP});
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_SERVICE_AUTH_AP,CONTROL_OPENAPI_AP});
    }

    /**
     * Runs before the form's operations. save validates number, name and description, then merges
     * the form into the stored or newly built tool through updateToolField and saves it. testapi,
     * testmcp and viewmcp open dialogs for the current card row, and cosmicactiontest does nothing
     * here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        String opKey = ((FormOperate)eventArgs.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                // On a failed check the error notification is shown and the method returns without
                // saving.
                if (StringUtils.isEmpty((String)this.getModel().getValue("tool_Number"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("工具编码不能为空", "GaiToolEditPlugin_13885619", "ai-gai-plugin", new Object[0]));
                    return;
                }
                if(StringUtils.isEmpty(((OrmLocaleValue)this.getModel().getValue("tool_name")).getLocaleValue())){
                    this.getView().showErrorNotification(ResManager.loadKDString("工具名称不能为空", "GaiToolEditPlugin_13885620", "ai-gai-plugin", new Object[0]));
                    return;
                }
                if(StringUtils.isEmpty(((OrmLocaleValue)this.getModel().getValue("tool_description")).getLocaleValue())){
                    this.getView().showErrorNotification(ResManager.loadKDString("工具描述不能为空", "GaiToolEditPlugin_13885621", "ai-gai-plugin", new Object[0]));
                    return;
                }
                DynamicObject  tool = null;
                // With no tool_detail, a new object is built. Otherwise the stored version is
                // reloaded by primary key so the save starts from the database state, and
                // updateToolField re-applies the form.
                if (null == this.getModel().getValue("tool_detail")) {
                    tool = buildToolInfo();
                } else {

                    tool = (DynamicObject)this.getModel().getValue("tool_detail");
                    tool = BusinessDataServiceHelper.loadSingleFromCache(tool.getPkValue(), "gai_tool");
                    // A save refused before the tool was ever stored left it unsaved in tool_detail.
                    if (null == tool) {
                        tool = buildToolInfo();
                    }
                }
                // true means the action-tool checks failed and their error is already shown.
                if (updateToolField(tool, true)) {
                    return;
                }

                // For the ToolSource constant compared here, the picture path kept by initToolData
                // replaces the host-prefixed one shown in the form. After the save, the config is
                // also written to the tool's gai_tool_auth record, which is created with number
                // and name suffixed -auth when absent.
                String source = tool.getString("source");
                boolean isKingdee = false;
                if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                    String originStr = this.getPageCache().get("kingdee_tool_origin_picture_cache");
                    tool.set("picture", originStr);
                    isKingdee = true;
                }
                SaveServiceHelper.save(new DynamicObject[]{tool});
                if (isKingdee) {
                    DynamicObject authDo = null;
                    long toolId = tool.getLong("id");
                    QFilter filter = new QFilter("toolid", "=", toolId);
                    authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth", "id,toolid,auth_tag", new QFilter[]{filter});
                    if (authDo == null) {
                        authDo = BusinessDataServiceHelper.newDynamicObject("gai_tool_auth");
                        authDo.set("toolid", toolId);
                        authDo.set("number", String.format("%s-auth", new Object[]{tool.getString("number")}));
                        authDo.set("name", String.format("%s-auth", new Object[]{tool.getString("name")}));
                        authDo.set("status", "C");
                        authDo.set("enable", "1");
                        authDo.set("auth_tag", tool.getString("config_tag"));
                        SaveServiceHelper.save(new DynamicObject[]{authDo});
                    } else {
                        authDo.set("auth_tag", tool.getString("config_tag"));
                        SaveServiceHelper.update(new DynamicObject[]{authDo});
                    }
                }
                // After saving, the saved object and its config become the page state and the
                // changed flag is cleared, so closing no longer prompts.
                this.getModel().setValue("tool_detail", tool);
                this.getPageCache().put(TOOL_CONFIG_CACHE + tool.getString("number"), tool.getString("config_tag"));
                String message = ResManager.loadKDString("保存成功。", "GaiToolEditPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().getModel().setDataChanged(false);
                this.getView().showSuccessNotification(message);
                break;
            // Before the test, the row switches to the testing indicator and its current state key
            // is remembered: an empty status maps to operation_test, "0" to test_ok and anything
            // else to test_fail. The no-result callback restores that key.
            case "testapi":
                int selectRow = this.getModel().getEntryCurrentRowIndex(apientryentity);
                String testStatus = ((DynamicObject)this.getModel().getEntryEntity(apientryentity).get(selectRow)).getString("test_status");
                ((CardEntry)this.getControl(apientryentity)).setChildVisible(false, selectRow, new String[]{"test_fail", "test_ok", "operation_test"});
                ((CardEntry)this.getControl(apientryentity)).setChildVisible(true, selectRow, new String[]{"testing"});
                getPageCache().put("test_api_row", selectRow + "");
                if (StringUtils.isEmpty(testStatus)) {
                    getPageCache().put("test_api_status", "operation_test");
                } else if (testStatus.equals("0")) {
                    getPageCache().put("test_api_status", "test_ok");
                } else {
                    getPageCache().put("test_api_status", "test_fail");
                }
                operaTestApi();
                break;
            // The MCP row shows testing until afterTestMcpToolCallback sets the outcome.
            case "testmcp":
                int mcpSelectRow = this.getModel().getEntryCurrentRowIndex(MCP_TOOL_ENTRY_ENTITY);
                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(false, mcpSelectRow, new String[]{"mcp_test_fail", "mcp_test_ok", "mcp_operation_test"});
                ((CardEntry)this.getControl(MCP_TOOL_ENTRY_ENTITY)).setChildVisible(true, mcpSelectRow, new String[]{"mcp_testing"});
                openTestMCP();
                break;
            case "viewmcp":
                this.getModel().getEntryCurrentRowIndex(MCP_TOOL_ENTRY_ENTITY);
                viewMCP();
                break;
            case "cosmicactiontest":
                break;
        }
    }

    /**
     * Copies the form's basic fields and the type-specific config into tool without saving it. The
     * base config is the tool's config_tag, overridden by the page-cache entry for the number. For
     * RESTful and MCP server tools, auth, the card rows' test status and enable flags, headers and
     * url are merged in. Returns true only when isSave is set and the action-tool checks fail.
     */
    private boolean updateToolField(DynamicObject tool, boolean isSave) {
        // The app id remembered by buildToolInfo for a new tool takes precedence over the stored
        // app.
        if (StringUtils.isNotEmpty(getPageCache().get("tool_app_id_" + tool.getString("number")))) {
            String appId = getPageCache().get("tool_app_id_" + tool.getString("number"));
            DynamicObject appObject = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
            tool.set("app", appObject);
        }
        String toolType = tool.getString("tool_type");

        String toolNumber = (String) this.getModel().getValue("tool_number");
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("tool_name");
        OrmLocaleValue illustrate = (OrmLocaleValue) this.getModel().getValue("illustrate");
        String picture = (String) this.getModel().getValue("picture");
        DynamicObject group = (DynamicObject) this.getModel().getValue("tool_group");
        DynamicObject cloud = (DynamicObject) this.getModel().getValue("tool_cloud");
        String url = (String) this.getModel().getValue("too_url");
        String mcpUrl = (String) this.getModel().getValue("mcp_url");
        tool.set("group", group);
        tool.set("cloud", cloud);
        tool.set("number", toolNumber);
        tool.set("description", this.getModel().getValue("tool_description"));
        tool.set("name", name);
        tool.set("illustrate",illustrate);
        // An empty picture triggers generation first, so the object receives the generated path.
        if (StringUtils.isEmpty(picture)) {
            handleImageForSelectedProgramme();
        }
        tool.set("picture", this.getModel().getValue("picture"));
        String configTag = tool.getString("config_tag");
        if (StringUtils.isNotEmpty(getPageCache().get(TOOL_CONFIG_CACHE + tool.getString("number")))) {
            configTag = getPageCache().get(TOOL_CONFIG_CACHE + tool.getString("number"));
        }
        JSONObject config = JSONObject.parseObject(configTag);
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
            // The required-parameter check runs only on save. The app's id and number then go into
            // the config, and the cloud follows the app's bizcloud.
            if (isSave && this.checkRequiredParam()) {
                return true;
            }
            if (null != this.getModel().getValue("serviceapp")) {
                config.put("app", ((DynamicObject)this.getModel().getValue("serviceapp")).getString("id"));
                config.put("appId", ((DynamicObject)this.getModel().getValue("serviceapp")).getString("number"));
                DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject)this.getModel().getValue("serviceapp")).getString("id"), "bos_devportal_bizapp");
                tool.set("cloud", appObject.getDynamicObject("bizcloud"));
            }
            config.put("action", this.getModel().getValue("actionname"));
            config.put("serviceName", this.getModel().getValue("servicename"));
            DynamicObjectCollection inputArrays = getModel().getEntryEntity(INPUTTREE);
            JSONArray inputParams = new JSONArray();
            // Tree rows become nested parameter JSON through buildParamJson.
            buildParamJson(inputParams, inputArrays, "input_var_type", "input_var_desc", "input_var_name");
            config.put("inputParams", inputParams);
            DynamicObjectCollection outputArrays = getModel().getEntryEntity(OUTPUTTREE);
            JSONArray outputParams = new JSONArray();
            buildParamJson(outputParams, outputArrays, "output_var_type", "output_var_desc", "output_var_name");
            config.put("outputParams", outputParams);
        } else if (ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)) {
            buildAuthInfo(config);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(apientryentity);
            // Card rows keyed by operationId; Collectors.toMap throws IllegalStateException when
            // two rows share one.
            Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v-> v.getString("operationId"), v-> v));
            JSONArray apiList = config.getJSONArray("apiList");

            // Copies each row's test status and enable flag into the matching apiList entry;
            // entries without a row keep their values. When the disabled count equals the list
            // size, the tool's enable becomes NO, and it is never set to yes here. Example: three
            // entries, one without a row and two disabled, give a count of 2 and leave enable
            // unchanged.
            if (null != apiList && apiList.size() > 0) {
                int disableCount = 0;
                for (int j = 0; j < apiList.size(); j++) {
                    JSONObject jsonObject = apiList.getJSONObject(j);
                    DynamicObject dynamicObject = entryMap.get(jsonObject.getString("operationId"));
                    if(null != dynamicObject) {
                        jsonObject.put("testStatus", dynamicObject.getString("test_status"));
                        jsonObject.put("enable", dynamicObject.getBoolean("enable") ? "1" : "0");
                        if (!dynamicObject.getBoolean("enable")) {
                            disableCount = disableCount + 1;
                        }
                    }
                }
                if (disableCount == apiList.size()) {
                    tool.set("enable", EnableEnum.NO.getKeyStr());

                }
            }
            config.put("apiList", apiList);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
            if (entryentity.size() > 0) {
                JSONArray headerlist = new JSONArray();
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject entity = (DynamicObject)entryentity.get(i);
                    JSONObject headerParam = new JSONObject();
                    headerParam.put("key", entity.getString("header_key"));
                    headerParam.put("value", entity.getString("header_value"));
                    headerlist.add(headerParam);
                }
                config.put("headerList", headerlist);
            }
            // url is taken from too_url and replaces the config's value even when empty.
            config.put("url", url);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
            buildAuthInfo(config);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY);
            Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("mcptool_operationid"), v -> v));
            JSONArray apiList = config.getJSONArray("apiList");
            if (null != apiList && apiList.size() > 0) {
                int disableCount = 0;
                for (int j = 0; j < apiList.size(); j++) {
                    JSONObject jsonObject = apiList.getJSONObject(j);
                    // Missing parameter types default to string; every entry needs inputParams.
                    checkMCPAPIParams(jsonObject);
                    DynamicObject dynamicObject = entryMap.get(jsonObject.getString("operationId"));
                    if(null != dynamicObject) {
                        jsonObject.put("testStatus", dynamicObject.getString("mcptool_test_status"));
                        jsonObject.put("enable", dynamicObject.getBoolean("mcptool_enable") ? "1" : "0");
                        if (!dynamicObject.getBoolean("mcptool_enable")) {
                            disableCount = disableCount + 1;
                        }
                    }
                }
                if (disableCount == apiList.size()) {
                    tool.set("enable", EnableEnum.NO.getKeyStr());
                }
                config.put("apiList", apiList);
            }
            // url is taken from mcp_url.
            config.put("url", mcpUrl);
        }else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(toolType)) {
            buildAuthInfo(config);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MCP_TOOL_ENTRY_ENTITY);
            Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("mcptool_operationid"), v -> v));
            JSONArray apiList = config.getJSONArray("apiList");
            if (null != apiList && apiList.size() > 0) {
                config.put("apiList", apiList);
            }
        }
        // The config is written back and the modify time refreshed even when nothing changed.
        tool.set("config_tag", config.toJSONString());
        tool.set("modifytime", new Date());
        return false;
    }

    /**
     * Opens the MCP tool detail form for the current card row with the whole config and that row's
     * apiList entry, relying on row i matching entry i. The config is found in the same order as
     * in click()'s delete branch.
     */
    private void viewMCP() {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
        if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"))) {
            configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
        } else {
            if (null == toolDetail || null == toolDetail.getPkValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"))) {
                configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"));
            } else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        int selectRow = this.getModel().getEntryCurrentRowIndex(MCP_TOOL_ENTRY_ENTITY);
        JSONObject configJo = JSONObject.parseObject(configTag);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GaiFormIdEnum.GAI_MCP_TOOL_DETAIL.getId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // toolId is null for a tool that is not stored yet.
        parameter.setCustomParam("toolId", (null != toolDetail && null != toolDetail.getPkValue()) ? toolDetail.getPkValue() : null);
        parameter.setCustomParam("configJo", configJo);
        parameter.setCustomParam("apiInfoJo", apiInfo);
        this.getView().showForm(parameter);
    }
    /**
     * Like viewMCP, but it adds auth from the current fields to the config and defaults missing
     * parameter types before opening the MCP test form. The outcome returns as
     * afterTestMcpToolCallback.
     */
    private void openTestMCP() {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
        if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"))) {
            configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
        } else {
            if (null == toolDetail || null == toolDetail.getPkValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"))) {
                configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"));
            } else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }

        int selectRow = this.getModel().getEntryCurrentRowIndex(MCP_TOOL_ENTRY_ENTITY);
        JSONObject configJo = JSONObject.parseObject(configTag);
        this.buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        this.checkMCPAPIParams(apiInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GaiFormIdEnum.GAI_TOOL_MCP_TEST.getId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("toolId", (null != toolDetail && null != toolDetail.getPkValue()) ? toolDetail.getPkValue() : null);
        parameter.setCustomParam("configJo", configJo);
        parameter.setCustomParam("apiInfoJo", apiInfo);
        parameter.setCustomParam("toolType", ToolConstant.ToolType.MCP_TOOL.getType());
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestMcpToolCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Finds the config the same way, resolves the current RESTful row to its operationId and opens
     * the test form through testApi. testApi receives the config string as found, together with
     * configJo's headerList, which defaults to an empty array.
     */
    private void operaTestApi() {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
        if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"))) {
            configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
        } else {
            if (null == toolDetail || null == toolDetail.getPkValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"))) {
                configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"));
            } else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }

        int selectRow = this.getModel().getEntryCurrentRowIndex(apientryentity);
        JSONObject configJo = JSONObject.parseObject(configTag);
        this.buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONArray headerList = (configJo.getJSONArray("headerList") == null) ? new JSONArray() : configJo.getJSONArray("headerList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        String operationId = apiInfo.getString("operationId");
        this.testApi(operationId, configTag, headerList);
    }

    /**
     * Action-tool checks in order: each input row's name and type, each output row's name and
     * type, then the app and the service name. The first failure shows its message and returns
     * true.
     */
    private boolean checkRequiredParam() {
        for (DynamicObject inRow : this.getModel().getEntryEntity(INPUTTREE)) {
            if (StringUtils.isEmpty(inRow.getString("input_var_name"))) {
                String message = ResManager.loadKDString("输入参数名不能为空", "GaiToolEditPlugin_2", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            }
            if (StringUtils.isEmpty(inRow.getString("input_var_type"))) {
                String message = ResManager.loadKDString("输入参数类型不能为空", "GaiToolEditPlugin_3", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            }
        }
        for (DynamicObject outRow : this.getModel().getEntryEntity(OUTPUTTREE)) {
            if (StringUtils.isEmpty(outRow.getString("output_var_name"))) {
                String message = ResManager.loadKDString("输出参数名不能为空", "GaiToolEditPlugin_4", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            }
            if (StringUtils.isEmpty(outRow.getString("output_var_type"))) {
                String message = ResManager.loadKDString("输出参数类型不能为空", "GaiToolEditPlugin_5", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            }
        }
        if (null == this.getModel().getValue("serviceapp")) {
            String message = ResManager.loadKDString("应用不能为空", "GaiToolEditPlugin_31", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        if (StringUtils.isEmpty((String)this.getModel().getValue("servicename"))) {
            String message = ResManager.loadKDString("类名不能为空", "GaiToolEditPlugin_30", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        return false;
    }

    /**
     * Builds the service-key sub-config in the same shape that buildAuthInfo writes.
     */
    private JSONObject buildServiceAuthFields() {
        JSONObject serviceConfig = new JSONObject();
        serviceConfig.put("location", this.getModel().getValue("key_selector"));
        serviceConfig.put("paramName", this.getModel().getValue("param_name"));
        serviceConfig.put("paramValue", this.getModel().getValue("param_value"));
        return serviceConfig;
    }

    /**
     * Builds the OAuth sub-config in the same shape that buildAuthInfo writes.
     */
    private JSONObject buildOAuthFields() {
        JSONObject oauthConfig = new JSONObject();
        oauthConfig.put("client_id", this.getModel().getValue("client_id"));
        oauthConfig.put("client_secret", this.getModel().getValue("client_secret"));
        oauthConfig.put("scope", this.getModel().getValue("scope"));
        oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
        oauthConfig.put("token_url", this.getModel().getValue("token_url"));
        return oauthConfig;
    }

    /**
     * Builds the access-token sub-config in the same shape that buildAuthInfo writes.
     */
    private JSONObject buildCosmicAccessTokenAuthFields() {
        JSONObject cosmicConfig = new JSONObject();
        cosmicConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
        cosmicConfig.put("client_secret", this.getModel().getValue("cosmic_client_secret"));
        cosmicConfig.put("username", this.getModel().getValue("cosmic_username"));
        cosmicConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
        cosmicConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));

        return cosmicConfig;
    }


    /**
     * Before closing, the data entity is returned to the parent whenever a number exists. With
     * unsaved changes and no earlier confirmation, the close is cancelled and a yes/no prompt is
     * shown. On yes, confirmCallBack sets confirmClose to 1 and closes again, which passes this
     * check; otherwise the flag is reset to 0 for the next close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (StringUtils.isNotEmpty((String)this.getModel().getValue("tool_number"))) {
            setReturnData();
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        String confirmClose = this.getPageCache().get("confirmClose");
        if (dataChanged && (StringUtils.isEmpty(confirmClose) || confirmClose.equals("0"))) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "GaiToolEditPlugin_14", "ai-gai-plugin", new Object[0]);
            String msg1 = ResManager.loadKDString("若不保存，将丢失这些更改", "GaiToolEditPlugin_15", "ai-gai-plugin", new Object[0]);
            this.getView().showConfirm(msg + "\n" + msg1, MessageBoxOptions.YesNo, confirmCallBackListener);
            e.setCancel(true);
        } else {
            this.getPageCache().put("confirmClose", "0");
        }
    }

    private void setReturnData() {
        this.getView().returnDataToParent(this.getModel().getDataEntity());
    }

    /**
     * Turns a flat tree entry into nested parameter JSON. Rows with pid 0 go into inputParams, and
     * others go into their parent's properties array, found through a map filled as rows are
     * visited, so a parent must come before its children. A type such as array<string> becomes
     * paramType array with items.paramType string.
     */
    private void buildParamJson(JSONArray inputParams, DynamicObjectCollection inputArrays, String typeKey, String descKey, String nameKey) {
        HashMap<Long, JSONObject> inputTreeMap = new HashMap<Long, JSONObject>();
        for (DynamicObject in : inputArrays) {
            JSONObject inputParam = new JSONObject();
            inputParam.put("paramDesc", in.getString(descKey));
            inputParam.put("paramName", in.getString(nameKey));
            String type = in.getString(typeKey);
            // contains, not startsWith: any type text with array in it takes this path, and the
            // replace calls strip array< and >.
            if (type.contains("array")) {
                inputParam.put("paramType", "array");
                type = type.replace("array<", "").replace(">", "");
                JSONObject items = new JSONObject();
                items.put("paramType", type);
                inputParam.put("items", items);
            } else {
                inputParam.put("paramType", type);
            }
            // pid 0 marks a root row.
            if (in.getLong("pid") != 0L) {
                JSONObject parent = inputTreeMap.get(Long.valueOf(in.getLong("pid")));
                JSONArray properties = parent.getJSONArray("properties");
                if (null == properties) {
                    properties = new JSONArray();
                }
                properties.add(inputParam);
                parent.put("properties", properties);
            } else {
                inputParams.add(inputParam);
            }
            // Every row is registered under its id, so later rows can attach to it at any depth.
            inputTreeMap.put(Long.valueOf(in.getLong("id")), inputParam);
        }
    }

    /**
     * Parses the single operation from the config with OpenAPIUtils and opens the API test form
     * with it, the config, the headers and the RESTful type. The result returns as
     * afterTestApiCallback.
     */
    private void testApi(String operationId, String toolConfig, JSONArray headerList) {
        OperationParam operationParam = OpenAPIUtils.parserSingleRestfulOperationParam(toolConfig, operationId);
        String operationJson = JSONObject.toJSONString(operationParam);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operation", operationJson);
        parameter.setCustomParam("config", toolConfig);
        parameter.setCustomParam("components", "");
        String headerJson = headerList.toJSONString();
        parameter.setCustomParam("headers", headerJson);
        parameter.setCustomParam("toolType", ToolConstant.ToolType.RESTFUL_API.getType());
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the action test form with the config found, but only when tool_type's display name
     * matches the action type's, ignoring case.
     */
    private void cosmicActionToolTest() {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject)this.getModel().getValue("tool_detail");
        if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"))) {
            configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number"));
        } else {
            if (null == toolDetail || null == toolDetail.getPkValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"))) {
                configTag = this.getPageCache().get(TOOL_CONFIG_CACHE + toolDetail.getString("number"));
            } else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        String toolType = (String)this.getModel().getValue("tool_type");
        if (!StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getTypeName())) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_action_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("config", configTag);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestCosmicActionCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * The toolbar item baractiontest starts the action test; other items get only the base class
     * handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baractiontest":
                cosmicActionToolTest();
                break;
        }
    }
    /**
     * Auth choices offered to MCP server tools: no auth and service key.
     */
    private List<ComboItem> getMCPAuthComboItem() {
        List<ComboItem> list = new ArrayList<>(2);
        ComboItem noauthcomboItem = new ComboItem();
        noauthcomboItem.setCaption(new LocaleString(ResManager.loadKDString("不需要鉴权", "GaiToolEditPlugin_13875456", "ai-gai-plugin", new Object[0])));
        noauthcomboItem.setValue("noauth");
        list.add(noauthcomboItem);
        ComboItem servicecomboItem = new ComboItem();
        servicecomboItem.setCaption(new LocaleString("Service（API Key）"));
        servicecomboItem.setValue("service");
        list.add(servicecomboItem);
        return list;
    }

    /**
     * Defaults each schema property without a type to string, and every value must be a JSON
     * object: {q:{description:x}} becomes {q:{description:x,type:string}}.
     */
    private void checkMCPParams(JSONObject params) {
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject param = (JSONObject) entry.getValue();
            if (!param.containsKey("type")) {
                param.put("type", "string");
            }
        }
    }
    /**
     * Applies the same default to an apiList entry's inputParams, which must be present.
     */
    private void checkMCPAPIParams(JSONObject params) {
        JSONObject inputParams=params.getJSONObject("inputParams");
        Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject param = (JSONObject) entry.getValue();
            if (!param.containsKey("type")) {
                param.put("type", "string");
            }
        }
    }

    /**
     * Acts only for internal MCP tools. The clicked row's index selects the apiList entry, and its
     * openApiId opens that open-API record in a new main tab under the parent page.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // tool_type holds the display name, so it is compared with getTypeName().
        if(this.getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())){
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            JSONObject cogfig = JSONObject.parseObject(this.getPageCache().get(TOOL_CONFIG_CACHE + this.getModel().getValue("tool_number")));
            JSONObject api = cogfig.getJSONArray("apiList").getJSONObject(e.getRowIndex());
            Long openApiId= api.getLong("openApiId");
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("openapi_apilist");
            bsp.setPkId(openApiId);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setParentPageId(parentPageId);
            this.getView().showForm(bsp);
        }

    }
}
