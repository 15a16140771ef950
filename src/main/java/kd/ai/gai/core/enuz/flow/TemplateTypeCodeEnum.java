package kd.ai.gai.core.enuz.flow;

/**
 * The kinds of vision template a vision node uses, by code, with the form that creates a
 * business object mapping for such a template.
 */
public enum TemplateTypeCodeEnum {
    CLASSIFY("classify", "cvp_clssify_config"),
    EXTRACT("extract", "cvp_extract_config");

    private final String code;
    private final String relateFormid;

    TemplateTypeCodeEnum(String code, String relateFormid) {
        this.code = code;
        this.relateFormid = relateFormid;
    }

    public String getRelateFormid() {
        return relateFormid;
    }

    /**
     * The template kind with this code, or null when there is none.
     */
    public static TemplateTypeCodeEnum getEnumByCode(String code) {
        for (TemplateTypeCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
