package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONType;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * A message shown to the user by a message or ask-user node: text, a picture, an embedded page
 * or a link. Its value is received as an object; a constant one is the text as typed.
 */
@JSONType(orders = {"messageType", "type"})
public class MessageParamDefinition extends ParamDefinition {

    private MessageType messageType;

    public MessageParamDefinition() {
    }

    public MessageParamDefinition(String name, MessageType messageType) {
        super(name);
        this.messageType = messageType;
    }

    @Override
    public ParamType getType() {
        return ParamType.OBJECT;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * A constant message is its text (or the address of the picture, page or link) as typed.
     */
    @Override
    Object convert(String text) {
        return text;
    }

    @Override
    String describeType() {
        return messageType == null ? ParamType.OBJECT.getDesc() : messageType.getValue();
    }
}
