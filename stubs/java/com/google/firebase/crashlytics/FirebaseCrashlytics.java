// Stand-in for Firebase Crashlytics (not served): keeps and logs custom keys and non-fatal
// exceptions; sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, value);
    }

    private synchronized void putKey(String key, Object value) {
        customKeys.put(key, value);
        Log.d(TAG, "key " + key + "=" + value);
    }

    /** Keeps a non-fatal exception with the custom keys set so far. */
    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "non-fatal, keys " + customKeys, throwable);
    }

    public synchronized Map<String, Object> getCustomKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(exceptions));
    }
}
