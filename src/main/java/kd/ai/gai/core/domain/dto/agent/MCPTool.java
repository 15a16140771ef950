package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * A call of an MCP tool: the tool and the operation with its parameters.
 */
public class MCPTool {
    private long toolId;
    /** operationId and parameters. */
    private JSONObject toolParams;

    public MCPTool() {
    }

    public long getToolId() {
        return toolId;
    }

    public void setToolId(long toolId) {
        this.toolId = toolId;
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }
}
