// Stand-in for FirebaseUI Auth class com.firebase.ui.auth.IdpResponse. The real library is not
// available here. Only the error of a failed sign-in travels in the result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_ERROR = "com.firebase.ui.auth.stub.error";

    private final Exception error;

    private IdpResponse(Exception error) {
        this.error = error;
    }

    /** Returns null when the intent carries no response (e.g. the user backed out). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_ERROR)) {
            return null;
        }
        return new IdpResponse(new Exception(resultIntent.getStringExtra(EXTRA_ERROR)));
    }

    public Exception getError() {
        return error;
    }
}
