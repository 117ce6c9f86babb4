// Stand-in internals (not in the real Firebase SDK): object <-> JSON-tree mapping like Firebase's CustomClassMapper.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Writes public non-transient fields and getters (by @PropertyName, skipping @Exclude); numbers become Long or Double. */
final class Mapper {
    private Mapper() {}

    static Object toStore(Object value) {
        return toStore(value, 0);
    }

    private static Object toStore(Object value, int depth) {
        if (depth > 500) throw new DatabaseException("Exceeded maximum depth of 500, which likely indicates an object cycle");
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // As the server does: a whole number comes back as a Long.
            return number == Math.rint(number) && Math.abs(number) < 0x1p53 ? (Object) (long) number : (Object) number;
        }
        // Enums are stored by toString(), not by name() as in Firebase, and Firebase rejects
        // Characters rather than storing them.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Firebase's mapper rejects maps with non-String keys instead of converting them.
                map.put(String.valueOf(entry.getKey()), toStore(entry.getValue(), depth + 1));
            }
        } else if (value instanceof Iterable) {
            int index = 0;
            for (Object item : (Iterable<?>) value) map.put(String.valueOf(index++), toStore(item, depth + 1));
        } else if (value.getClass().isArray()) {
            // Firebase's mapper rejects arrays instead of storing them like lists.
            for (int i = 0; i < Array.getLength(value); i++) map.put(String.valueOf(i), toStore(Array.get(value, i), depth + 1));
        } else {
            beanToMap(value, map, depth);
        }
        map.values().removeIf(v -> v == null);
        return map.isEmpty() ? null : Collections.unmodifiableSortedMap(map);
    }

    private static void beanToMap(Object bean, Map<String, Object> map, int depth) {
        try {
            for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isSynthetic() || field.isAnnotationPresent(Exclude.class)) continue;
                    String key = key(field.getAnnotation(PropertyName.class), field.getName());
                    if (!map.containsKey(key)) map.put(key, toStore(field.get(bean), depth + 1));
                }
            }
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) property = name.substring(2);
                else continue;
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() > 0 || method.getReturnType() == void.class
                        || method.getDeclaringClass() == Object.class || method.isBridge() || method.isSynthetic()
                        || method.isAnnotationPresent(Exclude.class)) continue;
                String key = key(method.getAnnotation(PropertyName.class),
                        Character.toLowerCase(property.charAt(0)) + property.substring(1));
                if (!map.containsKey(key)) map.put(key, toStore(method.invoke(bean), depth + 1));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + bean.getClass().getName() + ": " + e);
        }
    }

    private static String key(PropertyName propertyName, String name) {
        return propertyName != null ? propertyName.value() : name;
    }

    /** A stored node as Firebase hands it out: HashMap, or ArrayList where the keys are 0..n-1. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        // Only gap-free keys 0..n-1 make a list, while Firebase also makes one from integer keys
        // more than half filled, with nulls in the gaps.
        for (int i = 0; i < map.size() && isList; i++) isList = map.containsKey(String.valueOf(i));
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object value, Class<T> type) {
        if (value == null) return null;
        Class<?> boxed = box(type);
        // Generic element types are ignored: a List<Item> field gets the raw list of HashMaps,
        // while Firebase builds Item objects.
        if (boxed.isInstance(value)) return (T) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Narrows without a check, so 3000000000 becomes -1294967296 as an int, while Firebase
            // throws for values out of range.
            if (boxed == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(number.longValue());
            if (boxed == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (boxed == Float.class) return (T) Float.valueOf(number.floatValue());
            if (boxed == Short.class) return (T) Short.valueOf(number.shortValue());
            if (boxed == Byte.class) return (T) Byte.valueOf(number.byteValue());
        }
        if (type.isEnum() && value instanceof String) return (T) Enum.valueOf((Class<Enum>) type, (String) value);
        if (value instanceof Map && !type.isPrimitive() && !type.isInterface()) return toBean((Map<String, Object>) value, type);
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }

    private static <T> T toBean(Map<String, Object> map, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Exclude.class)) continue;
                    String key = key(field.getAnnotation(PropertyName.class), field.getName());
                    if (!map.containsKey(key)) continue;
                    // Sets fields directly, private ones too, and never calls setters, while
                    // Firebase's mapper uses only public setters and public fields.
                    field.setAccessible(true);
                    field.set(bean, toClass(map.get(key), field.getType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + type.getName() + ": " + e);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
