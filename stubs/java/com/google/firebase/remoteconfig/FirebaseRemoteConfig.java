// Stand-in for Firebase Remote Config class com.google.firebase.remoteconfig.FirebaseRemoteConfig.
// The real SDK is not available here. Values are the defaults set; fetchAndActivate always fails
// (there is no server), so only a test's own call (setValueForTest) gives a key another value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Test hook only (no app code calls it): a value as a fetch would give it; null removes it. */
    public static void setValueForTest(String key, Object value) {
        if (value == null) INSTANCE.values.remove(key);
        else INSTANCE.values.put(key, String.valueOf(value));
    }

    /** "" when the key has no value. */
    public String getString(String key) {
        String value = values.containsKey(key) ? values.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    /** 0 when the key has no value or the value isn't a whole number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new Exception("Remote Config fetch failed: no server is reachable"));
    }
}
