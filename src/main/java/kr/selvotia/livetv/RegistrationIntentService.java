/*
 * Fetches a GCM registration token on the IntentService worker thread and reports progress through
 * local broadcasts. It sends REGISTRATION_GENERATING before the request and REGISTRATION_COMPLETE
 * afterwards, with the token in the "token" extra.
 */
package kr.selvotia.livetv;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
            // Broadcast that GCM registration process is starting.
        final Intent sharedIntent = new Intent(QuickstartPreferences.REGISTRATION_GENERATING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sharedIntent);
            // GCM 토큰을 가져오는 부분임.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = null;
            try {
                // Locking on the static TAG string makes token requests within this process run
                // one at a time.
                synchronized (TAG) {
                    String defaultSenderId = getString(R.string.gcm_defaultSenderId);

                    String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
                    // A blocking network call, which is acceptable here because onHandleIntent
                    // runs off the main thread.
                    token = instanceID.getToken(defaultSenderId, scope, null);
                    // Logs only whether a token arrived, not its value.
                    Log.i(TAG, "GCM Registration Token received: " + (token != null));
                    Log.i(TAG, "GCM Registration default_senderId: " + defaultSenderId);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Notify UI that registration is complete.
            Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
            // After an IOException the token is still null, so receivers get a completion
            // broadcast with a null token and must check for it.
            registrationComplete.putExtra("token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
