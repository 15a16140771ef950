/*
 * Configures the loop controller node, adding a grid for the arrays to iterate next to the
 * inherited parameter trees. Reference lookups are narrowed per grid: the output grid may only
 * point at variables inside the loop body, and the array grid only at array-typed values. On save,
 * the base class first writes the grids into the flow. The node's references are then compiled,
 * and the inner group is rebuilt from scratch with one element variable per array plus one index
 * variable.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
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
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Title: LoopFlowConfigPlugin
 * @Description: 循环控制器节点配置插件类
 */
public class LoopFlowConfigPlugin extends AbstractFlowConfigPlugin<LoopAction> {

    /**
     * Shared instance, used only to read the array grid's entry entity key when comparing incoming
     * keys.
     */
    private static final ParamTreeConfig LOOP_ARR_CONFIG = ParamTreeConfig.createLoopArrConfig();


    @Override
    protected void registerParamTreeConfig() {
        super.registerParamTreeConfig();
        // The array grid maps to the fixed LOOP_ARR_GROUP and is input-only. The key checks below
        // read LOOP_ARR_CONFIG, which comes from the same factory method, so both must yield the
        // same entry entity key.
        registerParamTreeConfig(ParamTreeConfig.createLoopArrConfig(),
                action -> "LOOP_ARR_GROUP", action -> ParamDirection.INPUT);
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entityKey);

        if (PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entityKey)) {
            // 出参只需要遍历同级节点
            referenceDataConfig.setOnlyNeedBlockNodeVar(true);
            // 出参需要引用循环体内容的自身变量
            referenceDataConfig.setNeedBlockInnerNode(true);
            // 并且只引用循环体内部的变量
            referenceDataConfig.setOnlyNeedBlockInnerNode(true);
            referenceDataConfig.setIncludeSelfNode(true);
        }

        // Allows the array form of every ParamType constant, one displayed array type per enum
        // value.
        if (LOOP_ARR_CONFIG.getEntryEntityKey().equals(entityKey)) {

            List<String> paramTypes = new ArrayList<>(8);
            for (ParamType paramType : ParamType.values()) {
                paramTypes.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(paramType));
            }
            referenceDataConfig.setOnlyParamTypeList(paramTypes);
        }
        return referenceDataConfig;
    }


    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {

        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // Filtering is done on the value prefix, so every item whose value starts with the ARRAY
        // description is kept.
        if (LOOP_ARR_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            // 循环体数据只能选数组类型
            list.removeIf(item -> !item.getValue().startsWith(ParamType.ARRAY.getDesc()));
        }
        return list;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        // Runs after the base save, so the references compiled are the ones just written from the
        // grids.
        getAction(flow).compileParamReference(flow);
        LoopAction loopAction = getAction(flow);
        // 清除循环体内的变量，后面会重新生成
        loopAction.clearGroupParams("LOOP_ARR_INNER_GROUP");
        // Clearing first stops repeated saves from stacking duplicates. The index variable is
        // added whenever this group is non-empty, even if none of its entries is an array.
        List<ParamDefinition> loopArrParamDefinitions = loopAction.getParamByGroup("LOOP_ARR_GROUP");
        if (CollectionUtils.isNotEmpty(loopArrParamDefinitions)) {

            for (ParamDefinition loopArrParamDef : loopArrParamDefinitions) {
                if (loopArrParamDef instanceof ArrayParamDefinition) {
                    // 为每个数组生成对应的元素变量
                    ParamDefinition itemDefinition = ((ArrayParamDefinition) loopArrParamDef).getItemDefinition();
                    // Each element variable takes its name and display name from the array it
                    // belongs to and is marked DYNAMIC.
                    itemDefinition = ParamReferenceHelper.cloneDefinition(VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) loopArrParamDef), itemDefinition);
                    itemDefinition.setSource(ParamSource.DYNAMIC);
                    itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition) loopArrParamDef));
                    loopAction.addParam("LOOP_ARR_INNER_GROUP", itemDefinition);
                }
            }
            // 下标变量
            BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName())
                    .asInput().makePrivate().build();
            indexDefinition.setSource(ParamSource.DYNAMIC);
            loopAction.addParam("LOOP_ARR_INNER_GROUP", indexDefinition);
        }
    }
}
