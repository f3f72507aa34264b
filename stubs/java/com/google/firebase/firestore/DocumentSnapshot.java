// Stand-in for Cloud Firestore class com.google.firebase.firestore.DocumentSnapshot.
// The real SDK is not available here.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A non-String value gives null here, where Firestore's getString throws.
     */
    public String getString(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
