/*
 * Shows enabled gai_tool records as cards in a card entry, lets the user pick whole tools or
 * single APIs of RESTful tools, and returns the picks to the parent form when the window closes.
 * buildEntryData loads tools through a QFilter and writes one card row per tool, followed by one
 * row per API for RESTful tools whose id is not in the flod list. State shared between events
 * lives in the page cache: the selection JSON under "selectedToolConfig", the current filter as
 * text, the last search text, the flod tool ids and the API row indexes. Type switches, searches,
 * flod/extend clicks and add clicks change that state and then call reloadEntry, which deletes
 * every row and runs buildEntryData again. On close, setReturnData reloads each selected tool's
 * config_tag and expands every selection into return objects that carry input and output parameter
 * maps.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

// 工具弹窗
@Deprecated
public class GaiToolSelectListPlugin extends AbstractListPlugin implements HyperLinkClickListener
        , SearchClickListener, FilterContainerInitListener, SearchEnterListener, RowClickEventListener {

    private final static Log logger = LogFactory.getLog(GaiToolSelectListPlugin.class);

    private static final String FORM_ID = "tool_select";
    /**
     * Keys of controls and fields inside the card entry. buildEntryData and registerListener also
     * spell many of these keys as string literals, so renaming a control means changing both the
     * constants and the literals.
     */
    private static final String extend = "extend";
    private static final String apiCount = "api_count";
    private static final String buttonaddtool = "buttonaddtool";
    private static final String buttonselectedtool = "buttonselectedtool";
    private static final String flod = "flod";
    private static final String buttonaddapi = "buttonaddapi";
    private static final String buttonselectedapi = "buttonselectedapi";
    private static final String entryentity = "entryentity";
    private static final String cardentryapi = "cardentryapi";
    private static final String filtercontainerap = "filtercontainerap";
    private static final String toolNumber = "tool_number";
    private static final String toolName = "tool_name";
    private static final String cardentryrowap = "cardentryrowap";

    private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit"; // 工具编辑页面id
    private static final String TOOL_BASIC_INFO_FORM_ID = "gai_tool_info"; // 编辑基本信息弹窗id

    /**
     * Item keys that itemClick reacts to. Any other toolbar item is ignored, and "all" removes the
     * type filter instead of adding one.
     */
    private final static List<String> allType = new ArrayList<>(Arrays.asList("cosmic_action",
            "third_openapi", "restful_api",
            "all"));

    /**
     * Created in initialize only when still null and keyed by the view's page id, so one plugin
     * instance keeps one ToolPageCache.
     */
    private ToolPageCache cache; // 上下文对象缓存

    /**
     * Page-cache keys: the active QFilter stored as its toString text, the flod tool ids joined by
     * commas, and the last non-empty search text.
     */
    private static final String QFIELTER_CACHE_KEY = "QFilterCache";
    private static final String FLOD_TOOL_CACHE_KEY = "FLOD_TOOL_CACHE";
    private static final String SEARCH_TEXT_CACHE_KEY = "SearchTextCache";
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * Returns null until initialize has created the cache.
     */
    public ToolPageCache getCache() {
        return cache;
    }

    /**
     * 打开表单的事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // The parent passes the current selection as a JSONArray of {toolId, operations}. A null
        // here means the list opens with nothing selected.
        JSONArray selectedToolConfig = (JSONArray) parameter.getCustomParam("selected_tool_config");
        // A null filter means only the enable = 1 condition added inside buildEntryData applies.
        buildEntryData(null, selectedToolConfig);
    }

    /**
     * @abstract 构建工具、api数据
     * @param qFilter
     * @param selectedArray
     * @return void
     */
    private void buildEntryData(QFilter qFilter, JSONArray selectedArray) {
        // Fallback card image for tools whose picture field is empty. getHost strips any trailing
        // slash, so exactly one slash joins the two parts.
        String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";
        // Stays an empty map when there is no selection, so the lookups below simply miss.
        Map<Long, JSONObject> selectedToolMap  = new HashMap<>();
        if(null != selectedArray && selectedArray.size() > 0) {
            // The initial selection is copied into the page cache so later reloads and
            // setReturnData read it from the cache. Two entries with the same toolId make
            // Collectors.toMap throw IllegalStateException.
            getPageCache().put("selectedToolConfig",selectedArray.toJSONString());
            // 先转换为map key=toolId, value=json格式的配置信息
            selectedToolMap = selectedArray.stream()
                    .collect(Collectors.toMap(v -> ((JSONObject) v).getLong("toolId"),
                            v-> (JSONObject)v));
        }
        // Disabled tools are excluded in every case: the enable condition is ANDed onto the
        // caller's filter, or it becomes the whole filter when none was given.
        if(null != qFilter) {
            qFilter.and("enable", "=","1");
        }else{
            qFilter = new QFilter("enable", "=","1");
        }
        // 获取工具
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gai_tool",
                "id,name,number,tool_type,picture,description,config_tag", qFilter.toArray());

        // 获取用户收起的工具id
        List<Long> flodTools = new ArrayList<>();
        // Empty pieces are dropped, so leftovers from earlier removals still parse; for example
        // "12,,34" gives [12, 34]. A non-numeric piece makes Long.valueOf throw.
        if(StringUtils.isNotEmpty(getPageCache().get(FLOD_TOOL_CACHE_KEY))) {
             flodTools = Arrays.stream(getPageCache().get(FLOD_TOOL_CACHE_KEY).split(","))
                    .filter(v -> StringUtils.isNotEmpty(v)).map(v -> Long.valueOf(v)).collect(Collectors.toList());
        }

        // Indexes of the rows created for single APIs. They are saved to the page cache as
        // comma-joined text at the end of the build.
        List<Integer> apiRows = new ArrayList<>();
        // 准备插入卡片分录的数据
        for (int i = 0; i < dynamicObjects.length; i++) {
            // createNewEntryRow appends, so API rows created later in this iteration sit directly
            // under their tool row. For example, a first tool with 2 APIs takes rows 0, 1 and 2,
            // and the next tool starts at row 3.
            int newEntryRow = getModel().createNewEntryRow(entryentity);
            DynamicObject tool = dynamicObjects[i];
            String type = tool.getString("tool_type");
            // Stays null when config_tag is empty. The RESTful branch treats null as "could not be
            // parsed" and shows a zero API count.
            JSONObject configTag = null;
            if(StringUtils.isNotEmpty(tool.getString("config_tag"))) {
                 configTag = JSONObject.parseObject(tool.getString("config_tag"));
            }
            // 隐藏已添加按钮等控件
            ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,
                    new String[]{"buttonselectedtool", "flod"
                            , "buttonselectedapi", "gap"});

            // Non-null only when the parent or an earlier add click selected this tool's id.
            JSONObject selectedInfo = null;
            if(selectedToolMap.size() > 0 && selectedToolMap.containsKey(tool.getLong("id"))) {
                selectedInfo = selectedToolMap.get(tool.getLong("id"));
            }
                    // 设置工具信息
            getModel().setValue("picture", StringUtils.isNotEmpty(tool.getString("picture"))?tool.getString("picture"):url, newEntryRow);
            getModel().setValue("tool_name", tool.getString("name"), newEntryRow);
            getModel().setValue("tool_number", tool.getString("number"), newEntryRow);
            getModel().setValue("tool_desc", tool.getString("description"), newEntryRow);
            getModel().setValue("config_tag", tool.getString("config_tag"), newEntryRow);
            // tool_id on each row is what click reads to know which tool a button belongs to.
            getModel().setValue("tool_id", tool.getLong("id"), newEntryRow);

            // RESTful tools never show the whole-tool add button: they are selected one API at a
            // time.
            if(StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.RESTFUL_API.getType())) {
                ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,
                        new String[]{"buttonaddtool"});
                // Operation ids already chosen for this tool, taken from its comma-joined
                // "operations" string. The set stays null when the tool is not selected, so every
                // API row below then shows its add button.
                Set<String> selectedOperationIds = null;
                if(selectedInfo != null) {
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if(null != configTag) { // 判断是否解析成功过
                    ((CardEntry) this.getControl(entryentity)).setChildVisible(false, newEntryRow,
                            new String[]{"buttonaddtool", "cardentryflexpanelap6", "flod"});
                    // apiList entries carry operationId, name and description. A missing or empty
                    // list is treated like a tool with no APIs.
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0) {
                        // Shows the API count with a fixed text suffix, e.g. 3 entries give
                        // "3个接口".
                        getModel().setValue("api_count", apiList.size() + "个接口", newEntryRow);
                        // 第一个展开键看是否是收起状态
                        if(!flodTools.contains(tool.getLong("id"))){
                            ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,new String[]{"bottom"});
                            // j runs from 1 to size, so apiList is read at j-1. Each API row gets
                            // the parent tool_id, so add clicks on it are attributed to that tool.
                            for (int j = 1; j <= apiList.size(); j++) {
                                int newApiRow = getModel().createNewEntryRow(entryentity);
                                apiRows.add(newApiRow);
                                ((CardEntry)this.getControl(entryentity)).setChildVisible(false,
                                        newApiRow,
                                        new String[]{"cardentryflexpanelap7", "space"});
                                JSONObject api = apiList.getJSONObject(j-1);
                                String operationId = api.getString("operationId");
                                getModel().setValue("tool_id", tool.getLong("id"), newApiRow);
                                // Falls back to the operationId when the API has no name.
                                getModel().setValue("api_name", StringUtils.isNotEmpty(api.getString("name"))?api.getString("name"):operationId, newApiRow);
                                getModel().setValue("api_desc", api.getString("description"), newApiRow);
                                getModel().setValue("operation_id", api.getString("operationId"), newApiRow);
                                if(null != selectedOperationIds && selectedOperationIds.contains(operationId)) { // 是否api已被选择，在的话隐藏添加按键显示已添加按键
                                    ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newApiRow, new String[]{"buttonaddapi"});
                                } else {
                                    ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newApiRow, new String[]{"buttonselectedapi"});
                                }
                                // Every API row except the last hides "bottom", so only the final
                                // row of a tool's group keeps it. With 3 APIs, rows 1 and 2 hide
                                // it and row 3 shows it.
                                if(j != apiList.size()) {
                                    ((CardEntry) this.getControl(entryentity)).setChildVisible(false, newApiRow, new String[]{"bottom"});
                                }
                            }
                        } else {
                            ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,new String[]{"extend", "cardentryapi", "buttonaddapi"});
                            ((CardEntry)this.getControl(entryentity)).setChildVisible(true, newEntryRow,new String[]{"flod"});
                        }
                    } else {
                        // An empty apiList yields a zero count and hides the add and expansion
                        // controls, so nothing on this card can be selected.
                        getModel().setValue("api_count", 0 + "个接口", newEntryRow);
                        ((CardEntry) this.getControl(entryentity)).setChildVisible(false, newEntryRow,
                                new String[]{"buttonaddtool", "cardentryapi", "extend"});
                    }
                } else { // 自动解析失败
                    ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,new String[]{"buttonaddtool", "cardentryapi", "extend"});
                    // Same outcome as an empty apiList: no API rows and a zero count.
                    getModel().setValue("api_count", 0 + "个接口", newEntryRow);
                }
            } else { // 其他工具
                // Non-RESTful tools are selected whole: a selected tool shows the selected-tool
                // button in place of the add button, and all API-related controls are hidden.
                if (selectedInfo != null ) {
                    ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,new String[]{"extend", "flod", "cardentryflexpanelap6", "api_count", "buttonaddapi", "buttonaddtool"});
                    ((CardEntry)this.getControl(entryentity)).setChildVisible(true, newEntryRow,new String[]{"buttonselectedtool"});
                } else {
                    ((CardEntry)this.getControl(entryentity)).setChildVisible(false, newEntryRow,new String[]{"extend", "flod", "cardentryflexpanelap6", "api_count", "buttonaddapi", "buttonselectedtool"});
                }
            }
        }
        // For example, API rows at 1, 2 and 4 are stored as "1,2,4". An empty list stores an empty
        // string.
        String apiRowsStr = apiRows.stream().map(v-> v+"").collect(Collectors.joining(","));
        getPageCache().put("API_ROWS", apiRowsStr);
    }

    /**
     * 绑定数据的事件
     */
    @Override
    public void beforeBindData(EventObject e) {

    }

    /**
     * 事件初始化，在这里添加各种控件事件监听
     */
    @Override
    public void initialize() {
        super.initialize();

        super.initialize();

        // initialize can run more than once for a plugin instance; this check keeps the first
        // cache object.
        if (cache == null) {
            cache = new ToolPageCache(getView().getPageId());
        }

        // Binds the filter container to gai_tool and routes its search clicks and initialization
        // to this plugin. Without the control, the rest of initialize still works.
        FilterContainer fc = this.getControl(filtercontainerap);
        if (fc != null) {
            fc.setBillFormId("gai_tool");
            fc.addSearchClickListener(this);
            fc.addFilterContainerInitListener(this);
        }
    }

    /**
     * 关闭窗口的事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, so the parent receives the selection even when the user closes
        // without an explicit confirm.
        setReturnData();
    }

    /**
     * @abstract 设置返回数据
     * @return void
     */
    private void setReturnData() {
        // The page cache takes priority over the model field: add clicks write both, but the
        // initial selection passed by the parent is written only to the cache.
        String selectedToolConfig = (String) getModel().getValue("selected_tool_config");
        if(null != getPageCache().get("selectedToolConfig")) {
            selectedToolConfig = getPageCache().get("selectedToolConfig");
        }
        // When neither source holds JSON, the parse result is null and an empty array is returned
        // to the parent.
        JSONArray jsonArray = JSONArray.parseArray(selectedToolConfig);
        JSONArray returnData = new JSONArray();
        if (null != jsonArray && jsonArray.size() > 0) {
            List<Long> toolIdList = jsonArray.stream().map(v -> ((JSONObject) v).getLong("toolId")).collect(Collectors.toList());
            // Loads only tool_type and config_tag for the selected ids and keys the result by id,
            // so each selection entry is matched to its tool by toolId.
            Map<Object, DynamicObject> toolMap = BusinessDataServiceHelper.loadFromCache("gai_tool", "tool_type,config_tag", new QFilter("id", "in", toolIdList).toArray());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Long toolId = jsonObject.getLong("toolId");
                DynamicObject dynamicObject = toolMap.get(toolId);
                String type = dynamicObject.getString("tool_type");
                String configTag = dynamicObject.getString("config_tag");

                // The tool type is copied onto the entry so the parent can tell the kinds apart.
                jsonObject.put("type", type);
                // Cosmic actions are returned as a single object. The operations string is
                // dropped, and the parameter lists in config_tag are turned into maps keyed by
                // paramName.
                if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                    jsonObject.remove("operations");
                    JSONObject inputParams = new JSONObject(); // input参数集合
                    JSONObject outputParams = new JSONObject(); // output参数集合
                    // 解析出input和output并返回
                    JSONObject configJson = JSONObject.parseObject(configTag);
                    JSONArray inputs = configJson.getJSONArray("inputParams");
                    // For example, {paramName: "billno", paramType: "String", paramDesc: "bill
                    // number"} becomes inputParams.billno = {type: "String", desc: "bill number"}.
                    // A repeated paramName keeps the last entry.
                    for (Object in : inputs) {
                        JSONObject inputParam = new JSONObject();
                        JSONObject input = (JSONObject) in;
                        inputParam.put("type", input.getString("paramType"));
                        inputParam.put("desc", input.getString("paramDesc"));
                        inputParams.put(input.getString("paramName"), inputParam);
                    }
                    // 输出参数
                    JSONArray outputs = configJson.getJSONArray("outputParams");
                    for (Object out : outputs) {
                        JSONObject outputParam = new JSONObject();
                        JSONObject output = (JSONObject) out;
                        outputParam.put("type", output.getString("paramType"));
                        outputParam.put("desc", output.getString("paramDesc"));
                        outputParams.put(output.getString("paramName"), outputParam);
                    }
                    jsonObject.put("outputParams", outputParams);
                    jsonObject.put("inputParams", inputParams);
                    returnData.add(jsonObject);
                } else if(StringUtils.lowerCase(type).equals(ToolConstant.ToolType.RESTFUL_API.getType())) {
                    // RESTful tools produce one object per selected API instead of one per tool,
                    // and the tool's own entry is not added. The order follows apiList, not the
                    // order in which the APIs were picked.
                    List<String> operations = Arrays.stream(jsonObject.getString("operations").split(",")).collect(Collectors.toList());
                    List<JSONObject> apis = JSONObject.parseObject(configTag).getJSONArray("apiList").stream().filter(v -> operations.contains(((JSONObject) v).getString("operationId"))).map(v -> (JSONObject) v).collect(Collectors.toList());
                    for (JSONObject api : apis) {
                        JSONObject apiObject = new JSONObject(); // api对象
                        // Input and output parameters are copied from the apiList entry unchanged,
                        // unlike the flattened maps built for the other types.
                        apiObject.put("toolId", toolId);
                        apiObject.put("type", "restful_api");
                        apiObject.put("operationId", api.getString("operationId"));
                        apiObject.put("operationDescription", api.getString("description"));
                        apiObject.put("operationName", api.getString("name"));
                        apiObject.put("operationTestStatus", api.getString("testStatus"));
                        apiObject.put("operationEnable", api.getString("enable"));
                        apiObject.put("inputParams", api.getJSONObject("inputParams"));
                        apiObject.put("outputParams", api.getJSONObject("outputParams"));
                        returnData.add(apiObject);
                    }
                } else if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                    // An OpenAPI tool is added whole (no operations picked): it stands for the
                    // APIs enabled in its apiList.
                    List<String> operations = StringUtils.isNotEmpty(jsonObject.getString("operations"))
                            ? Arrays.stream(jsonObject.getString("operations").split(",")).collect(Collectors.toList())
                            : JSONObject.parseObject(configTag).getJSONArray("apiList").stream().map(v -> (JSONObject) v)
                                .filter(v -> "1".equals(v.getString("enable"))).map(v -> v.getString("operationId")).collect(Collectors.toList());
                    // Removed before cloning, so the per-API objects built from this entry do not
                    // carry the operations string.
                    jsonObject.remove("operations");
                    // 解析出input和output并返回
                    JSONObject configJson = JSONObject.parseObject(configTag);
                    // swaggerSchema is stored as a JSON string inside config_tag and is parsed a
                    // second time here. Under "paths", each path maps HTTP method names to
                    // operation objects.
                    String swagger = configJson.getString("swaggerSchema");
                    JSONObject swaggerJson = JSONObject.parseObject(swagger);
                    JSONObject paths = swaggerJson.getJSONObject("paths");
                    Set<Map.Entry<String, Object>> entries = paths.entrySet();
                    for (Map.Entry<String, Object> entity : entries) {
                        // 遍历swaggerSchema 提取出可用的接口
                        JSONObject entityValue = (JSONObject) entity.getValue();
                        Set<Map.Entry<String, Object>> entrySet = entityValue.entrySet();
                        for (Map.Entry<String, Object> apientity : entrySet) {
                            // 获取每个接口的信息
                            JSONObject apiEntity = (JSONObject) apientity.getValue();
                            String key = apientity.getKey();
                            // 只有post、put请求类型才需要组装请求体和响应参数信息
                            if (key.equals("post") || key.equals("put")) {
                                String operationId = apiEntity.getString("operationId");
                                if (operations.contains(operationId)) {
                                    // The clone keeps toolId and type from the selection entry and
                                    // adds per-operation fields, so several APIs of one tool
                                    // become separate objects.
                                    JSONObject apiObject = jsonObject.clone();
                                    apiObject.put("operationId", operationId);
                                    apiObject.put("operationName", apiEntity.getString("summary"));
                                    apiObject.put("operationDescription", apiEntity.getString("description"));
                                    JSONObject inputParams = new JSONObject(); // input参数集合
                                    JSONObject outputParams = new JSONObject(); // output参数集合
                                    JSONObject requestBody = apiEntity.getJSONObject("requestBody");
                                    if (null != requestBody) {
                                        List<String> paramterNames = requestBody.keySet().stream().filter(v -> !v.equals("description") && !v.equals("required")).collect(Collectors.toList());
                                        for (String paramName : paramterNames) {
                                            String description = requestBody.getString("description");
                                            // 输入参数
                                            JSONObject inputParam = new JSONObject();
                                            inputParam.put("type", "String");
                                            inputParam.put("desc", description);
                                            inputParams.put(paramName, inputParam);
                                        }
                                    }
                                    // Path and query parameters take their type from schema.type.
                                    // A parameter named like a body key overwrites that key's
                                    // entry because it is written later.
                                    JSONArray parameters = apiEntity.getJSONArray("parameters");
                                    if (null != parameters) {
                                        for (int k = 0; k < parameters.size(); k++) {
                                            JSONObject inputParam = new JSONObject();
                                            JSONObject input = parameters.getJSONObject(k);
                                            String inputParamType = input.getJSONObject("schema").getString("type");
                                            String name = input.getString("name");
                                            String description = input.getString("description");
                                            // schema
                                            inputParam.put("type", inputParamType);
                                            inputParam.put("desc", description);
                                            inputParams.put(name, inputParam);
                                        }
                                    }
                                    // Outputs come only from the "200" response. Each key other
                                    // than description becomes a String output that carries the
                                    // response description.
                                    if (null != apiEntity.getJSONObject("responses") && null != apiEntity.getJSONObject("responses").getJSONObject("200")) {
                                        JSONObject responses = apiEntity.getJSONObject("responses").getJSONObject("200");
                                        List<String> responsesNames = responses.keySet().stream().filter(v -> !v.equals("description")).collect(Collectors.toList());
                                        for (String paramName : responsesNames) {
                                            // 输出参数
                                            String description = responses.getString("description");
                                            JSONObject outputParam = new JSONObject();
                                            outputParam.put("type", "String");
                                            outputParam.put("desc", description);
                                            outputParams.put(paramName, outputParam);
                                        }
                                    }
                                    apiObject.put("inputParams", inputParams);
                                    apiObject.put("outputParams", outputParams);
                                    returnData.add(apiObject);
                                }
                            } else {
                                // Other HTTP methods contribute their parameters only;
                                // outputParams stays empty for them.
                                String operationId = apiEntity.getString("operationId");
                                if (operations.contains(operationId)) {
                                    JSONObject apiObject = jsonObject.clone();
                                    apiObject.put("operationId", operationId);
                                    apiObject.put("operationName", apiEntity.getString("summary"));
                                    apiObject.put("operationDescription", apiEntity.getString("description"));
                                    JSONObject inputParams = new JSONObject(); // input参数集合
                                    JSONObject outputParams = new JSONObject(); // output参数集合
                                    JSONArray parameters = apiEntity.getJSONArray("parameters");
                                    // The null check in the loop condition skips operations that
                                    // declare no parameters.
                                    for (int k = 0; null != parameters && k < parameters.size(); k++) {
                                        JSONObject inputParam = new JSONObject();
                                        JSONObject input = parameters.getJSONObject(k);
                                        String inputParamType = input.getJSONObject("schema").getString("type");
                                        String name = input.getString("name");
                                        String description = input.getString("description");
                                        // schema
                                        inputParam.put("type", inputParamType);
                                        inputParam.put("desc", description);
                                        inputParams.put(name, inputParam);
                                    }
                                    apiObject.put("inputParams", inputParams);
                                    apiObject.put("outputParams", outputParams);
                                    returnData.add(apiObject);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 返回父界面数据
        getView().returnDataToParent(returnData);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 自定义界面化添加工具按钮
        if ("addnewtool".equals(args.getOperateKey())) {
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
            this.getView().showForm(lsp);
        }
    }

    /**
     * @abstract 弹出弹窗回调
     * @param event
     * @return void
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // The basic-info modal returns a JSONObject whose "confirm" decides what happens next.
        // "ok" opens the new tool for editing. "edit" reopens the modal with the values entered so
        // far.
        if (StringUtils.equalsIgnoreCase("edit_tool_basic_info_callback", actionId)) {
            JSONObject toolInfo = (JSONObject) returnData;
            if(null != toolInfo) {
                // radiogroupfield holds the chosen tool type. "open_api" with confirm "ok" opens
                // the gai_tool bill in add-new mode; any other type with "ok" opens the tool edit
                // form. Both receive the modal's values as "toolbasicinfo".
                String type = toolInfo.getString("radiogroupfield");
                if(type.equals("open_api")
                        && toolInfo.getString("confirm").equals("ok")) {
                    // 打开openapi插件页面编辑openapi
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setFormId("gai_tool");
                    bsp.setCustomParam("toolbasicinfo", toolInfo);
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setStatus(OperationStatus.ADDNEW);
                    getView().showForm(bsp);
                } else if(toolInfo.getString("confirm").equals("ok")) {
                    // 跳转到编辑界面刷新
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(TOOL_EDIT_FORM_ID);
                    fsp.setCustomParam("toolbasicinfo", toolInfo);
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(fsp);
                } else if(toolInfo.getString("confirm").equals("edit")) { // 修改工具然后继续编辑，打开弹窗
                    FormShowParameter lsp = new FormShowParameter();
                    // An unsaved gai_tool object carries the values entered so far, so the
                    // reopened modal starts from them.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
                    dynamicObject.set("picture",toolInfo.getString("picture"));
                    dynamicObject.set("name",toolInfo.getString("name"));
                    dynamicObject.set("description",toolInfo.getString("description"));
                    dynamicObject.set("tool_type",toolInfo.getString("radiogroupfield"));
                    // 修改的时候设置为编辑
                    lsp.setCustomParam("toolObject",dynamicObject);
                    // When the type is restful_api and form_model is "short", the modal is
                    // reopened with form_model "long" and a 580px height.
                    if(toolInfo.getString("radiogroupfield").equals("restful_api")
                            && toolInfo.getString("form_model").equals("short")) { // 修改后工具为API，则将form_model修改为long，打开弹窗弹窗高度修改
                        lsp.setCustomParam("form_model","long");
                        StyleCss styleCss = new StyleCss();
                        styleCss.setHeight("580px");
                        lsp.getOpenStyle().setInlineStyleCss(styleCss);
                    }
                    lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
                    lsp.getOpenStyle().setShowType(ShowType.Modal);
                    lsp.setShowTitle(true);
                    // The same callback id is used, so this reopened modal returns into this
                    // handler again.
                    lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
                    getView().showForm(lsp);
                }
            }
            // Runs after every callback with this id, including one with no return data. It
            // rebuilds the list with no type or search filter, even though the cached filter text
            // is kept.
            reloadEntry(null);
        }
    }

    /**
     * 注册各种控件事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the entry and on the buttons inside card rows all reach click(EventObject),
        // which tells them apart by control key. Hyperlinks go to hyperLinkClick.
        EntryGrid billlist = this.getView().getControl(entryentity);
        billlist.addClickListener(this);
        billlist.addHyperClickListener(this);
        Button iconExtend = this.getView().getControl(extend);
        iconExtend.addClickListener(this);
        iconExtend.addItemClickListener(this);
        Button iconFlod = this.getView().getControl(flod);
        iconFlod.addClickListener(this);
        iconFlod.addItemClickListener(this);
        Button buttonAddTool = this.getView().getControl(buttonaddtool);
        buttonAddTool.addClickListener(this);
        buttonAddTool.addItemClickListener(this);
        Button buttonAddApi = this.getView().getControl(buttonaddapi);
        buttonAddApi.addClickListener(this);
        buttonAddApi.addItemClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The card's clickable panel is registered through ISuportClick, so its clicks also reach
        // click(EventObject) under the key "click_panel".
        Control flexPanel = this.getView().getControl("click_panel");
        ((ISuportClick)flexPanel).addClickListener(this);
    }

    /**
     * @abstract 值改变事件：切换类型
     * @param e
     * @return void
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName(); //combofield
        // Reacts only to the type combo. A specific type is cached as filter text so later
        // flod/extend reloads can rebuild it in getqFilter. Empty or "all" removes the cached
        // filter.
        if (StringUtils.equalsIgnoreCase(name, "combofield")) {
            String type = (String)this.getModel().getValue("combofield");
            QFilter qfilter = null;
            if (StringUtils.isNotEmpty(type) && !type.equals("all")) {
                qfilter = new QFilter("tool_type", "=", type);
                // Only one filter is cached at a time, so choosing a type replaces any cached
                // search filter, and a later search replaces the type filter.
                getPageCache().put(QFIELTER_CACHE_KEY, qfilter.toString());
            } else {
                getPageCache().remove(QFIELTER_CACHE_KEY);
            }
            reloadEntry(qfilter);
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt); // 类型切换下拉框
        String itemKey = evt.getItemKey();
        // Toolbar type items follow the same rules as the combo in propertyChanged.
        if (allType.contains(itemKey)) {
            QFilter qfilter = null;
            if (StringUtils.isNotEmpty(itemKey) && !itemKey.equals("all")) {
                qfilter = new QFilter("tool_type", "=", itemKey);
                getPageCache().put(QFIELTER_CACHE_KEY, qfilter.toString());
            } else {
                getPageCache().remove(QFIELTER_CACHE_KEY);
            }
            reloadEntry(qfilter);
        }
    }
    /**
     * 绑定的按钮
     * 0、+
     * 1、-
     * 2、添加
     * 3、已添加
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // 当前行
        int currentRowIndex = getModel().getEntryCurrentRowIndex(entryentity);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryentity);
        DynamicObject rowData = entryEntity.get(currentRowIndex);
        long toolId = rowData.getLong("tool_id");
        String operationId = rowData.getString("operation_id");
        // Add clicks only flip the two buttons on the current row, with no rebuild; the recorded
        // selection then makes later rebuilds show the same state.
        if(StringUtils.equalsIgnoreCase(key, buttonaddtool)) {
            ((CardEntry)this.getControl(entryentity)).setChildVisible(false, currentRowIndex, new String[]{"buttonaddtool"});
            ((CardEntry)this.getControl(entryentity)).setChildVisible(true, currentRowIndex,new String[]{"buttonselectedtool"});
            buildSelectedToolConfig(toolId,null);
        } else if(StringUtils.equalsIgnoreCase(key, buttonaddapi)) {
            ((CardEntry)this.getControl(entryentity)).setChildVisible(false, currentRowIndex, new String[]{"buttonaddapi"});
            ((CardEntry)this.getControl(entryentity)).setChildVisible(true, currentRowIndex,new String[]{"buttonselectedapi"});
            buildSelectedToolConfig(toolId,operationId);
        } else if(StringUtils.equalsIgnoreCase(key, flod)) {
            // Removes this tool id from the flod list, first as ",id" and then as a bare id. For
            // example, "5,12" with id 12 becomes "5", so the next build creates this tool's API
            // rows again.
            String flodTools = getPageCache().get(FLOD_TOOL_CACHE_KEY);
            if(StringUtils.isNotEmpty(flodTools)) {
                flodTools = flodTools.replaceAll("," + toolId, "");
                flodTools = flodTools.replaceAll( toolId+"", "");
                getPageCache().put(FLOD_TOOL_CACHE_KEY, flodTools);
            }
            // The reload uses the cached type or search filter, so the visible list keeps its
            // current filter.
            QFilter qFilter = getqFilter();
            reloadEntry(qFilter);
        } else if(StringUtils.equalsIgnoreCase(key, extend)) {
            // Adds the tool id to the flod list unless its text already appears there. The rebuild
            // then skips this tool's API rows and shows its flod button.
            String flodTools = getPageCache().get(FLOD_TOOL_CACHE_KEY);
            if(StringUtils.isEmpty(flodTools)) {
                getPageCache().put(FLOD_TOOL_CACHE_KEY, toolId + "");
            } else if(!flodTools.contains(toolId + "")){
                getPageCache().put(FLOD_TOOL_CACHE_KEY, flodTools + "," + toolId);
            }
            QFilter qFilter = getqFilter();
            reloadEntry(qFilter);
        } else if(StringUtils.equalsIgnoreCase(key, "click_panel")) {
            // The panel toggles the tool's membership in the flod list: it adds a missing id and
            // removes a present one, using the same rules as the two branches above.
            String flodTools = getPageCache().get(FLOD_TOOL_CACHE_KEY);
            if(StringUtils.isEmpty(flodTools)) {
                getPageCache().put(FLOD_TOOL_CACHE_KEY, toolId + "");
            } else if(!flodTools.contains(toolId + "")){
                getPageCache().put(FLOD_TOOL_CACHE_KEY, flodTools + "," + toolId);
            } else {
                flodTools = flodTools.replaceAll("," + toolId, "");
                flodTools = flodTools.replaceAll( toolId+"", "");
                getPageCache().put(FLOD_TOOL_CACHE_KEY, flodTools);
            }
            QFilter qFilter = getqFilter();
            reloadEntry(qFilter);
        }
    }

    // 从缓存的过滤条件字符串还原QFilter
    private QFilter getqFilter() {
        // Rebuilds a QFilter from the cached filter text, because only text can be kept in the
        // page cache. Returns null when no filter is cached.
        String s = getPageCache().get(QFIELTER_CACHE_KEY);
        QFilter qFilter = null;
        // A cached search filter is rebuilt from the cached search text rather than parsed.
        String text = getPageCache().get(SEARCH_TEXT_CACHE_KEY);
        // When the cached text matches the search filter rebuilt from the cached search text, that
        // rebuilt filter is returned and the text is not parsed.
        if(StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(text)) {
            QFilter searchFilter = new QFilter("number", "like", text+"%").or(new QFilter("name", "like", text+"%"));
            if(s.equals(searchFilter.toString())) {
                return searchFilter;
            }
        }
        if(StringUtils.isNotEmpty(s)) {
            String[] split;
            String qcp;
            // Parentheses are stripped and the text is split on "OR". Each piece is split on
            // "like" when the whole string contains "like", otherwise on "=".
            String[] ors = s.replaceAll("\\(", "").replaceAll("\\)", "").split("OR");
            for (String filterStr : ors) {
                if(s.contains("like")) {
                    split = filterStr.split("like");
                    qcp = "like";
                } else {
                    split = filterStr.split("=");
                    qcp = "=";
                }

                if(null == qFilter) {
                    // For a piece such as tool_type = 'restful_api', the text before the operator
                    // becomes the field and the value becomes restful_api after quotes are removed
                    // and it is trimmed. Each further piece is ORed onto the first.
                    qFilter = new QFilter(split[0], qcp, split[1].replaceAll("'","").trim());
                } else {
                    qFilter.or(split[0], qcp, split[1].replaceAll("'","").trim());
                }
            }
        }
        return qFilter;
    }

    /**
     * 分录重载
     * @param qFilter
     * @return void
     */
    private void reloadEntry(QFilter qFilter) {
        // Deletes row 0 as many times as there were rows, because the remaining indexes shift down
        // after each deletion.
        int size = getModel().getEntryEntity(entryentity).size();
        for (int i = 0; i < size; i++) {
            getModel().deleteEntryRow(entryentity, 0);
        }
        // The selection is re-read from the page cache when present, else the model field, so
        // rows rebuilt after an add click reflect that click.
        String selectedToolConfigStr = (String)getModel().getValue("selected_tool_config");
        if(null != getPageCache().get("selectedToolConfig")) {
            selectedToolConfigStr = getPageCache().get("selectedToolConfig");
        }
        JSONArray selectedToolConfig = JSONArray.parseArray(selectedToolConfigStr);
        buildEntryData(qFilter, selectedToolConfig);
    }


    /**
     * @abstract 获取网络资源URL前缀
     * @return String
     */
    private static String getHost() {
        // Removes a single trailing slash from the client context path, e.g. a path ending
        // "/ierp/" becomes one ending "/ierp", so appended paths that start with "/" join with one
        // slash.
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Returns the operation ids recorded for toolId in the parent's selection custom parameter,
     * read here as a String, or null when that tool is not in it.
     */
    private Set<String> getSelectedApi(Long toolId) {
        // 已选择的api
        FormShowParameter parameter = getView().getFormShowParameter();
        String selectedToolConfig = (String) parameter.getCustomParam("selected_tool_config");
        Map<Long, JSONObject> selectedToolMap  = new HashMap<>();
        if(StringUtils.isNotEmpty(selectedToolConfig)) {
            JSONArray selectedArray = JSONArray.parseArray(selectedToolConfig);
            if (selectedArray.size() > 0) {
                // 先转换为map key=toolId, value=json格式的配置信息
                selectedToolMap = selectedArray.stream()
                .collect(Collectors.toMap(v -> ((JSONObject) v).getLong("toolId"),
                        v -> (JSONObject) v));
            }
        }

        JSONObject selectedInfo = null;
        if(selectedToolMap.size() > 0 && selectedToolMap.containsKey(toolId)) {
            selectedInfo = selectedToolMap.get(toolId);
            return Arrays.stream(selectedInfo.getString("operations").split(","))
                    .collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * True only when toolId is a key in the parent's selection custom parameter. An empty or
     * missing parameter gives false.
     */
    private Boolean isToolSelected(Long toolId) {
        // 已选择的工具
        FormShowParameter parameter = getView().getFormShowParameter();
        String selectedToolConfig = (String) parameter.getCustomParam("selected_tool_config");
        Map<Long, JSONObject> selectedToolMap  = new HashMap<>();
        if(StringUtils.isNotEmpty(selectedToolConfig)) {
            JSONArray selectedArray = JSONArray.parseArray(selectedToolConfig);
            if (selectedArray.size() > 0) {
                // 先转换为map key=toolId, value=json格式的配置信息
                selectedToolMap = selectedArray.stream()
                        .collect(Collectors.toMap(v -> ((JSONObject) v).getLong("toolId"),
                                v -> (JSONObject) v));
            }
        }

        JSONObject selectedInfo = null;
        if(selectedToolMap.size() > 0 && selectedToolMap.containsKey(toolId)) {
            return true;
        }
        return false;
    }
    
    /**
     * @abstract 构建已选配置
     * @param toolId
     * @param operationId
     * @return void
     */
    private void buildSelectedToolConfig(Long toolId, String operationId) {
        // Selections accumulate in the page cache, and the JSON is written both to the model field
        // and to the page cache. reloadEntry and setReturnData prefer the cache.
        String selectedToolConfig = getPageCache().get("selectedToolConfig");
        // Each click adds to the selection held in the page cache, which holds the most recent
        // state.
        JSONArray selectedArray = new JSONArray();
        if (StringUtils.isNotEmpty(selectedToolConfig)) {
            selectedArray = JSONArray.parseArray(selectedToolConfig);
            List<JSONObject> configList = selectedArray.stream()
                    .filter(v -> ((JSONObject) v).getLong("toolId").equals(toolId))
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
            // Only the first entry for the tool is updated: the operation id is appended to its
            // comma list, e.g. "op1" plus "op2" gives "op1,op2". A tool that is not listed yet
            // gets a new entry.
            if(null != configList && configList.size() > 0) { // 同一工具
                String operations = configList.get(0).getString("operations");
                configList.get(0).put("operations", StringUtils.isNotEmpty(operations)?operations+","+operationId:operationId);
            } else {
                JSONObject config = new JSONObject();
                config.put("toolId", toolId);
                config.put("operations", operationId);
                selectedArray.add(config);
            }
        } else { // 第一次选择
            // The first pick starts a new array holding a single entry.
            selectedArray = new JSONArray();
            JSONObject config = new JSONObject();
            config.put("toolId", toolId);
            config.put("operations", operationId);
            selectedArray.add(config);
        }
        // Written to the model field and to the page cache, so reloadEntry and setReturnData both
        // see this click.
        getModel().setValue("selected_tool_config", selectedArray.toJSONString());
        getPageCache().put("selectedToolConfig",selectedArray.toJSONString());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only a click on the tool_number field opens anything, but the tool is looked up by the
        // row's number before the field is checked.
        int rowIndex = evt.getRowIndex();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject rowData = entryEntity.get(rowIndex);

        String number = rowData.getString("tool_number");
        // Loads the tool by its number to get its id and source, which choose the page that opens.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("gai_tool", "id,source", new QFilter("number","=", number).toArray());
        String source = dynamicObject.getString("source");
        Long toolId = dynamicObject.getLong("id");

        if("tool_number".equals(fieldName)) {
            String toolName = rowData.getString("tool_name");
            // Tools whose source matches the KINGDEE constant open on the detail page titled with
            // the tool name; all others open in the tool edit form by id.
            if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) { // 云星空工具查看
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_tool_detail");
                fsp.setCustomParam("id",toolId);
                fsp.setCaption(toolName);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
            } else { // 用户查看
                FormShowParameter lsp = new FormShowParameter();
                lsp.setCustomParam("toolId", toolId);
                lsp.setFormId(TOOL_EDIT_FORM_ID);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setShowTitle(false);
                getView().showForm(lsp);
            }
        }
    }

    @Override
    public void click(SearchClickEvent event) {
        // Search clicks from the filter container are left to the base list plugin; typed searches
        // are handled in search.
        super.click(event);
    }

    /**
     * @abstract 过滤条件初始化事件
     * @param event
     * @return void
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        // Removing the list from itself empties it, so the filter container shows no common filter
        // columns.
        commonFilterColumns.removeAll(commonFilterColumns);
    }

    /**
     * @abstract 搜索框回车事件，查询工具
     * @param event
     * @return void
     */
    @Override
    public void search(SearchEnterEvent event) {
        String text = event.getText();
        QFilter qfilter = null;
        if (StringUtils.isNotEmpty(text)) {
            // Prefix match on number or name; for example, "wea" matches number like 'wea%' or
            // name like 'wea%'. The text is cached as well so getqFilter can rebuild this exact
            // filter.
            qfilter = new QFilter("number", "like", text+"%").or(new QFilter("name", "like", text+"%"));
            getPageCache().put(QFIELTER_CACHE_KEY, qfilter.toString());
            getPageCache().put(SEARCH_TEXT_CACHE_KEY, text);
        } else {
            // An empty search removes the cached filter but keeps the last search text, which
            // getqFilter only uses while a filter is cached.
            getPageCache().remove(QFIELTER_CACHE_KEY);
        }
        // The rebuild uses only the search filter; a type chosen earlier is no longer applied.
        reloadEntry(qfilter);
    }

}
