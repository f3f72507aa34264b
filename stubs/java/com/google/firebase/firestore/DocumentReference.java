// Stand-in for Cloud Firestore class com.google.firebase.firestore.DocumentReference.
// The real SDK is not available here. Reads and writes go to the in-memory map of
// FirebaseFirestore and return completed Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        FirebaseFirestore.DOCUMENTS.compute(path, (key, old) -> {
            Map<String, Object> fields = (old == null || !options.isMerge()) ? new HashMap<>() : new HashMap<>(old);
            fields.putAll(data);
            return fields;
        });
        return Tasks.forResult(null);
    }

    /** Like the real one, fails when the document doesn't exist. */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> updated = FirebaseFirestore.DOCUMENTS.computeIfPresent(path, (key, old) -> {
            Map<String, Object> fields = new HashMap<>(old);
            fields.put(field, value);
            return fields;
        });
        if (updated == null) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> fields = FirebaseFirestore.DOCUMENTS.get(path);
        return Tasks.forResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
    }
}
