// Stand-in for Firebase Auth: anonymous sign-in gives a local user with a random uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser user;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return user;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (user == null) user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        final FirebaseUser signed = user;
        // The task is already complete; no server is contacted and the uid lives only in this
        // process.
        return Tasks.forResult(() -> signed);
    }
}
