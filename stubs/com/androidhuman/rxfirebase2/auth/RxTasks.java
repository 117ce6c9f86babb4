// Stand-in internals (not in the real RxFirebase library): reads the complete Tasks the Firebase stand-ins return.
package com.androidhuman.rxfirebase2.auth;

import com.google.android.gms.tasks.Task;

final class RxTasks {
    private RxTasks() {}

    static <T> T result(Task<T> task) throws Exception {
        if (task.isSuccessful()) return task.getResult();
        Exception error = task.getException();
        throw error != null ? error : new IllegalStateException("Task did not complete");
    }
}
