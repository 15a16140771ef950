/*
 * Backs the settings form for the start node, end node and custom-operation nodes of a process
 * flow, moving data between the form's input and output grids and the Flow object. initData fills
 * the form from the flow, or for operation nodes from a stored gai_operation record or cached node
 * data. propertyChanged and afterAddRow keep each input row's editable fields in line with its
 * isinput flag. nodeValidate checks a custom operation against a remote IGPTService lookup.
 * saveDataToFlow writes the grids back as flow variables, parameter mappings and node config data.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

public class GaiProcessOperationSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Used only in propertyChanged, to log failures of the remote class lookup.
     */
    private static final Log log = LogFactory.getLog(GaiProcessOperationSetPlugin.class);

    /**
     * Entity of the stored operation record. createCusOperation builds or loads it, and
     * loadOperation reads it back into the form.
     */
    private static final String ENTITY_OPERATION = "gai_operation";
    /**
     * 页面控件
     */
    private static final String KEY_ADV_INPUT = "inputadv";
    private static final String KEY_ADV_OUTPUT = "outputadv";
    private static final String KEY_ADV_BASE = "baseadv";
    private static final String KEY_SERVICENAME = "servicename";
    private static final String KEY_APP = "app";
    private static final String KEY_APPID = "appid";
    private static final String KEY_ACTION = "action";
    private static final String KEY_OPERATION = "operationtype";
    /**
     * 实体
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    /**
     * 实体属性
     */
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    private static final String KEY_IS_INPUT = "isinput";
    private static final String KEY_INPUT_VALUE = "input_value";

    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * Separator inside a source-parameter value, which holds a node id and a variable name, such
     * as "3#answer". clickCusOperation and clickEnd split on it.
     */
    private static final String SEPERATOR = "#";
    /**
     * Reserved variable names. loadStart hides rows with these names from the grid, and clickStart
     * rejects any row whose lower-cased name matches. Note that the plain "user_input" is listed
     * too, although initSystemVar never adds it.
     */
    private static Set<String> systemVarList = new HashSet<>();

    static {
        systemVarList.add("system.user_input");
        systemVarList.add("system.chat_history");
        systemVarList.add("user_input");
        systemVarList.add("system.chat_sessionid");
        systemVarList.add("system.chat_environment");
    }

    @Override
    protected void setComboItem() {

        // 设置选择参数
        List<ComboItem> paramItems = getComboItem();

        // Both source-parameter columns share the one item list from getComboItem, and both type
        // columns share the variable-type list.
        final ComboEdit inputSourceParam = getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);
        ComboEdit outputSourceParam = getControl(KEY_OUTPUT_SOURCEPARAM);
        outputSourceParam.setComboItems(paramItems);

        // 设置变量类型列表
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit = getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        ComboEdit outputEdit = getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The must-input column and the output source-parameter column start hidden for every node
        // type. The branches below show them again only for Start and End respectively.
        getView().setVisible(Boolean.FALSE, new String[] {KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM});
        // 节点类型
        if (getNodeType() == ProcessNodeType.Start){
            // A start node has no upstream nodes, so its inputs cannot take a source parameter.
            // The column is hidden, and each existing row's cell is also disabled.
            getView().setVisible(Boolean.FALSE, new String[] {KEY_ADV_OUTPUT, KEY_ADV_BASE, KEY_INPUT_SOURCEPARAM});
            int count = getModel().getEntryRowCount(KEY_ENTRYENTITY_INPUT);
            for (int i = 0; i < count; i++) {
                getView().setEnable(Boolean.FALSE, i, new String[]{KEY_INPUT_SOURCEPARAM});
            }
            getView().setVisible(Boolean.TRUE, new String[] {KEY_INPUT_MUSTINPUT});
            // The name field is locked for Start and End nodes.
            getView().setEnable(Boolean.FALSE,new String[] {"name"});
        }else if (getNodeType() == ProcessNodeType.End){
            getView().setVisible(Boolean.FALSE, new String[] {KEY_ADV_INPUT, KEY_ADV_BASE});
            getView().setVisible(Boolean.TRUE, new String[] {KEY_OUTPUT_SOURCEPARAM});
            getView().setEnable(Boolean.FALSE,new String[] {"name"});
        }
        // 设置可填写
        setSourceEnable();
    }

    /**
     * 初始化页面数据
     * 获取流程模板中定义的内容，节点名称，节点内容
     */
    @Override
    public void initData() {
        // 获取流程模板中定义的内容
        Flow flow = getFlow();
        // Both custom params are cast straight to int, so the caller must pass them as Integer
        // values.
        int nodeId = (int)getView().getFormShowParameter().getCustomParam("nodeId");
        int type = (int)getView().getFormShowParameter().getCustomParam("nodeType");
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        switch (nodeType){
            case Start:
                loadStart(flow);
                break;
            case End:
                loadEnd(flow);
                break;
            case PresetOption:
            case CusOption:
                // For preset and custom operations the node's JavaPluginAction is looked up. An
                // action id of 0 means no operation record is stored yet. In that case the form is
                // rebuilt from the NodeConfigData that clickCusOperation cached for this node, if
                // there is any.
                JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                if (pluginAction == null || pluginAction.getActionId() == 0){
                    NodeConfigData nodeConfigData = getNodePropertyDesigner().getNodeDataManager().get(nodeId);
                    if (nodeConfigData != null){
                        loadOperation(nodeConfigData.deSerializeData());
                        loadRefrenceParams(pluginAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
                    }
                }else {
                    // Remembers the persisted record id in the page cache before loading that
                    // record into the form.
                    getPageCache().put("actionId", pluginAction.getActionId() + "");
                    loadOperation(pluginAction.getActionId());
                    // loadOperation does not copy the input source-parameter column, so
                    // loadRefrenceParams is called afterwards with the input grid and its name and
                    // source-parameter keys.
                    loadRefrenceParams(pluginAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
                }
                break;

        }
        // Reapplied after loading, because the rows were replaced.
        setSourceEnable();
    }

    /**
     * 加载操作
     */
    private void loadOperation(long actionId){
        // If no record exists for the id, the form is left unchanged.
        DynamicObject operation = BusinessDataServiceHelper.loadSingle(actionId, ENTITY_OPERATION);
        if (operation != null){
            loadOperation(operation);
        }
    }

    /**
     * 加载
     */
    private void loadOperation(DynamicObject operation){
        // Copies the header fields, then replaces every row of the input and output grids with
        // copies of the record's rows. Input rows bring name, type, description, isinput and
        // value. Output rows bring name, type and description only.
        if (operation != null){
            getModel().setValue(KEY_SERVICENAME, operation.getString(KEY_SERVICENAME));
            getModel().setValue(KEY_APP, operation.get(KEY_APP));
            getModel().setValue(KEY_ACTION, operation.getString(KEY_ACTION));
            getModel().setValue(KEY_OPERATION, operation.getString(KEY_OPERATION));

            // 输入参数
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            // The data entity is fetched with true before the entry collection is taken, matching
            // the order used in loadStart and loadEnd.
            getModel().getDataEntity(true);
            DynamicObjectCollection curInputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            // Existing rows are cleared first, so loading twice does not duplicate rows.
            curInputs.clear();
            DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
            if (inputs != null){
                for (DynamicObject input : inputs) {
                    DynamicObject obj = new DynamicObject(entryType);
                    obj.set(KEY_INPUT_NAME, input.getString(KEY_INPUT_NAME));
                    obj.set(KEY_INPUT_TYPE, input.getString(KEY_INPUT_TYPE));
                    obj.set(KEY_INPUT_DESC, input.getString(KEY_INPUT_DESC));
                    obj.set(KEY_IS_INPUT, input.getBoolean(KEY_IS_INPUT));
                    obj.set(KEY_INPUT_VALUE, input.getString(KEY_INPUT_VALUE));
                    curInputs.add(obj);
                }
            }

            // 输出参数
            EntryType outEntryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection curOutputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            curOutputs.clear();
            DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
            if (outputs != null){
                for (DynamicObject output : outputs) {
                    DynamicObject obj = new DynamicObject(outEntryType);
                    obj.set(KEY_OUTPUT_NAME, output.getString(KEY_OUTPUT_NAME));
                    obj.set(KEY_OUTPUT_TYPE, output.getString(KEY_OUTPUT_TYPE));
                    obj.set(KEY_OUTPUT_DESC, output.getString(KEY_OUTPUT_DESC));
                    curOutputs.add(obj);
                }
            }

        }
    }

    /**
     * 加载开始节点
     * @param flow
     */
    private void loadStart(Flow flow){
        // 节点的输入参数
        List<Var> inputVar = (flow == null) ? null : flow.getStart().getInputVars();
        // When the flow or its input list is null, the grid keeps whatever rows it already has.
        if (inputVar != null) {
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection inputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            inputs.clear();
            for (Var var : inputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();
                // Reserved system variables stay in the flow but never appear as editable rows.
                // initSystemVar adds them back on save.
                if (systemVarList.contains(name)){
                    continue;
                }
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_INPUT_NAME, name);
                row.set(KEY_INPUT_TYPE, type);
                row.set(KEY_INPUT_DESC, desc);
                row.set(KEY_INPUT_VALUE, var.getValue());
                row.set(KEY_IS_INPUT, var.isInput());
                inputs.add(row);
            }
            // 刷新页面
            getView().updateView(KEY_ENTRYENTITY_INPUT);
        }
    }

    /**
     * 加载结束节点
     * @param flow
     */
    private void loadEnd(Flow flow){
        // 获取流程模板中变量的列表
        List<Var> outputVar = (flow == null) ? null : flow.getEnd().getOutputVars();
        // As in loadStart, a null list leaves the grid untouched.
        if (outputVar != null) {
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection outputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            outputs.clear();

            // 流程模板中的变量参数映射
            List<VarMapper> outputVarMap = flow.getEnd().getOutParamMap();

            // 更新模型
            for (Var var : outputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();

                // 查找输出变量的参数映射
                VarMapper varMapper = getVarMapper(name, outputVarMap);

                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_TYPE, type);
                row.set(KEY_OUTPUT_DESC, desc);
                if (varMapper != null){
                    // The source-parameter cell is filled from the mapping's source node id and
                    // variable name.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_OUTPUT_SOURCEPARAM, param);
                }
                outputs.add(row);
            }

            // 刷新页面
            getView().updateView(KEY_ENTRYENTITY_OUTPUT);

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Index of the row just inserted into the grid.
        int row = e.getInsertRow();
        // 开始节点增加设置为只读
        if (getNodeType() == ProcessNodeType.Start){
            // A start node's new rows get their source-parameter cell locked, just as
            // afterBindData does for existing rows.
            getView().setEnable(Boolean.FALSE,row, new String[]{KEY_INPUT_SOURCEPARAM});
        }
        // 设置可填写
        setSourceEnable();
    }

    // 验证操作
    private String checkCusOperation(){

        // 类名称
        String className = (String)getModel().getValue(KEY_SERVICENAME);
        // 应用标识
        DynamicObject app = (DynamicObject)getModel().getValue(KEY_APP);
        // A blank app number, or one that BOSRuntime reports as a BOS app, is routed to the "bos"
        // app for the remote call. createCusOperation and propertyChanged apply the same rule.
        String appid = (app == null) ? "" : app.getString("number");
        if (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)){
            appid = "bos";
        }
        // 操作名称
        String action = (String)getModel().getValue(KEY_ACTION);

        // Checks run in a fixed order and return the first failure: app, class name, remote class
        // check, action name, then each input row. An empty string means the form passed.
        if (app == null){
            return ResManager.loadKDString("请选择应用。", "GaiProcessOperationSetPlugin_0", "ai-gai-plugin");
        }
        if (StringUtils.isBlank(className)){
            return ResManager.loadKDString("请输入操作类名。", "GaiProcessOperationSetPlugin_1", "ai-gai-plugin");
        }

        // 验证 类是否存在，并实现了操作
        Map<String, Object> ret = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appid, "IGPTService", "getObject", new Object[] { className });
        int status = ((ret == null) || (ret.get("status") == null)) ? -1 : (int)ret.get("status");
        String type = ((ret == null) || (ret.get("type") == null)) ? "" : (String)ret.get("type");
        // Status 0 means the class is not found or is invalid. Status 1 with a blank type means it
        // does not implement an operation interface. Every other case, -1 included, passes and
        // copies the type into the operation-type field, so validation can change the form.
        if(status == 0){
            return ResManager.loadKDString("输入的类名在系统中不存在或不合规范，请检查后操作。", "GaiProcessOperationSetPlugin_2", "ai-gai-plugin");
        }else if (status == 1 && StringUtils.isBlank(type)){
            return ResManager.loadKDString("输入的类名未实现操作接口，请检查后操作。", "GaiProcessOperationSetPlugin_3", "ai-gai-plugin");
        }else {
            setOperationType(ret);
        }

        if (StringUtils.isBlank(action)){
            return ResManager.loadKDString("请输入操作名称。", "GaiProcessOperationSetPlugin_4", "ai-gai-plugin");
        }


        // 判断输入参数是否完整
        DynamicObjectCollection shows = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (shows != null){
            // Row numbers in messages are 1-based. For example, a blank type in the third row
            // gives a message naming row 3.
            int i = 1;
            for (DynamicObject show : shows) {
                boolean showInputs = show.getBoolean(KEY_IS_INPUT);
                String inputType = show.getString(KEY_INPUT_TYPE);
                String sourceParam = show.getString(KEY_INPUT_SOURCEPARAM);
                String inputValue = show.getString(KEY_INPUT_VALUE);
                if (StringUtils.isBlank(inputType)){
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
                            "GaiProcessMessageSetPlugin_0",
                            "ai-gai-plugin"), i);
                }
                // A manually filled row (isinput checked) must have a value. Any other row must
                // name a source parameter.
                if (showInputs){
                    if (StringUtils.isBlank(inputValue)){
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”",
                                "GaiProcessMessageSetPlugin_1",
                                "ai-gai-plugin"), i);
                    }
                }else {
                    if (StringUtils.isBlank(sourceParam)){
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“来源参数”",
                                "GaiProcessMessageSetPlugin_2",
                                "ai-gai-plugin"), i);
                    }
                }
                i++;
            }
        }
        return "";
    }

    /**
     * 保存自定义操作到流程模板
     * @param flow
     * @param nodeId
     */
    private boolean clickCusOperation(Flow flow, int nodeId){
        // 操作变量
        DynamicObject newOperation = createCusOperation(flow);

        // 保存实例变量
        NodeConfigData nodeConfigData = new NodeConfigData();
        nodeConfigData.setNodeId(nodeId);
        nodeConfigData.setConfigViewPageId(getView().getPageId());
        // Stores the page id and a Base64 copy of the page's full data entity, along with the
        // operation object. initData reads this back when the action has no record id yet.
        nodeConfigData.setDataEntityToBase64(getModel().getDataEntity(true));
        nodeConfigData.setDataByDynamicObject(newOperation);
        getNodePropertyDesigner().getNodeDataManager().add(nodeConfigData);


        // 输入变量映射
        JavaPluginAction pluginAction = (JavaPluginAction)flow.findActionById(nodeId);
        DynamicObjectCollection inputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (inputs != null) {
            for (DynamicObject input : inputs) {
                VarMapper varM = new VarMapper();
                String name = input.getString(KEY_INPUT_NAME);
                String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                // Only rows that name a source parameter become mappings. Manual-value rows have
                // no mapping. For "3#answer", the row's name maps from variable "answer" of node
                // 3.
                if (StringUtils.isNotBlank(sourceParam)){
                    String[] arr = sourceParam.split(SEPERATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }

            }
        }
        // Replaces the whole input mapping list, so mappings for rows that were removed disappear.
        pluginAction.setInParamMap(varMapper);
        return true;
    }

    // 点击保存开始节点
    private boolean clickStart(Flow flow){
        DynamicObjectCollection inputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputs != null) {
            List<Var> inputVars = new ArrayList<>();
            for (DynamicObject input : inputs) {
                String name = input.getString(KEY_INPUT_NAME);
                String inputType = input.getString(KEY_INPUT_TYPE);
                String desc = input.getString(KEY_INPUT_DESC);
                String value = input.getString(KEY_INPUT_VALUE);
                boolean isInput = input.getBoolean(KEY_IS_INPUT);
                // The check is case-insensitive: "System.User_Input" is rejected as well.
                if (StringUtils.isNotBlank(name) && systemVarList.contains(name.toLowerCase())){
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。",
                            "GaiProcessOperationSetPlugin_5",
                            "ai-gai-plugin"), name));
                    return false;
                }
                Var var = new Var(name, inputType, desc, isInput, value);
                inputVars.add(var);
            }
            // 保存开始节点输入变量到实例
            flow.getStart().setInputVars(inputVars);
            // Because the grid never shows the reserved variables, they are added back here after
            // the list is replaced.
            initSystemVar(flow);
        }
        return true;
    }

    /**
     * 保存结束节点数据
     * @param flow
     */
    private void clickEnd(Flow flow){
        DynamicObjectCollection outputs = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (outputs != null) {
            // 获取输出参数列表
            List<Var> outputVars = new ArrayList<>();
            for (DynamicObject output : outputs) {
                String name = output.getString(KEY_OUTPUT_NAME);
                String outputType = output.getString(KEY_OUTPUT_TYPE);
                String desc = output.getString(KEY_OUTPUT_DESC);
                outputVars.add(new Var(name, outputType, desc));

                VarMapper varM = new VarMapper();
                String sourceParam = output.getString(KEY_OUTPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)){
                    String[] arr = sourceParam.split(SEPERATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            // 保存输出节点变量到实例
            flow.getEnd().setOutputVars(outputVars);
        }

        // 保存输出节点变量参数映射到实例
        flow.getEnd().setOutParamMap(varMapper);
    }

    /**
     * 构造自定义操作
     * @param flow
     */
    private DynamicObject createCusOperation(Flow flow){
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_OPERATION);
        DynamicObject operation = new DynamicObject(dt);
        // When the node's action already has a record id, that stored record is loaded and updated
        // instead of a new one being created, so the same record is reused.
        Long actionId = ((JavaPluginAction)flow.findActionById(getNodeId())).getActionId();
        if (actionId != 0){
            operation = BusinessDataServiceHelper.loadSingle(actionId, dt);
        }
        // 获取服务名称
        String serviceName = (String)getModel().getValue(KEY_SERVICENAME);
        DynamicObject app = (DynamicObject)getModel().getValue(KEY_APP);
        String appid = (app == null) ? "" : app.getString("number");
        if (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)){
            appid = "bos";
        }
        String action = (String)getModel().getValue(KEY_ACTION);
        String operationType = (String)getModel().getValue(KEY_OPERATION);

        // 更新操作对象数据
        operation.set(KEY_SERVICENAME, serviceName.trim());
        operation.set(KEY_APP, app);
        operation.set(KEY_APPID, appid);
        operation.set(KEY_ACTION, action.trim());
        operation.set(KEY_OPERATION, operationType);

        // 操作默认值
        operation.set("ispreset", Boolean.FALSE);
        operation.set("enable", "1");
        operation.set("status", "A");
        operation.set("creator", RequestContext.get().getCurrUserId());

        // 输入参数
        DynamicObjectCollection input = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
        // Clearing before refilling makes the record's rows match the grids exactly, even for a
        // loaded record.
        input.clear();
        DynamicObjectCollection curInput = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (curInput != null){
            // The input source parameter is not copied into the record. Mappings reach the flow
            // through setInParamMap in clickCusOperation.
            for (DynamicObject cur : curInput) {
                DynamicObject obj = new DynamicObject(input.getDynamicObjectType());
                obj.set(KEY_INPUT_NAME, cur.getString(KEY_INPUT_NAME));
                obj.set(KEY_INPUT_TYPE, cur.getString(KEY_INPUT_TYPE));
                obj.set(KEY_INPUT_DESC, cur.getString(KEY_INPUT_DESC));
                obj.set(KEY_IS_INPUT, cur.getBoolean(KEY_IS_INPUT));
                obj.set(KEY_INPUT_VALUE, cur.getString(KEY_INPUT_VALUE));
                input.add(obj);
            }
        }

        // 输出参数
        DynamicObjectCollection output = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
        output.clear();
        DynamicObjectCollection curOutput = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if (curOutput != null){
            for (DynamicObject cur : curOutput) {
                DynamicObject obj = new DynamicObject(output.getDynamicObjectType());
                obj.set(KEY_OUTPUT_NAME, cur.getString(KEY_OUTPUT_NAME));
                obj.set(KEY_OUTPUT_TYPE, cur.getString(KEY_OUTPUT_TYPE));
                obj.set(KEY_OUTPUT_DESC, cur.getString(KEY_OUTPUT_DESC));
                output.add(obj);
            }
        }

        return operation;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();

        // 获取操作类型
        if (KEY_SERVICENAME.equals(propertyName) || KEY_APP.equals(propertyName)){
            // 类名
            String className = (String)getModel().getValue("servicename");
            // 应用标识
            DynamicObject app = (DynamicObject)getModel().getValue("app");

            // 获取操作类型
            if (StringUtils.isNotBlank(className) && app != null){
                String appid = app.getString("number");
                if (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)){
                    appid = "bos";
                }
                try {
                    Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper
                            .invokeBOSService(appid, "IGPTService", "getObject", new Object[] { className });
                    setOperationType(ret);
                } catch (Exception ex) {
                    log.error(ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
                }
            }
        }
        if (propertyName.equals(KEY_INPUT_NAME)) {
            // Name edits are checked through validateNodeVarName, using the first entry of the
            // change set and the grid the field belongs to.
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
        // The affected row is taken as the current row of the input grid.
        int row =getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_INPUT);
        if (KEY_IS_INPUT.equals(propertyName)){
            Boolean isInput = (Boolean) getModel().getValue(KEY_IS_INPUT, row);
            // Checking isinput locks and blanks the source parameter and unlocks the value.
            // Unchecking does the reverse and sets the value to null. This keeps exactly one of
            // the two fillable, matching what checkCusOperation requires.
            if (isInput){
                getView().setEnable(Boolean.FALSE, row, new String[]{KEY_INPUT_SOURCEPARAM});
                getView().setEnable(Boolean.TRUE, row, new String[]{KEY_INPUT_VALUE});
                getModel().setValue(KEY_INPUT_SOURCEPARAM, "");
            }else {
                getView().setEnable(Boolean.TRUE, row, new String[]{KEY_INPUT_SOURCEPARAM});
                getView().setEnable(Boolean.FALSE, row, new String[]{KEY_INPUT_VALUE});
                getModel().setValue(KEY_INPUT_VALUE, null);
            }
        }
    }

    /**
     * 设置来源参数和可填写组件只读
     */
    private void setSourceEnable(){
        // Row i of the collection is assumed to match row i of the view, because the index counts
        // the iteration order.
        DynamicObjectCollection shows = (DynamicObjectCollection)getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (shows != null){
            int i = 0;
            for (DynamicObject show : shows) {
                boolean isInput = show.getBoolean(KEY_IS_INPUT);
                if (isInput){
                    getView().setEnable(Boolean.TRUE, i, new String[]{KEY_INPUT_VALUE});
                    getView().setEnable(Boolean.FALSE, i, new String[]{KEY_INPUT_SOURCEPARAM});
                }else {
                    getView().setEnable(Boolean.FALSE, i, new String[]{KEY_INPUT_VALUE});
                    getView().setEnable(Boolean.TRUE, i, new String[]{KEY_INPUT_SOURCEPARAM});
                }
                i++;
            }
        }
    }

    /**
     * 设置操作类型
     * @param ret
     */
    private void setOperationType(Map<String, Object> ret){
        // The remote type names map to stored codes: "IGPTFormAction" becomes "0" and "IGPTAction"
        // becomes "1". Any other non-blank type is written as is. A null map or a blank type
        // leaves the field unchanged.
        String type = (ret == null) ? "" : (String)ret.get("type");
        if ("IGPTFormAction".equals(type)){
            type = "0";
        }else if ("IGPTAction".equals(type)){
            type = "1";
        }
        if (StringUtils.isNotBlank(type)){
            getModel().setValue(KEY_OPERATION, type);
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // Starts as a pass with an empty message. Only a custom operation node is checked, and its
        // first error message is returned with ERROR status.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        if (noteType == ProcessNodeType.CusOption){
            String sMessage = checkCusOperation();
            if (StringUtils.isNotEmpty(sMessage)){
                validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                validateInfo.setValidMessage(sMessage);
                return validateInfo;
            }

        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        ProcessNodeType nodeType = getNodeType();
        int nodeId = getNodeId();
        // Dispatches on the node type. Types without a case, such as PresetOption, write nothing
        // to the flow.
        switch (nodeType){
            case Start:
                clickStart(flow);
                break;
            case End:
                clickEnd(flow);
                break;
            case CusOption:
                clickCusOperation(flow, nodeId);
                break;
        }
    }

    /**
     * 初始化系统默认变量
     * @param flow
     */
    protected void initSystemVar(Flow flow) {
        // Each missing reserved variable is inserted at index 0, so the last one added ends up
        // first. Starting from an empty list, the order is chat_environment, user_input,
        // chat_history, chat_sessionid, followed by the user's variables.
        List<Var> inputVars = flow.getStart().getInputVars();
        if (inputVars == null) {
            inputVars = new ArrayList<>(10);
        }
        if (!containsVar(inputVars, "system.chat_sessionid")) {
            inputVars.add(0, new Var("system.chat_sessionid", VarFieldType.STRING.getType(), RefrenceParam.getSystemChatsessionDesc()));
        }
        if (!containsVar(inputVars, "system.chat_history")) {
            inputVars.add(0, new Var("system.chat_history", VarFieldType.STRING.getType(), RefrenceParam.getSystemChathistoryDesc()));
        }
        if (!containsVar(inputVars, "system.user_input")) {
            inputVars.add(0, new Var("system.user_input", VarFieldType.STRING.getType(), RefrenceParam.getSystemUserinputDesc()));
        }
        if (!containsVar(inputVars, "system.chat_environment")) {
            inputVars.add(0, new Var("system.chat_environment", VarFieldType.STRING.getType(), RefrenceParam.getSystemEnvironmentDesc()));
        }
        flow.getStart().setInputVars(inputVars);
    }

    private boolean containsVar(List<Var> inputVars, String key) {
        // Case-sensitive exact match on the variable name. A null or empty list, or a blank key,
        // counts as absent.
        if (inputVars == null || inputVars.isEmpty() || StringUtils.isBlank(key)) {
            return false;
        }
        for (Var var : inputVars) {
            if (key.equals(var.getName())) {
                return true;
            }
        }
        return false;
    }
}
