// Stand-in for Firebase Realtime Database: an immutable snapshot of one location's plain value.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private static final Gson gson = new Gson();
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A fresh copy of the plain value: TreeMap, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return FirebaseDatabase.plain(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
        }
        return children;
    }

    /** Keys naming a field are filled by Gson; other keys go to the setter they name (key "x" -> setX). */
    public <T> T getValue(Class<T> cls) {
        if (!(value instanceof Map)) return value == null ? null : gson.fromJson(gson.toJsonTree(value), cls);
        Map<String, Object> fields = new TreeMap<>();
        Map<String, Object> rest = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            String k = (String) e.getKey();
            (hasField(cls, k) ? fields : rest).put(k, e.getValue());
        }
        // Gson can build the object without a no-argument constructor, which Firebase's own mapper
        // requires, and keys matching no field or setter are dropped silently here, where Firebase
        // logs a warning.
        T obj = gson.fromJson(gson.toJsonTree(fields), cls);
        for (Map.Entry<String, Object> e : rest.entrySet()) {
            String k = e.getKey();
            if (k.isEmpty()) continue;
            String name = "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1);
            for (Method m : cls.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != 1) continue;
                try {
                    m.invoke(obj, (Object) gson.fromJson(gson.toJsonTree(e.getValue()), m.getGenericParameterTypes()[0]));
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex);
                }
                break;
            }
        }
        return obj;
    }

    private static boolean hasField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) return true;
            }
        }
        return false;
    }
}
