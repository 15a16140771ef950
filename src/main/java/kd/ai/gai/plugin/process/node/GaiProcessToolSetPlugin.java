/*
 * Backs the settings panel of a tool node in a process flow and keeps the form in step with that
 * node's ToolAction. initData finds the ToolAction by the "nodeId" show parameter and loads its
 * tool, input rows (value, direct-input flag, upstream source) and output rows into the form.
 * Picking a tool in propertyChanged rebuilds both entries from the tool's JSON config, read from
 * gai_tool, and pushes the tool's name and icon to the designer. saveDataToFlow writes the form
 * back, turning each "nodeId#varName" source into a VarMapper, and nodeValidate uses check to flag
 * a missing tool or a missing source. Each row enables either its value cell or its source cell
 * according to its isinput flag; this is applied after binding, when the flag is toggled, and when
 * parallel rows are added.
 */
package kd.ai.gai.plugin.process.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every form key below names a field or entry on the node form; switch cases in propertyChanged
 * compare property names against these constants.
 */
public class GaiProcessToolSetPlugin extends AbstractGaiProcessSetPlugin {
    private final static Log log = LogFactory.getLog(GaiProcessToolSetPlugin.class);
    /**
     * Input entry columns: when isinput is true the user types the value, otherwise the row takes
     * its value from an upstream node's variable chosen in the source column.
     */
    private final static String KEY_INPUT_NAME = "input_name";
    private final static String KEY_INPUT_TYPE = "input_type";
    private final static String KEY_INPUT_SOURCE = "input_source";
    private final static String KEY_INPUT_ISINPUT = "input_isinput";
    private final static String KEY_INPUT_VALUE = "input_value";
    /**
     * Parallel entry columns, used here only to switch the value and source cells on and off per
     * row.
     */
    private final static String KEY_PARALLEL_NAME = "parallel_name";
    private final static String KEY_PARALLEL_TYPE = "parallel_type";
    private final static String KEY_PARALLEL_SOURCE = "parallel_source";
    private final static String KEY_PARALLEL_ISINPUT = "parallel_isinput";
    private final static String KEY_PARALLEL_VALUE = "parallel_value";
    private final static String KEY_OUTPUT_NAME = "output_name";
    private final static String KEY_OUTPUT_TYPE = "output_type";
    //输入参数页签关联的实体编码
    private final static String TABLE_INPUT = "input";
    //输出参数页签关联的实体编码
    private final static String TABLE_OUTPUT = "output";
    //关联多方参数并行执行的page
    private final static String TABLE_PARALLEL = "parallel";
    //并发数限制
    private final static String PARALLEL_LIMIT = "stepper_parallellimit";
    //并发延迟的最大数量
    private final static String PROCESS_LIMIT = "stepper_processlimit";
    //调用方式
    private final static String MODE_CHOOSE = "radiogroup_modechoose";
    //单次调用(非批量)
    private final static String SINGLE_CALL = "radio_singlecall";
    //批量调用
    private final static String BATCH_CALL = "radio_batchcall";
    /**
     * 工具
     */
    private final static String TOOL_INFO = "basedata_tool";
    /**
     * Fields of the chosen tool basedata, and of the gai_tool entity whose config_tag column holds
     * JSON with inputParams and outputParams arrays.
     */
    private final static String TOOL_KEY_TYPE =  "tool_type";
    private final static String TOOL_KEY_NAME =  "name";
    private final static String TOOL_KEY_PICTURE =  "picture";
    private final static String TOOL_FORM_ID = "gai_tool";
    private final static String TOOL_FIELD_ID = "id";
    private final static String TOOL_FIELD_CONFIG = "config_tag";

    /**
     * 节点校验
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // The result starts as PASS with an empty message; only a non-empty text from check
        // switches it to ERROR with that text.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    /**
     * Returns the first problem found, checking the tool before any row, or "" when the node is
     * valid.
     */
    private String check() {
        DynamicObject toolInfo = (DynamicObject) getModel().getValue(TOOL_INFO);
        String sMessage = "";
        if (toolInfo == null) {
            sMessage = ResManager.loadKDString("工具不能为空。", "GaiProcessToolSetPlugin_2", "ai-gai-plugin", new Object[0]);
            return sMessage;
        }
        DynamicObjectCollection vars = getModel().getEntryEntity(TABLE_INPUT);
        if (vars != null) {
            // Row numbers in the message start at 1, so the third input row is reported as row 3.
            int i = 1;
            for (DynamicObject row : vars) {
                boolean isInput = row.getBoolean(KEY_INPUT_ISINPUT);
                String sourceParam = row.getString(KEY_INPUT_SOURCE);
                // Rows marked as direct input need no source; any other row with an empty source
                // fails validation.
                if (!isInput && StringUtils.isEmpty(sourceParam)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”", "GaiProcessToolSetPlugin_0", "ai-gai-plugin", new Object[0]), i);
                }
                i++;
            }
        }
        return "";
    }

    @Override
    public void initData() {
        Flow flow = this.getFlow();
        // The cast unboxes the custom parameter, so a missing "nodeId" parameter throws a
        // NullPointerException here.
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // If the flow has no action with this id, the form keeps its default data.
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        if (toolAction != null) {
            loadToolAction(toolAction);
        }
    }

    private void loadToolAction(ToolAction toolAction) {
        if (toolAction == null) {
            return;
        }
        Long toolId = toolAction.getToolId();
        if (toolId != null) {
            // The basedata field is set from the stored id alone; updateView refreshes that
            // control so the tool shows at once.
            getModel().setValue(TOOL_INFO, toolAction.getToolId());
            this.getView().updateView(TOOL_INFO);
        }
        List<Var> inputVarList = toolAction.getInputVarList();
        if (inputVarList != null) {
            // Existing rows are cleared so the loaded variables replace, rather than add to, the
            // current rows.
            DynamicObjectCollection inputs = (DynamicObjectCollection) getModel().getEntryEntity(TABLE_INPUT);
            inputs.clear();
            // The entry type is needed to build detached rows that are then added to the
            // collection.
            EntryType inputEntryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TABLE_INPUT);
            List<VarMapper> inVarMaps = toolAction.getInParamMap();
            for (Var var : inputVarList) {
                String name = var.getName();
                String type = var.getType();
                // The mapping found for this variable name, if any, supplies the row's source;
                // rows without one keep an empty source.
                VarMapper varMapper = getVarMapper(name, inVarMaps);
                DynamicObject row = new DynamicObject(inputEntryType);
                row.set(KEY_INPUT_NAME, name);
                row.set(KEY_INPUT_TYPE, type);
                row.set(KEY_INPUT_VALUE, var.getValue());
                row.set(KEY_INPUT_ISINPUT, var.isInput());
                if (varMapper != null) {
                    // The source text is built from the upstream node id and variable name;
                    // saveToolNode later splits it on "#" into those two parts again.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_INPUT_SOURCE, param);
                }
                inputs.add(row);
            }
            this.getView().updateView(TABLE_INPUT);
        }

        // Output rows carry only name and type; no value or source is stored for outputs.
        List<Var> outVarList = toolAction.getOutputVarList();
        if (outVarList != null) {
            DynamicObjectCollection outputs = (DynamicObjectCollection) getModel().getEntryEntity(TABLE_OUTPUT);
            outputs.clear();
            EntryType outputEntryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TABLE_OUTPUT);
            for (Var var : outVarList) {
                String name = var.getName();
                String type = var.getType();
                DynamicObject row = new DynamicObject(outputEntryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_TYPE, type);
                outputs.add(row);
            }
            this.getView().updateView(TABLE_OUTPUT);
        }
    }

    /**
     * Single-row version used by afterAddRow: a true flag enables the value and locks the source,
     * a false flag does the reverse. The index must lie inside the collection, or get throws.
     */
    private void setSourceEnable(String entryentity, String isinputKey, String sourceKey, String valueKey,
                                 int index) {
        DynamicObjectCollection collection = (DynamicObjectCollection) getModel().getEntryEntity(entryentity);
        if (collection != null) {
            DynamicObject dynamicObject = (DynamicObject) collection.get(index);
            boolean isInput = dynamicObject.getBoolean(isinputKey);
            if (isInput) {
                this.getView().setEnable(Boolean.TRUE, index, new String[] { valueKey });
                this.getView().setEnable(Boolean.FALSE, index, new String[] { sourceKey });
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[] { valueKey });
                this.getView().setEnable(Boolean.TRUE, index, new String[] { sourceKey });
            }
        }
    }

    /**
     * Whole-form pass that restores enable states for every row of the three entries, since they
     * are not kept with the data.
     */
    private void setSourceEnable() {
        DynamicObjectCollection parallelVars = getModel().getEntryEntity(TABLE_PARALLEL);
        if (parallelVars != null) {
            int i = 0;
            for (DynamicObject row : parallelVars) {
                boolean isInput = row.getBoolean(KEY_PARALLEL_ISINPUT);
                if (isInput) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[] { KEY_PARALLEL_VALUE });
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_PARALLEL_SOURCE });
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_PARALLEL_VALUE });
                    this.getView().setEnable(Boolean.TRUE, i, new String[] { KEY_PARALLEL_SOURCE });
                }
                i++;
            }
        }

        DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
        if (inputs != null) {
            int i = 0;
            for (DynamicObject row : inputs) {
                // Input names and types come from the tool config, so they stay read-only.
                this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_INPUT_NAME, KEY_INPUT_TYPE });
                boolean isInput = row.getBoolean(KEY_INPUT_ISINPUT);
                if (isInput) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[] { KEY_INPUT_VALUE });
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_INPUT_SOURCE });
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_INPUT_VALUE });
                    this.getView().setEnable(Boolean.TRUE, i, new String[] { KEY_INPUT_SOURCE });
                }
                i++;
            }
        }

        DynamicObjectCollection outputs = getModel().getEntryEntity(TABLE_OUTPUT);
        if (outputs != null) {
            int i = 0;
            for (DynamicObject row : outputs) {
                // Output rows are fully read-only.
                this.getView().setEnable(Boolean.FALSE, i, new String[] { KEY_OUTPUT_NAME, KEY_OUTPUT_TYPE });
                i++;
            }
        }
    }

    @Override
    protected void setComboItem() {
        // The options returned by getComboItem become the choices of the input source column, so
        // sources can only be picked from them.
        List<ComboItem> inputComboItems = getComboItem();
        ComboEdit inputSource = (ComboEdit) this.getControl(KEY_INPUT_SOURCE);
        inputSource.setComboItems(inputComboItems);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the enable states match the rows that initData just loaded.
        setSourceEnable();
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        saveToolNode(flow, this.getNodeId());
    }

    private void saveToolNode(Flow flow, int nodeId) {
        // Assumes the node exists as a ToolAction; a null result fails at the first setter that is
        // reached.
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        DynamicObject toolInfo = (DynamicObject) getModel().getValue(TOOL_INFO);
        if (toolInfo != null) {
            // With no tool selected, the action keeps whatever tool id and type it held before.
            toolAction.setToolId(toolInfo.getLong(TOOL_FIELD_ID));
            toolAction.setToolType(toolInfo.getString(TOOL_KEY_TYPE));
        }

        DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
        if (inputs != null) {
            // Both lists are rebuilt from scratch and replace the action's previous variables and
            // mappings.
            List<Var> inputVarList = new ArrayList<>();
            List<VarMapper> varMappers = new ArrayList<>(10);
            for (DynamicObject inputRow : inputs) {
                boolean isInput = inputRow.getBoolean(KEY_INPUT_ISINPUT);
                String name = inputRow.getString(KEY_INPUT_NAME);
                String inputType = inputRow.getString(KEY_INPUT_TYPE);
                String value = inputRow.getString(KEY_INPUT_VALUE);
                Var var = new Var(name, inputType, "");
                var.setValue(value);
                var.setInput(isInput);
                inputVarList.add(var);
                // A mapper is added only for rows with a source, so direct-input rows produce a
                // Var but no mapping.
                VarMapper varMapper = new VarMapper();
                String inputSource = inputRow.getString(KEY_INPUT_SOURCE);
                if (StringUtils.isNotEmpty(inputSource)) {
                    // For example "5#result" gives outNodeId 5 and outVarName "result"; a
                    // non-numeric first part throws NumberFormatException, and text without "#"
                    // throws ArrayIndexOutOfBoundsException.
                    String[] arr = inputSource.split("#");
                    int outNodeId = Integer.parseInt(arr[0]);
                    String outVarName = arr[1];
                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(outNodeId);
                    varMapper.setOutVarName(outVarName);
                    varMappers.add(varMapper);
                }
            }
            toolAction.setInputVarList(inputVarList);
            toolAction.setInParamMap(varMappers);
        }

        DynamicObjectCollection outputs = getModel().getEntryEntity(TABLE_OUTPUT);
        if (outputs != null) {
            // Output variables keep only name and type.
            List<Var> outputVarList = new ArrayList<>();
            for (DynamicObject outputRow : outputs) {
                String name = outputRow.getString(KEY_OUTPUT_NAME);
                String type = outputRow.getString(KEY_OUTPUT_TYPE);
                Var var = new Var();
                var.setName(name);
                var.setType(type);
                outputVarList.add(var);
            }
            toolAction.setOutputVarList(outputVarList);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The superclass handles the change first; this method then reacts to the tool field and
        // to the two isinput flags.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case TOOL_INFO: {
                // Clearing the tool leaves the current rows and node name as they are.
                DynamicObject toolInfo = (DynamicObject) getModel().getValue(TOOL_INFO);
                if (toolInfo == null) {
                    break;
                }
                String toolName = toolInfo.getString(TOOL_KEY_NAME);
                String iconPath = toolInfo.getString(TOOL_KEY_PICTURE);
                // The node's own "name" field takes the tool's name.
                getModel().setValue("name", toolName);
                //填充输入输出参数
                fillInputAndOutput();
                sendIconPathToCustomControl(iconPath);
                // After the entries have been rebuilt, the cache is updated and the whole view is
                // refreshed so the new rows and name appear.
                getModel().updateCache();
                getView().updateView();
                break;
            }
            case KEY_INPUT_ISINPUT: {
                // The current row index identifies the row whose flag was just toggled.
                int inputRow = getModel().getEntryCurrentRowIndex(TABLE_INPUT);
                Boolean isInput = (Boolean) getModel().getValue(KEY_INPUT_ISINPUT, inputRow);

                // The two cells swap enable state, and the disabled one is emptied so a row holds
                // either a typed value or a source, never both; setValue without an index acts on
                // the current row.
                getView().setEnable(!isInput, inputRow, new String[]{KEY_INPUT_SOURCE});
                getView().setEnable(isInput, inputRow, new String[]{KEY_INPUT_VALUE});
                if (isInput) {
                    getModel().setValue(KEY_INPUT_SOURCE, "");
                } else {
                    getModel().setValue(KEY_INPUT_VALUE, "");
                }
                break;
            }
            case KEY_PARALLEL_ISINPUT: {
                int parallelRow = getModel().getEntryCurrentRowIndex(TABLE_PARALLEL);
                Boolean isParallelInput = (Boolean) getModel().getValue(KEY_PARALLEL_ISINPUT, parallelRow);

                getView().setEnable(!isParallelInput, parallelRow, new String[]{KEY_PARALLEL_SOURCE});
                getView().setEnable(isParallelInput, parallelRow, new String[]{KEY_PARALLEL_VALUE});
                if (isParallelInput) {
                    getModel().setValue(KEY_PARALLEL_SOURCE, "");
                } else {
                    getModel().setValue(KEY_PARALLEL_VALUE, "");
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every property change marks the form as changed, including properties that no case
        // handles.
        getModel().setDataChanged(true);
    }

    private void fillInputAndOutput() {
        DynamicObject toolInfo = (DynamicObject) getModel().getValue(TOOL_INFO);
        if (toolInfo != null) {
            long toolId = toolInfo.getLong(TOOL_FIELD_ID);
            // Reads only the id and config columns of the matching tool; if no row matches,
            // toolObj is null and the next line throws.
            DynamicObject toolObj = QueryServiceHelper.queryOne(TOOL_FORM_ID, TOOL_FIELD_ID + "," + TOOL_FIELD_CONFIG,
                    new QFilter[] { new QFilter(TOOL_FIELD_ID, "=", toolId) });
            String toolTagJson = toolObj.getString(TOOL_FIELD_CONFIG);
            // An empty config returns before any row is deleted, so the previous rows remain.
            if (StringUtils.isEmpty(toolTagJson)) {
                return;
            }
            // Once the JSON is parsed, the input entry and then the output entry are emptied, each
            // even if its array is absent from the JSON.
            JSONObject jsonObject = JSON.parseObject(toolTagJson);

            //填充输入参数
            getModel().deleteEntryData(TABLE_INPUT);
            if (jsonObject.containsKey("inputParams")) {
                JSONArray inputParams = jsonObject.getJSONArray("inputParams");
                if (inputParams != null && !inputParams.isEmpty()) {
                    for (int index = 0; index < inputParams.size(); index++) {
                        JSONObject inputVar = inputParams.getJSONObject(index);
                        String name = inputVar.getString("paramName");
                        String type = inputVar.getString("paramType");
                        // Because the entry was emptied first, each appended row's index equals
                        // the loop index; for example two params create rows 0 and 1, which the
                        // setValue calls then fill.
                        getModel().createNewEntryRow(TABLE_INPUT);
                        getModel().setValue(KEY_INPUT_NAME, name, index);
                        getModel().setValue(KEY_INPUT_TYPE, type, index);
                    }
                }
            }
            //填充输出参数
            getModel().deleteEntryData(TABLE_OUTPUT);
            if (jsonObject.containsKey("outputParams")) {
                JSONArray outputParams = jsonObject.getJSONArray("outputParams");
                if (outputParams != null && !outputParams.isEmpty()) {
                    for (int index = 0; index < outputParams.size(); index++) {
                        JSONObject outputVar = outputParams.getJSONObject(index);
                        String name = outputVar.getString("paramName");
                        String type = outputVar.getString("paramType");
                        // Same indexing as for inputs: the emptied output entry makes the new
                        // row's index match the loop index.
                        getModel().createNewEntryRow(TABLE_OUTPUT);
                        getModel().setValue(KEY_OUTPUT_NAME, name, index);
                        getModel().setValue(KEY_OUTPUT_TYPE, type, index);
                    }
                }
            }
        }
    }
    //发送自定义控件修改icon协议
    private void sendIconPathToCustomControl(String iconPath) {
        // The designer gets the full icon URL so the node's icon follows the chosen tool.
        getNodePropertyDesigner().sendModifyIconAction(buildIconUrl(iconPath));
    }
    //拼接完整的icon路径
    private String buildIconUrl(String iconPath) {
        // Only paths starting with "/kingdee" are prefixed with the client context path, after a
        // trailing slash on it is trimmed; for example host "ctx/" and path "/kingdee/a.png" give
        // "ctx/kingdee/a.png". Any other path, including empty or null, is returned unchanged.
        if (StringUtils.isNotEmpty(iconPath) && iconPath.startsWith("/kingdee")) {
            String host = RequestContext.get().getClientFullContextPath();
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + iconPath;
        }
        return iconPath;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to the parallel entry get their initial enable state here; added rows in
        // other entries are left as they are.
        String entryName = e.getEntryProp().getName();
        if (entryName.equals(TABLE_PARALLEL)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                setSourceEnable(TABLE_PARALLEL, KEY_PARALLEL_ISINPUT, KEY_PARALLEL_SOURCE, KEY_PARALLEL_VALUE, rowDataEntity.getRowIndex());
            }
        }
    }
}
