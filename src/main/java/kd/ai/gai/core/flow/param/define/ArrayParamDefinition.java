/*
 * Describes an array parameter by one item definition that stands for every element. describeType
 * and appendChildren recurse into that item, so nested arrays and objects print in full.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONType;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * An array parameter; its item definition describes each element.
 */
@JSONType(orders = {"type"})
public class ArrayParamDefinition extends ParamDefinition {

    // Null when the element shape is unknown; the description then shows only the array itself.
    private ParamDefinition itemDefinition;

    public ArrayParamDefinition() {
    }

    public ArrayParamDefinition(String name, ParamDefinition itemDefinition) {
        super(name);
        this.itemDefinition = itemDefinition;
    }

    @Override
    public ParamType getType() {
        return ParamType.ARRAY;
    }

    public ParamDefinition getItemDefinition() {
        return itemDefinition;
    }

    public void setItemDefinition(ParamDefinition itemDefinition) {
        this.itemDefinition = itemDefinition;
    }

    /**
     * Removes the item definition; the array's element shape is then unknown.
     */
    public void clearItemDefinition() {
        this.itemDefinition = null;
    }

    @Override
    String describeType() {
        // Each nesting level wraps the item's own description in one pair of angle brackets.
        return itemDefinition == null ? ParamType.ARRAY.getDesc()
                : ParamType.ARRAY.getDesc() + "<" + itemDefinition.describeType() + ">";
    }

    @Override
    void appendChildren(StringBuilder sb, int depth) {
        if (itemDefinition != null) {
            sb.append('\n');
            // The item is printed at the same depth as the array, on a new line.
            itemDefinition.appendDetails(sb, depth);
        }
    }
}
