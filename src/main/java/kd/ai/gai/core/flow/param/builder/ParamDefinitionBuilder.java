/*
 * Builds ParamDefinition objects step by step. A static factory picks the kind and type and
 * creates the definition at once. Each Builder setter writes straight into that one definition and
 * returns the concrete builder, so calls chain. build then hands back the same instance. Because
 * no copy is made, a setter called after build still changes the definition already returned.
 */
package kd.ai.gai.core.flow.param.builder;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * Fluent construction of parameter definitions: a builder per kind of definition, with its
 * direction, visibility, description, "must" flag and reference, then {@code build()}.
 */
public final class ParamDefinitionBuilder {

    private ParamDefinitionBuilder() {
    }

    public static BasicParamBuilder string(String name) {
        return new BasicParamBuilder(name, ParamType.STRING);
    }

    public static BasicParamBuilder integer(String name) {
        return new BasicParamBuilder(name, ParamType.INTEGER);
    }

    public static BasicParamBuilder ffloat(String name) {
        return new BasicParamBuilder(name, ParamType.FLOAT);
    }

    public static BasicParamBuilder bool(String name) {
        return new BasicParamBuilder(name, ParamType.BOOLEAN);
    }

    public static BasicParamBuilder date(String name) {
        return new BasicParamBuilder(name, ParamType.DATE);
    }

    public static ObjectParamBuilder object(String name) {
        return new ObjectParamBuilder(name);
    }

    public static ArrayParamBuilder array(String name, ParamDefinition itemDefinition) {
        return new ArrayParamBuilder(name, itemDefinition);
    }

    /**
     * An array of strings; its item is named "item".
     */
    public static ArrayParamBuilder stringArray(String name) {
        // A new item definition named "item" is made on each call, so arrays built here never
        // share one item instance.
        return new ArrayParamBuilder(name, new BasicParamDefinition("item", ParamType.STRING));
    }

    /**
     * An array whose items are the given object definition.
     */
    public static ArrayParamBuilder objectArray(String name, ObjectParamDefinition itemDefinition) {
        // Works like array, but the parameter type only admits an object definition as the item.
        return new ArrayParamBuilder(name, itemDefinition);
    }

    /**
     * The settings every kind of definition shares.
     */
    public abstract static class Builder<B extends Builder<B, D>, D extends ParamDefinition> {

        /**
         * The single definition this builder fills in. Every chained call mutates it, and build
         * returns it as is.
         */
        protected final D definition;

        protected Builder(D definition) {
            this.definition = definition;
        }

        /**
         * The unchecked cast holds because each concrete builder declares itself as B, as
         * BasicParamBuilder, ObjectParamBuilder and ArrayParamBuilder do.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B asInput() {
            definition.setDirection(ParamDirection.INPUT);
            return self();
        }

        /**
         * Calling both asInput and asOutput leaves whichever came last.
         */
        public B asOutput() {
            definition.setDirection(ParamDirection.OUTPUT);
            return self();
        }

        public B makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return self();
        }

        public B makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return self();
        }

        public B description(String description) {
            definition.setDescription(description);
            return self();
        }

        /**
         * Writes the "isMust" custom property ("true" or "false").
         */
        public B required(boolean required) {
            // The existing properties are copied into a new map before "isMust" is written. The
            // map the definition already held is therefore not changed in place, and its other
            // entries survive. A null map starts empty.
            Map<String, String> properties = definition.getCustomProperties() == null
                    ? new HashMap<>() : new HashMap<>(definition.getCustomProperties());
            properties.put("isMust", String.valueOf(required));
            definition.setCustomProperties(properties);
            return self();
        }

        /**
         * Takes the value from the upstream parameter at the path.
         */
        public B reference(NodeParamPath path) {
            // The source and the path are set by one call, so a definition marked as a reference
            // always receives the given path with it.
            definition.setSource(ParamSource.REFERENCE);
            definition.setReferencePath(path);
            return self();
        }

        /**
         * Returns the same instance on each call, so calling build twice yields one object, not
         * two.
         */
        public D build() {
            return definition;
        }
    }

    public static class BasicParamBuilder extends Builder<BasicParamBuilder, BasicParamDefinition> {
        /**
         * The constructors are package-private, so code outside this package gets builders only
         * through the static factories.
         */
        BasicParamBuilder(String name, ParamType type) {
            super(new BasicParamDefinition(name, type));
        }
    }

    public static class ObjectParamBuilder extends Builder<ObjectParamBuilder, ObjectParamDefinition> {
        ObjectParamBuilder(String name) {
            super(new ObjectParamDefinition(name));
        }

        /**
         * Returns this rather than self(), which comes to the same type because ObjectParamBuilder
         * is its own B. Properties go to the definition's addProperty in call order.
         */
        public ObjectParamBuilder property(ParamDefinition property) {
            definition.addProperty(property);
            return this;
        }
    }

    public static class ArrayParamBuilder extends Builder<ArrayParamBuilder, ArrayParamDefinition> {
        ArrayParamBuilder(String name, ParamDefinition itemDefinition) {
            super(new ArrayParamDefinition(name, itemDefinition));
        }
    }
}
