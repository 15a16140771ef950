package kd.ai.gai.core.enuz.field.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * The value types of a flow or prompt variable. {@link #getType()} is the stored type text, the
 * same text the parameter types of a flow use.
 */
public enum VarFieldType {
    STRING("String"),
    INTEGER("Integer"),
    ARRAY_STRING("Array<String>"),
    ARRAY_INTEGER("Array<Integer>"),
    ARRAY_OBJECT("Array<Object>");

    /**
     * The types a variable of a code node may have.
     */
    public static final VarFieldType[] COMMON_VAR_FIELD_TYPE = {STRING, INTEGER, ARRAY_STRING, ARRAY_INTEGER,
            ARRAY_OBJECT};

    private final String type;

    VarFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The label shown in the type lists.
     */
    public String getName() {
        switch (this) {
            case STRING:
                return ResManager.loadKDString("字符串", "VarFieldType_0", "ai-gai-core");
            case INTEGER:
                return ResManager.loadKDString("整数", "VarFieldType_1", "ai-gai-core");
            case ARRAY_STRING:
                return ResManager.loadKDString("字符串数组", "VarFieldType_2", "ai-gai-core");
            case ARRAY_INTEGER:
                return ResManager.loadKDString("整数数组", "VarFieldType_3", "ai-gai-core");
            default:
                return ResManager.loadKDString("对象数组", "VarFieldType_4", "ai-gai-core");
        }
    }

    /**
     * The type of a stored type text or constant name, ignoring case; {@link #STRING} for a blank
     * or unknown text.
     */
    public static VarFieldType parse(String text) {
        if (text != null) {
            String value = text.trim();
            for (VarFieldType fieldType : values()) {
                if (fieldType.type.equalsIgnoreCase(value) || fieldType.name().equalsIgnoreCase(value)) {
                    return fieldType;
                }
            }
        }
        return STRING;
    }
}
