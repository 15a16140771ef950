/*
 * Drives the settings form for a knowledge-base retrieval node in a process flow, moving data
 * between one RepoAction in the Flow and the form model. initData finds the action by the "nodeId"
 * custom parameter and fills the repository fields for the saved repo type, the retrieval settings
 * and the input and output rows. afterBindData and propertyChanged switch the active tab and field
 * visibility when the repo type or the universal search mode changes. nodeValidate chains three
 * checks and reports the first message. saveDataToFlow writes the model back into the same
 * RepoAction, turning parameter-source combo values of the form "nodeId#varName" into VarMapper
 * objects.
 */
package kd.ai.gai.plugin.process.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.enuz.repo.SelectRepoTypeEnum;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The overridden hooks (setComboItem, initData, nodeValidate, saveDataToFlow) are what the shared
 * process-node base class calls; the string constants below are the model property, entry and
 * control keys of this node's form, and KEY_DY_STRUCTURE and KEY_ENTRYENTITY_STRUCTURE share the
 * key "structure".
 */
public class GaiProcessRepoSetPlugin extends AbstractGaiProcessSetPlugin {

    private static final Log log = LogFactory.getLog(GaiProcessRepoSetPlugin.class);

    /**
     * 文档知识库行
     */
    private static final String KEY_ENTRYENTITY_REPO = "repo";

    /**
     * 结构化知识库行
     */
    private static final String KEY_ENTRYENTITY_STRUCTURE = "structure";


    /**
     * 入参行
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";

    /**
     * 出参行
     */
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    /**
     * 入参类型
     */
    private static final String KEY_INPUT_TYPE = "input_type";
    /**
     * 入参名称
     */
    private static final String KEY_INPUT_NAME = "input_name";

    /**
     * 入参说明
     */
    private static final String KEY_INPUT_DESC = "input_desc";

    /**
     * 是否必填
     */
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";

    /**
     * 参数来源
     */
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    /**
     * 出参类型
     */
    private static final String KEY_OUTPUT_TYPE = "output_type";
    /**
     * 出参名称
     */
    private static final String KEY_OUTPUT_NAME = "output_name";

    /**
     * 出参说明
     */
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * 参数来源
     */
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * 知识库版本选择
     */
    private static final String KEY_TAB_REPO = "tabrepo";

    /**
     * 文档知识库页签
     */
    private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";

    /**
     * 动态知识库页签
     */
    private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";

    /**
     * 结构化知识库页签
     */
    private static final String KEY_TAB_PAGE_STRUCTURE = "tabpagestructure";

    /**
     * 元模型知识库页签
     */
    private static final String KEY_TAB_PAGE_META = "tabpagemeta";

    /**
     * 通用知识库页签
     */
    private static final String KEY_TAB_PAGE_UNIVERSAL = "tabpageuniversal";

    /**
     * 动态知识库(通用)页签
     */
    private static final String KEY_TAB_PAGE_DYNAMIC_UNIVERSAL = "tabpagedynamicuniversal";

    /**
     * 文档知识库工具栏
     */
    private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";

    /**
     * 检索模式
     */
    private static final String KEY_MODE = "mode";

    /**
     * 通用知识库检索模式
     */
    private static final String KEY_UNIVERSAL_MODE = "universalmode";

    /**
     * 知识库类型
     */
    private static final String KEY_SELECT_REPO_TYPE = "selectrepotype";

    /**
     * 动态知识库
     */
    private static final String KEY_DY_REPO = "dyrepo";

    /**
     * 元模型知识库
     */
    private static final String KEY_META_REPO = "metarepo";

    /**
     * 通用知识库
     */
    private static final String KEY_UNIVERSAL_REPO = "universalrepo";

    /**
     * 结构化知识库
     */
    private static final String KEY_DY_STRUCTURE = "structure";

    /**
     * 动态知识库(通用)
     */
    private static final String KEY_DY_UNIVERSAL_REPO = "dyuniversalrepo";

    /**
     * 分隔符
     */
    private static final String SEPERATOR = "#";

    /**
     * 模式 mode
     */
    private static final String MODE = "mode";

    /**
     * 是否重排序 rerank
     */
    private static final String RE_RANK = "rerank";

    /**
     * 重排序模型 rerankmodellist
     */
    private static final String RE_RANK_MODEL_LIST = "rerankmodellist";

    /**
     * 最大召回数 topK
     */
    private static final String TOPK = "topk";

    /**
     * 最小匹配度 similarity
     */
    private static final String SIMILARITY = "similarity";

    /**
     * 知识库 repoid
     */
    private static final String REPOID = "repoid";


    /**
     * Fills five combo controls: input parameter sources, dynamic document repo, input type,
     * output type, and, through setDyUniversalComboItems, the dynamic universal repo.
     */
    @Override
    protected void setComboItem() {
        // The input-source list offers every referenceable parameter except chat history; the same
        // config object is then narrowed for the second query, so its first setting carries over.
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setAddUserChatHistory(false);
        List<ComboItem> paramItems = getComboItem(config);
        ComboEdit inputSourceParam =  (ComboEdit) this.getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);

        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);

        // The dynamic document repo combo only offers string parameters produced by custom-option
        // or preset-option nodes; its selected value is later split on "#" by buildVarMapper.
        List<String> paramTypeList = new ArrayList<>(1);
        paramTypeList.add(VarFieldType.STRING.getType());
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        config.setOnlyNodeTypeList(nodeTypeList);
        config.setOnlyParamTypeList(paramTypeList);
        paramItems = getComboItem(config);
        ComboEdit dyRepo = (ComboEdit) this.getControl(KEY_DY_REPO);
        dyRepo.setComboItems(paramItems);

        // A single item list is built once and given to both the input and output type combos, so
        // both offer the same variable types.
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit =  (ComboEdit) this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);

        ComboEdit outputEdit =  (ComboEdit) this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);

        setDyUniversalComboItems();
    }

    /**
     * Unlike the dynamic document list, this one also admits Start node outputs and sets no
     * parameter-type restriction, so a parameter of any type from these three node kinds can be
     * picked.
     */
    public void setDyUniversalComboItems() {
        List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
        nodeTypeList.add(ProcessNodeType.CusOption);
        nodeTypeList.add(ProcessNodeType.PresetOption);
        nodeTypeList.add(ProcessNodeType.Start);
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setAddUserChatHistory(false);
        config.setAddUserInput(false);
        config.setOnlyNodeTypeList(nodeTypeList);
        List<ComboItem> paramItems = getComboItem(config);
        ComboEdit dyRepo = (ComboEdit) this.getControl(KEY_DY_UNIVERSAL_REPO);
        dyRepo.setComboItems(paramItems);
    }

    /**
     * The must-input and output source columns are hidden on every bind; the repo type is
     * normalised before the tab is chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.getView().setVisible(Boolean.FALSE, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM);

        knowledgeVersionSwitch();

        // Read only after knowledgeVersionSwitch, because that call may have replaced a saved
        // value that is no longer offered.
        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        knowledgeTypeSwitch(repoType);
    }

    /**
     * Resets two shared states first: similarity is shown again (universal tabs hide it for
     * TEXT_QA) and the document toolbar is hidden. A null or unknown type gets only these resets
     * and leaves the active tab unchanged.
     */
    private void knowledgeTypeSwitch(String repoType) {
        Tab tab = (Tab) this.getControl(KEY_TAB_REPO);
        this.getView().setVisible(true, "similarity");
        this.getView().setVisible(false, KEY_TOOL_BAR_SELECT_REPO);
        // Only the document ("select") branch shows the repo toolbar; the others leave it hidden
        // by the reset above.
        if (StringUtils.equals(repoType, "select")) {
            tab.activeTab(KEY_TAB_PAGE_SELECT);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE, KEY_TOOL_BAR_SELECT_REPO);
        } else if (StringUtils.equals(repoType, "structure")) {
            // 结构化知识库不需要检索模式选择
            tab.activeTab(KEY_TAB_PAGE_STRUCTURE);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(false, MODE);
        } else if (StringUtils.equals(repoType, "dynamic")) {
            tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE);
        } else if (StringUtils.equals(repoType, "meta")) {
            tab.activeTab(KEY_TAB_PAGE_META);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(false, MODE);
        } else if (StringUtils.equals(repoType, "universal")) {
            // Both universal variants delegate to helpers that also reload the rerank model
            // options.
            activeUniversalRepoTab(tab);
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            activeDyUniversalRepoTab(tab);
        }
    }

    /**
     * Rebuilds the repo-type options and makes sure the model holds one of them: a null saved
     * type, or one not in the new list, is replaced by the first option and the field is
     * refreshed. Example: a node saved as "dynamic" while old knowledge is off gets the first
     * listed type. With an empty list the saved value is left as is.
     */
    private void knowledgeVersionSwitch() {
        ComboEdit repoTypeComboEdit = (ComboEdit) this.getControl(KEY_SELECT_REPO_TYPE);
        List<ComboItem> comboItemList = getSelectRepoTypeComboItems();
        repoTypeComboEdit.setComboItems(comboItemList);

        if (CollectionUtils.isNotEmpty(comboItemList)) {
            String savedRepoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
            Set<String> comboItemValueSet = comboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            if (savedRepoType == null || !comboItemValueSet.contains(savedRepoType)) {
                this.getModel().setValue(KEY_SELECT_REPO_TYPE, comboItemList.get(0).getValue());
                this.getView().updateView(KEY_SELECT_REPO_TYPE);
            }
        }
    }

    /**
     * Walks SelectRepoTypeEnum in declaration order; SELECT and DYNAMIC are kept only while
     * RepoService reports old knowledge in use, and every other constant is always added.
     */
    private List<ComboItem> getSelectRepoTypeComboItems() {
        List<ComboItem> comboItemList = new ArrayList<>(16);
        for (SelectRepoTypeEnum typeEnum : SelectRepoTypeEnum.values()) {
            ComboItem comboItem = new ComboItem(new LocaleString(typeEnum.getName()), typeEnum.getId());
            boolean isOldKnowledge = typeEnum == SelectRepoTypeEnum.SELECT || typeEnum == SelectRepoTypeEnum.DYNAMIC;
            if (RepoService.isUsingOldKnowledge() || !isOldKnowledge) {
                comboItemList.add(comboItem);
            }
        }
        // The structure option does not come from the enum; it is appended last with the literal
        // value "structure" that the string branches elsewhere compare against.
        if (structureRepoEnable()) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("结构化知识库", "SelectRepoTypeEnum_2", "ai-gai-core", new Object[0])), "structure"));
        }
        return comboItemList;
    }

    /**
     * Reads the STRUCTURE_REPO_ENABLE row from gai_n2a_param_config; only the first matching row
     * counts and a missing row means disabled.
     */
    private boolean structureRepoEnable() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag",
                new QFilter("name", "=", ParamConfigEnum.STRUCTURE_REPO_ENABLE.getId()).toArray());
        if (configs.length > 0) {
            String value = configs[0].getString("value");
            String valueTag = configs[0].getString("value_tag");
            // A non-empty value_tag overrides value. Example: value "0" with value_tag "1" gives
            // "1" and enables the option; value "1" with an empty tag also enables it.
            String paramValue = kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
            if ("1".equalsIgnoreCase(paramValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition: the form is opened with an integer "nodeId" custom parameter naming a
     * RepoAction in the current flow.
     */
    @Override
    public void initData() {
        Flow flow = this.getFlow();
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam("nodeId");

        RepoAction repoAction = (RepoAction) flow.findActionById(nodeId);

        String repoType = repoAction.getRepoType();
        // The type is set before the branches, and each branch repeats the tab and visibility
        // choice of knowledgeTypeSwitch, without the toolbar or similarity resets.
        this.getModel().setValue(KEY_SELECT_REPO_TYPE, repoType);
        Tab tab = (Tab) this.getControl(KEY_TAB_REPO);
        if (StringUtils.equals(repoType, "select")) {
            tab.activeTab(KEY_TAB_PAGE_SELECT);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE);

            // Document repos: loads repo-info objects for the saved ids and creates one entry row
            // per loaded object, so the row count follows the loaded result and not the id list.
            List<Long> repoList = repoAction.getRepoList();
            if (CollectionUtils.isNotEmpty(repoList)) {
                DynamicObject[] doArr = BusinessDataServiceHelper.load(repoAction.getRepoList().toArray(),
                        BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_REPO_INFO.getId()).getDynamicObjectType());

                if (doArr.length > 0) {
                    // Rows are created in one batch first, then each row index 0..n-1 gets the
                    // matching loaded object in its repoid field.
                    this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_REPO, doArr.length);
                    for (int i = 0; i < doArr.length; i++) {
                        this.getModel().setValue(REPOID, doArr[i], i);
                    }
                }
            }
        } else if (StringUtils.equals(repoType, "structure")) {
            tab.activeTab(KEY_TAB_PAGE_STRUCTURE);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(false, MODE);
            // The saved structure id is set straight onto the basedata field as its primary key; a
            // null id leaves the field empty.
            Long structureId = repoAction.getStructureId();
            if (structureId != null) {
                this.getModel().setValue(KEY_DY_STRUCTURE, structureId);
            }
        } else if (StringUtils.equals(repoType, "dynamic")) {
            tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(true, MODE);

            VarMapper repoMapper = repoAction.getRepoMapper();
            if (repoMapper != null) {
                // The combo value is rebuilt from the mapper's output node id and variable name;
                // clickRepo later splits the stored combo value on "#" back into those two parts.
                String dynamicRepoValue = RefrenceParam.getParamValue(repoMapper.getOutNodeId(), repoMapper.getOutVarName());
                this.getModel().setValue(KEY_DY_REPO, dynamicRepoValue);
            }

        } else if (StringUtils.equals(repoType, "meta")) {

            tab.activeTab(KEY_TAB_PAGE_META);
            this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
            this.getView().setVisible(false, MODE);

            List<String> metaId = repoAction.getMetaIdList();
            if (metaId != null) {
                // Metadata ids are kept as strings and set as an array of primary keys on the
                // multi-basedata field.
                this.getModel().setValue(KEY_META_REPO, metaId.toArray());
            }

        } else if (StringUtils.equals(repoType, "universal")) {
            // 通用知识库
            activeUniversalRepoTab(tab);

            List<String> universalIdStrList = repoAction.getUniversalIdList();
            if (universalIdStrList != null) {
                // Universal ids are stored as strings in the action and converted to Long here; a
                // non-numeric id makes Long.valueOf throw NumberFormatException.
                List<Long> universalIdList = universalIdStrList.stream().map(Long::valueOf).collect(Collectors.toList());
                this.getModel().setValue(KEY_UNIVERSAL_REPO, universalIdList.toArray());
            }

        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            // 动态知识库(通用)
            activeDyUniversalRepoTab(tab);

            VarMapper repoMapper = repoAction.getUniversalRepoMapper();
            if (repoMapper != null) {
                String dynamicRepoValue = RefrenceParam.getParamValue(repoMapper.getOutNodeId(), repoMapper.getOutVarName());
                this.getModel().setValue(KEY_DY_UNIVERSAL_REPO, dynamicRepoValue);
            }

        }

        // 检索配置
        RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
        // RetrievalConfig holds one mode, so it is copied into both the standard and the universal
        // mode fields; clickRepo chooses which field to save back from the repo type.
        if (retrievalConfig != null) {
            this.getModel().setValue(KEY_MODE, retrievalConfig.getMode());
            this.getModel().setValue(KEY_UNIVERSAL_MODE, retrievalConfig.getMode());
            this.getModel().setValue(TOPK, retrievalConfig.getTopK());
            this.getModel().setValue(SIMILARITY, retrievalConfig.getSimilarity());
            this.getModel().setValue(RE_RANK, retrievalConfig.isReRank());
            this.getModel().setValue(RE_RANK_MODEL_LIST, retrievalConfig.getRerankModelNumber());
        }

        // 出入参
        loadMessage(repoAction);
        loadRefrenceParams(repoAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);

        // Runs after the retrieval settings are loaded, so a saved rerank model is kept only while
        // it is still among the offered options.
        initRerankList();
    }

    /**
     * The metadata repo picker opens with model type "KMModel" and drops every record whose
     * business app number is "tpl".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit repo = (BasedataEdit) this.getControl(KEY_META_REPO);
        repo.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
                // 过滤掉tpl模型
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
                evt.setCustomQFilters(qFilters);
            }
        });
    }

    /**
     * Rebuilds both parameter entries from the action. Input: a null or empty var list gives one
     * default "query" string row; otherwise one row per Var in list order. Output: only a null
     * list gives the default "outputList" array-object row, so an empty list leaves the output
     * entry empty.
     */
    private void loadMessage(RepoAction repoAction) {
        List<Var> varList = repoAction.getVarList();
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
        // The data entity is requested with entries loaded before the entry collection is read and
        // cleared.
        this.getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        inputDoc.clear();
        if (varList == null || varList.size() == 0) {
            //如果为空，则设置默认的参数
            DynamicObject row = new DynamicObject(entryType);
            row.set("input_name", "query");
            row.set("input_type", VarFieldType.STRING.getType());
            row.set("input_desc", ResManager.loadKDString("知识库检索入参", "GaiProcessKnowledgeSetPlugin_0", "ai-gai-plugin", new Object[0]));
            inputDoc.add(row);
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
        } else {
            for (Var var : varList) {
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_INPUT_NAME, var.getName());
                row.set(KEY_INPUT_TYPE, var.getType());
                row.set(KEY_INPUT_DESC, var.getDesc());
                inputDoc.add(row);
                this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            }
        }

        // The output rows are built the same way as the input rows, each with name, type and
        // description.
        List<Var> outputVars = repoAction == null ? null : repoAction.getOutputVarList();
        EntryType outputEntryType
                = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
        this.getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        outputDoc.clear();
        // saveDataToFlow stores null when the output entry is empty, so that case comes back here
        // as the default row.
        if (outputVars == null) {
            DynamicObject row = new DynamicObject(outputEntryType);
            row.set(KEY_OUTPUT_NAME, "outputList");
            row.set(KEY_OUTPUT_TYPE, VarFieldType.ARRAY_OBJECT.getType());
            outputDoc.add(row);
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        } else {
            for (Var var : outputVars) {
                DynamicObject row = new DynamicObject(outputEntryType);
                row.set(KEY_OUTPUT_NAME, var.getName());
                row.set(KEY_OUTPUT_TYPE, var.getType());
                row.set(KEY_OUTPUT_DESC, var.getDesc());
                outputDoc.add(row);
                this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }
        }
    }

    /**
     * Repo-type changes re-run the tab switch with the new value; universal-mode changes toggle
     * similarity; parameter-name edits go to the inherited validateNodeVarName together with the
     * matching entry key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (KEY_SELECT_REPO_TYPE.equals(propertyName)) {
            // Only the first change in the set is used.
            String repoType = (String) e.getChangeSet()[0].getNewValue();
            knowledgeTypeSwitch(repoType);
        }
        if (KEY_UNIVERSAL_MODE.equals(propertyName)) {
            String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
            // Only the TEXT_QA universal mode hides similarity; any other value, blank included,
            // shows it again.
            if (StringUtils.equals(universalMode, "TEXT_QA")) {
                this.getView().setVisible(false, SIMILARITY);
            } else {
                this.getView().setVisible(true, SIMILARITY);
            }
        }
        if (propertyName.equals(KEY_INPUT_NAME)) {
            // 处理input_name
            ChangeData data = e.getChangeSet()[0];
            this.validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            // 处理output_name
            ChangeData data = e.getChangeSet()[0];
            this.validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
    }

    /**
     * Hides the standard mode and shows the universal mode and rerank model fields. It only ever
     * hides similarity (for TEXT_QA) and never shows it; knowledgeTypeSwitch makes it visible
     * beforehand.
     */
    private void activeUniversalRepoTab(Tab tab) {
        tab.activeTab(KEY_TAB_PAGE_UNIVERSAL);
        this.getView().setVisible(false, MODE);
        this.getView().setVisible(true, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
        String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        if (StringUtils.equals(universalMode, "TEXT_QA")) {
            this.getView().setVisible(false, SIMILARITY);
        }
        initRerankList();
    }

    /**
     * Same steps as activeUniversalRepoTab except for the tab activated; both reload the rerank
     * model options.
     */
    private void activeDyUniversalRepoTab(Tab tab) {
        tab.activeTab(KEY_TAB_PAGE_DYNAMIC_UNIVERSAL);
        this.getView().setVisible(false, MODE);
        this.getView().setVisible(true, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
        String universalMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        if (StringUtils.equals(universalMode, "TEXT_QA")) {
            this.getView().setVisible(false, SIMILARITY);
        }
        initRerankList();
    }

    /**
     * The checks run repo, then retrieval, then input parameters, and stop at the first non-blank
     * message; that message decides ERROR, and a blank result gives PASS.
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        String validMessage = checkRepoConfig();
        if (StringUtils.isBlank(validMessage)) {
            validMessage = checkRetrievalConfig();
        }
        if (StringUtils.isBlank(validMessage)) {
            validMessage = checkInputParam();
        }
        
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
     * A blank type fails at once; a non-blank type matching no branch returns "" and passes this
     * check.
     */
    private String checkRepoConfig() {
        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        if (StringUtils.isBlank(repoType)) {
            return ResManager.loadKDString("请选择知识库类型。", "GaiProcessRepoSetPlugin_1", "ai-gai-plugin", new Object[0]);
        }
        if (StringUtils.equals(repoType, "select")) {
            return checkDocRepo();
        } else if (StringUtils.equals(repoType, "structure")) {
            return checkStructureRepo();
        } else if (StringUtils.equals(repoType, "dynamic")) {
            return checkDyDocRepo();
        } else if (StringUtils.equals(repoType, "meta")) {
            return checkMetaRepo();
        } else if (StringUtils.equals(repoType, "universal")) {
            return checkUniversalRepo();
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            return checkDyUniversalRepo();
        }
        return "";
    }

    /**
     * The document repo check only counts entry rows and does not look inside them.
     */
    private String checkDocRepo() {
        DynamicObjectCollection doColl = this.getModel().getEntryEntity(KEY_ENTRYENTITY_REPO);
        if (doColl == null || doColl.isEmpty()) {
            return ResManager.loadKDString("请选择文档知识库。", "GaiProcessRepoSetPlugin_0", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * The structure field holds the referenced object here, even though initData set it from a
     * bare id.
     */
    private String checkStructureRepo() {
        DynamicObject doColl = (DynamicObject) this.getModel().getValue(KEY_DY_STRUCTURE);
        if (doColl == null) {
            return ResManager.loadKDString("请选择结构化知识库。", "GaiProcessRepoSetPlugin_2", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * Both dynamic variants pass when any "nodeId#varName" source is chosen.
     */
    private String checkDyDocRepo() {
        String dyRepo = (String) this.getModel().getValue(KEY_DY_REPO);
        if (StringUtils.isBlank(dyRepo)) {
            return ResManager.loadKDString("请选择动态知识库(文档)。", "GaiProcessRepoSetPlugin_3", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * Metadata and universal repos need at least one selected record in their multi-basedata
     * field.
     */
    private String checkMetaRepo() {
        MulBasedataDynamicObjectCollection baseDoColl
                = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_META_REPO);
        if (baseDoColl == null || baseDoColl.isEmpty()) {
            return ResManager.loadKDString("请选择元模型知识库。", "GaiProcessRepoSetPlugin_4", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    private String checkUniversalRepo() {
        MulBasedataDynamicObjectCollection universalColl
                = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_UNIVERSAL_REPO);
        if (universalColl == null || universalColl.isEmpty()) {
            return ResManager.loadKDString("请选择通用知识库。", "GaiProcessRepoSetPlugin_5", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    private String checkDyUniversalRepo() {
        String dyRepo = (String) this.getModel().getValue(KEY_DY_UNIVERSAL_REPO);
        if (StringUtils.isBlank(dyRepo)) {
            return ResManager.loadKDString("请选择动态知识库(通用)。", "GaiProcessRepoSetPlugin_6", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * topK and similarity are required for every type. Universal types read the universal mode and
     * also need a rerank model while rerank is on; other types read the standard mode. Meta and
     * structure types return before the mode check. Example: "meta" with a blank mode passes,
     * while "dynamic" with a blank mode gets the mode message.
     */
    private String checkRetrievalConfig() {
        BigDecimal topK = (BigDecimal) this.getModel().getValue(TOPK);
        if (topK == null) {
            return ResManager.loadKDString("请配置最大召回数量。", "GaiProcessRepoSetPlugin_7", "ai-gai-plugin", new Object[0]);
        }
        BigDecimal similarity = (BigDecimal) this.getModel().getValue(SIMILARITY);
        if (similarity == null) {
            return ResManager.loadKDString("请配置最小匹配度。", "GaiProcessRepoSetPlugin_8", "ai-gai-plugin", new Object[0]);
        }

        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        String searchMode = null;
        // 通用知识库和动态知识库(通用)获取通用检索模式
        if (StringUtils.equalsAny(repoType, "dynamic_universal", "universal")) {
            searchMode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);

            // 开启重排序但未配置重排序模型时提示
            Boolean reRank = (Boolean) this.getModel().getValue(RE_RANK);
            String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
            if (reRank && StringUtils.isBlank(rerankModelNumber)) {
                return ResManager.loadKDString("请配置重排序模型。", "GaiProcessRepoSetPlugin_9", "ai-gai-plugin", new Object[0]);
            }
        } else {
            searchMode = (String) this.getModel().getValue(MODE);
        }

        if (StringUtils.equalsAny(repoType, "meta", "structure")) {
            // 元模型知识库和结构化知识库没有检索模式选择
            return "";
        }

        if (StringUtils.isBlank(searchMode)) {
            return ResManager.loadKDString("请配置检索模式。", "GaiProcessRepoSetPlugin_10", "ai-gai-plugin", new Object[0]);
        }
        return "";
    }

    /**
     * Needs at least one input row; each row needs name, type, description and source, checked in
     * that order, and the first gap ends the check. The default "query" row from loadMessage has
     * no source, so it fails until one is picked.
     */
    private String checkInputParam() {
        DynamicObjectCollection inputDoColl = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputDoColl == null || inputDoColl.isEmpty()) {
            return ResManager.loadKDString("请配置输入参数。", "GaiProcessRepoSetPlugin_11", "ai-gai-plugin", new Object[0]);
        }
        for (DynamicObject row : inputDoColl) {
            String name = row.getString(KEY_INPUT_NAME);
            if (StringUtils.isBlank(name)) {
                return ResManager.loadKDString("请配置输入参数名。", "GaiProcessRepoSetPlugin_12", "ai-gai-plugin", new Object[0]);
            }

            String type = row.getString(KEY_INPUT_TYPE);
            if (StringUtils.isBlank(type)) {
                return ResManager.loadKDString("请配置输入参数类型。", "GaiProcessRepoSetPlugin_13", "ai-gai-plugin", new Object[0]);
            }

            String desc = row.getString(KEY_INPUT_DESC);
            if (StringUtils.isBlank(desc)) {
                return ResManager.loadKDString("请配置输入参数说明。", "GaiProcessRepoSetPlugin_14", "ai-gai-plugin", new Object[0]);
            }

            String sourceParam = row.getString(KEY_INPUT_SOURCEPARAM);
            if (StringUtils.isBlank(sourceParam)) {
                return ResManager.loadKDString("请配置输入参数来源。", "GaiProcessRepoSetPlugin_15", "ai-gai-plugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Writes the form into the action whose id the inherited getNodeId returns.
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        clickRepo(flow, this.getNodeId());
    }

    /**
     * Updates the existing RepoAction in place. Only the fields of the current repo type are set;
     * fields of other types are not cleared and stay on the action as they were.
     */
    private void clickRepo(Flow flow, int nodeId) {
        // 知识库
        RepoAction repoAction = (RepoAction) flow.findActionById(nodeId);

        String repoType = (String) this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        repoAction.setRepoType(repoType);
        Boolean reRank = (Boolean) this.getModel().getValue(RE_RANK);
        repoAction.setReRank(reRank);

        // Starts from the standard mode; the two universal branches replace it with the universal
        // mode.
        String mode = (String) this.getModel().getValue(MODE);
        if (StringUtils.equals(repoType, "select")) {
            DynamicObjectCollection repoDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_REPO);
            if (repoDoc != null) {
                List<Long> reopList = new ArrayList<>();
                for (DynamicObject row : repoDoc) {
                    // Rows whose referenced object at property index 2 is null are skipped, so the
                    // saved list can be shorter than the entry.
                    if (null != row.getDynamicObject(2)) {
                        reopList.add((Long) row.getDynamicObject(2).getPkValue());
                    }
                }
                repoAction.setRepoList(reopList);
            }
        } else if (StringUtils.equals(repoType, "structure")) {
            DynamicObject structure = (DynamicObject) this.getModel().getValue(KEY_DY_STRUCTURE);
            if (structure != null) {
                repoAction.setStructureId((Long) structure.get("id"));
            }
        } else if (StringUtils.equals(repoType, "dynamic")) {
            String dyRepo = (String) this.getModel().getValue(KEY_DY_REPO);
            // Blank input gives a null mapper, which is still stored and replaces any earlier one;
            // the dynamic universal branch below stores a mapper only when a source is chosen.
            VarMapper llmMapper = buildVarMapper(dyRepo, "");
            repoAction.setRepoMapper(llmMapper);
        } else if (StringUtils.equals(repoType, "meta")) {
            MulBasedataDynamicObjectCollection metas
                    = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_META_REPO);
            if (metas != null && !metas.isEmpty()) {
                List<String> metaIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : metas) {
                    // Each multi-basedata row holds its referenced record under "fbasedataid";
                    // metadata keys are cast to String, while universal keys go through
                    // String.valueOf, matching the Long.valueOf in initData.
                    metaIdList.add((String) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
                }
                repoAction.setMetaIdList(metaIdList);
            }
        } else if (StringUtils.equals(repoType, "universal")) {
            repoAction.setReRank(reRank);
            MulBasedataDynamicObjectCollection universalColl
                    = (MulBasedataDynamicObjectCollection) this.getModel().getValue(KEY_UNIVERSAL_REPO);
            if (universalColl != null && !universalColl.isEmpty()) {
                List<String> universalIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : universalColl) {
                    universalIdList.add(String.valueOf(dynamicObject.getDynamicObject("fbasedataid").getPkValue()));
                }
                repoAction.setUniversalIdList(universalIdList);
            }
            mode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            String dyRepo = (String) this.getModel().getValue(KEY_DY_UNIVERSAL_REPO);
            if (StringUtils.isNotBlank(dyRepo)) {
                VarMapper llmMapper = buildVarMapper(dyRepo, "动态知识库(通用)参数");
                repoAction.setUniversalRepoMapper(llmMapper);
            }
            mode = (String) this.getModel().getValue(KEY_UNIVERSAL_MODE);
        }

        // topK is cut to an int and similarity becomes a float; for example 5.9 is saved as 5.
        BigDecimal topK = (BigDecimal) this.getModel().getValue(TOPK);
        BigDecimal similarity = (BigDecimal) this.getModel().getValue(SIMILARITY);
        reRank = (Boolean) this.getModel().getValue(RE_RANK);
        // A null rerank flag is saved as false.
        reRank = reRank != null && reRank;
        String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
        RetrievalConfig retrievalConfig = new RetrievalConfig(mode, topK.intValue(),
                similarity.floatValue(), reRank, rerankModelNumber);
        repoAction.setRetrievalConfig(retrievalConfig);

        // Every input row becomes a Var; only rows with a source also become a VarMapper. Example:
        // "3#query" on row "query" maps input query to variable query of node 3. A source must
        // start with an integer and contain "#" followed by a name, or the split and parse throw.
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (inputDoc != null) {
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : inputDoc) {
                String name = row.getString("input_name");
                String type = row.getString("input_type");
                String desc = row.getString("input_desc");
                Var var = new Var(name, type, desc);
                varList.add(var);

                VarMapper varM = new VarMapper();
                String sourceParam = row.getString("input_sourceparam");

                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split(SEPERATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            repoAction.setVarList(varList);
        }
        // Set on every save, so with no input entry the mapping list is empty rather than left as
        // before.
        repoAction.setInParamMap(varMapper);

        List<Var> outputVars = null;
        this.getModel().getDataEntity(true);
        DynamicObjectCollection outputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);

        // An empty output entry saves null, which loadMessage later turns back into the default
        // outputList row.
        if (outputDoc != null && outputDoc.size() > 0) {
            outputVars = new ArrayList<>();
            for (DynamicObject row : outputDoc) {
                String name = row.getString("output_name");
                String type = row.getString("output_type");
                String desc = row.getString("output_desc");
                Var var = new Var(name, type, desc);
                outputVars.add(var);
            }
        }
        repoAction.setOutputVarList(outputVars);
    }

    /**
     * Shared by both dynamic repo branches: a blank source gives null; otherwise the text before
     * "#" is the node id and the text after it the variable name, so "12#content" gives node 12
     * and variable content under the given in-name.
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
     * Offers the rerank models from GaiFieldTypeInitUtils, keeps the current model if it is
     * offered and otherwise selects the first option; with none offered the options and value are
     * cleared. Example: saved "m2" with options ["m1"] becomes "m1".
     */
    private void initRerankList() {
        ComboEdit rerankComboEdit = (ComboEdit) this.getView().getControl(RE_RANK_MODEL_LIST);
        List<ComboItem> rerankComboItemList = GaiFieldTypeInitUtils.createRerankComboItem();
        if (!rerankComboItemList.isEmpty()) {
            rerankComboEdit.setComboItems(rerankComboItemList);
            String rerankModelNumber = (String) this.getModel().getValue(RE_RANK_MODEL_LIST);
            Set<String> rerankNumberSet = rerankComboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            if (StringUtils.isBlank(rerankModelNumber) || !rerankNumberSet.contains(rerankModelNumber)) {
                this.getModel().setValue(RE_RANK_MODEL_LIST, rerankComboItemList.get(0).getValue());
            }
        } else {
            rerankComboEdit.setComboItems(null);
            this.getModel().setValue(RE_RANK_MODEL_LIST, null);
        }
    }
}
