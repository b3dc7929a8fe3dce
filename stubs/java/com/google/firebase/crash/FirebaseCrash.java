/*
 * Stand-in for Firebase crash reporting (not served by any registry here): log() writes the
 * message to the Android log instead of sending it.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
