/*
 * Rebuilds one parameter group of an action from the rows of a tree-shaped entry entity and
 * returns the built top-level definitions. saveTreeData clears the group, indexes the rows by
 * parent id once, and turns each named top-level row (parent id "0") into a definition. A row with
 * a reference path and no child rows becomes a pure reference definition. Any other row becomes a
 * custom definition, and processChildParamsWithMap and addChildToParent attach its child rows
 * recursively. Every built definition is checked for a constant that could not be converted, then
 * added to the group. A row with a blank name is skipped together with all its descendants.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 统一树形参数: 参数保存处理
 */
public class ParamTreeSaver extends AbstractParamTreeSupport {

    public static ParamTreeSaver create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeSaver(config, view, model);
    }
    
    private ParamTreeSaver(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    /**
     * 保存树形数据到Action
     * @return 返回构建后的树形数据
     */
    public List<ParamDefinition> saveTreeData(IFormView gaiProcessView, Flow flow, Action action,
                                              ParamDirection paramDirection, String paramGroup) {

        // The invisibility check comes before clearGroupParams, so an invisible entry leaves the
        // existing group untouched and returns an empty list.
        List<ParamDefinition> result = new ArrayList<>();
        // 如果是不可见控件，就不允许进行保存，因为数据模型不存在这个控件
        if (isControlInvisible(config.getEntryEntityKey())) return result;

        // The group is cleared before the rows are read, so an empty entry leaves the group empty
        // rather than keeping its old parameters.
        action.clearGroupParams(paramGroup);
        DynamicObjectCollection treeDoc = model.getEntryEntity(config.getEntryEntityKey());
        
        if (treeDoc == null || treeDoc.isEmpty()) {
            return result;
        }
        
        // 一次性构建所有父子关系
        Map<String, List<DynamicObject>> childrenMap = buildParentChildMap(treeDoc);
        
        // 找出所有顶级节点（parentId == "0"）
        List<DynamicObject> topLevelRows = childrenMap.getOrDefault("0", new ArrayList<>());
        
        // Child rows are keyed by their parent's primary key string, so this loop only ever sees
        // roots.
        for (DynamicObject row : topLevelRows) {
            String name = getValueIfVisible(config.getNameKey(), row, "");
            // A blank name skips the row, and its children are never reached either.
            if (StringUtils.isBlank(name)) continue;
            
            String type = getValueIfVisible(config.getTypeKey(), row, "");
            String desc = getValueIfVisible(config.getDescKey(), row, "");
            boolean isConstant = getValueIfVisible(config.getIsConstantKey(), row, false);
            String constantValue = getValueIfVisible(config.getConstantValueKey(), row,"");

            // 判断顶层节点的类型
            Object referenceParamFullPath = row.get(config.getReferenceParamFullPath());
            // A row counts as a reference when its hidden full-path column holds non-blank text.
            boolean isReferenceType = referenceParamFullPath != null
                    && StringUtils.isNotBlank(referenceParamFullPath.toString());
            // 注意：子参数或者这个来源参数可能为空（ 删除子参数 ）
            boolean hasChildParamDefinition = CollectionUtils.isNotEmpty(childrenMap.get(row.getPkValue().toString()));
            ParamDefinition paramDef;
            // A reference row that still has child rows is built as a custom definition, with the
            // path passed along, so its children are kept.
            if (isReferenceType && !hasChildParamDefinition) {
                paramDef = createFullReferenceParamDefinition(row, flow, action, paramDirection, name,
                        desc, type, referenceParamFullPath);
                // 这里会存在一些异常的数据转换
                // 需要进行处理，如：对于简单类型使用 对象来接收，将会变为 Message（Object）类型保存
                // 需要重新赋值给对应的具体类型，而原始的自定义参数赋值模式则不需要出现此逻辑。
                ParamType paramType = ParamType.convertStringToParamType(type);
                // When the row's type matches the referenced type and is an array, the displayed
                // array type built from the item type is compared with the row's type text. On a
                // mismatch the row is rebuilt as custom, except for loop and parallel block nodes,
                // which keep the reference.
                if (paramType == paramDef.getType() && paramType.isArray()) {
                    String arrType = GaiFieldTypeInitUtils.buildDisplayedArrayType(((ArrayParamDefinition)paramDef).getItemDefinition().getType());
                    // 通过新旧比对, 针对不同类型，进行转换。
                    // 循环和并行节点参数，特殊处理，必须为引用来源参数
                    // 其它的参数类型，则只需要转化即可
                    if (!type.equals(arrType) && (!action.isLoopBlockNode() && !action.isParallelBlockNode())) {
                        paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant,
                                constantValue, referenceParamFullPath, childrenMap);
                    }
                } else if (!(paramDef instanceof MessageParamDefinition) && paramType != paramDef.getType()){
                    paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant,
                            constantValue, referenceParamFullPath, childrenMap);
                }
            } else {
                paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant,
                        constantValue, referenceParamFullPath, childrenMap);
            }

            // A null definition is dropped silently.
            if (paramDef != null) {
                // The tip is only a notification, and the definition is still added to the group.
                validateConstantValueToShowTip(gaiProcessView, action, paramDef);
                action.addParam(paramGroup, paramDef);
                result.add(paramDef);
            }
        }
        return result;
    }

    /**
     * Builds a pure reference through the helper and then empties the outer container's structure.
     * For an object it clears the properties. For an array it clears the item's properties if the
     * item is an object, or the item's own item definition if the item is an array. Only basic
     * definitions take the row's "must" value.
     */
    private static ParamDefinition createFullReferenceParamDefinition(DynamicObject row, Flow flow, Action action,
                                                                      ParamDirection paramDirection, String name, String desc,
                                                                      String type, Object referenceParamFullPath) {

        ParamDefinition paramDef = FlowConfigParamHelper.createReferenceParamDefinition(flow, action,
                paramDirection, name, desc, type, referenceParamFullPath.toString());

        // 最外层容器为 Object or Array, 清空其子属性
        if (paramDef instanceof ObjectParamDefinition) {
            // 清空 paramDef 属性
            ((ObjectParamDefinition)paramDef).clearProperties();
        }
        if (paramDef instanceof ArrayParamDefinition) {
            ParamDefinition itemDefinition = ((ArrayParamDefinition)paramDef).getItemDefinition();
            if (itemDefinition instanceof ObjectParamDefinition) {
                // 清空 paramDef 属性
                ((ObjectParamDefinition)itemDefinition).clearProperties();
            }
            if (itemDefinition instanceof ArrayParamDefinition) {
                // 清空 paramDef 属性
                ((ArrayParamDefinition)itemDefinition).clearItemDefinition();
            }
        }

        if (paramDef instanceof BasicParamDefinition) {
            // 纯引用参数定义这里控制必填项和初始化时候的处理逻辑
            // 实体不一定带有是否必填字段，所以这里先判断该字段是否存在
            boolean containRow = row.getDynamicObjectType().getProperties().containsKey("must");
            if (containRow) {
                String must = row.getString("must");
                if (StringUtils.isNotEmpty(must)) {
                    Map<String, String> mustProperties = new HashMap<>(1);
                    mustProperties.put("isMust", must);
                    // The custom properties are set to a one-entry map holding only isMust.
                    paramDef.setCustomProperties(mustProperties);
                }
            }
        }

        return paramDef;
    }

    /**
     * Builds the row's own definition through the helper, with a null reference path passed as "",
     * attaches the child rows from the map, and then applies the constant value if the row is
     * marked constant.
     */
    private ParamDefinition createCustomParamDefinition(ParamDirection paramDirection, DynamicObject row,
                                                       String name, String desc, String type,
                                                       boolean isConstant, String constantValue,
                                                       Object referenceParamFullPath,
                                                       Map<String, List<DynamicObject>> childrenMap) {

        // 创建当前参数定义
        ParamDefinition paramDef = FlowConfigParamHelper.createCustomDefParam(row, paramDirection, name,
                desc, type, isConstant, constantValue, referenceParamFullPath == null ? "" : referenceParamFullPath.toString());

        // 使用传入的childrenMap处理子参数
        processChildParamsWithMap(paramDef, row.getPkValue().toString(), childrenMap);

        // 设置常量值
        if (isConstant && constantValue != null) {
            paramDef.setConstantValue(constantValue);
        }

        return paramDef;
    }
    
    /**
     * 使用预构建的childrenMap处理子参数，避免重复遍历
     */
    private void processChildParamsWithMap(ParamDefinition parentParam, String parentId, 
                                   Map<String, List<DynamicObject>> childrenMap) {
        // 使用预构建的Map获取子节点，避免每次都遍历整个集合
        List<DynamicObject> childRows = childrenMap.getOrDefault(parentId, Collections.emptyList());
        
        for (DynamicObject row : childRows) {
            String name = getValueIfVisible(config.getNameKey(), row, "");
            if (StringUtils.isBlank(name)) continue;
            
            String type = getValueIfVisible(config.getTypeKey(), row, "");
            String desc = getValueIfVisible(config.getDescKey(), row, "");
            boolean isConstant = getValueIfVisible(config.getIsConstantKey(), row, false);
            String constantValue = getValueIfVisible(config.getConstantValueKey(), row, "");
            // "must" is read by that literal column key rather than through the config.
            String must = getValueIfVisible("must", row, "");
            
            // 添加子参数并获取添加后的实例
            addChildToParent(parentParam, name, type, desc, isConstant, constantValue, must)
                .ifPresent(childParam -> {
                    // 递归处理子节点的子节点
                    processChildParamsWithMap(childParam, row.getPkValue().toString(), childrenMap);
                });
        }
    }
    
    /**
     * 向父参数添加子参数，并返回添加的子参数实例
     */
    private Optional<ParamDefinition> addChildToParent(ParamDefinition parent, String name,
                                                       String type, String desc,
                                                       boolean isConstant, String constantValue, String mustValue) {
        // The child's class comes from its type text, which decides which branch below can accept
        // it or its own children.
        ParamDefinition childParam = VarParamConverter.createParamDefinitionByType(name, type);
        childParam.setDescription(desc);

        if (isConstant && constantValue != null) {
            // A constant that fails to convert is ignored, and the child is still added without
            // it.
            try {
                childParam.setConstantValue(constantValue);
            } catch (Exception ignored) {}
        }
        if (StringUtils.isNotEmpty(mustValue)) {
            Map<String, String> mustProperties = new HashMap<>(1);
            mustProperties.put("isMust", mustValue);
            childParam.setCustomProperties(mustProperties);
        }

        // 根据父参数类型添加子参数
        if (parent instanceof ObjectParamDefinition) {
            // An object parent takes the child as a property, and the child inherits the parent's
            // direction and visibility.
            ObjectParamDefinition objDef = (ObjectParamDefinition) parent;
            objDef.addProperty(childParam);
            childParam.setDirection(parent.getDirection());
            childParam.setVisibility(parent.getVisibility());
            return Optional.of(childParam);
        } else if (parent instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) parent;
            ParamDefinition itemDef = arrayDef.getItemDefinition();

            // An array of objects takes the child as a property of its item object.
            if (itemDef instanceof ObjectParamDefinition) {
                ObjectParamDefinition objItemDef = (ObjectParamDefinition) itemDef;
                objItemDef.addProperty(childParam);
                childParam.setDirection(itemDef.getDirection());
                childParam.setVisibility(itemDef.getVisibility());
                return Optional.of(childParam);
            } else if (childParam instanceof ObjectParamDefinition) {
                //创建新的对象来替换原有的itemDef
                ObjectParamDefinition newObjItemDef = new ObjectParamDefinition("item");
                newObjItemDef.setDirection(parent.getDirection());
                newObjItemDef.setVisibility(parent.getVisibility());
                arrayDef.setItemDefinition(newObjItemDef);
                newObjItemDef.addProperty(childParam);
                return Optional.of(childParam);
            }
        }
        // Any other pairing, such as a basic parent or a non-object child under a non-object array
        // item, attaches nothing.
        return Optional.empty();
    }

    private void validateConstantValueToShowTip(IFormView gaiProcessView,
                                                Action action,
                                                ParamDefinition paramDefinition) {
        // 校验参数设置，如果有参数的值为空，就提示用户重新设置值
        if (paramDefinition.getSource() == ParamSource.CONSTANT
                && paramDefinition.getConstantValue() == null) {
            String showType = VarParamConverter.convertDisplayedParamType(paramDefinition);
            String tipMessage = "节点(id=" + action.getId() + "): 节点参数["
                    + paramDefinition.getName() + "]的手工输入参数值无法转换为参数类型"
                    + "[" + showType + "], 请重新输入";
            // The built message text is passed as the default text for this resource key.
            gaiProcessView.showErrorNotification(ResManager.loadKDString(tipMessage,
                    "AbstractFlowConfigPlugin_0", "ai-gai-plugin"));
        }
    }


}
