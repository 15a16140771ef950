/*
 * Opens a modal tree-view form for picking a source parameter when the configured reference
 * control is clicked, then handles that form's close callback to write the chosen reference into
 * the current row of the configured entry entity. showReferenceTreeView tags the close callback
 * with the reference control key, and closedCallBack acts only on callbacks carrying that same
 * key, so the two methods must be paired through the same form plugin. On return, the row gets the
 * display text and the full reference path, and optionally a displayed type. The config, view and
 * model come from the base class.
 */
package kd.ai.gai.plugin.flow.config.param;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 统一树形参数: 引用来源参数处理
 */
public class ParamTreeRefSelector extends AbstractParamTreeSupport {

    /**
     * Used only to record exceptions swallowed in closedCallBack.
     */
    private static final Log log = LogFactory.getLog(ParamTreeRefSelector.class);

    /**
     * Form id of the modal selection tree opened by showReferenceTreeView.
     */
    public static final String KEY_ENTITY_TREEVIEW = "gai_flow_treeview";
    /**
     * Page cache key set to "1" whenever a different reference is written into the row.
     */
    private static final String CACHE_SELECT_REF_PARAM = "selectRefrenceParam";

    public static ParamTreeRefSelector create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeRefSelector(config, view, model);
    }

    private ParamTreeRefSelector(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    /**
     * 注册来源参数选择按钮点击事件
     */
    public void registerReferenceClickListener(AbstractFormPlugin plugin) {
        // The listener is registered only when the base-class check does not report the reference
        // control as invisible.
        if (!isControlInvisible(config.getReferenceParam())) {
            plugin.addClickListeners(config.getReferenceParam());
        }
    }



    /**
     * 显示来源参数选择界面
     */
    public boolean showReferenceTreeView(IFormPlugin formPlugin, String controlKey,
                                         String referenceParamFullPathKey, RefrenceDataConfig referenceDataConfig,
                                         int nodeId) {

        // Any other control key returns false and opens nothing, leaving the click to the caller.
        if (!config.getReferenceParam().equals(controlKey)) {
            return false;
        }
        // 显示表单
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(KEY_ENTITY_TREEVIEW);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        // The full path is read from the entry's current row, and a null value is passed on as an
        // empty string.
        int rowIndex = model.getEntryCurrentRowIndex(config.getEntryEntityKey());
        Object referenceParamFullPath = model.getValue(referenceParamFullPathKey, rowIndex);
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), referenceDataConfig.toJSONString());
        fsp.setCustomParam("nodeId", nodeId);

        // 设置关闭回调，绑定自定义标识
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, config.getReferenceParam()));

        fsp.setCaption("选择来源参数");
        view.showForm(fsp);

        return true;
    }

    /**
     * 处理关闭引用参数表单的回调
     */
    @SuppressWarnings("AlibabaMethodTooLong")
    public void closedCallBack(Flow flow, Action action, ClosedCallBackEvent evt, boolean updateParamType) {

        if (!config.getReferenceParam().equals(evt.getActionId())) {
            return;
        }

        ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
        // Null return data leaves the row unchanged.
        if (paramDef == null) {
            return;
        }
        try {
            int row = model.getEntryCurrentRowIndex(config.getEntryEntityKey());
            NodeParamPath nodeParamPath = paramDef.getReferencePath();
            String newParamValue = generateNodeParamDisplay(flow, nodeParamPath);

            // 获得原始值
            String referenceParam = config.getReferenceParam();
            // Path and type are rewritten only when the display text differs from what the row
            // already shows, so reselecting the same parameter changes nothing.
            if (!StringUtils.equals(newParamValue, model.getValue(referenceParam, row).toString())) {
                // 表示为非重复设置值, 将参数值显示到参数 #{referenceParam}
                view.getPageCache().put(CACHE_SELECT_REF_PARAM, "1");
                setValueIfVisible(referenceParam, newParamValue, row);
                // 将完整的来源参数路径放入隐藏列 #{referenceParamFullPath} 中
                model.setValue(config.getReferenceParamFullPath(), nodeParamPath.getFullPath(), row);

                // 这里要判断参数定义是否是 "循环块节点参数"，若是，则需要将其进行 包装为 数组参数定义
                int referenceBlockNodeId = flow.getBlockNodeIdByActionId(nodeParamPath.getNodeIdAtInt());
                if (referenceBlockNodeId == action.getId()) {
                    paramDef = FlowConfigParamHelper.wrapperArrayParamDefinition(paramDef);
                }
                // The type column is touched only when the caller asks for it.
                if (updateParamType) {
                    String paramType = VarParamConverter.convertDisplayedParamType(paramDef);
                    setValueIfVisible(config.getTypeKey(), paramType, row);
                }
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so earlier writes to the row may already have
            // happened.
            log.error("处理参数回调失败: " + e.getMessage(), e);
        }
    }
}
