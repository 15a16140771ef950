package kd.ai.gai.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed values of the product core.
 */
public final class Constant {

    private Constant() {
    }

    /**
     * Prompt texts.
     */
    public static final class GaiPrompt {
        /**
         * The default request that asks a model to improve a prompt; {{name}} is the name of what
         * the prompt is for and {{prompt}} the prompt text.
         */
        public static final String TEMPLATE_DEFAULT_PROMPT = "你是一名提示词优化专家。请优化下面这段用于“{{name}}”的提示词，"
                + "使其角色清晰、任务明确、约束完整、输出格式具体，并保留其中的变量占位符。只输出优化后的提示词。\n"
                + "原提示词：\n{{prompt}}";

        private GaiPrompt() {
        }
    }

    /**
     * Values of the flow engine.
     */
    public static final class ENGINE {
        /**
         * The bindings every script of a code node starts with; callers copy it before adding
         * their own.
         */
        public static final Map<String, Object> scriptCtx = Collections.unmodifiableMap(new HashMap<>());

        private ENGINE() {
        }
    }

    /**
     * Values of the structured repositories.
     */
    public static final class RepoSchema {
        /** The prefix of the log lines about structured repositories. */
        public static final String LOG_PREFIX = "[gai-repo-schema] ";

        private RepoSchema() {
        }
    }

    /**
     * Values of the document repositories.
     */
    public static final class RepoInfo {
        /**
         * The file types a repository takes, matched in this order against a file's type text (so
         * a longer type comes before a type it contains).
         */
        public static final List<String> handle_file_type = Collections.unmodifiableList(Arrays.asList(
                "pdf", "docx", "doc", "txt", "md", "xlsx", "xls", "csv", "json", "html", "pptx"));

        private RepoInfo() {
        }
    }
}
