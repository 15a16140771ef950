package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * The definition of one parameter of a flow node: its name and type, which way it goes, who may
 * see it, and where its value comes from (a constant, a reference to an upstream parameter, or
 * the run itself). Read from JSON, each definition comes back as its own subclass.
 */
@JSONType(deserializer = ParamDefinitionJsonDeserializer.class)
public abstract class ParamDefinition {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String name;
    private String displayName;
    private String description;
    private ParamDirection direction = ParamDirection.INPUT;
    private ParamVisibility visibility = ParamVisibility.PUBLIC;
    private ParamSource source = ParamSource.DYNAMIC;
    private NodeParamPath referencePath;
    private boolean heterogeneousReference;
    private String constantText;
    private Map<String, String> customProperties;

    protected ParamDefinition() {
    }

    protected ParamDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name shown in parameter trees; blank means the name is shown.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public abstract ParamType getType();

    public ParamDirection getDirection() {
        return direction;
    }

    public void setDirection(ParamDirection direction) {
        this.direction = direction;
    }

    public ParamVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(ParamVisibility visibility) {
        this.visibility = visibility;
    }

    public ParamSource getSource() {
        return source;
    }

    public void setSource(ParamSource source) {
        this.source = source;
    }

    /**
     * The referenced upstream parameter; it counts only while the source is REFERENCE.
     */
    public NodeParamPath getReferencePath() {
        return referencePath;
    }

    public void setReferencePath(NodeParamPath referencePath) {
        this.referencePath = referencePath;
    }

    /**
     * A heterogeneous reference keeps its own structure (the properties or item defined on it)
     * instead of taking the structure of the referenced parameter.
     */
    public boolean isHeterogeneousReference() {
        return heterogeneousReference;
    }

    public void setHeterogeneousReference(boolean heterogeneousReference) {
        this.heterogeneousReference = heterogeneousReference;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isReference() {
        return source == ParamSource.REFERENCE && referencePath != null;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isConstant() {
        return source == ParamSource.CONSTANT;
    }

    /**
     * The constant value converted to the parameter's type: a String, a Long, a BigDecimal, a
     * Boolean, a date text, a JSONObject or a JSONArray. Null when no value was set or the text
     * did not convert.
     */
    public Object getConstantValue() {
        return constantText == null ? null : convert(constantText);
    }

    /**
     * Sets the constant; it is converted to the parameter's type when read, so text that does not
     * convert reads as null, which the designer reports as a constant it could not convert. A
     * value that is not text (as read back from JSON) is kept in its text form.
     */
    public void setConstantValue(Object value) {
        if (value == null) {
            this.constantText = null;
        } else if (value instanceof String) {
            this.constantText = (String) value;
        } else if (value instanceof Number || value instanceof Boolean) {
            this.constantText = String.valueOf(value);
        } else {
            this.constantText = JSON.toJSONString(value);
        }
    }

    Object convert(String text) {
        ParamType type = getType();
        if (type == null || type == ParamType.STRING) {
            return text;
        }
        String trimmed = text.trim();
        try {
            switch (type) {
                case INTEGER:
                    return new BigDecimal(trimmed).longValueExact();
                case FLOAT:
                    return new BigDecimal(trimmed);
                case BOOLEAN:
                    if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
                        return Boolean.valueOf(trimmed.toLowerCase(Locale.ROOT));
                    }
                    return null;
                case DATE:
                    return parseDate(trimmed);
                case OBJECT:
                    return JSON.parseObject(trimmed);
                case ARRAY:
                    return JSON.parseArray(trimmed);
                default:
                    return text;
            }
        } catch (NumberFormatException | ArithmeticException | JSONException | ClassCastException e) {
            return null;
        }
    }

    private static String parseDate(String text) {
        try {
            LocalDate.parse(text);
            return text;
        } catch (DateTimeParseException e) {
            try {
                LocalDateTime.parse(text, DATE_TIME);
                return text;
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /**
     * Extra settings of the parameter, such as "isMust".
     */
    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * The definition and everything below it, one parameter a line, indented by depth.
     */
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder();
        appendDetails(sb, 0);
        return sb.toString();
    }

    void appendDetails(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(name).append(": ").append(describeType());
        sb.append(" [").append(direction).append(", ").append(visibility).append(", ").append(source).append(']');
        if (isReference()) {
            sb.append(" -> ").append(referencePath.getFullPath());
        }
        if (isConstant()) {
            sb.append(" = ").append(getConstantValue());
        }
        if (description != null && !description.isEmpty()) {
            sb.append(" // ").append(description);
        }
        appendChildren(sb, depth + 1);
    }

    String describeType() {
        ParamType type = getType();
        return type == null ? "" : type.getDesc();
    }

    void appendChildren(StringBuilder sb, int depth) {
    }
}
