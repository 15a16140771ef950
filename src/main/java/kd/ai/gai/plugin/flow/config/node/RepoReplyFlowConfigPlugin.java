/*
 * Backs the configuration form of a knowledge-base reply node, so that a node's RepoReplyConfig
 * can be edited through form fields. initData fills the form from the node's existing config. When
 * the node has none, it fills default system and user prompts, default input parameters question
 * and retrievalContent, and the output parameter answer. afterBindData and propertyChanged then
 * set which fields are visible and editable. check rejects a blank model, and saveDataToFlow reads
 * the same fields back into a new RepoReplyConfig on the action with this node id. The prompts are
 * stored under each large-text control's tag field key, which initData and clickRepoReply both
 * resolve from the controls.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.util.CollectionUtils;

/**
 * 知识库节点
 */
public class RepoReplyFlowConfigPlugin extends AbstractFlowConfigPlugin<RepoReplyAction> {
    /**
     * Keys of the repo tab container and its two pages; propertyChanged shows one page for each
     * radio choice, using literals with these same values.
     */
    private static final String KEY_TAB_REPO = "tabrepo";
    private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";
    private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";
    // 『选择知识库』工具栏
    private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";
    /**
     * Radio group whose value "select" or "dynamic" chooses which repo tab page is active.
     */
    private static final String KEY_RADIOGROUP_REPO = "radiogrouprepo";
    private static final String LLM = "llm";
    private static final String USER_PROMPT = "user_prompt";
    private static final String SYS_PROMPT = "sys_prompt";
    private static final String REFERENCE = "reference";
    private static final String SHOW_MESSAGE = "showmessage";
    /**
     * Checkbox that decides whether remember_count is editable; afterBindData, initData,
     * propertyChanged and clickRepoReply each reapply that rule.
     */
    private static final String ENABLE_CHAT_MSG = "enable_chat_msg";
    private static final String REMEMBER_COUNT = "remember_count";



    @Override
    protected void setComboItem() {
        super.setComboItem();
        String id = String.valueOf(getFlow().getId());
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        ComboEdit llmComboEdit = this.getView().getControl(LLM);
        llmComboEdit.setComboItems(comboItems);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return GaiFieldTypeInitUtils.createParamTypeComboItem(new ParamType[]{ParamType.STRING});
        }
        return super.getParamTypeComboItem(entryEntityKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The must-input column is hidden on this node's input tree.
        this.getView().setVisible(Boolean.FALSE, new String[]{"input_mustinput"});
        Flow flow = getFlow();
        //判断父节点是否是并行
        Node node = getAction(flow);
        // The enclosing block node is looked up only when blockNodeId is not -1.
        int blockNodeId = node.getBlockNodeId();
        if (blockNodeId != -1) {
            Node parentNode = flow.findNodeById(blockNodeId);
            if (parentNode instanceof ParallelAction) {
                // Under a parallel parent, showmessage is forced off and hidden; the changed flag
                // is then cleared and the cache updated, so this forced value alone does not leave
                // the form dirty.
                this.getModel().setValue(SHOW_MESSAGE, false);
                this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_MESSAGE});
                this.getModel().setDataChanged(false);
                this.getModel().updateCache();
            }
        }


        // The cast unboxes, so enable_chat_msg must hold a non-null Boolean at this point.
        boolean enableChatMsg = (Boolean) getModel().getValue(ENABLE_CHAT_MSG);
        getView().setEnable(enableChatMsg, REMEMBER_COUNT);


        // ispreset comes from the enclosing process view's model. For a preset flow only llm stays
        // editable, while the prompts, reference, showmessage and the advconap area are disabled.
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        if (ispreset) {
            getView().setEnable(Boolean.TRUE, LLM);
            this.getView().setEnable(Boolean.FALSE,
                    new String[]{"advconap", SYS_PROMPT, USER_PROMPT, REFERENCE, SHOW_MESSAGE});
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Every row added to the input tree gets the STRING type, the one type offered for that tree.
        if (!PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(e.getEntryProp().getName())) {
            return;
        }
        // Each added row's type column is set to STRING's description at that row's own index.
        for (int i = 0; i < e.getRowDataEntities().length; i++) {
            int rowIndex = e.getRowDataEntities()[i].getRowIndex();
            getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc(), rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void initData() {
        super.initData();

        // Prompt text lives under the tag field key of each large-text control, not under the
        // control key; clickRepoReply reads the same keys when saving.
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();

        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();

        Flow flow = getFlow();
        RepoReplyAction repoReplyAction = getAction(flow);
        RepoReplyConfig repoReplyConfig = repoReplyAction.getRepoReplyConfig();
        // A saved config is copied field by field into the form; otherwise only the two prompts
        // get defaults and the other fields keep their form values.
        if (repoReplyConfig != null) {
            this.getModel().setValue(LLM, repoReplyConfig.getLlm());
            this.getModel().setValue(sysTagFieldKey, repoReplyConfig.getSysPrompt());
            this.getModel().setValue(userTagFieldKey, repoReplyConfig.getUserPrompt());
            this.getModel().setValue(REFERENCE, repoReplyConfig.isReference());
            this.getModel().setValue(SHOW_MESSAGE, repoReplyConfig.isShowMessage());

            this.getModel().setValue(ENABLE_CHAT_MSG, repoReplyConfig.isEnableChatMsg());
            this.getModel().setValue(REMEMBER_COUNT, repoReplyConfig.getRememberCount());

        } else {
            // The default system prompt comes from a resource string. For any language tag other
            // than zh-CN it is replaced by fixed English text, whatever translation the resource
            // holds.
            String sysTagValue = ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。", "GaiProcessRepoReplySetPlugin_1",
                    "ai-gai-plugin", new Object[]{});

            if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")) {
                sysTagValue = "#You are a knowledge question answering assistant. Please strictly follow the knowledge provided to answer user questions accurately and concisely. Please do not make up fantasies. If you cannot get the answer from the knowledge provided, please reply \"I don't know\".";
            }
            this.getModel().setValue(sysTagFieldKey, sysTagValue);
            // The default user prompt holds the {{question}} and {{retrievalContent}}
            // placeholders, whose names match the two default input parameters built below.
            String userTagValue = ResManager.loadKDString("#这是用户的提问: {{question}} #这是和用户提问最相关的的知识: {{retrievalContent}}", "GaiProcessRepoReplySetPlugin_0",
                    "ai-gai-plugin", new Object[]{});
            if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")) {
                userTagValue = "#This is the user's question: {{question}} #This is the knowledge most relevant to the user's question: {{retrievalContent}}";
            }
            this.getModel().setValue(userTagFieldKey, userTagValue);

        }

        // Applies the enable rule to the value just loaded, or to the form's current value when no
        // config existed.
        getView().setEnable((Boolean) getModel().getValue(ENABLE_CHAT_MSG), REMEMBER_COUNT);

        //输入参数
        List<ParamDefinition> inputParams = repoReplyAction.getParamByGroup(repoReplyAction.getInputParamGroup());
        // Defaults are added only when the input group is empty, so definitions saved earlier are
        // left as they are; both are private string inputs.
        if (CollectionUtils.isEmpty(inputParams)) {
            BasicParamDefinition queryParamDefinition = ParamDefinitionBuilder.string("question").asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("用户的提问", "RepoReplyFlowConfigPlugin_0", "ai-gai-plugin",
                            new Object[0])).build();
            BasicParamDefinition ragParamDefinition = ParamDefinitionBuilder.string("retrievalContent").asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("召回内容", "RepoReplyFlowConfigPlugin_1", "ai-gai-plugin",
                            new Object[0])).build();
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel())
                    .loadTreeData(flow, Arrays.asList(queryParamDefinition, ragParamDefinition));
        }

        //输出参数
        List<ParamDefinition> outputParams = repoReplyAction.getParamByGroup(repoReplyAction.getOutputParamGroup());
        // When no output parameters exist, a single private string parameter named answer is
        // loaded into the output tree.
        if (CollectionUtils.isEmpty(outputParams)) {
            BasicParamDefinition answerParamDefinition = ParamDefinitionBuilder.string("answer").asInput().makePrivate()
                    .build();
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel())
                    .loadTreeData(flow, Collections.singletonList(answerParamDefinition));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("radiogrouprepo".equals(propertyName)) {
            // Only the first change entry is read. "select" activates the select page and shows
            // the repo-picking toolbar, "dynamic" activates the dynamic page and hides it, and any
            // other value changes nothing.
            String repoType = (String) e.getChangeSet()[0].getNewValue();
            Tab tab = this.getControl("tabrepo");
            if (StringUtils.equals(repoType, "select")) {
                tab.activeTab("tabpageselect");
                this.getView().setVisible(Boolean.TRUE, new String[]{"advcontoolbarselectrepo"});
            } else if (StringUtils.equals(repoType, "dynamic")) {
                tab.activeTab("tabpagedynamic");
                this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarselectrepo"});
            }
        }
        if (propertyName.equals(ENABLE_CHAT_MSG)) {
            ChangeData data = e.getChangeSet()[0];
            // Keeps remember_count editable only while the checkbox's new value is true.
            this.getView().setEnable((Boolean) data.getNewValue(), REMEMBER_COUNT);
        }
    }

    @Override
    protected Optional<String> check() {
        String llm = (String) this.getModel().getValue(LLM);
        // A blank or missing model ends the check with this message; otherwise the result of the
        // base check is returned.
        if (StringUtils.isBlank(llm)) {
            return Optional.ofNullable(
                    ResManager.loadKDString("请选择语言模型。", "RepoReplyFlowConfigPlugin_2", "ai-gai-plugin",
                            new Object[0]));
        }
        return super.check();
    }

    /**
     * 保存模型数据到节点
     *
     * @param flow
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        // The base class saves its part first, then the repo reply settings are written onto the
        // action.
        super.saveDataToFlow(flow);
        clickRepoReply(flow, this.getNodeId());
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Returns false for every entity key.
        return false;
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Locked columns are the input tree's type column and the output tree's name and type
        // columns.
        Map<String, List<String>> map = new HashMap<>(1);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Collections.singletonList(PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(),PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    private void clickRepoReply(Flow flow, int nodeId) {
        // The cast requires the action with this node id to be a RepoReplyAction.
        RepoReplyAction repoReplyAction = (RepoReplyAction) flow.findActionById(nodeId);
        LargeTextOtherEdit sysLargeTextEdit = this.getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();

        LargeTextOtherEdit userLargeTextEdit = this.getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();

        String llm = (String) this.getModel().getValue(LLM);
        String userPrompt = (String) this.getModel().getValue(userTagFieldKey);
        String sysPrompt = (String) this.getModel().getValue(sysTagFieldKey);

        // These casts unbox, so reference, showmessage and enable_chat_msg must be non-null when
        // saving.
        boolean reference = (boolean) this.getModel().getValue(REFERENCE);
        boolean showMessage = (boolean) this.getModel().getValue(SHOW_MESSAGE);

        boolean enableChatMsg = (boolean) this.getModel().getValue(ENABLE_CHAT_MSG);
        BigDecimal rememberCount = (BigDecimal) this.getModel().getValue(REMEMBER_COUNT);
        // The remember_count enabled state is also reapplied during save.
        getView().setEnable(enableChatMsg, REMEMBER_COUNT);
        // When a tag field is empty, the value stored under the control key itself is used
        // instead.
        if (StringUtils.isEmpty(userPrompt)) {
            userPrompt = (String) this.getModel().getValue(USER_PROMPT);
        }
        if (StringUtils.isEmpty(sysPrompt)) {
            sysPrompt = (String) this.getModel().getValue(SYS_PROMPT);
        }
        // A fresh config replaces the action's previous one as a whole; note the constructor takes
        // the user prompt before the system prompt.
        RepoReplyConfig repoReplyConfig = new RepoReplyConfig(llm, userPrompt, sysPrompt, showMessage, reference, enableChatMsg, rememberCount);
        repoReplyAction.setRepoReplyConfig(repoReplyConfig);
    }
}
