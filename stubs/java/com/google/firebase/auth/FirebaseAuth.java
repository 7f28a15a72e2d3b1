// Stand-in for Firebase Auth: accepts custom tokens of the form "uid:" + uid, keeps the user in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Completes at once; listeners added without an executor run on the main thread. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (token != null && token.startsWith("uid:") && token.length() > 4) {
            currentUser = new FirebaseUser(token.substring(4));
            source.setResult(new AuthResult(currentUser));
        } else {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect. Please check the documentation."));
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Ignored here; Firebase uses this code for the auth emails and SMS it sends.
     */
    public void setLanguageCode(String languageCode) {
    }
}
