// Stand-in for the host's compare types of a filter condition, each with its id and QFilter operator.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "=", "等于"),
    NOTEQUAL("83", "!=", "不等于"),
    GREATER("21", ">", "大于"),
    GREATEROREQUAL("22", ">=", "大于或等于"),
    LESS("23", "<", "小于"),
    LESSOREQUAL("24", "<=", "小于或等于"),
    LIKE("59", "like", "包含"),
    NOTLIKE("60", "not like", "不包含"),
    IN("17", "in", "在范围内"),
    NOTIN("18", "not in", "不在范围内"),
    ISNULL("37", "is null", "为空"),
    ISNOTNULL("9", "is not null", "不为空"),
    BETWEEN("105", "between", "介于");

    private final String id;
    private final String operate;
    private final String name;

    CompareTypeEnum(String id, String operate, String name) {
        this.id = id;
        this.operate = operate;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getOperate() {
        return operate;
    }

    public String getName() {
        return name;
    }

    /** The compare type of an id, or null when no compare type has it. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
