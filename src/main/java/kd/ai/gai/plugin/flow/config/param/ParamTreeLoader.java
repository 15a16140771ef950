/*
 * Fills the tree entry grid from a list of parameter definitions. loadTreeData clears the grid,
 * adds one row per top-level parameter, then walks object properties and array item definitions
 * recursively and inserts child rows under their parent row. It stops at a plain reference
 * (non-heterogeneous) unless processReferencedParams is true. Cell writes go through
 * setValueIfVisible, so hidden columns stay empty, except for the full reference path.
 * loadConstantValue can later copy constant values into the reference column, and the combo
 * helpers fill dropdown items.
 */
package kd.ai.gai.plugin.flow.config.param;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 参数树加载类：负责参数树结构的"数据加载"与"数据填充"。
 */
public class ParamTreeLoader extends AbstractParamTreeSupport {

    /**
     * 工厂方法：创建ParamTreeLoader实例
     *
     * @param config 参数树配置
     * @param view   表单视图
     * @param model  数据模型
     *
     * @return ParamTreeLoader实例
     */
    public static ParamTreeLoader create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeLoader(config, view, model);
    }

    /**
     * 私有构造方法，强制使用工厂方法创建实例
     */
    private ParamTreeLoader(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    /**
     * 加载参数类型下拉选项
     *
     * @param paramTypeComboItem 参数类型下拉选项列表
     */
    public void loadParamTypeComboItem(List<ComboItem> paramTypeComboItem) {
        loadCustomComboItems(paramTypeComboItem, config.getTypeKey());
    }

    /**
     * 加载自定义下拉选项
     *
     * @param customComboItems 自定义下拉选项
     * @param controlKey 控件key
     */
    public void loadCustomComboItems(List<ComboItem> customComboItems, String controlKey) {
        // A null or empty list leaves the control's current items in place.
        if (customComboItems == null || customComboItems.isEmpty()) {
            return;
        }

        // 控件可见时才设置下拉选项
        if(!isControlInvisible(controlKey)){
            // The cast assumes the control for this key is a combo field.
            ComboEdit comboEdit = (ComboEdit) view.getControl(controlKey);
            comboEdit.setComboItems(customComboItems);
        }
    }

    /**
     * 加载参数树数据（重载方法）
     *
     * @param flow 流程配置
     * @param params 参数定义列表
     */
    public void loadTreeData(Flow flow, List<ParamDefinition> params) {
        // By default, non-heterogeneous references are loaded without their children.
        loadTreeData(flow, params, false);
    }

    /**
     * 加载参数树数据（完整版本）
     *
     * 主要功能：
     * 1. 清空现有数据并加载新的参数树数据
     * 2. 处理基本参数（name/desc/type/isMust/isConstant等）
     * 3. 仅为顶级参数设置constantValue
     * 4. 支持处理引用类型参数的特殊逻辑
     * 5. 展开所有树节点
     *
     * @param flow 流程配置
     * @param params 参数定义列表
     * @param processReferencedParams 是否处理引用的参数
     */
    public void loadTreeData(Flow flow, List<ParamDefinition> params,
                             boolean processReferencedParams) {
        // 如果控件不可见，直接返回
        if(isControlInvisible(config.getEntryEntityKey())){
            return;
        }

        // 清空参数树并批量填入数据
        model.deleteEntryData(config.getEntryEntityKey());
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        // 批量构建树结构
        model.beginInit();
        for (ParamDefinition param : params) {
            // 创建新行
            int rowIndex = model.createNewEntryRow(config.getEntryEntityKey());
            // 填充当前参数行数据（不处理子级）
            setupParamRow(flow, param, param, rowIndex, true);
            // 判断当前参数是否为引用类型并决定是否需要递归处理子节点
            boolean isReference = param.isReference();
            boolean isHeterogeneous = param.isHeterogeneousReference();
            // 如果当前对象为引用类型，且非异构引用，且不允许处理引用参数的情况下，则无需递归子分支，跳过本轮循环
            if (isReference && !isHeterogeneous && !processReferencedParams) {
                continue;
            }
            // 递归处理当前参数的子级参数（如OBJECT类型的properties或ARRAY类型的itemDefinition）
            processComplexParamDefinition(flow, param, param, rowIndex, processReferencedParams);
        }
        model.endInit();
        view.updateView(config.getEntryEntityKey());

        // 展开树结构
        TreeEntryGrid treeGrid = (TreeEntryGrid) view.getControl(config.getEntryEntityKey());
        int entryRowCount = model.getEntryRowCount(config.getEntryEntityKey());
        if (entryRowCount > 0) {
            // Every row index is expanded, so the whole tree opens.
            treeGrid.expand(IntStream.range(0, entryRowCount).toArray());
        }
    }

    /**
     * 将常量行的常量值同步到参数取值列
     */
    public void loadConstantValue() {
        // 获取树形分录的行数
        int size = model.getEntryRowCount(config.getEntryEntityKey());
        for(int i = 0; i < size; i++){
            // 当前行为常量，才用同步常量下的值
            if(Boolean.TRUE.equals(model.getValue(config.getIsConstantKey(), i))){
                Object constantValue = model.getValue(config.getConstantValueKey(), i);
                // Non-scalar constants are written as JSON text, so objects and lists show in a
                // text column.
                setValueIfVisible(config.getReferenceParam(), convertToStringValue(constantValue), i);
            }
        }

        // One refresh after all rows are written.
        view.updateView(config.getEntryEntityKey());
    }

    /**
     * 递归处理复杂参数结构（OBJECT和ARRAY类型）
     *
     * @param flow 流程配置
     * @param topLevelParam 顶级参数定义
     * @param paramDef 当前参数定义
     * @param parentRowIndex 父级参数在树中的行索引
     * @param processReferencedParams 是否处理引用的参数
     */
    private void processComplexParamDefinition(Flow flow, ParamDefinition topLevelParam, ParamDefinition paramDef,
                                               int parentRowIndex, boolean processReferencedParams) {
        // 如果当前参数为非异构引用且不处理引用参数，则不再处理其子属性
        boolean isReference = paramDef.isReference();
        boolean isHeterogeneous = paramDef.isHeterogeneousReference();
        // The same stop rule as in loadTreeData is checked here, because the recursion can reach
        // references nested at any depth.
        if (isReference && !isHeterogeneous && !processReferencedParams) {
            return;
        }

        // 处理对象参数定义
        if (paramDef instanceof ObjectParamDefinition) {
            ObjectParamDefinition objDef = (ObjectParamDefinition) paramDef;
            processObjectProperties(flow, topLevelParam, objDef, parentRowIndex, processReferencedParams);
        }
        // Separate checks, so a definition that is both types would get both its properties and
        // its item rows.
        if (paramDef instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) paramDef;
            processArrayItems(flow, topLevelParam, arrayDef, parentRowIndex, processReferencedParams);
        }
    }

    /**
     * 处理对象类型的属性
     *
     * @param flow 流程配置
     * @param topLevelParam 顶级参数定义
     * @param objDef 对象参数定义
     * @param parentRowIndex 父级参数行索引
     * @param processReferencedParams 是否处理引用的参数
     */
    private void processObjectProperties(Flow flow, ParamDefinition topLevelParam,
                                        ObjectParamDefinition objDef, int parentRowIndex,
                                        boolean processReferencedParams) {
        List<ParamDefinition> properties = objDef.getProperties();
        if (CollectionUtils.isNotEmpty(properties)) {
            for (ParamDefinition property : properties) {
                // 创建属性行
                int childRowIndex = model.insertEntryRow(config.getEntryEntityKey(), parentRowIndex);
                // 填充属性行数据
                setupParamRow(flow, topLevelParam, property, childRowIndex, false);

                // 递归处理当前属性的子分支
                processComplexParamDefinition(flow, topLevelParam, property, childRowIndex,
                        processReferencedParams);
            }
        }
    }

    /**
     * 处理数组类型的元素定义
     *
     * @param flow 流程配置
     * @param topLevelParam 顶级参数定义
     * @param arrayDef 数组参数定义
     * @param parentRowIndex 父级参数行索引
     * @param processReferencedParams 是否处理引用的参数
     */
    private void processArrayItems(Flow flow, ParamDefinition topLevelParam, ArrayParamDefinition arrayDef,
                                   int parentRowIndex, boolean processReferencedParams) {
        ParamDefinition itemDef = arrayDef.getItemDefinition();
        // An array with no item definition adds no child rows.
        if (itemDef == null) {
            return;
        }

        if (itemDef instanceof ObjectParamDefinition) {
            // 数组元素是对象类型，直接处理对象属性
            ObjectParamDefinition objDef = (ObjectParamDefinition) itemDef;
            // No row is made for the array item itself: the item's properties go straight under
            // the array's row.
            processObjectProperties(flow, topLevelParam, objDef, parentRowIndex, processReferencedParams);
        } else if (itemDef instanceof ArrayParamDefinition) {
            // 数组元素也是数组类型，递归处理
            ArrayParamDefinition nestedArrayDef = (ArrayParamDefinition) itemDef;
            // Nested arrays are unwrapped until an object or scalar item is reached. Example: an
            // array of arrays of objects puts the object properties under the outer array's row.
            // Scalar items add nothing.
            processArrayItems(flow, topLevelParam, nestedArrayDef, parentRowIndex, processReferencedParams);
        }
    }

    /**
     * 设置行数据
     *
     * @param flow 流程配置
     * @param topLevelParam 顶级参数定义（用于处理isConstant）
     * @param param 当前参数定义对象
     * @param rowIndex 参数树中的行索引
     * @param isTopLevel 是否为顶级
     */
    private void setupParamRow(Flow flow, ParamDefinition topLevelParam,
                               ParamDefinition param, int rowIndex, boolean isTopLevel) {

        setValueIfVisible(config.getNameKey(), param.getName(), rowIndex);
        setValueIfVisible(config.getDescKey(), param.getDescription(), rowIndex);
        // 处理参数类型
        String type = VarParamConverter.convertDisplayedParamType(param);
        setValueIfVisible(config.getTypeKey(), type, rowIndex);
        // 处理常量开关（继承顶级参数）
        if (topLevelParam.isConstant()) {
            // Every row in a branch takes the constant switch from the top-level parameter, not
            // from its own definition.
            setValueIfVisible(config.getIsConstantKey(), true, rowIndex);
        }
        // 常量值与引用仅在顶级参数上设置
        if (isTopLevel) {
            // 重新设置参数取值
            if (param.isConstant()) {
                // Only top-level rows get a constant value in the constant column.
                setValueIfVisible(config.getConstantValueKey(), convertToStringValue(param.getConstantValue()), rowIndex);
            }
            // 引用只能为顶级
            if(param.isReference()){
                NodeParamPath nodeParamPath = param.getReferencePath();
                setValueIfVisible(config.getReferenceParam(), generateNodeParamDisplay(flow, nodeParamPath), rowIndex);
                // The full path is written with no visibility check, so it is stored even when the
                // reference column is hidden.
                model.setValue(config.getReferenceParamFullPath(), nodeParamPath.getFullPath(), rowIndex);
            }
        }
        // 若是常量，取值位置为默认位置
        if (Boolean.TRUE.equals(model.getValue(config.getIsConstantKey(), rowIndex))) {
            // Constant rows, children included, show their own definition's constant value in the
            // reference column.
            setValueIfVisible(config.getReferenceParam(), convertToStringValue(param.getConstantValue()), rowIndex);
        }

        // 判断自定义属性中是否有必填
        if(param.getCustomProperties() != null){
            Map<String, String> mustProperties = param.getCustomProperties();
            String mustData = mustProperties.get("isMust");
            if(StringUtils.isNotEmpty(mustData)){
                // The required flag uses the fixed field key "must", not a key from the config.
                setValueIfVisible("must", mustData, rowIndex);
            }
        }
    }

    /**
     * 转换为字符串值
     *
     * @param value 值
     *
     * @return 字符串值
     */
    private String convertToStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            // Scalar values use String.valueOf, so 3 becomes "3" and true becomes "true".
            return String.valueOf(value);
        }
        // Other values go to fastjson, so a map with a=1 becomes {"a":1}.
        return JSON.toJSONString(value);
    }

}
