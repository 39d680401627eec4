/*
 * Runs when a notification is dismissed and blanks the PUSH_TYPE and PUSH_KEY preferences, the
 * same keys GCMIntentService fills from each push.
 */
package kr.zalvaVo.livetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NotiDeleteBroadcastReceiver extends BroadcastReceiver {

    public static String TAG = "LiveTV";

    @Override
    public void onReceive(Context context, Intent intent) {

        //this process is called when noti is removed
        Log.d(TAG, "NotiDeleteBroadcastReceiver");

        //푸시 타입과 키 값을 초기화한다.
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = context.getSharedPreferences(TAG, context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString("PUSH_TYPE", "");
        editor.putString("PUSH_KEY", "");
        // commit writes synchronously, so the cleared values are saved before onReceive returns.
        editor.commit();

    }
}
