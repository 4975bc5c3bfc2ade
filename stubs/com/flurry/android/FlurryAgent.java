package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry analytics, a service that cannot be reached here. Sessions are not
 * reported anywhere.
 */
public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
