// Stand-in for Firebase Realtime Database: an in-memory JSON tree (client and server in one process).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Values are plain Java (TreeMap, List, String, Long, Double, Boolean). Writes are copy-on-write, so
 * snapshots never change. Listeners get the current value when added and then every changed value,
 * always posted to the main looper. All state is guarded by this object's lock.
 */
public class FirebaseDatabase {
    private static final Gson gson = new Gson();
    private static FirebaseDatabase instance;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** Seeds the tree from the JSON file named by System property database.data, if set. */
    private FirebaseDatabase() {
        String file = System.getProperty("database.data");
        if (file == null || file.isEmpty()) return;
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            root = plain(gson.fromJson(reader, JsonElement.class));
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** For tests: drops the tree and the registrations; the next getInstance() seeds again. */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                for (Registration r : instance.registrations) r.active = false;
            }
        }
        instance = null;
    }

    /**
     * Ignored here; Firebase keeps a disk cache when enabled and throws if called after first use.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * No check on path characters here; Firebase throws for '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** Server side: a snapshot of path, read synchronously from any thread. */
    public synchronized DataSnapshot read(String path) {
        List<String> p = split(path);
        return new DataSnapshot(p.isEmpty() ? null : p.get(p.size() - 1), get(p));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path == null ? new String[0] : path.split("/")));
        parts.removeAll(Arrays.asList(""));
        return parts;
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        r.last = value(query);
        registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.sameAs(query)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** Sets path to value, or with updates != null merges each key of updates into path. */
    synchronized void write(List<String> path, Map<String, Object> updates, Object value) {
        if (updates == null) {
            root = with(root, path, 0, plain(value));
        } else {
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                List<String> p = new ArrayList<>(path);
                p.addAll(split(e.getKey()));
                root = with(root, p, 0, plain(e.getValue()));
            }
        }
        for (Registration r : registrations) {
            Object v = value(r.query);
            if (!Objects.equals(v, r.last)) {
                r.last = v;
                deliver(r, v);
            }
        }
    }

    private void deliver(final Registration r, final Object v) {
        final List<String> p = r.query.path;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r.active) r.listener.onDataChange(new DataSnapshot(p.isEmpty() ? null : p.get(p.size() - 1), v));
            }
        });
    }

    private Object get(List<String> path) {
        Object node = root;
        // A step into a List finds nothing here; Firebase stores lists as index-keyed children, so
        // child("0") reaches the first item.
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** The value a query sees: its location, filtered by orderByChild/equalTo; null when empty. */
    private Object value(Query q) {
        Object node = get(q.path);
        if (!q.filtered) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object child = e.getValue();
            if (child instanceof Map && Objects.equals(((Map<?, ?>) child).get(q.orderKey), q.equalValue)) {
                out.put((String) e.getKey(), child);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Copy of node with path[i..] set to value; maps along the path are rebuilt, empty ones dropped. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(i);
        Object child = with(m.get(key), path, i + 1, value);
        if (child == null) m.remove(key);
        else m.put(key, child);
        return m.isEmpty() ? null : m;
    }

    /** Fresh plain copy of v: maps to TreeMap, collections to List, numbers to Long/Double, objects via Gson. */
    static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            try {
                return Long.parseLong(v.toString());
            } catch (NumberFormatException e) {
                double d = ((Number) v).doubleValue();
                return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
            }
        }
        // Maps keyed "0", "1", ... stay maps here; Firebase's getValue() returns such a node as a
        // List when most indices are present.
        if (v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = plain(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof Collection || v instanceof JsonArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Iterable<?>) v) list.add(plain(o));
            return list.isEmpty() ? null : list;
        }
        if (!(v instanceof JsonElement)) return plain(gson.toJsonTree(v));
        JsonElement j = (JsonElement) v;
        if (j.isJsonNull()) return null;
        if (j.isJsonObject()) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet()) m.put(e.getKey(), e.getValue());
            return plain(m);
        }
        JsonPrimitive p = j.getAsJsonPrimitive();
        return plain(p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString());
    }
}
