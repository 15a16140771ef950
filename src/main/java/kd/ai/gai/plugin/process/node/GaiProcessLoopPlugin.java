/*
 * Drives the settings form of a loop node in a process flow, keeping three grid entries (loop
 * parameters, defined variables and outputs) in step with a LoopAction. initData reads the action
 * found through the nodeId form parameter into the entries. The change and add-row handlers keep
 * each row's manual-value and source cells mutually exclusive and swap the type choices.
 * nodeValidate reports the first incomplete row, and saveDataToFlow writes every row back into the
 * action. A source cell holds a node id and a variable name joined by '#'; the save path splits
 * that text, and the load path rebuilds it through RefrenceParam.
 */
package kd.ai.gai.plugin.process.node;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class GaiProcessLoopPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Key of the custom form parameter carrying the id of the loop action being edited; initData
     * and getOutputComboItem both read it.
     */
    private static final String NODE_ID = "nodeId";

    /**
     * Keys of the three grid entries. The loop and var entries each have name, type, manual-flag,
     * manual-value and source columns, while output has only name, description and source.
     */
    private static final String KEY_ENTRY_LOOP = "loop";

    private static final String KEY_ENTRY_VAR = "var";

    private static final String KEY_ENTRY_OUTPUT = "output";

    private static final String KEY_LOOP_NAME = "loop_name";

    private static final String KEY_LOOP_TYPE = "loop_type";

    private static final String KEY_LOOP_ISINPUT = "loop_isinput";

    private static final String KEY_LOOP_INPUT = "loop_input";

    private static final String KEY_LOOP_SOURCE = "loop_source";

    private static final String KEY_VAR_NAME = "var_name";

    private static final String KEY_VAR_TYPE = "var_type";

    private static final String KEY_VAR_ISINPUT = "var_isinput";

    private static final String KEY_VAR_INPUT = "var_input";

    private static final String KEY_VAR_SOURCE = "var_source";

    private static final String KEY_OUTPUT_NAME = "output_name";

    private static final String KEY_OUTPUT_DESC = "output_desc";

    private static final String KEY_OUTPUT_SOURCE = "output_source";

    /**
     * Reacts only to the two manual-flag checkboxes. The row index is the entry's current row, so
     * the enable changes land on the row the user is editing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        int loopRow = getModel().getEntryCurrentRowIndex(KEY_ENTRY_LOOP);
        if (KEY_LOOP_ISINPUT.equals(propertyName)) {
            Boolean isInput = (Boolean)getModel().getValue(KEY_LOOP_ISINPUT, loopRow);
            // Flag on enables the manual value, disables and clears the source, and narrows the
            // type choices to the two array types that can be typed by hand. Flag off does the
            // reverse and also offers ARRAY_OBJECT.
            if (isInput) {
                // 数据来源设置为只读
                getView().setEnable(Boolean.FALSE, loopRow, KEY_LOOP_SOURCE);
                // 手工维护设置可输入
                getView().setEnable(Boolean.TRUE, loopRow, KEY_LOOP_INPUT);
                // Clearing the other cell leaves data only in the field that check() demands for
                // this mode, so a stale source is not saved as a mapper by clickMessage.
                getModel().setValue(KEY_LOOP_SOURCE, "");
                // 类型下拉框
                setComboItemType(createLoopTypeComboItemWithIsInput(), KEY_LOOP_TYPE);
            } else {
                // 数据来源设置可输入
                getView().setEnable(Boolean.TRUE, loopRow, KEY_LOOP_SOURCE);
                // 手工维护设置为只读
                getView().setEnable(Boolean.FALSE, loopRow, KEY_LOOP_INPUT);
                getModel().setValue(KEY_LOOP_INPUT, "");
                setComboItemType(createLoopTypeComboItemWithIsNotInput(), KEY_LOOP_TYPE);
            }
        }
        int varRow = getModel().getEntryCurrentRowIndex(KEY_ENTRY_VAR);
        if (KEY_VAR_ISINPUT.equals(propertyName)) {
            Boolean isInput = (Boolean)getModel().getValue(KEY_VAR_ISINPUT, varRow);
            // For defined variables, manual mode allows STRING, INTEGER and their arrays. Source
            // mode restores the list from GaiFieldTypeInitUtils, the same one setComboItem
            // installs.
            if (isInput) {
                // 数据来源设置为只读
                getView().setEnable(Boolean.FALSE, varRow, KEY_VAR_SOURCE);
                // 手工维护设置可输入
                getView().setEnable(Boolean.TRUE, varRow, KEY_VAR_INPUT);
                getModel().setValue(KEY_VAR_SOURCE, "");
                // 类型下拉框
                setComboItemType(createVarTypeComboItemWithIsInput(), KEY_VAR_TYPE);
            } else {
                // 数据来源设置可输入
                getView().setEnable(Boolean.TRUE, varRow, KEY_VAR_SOURCE);
                // 手工维护设置为只读
                getView().setEnable(Boolean.FALSE, varRow, KEY_VAR_INPUT);
                getModel().setValue(KEY_VAR_INPUT, "");
                setComboItemType(GaiFieldTypeInitUtils.createVarTypeComboItem(), KEY_VAR_TYPE);
            }
        }
        // Runs for every property change, including changes to fields other than the two flags, so
        // the form is marked changed each time.
        getModel().setDataChanged(true);
    }

    /**
     * 设置组合框集合
     */
    private void setComboItemType(List<ComboItem> comboItems, String keyLoopType) {
        ComboEdit showLoopTypeEdit = getControl(keyLoopType);
        showLoopTypeEdit.setComboItems(comboItems);
    }

    /**
     * The loop and var source combos share one list from getComboItem. The output source combo
     * gets getOutputComboItem's in-block parameters plus this node's variables. The loop type
     * combo is not filled here; afterAddRow and propertyChanged set it.
     */
    @Override
    protected void setComboItem() {
        List<ComboItem> paramItems = getComboItem();
        ComboEdit loopSourceParam = this.getControl(KEY_LOOP_SOURCE);
        loopSourceParam.setComboItems(paramItems);
        ComboEdit varSourceParam = this.getControl(KEY_VAR_SOURCE);
        varSourceParam.setComboItems(paramItems);
        ComboEdit outputSourceParam = this.getControl(KEY_OUTPUT_SOURCE);
        List<ComboItem> outputParamItems = getOutputComboItem();
        outputSourceParam.setComboItems(outputParamItems);

        ComboEdit varTypeCombo = this.getControl(KEY_VAR_TYPE);
        List<ComboItem> varTypeItems = GaiFieldTypeInitUtils.createVarTypeComboItem();
        varTypeCombo.setComboItems(varTypeItems);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new loop row gets the three-type list used when the manual flag is off. After that,
        // enable states are reapplied to every loop and var row, whichever entry gained the row.
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(entryName, KEY_ENTRY_LOOP)) {
            setComboItemType(createLoopTypeComboItemWithIsNotInput(), KEY_LOOP_TYPE);
        }
        setSourceEnable();
    }

    /**
     * Starts as PASS with an empty message and switches to ERROR, carrying check()'s text, only
     * when that text is non-empty.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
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

    @Override
    public void saveDataToFlow(Flow flow) {
        // Writes the current grid rows into the action whose id this form is editing.
        clickMessage(flow, getNodeId());
    }

    @Override
    public void initData() {
        Flow flow = getFlow();
        int nodeId = (Integer)this.getView().getFormShowParameter().getCustomParam(NODE_ID);
        LoopAction loopAction = (LoopAction)flow.findActionById(nodeId);
        if (loopAction != null) {
            loadLoopAction(loopAction);
            loadRefrenceParams(loopAction, KEY_ENTRY_LOOP, KEY_LOOP_NAME, KEY_LOOP_SOURCE);
            this.getView().updateView();
        }
        setSourceEnable();
    }

    /**
     * Rebuilds three pairs of lists on the action from the grid, each replacing the previous pair:
     * varList/inParamMap from loop rows, loopVarList/loopParamMap from var rows,
     * outputVars/outParamMap from output rows. These are the same getters loadLoopAction reads
     * back. A null entry leaves its pair untouched.
     */
    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection loops = getModel().getEntryEntity(KEY_ENTRY_LOOP);
        LoopAction loopAction = (LoopAction)flow.findActionById(nodeId);
        if (loops != null) {
            List<VarMapper> varMapper = new ArrayList<>(10);
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : loops) {
                String name = row.getString(KEY_LOOP_NAME);
                boolean isInput = row.getBoolean(KEY_LOOP_ISINPUT);
                String showType = row.getString(KEY_LOOP_TYPE);
                String value = row.getString(KEY_LOOP_INPUT);
                // Each row becomes a Var holding its name, type, manual value and flag. The value
                // is stored whatever the flag is, so in source mode it is whatever the cell holds.
                Var var = new Var(name, showType, "");
                var.setValue(value);
                var.setInput(isInput);
                varList.add(var);

                // 数据来源
                VarMapper varM = new VarMapper();

                String sourceParam = row.getString(KEY_LOOP_SOURCE);
                // Only rows with a source yield a mapper, which links this row's name (inVarName)
                // to another node's variable. Example: "12#answer" splits into ["12","answer"],
                // giving outNodeId 12 and outVarName "answer". The text before '#' must parse as
                // an int.
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            loopAction.setVarList(varList);
            loopAction.setInParamMap(varMapper);
        }

        DynamicObjectCollection vars = getModel().getEntryEntity(KEY_ENTRY_VAR);
        if (vars != null) {
            List<Var> varList = new ArrayList<>();
            List<VarMapper> varMapper = new ArrayList<>(10);
            for (DynamicObject row : vars) {
                String name = row.getString(KEY_VAR_NAME);
                boolean isInput = row.getBoolean(KEY_VAR_ISINPUT);
                String showType = row.getString(KEY_VAR_TYPE);
                String value = row.getString(KEY_VAR_INPUT);
                Var var = new Var(name, showType, "");
                var.setValue(value);
                var.setInput(isInput);
                varList.add(var);

                // 数据来源
                VarMapper varM = new VarMapper();

                // Same parsing as for loop rows, but these mappers go to loopParamMap.
                String sourceParam = row.getString(KEY_VAR_SOURCE);
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            loopAction.setLoopVarList(varList);
            loopAction.setLoopParamMap(varMapper);
        }

        DynamicObjectCollection output = getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
        if (output != null) {
            List<Var> varList = new ArrayList<>();
            List<VarMapper> varMapper = new ArrayList<>(10);
            for (DynamicObject row : output) {
                String name = row.getString(KEY_OUTPUT_NAME);
                String desc = row.getString(KEY_OUTPUT_DESC);
                // Outputs carry only a name and a description, with no type, manual value or flag.
                Var var = new Var();
                var.setName(name);
                var.setDesc(desc);
                varList.add(var);

                // 数据来源
                VarMapper varM = new VarMapper();

                // Here the source points at a parameter inside the loop body or at one of this
                // node's defined variables, the choices getOutputComboItem offers.
                String sourceParam = row.getString(KEY_OUTPUT_SOURCE);
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            loopAction.setOutputVars(varList);
            loopAction.setOutParamMap(varMapper);
        }
    }

    /**
     * Walks loop, var and then output rows, returning the message for the first problem found, or
     * "" when everything passes. Row numbers restart at 1 in each entry; for example, a blank type
     * in the second var row returns the type message with %s replaced by 2.
     */
    private String check() {
        // 循环参数校验
        DynamicObjectCollection loops = getModel().getEntryEntity(KEY_ENTRY_LOOP);
        if (loops != null) {
            int i = 1;
            for (DynamicObject show : loops) {
                boolean showInputs = show.getBoolean(KEY_LOOP_ISINPUT);
                String type = show.getString(KEY_LOOP_TYPE);
                String sourceParam = show.getString(KEY_LOOP_SOURCE);
                String input = show.getString(KEY_LOOP_INPUT);
                String name = show.getString(KEY_LOOP_NAME);
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                            "GaiProcessLoopPlugin_1", "ai-gai-plugin", new Object[0]), i);
                }
                if (StringUtils.isBlank(type)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
                            "GaiProcessLoopPlugin_2", "ai-gai-plugin", new Object[0]), i);
                }
                // Manual rows need a manual value and other rows need a source; the unused cell is
                // not checked.
                if (showInputs) {
                    if (StringUtils.isBlank(input)) {
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”",
                                "GaiProcessLoopPlugin_3", "ai-gai-plugin", new Object[0]), i);
                    }
                } else {
                    if (StringUtils.isBlank(sourceParam)) {
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                                "GaiProcessLoopPlugin_4", "ai-gai-plugin", new Object[0]), i);
                    }
                }
                i++;
            }
        }

        // 定义变量校验
        DynamicObjectCollection vars = getModel().getEntryEntity(KEY_ENTRY_VAR);
        if (vars != null) {
            int i = 1;
            for (DynamicObject show : vars) {
                boolean showInputs = show.getBoolean(KEY_VAR_ISINPUT);
                String type = show.getString(KEY_VAR_TYPE);
                String sourceParam = show.getString(KEY_VAR_SOURCE);
                String input = show.getString(KEY_VAR_INPUT);
                String name = show.getString(KEY_VAR_NAME);
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                            "GaiProcessLoopPlugin_5", "ai-gai-plugin", new Object[0]), i);
                }
                if (StringUtils.isBlank(type)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”",
                            "GaiProcessLoopPlugin_6", "ai-gai-plugin", new Object[0]), i);
                }
                if (showInputs) {
                    if (StringUtils.isBlank(input)) {
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”",
                                "GaiProcessLoopPlugin_7", "ai-gai-plugin", new Object[0]), i);
                    }
                } else {
                    if (StringUtils.isBlank(sourceParam)) {
                        return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                                "GaiProcessLoopPlugin_8", "ai-gai-plugin", new Object[0]), i);
                    }
                }
                i++;
            }
        }

        // 出参信息校验
        DynamicObjectCollection outs = getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
        // Outputs have no manual mode, so every output row needs a source.
        if (outs != null) {
            int i = 1;
            for (DynamicObject show : outs) {
                String sourceParam = show.getString(KEY_OUTPUT_SOURCE);
                String name = show.getString(KEY_OUTPUT_NAME);
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                            "GaiProcessLoopPlugin_9", "ai-gai-plugin", new Object[0]), i);
                }
                if (StringUtils.isBlank(sourceParam)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                            "GaiProcessLoopPlugin_10", "ai-gai-plugin", new Object[0]), i);
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Choices for manually entered loop parameters: the source-mode list without ARRAY_OBJECT.
     * Each caption comes from the type's name and each value from its type code.
     */
    private static List<ComboItem> createLoopTypeComboItemWithIsInput() {
        VarFieldType[] types = new VarFieldType[] {VarFieldType.ARRAY_STRING, VarFieldType.ARRAY_INTEGER};
        List<ComboItem> list = new ArrayList<>(2);
        for (VarFieldType type : types) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(type.getName()));
            comboItem.setValue(type.getType());
            list.add(comboItem);
        }
        return list;
    }

    /**
     * Loop parameters bound to a source may also be object arrays.
     */
    private static List<ComboItem> createLoopTypeComboItemWithIsNotInput() {
        VarFieldType[] types =
            new VarFieldType[] {VarFieldType.ARRAY_STRING, VarFieldType.ARRAY_INTEGER, VarFieldType.ARRAY_OBJECT};
        List<ComboItem> list = new ArrayList<>(3);
        for (VarFieldType type : types) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(type.getName()));
            comboItem.setValue(type.getType());
            list.add(comboItem);
        }
        return list;
    }

    /**
     * Manually entered defined variables may be a string or integer, either single or as an array.
     */
    private static List<ComboItem> createVarTypeComboItemWithIsInput() {
        VarFieldType[] types = new VarFieldType[] {VarFieldType.STRING, VarFieldType.INTEGER, VarFieldType.ARRAY_STRING,
            VarFieldType.ARRAY_INTEGER};
        List<ComboItem> list = new ArrayList<>(4);
        for (VarFieldType type : types) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(type.getName()));
            comboItem.setValue(type.getType());
            list.add(comboItem);
        }
        return list;
    }

    /**
     * For each of the action's three lists that is non-null, clears the matching entry, builds one
     * row per Var and refreshes that entry on the view. A null list leaves its entry's existing
     * rows in place.
     */
    private void loadLoopAction(LoopAction loopAction) {
        List<Var> varList = loopAction == null ? null : loopAction.getVarList();
        if (varList != null) {
            // The entry type comes from the form's data entity type, so each new row has that
            // entry's columns.
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_LOOP);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_LOOP);
            shows.clear();
            // 获取选择的数据来源
            List<VarMapper> varMap = loopAction.getInParamMap();
            for (Var var : varList) {
                String name = var.getName();
                String type = var.getType();
                // getVarMapper receives the row's name and the saved mapper list; a row with no
                // match keeps an empty source.
                VarMapper varMapper = getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_LOOP_NAME, name);
                row.set(KEY_LOOP_TYPE, type);
                row.set(KEY_LOOP_INPUT, var.getValue());
                row.set(KEY_LOOP_ISINPUT, var.isInput());
                if (varMapper != null) {
                    // Rebuilds the combo value from the node id and variable name. clickMessage
                    // later splits that value at '#', so the two forms must agree.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_LOOP_SOURCE, param);
                }
                shows.add(row);
            }
            getView().updateView(KEY_ENTRY_LOOP);
        }
        List<Var> loopVarList = loopAction == null ? null : loopAction.getLoopVarList();
        if (loopVarList != null) {
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_VAR);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_VAR);
            shows.clear();
            // 获取选择的数据来源
            List<VarMapper> varMap = loopAction.getLoopParamMap();
            for (Var var : loopVarList) {
                String name = var.getName();
                String type = var.getType();
                VarMapper varMapper = getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_VAR_NAME, name);
                row.set(KEY_VAR_TYPE, type);
                row.set(KEY_VAR_INPUT, var.getValue());
                row.set(KEY_VAR_ISINPUT, var.isInput());
                if (varMapper != null) {
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_VAR_SOURCE, param);
                }
                shows.add(row);
            }
            getView().updateView(KEY_ENTRY_VAR);
        }

        List<Var> outputVarList = loopAction == null ? null : loopAction.getOutputVars();
        if (outputVarList != null) {
            EntryType entryType =
                (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_OUTPUT);
            shows.clear();
            // 获取选择的数据来源
            List<VarMapper> varMap = loopAction.getOutParamMap();
            for (Var var : outputVarList) {
                String name = var.getName();
                String desc = var.getDesc();
                VarMapper varMapper = getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_DESC, desc);
                if (varMapper != null) {
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_OUTPUT_SOURCE, param);
                }
                shows.add(row);
            }
            getView().updateView(KEY_ENTRY_OUTPUT);
        }
    }

    /**
     * “手工维护内容” 和 “数据来源” 的可输入性设置
     */
    private void setSourceEnable() {
        // 循环变量参数
        DynamicObjectCollection loops = getModel().getEntryEntity(KEY_ENTRY_LOOP);
        if (loops != null) {
            int i = 0;
            for (DynamicObject show : loops) {
                boolean isInput = show.getBoolean(KEY_LOOP_ISINPUT);
                if (isInput) {
                    getView().setEnable(Boolean.TRUE, i, KEY_LOOP_INPUT);
                    getView().setEnable(Boolean.FALSE, i, KEY_LOOP_SOURCE);
                } else {
                    getView().setEnable(Boolean.FALSE, i, KEY_LOOP_INPUT);
                    getView().setEnable(Boolean.TRUE, i, KEY_LOOP_SOURCE);
                }
                i++;
            }
        }
        // 定义变量参数
        DynamicObjectCollection vars = getModel().getEntryEntity(KEY_ENTRY_VAR);
        if (vars != null) {
            int i = 0;
            for (DynamicObject show : vars) {
                boolean isInput = show.getBoolean(KEY_VAR_ISINPUT);
                if (isInput) {
                    getView().setEnable(Boolean.TRUE, i, KEY_VAR_INPUT);
                    getView().setEnable(Boolean.FALSE, i, KEY_VAR_SOURCE);
                } else {
                    getView().setEnable(Boolean.FALSE, i, KEY_VAR_INPUT);
                    getView().setEnable(Boolean.TRUE, i, KEY_VAR_SOURCE);
                }
                i++;
            }
        }
    }

    /**
     * 获取出参来源的下拉项：循环体内节点的参数及本节点的定义变量
     */
    private List<ComboItem> getOutputComboItem() {
        Flow flow = getFlow();
        int nodeId = (Integer)this.getView().getFormShowParameter().getCustomParam(NODE_ID);
        List<Action> actionList = flow.getActions();
        List<RefrenceParam> refrenceParamList = new ArrayList<>();
        for (Action action : actionList) {
            if (action.getBlockNodeId() == nodeId) {
                refrenceParamList.addAll(getNodePropertyDesigner().getRefrenceParamManager().getRefrenceParamList(action,
                    new RefrenceDataConfig()));
            }
            if (action.getId() == nodeId) {
                // Assumes the action with this id is a LoopAction; variables with empty names are
                // skipped.
                List<Var> loopVarList = ((LoopAction)action).getLoopVarList();
                if (loopVarList != null) {
                    for (Var var : loopVarList) {
                        String name = var.getName();
                        if (StringUtils.isNotEmpty(name)) {
                            refrenceParamList.add(RefrenceParam.create(action, name));
                        }
                    }
                }
            }
        }
        List<ComboItem> comboItemList = new ArrayList<>(5);
        // The caption is the parameter's display name, and the value is its param value, which is
        // what the source cell stores.
        for (RefrenceParam refrenceParam : refrenceParamList) {
            comboItemList
                .add(new ComboItem(new LocaleString(refrenceParam.getParamDisplayName()), refrenceParam.getParamValue()));
        }
        return comboItemList;
    }
}
