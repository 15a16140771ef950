package kd.ai.gai.core.flow.param.dimension;

import java.util.Locale;

/**
 * The data type of a flow parameter. {@link #getDesc()} is the text shown in the designer and
 * stored in type columns; an array is shown as {@code Array<Item>}.
 */
public enum ParamType {

    STRING("String"),
    INTEGER("Integer"),
    FLOAT("Float"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    OBJECT("Object"),
    ARRAY("Array");

    private final String desc;

    ParamType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isArray() {
        return this == ARRAY;
    }

    /**
     * Basic types hold one scalar value: string, integer, float, boolean and date.
     */
    public boolean isBasic() {
        return this != OBJECT && this != ARRAY;
    }

    /**
     * Reads a type text as the designer and the other type lists write it, ignoring case:
     * "String", "Integer"/"Long", "Float"/"Decimal"/"Number", "Boolean", "Date"/"DateTime",
     * "Object", and any "Array" or "Array&lt;X&gt;" as {@link #ARRAY}. A blank or unknown text,
     * such as a message type, is read as {@link #STRING}.
     */
    public static ParamType convertStringToParamType(String type) {
        if (type == null || type.trim().isEmpty()) {
            return STRING;
        }
        String text = type.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("array")) {
            return ARRAY;
        }
        switch (text) {
            case "integer":
            case "int":
            case "long":
            case "bigint":
                return INTEGER;
            case "float":
            case "double":
            case "decimal":
            case "number":
                return FLOAT;
            case "boolean":
            case "bool":
                return BOOLEAN;
            case "date":
            case "datetime":
                return DATE;
            case "object":
                return OBJECT;
            default:
                return STRING;
        }
    }
}
