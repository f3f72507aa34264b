// Stand-in for Firebase Authentication class com.google.firebase.auth.FirebaseAuth.
// The real SDK is not available here. Nobody is signed in unless a test calls signInForTest.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Test hook only (no app code calls it): makes the given user the signed-in user. */
    public static void signInForTest(String uid, String displayName) {
        INSTANCE.currentUser = new FirebaseUser(uid, displayName);
    }
}
