package com.google.android.gms.gcm;

/** Stand-in for Google Play services' GoogleCloudMessaging: the scope that the apps ask a token for. */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
