/*
 * Edits a code node of a process flow in the designer: it loads the node's script, input variables
 * and output variables from a CodeAction into a code editor and two entry grids, lets the user
 * test-run the script, and writes the edits back to the flow. initData calls loadMessage to fill
 * the editor and grids. afterBindData then calls initCodeEdit, which sets the editor text again
 * and prefers the text held in NodeConfigData, which cacheData stores. afterDoOperation opens the
 * help view and runs tests, and propertyChanged validates names and switches the output grid
 * between free rows and one fixed row. nodeValidate checks the grids through check, and
 * saveDataToFlow copies the editor and both grids into the CodeAction through clickCode.
 */
package kd.ai.gai.plugin.process.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 代码编辑插件
 */
public class GaiProcessCodeSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Logs compile, evaluation and JSON conversion errors from the test run, and the result of
     * each successful evaluation.
     */
    private static final Log log = LogFactory.getLog(GaiProcessCodeSetPlugin.class);
    private static final String KEY_ADV_INPUT = "inputadv";
    private static final String KEY_ADV_OUTPUT = "outputadv";
    private static final String KEY_ADV_BASE = "baseadv";

    /**
     * Keys of the two entry grids; every KEY_INPUT_* and KEY_OUTPUT_* field below is a column of
     * one of them.
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    private static final String KEY_INPUT_TYPE = "input_type";//类型

    private static final String KEY_INPUT_NAME = "input_name";//参数名称

    private static final String KEY_INPUT_DESC = "input_desc";//参数描述
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";//是否必填
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";//来源

    private static final String KEY_INPUT_VALUE = "input_value";//值


    private static final String KEY_OUTPUT_VALUE = "output_value";//值
    private static final String KEY_OUTPUT_TYPE = "output_type";//类型
    private static final String KEY_OUTPUT_NAME = "output_name";//参数名称
    private static final String KEY_OUTPUT_DESC = "output_desc";//参数描述

    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";//来源

    /**
     * The editor is read by the test run, by nodeValidate, by clickCode and by cacheData, so all
     * of them see the same unsaved text.
     */
    private static final String KEY_CODEEDIT_AP = "codeeditap";//代码编辑框

    private static final String KEY_HELPER_DOC = "helperdoc";//代码编辑帮助文档

    private static final String KEY_TEST_CODE = "testcode";

    private static final String KEY_FULL_SCREEN = "fullscreen";//全屏

    /**
     * Checkbox that decides whether the script result is parsed as a JSON object and split across
     * named output rows, or stored whole in one output row.
     */
    private static final String KEY_ENABLE_PARSE_JSON = "enableparsejson";

    /**
     * Buttons that add and remove output rows; initOutputEnttry disables them, and turning on JSON
     * parsing enables them again.
     */
    private static final String KEY_OUTPUT_NEW_ENTRY = "outputnewentry";

    private static final String KERY_OUTPUT_DELETE_ENTRY = "outputdeleteentry";

    /**
     * Page cache key for the help button: the first click stores "1", and the second click finds
     * it, opens the help view and removes it, so the view opens on the 2nd, 4th, 6th click and so
     * on.
     */
    private static final String HELP_DOC_CLICK_COUNT = "helpDocClickCount";


    //帮助文档
    private static final String KEY_ISC_ONLINE_HELPER_VIEW = "isc_online_helper_view";

    /**
     * Fills the grid drop-downs: the input source list comes from getComboItem, inputs may pick
     * any variable type, and outputs only the COMMON_VAR_FIELD_TYPE set.
     */
    @Override
    protected void setComboItem() {
        //设置插件参数comboitem
        RefrenceDataConfig config = new RefrenceDataConfig();
        // The flag is set before getComboItem reads the config, so the user chat history setting
        // is already on when the source items are built.
        config.setAddUserChatHistory(true);
        List<ComboItem> paramItems = getComboItem(config);
        ComboEdit inputSourceParam = getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);

        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit = (ComboEdit) this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        List<ComboItem> outputItemList = GaiFieldTypeInitUtils.createVarTypeComboItem(VarFieldType.COMMON_VAR_FIELD_TYPE);
        ComboEdit outputEdit = (ComboEdit) this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(outputItemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The must-input column and the output source column are hidden on both grids, and the
        // full-screen control is shown.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_FULL_SCREEN});
        // Runs after the base binding and sets the editor text again, so cached node text replaces
        // the code that loadMessage loaded.
        initCodeEdit();
    }

    /**
     * Picks the editor text: if the designer holds NodeConfigData for this node, that cached text
     * wins, otherwise the code stored on the flow's CodeAction is used; both go through
     * assemblyCodeText.
     */
    private void initCodeEdit() {
        Flow flow = this.getFlow();
        // The "nodeId" custom parameter is unboxed to int, so it must be present on the show
        // parameter.
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam("nodeId");
        CodeAction codeAction = (CodeAction) flow.findActionById(nodeId);
        NodeConfigData nodeConfigData = (NodeConfigData) this.getNodePropertyDesigner().getNodeDataManager().get(this.getNodeId());

        CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
        if (nodeConfigData == null) {
            codeEdit.setText(assemblyCodeText(codeAction.getCode()));
        } else {
            codeEdit.setText(assemblyCodeText(nodeConfigData.getData()));
        }
    }

    /**
     * Null or empty code becomes a template of two comment lines and a sample return, joined by
     * "\n"; any other code is only trimmed, e.g. "  return 1; \n" becomes "return 1;".
     */
    private static String assemblyCodeText(String code) {
        return StringUtils.isEmpty(code) ?
                ResManager.loadKDString("//通过$input.输入变量名/$input['输入变量名']/{{输入变量名}}格式引用输入参数，如:$input.param/$input['param']/{{param}}",
                        "GaiProcessCodeSetPlugin_3", "ai-gai-plugin", new Object[0]) + "\n" +
                        ResManager.loadKDString("//通过return语法返回字符串或JSONObject，如:return \"Hello World\" 或 return {\"output\":\"Hello World\"}",
                        "GaiProcessCodeSetPlugin_4", "ai-gai-plugin", new Object[0]) + "\n" +
                        ResManager.loadKDString("return \"Hello World\";",
                        "GaiProcessCodeSetPlugin_5", "ai-gai-plugin", new Object[0])
                : StringUtils.stripToEmpty(code);
    }

    /**
     * 自定义按钮的事件监听
     */

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Help button: see HELP_DOC_CLICK_COUNT for why only every second click opens the view.
        if (StringUtils.equals(operateKey, KEY_HELPER_DOC)) {
            String countStr = (String) getPageCache().get(HELP_DOC_CLICK_COUNT);
            if (StringUtils.isNotEmpty(countStr)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(KEY_ISC_ONLINE_HELPER_VIEW);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
                getPageCache().remove(HELP_DOC_CLICK_COUNT);
            } else {
                getPageCache().put(HELP_DOC_CLICK_COUNT, "1");
            }
        } else if (StringUtils.equals(operateKey, KEY_TEST_CODE)) {
            // Test run: the current editor text, which may not be saved yet, is compiled and
            // evaluated with the grid's test values.
            CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
            String code = codeEdit.getText();
            //替换code中的变量
            Map<String, Object> $input = new HashMap<>();
            DynamicObjectCollection inputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            if (inputDoc != null) {
                // Each input row's name and value go into the $input map and are also substituted
                // into the code text by FlowUtils.fillCode; if two rows share a name, the later
                // row's value wins in the map.
                for (DynamicObject row : inputDoc) {
                    String name = row.getString(KEY_INPUT_NAME);
                    String value = row.getString(KEY_INPUT_VALUE);
                    $input.put(name, value);
                    code = FlowUtils.fillCode(code, name, value);
                }
            }
            // The engine's shared script context is copied first, so the "$input" entry for this
            // run replaces any "$input" it may contain.
            Map<String, Object> scriptCtx = new HashMap<>(10);
            scriptCtx.putAll(Constant.ENGINE.scriptCtx);
            scriptCtx.put("$input", $input);

            Script script = null;
            Object result;
            // Compile and evaluation are caught separately: a compile error shows its own
            // localized message, while an evaluation error is shown as formatted by
            // Util.formatException; both stop the test.
            try {
                script = GaiScript.compile(code, scriptCtx);
            } catch (Exception e) {
                log.error("代码编译错误:{}" + e.getMessage(), e);
                String message = ResManager.loadKDString("代码编译错误:%s",
                        "GaiProcessCodeSetPlugin_0", "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(String.format(message, e.getMessage()));
                return;
            }
            try {
                result = script.eval(scriptCtx);
                log.info("code eval result: {}", result);
            } catch (Exception e) {
                String msg = Util.formatException(e);
                log.error("代码执行异常:{}" + msg, e);
                getView().showErrorNotification(msg);
                return;
            }
            // The evaluated object becomes text through StrUtils.getEvalResult before it is shown
            // or parsed.
            String resultStr = StrUtils.getEvalResult(result);
            if ((Boolean) getModel().getValue(KEY_ENABLE_PARSE_JSON)) {
                // An empty result cannot be parsed, so the same "not a valid JSONObject" error as
                // a parse failure is shown.
                if (StringUtils.isEmpty(resultStr)) {
                    String message = ResManager.loadKDString("代码执行结果：%s。不能解析为有效JSONObject。",
                            "GaiProcessCodeSetPlugin_1", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(String.format(message, resultStr));
                    return;
                }
                JSONObject resultJo;
                try {
                    // Text that is not a JSON object fails here and produces the same message as
                    // an empty result.
                    resultJo = JSONObject.parseObject(resultStr);
                } catch (Exception e) {
                    log.error("执行结果转JSON异常:{}" + e.getMessage(), e);
                    String message = ResManager.loadKDString("代码执行结果：%s。不能解析为有效JSONObject。",
                            "GaiProcessCodeSetPlugin_1", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(String.format(message, resultStr));
                    return;
                }
                DynamicObjectCollection outputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
                if (null != outputDoc && !outputDoc.isEmpty()) {
                    int index = 0;
                    // Output rows are matched to JSON members by name and written by row position,
                    // e.g. rows "a","b" get resultJo.get("a") at index 0 and resultJo.get("b") at
                    // index 1; a name missing from the JSON passes null to getEvalResult.
                    for (DynamicObject row : outputDoc) {
                        String name = row.getString(KEY_OUTPUT_NAME);
                        getModel().setValue(KEY_OUTPUT_VALUE, StrUtils.getEvalResult(resultJo.get(name)), index++);
                    }
                }
            } else {
                // With parsing off, the whole result goes into row 0, the single fixed "output"
                // row that initOutputEnttry creates.
                getModel().setValue(KEY_OUTPUT_VALUE, resultStr, 0);
            }
        }
    }


    /**
     * Loads the CodeAction of the node in the "nodeId" parameter; if the flow has no action with
     * that id, the form keeps its default data.
     */
    @Override
    public void initData() {
        Flow flow = this.getFlow();
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam("nodeId");
        CodeAction codeAction = (CodeAction) flow.findActionById(nodeId);
        if (codeAction != null) {
            this.loadMessage(codeAction);
            //设置输入参数下拉列表
            this.loadRefrenceParams(codeAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
            this.getView().updateView();
        }
    }

    /**
     * Rebuilds both grids from the action; each grid is cleared first, so loading again does not
     * add duplicate rows.
     */
    private void loadMessage(CodeAction codeAction) {
        CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
        codeEdit.setText(assemblyCodeText(codeAction.getCode()));
        getModel().setValue(KEY_ENABLE_PARSE_JSON, codeAction.isEnableParseJson());
        List<Var> varList = codeAction.getVarList();
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
        getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        inputDoc.clear();
        if (varList != null && !varList.isEmpty()) {
            for (Var var : varList) {
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_INPUT_NAME, var.getName());
                row.set(KEY_INPUT_TYPE, var.getType());
                row.set(KEY_INPUT_DESC, var.getDesc());
                row.set(KEY_INPUT_VALUE, var.getValue());
                inputDoc.add(row);
                // The input grid is refreshed after each added row.
                getView().updateView(KEY_ENTRYENTITY_INPUT);
            }
        }

        List<Var> outputVars = codeAction.getOutputVarList();
        EntryType outputEntryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
        getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        outputDoc.clear();
        // Stored output variables are restored only when JSON parsing is on; otherwise, or when
        // there are none, the grid gets the single default "output" row.
        if (outputVars != null && !outputVars.isEmpty() && codeAction.isEnableParseJson()) {
            for (Var var : outputVars) {
                DynamicObject row = new DynamicObject(outputEntryType);
                row.set(KEY_OUTPUT_NAME, var.getName());
                row.set(KEY_OUTPUT_TYPE, var.getType());
                row.set(KEY_OUTPUT_DESC, var.getDesc());
                outputDoc.add(row);
                getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }
        } else {
            initOutputEnttry(outputDoc);
        }
    }

    /**
     * Adds the default string "output" row and locks it: the name, type and description of row 0
     * and the add and delete buttons are disabled. The caller must clear the grid first, or the
     * default row is appended after existing rows.
     */
    private void initOutputEnttry(DynamicObjectCollection outputDoc) {
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
        DynamicObject row = new DynamicObject(entryType);
        row.set(KEY_OUTPUT_NAME, "output");
        row.set(KEY_OUTPUT_TYPE, VarFieldType.STRING.getType());
        row.set(KEY_OUTPUT_DESC, ResManager.loadKDString("代码输出结果",
                "GaiProcessCodeSetPlugin_0", "ai-gai-plugin", new Object[0]));
        outputDoc.add(row);
        getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        getView().setEnable(Boolean.FALSE, 0, new String[]{KEY_OUTPUT_NAME, KEY_OUTPUT_TYPE, KEY_OUTPUT_DESC});
        getView().setEnable(Boolean.FALSE, new String[]{KEY_OUTPUT_NEW_ENTRY, KERY_OUTPUT_DELETE_ENTRY});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    /**
     * Only the first entry of the change set is read, so the checks below assume a single-cell
     * change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        // Names in both grids are validated by validateNodeVarName against their own grid.
        if (propertyName.equals(KEY_INPUT_NAME)) {
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        } else if (propertyName.equals(KEY_OUTPUT_NAME)) {
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        } else if (propertyName.equals(KEY_ENABLE_PARSE_JSON)) {
            //输出结果定义
            boolean enableParseJson = (boolean) data.getNewValue();
            getView().setEnable(enableParseJson, 0, new String[]{KEY_OUTPUT_NAME, KEY_OUTPUT_TYPE, KEY_OUTPUT_DESC});
            if (enableParseJson) {
                getView().setEnable(Boolean.TRUE, new String[]{KEY_OUTPUT_NEW_ENTRY, KERY_OUTPUT_DELETE_ENTRY});
            } else {
                DynamicObjectCollection outputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
                outputDoc.clear();
                initOutputEnttry(outputDoc);
            }
        }
    }


    /**
     * Returns the first problem as a localized message with a 1-based row number, or "" when all
     * rows pass. Input rows need a name and a source, and output rows need a name; e.g. a blank
     * source on the second input row returns the message for row 2.
     */
    private String check() {
        //检查input 非空
        DynamicObjectCollection shows = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (shows != null) {
            int i = 1;
            for (DynamicObject show : shows) {
                String sourceParam = show.getString(KEY_INPUT_SOURCEPARAM);
                String name = show.getString(KEY_INPUT_NAME);
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                            "GaiProcessAskUserSetPlugin_3", "ai-gai-plugin", new Object[0]), i);
                }
                if (StringUtils.isBlank(sourceParam)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                            "GaiProcessMessageSetPlugin_2", "ai-gai-plugin", new Object[0]), i);
                }
                i++;
            }
        }

        DynamicObjectCollection outputs = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if (outputs != null) {
            int i = 1;
            for (DynamicObject output : outputs) {
                String name = output.getString(KEY_OUTPUT_NAME);
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数名”",
                            "GaiProcessAskUserSetPlugin_3", "ai-gai-plugin", new Object[0]), i);
                }
                i++;
            }
        }
        return "";
    }


    /**
     * The status starts as PASS and changes to ERROR with check's message if check finds a
     * problem.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        //校验通过
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        CodeAction codeAction = (CodeAction) getFlow().findActionById(nodeId);
        CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
        // Any difference between the editor and the stored code marks the model changed; when the
        // stored code is null, the editor holds the template text, so the node is always flagged.
        if (!codeEdit.getText().equals(codeAction.getCode())) {
            getModel().setDataChanged(true);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        this.clickCode(flow, this.getNodeId());
    }


    /**
     * Copies the editor text, the parse flag, the input variables with their source mappings, and
     * the output variables into the node's CodeAction.
     */
    private void clickCode(Flow flow, int nodeId) {
        CodeAction codeAction = (CodeAction) flow.findActionById(nodeId);
        CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
        codeAction.setCode(codeEdit.getText());
        codeAction.setEnableParseJson((Boolean) getModel().getValue(KEY_ENABLE_PARSE_JSON));
        DynamicObjectCollection inputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (inputDoc != null) {
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : inputDoc) {
                String name = row.getString(KEY_INPUT_NAME);
                String type = row.getString(KEY_INPUT_TYPE);
                String desc = row.getString(KEY_INPUT_DESC);
                String value = row.getString(KEY_INPUT_VALUE);

                // Every input variable is saved with the must-input flag false, along with its
                // test value.
                Var var = new Var(name, type, desc, false, value);
                varList.add(var);

                VarMapper varM = new VarMapper();
                String sourceParam = row.getString(KEY_INPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    // A source has the form "<nodeId>#<varName>", e.g. "12#answer" maps this input
                    // to variable "answer" of node 12; a non-numeric first part throws
                    // NumberFormatException, and a source without '#' fails on arr[1].
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            codeAction.setVarList(varList);
        }
        // The mapping list is always replaced; rows without a source add no mapping, so it can be
        // empty.
        codeAction.setInParamMap(varMapper);

        List<Var> outputVars = null;
        getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        // An empty output grid leaves outputVars null, and null is what gets stored on the action.
        if (outputDoc != null && outputDoc.size() > 0) {
            outputVars = new ArrayList<>();
            for (DynamicObject row : outputDoc) {
                String name = row.getString(KEY_OUTPUT_NAME);
                String type = row.getString(KEY_OUTPUT_TYPE);
                String desc = row.getString(KEY_OUTPUT_DESC);
                Var var = new Var(name, type, desc);
                outputVars.add(var);
            }
        }
        codeAction.setOutputVarList(outputVars);
    }

    @Override
    public void cacheData(NodeConfigData nodeData) {
        CodeEdit codeEdit = getControl(KEY_CODEEDIT_AP);
        nodeData.setData(codeEdit.getText());
    }

}
