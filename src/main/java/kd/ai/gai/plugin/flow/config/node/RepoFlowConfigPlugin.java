/*
 * Configures a knowledge-repository node of a flow in a form plugin. It loads a RepoAction into
 * form fields, shows the tab and fields for the chosen repo type, and writes the form back into
 * the action when saved. initData calls handleRepoTypeChange with loadData true to fill the type's
 * fields from the action. afterBindData rebuilds the repo-type combo and reruns the switch without
 * loading, which also reloads the output tree; propertyChanged does the same when the type
 * changes. On save, saveInputData maps the active type's fields and a RetrievalConfig into the
 * action, after check has validated the universal repo and the rerank model. The type strings
 * "select", "structure", "dynamic", "meta", "universal" and "dynamic_universal" are matched in
 * several methods and must stay identical everywhere.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.enuz.repo.SelectRepoTypeEnum;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @desc: 选择知识库节点配置插件
 */
public class RepoFlowConfigPlugin extends AbstractFlowConfigPlugin<RepoAction> {

    /**
     * Entry entity holding one row per chosen repo in "select" mode; handleRepoTypeChange fills it
     * and saveInputData reads it back.
     */
    private static final String KEY_ENTRYENTITY_REPO = "repo";
    /**
     * Same string as KEY_DY_STRUCTURE and as the "structure" repo type value.
     */
    private static final String KEY_ENTRYENTITY_STRUCTURE = "structure";

    /**
     * Tab container whose pages are activated one per repo type by handleRepoTypeChange and the
     * two universal tab helpers.
     */
    private static final String KEY_TAB_REPO = "tabrepo";
    private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";
    private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";
    private static final String KEY_TAB_PAGE_STRUCTURE = "tabpagestructure";
    private static final String KEY_TAB_PAGE_META = "tabpagemeta";
    private static final String KEY_TAB_PAGE_UNIVERSAL = "tabpageuniversal";
    private static final String KEY_TAB_PAGE_DYNAMIC_UNIVERSAL = "tabpagedynamicuniversal";

    /**
     * Toolbar that handleRepoTypeChange hides while saved data is being loaded and shows when the
     * user switches the type.
     */
    private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";

    /**
     * KEY_MODE and MODE are both "mode", the search mode for the older repo types; the universal
     * types use KEY_UNIVERSAL_MODE, and saveInputData picks one by type.
     */
    private static final String KEY_MODE = "mode";
    private static final String KEY_UNIVERSAL_MODE = "universalmode";
    // 知识库类型
    private static final String KEY_SELECT_REPO_TYPE = "selectrepotype";
    // 动态获取知识库
    private static final String KEY_DY_REPO = "dyrepo";
    // meta 知识库
    private static final String KEY_META_REPO = "metarepo";
    // 通用知识库
    private static final String KEY_UNIVERSAL_REPO = "universalrepo";
    // 结构化知识库
    private static final String KEY_DY_STRUCTURE = "structure";
    // 动态获取通用知识库
    private static final String KEY_DY_UNIVERSAL_REPO = "dyuniversalrepo";

    /**
     * Splits a dynamic combo value of the form "nodeId#paramName" in buildMapperDef.
     */
    private static final String SEPERATOR = "#";
    //检索模式
    private static final String MODE = "mode";
    //是否重排序
    private static final String RE_RANK = "rerank";
    //重排序模型
    private static final String RE_RANK_MODEL_LIST = "rerankmodellist";
    //最大召回分片数
    private static final String TOPK = "topk";
    //相似值阈值
    private static final String SIMILARITY = "similarity";

    /**
     * Field on each row of the repo entry that holds the loaded repo object.
     */
    private static final String REPOID = "repoid";

    /**
     * Value of the name column looked up in gai_n2a_param_config by structureRepoEnable.
     */
    private static final String KEY_STRUCTURE_REPO_ENABLE ="structure_repo_enable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here means every F7 open of the meta repo field gets the model-type
        // parameter and the filter.
        BasedataEdit repo = this.getControl(KEY_META_REPO);
        // F7 仅显示知识模型，并排除模板应用下的数据
        repo.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
            evt.setCustomQFilters(qFilters);
        });
    }

    @Override
    protected void setComboItem() {
        // The parent's combo items are set first; the dynamic lists below then get their own rules
        // on top.
        super.setComboItem();
        // 针对动态获取知识库节点重新设置参数列表规则，仅支持预设选项和自定义选项、字符串类型
        RefrenceDataConfig referenceDataConfig = getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);

        List<String> paramTypeList = new ArrayList<>(1);
        paramTypeList.add(VarFieldType.STRING.getType());

        referenceDataConfig.setAddUserInput(false);
        referenceDataConfig.setOnlyNodeTypeList(nodeTypeList);
        referenceDataConfig.setOnlyParamTypeList(paramTypeList);
        // 设置reference属性
        List<ComboItem> paramItems = this.getComboItem(getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey()));

        // buildMapperDef later splits the chosen value at SEPERATOR into a node id and a parameter
        // name, so the item values here are expected in that form.
        ComboEdit dyRepo = this.getControl(KEY_DY_REPO);
        dyRepo.setComboItems(paramItems);
        // 设置动态获取通用知识库参数
        this.setDyUniversalComboItems();
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        // 不添加用户对话历史参数
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
        // This override also applies to the configs the parent builds through this method.
        referenceDataConfig.setAddUserChatHistory(false);
        return referenceDataConfig;
    }

    @Override
    public void initData() {
        super.initData();

        //如果入参表体为空，就默认添加一个 query 入参
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // Only a node with no input rows gets the default string input named query; saved inputs
        // are kept as they are.
        if (CollectionUtils.isEmpty(inputDoc)) {
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), "query");
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc());
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(), ResManager.loadKDString("知识库检索入参", "GaiProcessKnowledgeSetPlugin_0", "ai-gai-plugin", new Object[0]));
        }

        Flow flow = this.getFlow();
        RepoAction repoAction = this.getAction(flow);

        String repoType = repoAction.getRepoType();
        this.getModel().setValue(KEY_SELECT_REPO_TYPE, repoType);
        // loadData true both activates the type's tab and fills that type's fields from the
        // action; it also keeps the select-repo toolbar hidden.
        this.handleRepoTypeChange(flow, repoType, true);

        // 检索配置
        RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
        if (retrievalConfig != null) {
            // Both mode fields get the same saved mode, so whichever pair becomes visible for the
            // type already shows it.
            this.getModel().setValue(KEY_MODE, retrievalConfig.getMode());
            this.getModel().setValue(KEY_UNIVERSAL_MODE, retrievalConfig.getMode());
            this.getModel().setValue(TOPK, retrievalConfig.getTopK());
            this.getModel().setValue(SIMILARITY, retrievalConfig.getSimilarity());
            this.getModel().setValue(RE_RANK, retrievalConfig.isReRank());
            this.getModel().setValue(RE_RANK_MODEL_LIST, retrievalConfig.getRerankModelNumber());
        }
        // Runs after the saved rerank model is set, so a saved model that is no longer offered is
        // replaced by the first offered one.
        this.initRerankList();

        // 没有已保存的输出参数时，构建默认的输出
        List<ParamDefinition> outputParams = repoAction.getParamByGroup(repoAction.getOutputParamGroup());
        // Only when no output params were saved is a default tree built from the repo type;
        // buildOutputTreeView throws KDBizException for an unknown type.
        if (CollectionUtils.isEmpty(outputParams)) {
            outputParams = buildOutputTreeView(repoAction.getRepoType());
            ParamTreeLoader.create(ParamTreeConfig.createOutputConfig(), this.getView(), this.getModel()).loadTreeData(flow, outputParams);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "input_mustinput");

        // Must run before the type is read below, because it may replace a saved type that is not
        // among the current combo items.
        this.knowledgeVersionSwitch();

        Flow flow = this.getFlow();

        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        // Runs on every bind and reloads the output tree from the type's default definition,
        // without refilling the type's fields.
        this.knowledgeTypeSwitch(flow, repoType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (KEY_SELECT_REPO_TYPE.equals(propertyName)) {
            Flow flow = this.getFlow();
            // The new type is taken from the first entry of the change set.
            String repoType = (String) e.getChangeSet()[0].getNewValue();
            this.knowledgeTypeSwitch(flow, repoType);
        }

        if (KEY_UNIVERSAL_MODE.equals(propertyName)) {
            String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
            // The TEXT_QA mode has no similarity threshold, so that field is hidden for it and
            // shown for any other mode.
            if (StringUtils.equals(universalMode, "TEXT_QA")) {
                this.getView().setVisible(false, SIMILARITY);
            } else {
                this.getView().setVisible(true, SIMILARITY);
            }
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // The parent's save runs first; the repo-specific fields are written afterwards onto the
        // same action.
        super.saveDataToFlow(flow);
        RepoAction repoAction = this.getAction(flow);
        this.saveInputData(repoAction);
    }

    @Override
    protected Optional<String> check() {
        // The universal-repo check runs first and the rerank check only if it passed; the first
        // non-blank message is returned and the parent's checks are then skipped.
        String validMessage = this.checkUniversalRepo();
        if (StringUtils.isBlank(validMessage)) {
            validMessage = this.checkRerankModel();
        }
        if (org.apache.commons.lang3.StringUtils.isNotBlank(validMessage)) {
            return Optional.of(validMessage);
        }
        return super.check();
    }

    //设置动态获取通用知识库参数
    public void setDyUniversalComboItems() {
        // Unlike the dynamic repo list, this one also offers Start node outputs and sets no
        // parameter-type limit; a fresh config is used, so nothing from the parent's config
        // carries over.
        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);
        nodeTypeList.add(ProcessNodeType.Start);

        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        config.setOnlyNodeTypeList(nodeTypeList);
        List<ComboItem> paramItems = this.getComboItem(config);
        ComboEdit dyRepo = this.getControl(KEY_DY_UNIVERSAL_REPO);
        dyRepo.setComboItems(paramItems);
    }

    /**
     * Returning false for every entity keeps parameter types unchanged when a selection dialog
     * closes.
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // 知识库节点，不改变字段类型
        return false;
    }

    /*
     * 根据实体设置锁定列
     * key: 实体的标识; value: 列标识
     */
    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Only the name and type columns of the input entry are listed for locking; no other
        // entity gets locked columns.
        Map<String, List<String>> map = new HashMap<>(1);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        return map;
    }

    /**
     * 切换知识库
     *
     * @param flow
     * @param repoType       知识库类型
     */
    private void knowledgeTypeSwitch(Flow flow, String repoType) {
        // loadData false leaves the type's fields untouched and makes the select-repo toolbar
        // visible; the output tree is then rebuilt for the new type.
        this.handleRepoTypeChange(flow, repoType, false);
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow, buildOutputTreeView(repoType));
    }


    /**
     * 处理 知识库类型变化
     */
    private void handleRepoTypeChange(Flow flow, String repoType, boolean loadData) {

        Tab tab = this.getControl(KEY_TAB_REPO);
        // Similarity is reset to visible first; the universal branches may hide it again for
        // TEXT_QA. A type that matches no branch changes only these two visibilities.
        this.getView().setVisible(true, SIMILARITY);
        // The toolbar is hidden while loading saved data and shown when the user switches the
        // type.
        boolean isToolbarVisible = !loadData;
        this.getView().setVisible(isToolbarVisible, KEY_TOOL_BAR_SELECT_REPO);

        // 选择
        if (StringUtils.equals(repoType, "select")) {
            tab.activeTab(KEY_TAB_PAGE_SELECT);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE);

            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                List<Long> repoList = repoAction.getRepoList();
                if (CollectionUtils.isNotEmpty(repoList)) {
                    // Saved repo ids are loaded as repo-info objects, and one entry row is created
                    // per loaded object; for example, two loaded objects give rows 0 and 1, each
                    // set by index.
                    DynamicObject[] doArr = BusinessDataServiceHelper.
                            load(repoAction.getRepoList().toArray(), BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_REPO_INFO.getId()).getDynamicObjectType());
                    if (doArr.length > 0) {
                        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_REPO, doArr.length);
                        for (int i = 0; i < doArr.length; i++) {
                            this.getModel().setValue(REPOID, doArr[i], i);
                        }
                    }
                }
            } else {
                // When the user switches to "select", the toolbar for picking repos is shown.
                this.getView().setVisible(true, KEY_TOOL_BAR_SELECT_REPO);
            }
        }
        // 结构化知识库
        else if (StringUtils.equals(repoType, "structure")) {
            tab.activeTab(KEY_TAB_PAGE_STRUCTURE);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            // The structure type uses neither search mode, so both mode fields stay hidden.
            this.getView().setVisible(false, MODE);

            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                Long structureId = repoAction.getStructureId();
                // A missing structure id leaves the field empty instead of clearing it to null.
                if (structureId != null) {
                    this.getModel().setValue(KEY_DY_STRUCTURE, structureId);
                }
            }
        }
        // 动态获取
        else if (StringUtils.equals(repoType, "dynamic")) {
            tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE);

            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                // The dynamic repo is stored as a private reference parameter named repoMapper;
                // its node id and output name are joined back into the combo value shown in
                // KEY_DY_REPO.
                Optional<ParamDefinition> repoMapperDef = repoAction.getParamByName("DEFAULT_GROUP", "repoMapper");
                if (repoMapperDef.isPresent()) {
                    String dynRepoValue = RefrenceParam.getParamValue(repoMapperDef.get().getReferencePath().getNodeId(),
                            repoMapperDef.get().getReferencePath().getOutputParamName());
                    this.getModel().setValue(KEY_DY_REPO, dynRepoValue);
                }
            }
        }
        // Meta
        else if (StringUtils.equals(repoType, "meta")) {
            tab.activeTab(KEY_TAB_PAGE_META);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(false, MODE);

            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                List<String> metaId = repoAction.getMetaIdList();
                // Meta ids are passed as an array, the form the multi-basedata field takes here.
                if (metaId != null) {
                    this.getModel().setValue(KEY_META_REPO, metaId.toArray());
                }
            }
        }
        // 通用
        else if (StringUtils.equals(repoType, "universal")) {
            this.activeUniversalRepoTab(tab);

            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                List<String> universalIdStrList = repoAction.getUniversalIdList();
                if (universalIdStrList != null) {
                    // Universal ids are saved as strings and turned back into Long, so a
                    // non-numeric saved id throws NumberFormatException here.
                    List<Long> universalIdList = universalIdStrList.stream().map(Long::valueOf).collect(Collectors.toList());
                    this.getModel().setValue(KEY_UNIVERSAL_REPO, universalIdList.toArray());
                }
            }
        }
        // 动态获取通用知识库
        else if (StringUtils.equals(repoType, "dynamic_universal")) {
            this.activeDyUniversalRepoTab(tab);
            if (loadData) {
                RepoAction repoAction = this.getAction(flow);
                Optional<ParamDefinition> universalRepoMapperDef = repoAction.getParamByName("DEFAULT_GROUP", "universalRepoMapper");
                if (universalRepoMapperDef.isPresent()) {
                    // The same reference-to-combo-value conversion as the dynamic branch, read
                    // from the universalRepoMapper parameter.
                    String dynUniversalRepoValue = RefrenceParam.getParamValue(universalRepoMapperDef.get().getReferencePath().getNodeId(),
                            universalRepoMapperDef.get().getReferencePath().getOutputParamName());
                    this.getModel().setValue(KEY_DY_UNIVERSAL_REPO, dynUniversalRepoValue);
                }
            }
        }
    }

    /**
     * 切换知识库版本
     * 根据知识库版本设置知识库类型下拉项，已保存的类型不在下拉项中时取第一项
     */
    private void knowledgeVersionSwitch() {
        ComboEdit repoTypeComboEdit = this.getControl(KEY_SELECT_REPO_TYPE);
        List<ComboItem> comboItemList = this.getSelectRepoTypeComboItems();
        repoTypeComboEdit.setComboItems(comboItemList);

        if (CollectionUtils.isNotEmpty(comboItemList)) {
            String savedRepoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
            Set<String> comboItemValueSet = comboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            // For example, a saved "select" type while old knowledge is off is not in the list, so
            // the first combo item replaces it and the field is refreshed.
            if (savedRepoType == null || !comboItemValueSet.contains(savedRepoType)) {
                this.getModel().setValue(KEY_SELECT_REPO_TYPE, comboItemList.get(0).getValue());
                this.getView().updateView(KEY_SELECT_REPO_TYPE);
            }
        }
    }

    private List<ComboItem> getSelectRepoTypeComboItems() {
        List<ComboItem> comboItemList = new ArrayList<>(16);
        for (SelectRepoTypeEnum typeEnum : SelectRepoTypeEnum.values()) {
            ComboItem comboItem = new ComboItem(new LocaleString(typeEnum.getName()), typeEnum.getId());
            // SELECT and DYNAMIC are the older repo types, listed only while RepoService reports
            // the old knowledge base is in use.
            boolean isOldKnowledge = (typeEnum == SelectRepoTypeEnum.SELECT || typeEnum == SelectRepoTypeEnum.DYNAMIC);
            // 未使用旧版知识库时不显示旧版的选项
            if (RepoService.isUsingOldKnowledge() || !isOldKnowledge) {
                comboItemList.add(comboItem);
            }
        }

        // 根据系统参数判断是否添加结构化知识库
        if(this.structureRepoEnable()){
            // Structure is appended last, so knowledgeVersionSwitch picks it as the default only
            // when it is the only item.
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("结构化知识库", "SelectRepoTypeEnum_2", "ai-gai-core", new Object[0])), "structure"));
        }
        return comboItemList;
    }

    /**
     * 是否启用结构化知识库下拉框
     */
    private boolean structureRepoEnable(){
        // The parameter table is queried each time the type combo is built, and only the first
        // matching row is used.
        DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag", new QFilter("name", "=", KEY_STRUCTURE_REPO_ENABLE).toArray());
        if(configs.length > 0 ){
            String value = configs[0].getString("value");
            String valueTag = configs[0].getString("value_tag");
            // 取value_tag的值，如果没获取到，兜底取value
            String paramValue = kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
            return "1".equalsIgnoreCase(paramValue);
        }
        return false;
    }

    /**
     * 构建知识库输出树界面
     *
     * @return List<ParamDefinition>
     */
    private static List<ParamDefinition> buildOutputTreeView(String repoType) {
        // Each repo type maps to a result class whose annotated item bean becomes the element
        // definition named item. Select and dynamic share the document result, and both universal
        // types share the universal result.
        String itemParamName = "item";
        ParamDefinition repoItemParamDef = null;
        switch (repoType) {
            case "select":
            case "dynamic":
                repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(new DocumentRepoResult().getItemsClass(), itemParamName);
                break;
            case "structure":
                repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(new StructuredRepoResult().getItemsClass(), itemParamName);
                break;
            case "meta":
                repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(new MetaRepoResult().getItemsClass(), itemParamName);
                break;
            case "universal":
            case "dynamic_universal":
                repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(new UniversalRepoResult().getItemsClass(), itemParamName);
                break;
            default:
                // A null type fails earlier, because a switch on a null string throws
                // NullPointerException.
                throw new KDBizException(Errors.notSupportRepoType(repoType));
        }

        // The output is a single public array parameter named outputList whose element type is the
        // item definition.
        return Collections.singletonList(
                ParamDefinitionBuilder.array("outputList", repoItemParamDef).asOutput().makePublic().description("知识库输出").build()
        );
    }

    /**
     * 激活通用知识库tap
     *
     * @param tab
     */
    private void activeUniversalRepoTab(Tab tab) {
        tab.activeTab(KEY_TAB_PAGE_UNIVERSAL);
        // The universal types use KEY_UNIVERSAL_MODE and the rerank model list instead of the
        // plain mode field.
        this.getView().setVisible(false, MODE);
        this.getView().setVisible(true, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
        String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        // This only hides similarity; showing it again relies on handleRepoTypeChange having made
        // it visible just before.
        if (StringUtils.equals(universalMode, "TEXT_QA")) {
            this.getView().setVisible(false, SIMILARITY);
        }
        // Refreshes the rerank model items each time a universal tab is activated, so the selected
        // model is always one that is offered.
        this.initRerankList();
    }

    /**
     * 激活动态获取通用知识库 tap
     *
     * @param tab
     */
    private void activeDyUniversalRepoTab(Tab tab) {
        tab.activeTab(KEY_TAB_PAGE_DYNAMIC_UNIVERSAL);
        this.getView().setVisible(false, MODE);
        // Same visibility rules as activeUniversalRepoTab, applied on the dynamic-universal tab
        // page.
        this.getView().setVisible(true, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
        String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        if (StringUtils.equals(universalMode, "TEXT_QA")) {
            this.getView().setVisible(false, SIMILARITY);
        }
        this.initRerankList();
    }

    /**
     * 知识库类型是 通用知识库，需要判断知识库是否为空
     *
     * @return String
     */
    private String checkUniversalRepo() {
        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        // Only the "universal" type is checked; "dynamic_universal" and the other types pass with
        // an empty message.
        if (StringUtils.equals(repoType, "universal")) {
            MulBasedataDynamicObjectCollection universalColl = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_UNIVERSAL_REPO);
            if (universalColl == null || universalColl.isEmpty()) {
                return ResManager.loadKDString("请选择通用知识库。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * 重排序值开启时必须选择重排序模型
     *
     * @return String
     */
    private String checkRerankModel() {
        Boolean reRank = (Boolean) this.getModel().getValue(RE_RANK);
        String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
        // Applies to every repo type, including those with the rerank model field hidden, so an
        // enabled rerank flag with no model blocks the save.
        if (reRank && StringUtils.isBlank(rerankModelNumber)) {
            return ResManager.loadKDString("请配置重排序模型。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * 数据保存到 flow对象中
     *
     * @param repoAction RepoAction
     */
    private void saveInputData(RepoAction repoAction) {
        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        repoAction.setRepoType(repoType);
        // 重排序
        Boolean reRank = (Boolean) this.getModel().getValue(RE_RANK);
        // The universal branch below sets the same flag again with the same value.
        repoAction.setReRank(reRank);

        // 零散知识库检索模式
        String mode = (String) this.getModel().getValue(MODE);
        // 选择
        if (StringUtils.equals(repoType, "select")) {
            // 选择知识库
            DynamicObjectCollection repoDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_REPO);
            if (repoDoc != null) {
                List<Long> reopList = new ArrayList<>();
                for (DynamicObject row : repoDoc) {
                    // The row's property at index 2 is read as the repo reference; rows with
                    // nothing there are skipped.
                    if (null != row.getDynamicObject(2)) {
                        reopList.add((Long) row.getDynamicObject(2).getPkValue());
                    }
                }
                repoAction.setRepoList(reopList);
            }
        }
        // 结构化知识库
        else if (StringUtils.equals(repoType, "structure")) {
            // 结构化知识库
            DynamicObject structure = (DynamicObject) this.getModel().getValue(KEY_DY_STRUCTURE);
            if (structure != null) {
                // The structure object's id property is cast to Long and stored; with no structure
                // selected the action keeps its previous structure id.
                repoAction.setStructureId((Long) structure.get("id"));
            }
        }
        // 动态获取
        else if (StringUtils.equals(repoType, "dynamic")) {
            // 获取知识库
            String dyRepo = (String) this.getModel().getValue(KEY_DY_REPO);
            // A blank selection adds no parameter, because buildMapperDef returns an empty
            // Optional for it.
            this.buildMapperDef(dyRepo, "repoMapper").ifPresent(paramDefinition -> repoAction.addParam("DEFAULT_GROUP", paramDefinition));
        }
        // Meta
        else if (StringUtils.equals(repoType, "meta")) {
            // meta 知识库
            MulBasedataDynamicObjectCollection metas = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_META_REPO);
            if (metas != null && !metas.isEmpty()) {
                List<String> metaIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : metas) {
                    // Each element's fbasedataid object supplies the meta id, cast directly to
                    // String.
                    metaIdList.add((String) ((DynamicObject) dynamicObject.getDynamicObject("fbasedataid")).getPkValue());
                }
                repoAction.setMetaIdList(metaIdList);
            }
        }
        // 通用
        else if (StringUtils.equals(repoType, "universal")) {
            repoAction.setReRank(reRank);

            // 通用知识库
            MulBasedataDynamicObjectCollection universalColl = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_UNIVERSAL_REPO);
            if (universalColl != null && !universalColl.isEmpty()) {
                List<String> universalIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : universalColl) {
                    // Universal ids are stored as strings through String.valueOf, which
                    // handleRepoTypeChange parses back with Long.valueOf.
                    universalIdList.add(String.valueOf(((DynamicObject) dynamicObject.getDynamicObject("fbasedataid")).getPkValue()));
                }
                repoAction.setUniversalIdList(universalIdList);
            }
            mode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            // 获取通用知识库
            String dyRepo = (String) this.getModel().getValue(KEY_DY_UNIVERSAL_REPO);
            this.buildMapperDef(dyRepo, "universalRepoMapper").ifPresent(paramDefinition -> repoAction.addParam("DEFAULT_GROUP", paramDefinition));
            mode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        }

        // 检索配置
        BigDecimal topK = (BigDecimal) this.getModel().getValue(TOPK);
        BigDecimal similarity = (BigDecimal) this.getModel().getValue(SIMILARITY);
        reRank = (Boolean) this.getModel().getValue(RE_RANK);
        // A missing rerank flag is saved as false.
        reRank = reRank == null ? false : reRank;
        String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
        RetrievalConfig retrievalConfig
                = new RetrievalConfig(mode, topK.intValue(), similarity.floatValue(), reRank, rerankModelNumber);
        repoAction.setRetrievalConfig(retrievalConfig);
    }

    /**
     * 初始化重排序下拉框
     */
    private void initRerankList() {
        ComboEdit rerankComboEdit = this.getView().getControl(RE_RANK_MODEL_LIST);
        List<ComboItem> rerankComboItemList = GaiFieldTypeInitUtils.createRerankComboItem();
        // For example, a saved model "m2" when only "m1" is offered is replaced by "m1"; a blank
        // model also gets the first item.
        if (!rerankComboItemList.isEmpty()) {
            rerankComboEdit.setComboItems(rerankComboItemList);
            String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
            Set<String> rerankNumberSet = rerankComboItemList.stream()
                    .map(ComboItem::getValue).collect(Collectors.toSet());
            if (StringUtils.isBlank(rerankModelNumber) || !rerankNumberSet.contains(rerankModelNumber)) {
                this.getModel().setValue(RE_RANK_MODEL_LIST, rerankComboItemList.get(0).getValue());
            }
        } else {
            // With no rerank models, the items and the value are cleared, so checkRerankModel
            // fails while rerank is on.
            rerankComboEdit.setComboItems(null);
            this.getModel().setValue(RE_RANK_MODEL_LIST, null);
        }
    }

    /**
     * 构建实体 参数定义
     *
     * @param sourceParam
     * @return 构建实体 参数定义
     */
    private Optional<ParamDefinition> buildMapperDef(String sourceParam, String newParamName) {
        if (StringUtils.isNotBlank(sourceParam)) {
            // For example, "3#docs" gives node id 3 and parameter docs; a non-numeric node id
            // throws NumberFormatException, and a value without "#" throws
            // ArrayIndexOutOfBoundsException.
            String[] arr = sourceParam.split(SEPERATOR);
            int selNodeId = Integer.parseInt(arr[0]);
            String param = arr[1];
            BasicParamDefinition paramDefinition =
                    ParamDefinitionBuilder.string(newParamName).reference(ParamPathBuilder.builder(String.valueOf(selNodeId), param).build()).makePrivate().asInput().build();
            return Optional.of(paramDefinition);
        }
        return Optional.empty();
    }

}
