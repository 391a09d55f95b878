// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: what the app reports is written to
// android.util.Log under the tag "FirebaseCrashlytics" (no Firebase app is configured here).
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setUserId(String id) { Log.i(TAG, "user id: " + id); }

    public void log(String message) { Log.i(TAG, message); }

    public void recordException(Throwable throwable) { Log.w(TAG, "recorded exception", throwable); }
}
