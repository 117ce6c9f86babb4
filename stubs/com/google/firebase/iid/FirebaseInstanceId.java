// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), not the real library.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * A new ID is drawn each time the process starts, while Firebase keeps one per app install.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return id + ":stand-in-token";
            }
        };
        return Tasks.forResult(result);
    }
}
