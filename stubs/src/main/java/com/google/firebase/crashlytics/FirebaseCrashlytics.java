// Stand-in for Firebase Crashlytics (not served here): setUserId keeps the id and writes it to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private String userId;

    public void setUserId(String id) {
        userId = id;
        Log.i("FirebaseCrashlytics", "user " + userId);
    }
}
