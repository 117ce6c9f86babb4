// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database), not the real library.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final List<String> path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalValue;

    Query(List<String> path, String orderBy, boolean filtered, Object equalValue) {
        this.path = Collections.unmodifiableList(path);
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    /**
     * Calling this on a query that already has an order replaces that order and drops any equalTo
     * filter. The Firebase SDK instead rejects a second orderBy call with an exception.
     */
    public Query orderByChild(String childPath) {
        return new Query(path, childPath, false, null);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.INSTANCE.register(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.INSTANCE.unregister(this, listener);
    }

    /** The current data, read at once (the stand-in holds everything locally). */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getRef(), currentNode()));
    }

    /** The node at this location, or with orderByChild().equalTo() only the children whose value there is equal. */
    @SuppressWarnings("unchecked")
    Object currentNode() {
        Object node = MemoryTree.INSTANCE.read(path);
        if (!filtered || orderBy == null || !(node instanceof Map)) return node;
        TreeMap<String, Object> matches = new TreeMap<>();
        List<String> childPath = MemoryTree.split(orderBy);
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = child.getValue();
            for (String key : childPath) value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
            if (same(value, equalValue)) matches.put(child.getKey(), child.getValue());
        }
        return matches.isEmpty() ? null : Collections.unmodifiableSortedMap(matches);
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return stored != null && stored.equals(wanted);
    }
}
