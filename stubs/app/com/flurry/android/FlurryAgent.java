// Stand-in for the Flurry analytics SDK (the served one lacks onStartSession(Context, String)):
// it writes each session and event it is given to the log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        Log.i(TAG, "event " + eventId + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId, Map<String, String> params) {
        Log.i(TAG, "end event " + eventId + " " + params);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
