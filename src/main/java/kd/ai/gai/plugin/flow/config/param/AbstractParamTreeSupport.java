/*
 * Base for the parameter tree helpers. It holds the tree config, form view and data model, and
 * offers small tools: group entry rows by parent id, read or write a cell only when its control is
 * shown, and get the display text of a node parameter path. Subclasses pass config keys into these
 * tools.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractParamTreeSupport {
    protected static final Log log = LogFactory.getLog(AbstractParamTreeSupport.class);
    protected final ParamTreeConfig config;
    protected final IFormView view;
    protected final IDataModel model;

    public AbstractParamTreeSupport(ParamTreeConfig config, IFormView view,
                                    IDataModel model) {
        this.config = config;
        this.view = view;
        this.model = model;
    }

    /**
     * 构建父节点ID到子节点列表的映射
     */
    protected final Map<String, List<DynamicObject>> buildParentChildMap(
            DynamicObjectCollection allRows) {
        Map<String, List<DynamicObject>> childrenMap = new HashMap<>();
        for (DynamicObject row : allRows) {
            Object pid = row.get("pid");
            // Rows with no pid and rows with pid 0 both end up under key "0", so a caller finds
            // every top-level row in one list.
            String parentId = pid == null ? "0" : pid.toString();
            childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row);
        }
        return childrenMap;
    }

    /**
     * 控件可见才赋值
     */
    protected final void setValueIfVisible(String controlKey, Object value, int rowIndex) {
        // A hidden or missing control is skipped with no message, so the model keeps its earlier
        // value for that field.
        if(!isControlInvisible(controlKey)){
            model.setValue(controlKey, value, rowIndex);
        }
    }

    /**
     * 控件可见才获取值，控件不可见、值为空或读取失败时返回默认值
     */
    protected final <T> T getValueIfVisible(String controlKey, DynamicObject row, T defaultValue) {
        // The row's stored value is ignored while the control is hidden, so callers see
        // defaultValue, for example false for a hidden constant switch.
        if (isControlInvisible(controlKey)) return defaultValue;
        try {
                Object value = row.get(controlKey);
                // The cast is not checked here, so a stored value of another type only fails where
                // the caller uses the result.
                return value != null ? (T) value : defaultValue;
            } catch (Exception e) {
                log.error("获取" + controlKey + "值失败", e);
            }
        return defaultValue;
    }

    /**
     * 控件是否不可见
     */
    protected final boolean isControlInvisible(String controlKey){
        Control control = view.getControl(controlKey);
        // A key with no control on the form counts as invisible, so every visibility-guarded
        // helper treats a missing column like a hidden one.
        if(control == null || control.isInvisible()){
            return true;
        }
        return false;
    }

    /**
     * 生成节点参数显示字段
     */
    protected final String generateNodeParamDisplay(Flow flow, NodeParamPath nodeParamPath) {
        return VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath);
    }


}
