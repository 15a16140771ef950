/*
 * Configures a loop node backed by ParallelAction whose inputs must be arrays. The type list and
 * the reference picker for the input grid are narrowed to array types, and output references are
 * blocked only for inner nodes. On save it rebuilds the loop's inner parameter group from the
 * array inputs, so nodes inside the loop can reference the current element and its index. It then
 * clamps the parallel limit to 1..10 and the batch limit to 1..200 before storing them on the
 * action.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  循环结点配置插件
 */
public class BatchProcessFlowConfigPlugin extends AbstractFlowConfigPlugin<ParallelAction> {

    /**
     * Model keys of the two stepper fields, loaded from the action in initData and written back,
     * clamped, in saveDataToFlow.
     */
    private static final String PARALLEL_LIMIT = "stepper_parallellimit";
    private static final String BATCH_LIMIT = "stepper_batchlimit";

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
        // 仅阻隔内部节点
        if(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)){
            referenceDataConfig.setNeedBlockInnerNode(true);
            referenceDataConfig.setOnlyNeedBlockInnerNode(true);
        }
        // 仅展示数组类型
        if(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)){
            // Builds one displayed array type per ParamType value, so the input picker offers only
            // arrays, with any base type as the element.
            List<String> paramTypes = new ArrayList<>(8);
            for(ParamType basicParamType : ParamType.values()){
                paramTypes.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(basicParamType));
            }
            referenceDataConfig.setOnlyParamTypeList(paramTypes);
        }
        return referenceDataConfig;
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        ParallelAction parallelAction = getAction(flow);
        // 初始化最大并行运行数量
        getModel().setValue(PARALLEL_LIMIT,BigDecimal.valueOf(parallelAction.getParallelLimit()));
        getView().updateView(PARALLEL_LIMIT);
        // 初始化循环数量上限
        getModel().setValue(BATCH_LIMIT,BigDecimal.valueOf(parallelAction.getBatchLimit()));
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // 循环结点只允许选择数组类型
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // Keeps only items whose value starts with the ARRAY description prefix. The filter
        // applies to every grid, not just the input grid.
        list.removeIf(item -> !item.getValue().startsWith(ParamType.ARRAY.getDesc()));
        return list;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // Clearing happens in two phases. LOOP_ARR_INNER_GROUP is cleared before the base class
        // writes the grids. BATCH_INNER_GROUP is cleared after compileParamReference and then
        // refilled below from the saved input group.
        ParallelAction parallelAction = getAction(flow);
        // 循环内部数组元素参数清空
        parallelAction.clearGroupParams("LOOP_ARR_INNER_GROUP");
        super.saveDataToFlow(flow);
        // 编译回填引用关系
        parallelAction.compileParamReference(flow);
        // 数组元素依赖动态入参参数，清空
        parallelAction.clearGroupParams("BATCH_INNER_GROUP");
        List<ParamDefinition> paramDefinitions = parallelAction.getParamByGroup(parallelAction.getInputParamGroup());
        // 处理内部节点引用
        if(CollectionUtils.isNotEmpty(paramDefinitions)){
            for(ParamDefinition paramDefinition : paramDefinitions){
                // Each array input adds one dynamic parameter, a clone of its item definition
                // renamed to the array-item name and display name. Non-array inputs add nothing.
                if(paramDefinition instanceof ArrayParamDefinition){
                    ParamDefinition itemDefinition = ((ArrayParamDefinition)paramDefinition).getItemDefinition();
                    itemDefinition = ParamReferenceHelper.cloneDefinition(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition)paramDefinition),itemDefinition);
                    itemDefinition.setSource(ParamSource.DYNAMIC);
                    itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition)paramDefinition));
                    parallelAction.addParam("BATCH_INNER_GROUP",itemDefinition);
                }
            }
            // 循环内部索引引用
            BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName()).asInput().makePrivate().build();
            indexDefinition.setSource(ParamSource.DYNAMIC);
            parallelAction.addParam("BATCH_INNER_GROUP",indexDefinition);
        }
        /* 设置每次并行限制的最大数 */
        BigDecimal parallelLimit_BD = (BigDecimal) getModel().getValue(PARALLEL_LIMIT);
        if (parallelLimit_BD != null) {
            // intValue drops the fraction, so 2.7 becomes 2 before clamping. Values are clamped to
            // 1..10: 15 is stored as 10 and 0 as 1. An empty field leaves the action's current
            // limit unchanged.
            int parallelLimit = parallelLimit_BD.intValue();
            if(parallelLimit > 10){
                parallelLimit = 10;
            }else if(parallelLimit < 1){
                parallelLimit = 1;
            }
            parallelAction.setParallelLimit(parallelLimit);
        } else {
            log.info("解析“最大并行运行数量”为空，当前值不变");
        }
        /* 设置批量循环执行的最大数 */
        BigDecimal batchLimit_BD = (BigDecimal) getModel().getValue(BATCH_LIMIT);
        // Same clamp with range 1..200, applied as min then max: 500 becomes 200 and -3 becomes 1.
        // Unlike the parallel limit, an empty field sets the limit to 200.
        if (batchLimit_BD != null) {
            int batchLimit = batchLimit_BD.intValue();
            batchLimit = Math.min(batchLimit, 200);
            batchLimit = Math.max(batchLimit, 1);
            parallelAction.setBatchLimit(batchLimit);
        } else {
            parallelAction.setBatchLimit(200);
        }
    }

}
