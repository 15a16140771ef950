package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * Reads parameter paths written as {@code nodeId.paramName.prop[*].sub}.
 */
public final class ParamPathHelper {

    /** The prefix of the system parameters of the start node (system.user_input, ...): part of their name. */
    private static final String SYSTEM_PREFIX = "system.";

    private ParamPathHelper() {
    }

    /**
     * The path of the text: the node id before the first dot, the parameter name up to the next
     * dot or "[" (a system parameter's name keeps its "system." prefix), then one segment per
     * ".name" and per "[...]". A text without a dot throws
     * IllegalArgumentException.
     */
    public static NodeParamPath parseFullPath(String fullPath) {
        if (fullPath == null || fullPath.indexOf('.') <= 0) {
            throw new IllegalArgumentException("not a parameter path: " + fullPath);
        }
        String text = fullPath.trim();
        int dot = text.indexOf('.');
        NodeParamPath path = new NodeParamPath();
        path.setNodeId(text.substring(0, dot));
        String rest = text.substring(dot + 1);
        int end = nextSeparator(rest, rest.startsWith(SYSTEM_PREFIX) ? SYSTEM_PREFIX.length() : 0);
        path.setOutputParamName(rest.substring(0, end));
        List<String> segments = new ArrayList<>();
        int i = end;
        while (i < rest.length()) {
            char c = rest.charAt(i);
            if (c == '.') {
                int next = nextSeparator(rest, i + 1);
                segments.add(rest.substring(i + 1, next));
                i = next;
            } else {
                int close = rest.indexOf(']', i);
                int next = close < 0 ? rest.length() : close + 1;
                segments.add(rest.substring(i, next));
                i = next;
            }
        }
        path.setPropertyPath(segments);
        return path;
    }

    private static int nextSeparator(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '[') {
                return i;
            }
        }
        return text.length();
    }
}
