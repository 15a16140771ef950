/*
 * Backs the settings form of a parallel node in a flow, mapping a ParallelAction onto an input
 * table, an output table and a parallel-limit stepper. initData finds the action through the
 * "nodeId" form parameter and fills the form through loadParallelAction. setSourceEnable then
 * decides, for each input row, whether the hand-entered value or the source is editable.
 * nodeValidate runs checkNodeParams to flag blank required cells. saveDataToFlow writes the form
 * back through saveParallelNode, which splits each source string of the form "nodeId#varName" into
 * a VarMapper.
 */
package kd.ai.gai.plugin.process.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 功能描述 并行处理设置
 *
 */
public class GaiProcessParallelSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Used only by saveParallelNode, to note that the parallel-limit stepper was empty.
     */
    private static final Log log = LogFactory.getLog(GaiProcessParallelSetPlugin.class);

    /**
     * Per-row flag for the input table: true means the value is typed into input_value, false
     * means it comes from another node through input_source; propertyChanged and setSourceEnable
     * keep exactly one of those two cells editable.
     */
    private static final String KEY_INPUT_ISINPUT = "input_isinput";

    /**
     * 输入参数名称
     */
    private static final String KEY_INPUT_NAME = "input_name";

    /**
     * 输入参数类型
     */
    private static final String KEY_INPUT_TYPE = "input_type";

    /**
     * 输入参数值来源
     */
    private static final String KEY_INPUT_SOURCE = "input_source";

    /**
     * Hand-entered value; checkNodeParams requires it only when the row's input_isinput flag is
     * true.
     */
    private static final String KEY_INPUT_VALUE = "input_value";

    /**
     * Output variable name; saveParallelNode also uses it as the in-var name of that row's output
     * VarMapper.
     */
    private static final String KEY_OUTPUT_NAME = "output_name";

    /**
     * Optional description, copied onto the output Var; no check applies to it.
     */
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * 输出参数值来源
     */
    private static final String KEY_OUTPUT_SOURCE = "output_source";

    /**
     * 输入参数分录名称
     */
    private static final String TABLE_INPUT = "input";

    /**
     * 输出参数分录
     */
    private static final String TABLE_OUTPUT = "output";

    /**
     * 最大并行运行数量
     */
    private static final String PARALLEL_LIMIT = "stepper_parallellimit";

    /**
     * Starts as PASS with an empty message and switches to ERROR, carrying the whole message, as
     * soon as checkNodeParams returns anything non-empty; noteType is not consulted.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // 控件校验
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = checkNodeParams();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // Writes to the action whose id is this form's getNodeId.
        saveParallelNode(flow, getNodeId());
    }

    /**
     * Only a change to input_isinput is handled specially, and only on the input table's focused
     * row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //是否手工输入变化
        String propertyName = e.getProperty().getName();
        if (KEY_INPUT_ISINPUT.equals(propertyName)) {
            // The changed cell is taken to be on the current row of the input entry, so that index
            // picks which row's cells are toggled.
            int inputRow = getModel().getEntryCurrentRowIndex(TABLE_INPUT);
            Boolean isInput = (Boolean) getModel().getValue(KEY_INPUT_ISINPUT, inputRow);
            if (isInput) {
                getView().setEnable(Boolean.FALSE, inputRow, new String[]{KEY_INPUT_SOURCE});
                getView().setEnable(Boolean.TRUE, inputRow, new String[]{KEY_INPUT_VALUE});
                // The source is cleared in both branches, so flipping the mode always drops any
                // reference chosen earlier.
                getModel().setValue(KEY_INPUT_SOURCE, "");
            } else {
                getView().setEnable(Boolean.TRUE, inputRow, new String[]{KEY_INPUT_SOURCE});
                getView().setEnable(Boolean.FALSE, inputRow, new String[]{KEY_INPUT_VALUE});
                getModel().setValue(KEY_INPUT_SOURCE, "");
            }
        }
        // Marks the model dirty after every property change, not only after the manual-input
        // toggle.
        getModel().setDataChanged(true);
    }

    @Override
    protected void setComboItem() {
        // Input source choices come from the inherited getComboItem; output source choices are
        // built from the actions that name this node as their block node.
        List<ComboItem> inputComboItems = getComboItem();
        ComboEdit inputSource = this.getControl(KEY_INPUT_SOURCE);
        inputSource.setComboItems(inputComboItems);

        List<ComboItem> outputParamItems = getOutputComboItem();
        ComboEdit outputSource = this.getControl(KEY_OUTPUT_SOURCE);
        outputSource.setComboItems(outputParamItems);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Re-applies the editable state to every input row, so a newly added row follows its own
        // input_isinput flag.
        setSourceEnable();
    }

    @Override
    public void initData() {
        Flow flow = getFlow();
        // The "nodeId" custom parameter must be supplied when the form is opened; it is cast
        // straight to int.
        int nodeId = (int) getView().getFormShowParameter().getCustomParam("nodeId");
        // When no action has this id the result is null, nothing is loaded, and only the editable
        // state is applied.
        ParallelAction parallelAction = (ParallelAction) flow.findActionById(nodeId);
        if (parallelAction != null) {
            loadParallelAction(parallelAction);
            loadRefrenceParams(parallelAction, TABLE_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCE);
            getView().updateView();
        }
        // Runs after loading so the rows just rebuilt get the right editable cells.
        setSourceEnable();
    }

    /***
     * 校验输入、输出分录必填项：手工输入时内容必填，否则来源必填
     */
    private String checkNodeParams() {
        // Each missing cell appends a newline plus a localized label carrying the 1-based row
        // number; for example, a first input row with a blank name and a blank source adds two
        // lines, for “参数名” and “来源”, both on 第1行.
        StringBuilder stringBuilder = new StringBuilder();
        // 分录行
        DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
        if (inputs != null) {
            int inputCount = inputs.size();
            //输入必填
            for (int i = 0; i < inputCount; i++) {
                DynamicObject input = inputs.get(i);
                boolean isInput = input.getBoolean(KEY_INPUT_ISINPUT);
                String type = input.getString(KEY_INPUT_TYPE);
                String sourceParam = input.getString(KEY_INPUT_SOURCE);
                String value = input.getString(KEY_INPUT_VALUE);
                String name = input.getString(KEY_INPUT_NAME);
                //参数名称必填
                if (StringUtils.isBlank(name)) {
                    stringBuilder.append("\n");
                    String msg = ResManager.loadKDString("输入表第%s行“参数名”", "GaiProcessParallelSetPlugin_0", "ai-gai-plugin");;
                    stringBuilder.append(String.format(msg, i + 1));
                }
                //类型必填
                if (StringUtils.isBlank(type)) {
                    stringBuilder.append("\n");
                    String msg =  ResManager.loadKDString("输入表第%s行“参数类型”", "GaiProcessParallelSetPlugin_2", "ai-gai-plugin");;
                    stringBuilder.append(String.format(msg, i + 1));
                }
                // Exactly one of the value and the source is required, and the manual-input flag
                // chooses which.
                if (isInput) {
                    if (StringUtils.isBlank(value)) {
                        stringBuilder.append("\n");
                        String msg = ResManager.loadKDString("输入表第%s行“手工维护内容”", "GaiProcessParallelSetPlugin_3", "ai-gai-plugin");;
                        stringBuilder.append(String.format(msg, i + 1));
                    }
                } else {
                    if (StringUtils.isBlank(sourceParam)) {
                        stringBuilder.append("\n");
                        String msg = ResManager.loadKDString("输入表第%s行“来源”", "GaiProcessParallelSetPlugin_4", "ai-gai-plugin");;
                        stringBuilder.append(String.format(msg, i + 1));
                    }
                }
            }
        }

        // Output rows need both a name and a source; the description is never checked.
        DynamicObjectCollection outputs = getModel().getEntryEntity(TABLE_OUTPUT);
        if (outputs != null) {
            int outputCount = outputs.size();
            //输出必填
            for (int i = 0; i < outputCount; i++) {
                DynamicObject output = outputs.get(i);
                String sourceParam = output.getString(KEY_OUTPUT_SOURCE);
                String name = output.getString(KEY_OUTPUT_NAME);
                //参数名称必填
                if (StringUtils.isBlank(name)) {
                    stringBuilder.append("\n");
                    String msg =  ResManager.loadKDString("输出表第%s行“参数名”", "GaiProcessParallelSetPlugin_5", "ai-gai-plugin");;
                    stringBuilder.append(String.format(msg, i + 1));
                }
                if (StringUtils.isBlank(sourceParam)) {
                    stringBuilder.append("\n");
                    String msg = ResManager.loadKDString("输出表第%s行“来源”", "GaiProcessParallelSetPlugin_6", "ai-gai-plugin");;
                    stringBuilder.append(String.format(msg, i + 1));
                }
            }
        }

        String message = stringBuilder.toString();
        // The heading is prefixed only when something is missing, so an empty result means valid,
        // and nodeValidate reports PASS.
        if (kd.bos.util.StringUtils.isNotEmpty(message)) {
            message = ResManager.loadKDString("请按要求填写：", "GaiProcessParallelSetPlugin_1", "ai-gai-plugin") + message;
        }
        return message;
    }

    private List<ComboItem> getOutputComboItem() {
        // Scans every action in the flow and keeps those whose getBlockNodeId equals this form's
        // node id.
        Flow flow = getFlow();
        int nodeId = (int) getView().getFormShowParameter().getCustomParam("nodeId");
        // 获取所有节点
        List<Action> actionList = flow.getActions();
        //获取节点引用参数
        List<RefrenceParam> refrenceParamList = new ArrayList<>();
        for (Action action : actionList) {
            if (action.getBlockNodeId() == nodeId) {
                // Each matching action contributes all of its reference params, obtained through
                // the designer's RefrenceParamManager with a fresh default RefrenceDataConfig.
                refrenceParamList.addAll(getNodePropertyDesigner().getRefrenceParamManager()
                        .getRefrenceParamList(action, new RefrenceDataConfig()));
            }
        }

        // One combo item per reference param, labelled with its display name and keyed by its
        // param value; the list is empty when no action matches.
        List<ComboItem> comboItemList = new ArrayList<>(refrenceParamList.size());
        for (RefrenceParam refrenceParam : refrenceParamList) {
            comboItemList.add(new ComboItem(new LocaleString(refrenceParam.getParamDisplayName()),
                    refrenceParam.getParamValue()));
        }
        return comboItemList;
    }

    private void saveParallelNode(Flow flow, int nodeId) {
        // The node id must belong to an action, and that action must be a ParallelAction, because
        // the result is used below without a check.
        ParallelAction parallelAction = (ParallelAction) flow.findActionById(nodeId);
        BigDecimal parallelLimitValue = (BigDecimal) getModel().getValue(PARALLEL_LIMIT);
        if (parallelLimitValue != null) {
            // The limit is clamped to the range 1 to 10 after intValue truncation: for example 15
            // becomes 10, 0 becomes 1, and 3.7 becomes 3.
            int parallelLimit = parallelLimitValue.intValue();
            if (parallelLimit > 10) {
                parallelLimit = 10;
            } else if (parallelLimit < 1) {
                parallelLimit = 1;
            }
            parallelAction.setParallelLimit(parallelLimit);
        } else {
            // An empty stepper leaves the action's existing limit unchanged.
            log.info("解析“最大并行运行数量”为空，当前值不变");
        }

        DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
        if (inputs != null) {
            // Every input row becomes a Var, but only rows with a non-empty source also produce a
            // VarMapper.
            List<Var> inVarList = new ArrayList<>();
            //变量关系映射
            List<VarMapper> varMappers = new ArrayList<>(10);
            //分录清单
            for (DynamicObject inputRow : inputs) {
                boolean isInput = inputRow.getBoolean(KEY_INPUT_ISINPUT);
                //输入参数名
                String name = inputRow.getString(KEY_INPUT_NAME);
                //输入参数类型
                String inputType = inputRow.getString(KEY_INPUT_TYPE);
                //输入参数值
                String value = inputRow.getString(KEY_INPUT_VALUE);
                // The third constructor argument is given as an empty string; the value and the
                // manual-input flag are set afterwards.
                Var var = new Var(name, inputType, "");
                var.setValue(value);
                var.setInput(isInput);
                inVarList.add(var);

                VarMapper varMapper = new VarMapper();
                String inputSource = inputRow.getString(KEY_INPUT_SOURCE);
                if (kd.bos.util.StringUtils.isNotEmpty(inputSource)) {
                    //节点id#变量名称
                    String[] arr = inputSource.split("#");
                    int outNodeId = Integer.parseInt(arr[0]);
                    String outVarName = arr[1];
                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(outNodeId);
                    varMapper.setOutVarName(outVarName);
                    varMappers.add(varMapper);
                }
            }
            // Both lists are replaced whole, so rows deleted on the form disappear from the
            // action.
            parallelAction.setVarList(inVarList);
            parallelAction.setInParamMap(varMappers);
        }

        DynamicObjectCollection outputs = getModel().getEntryEntity(TABLE_OUTPUT);
        if (outputs != null) {
            List<Var> outVarList = new ArrayList<>();
            //变量关系映射
            List<VarMapper> varMappers = new ArrayList<>(10);
            // Output rows map the same way, linking each output name to a variable of another node
            // through the same "nodeId#varName" source format.
            for (DynamicObject outputRow : outputs) {
                //输出参数名
                String name = outputRow.getString(KEY_OUTPUT_NAME);
                //输出参数描述
                String desc = outputRow.getString(KEY_OUTPUT_DESC);
                Var var = new Var();
                var.setName(name);
                var.setDesc(desc);
                outVarList.add(var);

                VarMapper varMapper = new VarMapper();
                String outputSource = outputRow.getString(KEY_OUTPUT_SOURCE);
                if (kd.bos.util.StringUtils.isNotEmpty(outputSource)) {
                    //节点id#变量名称
                    String[] arr = outputSource.split("#");
                    int outNodeId = Integer.parseInt(arr[0]);
                    String outVarName = arr[1];
                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(outNodeId);
                    varMapper.setOutVarName(outVarName);
                    varMappers.add(varMapper);
                }
            }
            // The output lists are likewise replaced whole rather than merged.
            parallelAction.setOutputVars(outVarList);
            parallelAction.setOutParamMap(varMappers);
        }
    }

    private void loadParallelAction(ParallelAction parallelAction) {
        // Reverses saveParallelNode: the tables and stepper are rebuilt from the action's vars,
        // mappers and limit.
        if (parallelAction == null) {
            return;
        }
        List<Var> inVarList = parallelAction.getVarList();
        if (inVarList != null) {
            DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
            // 设置前清空
            inputs.clear();
            // The entry type is fetched from the model's entities so the new rows match the input
            // table's structure.
            EntryType inputEntryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TABLE_INPUT);
            List<VarMapper> inVarMaps = parallelAction.getInParamMap();
            for (Var var : inVarList) {
                String name = var.getName();
                String type = var.getType();
                // The mapper is looked up by variable name; when none is found the row's source is
                // left empty.
                VarMapper varMapper = getVarMapper(name, inVarMaps);
                DynamicObject row = new DynamicObject(inputEntryType);
                row.set(KEY_INPUT_NAME, name);
                row.set(KEY_INPUT_TYPE, type);
                row.set(KEY_INPUT_VALUE, var.getValue());
                row.set(KEY_INPUT_ISINPUT, var.isInput());
                if (varMapper != null) {
                    // The combo value is rebuilt from the mapper's node id and variable name so
                    // that the saved reference shows as the selected source.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_INPUT_SOURCE, param);
                }
                inputs.add(row);

            }
            getView().updateView(TABLE_INPUT);
        }

        List<Var> outVarList = parallelAction.getOutputVars();
        if (outVarList != null) {
            DynamicObjectCollection outputs = getModel().getEntryEntity(TABLE_OUTPUT);
            // 设置前清空
            outputs.clear();
            // Same rebuild for outputs, using the output entry's type and the action's output
            // mappers.
            EntryType outputEntryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TABLE_OUTPUT);
            List<VarMapper> outVarMaps = parallelAction.getOutParamMap();
            for (Var var : outVarList) {
                String name = var.getName();
                String desc = var.getDesc();
                VarMapper varMapper = getVarMapper(name, outVarMaps);
                DynamicObject row = new DynamicObject(outputEntryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_DESC, desc);
                if (varMapper != null) {
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_OUTPUT_SOURCE, param);
                }
                outputs.add(row);
            }
            getView().updateView(TABLE_OUTPUT);
        }

        //并发数量
        getModel().setValue(PARALLEL_LIMIT, BigDecimal.valueOf(parallelAction.getParallelLimit()));
        // The limit is copied into the stepper as a BigDecimal even when both var lists are null.
        getView().updateView(PARALLEL_LIMIT);
    }

    private void setSourceEnable() {
        // 分录行
        DynamicObjectCollection inputs = getModel().getEntryEntity(TABLE_INPUT);
        if (inputs != null) {
            for (int i = 0; i < inputs.size(); i++) {
                DynamicObject input = inputs.get(i);
                boolean isInput = input.getBoolean(KEY_INPUT_ISINPUT);
                if (isInput) {
                    getView().setEnable(Boolean.TRUE, i, new String[]{KEY_INPUT_VALUE});
                    getView().setEnable(Boolean.FALSE, i, new String[]{KEY_INPUT_SOURCE});
                } else {
                    getView().setEnable(Boolean.FALSE, i, new String[]{KEY_INPUT_VALUE});
                    getView().setEnable(Boolean.TRUE, i, new String[]{KEY_INPUT_SOURCE});
                }
            }
        }
    }
}
