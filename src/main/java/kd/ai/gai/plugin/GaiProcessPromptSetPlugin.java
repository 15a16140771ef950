/*
 * Drives the settings form of one LLM action node in a flow. The user either binds a stored prompt
 * record (custom mode) or builds a template-based prompt with a chosen model and its own input and
 * output variable tables. initData copies the node's LLMAction into the form, and afterBindData
 * shows the field set for the current mode. Toolbar clicks, the confirm dialog and the template
 * picker's close callback switch modes and refill the tables. saveDataToFlow writes the form back
 * into the same LLMAction, and nodeValidate checks the mode's required fields.
 */
package kd.ai.gai.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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
 * Relies on inherited helpers such as getFlow, getNodeId, getComboItem, loadRefrenceParams,
 * addClickListeners and validateNodeVarName, which are called here without being defined in this
 * class.
 */
public class GaiProcessPromptSetPlugin extends AbstractGaiProcessSetPlugin {
    private static final String KEY_PROMPTINFO = "promptinfo";
    private static final String KEY_USERINPUT_PARAM = "userinput";//选择用户输入的参数
    private static final String KEY_DY_REPO = "dyrepo";//选择动态隐形知识库uid

    private static final String KEY_SHOWMESSAGE = "showmessage";
    private static final String KEY_MERGE_SHOW = "merge_show";
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    //输入参数选择的来源字段
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    /**
     * Holds a PromptTemplateType code. Any value other than the custom-prompt code is treated as
     * template mode by afterBindData, clickGPTPrompt and check.
     */
    private static final String KEY_CUR_TEMPLATE = "currenttemplate";//当前使用的是模板|自定义的提示词
    private static final String TOOLBAR_PROMPT_CHOOSE = "toolbar_promptchoose";
    private static final String BARKEY_USE_TEMPLATE = "usetemplate";
    private static final String BARKEY_CHANGE_TEMPLATE = "changetemplate";
    private static final String BARKEY_USE_CUSTOMPROMPT = "usecustomprompt";
    private static final String TOOLBAR_INPUT = "toolbar_input";
    private static final String TOOLBAR_OUTPUT = "toolbar_output";

    //选择的大模型
    private static final String KEY_LLM = "combofield_llm";
    //用户提示词
    private static final String KEY_USER_PROMPT = "user_prompt";
    //用户提示词变量配置标签
    private static final String KEY_USER_PROMPT_TAG = "user_prompt_tag";
    //系统提示词
    private static final String KEY_SYS_PROMPT = "sys_prompt";
    //系统提示词变量配置标签
    private static final String KEY_SYS_PROMPT_TAG = "sys_prompt_tag";

    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_ENTRYENTITY_VARCONFIG = "var_configs";

    private static final String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";
    //一些常量
    private static final String SEPERATOR = "#";
    private static final String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";//选择关联提示词。

    /**
     * Item clicks on the prompt-choice toolbar reach beforeItemClick and itemClick here, and the
     * three bar keys are also registered through the inherited addClickListeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl(TOOLBAR_PROMPT_CHOOSE);
        toolbar.addItemClickListener(this);

        addClickListeners(BARKEY_USE_TEMPLATE);
        addClickListeners(BARKEY_CHANGE_TEMPLATE);
        addClickListeners(BARKEY_USE_CUSTOMPROMPT);
    }

    /**
     * Only the switch to custom prompt is intercepted here. A confirm box is shown with the item
     * key as its callback id, and the actual switch happens in confirmCallBack once the user
     * answers.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        if (StringUtils.equals(itemKey, BARKEY_USE_CUSTOMPROMPT)) {//切换为自定义提示词前先确认
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(itemKey, this);
            String confirmTip = ResManager.loadKDString("切换后，部分数据会被清空", "GaiProcessPromptSetPlugin_3", "ai-gai-plugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        }
    }


    /**
     * Choosing or changing a template opens the picker directly, without confirmation. The mode is
     * set only when closedCallBack receives a selected row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey2 = evt.getItemKey();
        if (BARKEY_CHANGE_TEMPLATE.equals(itemKey2) || BARKEY_USE_TEMPLATE.equals(itemKey2)) {
            showPromptTemplateForm();
        }
    }

    /**
     * Acts only on a Yes result; any other answer leaves the mode and the tables untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case BARKEY_USE_CUSTOMPROMPT:
                    // Switching to custom mode rebuilds both tables from the selected prompt
                    // record, which empties them when no record is selected.
                    getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.CUSTOM_PROMPT.getCode());
                    fillInputAndOutput();
                    getView().updateView();
                    break;
                case BARKEY_CHANGE_TEMPLATE:
                case BARKEY_USE_TEMPLATE:
                    // These keys set template mode before the picker opens, so the mode is already
                    // set even if the picker is closed without a selection.
                    getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                    showPromptTemplateForm();
                    break;
            }
        }
    }

    /**
     * Opens the prompt-template list as a modal, single-select lookup of 1080 by 700, passing
     * enable with EnableEnum.YES as a custom parameter. The close callback carries
     * SELECT_TEMPLATE_CALLBACK_ACTION_ID so closedCallBack can recognise the return.
     */
    public void showPromptTemplateForm() {//提示词选择界面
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
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_TEMPLATE_CALLBACK_ACTION_ID);//选择关联提示词。
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Handles the return from the template picker: it loads the chosen template and copies its
     * model, prompt text and both variable tables into the form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, SELECT_TEMPLATE_CALLBACK_ACTION_ID)) {
            Object returnData = event.getReturnData();
            // A null return still reaches the updateView call below, while an empty selection
            // returns early without refreshing the view.
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows.isEmpty()) {
                    return;
                }

                getModel().setValue(KEY_CUR_TEMPLATE, PromptTemplateType.TEMPLATE_PROMPT.getCode());
                Object[] selectPkArr = selectedRows.getPrimaryKeyValues();
                // Multi-select is off, so the first primary key is the only chosen template.
                DynamicObject promptTemplateDo = BusinessDataServiceHelper.loadSingle(selectPkArr[0], GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
                String llm = promptTemplateDo.getString("language_model");
                getModel().setValue(KEY_LLM, llm);
                String prompt = promptTemplateDo.getString("prompt");
                String promptTag = promptTemplateDo.getString("prompt_tag");
                // The template's prompt goes into the system prompt. The user prompt and its tag
                // are cleared so that no text from the earlier setting survives.
                getModel().setValue(KEY_USER_PROMPT, null);
                getModel().setValue(KEY_USER_PROMPT_TAG, null);
                getModel().setValue(KEY_SYS_PROMPT, prompt);
                getModel().setValue(KEY_SYS_PROMPT_TAG, promptTag);

                // 解析输入变量
                DynamicObjectCollection inputVarDoColl = promptTemplateDo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
                List<Var> inputVarList = Lists.newArrayList();
                if (inputVarDoColl != null && !inputVarDoColl.isEmpty()) {
                    for (DynamicObject varDO : inputVarDoColl) {
                        String varName = varDO.getString("var");
                        String varDesc = varDO.getString("var_name");
                        String varType = varDO.getString("var_type");
                        // The stored var_type string is parsed into a VarFieldType, and the type
                        // name it yields is what the input table's type column receives.
                        Var var = new Var(varName, VarFieldType.parse(varType).getType(), varDesc);
                        inputVarList.add(var);
                    }
                }
                // Replaces every input row; a template with no variables yields an empty, non-null
                // list, which empties the table.
                changeInputTable(inputVarList);

                // 解析输出变量
                DynamicObjectCollection outputVarDoColl = promptTemplateDo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
                List<Var> outputVarList = Lists.newArrayList();

                if (outputVarDoColl != null && !outputVarDoColl.isEmpty()) {
                    for (DynamicObject varDO : outputVarDoColl) {
                        String varName = varDO.getString("out_var");
                        String varDesc = varDO.getString("out_var_name");
                        String varType = varDO.getString("out_var_type");
                        Var var = new Var(varName, VarFieldType.parse(varType).getType(), varDesc);
                        outputVarList.add(var);
                    }
                }
                // Output rows are replaced in the same way, from out_var, out_var_name and
                // out_var_type.
                changeOutputTable(outputVarList);
            }
            getView().updateView();
        }
    }

    /**
     * Shows one of two field sets. True reveals the custom-prompt and change-template buttons, the
     * input and output toolbars, the model combo and both prompt editors, and hides the
     * use-template button, the user-input source, the dynamic repository source and the prompt
     * record field. False does the reverse.
     */
    private void changeView(boolean isUseTemplate) {
        this.getView().setVisible(isUseTemplate, BARKEY_USE_CUSTOMPROMPT);
        this.getView().setVisible(isUseTemplate, BARKEY_CHANGE_TEMPLATE);//true为使用模板
        this.getView().setVisible(!isUseTemplate, BARKEY_USE_TEMPLATE);
        this.getView().setVisible(isUseTemplate, TOOLBAR_INPUT);
        this.getView().setVisible(isUseTemplate, TOOLBAR_OUTPUT);
        // 选择大模型
        this.getView().setVisible(isUseTemplate, KEY_LLM);
        this.getView().setVisible(isUseTemplate, KEY_USER_PROMPT); // 展示用户提示词表格
        this.getView().setVisible(isUseTemplate, KEY_SYS_PROMPT); // 展示系统提示词表格

        this.getView().setVisible(!isUseTemplate, KEY_USERINPUT_PARAM);
        this.getView().setVisible(!isUseTemplate, KEY_DY_REPO);
        this.getView().setVisible(!isUseTemplate, KEY_PROMPTINFO);
    }

    /**
     * Fills every combo on the form. The three source-parameter combos come from the inherited
     * getComboItem, driven by one RefrenceDataConfig object that is modified between calls.
     */
    @Override
    protected void setComboItem() {
        // 选择来源参数
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setAddUserInput(true); // 联入用户输入--true
        config.setAddUserChatHistory(true); // 联入用户对话记录--true
        List<ComboItem> paramItems = getComboItem(config);

        ComboEdit sourceParam = this.getControl(KEY_INPUT_SOURCEPARAM);
        sourceParam.setComboItems(paramItems);

        //用户输入框
        config.setAddUserInput(true); //可联入用户输入--true
        config.setAddUserChatHistory(true);//可联入用户对话--true
        // The flags are set to the same values again, so this combo gets the same candidate list
        // as the input source column.
        paramItems = getComboItem(config);//可以用用户输入的数据
        ComboEdit userInputEdit = this.getControl(KEY_USERINPUT_PARAM);
        userInputEdit.setComboItems(paramItems);

        //动态隐形知识库id
        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);

        List<String> paramTypeList = new ArrayList<>(1);
        paramTypeList.add("String");
        // Because the config object is reused, both flags must be turned off here; otherwise the
        // true values set above would carry over into the repository combo.
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        // Limits the repository candidates to String parameters of CusOption and PresetOption
        // nodes.
        config.setOnlyNodeTypeList(nodeTypeList);
        config.setOnlyParamTypeList(paramTypeList);

        paramItems = getComboItem(config);
        ComboEdit dyRepo = this.getControl(KEY_DY_REPO);
        dyRepo.setComboItems(paramItems);

        // A single list backs both the input and the output type columns.
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit = this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);

        ComboEdit outputEdit = this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);

        // 设置大模型下拉字段
        String id = String.valueOf(getFlow().getId());
        // The model list depends on the process task type and on the id of this flow.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        ComboEdit llmComboEdit = this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    /**
     * Copies the stored LLMAction of the node named by the nodeId show parameter into the form.
     * The parameter must be present, because the cast to int unboxes it.
     */
    @Override
    public void initData() {
        Flow flow = getFlow();
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam("nodeId");
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);

        long promptId = llmAction.getLlmPromptId();
        //设置输入变量
        VarMapper userInputVarMap = llmAction.getUserInputMapper();//用户输入参数
        VarMapper dyRepoVarMap = llmAction.getRepoMapper();//知识库id

        // Without a stored mapper, the user-input source defaults to the variable
        // system.user_input of the flow's start node.
        if (userInputVarMap != null) {
            // RefrenceParam.getParamValue turns the stored node id and variable name back into the
            // combo value for this field.
            String uiInValue = RefrenceParam.getParamValue(userInputVarMap.getOutNodeId(), userInputVarMap.getOutVarName());
            getModel().setValue(KEY_USERINPUT_PARAM, uiInValue);
        } else {
            //默认是user_input
            getModel().setValue(KEY_USERINPUT_PARAM, RefrenceParam.getParamValue(flow.getStart().getId(), "system.user_input"));
        }

        //设置知识库
        if (dyRepoVarMap != null) {
            String uiInValue = RefrenceParam.getParamValue(dyRepoVarMap.getOutNodeId(), dyRepoVarMap.getOutVarName());
            getModel().setValue(KEY_DY_REPO, uiInValue);
        } else {
            getModel().setValue(KEY_DY_REPO, null);//默认没有值
        }

        // An id of 0 means no prompt record is stored, so the field keeps its empty value.
        if (promptId != 0L) {
            getModel().setValue(KEY_PROMPTINFO, promptId);
        }
        boolean isStream = llmAction.isStream();
        boolean merge = llmAction.isMergeLastMessageCard();
        getModel().setValue(KEY_SHOWMESSAGE, isStream);
        getModel().setValue(KEY_MERGE_SHOW, merge);
        int promptType = llmAction.getPromptType();
        // afterBindData later reads this value to choose which field set is visible.
        getModel().setValue(KEY_CUR_TEMPLATE, promptType);

        // 设置大模型数据
        String llm = llmAction.getLlm();
        if (StringUtils.isNotEmpty(llm)) {
            getModel().setValue(KEY_LLM, llmAction.getLlm());
        }
        // 设置提示词内容
        PromptTemplateContent promptTemplateContent = llmAction.getPromptTemplateContent();

        // The prompt text goes into each editor's tag field key rather than the editor key itself,
        // which is where savePromptContent reads it back.
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey(); // 获取系统提示词的补充字段（保存tag标签内容）
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey(); // 获取用户提示词的补充字段（保存tag标签内容）
        getModel().setValue(userTagFieldKey, promptTemplateContent.getUserPrompt());
        getModel().setValue(sysTagFieldKey, promptTemplateContent.getSysPrompt());


        // For a stored type of 0, both tables are rebuilt from the prompt record set above.
        // Otherwise they come from the saved template content, and a null list there leaves that
        // table unchanged. After either path, loadRefrenceParams fills the input rows' source
        // column from the action's stored mappers.
        if (llmAction.getPromptType() == 0) {
            fillInputAndOutput();
        } else {//提示词和输入、输出参数绑定
            List<Var> inputVarList = promptTemplateContent.getInputVarList();
            //设置输入参数表格
            changeInputTable(inputVarList);
            List<Var> outputVarList = promptTemplateContent.getOutputVarList();
            changeOutputTable(outputVarList);
        }
        //设置输入参数
        loadRefrenceParams(llmAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
        this.getView().updateView();
    }

    /**
     * Runs after data binding. It enforces the parallel-block rule, then applies the visible field
     * set for the current mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int nodeId = getNodeId();
        Flow flow = getFlow();
        Node node = flow.findNodeById(nodeId);
        int blockNodeId = node.getBlockNodeId();
        // A block node id of -1 means the node is not inside any block. Inside a ParallelAction,
        // streaming output is forced off and its checkbox is hidden.
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {//并行任务，不允许流式输出相应
                getModel().setValue(KEY_SHOWMESSAGE, false);
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SHOWMESSAGE});
                // Clearing the changed flag keeps this forced value from counting as a user edit,
                // and updateCache then stores the adjusted model state.
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }
        // Any code other than the custom-prompt one selects the template field set.
        int promptType = (int) getModel().getValue(KEY_CUR_TEMPLATE);
        changeView(promptType != PromptTemplateType.CUSTOM_PROMPT.getCode());
    }

    /**
     * Writes the form back into the node's LLMAction. It always sets the mode, then either the
     * custom-prompt bindings or the template model and content, and finally the streaming and
     * merge flags.
     */
    private void clickGPTPrompt(Flow flow, int nodeId) {
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);
        int promptType = (int) getModel().getValue(KEY_CUR_TEMPLATE);

        llmAction.setPromptType(promptType);

        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            // The prompt record id is written only when a record is selected, so an empty field
            // keeps the action's earlier id.
            DynamicObject serviceInfo = (DynamicObject) getModel().getValue(KEY_PROMPTINFO);
            if (serviceInfo != null) {
                long pkValue = (long) serviceInfo.getLong("id");
                llmAction.setLlmPromptId(pkValue);
            }

            //保存用户输入参数
            String userInputParam = (String) getModel().getValue(KEY_USERINPUT_PARAM);
            // An empty target name is passed because this mapper only records the source node and
            // variable. A blank selection yields null, and that null is stored on the action.
            VarMapper userInputMapper = buildVarMapper(userInputParam, "");
            llmAction.setUserInputMapper(userInputMapper);//可能为null

            //保存动态隐形知识库的uid参数
            String dyRepo = (String) getModel().getValue(KEY_DY_REPO);
            VarMapper llmMapper = buildVarMapper(dyRepo, "");
            llmAction.setRepoMapper(llmMapper);//可能为null

            // Rows with a blank source column are skipped, so the in-param map lists only bound
            // variables. Variable names and types are not saved as a Var list in this mode.
            DynamicObjectCollection inputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            List<VarMapper> varMapper = new ArrayList<>(10);
            if (inputs != null) {
                for (DynamicObject input : inputs) {
                    String name = input.getString(KEY_INPUT_NAME);
                    String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                    VarMapper varM = buildVarMapper(sourceParam, name);
                    if (varM != null) {
                        varMapper.add(varM);
                    }
                }
            }
            llmAction.setInParamMap(varMapper);
        } else {// 保存大模型、提示词内容
            // 选择的大模型存储
            Object LLMObject = getModel().getValue(KEY_LLM);
            // A null model keeps whatever model the action already had.
            if (LLMObject != null) {
                String llm = (String) LLMObject;
                llmAction.setLlm(llm);
            }
            // 设置模板提示词
            savePromptContent(llmAction);
        }
        // Saved in both modes; inside a parallel block, afterBindData has already forced
        // showmessage to false.
        boolean showMessage = (boolean) getModel().getValue(KEY_SHOWMESSAGE);
        llmAction.setStream(showMessage);
        boolean mergeShow = (boolean) getModel().getValue(KEY_MERGE_SHOW);
        llmAction.setMergeLastMessageCard(mergeShow);
    }

    /**
     * Builds a new PromptTemplateContent from the two prompt tag fields and both tables, then
     * replaces the action's content and its in-param map with it.
     */
    private void savePromptContent(LLMAction llmAction) {
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) getView().getControl(KEY_SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey(); // 获取系统提示词的补充字段（保存tag标签内容）
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) getView().getControl(KEY_USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey(); // 获取用户提示词的补充字段（保存tag标签内容）
        String userPrompt = (String) getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) getModel().getValue(sysTagFieldKey);
        PromptTemplateContent promptTemplateContent = new PromptTemplateContent();
        promptTemplateContent.setUserPrompt(userPrompt);
        promptTemplateContent.setSysPrompt(sysPrompt);

        DynamicObjectCollection inputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        List<VarMapper> varMappers = new ArrayList<>(10);

        // Only a null entry collection skips this part, which leaves the content's input list
        // unset. The mapper list is still stored afterwards and replaces any mappers saved
        // earlier, including custom-mode ones.
        if (inputs != null) {
            List<Var> inputVars = new ArrayList<>();
            // Every input row becomes a Var, but only rows with a source selection also produce a
            // mapper. For example, a row named city with source 7#text maps variable text of node
            // 7 to city.
            for (DynamicObject row : inputs) {
                String name = row.getString(KEY_INPUT_NAME);
                String type = row.getString(KEY_INPUT_TYPE);
                String desc = row.getString(KEY_INPUT_DESC);

                Var var = new Var(name, type, desc);
                inputVars.add(var);

                VarMapper varM = new VarMapper();
                String sourceParam = row.getString(KEY_INPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split(SEPERATOR); // node_id#variableName
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMappers.add(varM);
                }
            }
            promptTemplateContent.setInputVarList(inputVars);
        }
        //保存从上游选择的参数
        llmAction.setInParamMap(varMappers);

        List<Var> outputVars = new ArrayList<>();
        getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        // With no output rows, an empty list is stored, not null.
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
        promptTemplateContent.setOutputVarList(outputVars);
        llmAction.setPromptTemplateContent(promptTemplateContent);
    }

    /**
     * Splits a node#variable combo value into a VarMapper whose in-name is the given name; blank
     * input returns null. For example, 3#answer with name q gives out node 3, out variable answer
     * and in variable q. A # must be present and the part before it must be an integer, or the
     * array access or parseInt throws.
     */
    private VarMapper buildVarMapper(String sourceParam, String name) {
        if (StringUtils.isNotBlank(sourceParam)) {
            VarMapper varM = new VarMapper();
            String[] arr = sourceParam.split(SEPERATOR);
            int selNodeId = Integer.parseInt(arr[0]);
            String param = arr[1];
            varM.setInVarName(name);
            varM.setOutNodeId(selNodeId);
            varM.setOutVarName(param);
            return varM;
        }
        return null;
    }

    /**
     * Selecting another prompt record rebuilds both tables from it. Renaming an input or output
     * variable passes the first change to the inherited validateNodeVarName together with the
     * matching column and table.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (KEY_PROMPTINFO.equals(propertyName)) {
            //填充输入、输出表格
            fillInputAndOutput();
        } else if (propertyName.equals(KEY_INPUT_NAME)) {
            //修改了变量名
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        } else if (propertyName.equals(KEY_OUTPUT_NAME)) {//检查输出变量名称
            //修改了变量名
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
    }

    //提示词选择
    private void fillInputAndOutput() {
        // Empties both tables, then, when a prompt record is selected, copies its var_configs and
        // out_var_configs rows in, keeping only name and type.
        this.getModel().getDataEntity(true);
        DynamicObjectCollection input = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // Clearing happens even when no record is selected; this is how switching to custom mode
        // without a record empties the tables.
        input.clear();

        DynamicObjectCollection output = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        output.clear();

        DynamicObject serviceInfo = (DynamicObject) getModel().getValue(KEY_PROMPTINFO);
        if (serviceInfo != null) {
            EntryType inEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            DynamicObjectCollection preRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
            if (preRows != null && !preRows.isEmpty()) {
                int index = 0;
                // The index matches each row's position because the table was cleared first.
                // Locking name and type keeps the rows in step with the prompt record.
                for (DynamicObject row : preRows) {
                    DynamicObject inputRow = new DynamicObject(inEntryType);
                    String name = row.getString("var");
                    String type = row.getString("var_type");
                    inputRow.set(KEY_INPUT_NAME, name);
                    inputRow.set(KEY_INPUT_TYPE, type);
                    input.add(inputRow);
                    //name type字段不允许改
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{KEY_INPUT_TYPE, KEY_INPUT_NAME});
                    index++;
                }
            }

            EntryType outEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            DynamicObjectCollection outRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
            if (outRows != null && !outRows.isEmpty()) {
                int index = 0;
                for (DynamicObject row : outRows) {
                    DynamicObject outputRow = new DynamicObject(outEntryType);
                    String name = row.getString("out_var");
                    String type = row.getString("out_var_type");
                    outputRow.set(KEY_OUTPUT_NAME, name);
                    outputRow.set(KEY_OUTPUT_TYPE, type);
                    output.add(outputRow);
                    //name type字段不允许改
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{KEY_OUTPUT_TYPE, KEY_OUTPUT_NAME});
                    index++;
                }
            }
        }
        // Both entry grids are refreshed because the rows were added to the model directly.
        this.getView().updateView(KEY_ENTRYENTITY_INPUT);
        this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
    }

    //使用模板，替换输入表格
    private void changeInputTable(List<Var> inputVarList) {
        // Replaces all input rows with the given variables, copying name, type and description; an
        // empty list empties the table. Unlike fillInputAndOutput, the rows stay editable and the
        // grid is not refreshed here, so both callers call updateView afterwards.
        if (inputVarList == null) {
            return;
        }
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
        getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        inputDoc.clear();
        for (Var var : inputVarList) {
            DynamicObject row = new DynamicObject(entryType);
            row.set(KEY_INPUT_NAME, var.getName());
            row.set(KEY_INPUT_TYPE, var.getType());
            row.set(KEY_INPUT_DESC, var.getDesc());
            inputDoc.add(row);
        }
    }

    //使用模板，输出变量，替换输出表格
    private void changeOutputTable(List<Var> outputVarList) {
        // Works like changeInputTable, but on the output table.
        if (outputVarList == null) {
            return;
        }

        EntryType outputEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
        getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        outputDoc.clear();
        for (Var var : outputVarList) {
            DynamicObject row = new DynamicObject(outputEntryType);
            row.set(KEY_OUTPUT_NAME, var.getName());
            row.set(KEY_OUTPUT_TYPE, var.getType());
            row.set(KEY_OUTPUT_DESC, var.getDesc());
            outputDoc.add(row);
        }
    }

    /**
     * Starts from a passing result with an empty message and turns it into an error carrying the
     * first message returned by check.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");

        int promptType = (int) getModel().getValue(KEY_CUR_TEMPLATE);
        String sMessage = check(promptType);
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }

        return validateInfo;
    }

    /**
     * Saving is delegated to clickGPTPrompt for the node this form edits, changing that action
     * inside the given flow.
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        clickGPTPrompt(flow, getNodeId());
    }

    /**
     * Returns the first missing required field for the mode as a localised message, or an empty
     * string when everything is set. Custom mode needs a prompt record and a user-input source;
     * template mode needs a model.
     */
    private String check(int promptType) {
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            if (getModel().getValue(KEY_PROMPTINFO) == null) {
                return ResManager.loadKDString("提示词不能为空。", "GaiProcessPromptSetPlugin_0", "ai-gai-plugin", new Object[0]);
            }
            if (getModel().getValue(KEY_USERINPUT_PARAM) == null) {
                return ResManager.loadKDString("用户输入来源不能为空。", "GaiProcessPromptSetPlugin_1", "ai-gai-plugin", new Object[0]);
            }
        } else {
            // 检查大模型
            String llm = (String) getModel().getValue("combofield_llm");
            // combofield_llm is the same field as KEY_LLM, and an empty string fails here just
            // like null.
            if (StringUtils.isEmpty(llm)) {
                return ResManager.loadKDString("语言模型不能为空。", "GaiProcessPromptSetPlugin_2", "ai-gai-plugin", new Object[0]);
            }
        }
        return "";//通过
    }
}
