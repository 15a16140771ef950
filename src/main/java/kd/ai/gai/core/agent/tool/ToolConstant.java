package kd.ai.gai.core.agent.tool;

/**
 * Constants of the tools an agent can call.
 */
public final class ToolConstant {

    private ToolConstant() {
    }

    /**
     * Kinds of tool, by the code kept in {@code gai_tool.tool_type}; the code is the lower-case
     * constant name.
     */
    public enum ToolType {
        /** An HTTP API described by hand. */
        RESTFUL_API("restful_api", "RESTful API"),
        /** An extension action run inside the platform. */
        COSMIC_ACTION("cosmic_action", "扩展动作"),
        /** Tools of an outside MCP server. */
        MCP_TOOL("mcp_tool", "MCP工具"),
        /** The platform's own OpenAPIs offered as MCP tools. */
        INTERNAL_MCP("internal_mcp", "内部MCP工具"),
        /** An HTTP API described by an OpenAPI 3 document. */
        THIRD_OPENAPI("third_openapi", "第三方API"),
        /** An agent offered as a tool. */
        AGENT_PRESET("agent_preset", "预置智能体");

        private final String type;
        private final String typeName;

        ToolType(String type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * The display name of a type code, ignoring case; the code itself when it is unknown.
         */
        public static String getName(String type) {
            for (ToolType toolType : values()) {
                if (toolType.type.equalsIgnoreCase(type)) {
                    return toolType.typeName;
                }
            }
            return type;
        }
    }

    /**
     * Who made a tool, by the code kept in {@code gai_tool.source}.
     */
    public enum ToolSource {
        /** Shipped with the product. */
        KINGDEE("preset", "系统预置"),
        /** Made by a user. */
        CUSTOMIZE("customize", "自定义");

        private final String source;
        private final String name;

        ToolSource(String source, String name) {
            this.source = source;
            this.name = name;
        }

        public String getSource() {
            return source;
        }

        /**
         * The name shown as the creator of such tools.
         */
        public String getName() {
            return name;
        }
    }
}
