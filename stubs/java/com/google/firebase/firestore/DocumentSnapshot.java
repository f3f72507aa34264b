// Stand-in for Cloud Firestore class com.google.firebase.firestore.DocumentSnapshot.
// The real SDK is not available here. toObject converts the fields with Gson.
package com.google.firebase.firestore;

import com.google.gson.Gson;

import java.util.Map;

public class DocumentSnapshot {
    private static final Gson GSON = new Gson();

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** null when the document doesn't exist. */
    public Map<String, Object> getData() {
        return data;
    }

    public String getString(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** null when the document doesn't exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : GSON.fromJson(GSON.toJsonTree(data), valueType);
    }
}
