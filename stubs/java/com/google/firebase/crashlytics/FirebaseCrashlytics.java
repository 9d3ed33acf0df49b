// Stand-in for Firebase Crashlytics (a Google service, not served here): writes each log line,
// exception and user id it gets to android.util.Log under the tag FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
