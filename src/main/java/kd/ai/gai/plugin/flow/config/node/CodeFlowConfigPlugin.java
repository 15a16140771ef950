/*
 * Configures a code-call flow node: it loads the node's code, script language and parse-JSON flag
 * into the form and code editor, lets the user test-run the editor code against values typed into
 * the input parameter grid, and writes the editor state back into the CodeAction. initData seeds a
 * default output parameter and field values, and afterBindData then fills the editor from cached
 * node data or from the saved action code. afterDoOperation handles the help and test buttons, and
 * propertyChanged locks or unlocks the output grid and asks for confirmation before a language
 * switch replaces the code with a template. saveDataToFlow and cacheData copy the editor text out,
 * and the test run calls saveDataToFlow first so the action's language matches the form.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.KScriptUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;

/**
 * @title：代码调用节点配置界面
 */
public class CodeFlowConfigPlugin extends AbstractFlowConfigPlugin<CodeAction> {

    /**
     * Column of the input parameter grid holding a test value typed by the user; it is read only
     * by the test run.
     */
    private static final String KEY_INPUT_VALUE="input_value";

    /**
     * Column of the output parameter grid into which the test run writes its results.
     */
    private static final String KEY_OUTPUT_VALUE = "output_value";

    private static final String KEY_CODEEDIT_AP ="codeeditap";

    private static final String KEY_HELPER_DOC ="helperdoc";

    private static final String KEY_TEST_CODE="testcode";

    private static final String KEY_FULL_SCREEN ="fullscreen";

    private static final String KEY_ENABLE_PARSE_JSON="enableparsejson";

    private static final String KEY_LANGUAGE = "codelanguage";

    private static final String PLATFORM_SCRIPT = "platformscript";

    private static final String K_SCRIPT = "kscript";

    /**
     * Page cache key whose presence records that the help button has been clicked once since the
     * help page last opened.
     */
    private static final String HELP_DOC_CLICK_COUNT = "helpDocClickCount";

    private static final  String KEY_ISC_ONLINE_HELPER_VIEW = "isc_online_helper_view";

    @Override
    public void initData() {
        // When the action has no output parameters yet, a single private string parameter named
        // "output" is built and loaded into the output tree, so the output grid starts with one
        // row.
        super.initData();
        Flow flow = getFlow();
        CodeAction action = getAction(flow);
        List<ParamDefinition> outputParams = action.getParamByGroup(action.getOutputParamGroup());
        if (CollectionUtils.isEmpty(outputParams)){
            BasicParamDefinition outputParamDefinition = ParamDefinitionBuilder.string("output")
                    .asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("代码输出结果", "GaiProcessCodeSetPlugin_0", "ai-gai-plugin", new Object[0]))
                    .build();
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, Collections.singletonList(outputParamDefinition));
        }

        // The parse-JSON flag must be set before initOutputEnttry runs, because that method reads
        // it to decide whether to rebuild the output rows; a missing language falls back to the
        // platform script.
        getModel().setValue(KEY_ENABLE_PARSE_JSON, action.isEnableParseJson());
        getModel().setValue(KEY_LANGUAGE, action.getLanguage() == null ? PLATFORM_SCRIPT : action.getLanguage());
        this.initOutputEnttry(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig config = super.getReferenceDataConfig(entryEntityKey);
        // Entries of this node get user chat history added to their reference data.
        config.setAddUserChatHistory(true);
        return config;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The mandatory-input column is hidden and the full-screen button is shown.
        getView().setVisible(false, new String[]{"input_mustinput"});
        getView().setVisible(true, new String[]{KEY_FULL_SCREEN});

        // 未选择语言时默认使用平台脚本
        if(getModel().getValue(KEY_LANGUAGE) == null ){
            getModel().setValue(KEY_LANGUAGE, PLATFORM_SCRIPT);
        }
        // Runs after the language default above because initCodeEdit calls toString on the
        // language value, which would fail on null.
        initCodeEdit(getFlow());
    }

    private void initCodeEdit(Flow flow){
        // Node data cached by cacheData holds the last editor text; when present it wins over the
        // code saved on the action.
        NodeConfigData nodeConfigData = this.getNodePropertyDesigner().getNodeDataManager().get(this.getNodeId());
        CodeAction codeAction = getAction(flow);

        CodeEdit codeEdit = (CodeEdit)this.getControl(KEY_CODEEDIT_AP);
        if (null == nodeConfigData) {
            codeEdit.setText(assemblyCodeText(codeAction.getCode(), getModel().getValue(KEY_LANGUAGE).toString()));
        } else {
            codeEdit.setText(assemblyCodeText(nodeConfigData.getData(), getModel().getValue(KEY_LANGUAGE).toString()));
        }
    }

    /**
     * Returns a language-specific template for empty code under "platformscript" or "kscript",
     * each ending in a return of "Hello World"; non-empty code is stripped of surrounding
     * whitespace, e.g. "  return 1;\n" becomes "return 1;". Any other language returns an empty
     * string even when code is given.
     */
    private static String assemblyCodeText(String code, String language) {
        // 代码为空时返回对应语言的模板
        if(language.equals(PLATFORM_SCRIPT)){
            return StringUtils.isEmpty(code) ? "//通过$input.输入变量名/$input['输入变量名']/{{输入变量名}}格式引用输入参数，如:$input.param/$input['param']/{{param}}\n" +
                    "//通过return语法返回字符串或JSONObject，如:return \"Hello World\" 或 return {\"output\":\"Hello World\"}\n" +
                    "return \"Hello World\";" : StringUtils.stripToEmpty(code);
        }
        if(language.equals(K_SCRIPT)){
            return StringUtils.isEmpty(code) ? "//通过输入变量名可直接引用类型转换后的输入参数，也可通过$input.输入变量名/$input['输入变量名']/{{输入变量名}}格式引用原始输入参数，如:$input.param/$input['param']/{{param}}，通过param.get[paramName]获取属性值\n" +
                    "//通过return语法返回字符串或JSONObject，如:return \"Hello World\" 或 return {\"output\":\"Hello World\"}\n" +
                    "return \"Hello World\";" : StringUtils.stripToEmpty(code);
        }

        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 父类的通用逻辑处理
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Help opens only on every second click: the first click stores "1" in the page cache, and
        // the next click finds it, opens the help form in a new main tab and clears the key.
        if (StringUtils.equals(operateKey, KEY_HELPER_DOC)) {
            // 点击帮助文档按钮
            String countStr = this.getPageCache().get(HELP_DOC_CLICK_COUNT);
            if (StringUtils.isNotEmpty(countStr)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(KEY_ISC_ONLINE_HELPER_VIEW);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                this.getPageCache().remove(HELP_DOC_CLICK_COUNT);
            } else {
                this.getPageCache().put(HELP_DOC_CLICK_COUNT, "1");
            }
        } else if (StringUtils.equals(operateKey, KEY_TEST_CODE)) {
            // The test run uses the editor text as it stands, not the saved action code.
            CodeEdit codeEdit = (CodeEdit)this.getControl(KEY_CODEEDIT_AP);
            String code = codeEdit.getText();
            Map<String, Object> $input = new HashMap<>();
            // 组装输入参数
            DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
            if (null != inputDoc) {
                // Each input row adds its name and test value to $input and is also passed through
                // FlowUtils.fillCode with the code; a repeated name overwrites the earlier map
                // entry.
                for (DynamicObject row : inputDoc) {
                    String name = row.getString(PARAM_TREE_INPUT_CONFIG.getNameKey());
                    String value = row.getString(KEY_INPUT_VALUE);
                    $input.put(name, value);
                    code = FlowUtils.fillCode(code, name, value);
                }
            }
            // The engine's shared context is copied into a new map before $input is added, so the
            // test never puts $input into the shared map.
            Map<String, Object> scriptCtx = new HashMap<>(10);
            scriptCtx.putAll(Constant.ENGINE.scriptCtx);
            scriptCtx.put("$input", $input);
            Object result = "";

            // 重新保存最新节点参数
            Flow flow = this.getFlow();
            // Saving first copies the form's current language, flag and editor text into the
            // action, so the branch below follows the language selected now rather than the last
            // saved one.
            this.saveDataToFlow(flow);
            CodeAction action = this.getAction(flow);


            // On any failure the formatted error is shown and the method returns, leaving the
            // output grid unchanged.
            if(K_SCRIPT.equals(action.getLanguage())){
                try {
                    String script = KScriptUtils.generateScript(action, code);
                    result = KScriptUtils.execScript(script, scriptCtx);
                    log.info("code eval result: {}", result);
                } catch (Exception e) {
                    String msg = Util.formatException(e);
                    log.error("代码执行异常:{}" + msg, e);
                    this.getView().showErrorNotification(msg);
                    return;
                }
            } else {
                // 平台脚本引擎
                Script compiledScript = null;
                // Compiling and evaluating are separate steps so that compile errors get their own
                // message before any evaluation is tried.
                try {
                    compiledScript = GaiScript.compile(code, scriptCtx);
                } catch (Exception e) {
                    log.error("代码编译错误:{}" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format("代码编译错误:%s", e.getMessage()));
                    return;
                }
                try {
                    result = compiledScript.eval(scriptCtx);
                    log.info("code eval result: {}", result);
                } catch (Exception e) {
                    String msg = Util.formatException(e);
                    log.error("代码执行异常:{}" + msg, e);
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }

            // Both engines' results are turned into one string before it is shown or parsed.
            String resultStr = StrUtils.getEvalResult(result);

            if((Boolean)this.getModel().getValue(KEY_ENABLE_PARSE_JSON)) {
                JSONObject resultJo;
                // An empty result cannot be parsed, so it is reported instead of being passed to
                // the JSON parser.
                if (StringUtils.isEmpty(resultStr)) {
                    this.getView().showErrorNotification(String.format("代码执行结果：%s。不能解析为有效JSONObject。", resultStr));
                    return;
                }
                try {
                    resultJo = JSONObject.parseObject(resultStr);
                } catch (Exception e) {
                    log.error("执行结果转JSON异常:{}" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format("代码执行结果：%s。不能解析为有效JSONObject。", resultStr));
                    return;
                }

                // 确定输出变量
                DynamicObjectCollection outputDoc = this.getModel().getEntryEntity(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
                if (null == outputDoc || outputDoc.isEmpty()) {
                    return;
                }
                int index = 0;
                // Output rows are filled in grid order: row i gets the JSON value whose key equals
                // that row's name, converted by StrUtils.getEvalResult.
                for (DynamicObject row : outputDoc) {
                    String name = row.getString(PARAM_TREE_OUTPUT_CONFIG.getNameKey());
                    this.getModel().setValue(KEY_OUTPUT_VALUE, StrUtils.getEvalResult(resultJo.get(name)), index++);
                }
            } else {
                // Without JSON parsing the whole result goes into row 0, which initOutputEnttry
                // guarantees by keeping exactly one output row when parsing is off.
                this.getModel().setValue(KEY_OUTPUT_VALUE, resultStr, 0);
            }
        }
    }

    /**
     * With parsing off (a null flag counts as off), all output rows are replaced by one locked
     * string row named "output"; the add, insert and delete buttons are enabled only when parsing
     * is on.
     */
    private void initOutputEnttry(String entryKey) {
        Boolean isParseJson = (Boolean)Optional.ofNullable((Boolean)getModel().getValue(KEY_ENABLE_PARSE_JSON)).orElse(false);
        if (!isParseJson) {
            getModel().deleteEntryData(entryKey);
            int rowIndex = getModel().createNewEntryRow(entryKey);
            getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), "output", rowIndex);
            getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc(), rowIndex);
            getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getDescKey(), ResManager.loadKDString("代码输出结果", "GaiProcessCodeSetPlugin_0", "ai-gai-plugin", new Object[0]), rowIndex);
            getView().setEnable(false, rowIndex, new String[]{PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), PARAM_TREE_OUTPUT_CONFIG.getDescKey()});
        }
        getView().setEnable(isParseJson, new String[]{"output_newentry", "output_insertentry", "output_deleteentry"});
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // Output parameters of this node may only be of the string or integer type.
        if ("output".equals(entryEntityKey)){
            list.removeIf(item -> !Arrays.asList(ParamType.STRING.getDesc(), ParamType.INTEGER.getDesc()).contains(item.getValue()));
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData data = e.getChangeSet()[0];
        if (propertyName.equals(KEY_ENABLE_PARSE_JSON)){
            boolean enableParseJson = (Boolean)data.getNewValue();
            // Turning parsing on unlocks row 0 and the row buttons, and turning it off rebuilds
            // the single fixed output row.
            getView().setEnable(enableParseJson, 0, new String[]{PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), PARAM_TREE_OUTPUT_CONFIG.getDescKey()});
            if (enableParseJson){
                getView().setEnable(true, new String[]{"output_newentry", "output_insertentry", "output_deleteentry"});
            } else {
                String entryKey = PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey();
                initOutputEnttry(entryKey);
            }
        } else if(propertyName.equals((KEY_LANGUAGE))){
            // The new language is already set when the confirm appears; answering No keeps it
            // selected while the editor keeps its old code.
            String callBackId = "switchLanguage";
            ConfirmCallBackListener listener = new ConfirmCallBackListener(callBackId, this);
            getView().showConfirm(ResManager.loadKDString("切换语言", "CodeFlowConfigPlugin_0", "ai-gai-plugin", new Object[0]),
                    ResManager.loadKDString("切换语言将清除当前代码并替换为目标语言的模板", "CodeFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Wait, listener);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        try{
            String callBackId = messageBoxClosedEvent.getCallBackId();
            MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
            // Only a Yes to the language-switch confirm replaces the code; any exception here is
            // shown as a message instead of being rethrown.
            if(callBackId.equals("switchLanguage") && callBackResult.equals(MessageBoxResult.Yes)) {
                switchLanguage();
            }
        } catch (Exception ex){
            this.getView().showMessage(ex.getMessage());
        }
    }

    private void switchLanguage(){
        // load template code
        String language = getModel().getValue(KEY_LANGUAGE).toString();
        CodeEdit codeEdit =(CodeEdit)this.getControl(KEY_CODEEDIT_AP);
        // Passing empty code always yields the template for the new language, discarding the
        // current editor text.
        codeEdit.setText(assemblyCodeText("", language));
    }
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        CodeAction codeAction = getAction(flow);
        CodeEdit codeEdit = (CodeEdit)this.getControl(KEY_CODEEDIT_AP);
        // The editor text is stored as is, without the stripping applied when it was loaded.
        codeAction.setCode(codeEdit.getText());
        codeAction.setEnableParseJson((Boolean)getModel().getValue(KEY_ENABLE_PARSE_JSON));
        String language = (String)getModel().getValue(KEY_LANGUAGE);
        codeAction.setLanguage(language);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        Flow flow = getFlow();
        CodeAction codeAction = getAction(flow);
        CodeEdit codeEdit = (CodeEdit)this.getControl(KEY_CODEEDIT_AP);
        // Editor text that differs from the action's saved code marks the model as changed, so
        // unsaved editor edits count as changes during validation.
        if(!codeEdit.getText().equals(codeAction.getCode())){
            getModel().setDataChanged(true);
        }
        return super.nodeValidate(noteType, nodeId);
    }

    @Override
    public void cacheData(NodeConfigData nodeData) {
        // Only the editor text is cached; initCodeEdit reads it back when the node is shown again.
        CodeEdit codeEdit = (CodeEdit)this.getControl(KEY_CODEEDIT_AP);
        nodeData.setData(codeEdit.getText());
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Returning false here and below keeps the base class from changing parameter types after
        // a dialog closes or locking them after binding.
        return false;
    }


    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }
}
