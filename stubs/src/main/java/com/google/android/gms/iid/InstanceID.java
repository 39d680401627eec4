package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, whose token comes from Google's servers, which
 * can't be reached here. It makes a token for this app and sender once, keeps it on the device and
 * gives the same one on later calls.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = context.getPackageName() + ":" + authorizedEntity + ":" + UUID.randomUUID();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
