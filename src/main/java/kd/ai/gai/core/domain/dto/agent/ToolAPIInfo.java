/*
 * Splits the parameters of a tool operation into an input list and an output list of ToolParam.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * The input and output parameters of a tool operation.
 */
public class ToolAPIInfo {
    /**
     * Both lists are null until set, unlike CosmicOpenAPIInfo, whose lists start empty.
     */
    private List<ToolParam> inputParams;
    private List<ToolParam> outputParams;

    public ToolAPIInfo() {
    }

    public List<ToolParam> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<ToolParam> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ToolParam> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ToolParam> outputParams) {
        this.outputParams = outputParams;
    }
}
