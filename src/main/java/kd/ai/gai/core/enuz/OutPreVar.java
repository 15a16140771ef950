package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;

/**
 * The preset output variables of a prompt: the model's answer and its reasoning.
 */
public enum OutPreVar {
    GPT_OUTPUT("gpt_output", OutFieldType.STRING),
    RESONING_OUTPUT("reasoning_output", OutFieldType.STRING);

    private final String var;
    private final OutFieldType type;

    OutPreVar(String var, OutFieldType type) {
        this.var = var;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    public OutFieldType getType() {
        return type;
    }
}
