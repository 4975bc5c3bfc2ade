package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (sign-in and share service), which cannot be reached here.
 * The stand-in needs no set-up, so initialising does nothing.
 */
public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
