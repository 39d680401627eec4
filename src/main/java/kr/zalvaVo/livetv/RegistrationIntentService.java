/*
 * Fetches the GCM registration token on an IntentService worker thread and reports progress
 * through local broadcasts: REGISTRATION_GENERATING before the request, then REGISTRATION_COMPLETE
 * with the token in the "token" extra. Only receivers registered with LocalBroadcastManager for
 * these action names get them.
 */
package kr.zalvaVo.livetv;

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
        //Used to name the worker thread, important only for debugging
        super(TAG);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        //GCM로 RegisterID(PushID) is called by this process

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_GENERATING));

        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;

        try {
            //토큰 요청을 동기화한다
            synchronized (TAG){
                String default_senderId = getString(R.string.gcm_defaultSenderId);
                String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;

                //Token:PushID
                token = instanceID.getToken(default_senderId, scope, null);
                // Logs only whether a token arrived, not the token itself.
                Log.i(TAG, "GCM Registration Token received: " + (token != null));
                Log.i(TAG, "GCM Registration default_senderId: " + default_senderId);

            }
        } catch (IOException e) {
            // On failure token stays null and the completion broadcast is still sent, so receivers
            // must handle a null "token" extra.
            e.printStackTrace();
        }
        //등록 완료를 token과 함께 알린다
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
