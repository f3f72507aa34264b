// Stand-in for Cloud Firestore class com.google.firebase.firestore.CollectionReference.
// The real SDK is not available here.
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }
}
