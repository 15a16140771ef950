/*
 * Describes one parameter of a tool operation; subParams nests further ToolParam nodes, so a
 * parameter list forms a tree.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * A parameter of a tool operation, with its sub-parameters.
 */
public class ToolParam {
    private String name;
    private String type;
    private String description;
    /** The sub-parameters, or null. */
    private List<ToolParam> subParams;

    public ToolParam() {
    }

    /**
     * Builds a leaf whose subParams stays null, so code walking the tree must check for null
     * rather than for an empty list.
     */
    public ToolParam(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ToolParam> getSubParams() {
        return subParams;
    }

    /**
     * Stores the given list without copying it and without a null check.
     */
    public void setSubParams(List<ToolParam> subParams) {
        this.subParams = subParams;
    }
}
