// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database), not the real library.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // No check for the key characters Firebase forbids (. # $ [ ]), while the SDK throws a
        // DatabaseException on them.
        childPath.addAll(MemoryTree.split(pathString));
        return new DatabaseReference(childPath);
    }

    /** A new child with a unique, time-sortable key; nothing is written. */
    public DatabaseReference push() {
        return child(MemoryTree.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        MemoryTree.INSTANCE.write(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    /** Relative paths ("id" or "id/field") written together; null deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        MemoryTree.INSTANCE.write(path, update);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "https://stand-in.firebaseio.local/" + String.join("/", path);
    }
}
