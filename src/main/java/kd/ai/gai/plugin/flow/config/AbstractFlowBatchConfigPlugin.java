/*
 * Extends the base flow-node form plugin for BatchAction nodes with two more parameter trees, one
 * for batch input and one for batch output, and copies the parallel limit, batch limit and mode
 * between the form model and the action. Saving the batch input tree compiles the action's
 * references and rebuilds BATCH_INNER_GROUP with per-item and index variables. Saving the output
 * tree in batch mode rebuilds BATCH_OUTPUT_GROUP as one array-of-objects parameter. Changing the
 * mode either clears both batch trees or sets Batch and reloads the batch output tree.
 */
package kd.ai.gai.plugin.flow.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 扩展程序编排节点表单配置通用逻辑
 */
public abstract class AbstractFlowBatchConfigPlugin<T extends BatchAction> extends AbstractFlowConfigPlugin<T> {

    /**
     * 批量输入参数树配置
     */
    public static final ParamTreeConfig PARAM_TREE_BATCH_INPUT_CONFIG = ParamTreeConfig.createBatchInputConfig();

    /**
     * Tree whose rows are loaded from the action's batch output params in updateBatchOutputParams;
     * it sits next to the regular output tree.
     */
    public static final ParamTreeConfig PARAM_TREE_BATCH_OUTPUT_CONFIG = ParamTreeConfig.createBatchOutputConfig();


    /**
     * Form field keys for the two limits; their model values are read back as BigDecimal in
     * saveDataToFlow.
     */
    private static final String KEY_BATCH_LIMIT = "batchlimit";
    private static final String KEY_PARALLEL_LIMIT = "parallellimit";
    /**
     * 【模式】
     */
    private static final String KEY_MODE = "mode";
    /**
     * 弹性批处理
     */
    private static final String KEY_FLEX_BATCH = "flex_batch";

    /**
     * Registers the two batch trees and then lets the base class register its own trees; the
     * lambdas ignore the action and fix each tree's group and direction.
     */
    @Override
    protected void registerParamTreeConfig() {
        registerParamTreeConfig(
                PARAM_TREE_BATCH_INPUT_CONFIG, action -> "BATCH_INPUT_GROUP", action -> ParamDirection.INPUT);

        // 通过批量处理生成的输出参数，参数组和方向与输出参数不同
        registerParamTreeConfig(
                PARAM_TREE_BATCH_OUTPUT_CONFIG, action -> "BATCH_OUTPUT_GROUP", action -> ParamDirection.OUTPUT);

        super.registerParamTreeConfig();
    }

    @Override
    public void initData() {
        super.initData();

        // The cast relies on the node's action being a BatchAction, as the type bound on T
        // requires.
        BatchAction batchAction = (BatchAction)getAction(getFlow());

        // 并行数
        getModel().setValue(KEY_PARALLEL_LIMIT, BigDecimal.valueOf(batchAction.getParallelLimit()));
        // 批次大小
        getModel().setValue(KEY_BATCH_LIMIT, BigDecimal.valueOf(batchAction.getBatchLimit()));

        // 模式
        getModel().setValue(KEY_MODE, batchAction.getMode());
    }

    /**
     * Has three cases: the regular input tree gets self-references in Batch mode, the batch input
     * tree is limited to array types, and any other tree uses the base config unchanged.
     */
    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        if (entryEntityKey.equals(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())) {
            RefrenceDataConfig config = super.getReferenceDataConfig(entryEntityKey);

            String mode = (String) getModel().getValue(KEY_MODE);

            // Only in Batch mode can the input tree reference this node itself, together with the
            // per-item variables being edited, so input expressions can use the current item.
            if (BatchAction.Mode.Batch.name().equals(mode)) {
                config.setIncludeSelfNode(true);

                // 加入当前拼装的入参
                addEditingParamDefs(config);
            }
            return config;
        }

        // 批次参数，只从数组属性的参数中取
        if (entryEntityKey.equals(PARAM_TREE_BATCH_INPUT_CONFIG.getEntryEntityKey())) {
            RefrenceDataConfig config = super.getReferenceDataConfig(entryEntityKey);
            // 获取指定数组定义
            List<String> paramTypes = new ArrayList<>(8);

            for (ParamType paramType : ParamType.values()) {
                paramTypes.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(paramType));
            }
            config.setOnlyParamTypeList(paramTypes);
            return config;
        }


        return super.getReferenceDataConfig(entryEntityKey);
    }

    /**
     * Writes the batch input tree into the action first and then reads BATCH_INNER_GROUP from that
     * same action, so the editing list comes from the form's current rows.
     */
    private void addEditingParamDefs(RefrenceDataConfig config) {
        Flow flow = this.getFlow();

        BatchAction batchAction = (BatchAction) getAction(flow);

        saveParamTreeConfig(PARAM_TREE_BATCH_INPUT_CONFIG.getEntryEntityKey(), flow, batchAction);

        List<ParamDefinition> innerParams = batchAction.getParamByGroup("BATCH_INNER_GROUP");

        // 设置当前正在编辑的临时入参
        config.setEditingParamList(innerParams);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // In the batch input tree, only combo items whose value starts with the array type description are kept.
        if (entryEntityKey.equals(PARAM_TREE_BATCH_INPUT_CONFIG.getEntryEntityKey())) {
            list.removeIf(item -> !item.getValue().startsWith(ParamType.ARRAY.getDesc()));
        }
        return list;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Reacts only to the mode field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();

        if (propertyName.equals(KEY_MODE)) {
            // Switching to Single empties the rows of both batch trees; the action's mode is
            // written later in saveDataToFlow or afterSaveParamTreeConfig.
            if (BatchAction.Mode.Single.name().equals(this.getModel().getValue(KEY_MODE))) {
                this.getModel().deleteEntryData(PARAM_TREE_BATCH_INPUT_CONFIG.getEntryEntityKey());
                this.getModel().deleteEntryData(PARAM_TREE_BATCH_OUTPUT_CONFIG.getEntryEntityKey());
            } else {
                Flow flow = getFlow();
                BatchAction batchAction = (BatchAction) getAction(flow);
                // Any mode value other than Single, including null, is stored as Batch here before
                // the batch output tree is rebuilt.
                batchAction.setMode(BatchAction.Mode.Batch.name());
                updateBatchOutputParams(flow, batchAction);
            }
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        return super.nodeValidate(noteType, nodeId);
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);

        BatchAction batchAction = (BatchAction) getAction(flow);

        batchAction.setMode((String) getModel().getValue(KEY_MODE));

        // 并行数
        BigDecimal parallelLimit_BD = (BigDecimal) getModel().getValue(KEY_PARALLEL_LIMIT);

        if (parallelLimit_BD != null) {
            int parallelLimit = parallelLimit_BD.intValue();

            if (parallelLimit > 10) {
                parallelLimit = 10;
            } else if (parallelLimit < 1) {
                parallelLimit = 1;
            }
            batchAction.setParallelLimit(parallelLimit);
        } else {
            log.info("解析“最大并行运行数量”为空，当前值不变");
        }


        // 批次大小
        BigDecimal batchLimit_BD = (BigDecimal) getModel().getValue(KEY_BATCH_LIMIT);

        if (batchLimit_BD != null) {

            int batchLimit = batchLimit_BD.intValue();

            batchLimit = Math.min(batchLimit, 200);
            batchLimit = Math.max(batchLimit, 1);

            batchAction.setBatchLimit(batchLimit);
        } else {
            batchAction.setBatchLimit(200);
        }

    }

    @Override
    protected void afterSaveParamTreeConfig(ParamTreeConfig config, Flow flow, Action action) {
        // The mode is copied from the form before the checks below, which read isEnableBatch on
        // this same action.
        BatchAction batchAction = (BatchAction) action;
        // 是否启用批量运行
        batchAction.setMode((String) getModel().getValue(KEY_MODE));

        // Saving the batch input tree recompiles references first and then regenerates the
        // per-item variables from the new batch inputs.
        if (config.getEntryEntityKey().equals(PARAM_TREE_BATCH_INPUT_CONFIG.getEntryEntityKey())) {
            // 重新编译参数和表达式
            action.compileParamReference(flow);
            // 更新临时入参的参数类型
            saveBatchInnerParams(batchAction);
        }


        // The batch output group is rebuilt only when the regular output tree is saved while batch
        // running is enabled.
        if (batchAction.isEnableBatch() && config.getEntryEntityKey().equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            saveBatchOutputParams(batchAction);
        }
    }


    /**
     * The group is cleared first, so the result depends only on the current batch inputs. Each
     * array input yields one DYNAMIC item variable cloned from its item definition, and non-array
     * inputs are skipped. With two array inputs the group ends up with two item variables plus one
     * index variable, while an empty or null input list leaves the group empty.
     */
    private void saveBatchInnerParams(BatchAction batchAction) {
        batchAction.clearGroupParams("BATCH_INNER_GROUP");

        List<ParamDefinition> paramDefinitions = batchAction.getBatchInputParams();

        if (CollectionUtils.isNotEmpty(paramDefinitions)) {

            //将每个属性转换为item临时变量参数
            for (ParamDefinition paramDefinition : paramDefinitions) {

                if (paramDefinition instanceof ArrayParamDefinition) {
                    ParamDefinition itemDefinition = ((ArrayParamDefinition) paramDefinition).getItemDefinition();
                    itemDefinition = ParamReferenceHelper.cloneDefinition(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) paramDefinition), itemDefinition);
                    itemDefinition.setSource(ParamSource.DYNAMIC);
                    // 这个displayName用于作为其他临时变量的父级显示
                    itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition) paramDefinition));

                    batchAction.addParam("BATCH_INNER_GROUP", itemDefinition);
                }
            }

            // 增加item_index变量
            BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName()).asInput().makePrivate().build();

            indexDefinition.setSource(ParamSource.DYNAMIC);
            batchAction.addParam("BATCH_INNER_GROUP", indexDefinition);
        }
    }

    /**
     * 批量模式，将输出参数组中的参数作为属性包装为一个对象数组参数，放到单独的参数组上输出
     */
    private void saveBatchOutputParams(BatchAction batchAction) {

        // Clearing happens before the enable check, so a disabled batch mode leaves this group
        // empty.
        batchAction.clearGroupParams("BATCH_OUTPUT_GROUP");

        if (!batchAction.isEnableBatch()) {
            return;
        }

        List<ParamDefinition> outputDefs = batchAction.getParamByGroup(batchAction.getOutputParamGroup());

        // 定义输出列表数组对象
        ParamDefinitionBuilder.ObjectParamBuilder itemDefBuilder = ParamDefinitionBuilder.object("outputList")
                .asOutput()
                .makePublic()
                .required(true);

        for (ParamDefinition outputDef : outputDefs) {
            itemDefBuilder.property(outputDef);
        }

        // For outputs a and b, the result is one required public array whose items are
        // "outputList" objects with properties a and b.
        ParamDefinition outputListDef = FlowConfigParamHelper.wrapperArrayParamDefinition(itemDefBuilder.build());


        batchAction.addParam("BATCH_OUTPUT_GROUP", outputListDef);
    }

    /**
     * 重新加载批量输出参数
     */
    private void updateBatchOutputParams(Flow flow, BatchAction action) {
        saveParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), flow, action);
        ParamTreeLoader.create(PARAM_TREE_BATCH_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, action.getBatchOutputParams());
    }

    /**
     * Loads any tree from the given definitions; loading the regular output tree also refreshes
     * the batch output tree from it.
     */
    protected void loadParamTreeData(ParamTreeConfig config, List<ParamDefinition> paramDefinitionList) {
        Flow flow = this.getFlow();

        BatchAction batchAction = (BatchAction) this.getAction(flow);

        ParamTreeLoader.create(config, this.getView(), this.getModel()).loadTreeData(flow, paramDefinitionList);

        // 如果是输出参数配置
        if (config.getEntryEntityKey().equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            updateBatchOutputParams(flow, batchAction);
        }
    }

    @Override
    protected List<ParamDefinition> getAllInputParams(Action action) {

        BatchAction batchAction = (BatchAction) action;

        // The returned list holds the regular inputs first, followed by the batch inputs, appended
        // with addAll to the list getInputParams returned.
        List<ParamDefinition> inputParams = batchAction.getInputParams();
        List<ParamDefinition> batchInputParams = batchAction.getBatchInputParams();

        inputParams.addAll(batchInputParams);

        return inputParams;
    }

    /**
     * 获取所有输出参数
     */
    @Override
    protected List<ParamDefinition> getAllOutputParams(Action action) {
        BatchAction batchAction = (BatchAction) action;

        // The returned list holds the regular outputs first, followed by the batch outputs,
        // appended to the list getOutputParams returned.
        List<ParamDefinition> outputParams = batchAction.getOutputParams();
        List<ParamDefinition> batchOutputParams = batchAction.getBatchOutputParams();
        outputParams.addAll(batchOutputParams);

        return outputParams;
    }
}
