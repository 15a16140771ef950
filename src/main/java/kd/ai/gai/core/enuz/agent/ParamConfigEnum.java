package kd.ai.gai.core.enuz.agent;

/**
 * The named product parameters kept in gai_n2a_param_config, by name.
 */
public enum ParamConfigEnum {
    PROMPT_OPTIMITIZE_TEMPLATE("prompt_optimize_template"),
    STRUCTURE_REPO_ENABLE("structure_repo_enable"),
    MCP_TOOL_ENABLE("mcp_tool_enable");

    private final String id;

    ParamConfigEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
