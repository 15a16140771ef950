package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * An object parameter with named properties, each a parameter definition of its own.
 */
@JSONType(orders = {"type"})
public class ObjectParamDefinition extends ParamDefinition {

    private List<ParamDefinition> properties = new ArrayList<>();

    public ObjectParamDefinition() {
    }

    public ObjectParamDefinition(String name) {
        super(name);
    }

    @Override
    public ParamType getType() {
        return ParamType.OBJECT;
    }

    /**
     * The properties in order; never null.
     */
    public List<ParamDefinition> getProperties() {
        return properties;
    }

    /**
     * Keeps a copy of the given list, so a fixed-size list may be passed.
     */
    public void setProperties(List<ParamDefinition> properties) {
        this.properties = properties == null ? new ArrayList<>() : new ArrayList<>(properties);
    }

    public void addProperty(ParamDefinition property) {
        properties.add(property);
    }

    public void clearProperties() {
        properties.clear();
    }

    @Override
    void appendChildren(StringBuilder sb, int depth) {
        for (ParamDefinition property : properties) {
            sb.append('\n');
            property.appendDetails(sb, depth);
        }
    }
}
