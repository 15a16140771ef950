package kd.ai.gai.core.repo.exp;

/**
 * Stages of a repository export or import, reported to the progress listener.
 */
public enum ExpStatusEnum {
    /** Reading the repository's records. */
    QUERY_DATA("query_data", "正在查询数据"),
    /** Writing the records into the package file. */
    WRITE_FILE("write_file", "正在生成文件"),
    /** Storing the package in the file service. */
    UPLOAD_FILE("upload_file", "正在上传文件"),
    /** Reading an uploaded package. */
    READ_FILE("read_file", "正在读取文件"),
    /** Saving the package's records. */
    IMPORT_DATA("import_data", "正在导入数据"),
    /** The work is done. */
    FINISH("finish", "处理完成");

    private final String status;
    private final String name;

    ExpStatusEnum(String status, String name) {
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
