/*
 * Backs the settings form of a knowledge-base question-answering node in a process flow, moving
 * data between the node's RepoReplyAction and the form model. initData reads the node named by the
 * nodeId custom parameter, then copies its RepoReplyConfig or default prompts into the fields and
 * fills the input and output grids via loadMessage. While the user edits, propertyChanged switches
 * repository tabs, checks variable names and toggles the memory-count field. saveDataToFlow later
 * rebuilds the config, input variables, source mappings and output variables from the form and
 * writes them back onto the action. nodeValidate reports an error only when no language model is
 * chosen.
 */
package kd.ai.gai.plugin.process.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 知识库问答配置
 */
public class GaiProcessRepoReplySetPlugin extends AbstractGaiProcessSetPlugin {

    private static final Log log = LogFactory.getLog(GaiProcessRepoReplySetPlugin.class);

    /**
     * Keys of the input and output entry grids and their columns. The input source column holds an
     * upstream reference that clickRepoReply splits as nodeId#paramName.
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * Keys of the repository tab, its two pages and the select toolbar, switched by
     * propertyChanged on the radio group values select and dynamic.
     */
    private static final String KEY_TAB_REPO = "tabrepo";
    private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";
    private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";
    private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";
    private static final String KEY_RADIOGROUP_REPO = "radiogrouprepo";

    /**
     * Field and operation keys shared by initData, afterDoOperation, propertyChanged and
     * clickRepoReply. sys_prompt and user_prompt name the large-text controls; their prompt text
     * is read and written under each control's tag field key.
     */
    private static final String LLM = "llm";
    private static final String USER_PROMPT = "user_prompt";
    private static final String SYS_PROMPT = "sys_prompt";
    private static final String REFERENCE = "reference";
    private static final String SHOW_MESSAGE = "showmessage";
    private static final String INPUTNEWENTRY = "inputnewentry";
    private static final String ENABLE_CHAT_MSG = "enable_chat_msg";
    private static final String REMEMBER_COUNT = "remember_count";

    @Override
    protected void setComboItem() {
        // Items for the input source column come from the base class getComboItem.
        List<ComboItem> paramItems = this.getComboItem();
        ComboEdit inputSourceParam = getControl("input_sourceparam");
        inputSourceParam.setComboItems(paramItems);

        // One item list is set on both the input and output type columns.
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        // 初始化参数类型下拉项
        ComboEdit inputEdit = getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        ComboEdit outputEdit = getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);

        // The flow id goes with the process task type, so the model list is built for this flow.
        String id = String.valueOf(this.getFlow().getId());
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        ComboEdit llmComboEdit = getView().getControl(LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    /**
     * 绑定数据后
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // 隐藏"是否必填"和"参数来源"
        getView().setVisible(Boolean.FALSE, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM);

        // 如果是并行动作的子节点，则不显示消息配置项
        int nodeId = getNodeId();
        Flow flow = getFlow();
        Node node = flow.findNodeById(nodeId);

        // A block node id of -1 means the node is not nested in a block; only a ParallelAction
        // parent triggers the hiding below.
        int blockNodeId = node.getBlockNodeId();
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {
                // showmessage is forced to false and hidden, then the model is marked unchanged
                // and its cache updated, so this forced value is not counted as a user edit.
                this.getModel().setValue(SHOW_MESSAGE, false);
                this.getView().setVisible(Boolean.FALSE, SHOW_MESSAGE);
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }

        // 根据是否开启上下文设置记忆条数是否可编辑
        boolean enableChatMsg = (boolean)getModel().getValue(ENABLE_CHAT_MSG);
        // The memory-count field can be edited only while chat context is on.
        this.getView().setEnable(enableChatMsg, REMEMBER_COUNT);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Acts only for the inputnewentry operation. The new row is taken to be the last one, so
        // with three rows index is 2 and the name becomes retrievalContent_2.
        String operateKey = args.getOperateKey();
        // 新增行后给参数命名
        if (operateKey.equals(INPUTNEWENTRY)) {
            DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            int index = inputDoc.size() - 1;
            getModel().setValue(KEY_INPUT_NAME,String.format("%s_%s", "retrievalContent", index), index);
            // The type and description set here match the default retrievalContent row built in
            // loadMessage.
            getModel().setValue(KEY_INPUT_TYPE,VarFieldType.ARRAY_OBJECT.getType());
            getModel().setValue(KEY_INPUT_DESC, ResManager.loadKDString("召回内容","GaiProcessRepoReplySetPlugin_2","ai-gai-plugin",new Object[0]));

        }
    }

    @Override
    public void initData() {
        // 获取修改的节点
        Flow flow = getFlow();
        // The node id comes from the form's custom parameter and is unboxed to int, and the action
        // found is cast to RepoReplyAction.
        int nodeId = (int) getView().getFormShowParameter().getCustomParam("nodeId");
        RepoReplyAction repoReplyAction = (RepoReplyAction) flow.findActionById(nodeId);

        // Prompt text lives under each control's tag field key, not under the control key itself.
        LargeTextOtherEdit sysLargeTextEdit = getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        RepoReplyConfig repoReplyConfig = repoReplyAction.getRepoReplyConfig();
        // With a saved config every stored field is copied into the model. Without one only the
        // two prompts get localized defaults, and the other fields keep their model defaults.
        if (repoReplyConfig != null) {
            this.getModel().setValue(LLM, repoReplyConfig.getLlm());
            this.getModel().setValue(sysTagFieldKey, repoReplyConfig.getSysPrompt());
            this.getModel().setValue(userTagFieldKey, repoReplyConfig.getUserPrompt());
            this.getModel().setValue(REFERENCE, repoReplyConfig.isReference());
            this.getModel().setValue(SHOW_MESSAGE, repoReplyConfig.isShowMessage());
            this.getModel().setValue(ENABLE_CHAT_MSG, repoReplyConfig.isEnableChatMsg());
            this.getModel().setValue(REMEMBER_COUNT, repoReplyConfig.getRememberCount());
        } else {
            String sysTagValue = ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，"
                    + "请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。", "GaiProcessRepoReplySetPlugin_1", "ai-gai-plugin", new Object[0]);
            this.getModel().setValue(sysTagFieldKey, sysTagValue);
            // The placeholders {{question}} and {{retrievalContent}} match the names of the
            // default input rows that loadMessage creates.
            String userTagValue = ResManager.loadKDString("#这是用户的提问: {{question}} #这是和用户提问最相关的的知识: {{retrievalContent}}"
                    , "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin", new Object[0]);
            this.getModel().setValue(userTagFieldKey, userTagValue);
        }

        // Enablement is set again after loading, since initData may have just set enable_chat_msg
        // from the config.
        boolean enableChatMsg = (boolean)this.getModel().getValue(ENABLE_CHAT_MSG);
        this.getView().setEnable(enableChatMsg, REMEMBER_COUNT);

        // 构造显示参数
        loadMessage(repoReplyAction);

        // 构建参数引用标签数据
        loadRefrenceParams(repoReplyAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
    }

    /**
     * 构造显示参数
     */
    private void loadMessage(RepoReplyAction repoReplyAction) {
        // 将节点中配置的变量配置显示到页面参数—>入参
        List<Var> varList = repoReplyAction.getVarList();
        // The entry type is needed to build new rows for the input grid.
        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
        this.getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // 先清理已有数据
        inputDoc.clear();
        // 将节点中的数据显示到分录
        if (varList == null || varList.isEmpty()) {
            // When the node has no input variables, whether null or empty, two default rows are
            // added: question as a string and retrievalContent as an array of objects.
            DynamicObject newRow = new DynamicObject(entryType);
            newRow.set(KEY_INPUT_NAME,"question");
            newRow.set(KEY_INPUT_TYPE,VarFieldType.STRING.getType());
            newRow.set(KEY_INPUT_DESC, ResManager.loadKDString("用户的提问","GaiProcessRepoReplySetPlugin_3","ai-gai-plugin",new Object[0]));
            inputDoc.add(newRow);
            DynamicObject newRetrievalRow = new DynamicObject(entryType);
            newRetrievalRow.set(KEY_INPUT_NAME,"retrievalContent");
            newRetrievalRow.set(KEY_INPUT_TYPE,VarFieldType.ARRAY_OBJECT.getType());
            newRetrievalRow.set(KEY_INPUT_DESC, ResManager.loadKDString("召回内容","GaiProcessRepoReplySetPlugin_2","ai-gai-plugin",new Object[0]));
            inputDoc.add(newRetrievalRow);
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
        } else {
            // Each saved variable becomes one row holding its name, type and description. The view
            // is refreshed after every row.
            for (Var var : varList) {
                DynamicObject newRow = new DynamicObject(entryType);
                newRow.set(KEY_INPUT_NAME,var.getName());
                newRow.set(KEY_INPUT_TYPE,var.getType());
                newRow.set(KEY_INPUT_DESC,var.getDesc());
                inputDoc.add(newRow);
                this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            }
        }
        // 将节点中的输出参数显示到分录
        List<Var> outputVars = repoReplyAction.getOutputVarList();
        EntryType outputEntryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
        this.getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        // 先清理已有数据
        outputDoc.clear();
        // Only a null output list gives the default answer row, typed as string. An empty list
        // leaves the grid empty, unlike the input case, which also treats empty as missing.
        if (null == outputVars) {
            DynamicObject newRow = new DynamicObject(outputEntryType);
            newRow.set(KEY_OUTPUT_NAME,"answer");
            newRow.set(KEY_OUTPUT_TYPE,VarFieldType.STRING.getType());
            outputDoc.add(newRow);
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        } else {
            // Each saved output variable becomes one row.
            for (Var var : outputVars) {
                DynamicObject newRow = new DynamicObject(outputEntryType);
                newRow.set(KEY_OUTPUT_NAME,var.getName());
                newRow.set(KEY_OUTPUT_TYPE,var.getType());
                newRow.set(KEY_OUTPUT_DESC,var.getDesc());
                outputDoc.add(newRow);
                this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 数据变更
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read. select shows its page and the repository
        // toolbar, dynamic shows its page and hides the toolbar, and any other value changes
        // nothing.
        if (KEY_RADIOGROUP_REPO.equals(propertyName)) {
            String repoType = (String) e.getChangeSet()[0].getNewValue();
            Tab tab = getControl(KEY_TAB_REPO);
            if (StringUtils.equals(repoType, "select")) {
                tab.activeTab(KEY_TAB_PAGE_SELECT);
                // 显示操作
                getView().setVisible(Boolean.TRUE, KEY_TOOL_BAR_SELECT_REPO);
            } else if (StringUtils.equals(repoType, "dynamic")) {
                tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
                // 隐藏操作
                getView().setVisible(Boolean.FALSE, KEY_TOOL_BAR_SELECT_REPO);
            }
        }
        // Edited input or output names are passed to the base validateNodeVarName along with their
        // entry key and the change.
        if (propertyName.equals(KEY_INPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME,KEY_ENTRYENTITY_INPUT,data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME,KEY_ENTRYENTITY_OUTPUT,data);
        }
        // The new value is cast to Boolean and drives whether the memory-count field is editable.
        if (propertyName.equals(ENABLE_CHAT_MSG)) {
            ChangeData data = e.getChangeSet()[0];
            this.getView().setEnable((Boolean) data.getNewValue(),REMEMBER_COUNT);
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // The message is stored whether or not it is blank, and the status is ERROR only when
        // checkLlm returns non-blank text.
        String validMessage = checkLlm();
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setValidMessage(validMessage);
        if (StringUtils.isNotBlank(validMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
        } else {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        }
        return validateInfo;
    }

    /**
     * Returns a localized prompt to pick a language model when the llm field is blank, otherwise
     * an empty string.
     */
    public String checkLlm() {
        String llm = (String) this.getModel().getValue(LLM);
        if (StringUtils.isBlank(llm)) {
            return ResManager.loadKDString("请选择语言模型。","GaiProcessRepoReplySetPlugin_4","ai-gai-plugin",new Object[0]);
        }
        return "";
    }

    /**
     * Unlike initData, the node is found through getNodeId here, not through the custom parameter.
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        // 获取修改的节点
        clickRepoReply(flow, getNodeId());
    }

    private void clickRepoReply(Flow flow, int nodeId) {
        RepoReplyAction repoReplyAction = (RepoReplyAction) flow.findActionById(nodeId);

        LargeTextOtherEdit sysLargeTextEdit = getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        LargeTextOtherEdit userLargeTextEdit = getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        // Every value is read from the current model. boolean casts unbox, and the memory count is
        // kept as the BigDecimal the field holds.
        String llm = (String) this.getModel().getValue(LLM);

        String userPrompt = (String) this.getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) this.getModel().getValue(sysTagFieldKey);
        boolean reference = (boolean) this.getModel().getValue(REFERENCE);
        boolean showMessage = (boolean) this.getModel().getValue(SHOW_MESSAGE);

        boolean enableChatMsg = (boolean) this.getModel().getValue(ENABLE_CHAT_MSG);
        BigDecimal rememberCount = (BigDecimal) this.getModel().getValue(REMEMBER_COUNT);
        this.getView().setEnable(enableChatMsg, REMEMBER_COUNT);

        // If a tag field is empty, the value under the control key itself is used instead.
        if (StringUtils.isEmpty(userPrompt)) {
            userPrompt = (String) this.getModel().getValue(USER_PROMPT);
        }

        if (StringUtils.isEmpty(sysPrompt)) {
            sysPrompt = (String) this.getModel().getValue(SYS_PROMPT);
        }
        // The constructor takes showMessage before reference, which is the reverse of the order
        // they are read above.
        RepoReplyConfig repoReplyConfig = new RepoReplyConfig(llm, userPrompt, sysPrompt, showMessage, reference, enableChatMsg, rememberCount);
        repoReplyAction.setRepoReplyConfig(repoReplyConfig);

        // 将页面配置的入参保存到节点中
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // The mapping list is always set on the action. If the input grid is null, the variable
        // list keeps its old value but the mappings are replaced with an empty list.
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (inputDoc != null) {
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : inputDoc) {
                String name = row.getString(KEY_INPUT_NAME);
                String type = row.getString(KEY_INPUT_TYPE);
                String desc = row.getString(KEY_INPUT_DESC);
                Var var = new Var(name, type, desc);
                varList.add(var);
                VarMapper varM = new VarMapper();
                String sourceParam = row.getString(KEY_INPUT_SOURCEPARAM);
                // Rows with a blank source get a Var but no mapping.
                if (StringUtils.isNotBlank(sourceParam)) {
                    // For example, a source of 12#answer maps this row's name to variable answer
                    // of node 12.
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            repoReplyAction.setVarList(varList);
        }
        repoReplyAction.setInParamMap(varMapper);
        // 将页面配置的出参保存到节点中
        List<Var> outputVars = null;
        this.getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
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
        // The output list is always overwritten, including with null.
        repoReplyAction.setOutputVarList(outputVars);
    }
}
