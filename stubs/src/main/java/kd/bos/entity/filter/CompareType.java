// Stand-in for the host's compare type: a filter condition's comparison, with its id, name and operator.
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String operate;

    public CompareType(String id, String name, String operate) {
        this.id = id;
        this.name = name;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }
}
