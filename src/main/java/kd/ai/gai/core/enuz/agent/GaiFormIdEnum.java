/*
 * Gives each form or entity of the product a constant, and getId returns its number text, so
 * callers refer to the constant rather than to the literal.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * The forms and entities of the product, by number.
 */
public enum GaiFormIdEnum {
    /**
     * The constant name does not always match the number; GAI_ASS stands for
     * gai_gpt_assistant_config. Read the number through getId rather than deriving it from the
     * name.
     */
    GAI_ASS("gai_gpt_assistant_config"),
    GAI_AGENT("gai_agent"),
    GAI_AGENT_BASE("gai_agent_base"),
    GAI_PICTURE_DLG("gai_picture_dlg"),
    GAI_SKILL("gai_skill"),
    GAI_SIMPLE_CHAT("gai_simple_chat"),
    GAI_CHAT_SESSION("gai_chat_session"),
    GAI_TOOL("gai_tool"),
    GAI_MCP_TOOL_DETAIL("gai_mcp_tool_detail"),
    GAI_TOOL_MCP_TEST("gai_tool_mcp_test"),
    GAI_PROCESS("gai_process"),
    GAI_PROCESS_TEMPLATE("gai_process_template"),
    GAI_PROCESS_IMPORT_DLG("gai_process_import_dlg"),
    GAI_PROCESS_ENGINE_TOOL("gai_process_engine_tool"),
    GAI_PROMPT("gai_prompt"),
    GAI_PROMPT_TEMPLATE("gai_prompt_template"),
    GAI_PROMPT_TEMP_GROUP("gai_prompt_temp_group"),
    GAI_REPO_INFO("gai_repo_info"),
    GAI_SESSION_TAB("gai_session_tab"),
    GAI_TRACE_TAB("gai_trace_tab"),
    GAI_USER_FEEDBACK("gai_user_feedback");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
