/*
 * Configures an ask-user flow node on a form. It limits which parameter types each parameter grid
 * offers, loads the node's two flags into the model, and adds a default output parameter when the
 * output group is empty. On save it writes the flags back. Row events keep the input grid
 * consistent: a new row gets a generated name and the Text type, and a type change that would
 * leave more than one Iframe row is reset. check blocks saving until both the input and output
 * grids have at least one row, and only then runs the base class checks.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

public class AskUserFlowConfigPlugin extends AbstractFlowConfigPlugin<AskUserAction> {

    /**
     * Model key of the checkbox that initData fills from the action's allow-user-input flag and
     * clickMessage copies back to it.
     */
    private static final String KEY_ALLOW_USER_INPUT = "allowuserinput";

    /**
     * Model key of the SSE auto-close flag. It is loaded and saved the same way as the
     * allow-user-input key.
     */
    private static final String KEY_SSE_AUTO_CLOSE = "sseautoclose";


    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // The input grid offers message display types rather than data types. The output grid is
        // limited to STRING and INTEGER, and any other grid gets the base class list.
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return createMessageTypeComboItem();
        } else if (PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return GaiFieldTypeInitUtils.createParamTypeComboItem(new ParamType[]{ParamType.STRING,
                    ParamType.INTEGER});
        } else {
            return super.getParamTypeComboItem(entryEntityKey);
        }
    }

    @Override
    public void initData(){
        super.initData();
        Flow flow = getFlow();
        AskUserAction askUserAction = getAction(flow);
        // 回显是否允许用户输入
        getModel().setValue(KEY_ALLOW_USER_INPUT,askUserAction.isAllowUserInput());
        // 回显自动关闭
        getModel().setValue(KEY_SSE_AUTO_CLOSE,askUserAction.isSseAutoClose());
        // 出参处判空，以免误覆盖
        List<ParamDefinition> outputPams = askUserAction.getParamByGroup(askUserAction.getOutputParamGroup());
        // Only an empty output group gets the default, so a node whose outputs were already
        // configured keeps them.
        if(CollectionUtils.isEmpty(outputPams)){
            // 默认给用户一个出参
            BasicParamDefinition askUserParamDefinition = ParamDefinitionBuilder.string("askUser_output")
                    .asInput().makePrivate()
                    .description(ResManager.loadKDString("用户澄清", "AskUserFlowConfigPlugin_0",
                            "ai-gai-plugin", new Object[]{})).build();
            // The default is a private string parameter named askUser_output, loaded into the
            // output grid as its only row.
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, Collections.singletonList(askUserParamDefinition));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only the input grid is affected. Names follow the row position, so the row at index 2 is
        // named message3.
        if (StringUtils.equalsIgnoreCase(entryName, PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())) {
            // Only the first added row is handled, and its index drives both the generated name
            // and the row whose type is set.
            int row = e.getRowDataEntities()[0].getRowIndex();
            String name = getName(row);
            getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), name, row);
            getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), MessageType.Text.getValue(), row);
        }
    }

    /**
     * 保护输出
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e){
        String entryName = e.getEntryProp().getName();
        // Applies only to the output grid. The tip appears when exactly one row is present, so
        // deleting it would leave the grid empty, which is the same condition check rejects.
        if (StringUtils.equalsIgnoreCase(entryName, PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection outputDoc = dataEntity.getDynamicObjectCollection(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
            if (outputDoc != null && outputDoc.size() == 1) {
                getView().showTipNotification(ResManager.loadKDString("输出至少配置一个参数","AskUserFlowConfigPlugin_1", "ai-gai-plugin", new Object[]{}));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The row is the current row of the input grid, which holds the type cell that just
        // changed.
        int row = getModel().getEntryCurrentRowIndex(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // 只允许存在一个iframe
        if(PARAM_TREE_INPUT_CONFIG.getTypeKey().equals(propertyName)){
            String showType = (String) getModel().getValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(),row);
            // Only a change to Iframe triggers the count, so switching a row to Text or Picture
            // never resets anything.
            if(StringUtils.equalsIgnoreCase(showType,MessageType.Iframe.getValue())){
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection showDoc = dataEntity.getDynamicObjectCollection(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                // Every row is counted, including the one just changed. For rows Text and Iframe,
                // switching the Text row to Iframe gives a count of 2, so that row's type is
                // cleared. Setting null raises propertyChanged again, but null does not match
                // Iframe, so the check stops there.
                if(showDoc != null && showDoc.size() > 0){
                    int iframeCount = 0;
                    for(DynamicObject showDo : showDoc){
                        String type = showDo.getString(PARAM_TREE_INPUT_CONFIG.getTypeKey());
                        if(StringUtils.equalsIgnoreCase(type, MessageType.Iframe.getValue())){
                            iframeCount = iframeCount + 1;
                        }
                    }
                    if(iframeCount > 1){
                        getView().showTipNotification(ResManager.loadKDString("只允许添加一个iframe","AskUserFlowConfigPlugin_2", "ai-gai-plugin", new Object[]{}));
                        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(),null,row);
                    }
                }
            }
        }
    }

    @Override
    protected Optional<String> check() {
        // 展示信息必须配置输入参数
        DynamicObjectCollection shows = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // Input is checked first, so when both grids are empty only the input message is returned.
        // super.check runs only when both grids have rows.
        if(shows == null || shows.isEmpty()){
            String errMes = ResManager.loadKDString("展示信息至少配置一个参数","AskUserFlowConfigPlugin_3", "ai-gai-plugin", new Object[]{});
            return Optional.of(errMes);
        }
        DynamicObjectCollection outputDoc = getModel().getEntryEntity(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
        if(outputDoc != null && !outputDoc.isEmpty()){
            return super.check();
        }else {
            String errMes = ResManager.loadKDString("输出至少配置一个参数","AskUserFlowConfigPlugin_1", "ai-gai-plugin", new Object[]{});
            return Optional.of(errMes);
        }
    }

    private String getName(int row) {
        // Turns the zero-based row index into a one-based name: row 0 gives message1.
        return String.format("message%s", (row + 1));
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }

    private List<ComboItem> createMessageTypeComboItem() {
        // Fixed at four types in this order. Text is also the type that afterAddRow assigns to new
        // rows.
        MessageType[] types = new MessageType[]{MessageType.Text, MessageType.Picture, MessageType.Iframe, MessageType.HyperLink};
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            for (MessageType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }
            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // The base class saves the grids first. clickMessage then writes the two flags onto the
        // same action, found by this node's id.
        super.saveDataToFlow(flow);
        clickMessage(flow,getNodeId());
    }

    /**
     * 设置点击消息
     */
    private void clickMessage(Flow flow,int nodeId){
        // The flags are read straight from the model, so the values on the form at save time
        // replace those loaded in initData.
        AskUserAction askUserAction = (AskUserAction) flow.findActionById(nodeId);
        askUserAction.setAllowUserInput((Boolean) getModel().getValue(KEY_ALLOW_USER_INPUT));
        askUserAction.setSseAutoClose((Boolean) getModel().getValue(KEY_SSE_AUTO_CLOSE));
    }
}
