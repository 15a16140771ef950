/*
 * Backs the configuration form of an LLM node in a flow, moving settings between the node's
 * LLMAction and the form model. The integer in currenttemplate picks one of two modes. The
 * custom-prompt mode links a prompt record, a user-input source and an optional dynamic
 * repository. The other mode edits a language model and system and user prompt text, which can be
 * filled from a prompt template chosen in a modal list. initData copies the action into the model,
 * afterBindData arranges visibility and enablement for the mode, and saveDataToFlow writes the
 * model back through clickGPTPrompt; check validates the active mode's fields before the base
 * checks run.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 大模型节点配置插件
 */
public class LLMFlowConfigPlugin extends AbstractFlowConfigPlugin<LLMAction> {

    /**
     * Reference field holding the linked prompt record in custom-prompt mode; changing it rebuilds
     * both parameter tables through propertyChanged, and the record's var_configs and
     * out_var_configs entries supply the rows.
     */
    private final static String KEY_PROMPTINFO = "promptinfo";
    /**
     * Combo naming the node parameter that feeds the user input; buildMapperDef splits its value
     * at "#" into a node id and a parameter name.
     */
    private final static String KEY_USERINPUT_PARAM = "userinput";
    /**
     * Combo limited in setComboItem to string parameters of CusOption and PresetOption nodes; it
     * is saved as the repoMapper reference.
     */
    private final static String KEY_DY_REPO = "dyrepo";
    private final static String KEY_SHOWMESSAGE = "showmessage";
    private final static String KEY_MERGE_SHOW = "merge_show";
    /**
     * Holds a PromptTemplateType code: CUSTOM_PROMPT selects the custom-prompt mode and any other
     * code the template mode, as read by changeView, check, clickGPTPrompt and
     * getNeedLockColumnMap.
     */
    private final static String KEY_CUR_TEMPLATE = "currenttemplate";
    private static final String TOOLBAR_PROMPT_CHOOSE = "toolbar_promptchoose";
    private final static String BARKEY_USE_TEMPLATE = "usetemplate";
    private final static String BARKEY_CHANGE_TEMPLATE = "changetemplate";
    private final static String BARKEY_USE_CUSTOMPROMPT = "usecustomprompt";
    private final static String KEY_LLM = "combofield_llm";
    private final static String KEY_USER_PROMPT = "user_prompt";
    private final static String KEY_USER_PROMPT_TAG = "user_prompt_tag";
    private final static String KEY_SYS_PROMPT = "sys_prompt";
    private final static String KEY_SYS_PROMPT_TAG = "sys_prompt_tag";
    private final static String KEY_ENTRYENTITY_VARCONFIG = "var_configs";
    private final static String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";
    /**
     * Action id given to the CloseCallBack in showPromptTemplateForm, so closedCallBack can tell
     * the template list's return apart from other closed forms.
     */
    private final static String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";
    private final static String SEPERATOR = "#";

    @Override
    public void registerListener(EventObject e) {
        // The toolbar needs its own item click listener so its buttons reach beforeItemClick and
        // itemClick; the three button keys are also registered as click targets.
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl(TOOLBAR_PROMPT_CHOOSE);
        toolbar.addItemClickListener(this);
        this.addClickListeners(BARKEY_USE_TEMPLATE);
        this.addClickListeners(BARKEY_CHANGE_TEMPLATE);
        this.addClickListeners(BARKEY_USE_CUSTOMPROMPT);
    }


    @Override
    protected void setComboItem() {
        super.setComboItem();
        // 设置用户输入下拉列表
        RefrenceDataConfig config = this.getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // The config comes from the overridden getReferenceDataConfig, so the user-input list also
        // offers the user input and chat history entries.
        List<ComboItem> userParamItems = this.getComboItem(config);
        ComboEdit userInputEdit = this.getControl(KEY_USERINPUT_PARAM);
        userInputEdit.setComboItems(userParamItems);
        // 设置动态仓库下拉列表
        List<ProcessNodeType> onlyNodeTypeList = new ArrayList<>(2);
        onlyNodeTypeList.add(ProcessNodeType.CusOption);
        onlyNodeTypeList.add(ProcessNodeType.PresetOption);
        List<String> onlyParamTypeList = new ArrayList<>(1);
        onlyParamTypeList.add(ParamType.STRING.getDesc());
        // The same config object is narrowed only after the user-input list is built, so these
        // limits apply to the repository list alone: no user input or chat history, only CusOption
        // and PresetOption nodes, and only string parameters.
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        config.setOnlyNodeTypeList(onlyNodeTypeList);
        config.setOnlyParamTypeList(onlyParamTypeList);
        List<ComboItem> retrievalParamItems = this.getComboItem(config);
        ComboEdit dyRepo = this.getControl(KEY_DY_REPO);
        dyRepo.setComboItems(retrievalParamItems);
        //设置自定义大模型的下拉框
        String id = String.valueOf(this.getFlow().getId());
        // LLM choices are built for the PROCESS task type and scoped by the flow id.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        ComboEdit llmComboEdit = this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
    }


    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // 大模型节点输入参数的数据类型只允许选string
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return GaiFieldTypeInitUtils.createParamTypeComboItem(new ParamType[]{ParamType.STRING});
        }
        return super.getParamTypeComboItem(entryEntityKey);
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
        // 支持用户输入和聊天记录引用
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            referenceDataConfig.setAddUserInput(true);
            referenceDataConfig.setAddUserChatHistory(true);
        }
        return referenceDataConfig;
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = this.getFlow();
        LLMAction llmAction = this.getAction(flow);

        // 设置聊天相关数据
        long promptId = llmAction.getLlmPromptId();
        // Both reference mappings live in DEFAULT_GROUP under the names that clickGPTPrompt
        // writes, userInputMapper and repoMapper.
        Optional<ParamDefinition> dyRepoParamDefOpt = llmAction.getParamByName("DEFAULT_GROUP", "repoMapper");
        ParamDefinition dyRepoParamDef = dyRepoParamDefOpt.orElse(null);
        Optional<ParamDefinition> userInputParamDefOpt = llmAction.getParamByName("DEFAULT_GROUP", "userInputMapper");
        ParamDefinition userInputParamDef = userInputParamDefOpt.orElse(null);

        // A userInputMapper without a reference path leaves the field untouched, while a missing
        // mapper falls back to the start node's system.user_input parameter.
        if (userInputParamDef != null) {
            NodeParamPath userInputPath = userInputParamDef.getReferencePath();
            if (userInputPath != null) {
                String userInputVal = RefrenceParam.getParamValue(userInputPath.getNodeId(), userInputPath.getOutputParamName());
                this.getModel().setValue(KEY_USERINPUT_PARAM, userInputVal);
            }
        } else {
            // 没有任何引用信息时，默认设置用户输入
            this.getModel().setValue(KEY_USERINPUT_PARAM, RefrenceParam.getParamValue(flow.getStart().getId(), "system.user_input"));
        }
        // A missing repoMapper clears the field; check does not require a repository source.
        if (dyRepoParamDef != null) {
            NodeParamPath dyRepoPath = dyRepoParamDef.getReferencePath();
            if (dyRepoPath != null) {
                String userInputVal = RefrenceParam.getParamValue(dyRepoPath.getNodeId(), dyRepoPath.getOutputParamName());
                this.getModel().setValue(KEY_DY_REPO, userInputVal);
            }
        } else {
            this.getModel().setValue(KEY_DY_REPO, null);
        }

        // A prompt id of 0 means no prompt is linked, so the field stays empty. Loading it is no
        // choice of a prompt: the rows just loaded stay, with their sources.
        if (promptId != 0) {
            this.getModel().beginInit();
            this.getModel().setValue(KEY_PROMPTINFO, promptId);
            this.getModel().endInit();
        }
        boolean isStream = llmAction.isStream();
        boolean merge = llmAction.isMergeLastMessageCard();
        this.getModel().setValue(KEY_SHOWMESSAGE, isStream);
        this.getModel().setValue(KEY_MERGE_SHOW, merge);

        // The stored prompt type decides the mode that afterBindData later reads back from this
        // field.
        int promptType = llmAction.getPromptType();
        this.getModel().setValue(KEY_CUR_TEMPLATE, promptType);


        // An empty model name is not written, so the field keeps its default value.
        String llm = llmAction.getLlm();
        if (StringUtils.isNotEmpty(llm)) {
            this.getModel().setValue(KEY_LLM, llmAction.getLlm());
        }
        // Prompt text goes to each large-text control's tag field rather than to the control key;
        // savePromptContent reads the same tag fields back.
        PromptTemplateContent promptTemplateContent = llmAction.getPromptTemplateContent();
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        this.getModel().setValue(userTagFieldKey, promptTemplateContent.getUserPrompt());
        this.getModel().setValue(sysTagFieldKey, promptTemplateContent.getSysPrompt());
        this.getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Flow flow = this.getFlow();
        Node node = this.getAction(flow);
        int blockNodeId = node.getBlockNodeId();
        // A block node id of -1 means the node sits in no block; inside a ParallelAction the
        // streaming message flag is forced off and hidden.
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {
                this.getModel().setValue(KEY_SHOWMESSAGE, false);
                this.getView().setVisible(Boolean.FALSE, KEY_SHOWMESSAGE);
                // Forcing the value would otherwise mark the form as changed on open; clearing the
                // flag and updating the cache keep opening the form from counting as an edit.
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }
        // Any code other than CUSTOM_PROMPT shows the template-mode controls; see changeView.
        int promptType = (int) this.getModel().getValue(KEY_CUR_TEMPLATE);
        this.changeView(promptType != PromptTemplateType.CUSTOM_PROMPT.getCode());
        // ispreset is read from the enclosing process view; a preset flow keeps only the model and
        // repository fields editable and locks the prompt fields, the mode buttons and the
        // user-input source.
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            this.getView().setEnable(Boolean.TRUE, KEY_LLM,KEY_DY_REPO);
            this.getView().setEnable(Boolean.FALSE, KEY_PROMPTINFO, "flexpanelap3", KEY_USERINPUT_PARAM, BARKEY_USE_TEMPLATE, BARKEY_CHANGE_TEMPLATE, BARKEY_USE_CUSTOMPROMPT, KEY_USER_PROMPT, KEY_SYS_PROMPT);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only a change of the linked prompt record rebuilds the input and output rows from that
        // record.
        if (KEY_PROMPTINFO.equals(propertyName)) {
            this.fillInputAndOutput();
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        // The base class saves first; clickGPTPrompt then writes this node's prompt settings into
        // the action found by its node id.
        this.clickGPTPrompt(flow, this.getNodeId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Null return data skips the copy but still refreshes the view, while an empty selection
        // returns without refreshing.
        if (StringUtils.equals(actionId, SELECT_TEMPLATE_CALLBACK_ACTION_ID)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows.isEmpty()) {
                    return;
                }
                // 切换为提示词模板
                this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                // Only the first selected key is loaded, which matches the single-select list that
                // showPromptTemplateForm opens.
                Object[] selectPkArr = selectedRows.getPrimaryKeyValues();
                DynamicObject promptTemplateDo = BusinessDataServiceHelper.loadSingle(selectPkArr[0], GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
                // 设置语言模型
                String llm = promptTemplateDo.getString("language_model");
                this.getModel().setValue(KEY_LLM, llm);
                String prompt = promptTemplateDo.getString("prompt");
                String promptTag = promptTemplateDo.getString("prompt_tag");
                // The template supplies one prompt, which becomes the system prompt; the user
                // prompt and its tag are cleared.
                this.getModel().setValue(KEY_USER_PROMPT, null);
                this.getModel().setValue(KEY_USER_PROMPT_TAG, null);
                this.getModel().setValue(KEY_SYS_PROMPT, prompt);
                this.getModel().setValue(KEY_SYS_PROMPT_TAG, promptTag);
                // 设置预置提示词模板的输入参数
                DynamicObjectCollection inputVarDoColl = promptTemplateDo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
                String inputEntryKey = PARAM_TREE_INPUT_CONFIG.getEntryEntityKey();
                // Existing input rows are always deleted, so a template with no var_configs leaves
                // the input table empty.
                this.getModel().deleteEntryData(inputEntryKey);
                if (inputVarDoColl != null && !inputVarDoColl.isEmpty()) {
                    // Rows are created in one batch and then filled by position, so rowIndex
                    // follows the iteration order of the template's collection.
                    this.getModel().batchCreateNewEntryRow(inputEntryKey, inputVarDoColl.size());
                    int rowIndex = 0;
                    for (DynamicObject varDO : inputVarDoColl) {
                        String varName = varDO.getString("var");
                        String varDesc = varDO.getString("var_name");
                        String varType = varDO.getString("var_type"); // 输入参数只允许string 类型，此处不做校验
                        this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), varName, rowIndex);
                        this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(), varDesc, rowIndex);
                        this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), varType, rowIndex);
                        rowIndex += 1;
                    }
                }
                // 设置预置提示词模板的输出参数
                DynamicObjectCollection outputVarDoColl = promptTemplateDo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
                String outputEntryKey = PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey();
                // Output rows are replaced in the same way from out_var, out_var_name and
                // out_var_type, and are left empty when the template has none.
                this.getModel().deleteEntryData(outputEntryKey);
                if (outputVarDoColl != null && !outputVarDoColl.isEmpty()) {
                    this.getModel().batchCreateNewEntryRow(outputEntryKey, outputVarDoColl.size());
                    int rowIndex = 0;
                    for (DynamicObject varDO : outputVarDoColl) {
                        String varName = varDO.getString("out_var");
                        String varDesc = varDO.getString("out_var_name");
                        String varType = varDO.getString("out_var_type");
                        this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), varName, rowIndex);
                        this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getDescKey(), varDesc, rowIndex);
                        this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), varType, rowIndex);
                        rowIndex += 1;
                    }
                }
            }
            this.getView().updateView();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Switching to a custom prompt first asks for confirmation, because fillInputAndOutput
        // will clear the parameter rows; the switch itself runs in confirmCallBack, which gets the
        // item key as its callback id.
        if (StringUtils.equals(itemKey, BARKEY_USE_CUSTOMPROMPT)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(itemKey, this);
            String confirmTip = ResManager.loadKDString("切换后，部分数据会被清空", "GaiProcessPromptSetPlugin_3", "ai-gai-plugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The template buttons open the list without confirmation; the switch to TEMPLATE_PROMPT
        // happens in closedCallBack once a row comes back.
        if (BARKEY_CHANGE_TEMPLATE.equals(itemKey) || BARKEY_USE_TEMPLATE.equals(itemKey)) {
            this.showPromptTemplateForm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer acts, and the callback id is the toolbar item key that asked.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case BARKEY_USE_CUSTOMPROMPT:
                    // fillInputAndOutput rebuilds the rows from the currently linked prompt
                    // record, or leaves both tables empty when none is linked.
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.CUSTOM_PROMPT.getCode());
                    this.fillInputAndOutput();
                    this.getView().updateView();
                    break;

                case BARKEY_USE_TEMPLATE:
                case BARKEY_CHANGE_TEMPLATE:
                    // These ids set template mode before the list opens, unlike itemClick, which
                    // sets it only after a selection.
                    this.getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                    this.showPromptTemplateForm();
                    break;

                default:
                    // nothing to do
                    break;
            }
        }
    }

    @Override
    protected Optional<String> check() {

        // The first failing check returns its message, and the base checks run only when the mode
        // fields pass: custom mode needs a prompt record and a user-input source, and the other
        // mode needs a language model.
        int promptType = (int) this.getModel().getValue(KEY_CUR_TEMPLATE);
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            if (this.getModel().getValue(KEY_PROMPTINFO) == null) {
                return Optional.of(ResManager.loadKDString("提示词不能为空。", "GaiProcessPromptSetPlugin_0", "ai-gai-plugin"));
            }

            if (this.getModel().getValue(KEY_USERINPUT_PARAM) == null) {
                return Optional.of(ResManager.loadKDString("用户输入来源不能为空。", "GaiProcessPromptSetPlugin_1", "ai-gai-plugin"));
            }
        } else {
            String llm = (String) this.getModel().getValue(KEY_LLM);
            if (StringUtils.isEmpty(llm)) {
                return Optional.of(ResManager.loadKDString("语言模型不能为空。", "GaiProcessPromptSetPlugin_2", "ai-gai-plugin"));
            }
        }

        return super.check();
    }

    /**
     * 获取提示词模板列表
     */
    public void showPromptTemplateForm() {
        // Opens the prompt template list as a modal single-select lookup, filtered through the
        // enable custom parameter and sized 1080 by 700; its close callback lands in
        // closedCallBack.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
        lsp.setFormId("bos_templatetreelistf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        lsp.setShowTitle(false);
        lsp.setMultiSelect(false);
        lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());

        lsp.setLookUp(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1080");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_TEMPLATE_CALLBACK_ACTION_ID);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Columns locked per entry table: in custom mode input rows lock name and type, since both
        // come from the prompt record; in the other mode only the type is locked, so input names
        // stay editable; output rows lock name and type in both modes.
        Map<String, List<String>> map = new HashMap<>(2);
        Object curTemplate = this.getModel().getValue("currenttemplate");
        if (PromptTemplateType.CUSTOM_PROMPT.getCode().equals(curTemplate)) {
            map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        } else {
            map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Collections.singletonList(PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        }

        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    /**
     * 切换界面布局
     */
    private void changeView(boolean isUseTemplate) {
        // Template mode (true) shows the model, the prompt text, the parameter toolbars and the
        // switch-to-custom and change-template buttons; custom mode (false) shows the prompt
        // record, the user-input and repository fields and the use-template button.
        getView().setVisible(isUseTemplate, BARKEY_USE_CUSTOMPROMPT);
        getView().setVisible(isUseTemplate, BARKEY_CHANGE_TEMPLATE);
        getView().setVisible(!isUseTemplate, BARKEY_USE_TEMPLATE);
        getView().setVisible(isUseTemplate, "toolbar_input");
        getView().setVisible(isUseTemplate, "toolbar_output");
        getView().setVisible(isUseTemplate, KEY_LLM);
        getView().setVisible(isUseTemplate, KEY_USER_PROMPT);
        getView().setVisible(isUseTemplate, KEY_SYS_PROMPT);
        getView().setVisible(!isUseTemplate, KEY_USERINPUT_PARAM);
        getView().setVisible(!isUseTemplate, KEY_DY_REPO);
        getView().setVisible(!isUseTemplate, KEY_PROMPTINFO);

    }

    /**
     * 保存到配置到节点中
     */
    private void clickGPTPrompt(Flow flow, int nodeId) {
        // The action is looked up in the flow passed to saveDataToFlow, so the values land in that
        // flow.
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);

        int promptType = (int) this.getModel().getValue(KEY_CUR_TEMPLATE);
        llmAction.setPromptType(promptType);
        // Each mode writes only its own fields: the prompt id and mappers are not written in
        // template mode, and the model and prompt text are not written in custom mode.
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
            // With no prompt record selected, the stored prompt id is left unchanged.
            if (serviceInfo != null) {
                llmAction.setLlmPromptId(serviceInfo.getLong("id"));
            }
            String userInputParam = (String) this.getModel().getValue(KEY_USERINPUT_PARAM);
            // A blank source yields no mapper and adds no parameter; otherwise the reference is
            // added to DEFAULT_GROUP under the name initData looks up.
            this.buildMapperDef(userInputParam, "userInputMapper").ifPresent(paramDefinition -> llmAction.addParam("DEFAULT_GROUP", paramDefinition));
            String dyRepo = (String) this.getModel().getValue(KEY_DY_REPO);
            this.buildMapperDef(dyRepo, "repoMapper").ifPresent(paramDefinition -> llmAction.addParam("DEFAULT_GROUP", paramDefinition));
        } else {
            Object LLMObject = this.getModel().getValue(KEY_LLM);
            if (LLMObject != null) {
                String llm = (String) LLMObject;
                llmAction.setLlm(llm);
            }
            this.savePromptContent(llmAction);
        }
        // The streaming and merge flags are saved in both modes; inside a ParallelAction,
        // afterBindData has already forced the streaming flag off.
        boolean showMessage = (boolean) this.getModel().getValue(KEY_SHOWMESSAGE);
        llmAction.setStream(showMessage);
        boolean mergeShow = (boolean) this.getModel().getValue(KEY_MERGE_SHOW);
        llmAction.setMergeLastMessageCard(mergeShow);
    }


    /**
     * 保存用户提示词和系统提示词
     */
    private void savePromptContent(LLMAction llmAction) {
        // A new PromptTemplateContent replaces the action's previous one, built from the values
        // held in each control's tag field.
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        String userPrompt = (String) this.getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) this.getModel().getValue(sysTagFieldKey);
        PromptTemplateContent promptTemplateContent = new PromptTemplateContent();
        promptTemplateContent.setUserPrompt(userPrompt);
        promptTemplateContent.setSysPrompt(sysPrompt);
        llmAction.setPromptTemplateContent(promptTemplateContent);
    }


    /**
     * 填充提示词模版的输入和输出参数
     */
    private void fillInputAndOutput() {
        // 清空输入参数和输出参数
        this.getModel().deleteEntryData(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // Both tables are cleared first, so with no linked prompt record the node ends up with no
        // input or output rows.
        this.getModel().deleteEntryData(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
        if (serviceInfo != null) {
            Flow flow = this.getFlow();
            // Input rows come from the record's var_configs, and each var becomes a private input
            // parameter.
            DynamicObjectCollection preRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
            if (preRows != null && !preRows.isEmpty()) {
                List<ParamDefinition> inputParamDefinitions = new ArrayList<>(preRows.size());
                for (int i = 0; i < preRows.size(); i++) {
                    DynamicObject row = preRows.get(i);
                    String name = row.getString("var");
                    String type = row.getString("var_type");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    // 非基础类型统一按string处理
                    if (!paramType.isBasic()) {
                        paramType = ParamType.STRING;
                    }
                    BasicParamDefinition basicParamDefinition = new BasicParamDefinition(name, paramType);
                    basicParamDefinition.setDirection(ParamDirection.INPUT);
                    basicParamDefinition.setVisibility(ParamVisibility.PRIVATE);
                    inputParamDefinitions.add(basicParamDefinition);
                    // 输入参数来源于预置提示词的，不允许修改，包括参数名称和参数类型
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PARAM_TREE_INPUT_CONFIG.getTypeKey(), PARAM_TREE_INPUT_CONFIG.getNameKey()});
                }
                // The loader fills the input table from the collected definitions against the
                // current flow.
                ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(flow, inputParamDefinitions);
            }
            // Output rows come from out_var_configs as public output parameters, with the same
            // fallback to string for non-basic types.
            DynamicObjectCollection outRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
            if (outRows != null && !outRows.isEmpty()) {
                List<ParamDefinition> outputParamDefinitions = new ArrayList<>(outRows.size());
                for (int i = 0; i < outRows.size(); i++) {
                    DynamicObject row = outRows.get(i);
                    String name = row.getString("out_var");
                    String type = row.getString("out_var_type");
                    ParamType paramType = VarParamConverter.convertStringToParamType(type);
                    // 非基础类型统一按string处理
                    if (!paramType.isBasic()) {
                        paramType = ParamType.STRING;
                    }
                    BasicParamDefinition basicParamDefinition = new BasicParamDefinition(name, paramType);
                    basicParamDefinition.setDirection(ParamDirection.OUTPUT);
                    basicParamDefinition.setVisibility(ParamVisibility.PUBLIC);
                    outputParamDefinitions.add(basicParamDefinition);
                    // 输出参数来源于预置提示词的，不允许修改，包括参数名称和参数类型
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), PARAM_TREE_OUTPUT_CONFIG.getNameKey()});
                }
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                        .loadTreeData(flow, outputParamDefinitions);
            }
        }
    }

    /**
     * 根据"节点ID#参数名"构建引用参数的映射定义
     */
    private Optional<ParamDefinition> buildMapperDef(String sourceParam, String newParamName) {
        // The source is split at "#" into a node id and a parameter name; for example,
        // "12#content" gives node 12 and parameter content. The result is a private string input
        // named newParamName that references that parameter, and a blank source yields an empty
        // Optional.
        if (StringUtils.isNotBlank(sourceParam)) {
            String[] arr = sourceParam.split(SEPERATOR);
            int selNodeId = Integer.parseInt(arr[0]);
            String param = arr[1];
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string(newParamName)
                    .reference(ParamPathBuilder.builder(String.valueOf(selNodeId), param).build())
                    .makePrivate().asInput()
                    .build();
            return Optional.of(paramDefinition);
        } else {
            return Optional.empty();
        }

    }

}
