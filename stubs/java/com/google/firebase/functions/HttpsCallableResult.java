// Stand-in for Cloud Functions for Firebase class com.google.firebase.functions.HttpsCallableResult.
// The real SDK is not available here; no call ever succeeds, so none is created.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
