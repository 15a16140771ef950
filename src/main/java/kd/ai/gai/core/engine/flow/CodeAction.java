/*
 * Holds a script node's source text, language name, JSON-parse switch and its input and output
 * variable lists, as read from JSON.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that runs a script.
 */
public class CodeAction extends Action {

    private String code;
    private String language;
    /**
     * The flag is a Boolean object, so a missing flag stays null, and isEnableParseJson reports
     * null as false.
     */
    private Boolean enableParseJson;
    /**
     * Both lists start empty, so a node without variables reads as having none, but the setters
     * keep whatever list they get, including null.
     */
    private List<Var> varList = new ArrayList<>();
    private List<Var> outputVarList = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Whether the script result is parsed as JSON.
     */
    public boolean isEnableParseJson() {
        return Boolean.TRUE.equals(enableParseJson);
    }

    public void setEnableParseJson(Boolean enableParseJson) {
        this.enableParseJson = enableParseJson;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
