/*
 * Validates the rows of a parameter tree entry grid held in the form's data model, reporting
 * problems either as returned messages or as tip notifications on the view. A validator is bound
 * to one config, view and model through create, and every check reads rows from the entry entity
 * named by the config. validateParameters checks required cells row by row and stops at the first
 * gap. The ChangeData overload of validateNodeVarName reacts to an edit of the name cell and rolls
 * the cell back to its old value when the name is rejected, while the other overload returns a
 * message for a given row index.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.bos.dataentity.resource.ResManager;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 参数树相关的校验方法，集中管理校验逻辑
 */
public class ParamTreeValidator extends AbstractParamTreeSupport {
    
    // 参数名称校验正则表达式
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
    //参数名输入时校验--支持点
    private static final Pattern VALID_INPUT_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9._-]+$");
    
    
    private ParamTreeValidator(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }
    
    /**
     * The constructor is private, so this is the only way to build an instance; the three
     * arguments go to the parent support class, whose config, view and model fields every check
     * below reads.
     */
    public static ParamTreeValidator create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeValidator(config, view, model);
    }
    
    /**
     * 校验参数
     * 
     * @return 校验错误信息，Optional.empty()表示无错误
     */
    public Optional<String> validateParameters() {
        // 如果参数树控件不可见，直接返回无错误
        if (isControlInvisible(config.getEntryEntityKey())) {
            return Optional.empty();
        }
        // An absent or empty grid counts as valid, so a form with no parameters passes.
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        if (rows == null || rows.isEmpty()) {
            return Optional.empty();
        }
        
        // The counter is 1-based and advances once per row, so it names the row the user sees; for
        // example a blank type on the third row gives a message containing 3.
        int i = 1;
        for (DynamicObject row : rows) {
            // 校验参数名：控件可见时才校验
            String name = getValueIfVisible(config.getNameKey(), row, "");
            // Each check is skipped when its control is hidden, and the loop returns on the first
            // failure, so only one message comes back even when several rows are incomplete.
            if (!isControlInvisible(config.getNameKey()) && StringUtils.isBlank(name)) {
                return Optional.of(String.format(
                    ResManager.loadKDString("请按要求填写第%s行'参数名'", "FlowConfigPlugin_ValidateInput_0", "ai-gai-plugin"),
                    i));
            }
            
            // 校验参数类型：控件可见时才校验
            String type = getValueIfVisible(config.getTypeKey(), row, "");
            if (!isControlInvisible(config.getTypeKey()) && StringUtils.isBlank(type)) {
                return Optional.of(String.format(
                    ResManager.loadKDString("请按要求填写第%s行'参数类型'", "FlowConfigPlugin_ValidateInput_1", "ai-gai-plugin"),
                    i));
            }
            
            boolean isConstant = getValueIfVisible(config.getIsConstantKey(), row, Boolean.FALSE);
            // Constant rows need a hand-entered value and other rows need a reference source, but
            // in both cases only top-level rows are checked.
            if (isConstant) {
                Object pid = row.get("pid");
                // A row counts as a child when pid is set and is not the Long 0, so a row with pid
                // null or 0 is top-level; for example a constant row with pid 0 and a blank value
                // fails here.
                boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
                if (!isChildRow) {
                    String constantValue = getValueIfVisible(config.getConstantValueKey(), row, "");
                    if (!isControlInvisible(config.getConstantValueKey()) && StringUtils.isBlank(constantValue)) {
                        return Optional.of(String.format(
                            ResManager.loadKDString("请按要求填写第%s行'手工维护内容'", "FlowConfigPlugin_ValidateInput_2", "ai-gai-plugin"),
                            i));
                    }
                }
            } else {
                // 校验参数来源：控件可见时才校验（子参数不校验）
                Object pid = row.get("pid");
                boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
                if (!isChildRow) {
                    String referenceParam = getValueIfVisible(config.getReferenceParam(), row, "");
                    if (!isControlInvisible(config.getReferenceParam()) && StringUtils.isBlank(referenceParam)) {
                        return Optional.of(String.format(
                            ResManager.loadKDString("请按要求填写第%s行'参数来源'", "FlowConfigPlugin_ValidateInput_3", "ai-gai-plugin"),
                            i));
                    }
                }
            }
            i++;
        }
        
        // Reached only when every row passed all the checks that apply to it.
        return Optional.empty();
    }
    
    
    /**
     * 校验节点参数重复
     * 支持多树结构：同节点的参数名不可重复，不同节点之间可以相同
     */
    public void validateNodeVarName(Set<String> systemVarList, String propertyName, 
                                   ChangeData data, ParamDirection paramDirection) {
        // 检查控件是否可见
        if (isControlInvisible(propertyName)) {
            return;
        }
        // Only edits to the name cell are checked; any other property change returns here.
        if (!config.getNameKey().equals(propertyName)) {
            return;
        }
        if (data.getNewValue() == null || StringUtils.isEmpty(data.getNewValue().toString())) {
            return;
        }
        
        String newValue = data.getNewValue().toString();
        // The new name is lower-cased before the lookup, so the reserved set must hold lowercase
        // entries to match; for example typing 'Input' is rejected only if the set contains
        // 'input'.
        if (StringUtils.isNotBlank(newValue) && systemVarList.contains(newValue.toLowerCase())) {
            view.showTipNotification(String
                .format(kd.bos.dataentity.resource.ResManager.loadKDString("%s为预置变量，不允许输入。", "AbstractGaiProcessSetPlugin_0", "ai-gai-plugin"), newValue));
            // The rejected value is replaced with the old one between beginInit and endInit, the
            // same rollback used by each rejection below, so the cell does not keep a rejected
            // name.
            model.beginInit();
            model.setValue(propertyName, data.getOldValue());
            model.endInit();
            return;
        }
        // 输入参数校验
        if (ParamDirection.INPUT == paramDirection && !VALID_INPUT_NAME_PATTERN.matcher(newValue).matches()) {
            view.showTipNotification(ResManager.loadKDString("参数名只能包含英文、数字和部分特殊符号（.-_）。",
                "ParamTreeValidator_0", "ai-gai-plugin"));
            model.beginInit();
            model.setValue(propertyName, data.getOldValue());
            model.endInit();
            return;
        }
        // 非输入参数校验（system.开头的除外）
        if (!newValue.startsWith("system.") && ParamDirection.INPUT != paramDirection && !VALID_NAME_PATTERN.matcher(newValue).matches()) {
            view.showTipNotification(ResManager.loadKDString("参数名只能包含英文、数字和部分特殊符号（-_）。",
                "ParamTreeValidator_0", "ai-gai-plugin"));
            model.beginInit();
            model.setValue(propertyName, data.getOldValue());
            model.endInit();
            return;
        }
        // The duplicate search covers every row except the edited one, but it flags a clash only
        // when both rows have the same non-null pid, so children of different parents may share a
        // name while siblings may not.
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        if (rows.isEmpty()) {
           return;
        }
        // 支持多树结构：检查同节点的参数名重复
        // 不同节点之间可以相同，只校验同节点内的重复
        for (int i = 0; i < rows.size(); i++) {
            if (data.getRowIndex() != i && ((DynamicObject) rows.get(i)).getString(propertyName).equals(newValue)) {
                // 检查是否为同一节点的子参数
                if (data.getDataEntity().get("pid") != null && 
                    ((DynamicObject) rows.get(i)).get("pid") != null &&
                    ((DynamicObject) rows.get(i)).get("pid").equals(data.getDataEntity().get("pid"))) {
                    view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("同节点的参数名不可重复。",
                        "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin"));
                    model.beginInit();
                    model.setValue(propertyName, data.getOldValue());
                    model.endInit();
                    return;
                }
            }
        }
    }
    
    /**
     * 校验节点参数名
     * 
     * @param fieldKey 字段key
     * @param rowIndex 行索引
     * @return 校验错误信息，null表示无错误
     */
    public String validateNodeVarName(String fieldKey, int rowIndex) {
        String name = (String) model.getValue(fieldKey, rowIndex);
        
        // 1. 变量名为空校验
        if (StringUtils.isBlank(name)) {
            return ResManager.loadKDString("参数名不能为空", "ParamTreeValidator_1", "ai-gai-plugin");
        }
        
        // 2. 变量名格式校验(只能包含字母、数字、下划线，且不能以数字开头)
        if (!name.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
            // Reached when the name does not start with a letter or underscore, or holds anything
            // other than letters, digits and underscores; '_a1' passes, while '1a' and 'a-b' land
            // here, which is stricter than both patterns used during editing.
            return ResManager.loadKDString("参数名只能包含字母、数字和下划线，且不能以数字开头",
                "ParamTreeValidator_2", "ai-gai-plugin");
        }
        
        // 3. 变量名重复校验
        if (!validateNameUniqueness(name, rowIndex)) {
            // Unlike the edit-time duplicate check, uniqueness here spans every row regardless of
            // parent.
            return ResManager.loadKDString("参数名已存在，请使用其他名称", 
                "ParamTreeValidator_3", "ai-gai-plugin");
        }
        
        return null;
    }
    
    /**
     * 验证参数名称在所有行中是否唯一
     * 
     * @param name 参数名称
     * @param currentRowIndex 当前行索引
     * @return true-名称唯一，false-名称重复
     */
    private boolean validateNameUniqueness(String name, int currentRowIndex) {
        // A blank name never counts as a duplicate.
        if (StringUtils.isBlank(name)) {
            return true;
        }

        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        // With no grid there is nothing to clash with.
        if (rows == null) {
            return true;
        }
        
        // Compares with exact, case-sensitive equals against each other row's name as read through
        // getValueIfVisible, skipping the row being validated; the first match returns false.
        for (int i = 0; i < rows.size(); i++) {
            if (i == currentRowIndex) {
                continue; // 跳过当前编辑行
            }
            
            DynamicObject row = rows.get(i);
            String existingName = getValueIfVisible(config.getNameKey(), row, "");
            
            if (name.equals(existingName)) {
                return false; // 发现重复
            }
        }
        
        return true; // 名称唯一
    }
    

}
