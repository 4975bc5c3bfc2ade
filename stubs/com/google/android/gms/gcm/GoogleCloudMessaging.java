package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (Google Play services, which this machine does not have):
 * the scope a push token is asked for.
 */
public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
