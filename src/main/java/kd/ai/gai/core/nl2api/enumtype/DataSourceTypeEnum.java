package kd.ai.gai.core.nl2api.enumtype;

/**
 * Kinds of data source a natural-language query can read.
 */
public enum DataSourceTypeEnum {
    /** A business object of the platform. */
    BIZOBJ("bizobj", "业务对象"),
    /** An uploaded CSV file. */
    CSV("csv", "CSV文件");

    private final String id;
    private final String name;

    DataSourceTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
