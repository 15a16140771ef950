/*
 * Drives the tool node's configuration form: the user picks a tool in a modal selector, and the
 * returned choice is turned into a small JSON record kept in the "apiinfo" field. That record is
 * then used to rebuild the node's input, output and batch output parameter tables. How the tables
 * are rebuilt depends on the tool type: RESTful and MCP tools parse the tool's stored config_tag,
 * Cosmic actions read parameter arrays from config_tag, and internal MCP tools load an open API
 * description by id. The "apiinfo" JSON is the shared state between picking, reloading in initData
 * and saving in saveDataToFlow, which copies its fields onto the ToolAction.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.flow.param.converter.JsonSchemaToParamDefinitionConverter;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.plugin.flow.config.AbstractFlowBatchConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ToolFlowConfigPlugin extends AbstractFlowBatchConfigPlugin<ToolAction> {

    /**
     * Key of the text field that shows the chosen tool or operation name; it doubles as the click
     * target that opens the selector.
     */
    private static final String TOOL_INFO = "basedata_tool";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click listener is attached so that a click on this field reaches click() below.
        TextEdit textEdit = getControl(TOOL_INFO);
        textEdit.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // 点击工具选择
        Control control = (Control)e.getSource();
        String key = control.getKey();
        // The key is compared ignoring case, and a click on any other control does nothing beyond
        // the superclass handling.
        if (key.equalsIgnoreCase(TOOL_INFO)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gai_tool_select_custom");
            JSONArray selected_tool = new JSONArray();
            Map<String, JSONObject> maps = new HashMap<>(16);
            // The stored apiinfo JSON, if any, is passed to the selector as the preselected tool,
            // so reopening the picker shows the current choice; with no stored value an empty
            // array is sent.
            String apiInfo = (String)this.getModel().getValue("apiinfo");
            if (apiInfo != null && apiInfo.length() > 0) {
                JSONObject jsonObject = JSONObject.parseObject(apiInfo);
                String toolId = jsonObject.getString("toolId");
                if(maps.get(toolId)==null){
                    maps.put(toolId,jsonObject);
                }else{
                    String operationId = jsonObject.getString("operations");
                    JSONObject json = maps.get(toolId);
                    String operationIds = json.getString("operations");
                    json.put("operations",String.format("%s,%s",operationIds,operationId));
                    maps.put(toolId,json);
                }
            }
            Set<Map.Entry<String, JSONObject>> entries = maps.entrySet();
            for (Map.Entry<String, JSONObject> entry : entries) {
                selected_tool.add(entry.getValue());
            }
            formShowParameter.setCustomParam("selected_tool_config",selected_tool);
            formShowParameter.setCustomParam("is_process",true);
            // The action id "tool" is what closedCallBack checks to know that the selector closed.
            formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "tool"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        // The node id comes from the form's custom parameters and is cast straight to Integer, so
        // the opener must supply it.
        int nodeId = (Integer) getView().getFormShowParameter().getCustomParam("nodeId");
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        if (toolAction == null) {
            return;
        }
        Long toolId = toolAction.getToolId();
        // A node with no tool id keeps an empty tool field and apiinfo.
        if (toolId != null) {
            // 获取数据库对象
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            String toolName = tool.getString("name");
            // 标题更新为当前工具名称
            this.getModel().setValue(TOOL_INFO,
                    toolAction.getOperationName() == null ?
                            (toolAction.getToolName() == null ? toolName : toolAction.getToolName()) :
                            toolAction.getOperationName());
            // Restoring apiinfo lets a later save and a reopened selector see the same tool
            // record.
            this.getModel().setValue("apiinfo",toolAction.getToolInfo());
        }
    }

    /**
     * An empty tool field blocks saving with a localized message; only when a tool is chosen do
     * the superclass checks run.
     */
    @Override
    protected Optional<String> check() {
        String toolInfo = (String)this.getModel().getValue(TOOL_INFO);
        if(toolInfo==null || toolInfo.isEmpty()){
            return Optional.of(ResManager.loadKDString("工具不能为空。", "GaiProcessToolSetPlugin_2", "ai-gai-plugin", new Object[0]));
        }

        return super.check();
    }

    /**
     * After the superclass has written the parameter tables, each field of the apiinfo JSON is
     * copied onto the ToolAction; the whole JSON string is also stored so initData can restore it.
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        int nodeId = this.getNodeId();
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        // 检查 apiinfo 是否存在
        String apiInfo = (String) this.getModel().getValue("apiinfo");
        if(!apiInfo.isEmpty()){
            JSONObject jsonObject = JSONObject.parseObject(apiInfo);
            String toolType = jsonObject.getString("type");
            String toolName = jsonObject.getString("toolName");
            String toolId = jsonObject.getString("toolId");
            String operationId = jsonObject.getString("operations");
            String operationName = jsonObject.getString("operationName");
            // toolId is kept as a string in the JSON and converted to Long here, and "operations"
            // holds the operation id chosen in the selector.
            toolAction.setToolId(Long.valueOf(toolId));
            toolAction.setToolType(toolType);
            toolAction.setToolName(toolName);
            toolAction.setOperationId(operationId);
            toolAction.setOperationName(operationName);
            toolAction.setToolInfo(apiInfo);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取变更的属性名称
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(TOOL_INFO)){
            // 获取变更后的值
            ChangeData data = e.getChangeSet()[0];
            // Only clearing the field resets the node; typing a new value does not trigger a
            // reload, as tools are applied through closedCallBack.
            if (data.getNewValue()==null || StringUtils.isEmpty(String.valueOf(data.getNewValue()))) {
                this.getModel().setValue(TOOL_INFO,"");
                // On clearing, the node title goes back to the default "工具", apiinfo is emptied,
                // all four parameter tables are deleted and the icon is reset.
                this.getModel().setValue("name","工具");
                this.getModel().setValue("apiinfo","");
                this.getModel().deleteEntryData("batch_input");
                this.getModel().deleteEntryData("batch_output");
                this.getModel().deleteEntryData("input");
                this.getModel().deleteEntryData("output");
                getNodePropertyDesigner().sendModifyIconAction("");
                this.getModel().updateCache();
                this.getView().updateView();
            }
        }
    }

    /**
     * Updates the node's title and icon from the chosen tool record; a record without toolName
     * resets both to empty.
     */
    private void updateNode(JSONObject json) {
        // 节点重置
        String toolName = json.getString("toolName");
        if(StringUtils.isEmpty(toolName)){
            getNodePropertyDesigner().sendModifyIconAction("");
            this.getModel().setValue("name","");
            this.getModel().updateCache();
            this.getView().updateView();
            return;
        }

        // 节点参数修改
        String operationName = json.getString("operationName");
        // The operation name wins over the tool name, so a tool picked with a specific operation
        // is titled after that operation.
        this.getModel().setValue("name",operationName != null ? operationName : toolName);
        // 图标修改
        // 获取数据库对象
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(json.get("toolId"), "gai_tool");
        String iconPath = tool.getString("picture");
        // The icon comes from the tool's "picture" field, turned into a full URL by buildIconUrl
        // when needed.
        sendIconPathToCustomControl(iconPath);
        this.getModel().updateCache();
        this.getView().updateView();
    }

    /**
     * Rebuilds the parameter tables for RESTful and MCP tools from the tool's stored config_tag,
     * parsed for the one operation id kept in "operations".
     */
    private void handleRestfulApi(JSONObject json) {
        // 获取数据库对象
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(json.get("toolId"), "gai_tool");
        String configTag = tool.getString("config_tag");
        String type = json.getString("type");
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(configTag, new String[]{json.getString("operations")});
        for (Map.Entry<String, OperationParam> entry : operationParamMap.entrySet()) {
            OperationParam operationParam = entry.getValue();
            JSONObject inputParams = JSONObject.parseObject(operationParam.getInputParamsJson());
            List<ParamDefinition> paramDefList = new ArrayList<>();
            for (Map.Entry<String, Object> entryObj : inputParams.entrySet()) {
                Object obj = entryObj.getValue();
                // Only top-level properties whose value is a JSON object are turned into
                // definitions; any other value, such as a plain string, is skipped.
                if(obj instanceof JSONObject){
                    ParamDefinition inputDef = JsonSchemaToParamDefinitionConverter.fromJsonSchema((JSONObject)obj, entryObj.getKey());
                    inputDef.setDirection(ParamDirection.INPUT);
                    paramDefList.add(inputDef);
                }
            }
            // 数据回填
            Flow flow = getFlow();
            // 输入参数
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow, paramDefList);
            // 最终参数
            JSONObject outputParams = null;
            // For MCP tools the operation's own output JSON is not used; a fixed schema with a
            // boolean isError and a content array of objects with a text field is built instead,
            // with localized descriptions.
            if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType())){
                // mcp类型的工具使用固定的output参数结构
                outputParams = JSONObject.parseObject("{\"isError\":{\"type\":\"boolean\",\"description\":\""+
                        ResManager.loadKDString("接口执行是否错误", "GaiMCPToolDetailFormPlugin_13885606", "ai-gai-plugin", new Object[0])+" true-"+
                        ResManager.loadKDString("是", "GaiMCPToolDetailFormPlugin_13885605", "ai-gai-plugin", new Object[0])+" false-"+
                        ResManager.loadKDString("否", "GaiMCPToolDetailFormPlugin_13885604", "ai-gai-plugin", new Object[0])+"\"},"+
                        "\"content\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"required\":[\"text\"],\"properties\":{"+
                        "\"text\":{\"type\":\"string\",\"description\":\""+
                        ResManager.loadKDString("接口执行结果", "GaiMCPToolDetailFormPlugin_13885603", "ai-gai-plugin", new Object[0])+"\"}}}}}");
            }else{
                outputParams = JSONObject.parseObject(operationParam.getOutputParamsJson());
            }
            List<ParamDefinition> outPutparamDefList = new ArrayList<>();
            for (Map.Entry<String, Object> entryObj : outputParams.entrySet()) {
                Object obj = entryObj.getValue();
                if(obj instanceof JSONObject){
                    ParamDefinition outputDef = JsonSchemaToParamDefinitionConverter.fromJsonSchema((JSONObject)obj, entryObj.getKey());
                    outputDef.setDirection(ParamDirection.OUTPUT);
                    outPutparamDefList.add(outputDef);
                }
            }
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, outPutparamDefList);
            // The output tree is saved into the action first; the batch output table is then
            // loaded from the batch output parameters that this same action returns.
            ToolAction toolAction = getAction(flow);
            saveParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), flow, toolAction);
            // 批量出参
            ParamTreeLoader.create(PARAM_TREE_BATCH_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, toolAction.getBatchOutputParams());
        }
    }



    /**
     * Converts a Cosmic open API parameter into a JSON-schema-like object. For example, type
     * "Array" with one child "id" of type "String" gives
     * {"type":"array","description":…,"items":{"type":"object","properties":{"id":{"type":"string","description":…}}}}.
     */
    private JSONObject buildParamStructure(CosmicOpenAPIParam param) {
        JSONObject paramJson = new JSONObject();

        // 基本属性获取
        param.getParamName();
        String paramDesc = param.getDesc();
        String paramType = normalizeType(param.getParamType());

        // 设置基础类型和描述
        paramJson.put("type", paramType);
        paramJson.put("description", paramDesc);

        // 处理数组类型
        if (paramType.contains("array")) {
            // Any type containing "array" counts as an array, and array items are always described
            // as objects; an array with no children gets no "items" key at all.
            if (!param.getChildList().isEmpty()) {
                JSONObject items = new JSONObject();
                paramJson.put("items", items);

                // 数组项结构
                JSONObject arrayItem = new JSONObject();
                arrayItem.put("type", "object");
                arrayItem.put("properties", buildChildProperties(param.getChildList()));

                items.putAll(arrayItem);
            }
        }
        // 处理对象类型
        else if (!param.getChildList().isEmpty()) {
            // A non-array parameter with children becomes an object with nested properties, built
            // by recursion through buildChildProperties.
            paramJson.put("properties", buildChildProperties(param.getChildList()));
        }

        return paramJson;
    }

    private JSONObject buildChildProperties(List<CosmicOpenAPIParam> childParams) {
        // A later child with the same name replaces the earlier one, because both are put under
        // one key.
        JSONObject properties = new JSONObject();
        for (CosmicOpenAPIParam childParam : childParams) {
            properties.put(childParam.getParamName(), buildParamStructure(childParam));
        }
        return properties;
    }

    private String normalizeType(String type) {
        // A missing type defaults to "string"; any other type is only lower-cased with the root
        // locale, so that case changes do not depend on the server's locale.
        if (type == null) return "string";
        String lowerType = type.toLowerCase(Locale.ROOT);
        return lowerType;
    }

    /**
     * For internal MCP tools, "operations" holds a numeric open API id; Long.parseLong throws if
     * it is not a number.
     */
    private void handleOpenApi(JSONObject json) {
        String operationId = json.getString("operations");
        Long apiId = Long.parseLong(operationId);
        CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
        List<CosmicOpenAPIParam> params = openApi.getRequest();
        List<CosmicOpenAPIParam> response = openApi.getResponse();
        Flow flow = getFlow();
        // 1. 最终输出参数
        List<ParamDefinition> outputParamDefList = new ArrayList<>(16);
        // Response parameters become output definitions with the same schema conversion used for
        // input.
        for (CosmicOpenAPIParam param : response) {
            JSONObject paramJson = buildParamStructure(param); // 构建参数结构
            ParamDefinition outputDef = JsonSchemaToParamDefinitionConverter.fromJsonSchema(
                    paramJson, // 使用转换后的参数结构
                    param.getParamName()
            );
            outputDef.setDirection(ParamDirection.OUTPUT);
            outputParamDefList.add(outputDef);
        }

        // 加载相关数据
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, outputParamDefList);
        // The output tree is saved to the action before the batch output table is loaded from it,
        // the same order handleRestfulApi uses.
        ToolAction toolAction = getAction(flow);
        saveParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), flow, toolAction);
        ParamTreeLoader.create(PARAM_TREE_BATCH_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, toolAction.getBatchOutputParams());

        // 2. 输入参数
        List<ParamDefinition> paramDefList = new ArrayList<>(2);
        // Request parameters are loaded into the input tree last, and in this path the input tree
        // is not saved into the action.
        for (CosmicOpenAPIParam param : params) {
            JSONObject paramJson = buildParamStructure(param); // 构建参数结构
            ParamDefinition inputDef = JsonSchemaToParamDefinitionConverter.fromJsonSchema(
                    paramJson,
                    param.getParamName()
            );
            inputDef.setDirection(ParamDirection.INPUT);
            paramDefList.add(inputDef);
        }

        // 加载输入参数数据
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow, paramDefList);
    }


    /**
     * Fills the tables for Cosmic action tools straight from the "inputParams" and "outputParams"
     * arrays in the tool's config_tag, without the tree loader.
     */
    private void handleCosmic(JSONObject json) {
        // 获取数据库对象
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(json.get("toolId"), "gai_tool");
        String toolTagJson = tool.getString("config_tag");
        // An empty config_tag returns before any table is touched, so the old rows stay.
        if (StringUtils.isEmpty(toolTagJson)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(toolTagJson);
        // 输入参数配置
        this.getModel().deleteEntryData(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (jsonObject.containsKey("inputParams")) {
            JSONArray inputParams = jsonObject.getJSONArray("inputParams");
            if (inputParams != null && !inputParams.isEmpty()) {
                for (int i = 0; i < inputParams.size(); i++) {
                    JSONObject inputVar = inputParams.getJSONObject(i);
                    String name = inputVar.getString("paramName");
                    String type = inputVar.getString("paramType");
                    String desc = inputVar.getString("paramDesc");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    this.getModel().createNewEntryRow(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                    // The table was cleared above, so the new row created in this pass has index i
                    // and the values land in the right row.
                    this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(),name,i);
                    // The type cell holds the description of the converted ParamType, not the raw
                    // type string from config_tag.
                    this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(),paramType.getDesc(),i);
                    this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(),desc,i);
                }
            }

        }
        // 接口输出参数
        this.getModel().deleteEntryData(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        if (jsonObject.containsKey("outputParams")) {
            JSONArray outputParams = jsonObject.getJSONArray("outputParams");
            if (outputParams != null && !outputParams.isEmpty()) {
                for (int i = 0; i < outputParams.size(); i++) {
                    JSONObject outputVar = outputParams.getJSONObject(i);
                    String name = outputVar.getString("paramName");
                    String type = outputVar.getString("paramType");
                    String desc = outputVar.getString("paramDesc");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    this.getModel().createNewEntryRow(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
                    this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getNameKey(),name,i);
                    this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getTypeKey(),paramType.getDesc(),i);
                    this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getDescKey(),desc,i);
                }
            }
            // The output tree is saved and the batch outputs reloaded only when config_tag has an
            // "outputParams" key, even if that array is empty.
            Flow flow = getFlow();
            ToolAction toolAction = getAction(flow);
            saveParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), flow, toolAction);
            // 批量出参
            ParamTreeLoader.create(PARAM_TREE_BATCH_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, toolAction.getBatchOutputParams());
        }
    }

    /**
     * updateNode runs first so the title and icon change even when the type has no parameter
     * handler.
     */
    private void toolParamHandler(JSONObject json){
        String type = json.getString("type");
        // 节点内容修改
        updateNode(json);
        // 获取参数进行回显
        switch (ToolConstant.ToolType.valueOf(type.toUpperCase())){
            // RESTful and MCP tools share one handler; that handler swaps in the fixed MCP output
            // schema itself.
            case RESTFUL_API:
            case MCP_TOOL:
                handleRestfulApi(json);
                break;
            case COSMIC_ACTION:
                handleCosmic(json);
                break;
            case INTERNAL_MCP:
                handleOpenApi(json);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Closing the tool picker without returning data shows a tip and keeps the current selection.
        if (returnData == null && org.apache.commons.lang3.StringUtils.equalsIgnoreCase("tool", actionId)) {
            // Returning here keeps apiinfo and the tables unchanged when the selector is closed
            // without a result.
            this.getView().showTipNotification("请选择工具");
            return;
        }
        JSONObject jo = new JSONObject();
        // 选择工具
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase("tool", actionId)){
            JSONArray toolArray = (JSONArray)returnData;
            if (toolArray!= null && toolArray.size() > 0) {
                // Only the first tool in the returned array is used; an empty array changes
                // nothing.
                JSONObject toolJo = toolArray.getJSONObject(0);
                jo.put("toolId", toolJo.getString("toolId"));
                String type = toolJo.getString("type");
                jo.put("type",type);
                // Operation fields are copied only when the selector returned an operation id, so
                // a tool without one gets no "operations" key.
                if(toolJo.getString("operationId")!=null){
                    jo.put("operations", toolJo.getString("operationId"));
                    jo.put("operationName", toolJo.getString("operationName"));
                    jo.put("operationDescription", toolJo.getString("operationDescription"));
                }
                // 获取数据库对象
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(jo.get("toolId"), "gai_tool");
                String toolName = tool.getString("name");
                // The field shows the operation name when there is one and the tool's stored name
                // otherwise, the same order updateNode uses for the title.
                if(toolJo.getString("operationName")!=null){
                    this.getModel().setValue(TOOL_INFO,toolJo.getString("operationName"));
                }else{
                    this.getModel().setValue(TOOL_INFO,toolName);
                }
                jo.put("toolName",toolName);
                // apiinfo is written before the tables are rebuilt, so it already holds the new
                // record when the handlers run.
                this.getModel().setValue("apiinfo", jo.toJSONString());
                toolParamHandler(jo);
                this.getView().updateView();
            }
        }
    }

    /**
     * The input and output tables are never locked after binding; other tables defer to the
     * superclass.
     */
    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        if (!entityKey.equals(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())
                && !entityKey.equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            return super.needChangeParamTypeOnClosedCallBack(entityKey);
        }
        return false;
    }

    /**
     * Input and output are kept out of the type change on close; other tables defer to the
     * superclass.
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // 输入出锁定了就不需要再重复锁定了
        if (!entityKey.equals(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())
                && !entityKey.equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            return super.needChangeParamTypeOnClosedCallBack(entityKey);
        }
        return false;
    }

    /**
     * The name and type columns of the input and output tables are locked, so rows filled from a
     * tool's schema keep those values while descriptions stay editable.
     */
    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    /**
     * 发送图标路径到自定义控件
     *
     * @param iconPath 图标路径
     */
    private void sendIconPathToCustomControl(String iconPath) {
        // An empty string from buildIconUrl clears the icon.
        getNodePropertyDesigner().sendModifyIconAction(buildIconUrl(iconPath));
    }

    /**
     * 构建图标URL
     */
    private String buildIconUrl(String iconPath) {
        // Only paths starting with "/kingdee" are prefixed with the client context path; any other
        // value, including empty or null, is returned unchanged.
        if (StringUtils.isNotEmpty(iconPath) && iconPath.startsWith("/kingdee")) {
            String host = RequestContext.get().getClientFullContextPath();
            // A trailing slash is trimmed so the join does not double it; for example host "ctx/"
            // and path "/kingdee/a.png" give "ctx/kingdee/a.png".
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + iconPath;
        } else {
            return iconPath;
        }
    }
}
