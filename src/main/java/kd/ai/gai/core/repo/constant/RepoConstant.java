package kd.ai.gai.core.repo.constant;

/**
 * Constants of the structured knowledge repositories.
 */
public final class RepoConstant {

    private RepoConstant() {
    }

    /**
     * Where a repository or one of its data rows stands in the knowledge store
     * ({@code datastatus}).
     */
    public enum RepoDataStatus {
        /** Not yet sent to the knowledge store. */
        NONE("0", "未处理"),
        /** Being written to the knowledge store. */
        PROCESSING("1", "处理中"),
        /** Written to the knowledge store. */
        SUCCESS("2", "处理成功"),
        /** The knowledge store refused it. */
        FAILED("3", "处理失败");

        private final String status;
        private final String name;

        RepoDataStatus(String status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The shape of a structured repository's data ({@code repotype}).
     */
    public enum RepoType {
        /** Rows arranged in a tree. */
        LEVEL("level"),
        /** Rows of a flat table. */
        TABLE("table");

        private final String type;

        RepoType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
