package com.norrozo.custom;

import android.util.Log;

import com.norrozo.data.AppConstant;

/**
 * Debug logging to Logcat under the app's tag; safe to call from any thread.
 */
public class AppDebugLog {

    public static void println(String message) {
        if (AppConstant.PRODUCTION_DEBUG) {
            Log.d(AppConstant.APP_TAG, String.valueOf(message));
        }
    }
}
