package kd.ai.gai.core.trace.constant;

/**
 * Constants of the call log ({@code gai_log}) and its viewer.
 */
public final class Constant {

    private Constant() {
    }

    /**
     * Levels of the log tree.
     */
    public enum NodeType {
        SESSION,
        TRACE,
        STEP
    }

    /**
     * Kinds of logged step, by the code kept in {@code steptype}.
     */
    public enum StepType {
        LLM("llm", "大模型"),
        TOOL("tool", "工具"),
        CODE("code", "代码"),
        REPO("repo", "知识库"),
        REPO_REPLY("repo_reply", "知识库回复"),
        PROCESS("process", "流程"),
        GPT_PROCESS_START("gpt_process_start", "流程开始"),
        GPT_PROCESS_ACTION("gpt_process_action", "流程动作"),
        GPT_PROCESS_MESSAGE("gpt_process_message", "流程消息"),
        GPT_PROCESS_END("gpt_process_end", "流程结束"),
        ASK_USER("ask_user", "询问用户"),
        GPT_VECTOR_RETRIEVER("vector_retriever", "向量检索"),
        GPT_TRUST_LAYER("trust_layer", "信任层"),
        GPT_PROMPT("prompt", "提示词"),
        GPT_GENERATION("generation", "生成"),
        /** Any code not listed above. */
        OTHER("other", "其他");

        private final String type;
        private final String name;

        StepType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * The step type of a code, ignoring case; {@link #OTHER} for an unknown or empty code.
         */
        public static StepType parseStepType(String type) {
            for (StepType stepType : values()) {
                if (stepType.type.equalsIgnoreCase(type)) {
                    return stepType;
                }
            }
            return OTHER;
        }

        /**
         * The caption of a step-type code; an unknown code gives the caption of {@link #OTHER}.
         */
        public static String getStepTypeName(String type) {
            return parseStepType(type).getName();
        }
    }

    /**
     * Kinds of detail the log viewer's control shows.
     */
    public enum LogType {
        SESSION("session"),
        TRACE("trace"),
        STEP("step");

        private final String key;

        LogType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Events sent to the log viewer's control.
     */
    public enum CustomControlEventNameEnum {
        /** Replaces the data the control shows. */
        CREATE_NEW_DATA("createNewData");

        private final String key;

        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
