/*
 * Keeps the edit state of a tree-shaped parameter grid in step with its data. initBinding runs
 * over every row once: it sets row and column enablement, expands all nodes, sets the add-child
 * button and shows the reference column. The other handlers react to a new row, a constant switch
 * toggle, a parameter type change or a reference value edit, and apply setRowEnable and the column
 * locks again to the rows they touch. Rows are linked by pid to their parent's id, and a pid of
 * null or 0 marks a top-level row. Two page cache flags carry state between calls.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * 参数树控制类：负责参数树形结构的"显示样式切换"与"数据展示更新"。
 */
public class ParamTreeBinder extends AbstractParamTreeSupport {

    // 常量定义
    private static final String OPERATE_TYPE_INSERT_ENTRY = "insertentry";
    /**
     * Page cache key read and removed in handleReferenceParamChanged. A non-blank value means the
     * change came from picking a reference, not from typing.
     */
    private static final String CACHE_SELECT_REF_PARAM = "selectRefrenceParam";
    /**
     * Page cache key set to "1" while the old reference value is written back, so the change event
     * that this write raises returns early.
     */
    private static final String IS_RESETTING = "isResetting";

    // 配置项
    private final boolean paramTypeLockConfig; // 参数类型锁格配置


    /**
     * 私有构造函数，强制使用create方法创建实例
     *
     * @param config 参数树配置
     * @param view   表单视图
     * @param model  数据模型
     * @param paramTypeLockConfig 参数类型锁格配置
     */
    private ParamTreeBinder(ParamTreeConfig config, IFormView view,
                            IDataModel model, boolean paramTypeLockConfig) {
        super(config, view, model);
        // When true, the type column is locked on rows whose value is a reference. When false, the
        // type stays editable.
        this.paramTypeLockConfig = paramTypeLockConfig;
    }

    /**
     * 工厂方法：创建ParamTreeBinder实例
     *
     * @param config 参数树配置
     * @param view   表单视图
     * @param model  数据模型
     * @param paramTypeLockConfig 参数类型锁格配置
     * @return ParamTreeBinder实例
     */
    public static ParamTreeBinder create(ParamTreeConfig config, IFormView view,
                                         IDataModel model, boolean paramTypeLockConfig) {
        return new ParamTreeBinder(config, view, model, paramTypeLockConfig);
    }


    /**
     * 按需初始化绑定关系
     * - 设置行级和整格式的可用性
     * - 展开树形结构到全部展开状态
     * - 根据选中行的参数类型控制新增子参数按钮的可见性
     *
     * @param lockColumnKeys 需要默认禁用的列
     */
    public void initBinding(List<String> lockColumnKeys) {
        // 如果控件不可见，直接返回
        if(isControlInvisible(config.getEntryEntityKey())){
            return;
        }

        // 获取树形分录的行值
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        // With no entry data there is nothing to enable or expand, so the button and column
        // visibility are also left as they are.
        if(rows == null){
            return;
        }
        // 遍历行值，动态设置行级和整格式的可用性
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // 设置行是否可用
            setRowEnable(row, i);
            // 设置列是否可用
            setEntryColumnEnable(i, lockColumnKeys);
        }

        // 树形结构展开到全部
        TreeEntryGrid treeGrid = (TreeEntryGrid) view.getControl(config.getEntryEntityKey());
        int entryRowCount = model.getEntryRowCount(config.getEntryEntityKey());
        if (entryRowCount > 0) {
            // Passes every row index from 0 to count-1, so all nodes are expanded. For 3 rows that
            // is {0,1,2}. The count check avoids calling expand with an empty array.
            treeGrid.expand(IntStream.range(0, entryRowCount).toArray());
        }
       // 根据选中行控制新增子参数按钮的可见性
        setEntryInsertVisible(config.getEntryEntityKey(), -1);

        // 设置参数值的显示状态（显示引用，隐藏常量）
        setParamValueVisible();
    }

    /**
     * 为新增行初始化绑定
     *
     * @param entryName 操作的参数树实体名称
     * @param rowIndex  新增行索引
     * @param lockColumnKeys 需要默认禁用的列
     */
    public void initBindingForNewRow(String entryName, int rowIndex,
                                     List<String> lockColumnKeys) {
        // 检查是否需要处理的实体
        if (!StringUtils.equals(entryName, config.getEntryEntityKey())) {
            return;
        }
        // 如果控件不可见，直接返回
        if(isControlInvisible(config.getEntryEntityKey())){
            return;
        }

        // 数据填充
        DynamicObject row = model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // A new child row first takes its parent's constant switch value, so enablement below
        // follows the parent.
        setChildRowValue(row, rowIndex);
        // 设置行是否可用
        row = model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // The row is read again first, so setRowEnable sees the constant flag that
        // setChildRowValue has just written.
        setRowEnable(row, rowIndex);
        // 设置列是否可用
        setEntryColumnEnable(rowIndex, lockColumnKeys);
    }

    /**
     * 注册行点击监听器
     *
     * @param listener 行点击监听器
     */
    public void registerEntryRowClickListener(RowClickEventListener listener) {
        if(!isControlInvisible(config.getEntryEntityKey())){
            EntryGrid entryGrid = (EntryGrid) view.getControl(config.getEntryEntityKey());
            entryGrid.addRowClickListener(listener);
        }
    }

    /**
     * 常量开关变更时的处理
     * - 清空对应的参数取值数据
     * - 子节点同步父级的常量开关
     *
     * @param propertyName 变更的属性名称  区分开关变化按钮[IsConstant={true,false}]
     * @param rowIndex 变更行索引
     * @param lockColumns 需要默认禁用的列
     */
    public void handleConstantModeToggle(String propertyName,
                                         int rowIndex,
                                         List<String> lockColumns) {
        // 如果控件不可见，直接返回
        if(isControlInvisible(config.getEntryEntityKey())){
            return;
        }
        // 只处理常量模式切换字段
        if (!StringUtils.equals(propertyName, config.getIsConstantKey())) {
            return;
        }

        // 同步父级行的常量开关到所有子级行：
        // 如果父级行由[变量]==>[常量]，子集行强制常量；
        // 如果父级行由[常量]==>[变量]，子集行强制变量；

        // 获取父级行
        DynamicObject changedRow = model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // The changed row is re-enabled from its new switch value, and then the side it no longer
        // uses is cleared.
        setRowEnable(changedRow, rowIndex);
        clearRowValue(changedRow, rowIndex);
        // 获取子集行
        Long parentId = (Long) changedRow.get("id");
        // This holds every descendant, not only direct children, in depth-first order, keyed by
        // row index.
        Map<Integer, DynamicObject> allChildRow = findAllChildRow(parentId);
        for (Map.Entry<Integer, DynamicObject> entry: allChildRow.entrySet()) {
            // 获取当前行
            DynamicObject currentRow = entry.getValue();
            Integer currentRowIndex = entry.getKey();
            // Each descendant gets the parent's new flag, so a whole branch switches between
            // constant and variable together. Its values are then cleared and its locks applied
            // again.
            setChildRowValue(config.getIsConstantKey(), changedRow.get(config.getIsConstantKey()), currentRowIndex);

            clearRowValue(currentRow, currentRowIndex);
            setRowEnable(currentRow, currentRowIndex);
            setEntryColumnEnable(currentRowIndex, lockColumns);
        }

    }

    /**
     * 控制新增子参数选项可见性
     * - 备注：若当前[参数类型]为对象(包含对象数组)，该按钮可见
     *
     * @param entryKey 参数树实体key
     * @param rowIndex 操作行索引，小于0时取当前选中行
     */
    public void setEntryInsertVisible(String entryKey, int rowIndex) {
        // 如果不是关注的实体，直接返回
        if (!StringUtils.equals(entryKey, config.getEntryEntityKey())) {
            return;
        }
        // 如果控件不可见，直接返回
        if(isControlInvisible(entryKey)){
            return;
        }
        // 如果没配置类型字段，直接返回
        if(StringUtils.isBlank(config.getTypeKey())){
            return;
        }

        String insertRowItemKey = config.getInsertRowItemKey();

        // 获取当前选中行
        if (rowIndex < 0) {
            TreeEntryGrid entryGrid = (TreeEntryGrid) view.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected, the add-child button is hidden.
            if (selectRows.length == 0) {
                view.setVisible(false, insertRowItemKey);
                return;
            }
            // Only the first selected row decides the button state.
            rowIndex = selectRows[0];
        }

        // 判断当前参数类型
        String typeKey = config.getTypeKey();
        Object paramType = model.getValue(typeKey, rowIndex);
        // The button is visible only for the object type or the array-of-object type. A blank type
        // hides it.
        view.setVisible(isObjectParamType(paramType), insertRowItemKey);
    }

    /**
     * 参数类型切换处理
     *
     * @param rowIndex 行索引
     */
    public void handleParamTypeChanged(int rowIndex) {

        // 控制新增子行“...”按钮样式变化
        setEntryInsertVisible(config.getEntryEntityKey(), rowIndex);
        // 当参数类型变更时，对应的子集行需要删除
        DynamicObjectCollection allRows = model.getEntryEntity(config.getEntryEntityKey());
        // Descendants are found by this row's primary key, which their pid values refer to.
        Object entryId = allRows.get(rowIndex).getPkValue();
        List<DynamicObject> childRows = getChildRows(allRows, entryId);
        if (!childRows.isEmpty()) {
            // seq is 1-based, so seq-1 gives the row index: a child at seq 4 is index 3. All
            // descendants are deleted in one call.
            int[] rowsToDelete = childRows.stream()
                    .mapToInt(row -> row.getInt("seq") - 1)
                    .toArray();
            model.deleteEntryRows(config.getEntryEntityKey(), rowsToDelete);
        }
    }

    /**
     * 参数取值处理逻辑
     * - 来源引用处理
     * - 手动录入的取值自动转为常量（开关控制）
     *
     * @param changeData 变更数据
     * @param rowIndex 变更行索引
     * @param lockColumns 需要默认禁用的列
     */
    public void handleReferenceParamChanged(ChangeData changeData,
                                            int rowIndex,
                                            List<String> lockColumns) {
        // 移除关联的数据
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // Clearing a value that was set also drops the stored full reference path.
        if(oldValue != null && StringUtils.isBlank(newValue)){
            model.setValue(config.getReferenceParamFullPath(), null, rowIndex);
        }

        // 设置行是否可用
        setRowEnable(changeData.getDataEntity(),rowIndex);
        // 设置列是否可用
        setEntryColumnEnable(rowIndex, lockColumns);

        // A blank flag means the value was typed by hand, not chosen as a reference.
        String selectRefParam = view.getPageCache().get(CACHE_SELECT_REF_PARAM);
        if(StringUtils.isBlank(selectRefParam)){
            // 防止回写原值时递归进入
            if ("1".equals(view.getPageCache().get(IS_RESETTING))) {
                return;
            }
            // 如果没开启常量设置，只允许来源引用
           if(isControlInvisible(config.getIsConstantKey())){
               // With the constant switch hidden, typed text cannot be kept. The old value is
               // written back under the re-entry flag and an error is shown, and the flag is
               // removed afterwards.
               view.getPageCache().put(IS_RESETTING,"1");
               // 将来源引用赋值-保持原样
               model.setValue(config.getReferenceParam(), oldValue, rowIndex);
               view.showErrorNotification(ResManager.loadKDString("当前参数值仅支持来源引用。", "ParamTreeBinder_0",
                       "ai-gai-plugin"));
               view.getPageCache().remove(IS_RESETTING);
           }else{
               // Typed text becomes the row's constant value: the switch is turned on and any full
               // reference path is cleared.
               model.setValue(config.getIsConstantKey(), true, rowIndex);
               model.setValue(config.getConstantValueKey(), newValue, rowIndex);
               model.setValue(config.getReferenceParamFullPath(), null, rowIndex);
           }
        }else{
            model.setValue(config.getIsConstantKey(), false);
            // The flag is used up here, so the next typed change goes through the branch above.
            view.getPageCache().remove(CACHE_SELECT_REF_PARAM);
        }
    }

    /**
     * 设置分录列属性
     *
     * @param rowIndex 行索引
     * @param columnKeys 列字段名数组
     */
    public void setEntryColumnEnable(int rowIndex, List<String> columnKeys) {
        // 如果columnKeys 为空，直接返回
        if(columnKeys == null || columnKeys.isEmpty()){
            return;
        }

        // 禁用编辑
        view.setEnable(false, rowIndex, columnKeys.toArray(new String[0]));
    }

    /**
     * 查找所有子行
     *
     * @param parentId 父行ID
     *
     * @return 所有子行映射(索引, 行数据)
     */
    private Map<Integer, DynamicObject> findAllChildRow(Long parentId) {
        // A LinkedHashMap keeps discovery order: each child comes before its own descendants.
        Map<Integer, DynamicObject> childRows = new LinkedHashMap<>();
        DynamicObjectCollection allRows = model.getEntryEntity(config.getEntryEntityKey());
        findAllChildRow(allRows, parentId, childRows);
        return childRows;
    }

    /**
     * 递归查找所有子行的辅助方法
     *
     * @param allRows 所有数据行
     * @param parentId 父行ID
     * @param childRows 子行映射收集器
     */
    private void findAllChildRow(DynamicObjectCollection allRows, Long parentId,
                                 Map<Integer, DynamicObject> childRows) {

        for (int i = 0; i < allRows.size(); i++) {
            DynamicObject row = allRows.get(i);
            Object rowPid = row.get("pid");
            // 找到当前父节点下的直接子节点
            if (parentId.equals(rowPid)) {
                childRows.put(i, row);

                // 递归查找当前子节点的子节点
                Long currentId = (Long) row.getPkValue();
                if (currentId != null) {
                    findAllChildRow(allRows, currentId, childRows);
                }
            }
        }
    }

    /**
     * 设置行是否可用配置
     *
     * @param row 行数据
     * @param i 行索引
     */
    private void setRowEnable(DynamicObject row, int i) {
        // 添加空值检查，避免空指针异常
        Object pid = row.get("pid");
        // A row counts as a child only when pid is set and is not the Long value 0.
        boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);

        boolean isConstant = getValueIfVisible(config.getIsConstantKey(), row, false);
        // 非常量且“参数取值”已有值时视为引用
        boolean isReference = !isConstant && StringUtils.isNotBlank(getValueIfVisible(config.getReferenceParam(), row, ""));

        // 根据参数取值是否已存在，决定是否可以编辑“参数类型”字段
        // 若“参数取值”值已存在，则不可以修改参数类型
        // paramTypeLockConfig 控制“参数类型”字段是否可编辑
        view.setEnable(!isReference || !paramTypeLockConfig, i, config.getTypeKey());

        // 根据是否选中“常量参数取值”，来决定是否可以编辑“取值”字段、该字段是否禁用
        view.setEnable(isConstant, i, config.getConstantValueKey());

        // Child rows lose all three value columns whatever their flag, which overrides the
        // constant value enablement set just above.
        if (isChildRow) {
            // 对于子节点，“参数取值”和“常量”默认为禁用
            view.setEnable(false, i, config.getReferenceParam());
            // 禁用是否常量选项
            view.setEnable(false, i, config.getIsConstantKey());
            // 禁用取值默认输入框
            view.setEnable(false, i, config.getConstantValueKey());
        }
    }

    /**
     * - 继承父级常量开关状态
     * === 根据父级节点参数，对子节点进行差异化处理
     *
     * @param row 行数据
     * @param rowIndex 行索引
     */
    private void setChildRowValue(DynamicObject row, int rowIndex) {
        // 添加空值检查，避免空指针异常
        Object pid = row.get("pid");
        boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
        if (isChildRow) {
            // The cast assumes pid holds a Long for any non-zero parent.
            Long parentId = (Long) pid;
            // 找到父节点，获取父节点是否常量选中
            DynamicObjectCollection allRows  = model.getEntryEntity(config.getEntryEntityKey());
            DynamicObject parentRow = null;
            // Linear search of all rows for the parent by id, stopping at the first match.
            for (DynamicObject potentialParent : allRows ) {
                Long rowId = (Long) potentialParent.get("id");
                if (rowId != null && rowId.equals(parentId)) {
                    parentRow = potentialParent;
                    break;
                }
            }

            // If no parent is found, the new row keeps its own switch value.
            if (parentRow != null) {
                Boolean parentIsConstant = parentRow.getBoolean(config.getIsConstantKey());
                setChildRowValue(config.getIsConstantKey(), parentIsConstant, rowIndex);
            }
        }
    }

    /**
     * 设置子节点行数据
     *
     * @param field 字段key
     * @param fieldValue 字段值
     * @param rowIndex 行索引
     */
    private void setChildRowValue(String field, Object fieldValue, int rowIndex) {
        model.setValue(field, fieldValue, rowIndex);
    }

    /**
     * 清空行值数据
     *
     * @param row 行数据
     * @param rowIndex 行索引
     */
    private void clearRowValue(DynamicObject row, int rowIndex) {
        // A hidden switch reads as false, so such rows are treated as variables and their constant
        // value is cleared.
        boolean isConstant = getValueIfVisible(config.getIsConstantKey(), row, false);
        if (isConstant) {
            // 设置为常量时，清空取值引用数据
            model.setValue(config.getReferenceParamFullPath(), "", rowIndex);
        } else {
            // 设置为变量时，清空常量参数数据
            model.setValue(config.getConstantValueKey(), "", rowIndex);
        }
    }

    /**
     * 判断类型是否为对象类型
     *
     * @param type 参数类型
     *
     * @return 是否为对象类型
     */
    private boolean isObjectParamType(Object type) {
        // StringUtils.isBlank takes an Object here, so a null type gives false before any
        // comparison.
        if (StringUtils.isBlank(type)) {
            return false;
        }

        // Matches the object type's description or the display string built for an array of
        // objects.
        return ParamType.OBJECT.getDesc().equals(type) ||
                GaiFieldTypeInitUtils.buildDisplayedArrayType(ParamType.OBJECT).equals(type);
    }

    /**
     * 递归获取所有子孙行
     *
     * @param allRows 所有数据行
     * @param entryId 行id
     *
     * @return 子行列表
     */
    private List<DynamicObject> getChildRows(DynamicObjectCollection allRows, Object entryId) {
        // Depth-first: each child is followed at once by its own descendants.
        List<DynamicObject> childRows = new ArrayList<>(10);

        for (DynamicObject row : allRows) {
            // entryId is compared by equals to pid, so both must be the same boxed type to match.
            if (entryId.equals(row.get("pid"))) {
                childRows.add(row);
                childRows.addAll(getChildRows(allRows, row.getPkValue()));
            }
        }
        return childRows;
    }

    /**
     * 参数取值-引用或常量
     * - 初始化，默认显示引用，常量不显示
     */
    private void setParamValueVisible() {
        // Only when the reference column exists and is shown does the constant column get hidden.
        // The reference column then shows both references and constant values.
        boolean referenceParamInvisible = isControlInvisible(config.getReferenceParam());
        if(!referenceParamInvisible){
            view.setVisible(true, config.getReferenceParam());
            view.setVisible(false, config.getConstantValueKey());
        }
    }
}
