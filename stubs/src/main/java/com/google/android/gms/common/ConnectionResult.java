package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves: only the
 * codes that the apps read.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
