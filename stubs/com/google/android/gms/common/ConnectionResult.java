package com.google.android.gms.common;

/**
 * Stand-in for Google Play services, which this machine does not have: the availability result.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
