package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;

/**
 * Names of the variables a loop or batch node makes for the array it walks: one for the current
 * item of each array, one for the current index.
 */
public final class VariableBuilderFactory {

    private static final String ITEM_SUFFIX = "_item";
    private static final String ITEM_INDEX = "item_index";

    private VariableBuilderFactory() {
    }

    /** The name of the current-item variable of an array: the array's name and "_item". */
    public static String getArrayItemParamName(ArrayParamDefinition array) {
        return array.getName() + ITEM_SUFFIX;
    }

    /** The name shown for the current-item variable: the array's shown name and "_item". */
    public static String getArrayItemParamDisplayName(ArrayParamDefinition array) {
        String shown = array.getDisplayName() == null || array.getDisplayName().isEmpty() ? array.getName() : array.getDisplayName();
        return shown + ITEM_SUFFIX;
    }

    /** The name of the current-index variable. */
    public static String getArrayItemIndexParamName() {
        return ITEM_INDEX;
    }
}
