// Stand-in for Cloud Functions for Firebase class com.google.firebase.functions.HttpsCallableReference.
// The real SDK is not available here. call always fails with UNAVAILABLE (there is no server).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException(
                "Function " + name + " is unavailable: no server is reachable",
                FirebaseFunctionsException.Code.UNAVAILABLE, null));
    }
}
