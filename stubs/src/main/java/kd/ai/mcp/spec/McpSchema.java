// Stand-in for the MCP schema types that the tool editor reads: the tools a server lists and their input schemas.
package kd.ai.mcp.spec;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

public final class McpSchema {
    private McpSchema() {
    }

    /** The answer to a tools/list request. */
    public record ListToolsResult(List<Tool> tools) {
    }

    /** A tool of an MCP server. */
    public record Tool(String name, String description, JsonSchema inputSchema) {
    }

    /** A JSON schema: its type, description, for an object the schemas of its properties, for an array that of its items. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record JsonSchema(String type, String description, Map<String, JsonSchema> properties, JsonSchema items) {
    }
}
