package kd.ai.gai.core.flow.param.helper;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;

/**
 * Makes parameter definitions that reference parameters of other nodes.
 */
public final class ParamReferenceHelper {

    private static final String ARRAY_ITEM = "[*]";

    private ParamReferenceHelper() {
    }

    /**
     * A definition named newName that references the parameter at the path: the part of the
     * source definition the path's property segments lead to (an object's property by name, an
     * array's item by "[*]"), copied with its structure. A segment that leads nowhere throws
     * IllegalArgumentException.
     */
    public static ParamDefinition resolveReference(String newName, ParamDefinition sourceDefinition,
                                                   NodeParamPath path) {
        ParamDefinition target = sourceDefinition;
        for (String segment : path.getPropertyPath()) {
            target = walk(target, segment);
            if (target == null) {
                throw new IllegalArgumentException("no parameter at " + path.getFullPath());
            }
        }
        ParamDefinition reference = cloneDefinition(newName, target);
        reference.setSource(ParamSource.REFERENCE);
        reference.setReferencePath(path);
        reference.setConstantValue(null);
        return reference;
    }

    /**
     * A deep copy of the definition under a new name.
     */
    public static ParamDefinition cloneDefinition(String newName, ParamDefinition definition) {
        ParamDefinition copy = JsonUtil.fromJson(JsonUtil.toJson(definition), ParamDefinition.class);
        copy.setName(newName);
        return copy;
    }

    private static ParamDefinition walk(ParamDefinition current, String segment) {
        if (ARRAY_ITEM.equals(segment)) {
            return current instanceof ArrayParamDefinition ? ((ArrayParamDefinition) current).getItemDefinition() : null;
        }
        if (current instanceof ObjectParamDefinition) {
            for (ParamDefinition property : ((ObjectParamDefinition) current).getProperties()) {
                if (segment.equals(property.getName())) {
                    return property;
                }
            }
        }
        return null;
    }
}
