package kd.ai.gai.core.engine.flow;

/**
 * A variable of an older (PROPERTY mode) flow node: name, type text and description; an input
 * variable may carry a value of its own.
 */
public class Var {

    private String name;
    private String type;
    private String desc;
    private boolean input;
    private String value;

    public Var() {
    }

    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public Var(String name, String type, String desc, boolean input, String value) {
        this(name, type, desc);
        this.input = input;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Whether the value is typed in (true) rather than taken from an upstream variable.
     */
    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
