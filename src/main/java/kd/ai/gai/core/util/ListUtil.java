package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List helpers.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** The items of a that are not in b, in a's order. */
    public static List<Long> diff(List<Long> a, List<Long> b) {
        List<Long> result = new ArrayList<>();
        if (a == null) {
            return result;
        }
        Set<Long> other = b == null ? new HashSet<>() : new HashSet<>(b);
        for (Long item : a) {
            if (!other.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
