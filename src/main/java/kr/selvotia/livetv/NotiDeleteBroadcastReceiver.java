/*
 * When a push notification is dismissed, clears the stored push type and key in the same "LiveTV"
 * preferences and under the same key names that GCMIntentService writes.
 */
package kr.selvotia.livetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NotiDeleteBroadcastReceiver extends BroadcastReceiver {

    public static String TAG = "LiveTV";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "NotiDeleteBroadcastReceiver" );

        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("PUSH_TYPE", "");
        editor.putString("PUSH_KEY", "");

        editor.commit();
    }
}
