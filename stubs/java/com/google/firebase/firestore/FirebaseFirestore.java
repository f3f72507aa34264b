// Stand-in for Cloud Firestore class com.google.firebase.firestore.FirebaseFirestore.
// The real SDK is not available here. Documents live in a static in-memory map shared by every
// instance; clearForTest empties it.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("collection/id") to the document's fields. */
    static final Map<String, Map<String, Object>> DOCUMENTS = new ConcurrentHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** Test hook only (no app code calls it): deletes every stored document. */
    public static void clearForTest() {
        DOCUMENTS.clear();
    }
}
