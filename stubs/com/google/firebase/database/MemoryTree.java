// Stand-in internals (not in the real Firebase SDK): the in-memory JSON tree behind the Realtime Database stand-in.
package com.google.firebase.database;

import com.google.firebase.MainThread;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Nodes are immutable (String, Long, Double, Boolean or a sorted map); a write swaps the root, then listeners compare. */
final class MemoryTree {
    static final MemoryTree INSTANCE = new MemoryTree();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private volatile Object root;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Applies every relative path of values under base at once, then lets each listener see the new state. */
    void write(List<String> base, Map<String, ?> values) {
        synchronized (this) {
            Object next = root;
            // Entries apply one after another in map order, so overlapping paths such as "a" and
            // "a/b" overwrite each other, while Firebase rejects such updates with a
            // DatabaseException.
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(split(entry.getKey()));
                next = put(next, path, 0, Mapper.toStore(entry.getValue()));
            }
            root = next;
        }
        // On the main thread, listeners run before setValue or updateChildren returns, while the
        // Android SDK posts its events, so they arrive later.
        for (Registration registration : registrations) MainThread.run(registration::fire);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    void register(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        MainThread.run(registration::fire);
    }

    void unregister(Query query, ValueEventListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Firebase push id: 8 characters of time, then 12 random ones, incremented within the same millisecond. */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    private final class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;
        private boolean delivered;
        private Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Main thread only: delivers the first state, then only states that differ from the last one delivered. */
        void fire() {
            if (!active) return;
            Object node = query.currentNode();
            if (delivered && Objects.equals(node, last)) return;
            delivered = true;
            last = node;
            listener.onDataChange(new DataSnapshot(query.getRef(), node));
        }
    }
}
