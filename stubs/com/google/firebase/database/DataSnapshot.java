// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database), not the real library.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** Map, List, Long, Double, Boolean, String or null. */
    public Object getValue() {
        return Mapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.toClass(Mapper.toPlain(node), valueType);
    }

    public DataSnapshot child(String path) {
        Object child = node;
        for (String key : MemoryTree.split(path)) child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        return new DataSnapshot(ref.child(path), child);
    }

    /** Ordered by key. */
    public Iterable<DataSnapshot> getChildren() {
        // Keys follow plain string order, so "10" comes before "2", while Firebase sorts
        // integer-like keys first and numerically.
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
