/*
 * Holds one output variable of a prompt as four plain properties, so it can be built empty and
 * filled through setters or made whole through the four-argument constructor.
 */
package kd.ai.gai.core.domain.dto;

/**
 * An output variable of a prompt.
 */
public class PromptOutVar {
    private String var;
    private String name;
    private String type;
    /** Whether the answer is parsed as JSON into this variable. */
    private boolean jsonAnalysis;

    /**
     * Leaves the three strings null and jsonAnalysis false until the setters fill them.
     */
    public PromptOutVar() {
    }

    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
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

    public boolean isJsonAnalysis() {
        return jsonAnalysis;
    }

    public void setJsonAnalysis(boolean jsonAnalysis) {
        this.jsonAnalysis = jsonAnalysis;
    }
}
