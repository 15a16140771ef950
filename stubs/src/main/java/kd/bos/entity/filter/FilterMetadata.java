// Stand-in for the host's filter metadata: the compare types a filter condition can use, by id.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final Map<String, CompareType> compareTypes = new LinkedHashMap<>();

    private FilterMetadata() {
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            compareTypes.put(e.getId(), new CompareType(e.getId(), e.getName(), e.getOperate()));
        }
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare type of an id, or null when there is none. */
    public CompareType getCompareTypeByCompareTypeId(String id) {
        return compareTypes.get(id);
    }
}
