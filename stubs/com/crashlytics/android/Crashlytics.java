// Stand-in for the Crashlytics crash reporter (not available here): log() only writes to the
// device log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
