/*
 * Turns a Java class into an ObjectParamDefinition by reflection. addFields walks the class chain
 * and adds one property per instance field. fromType maps each field's generic type to a basic,
 * array or object definition and calls back into addFields for nested classes. A depth counter
 * passed along that path bounds the recursion.
 */
package kd.ai.gai.core.flow.param.converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * Makes parameter definitions from Java classes, such as the result items of repository
 * searches.
 */
public final class ParamDefinitionConverterUtil {

    private ParamDefinitionConverterUtil() {
    }

    /**
     * An object definition named name with one property per instance field of the class (its
     * superclasses' first): strings, numbers, booleans and dates as basic types, collections and
     * arrays as arrays, maps as objects, other classes as objects with their own fields.
     */
    public static ObjectParamDefinition fromAnnotatedJavaBean(Class<?> beanClass, String name) {
        ObjectParamDefinition object = new ObjectParamDefinition(name);
        // Depth starts at 0, so the class's own fields are made at depth 1.
        addFields(object, beanClass, 0);
        return object;
    }

    private static void addFields(ObjectParamDefinition object, Class<?> beanClass, int depth) {
        if (beanClass == null || beanClass == Object.class) {
            return;
        }
        // Recursing before the loop puts inherited fields ahead of declared ones. The chain ends
        // at Object, or at null, which interfaces and primitives give as a superclass.
        addFields(object, beanClass.getSuperclass(), depth);
        for (Field field : beanClass.getDeclaredFields()) {
            // Static and compiler-generated fields get no property.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            object.addProperty(fromType(field.getName(), field.getGenericType(), depth + 1));
        }
    }

    private static ParamDefinition fromType(String name, Type type, int depth) {
        Class<?> raw = rawClass(type);
        ParamType basic = basicType(raw);
        if (basic != null) {
            return new BasicParamDefinition(name, basic);
        }
        // Array and collection items keep the field's depth, so a List of a class expands that
        // class at the same level as a plain field of it.
        if (raw.isArray()) {
            return new ArrayParamDefinition(name, fromType("item", raw.getComponentType(), depth));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            // A raw collection with no type argument gets a string item.
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            return new ArrayParamDefinition(name, fromType("item", item, depth));
        }
        ObjectParamDefinition object = new ObjectParamDefinition(name);
        // A Map becomes an object with no properties. Nesting stops at depth 8; without this
        // check, a class with a field of its own type would recurse without end. For example, a
        // class-typed field at depth 7 still expands, but its class-typed fields at depth 8 stay
        // empty objects.
        if (!Map.class.isAssignableFrom(raw) && depth < 8) {
            addFields(object, raw, depth);
        }
        return object;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards, type variables and generic arrays fall to Object. fromType turns that into an
        // object with no properties, because addFields returns at once for Object.
        return Object.class;
    }

    private static ParamType basicType(Class<?> raw) {
        // Enums and single characters count as text.
        if (raw == String.class || raw == char.class || raw == Character.class || raw.isEnum()) {
            return ParamType.STRING;
        }
        if (raw == int.class || raw == long.class || raw == short.class || raw == byte.class
                || raw == Integer.class || raw == Long.class || raw == Short.class || raw == Byte.class) {
            return ParamType.INTEGER;
        }
        if (raw == double.class || raw == float.class || raw == Double.class || raw == Float.class
                || raw == BigDecimal.class) {
            return ParamType.FLOAT;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return ParamType.BOOLEAN;
        }
        // This covers subclasses of java.util.Date, such as java.sql.Date, and any java.time type
        // that implements Temporal, such as LocalDate.
        if (Date.class.isAssignableFrom(raw) || Temporal.class.isAssignableFrom(raw)) {
            return ParamType.DATE;
        }
        // Null tells fromType the class is not a scalar, so it goes on to the array, collection
        // and object cases.
        return null;
    }
}
