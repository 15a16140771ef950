package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONType;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * A parameter holding one scalar value: a string, an integer, a float, a boolean or a date.
 */
@JSONType(orders = {"type"})
public class BasicParamDefinition extends ParamDefinition {

    private ParamType type = ParamType.STRING;

    public BasicParamDefinition() {
    }

    public BasicParamDefinition(String name, ParamType type) {
        super(name);
        this.type = type;
    }

    @Override
    public ParamType getType() {
        return type;
    }

    public void setType(ParamType type) {
        this.type = type;
    }
}
