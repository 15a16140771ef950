/*
 * Configures the message node, whose input grid offers only four fixed message types instead of
 * the general parameter types. Each new input row gets a free name of the form messageN and
 * defaults to the Text type. Two form flags, replace-last-message and save-message, are loaded
 * from the action in initData and written back to it in saveDataToFlow after the base save.
 * Locking the parameter type after a bind and changing it on dialog close are both turned off for
 * every grid.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

/**
 * 消息节点配置插件类
 */
public class MessageFlowConfigPlugin extends AbstractFlowConfigPlugin<MessageAction> {


    /**
     * Form field keys for the two boolean flags that mirror the MessageAction settings.
     */
    private static final String KEY_REPLACE_LAST_MSG = "replace_last_msg";
    private static final String KEY_SAVE_MESSAGE = "savemessage";


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is named. Its zero-based index plus one seeds the name, so row
        // 0 asks for message1.
        int row = e.getRowDataEntities()[0].getRowIndex();
        String name = generateParamName(row + 1);
        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), name, row);
        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), MessageType.Text.getValue(), row);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {

        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            // 消息节点输入参数只有固定格式
            return createMessageTypeComboItem();

        }
        return super.getParamTypeComboItem(entryEntityKey);
    }

    /**
     * 创建消息节点下拉组件的数据
     */
    private List<ComboItem> createMessageTypeComboItem() {

        // The types are Text, Picture, Iframe and HyperLink, in that order. Each becomes one combo
        // item, with the type's text as its caption and the type's value as its value.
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
    public void initData() {
        super.initData();
        MessageAction messageAction = getAction(getFlow());
        getModel().setValue(KEY_REPLACE_LAST_MSG, messageAction.isReplaceLastMessage());
        getModel().setValue(KEY_SAVE_MESSAGE, messageAction.isSaveMessage());
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        MessageAction messageAction = getAction(flow);
        // The flags are read from the form's data entity, so they reflect the field values at save
        // time.
        boolean replace = getModel().getDataEntity().getBoolean(KEY_REPLACE_LAST_MSG);
        boolean saveMessage = getModel().getDataEntity().getBoolean(KEY_SAVE_MESSAGE);
        messageAction.setReplaceLastMessage(replace);
        messageAction.setSaveMessage(saveMessage);
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    private String generateParamName(int index) {

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        String name = String.format("message%s", index);
        // When the input grid has no rows, the seeded name is returned without checking.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return name;
        }
        List<String> existNams = entryEntity.stream().map(v -> v.getString(PARAM_TREE_INPUT_CONFIG.getNameKey())).collect(Collectors.toList());
        // Because of the post-increment, the first retry reuses the same index. For example, seed
        // 2 with message2 and message3 taken produces message2, then message3, then message4,
        // which is returned.
        while (existNams.contains(name)) {
            name = String.format("message%s", index++);
        }

        return name;

    }
}
