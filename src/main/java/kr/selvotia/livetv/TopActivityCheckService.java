/*
 * Runs when a push notification is tapped. It clears all of the app's notifications, sets
 * PUSH_CLICK, resets the NOTI_KEY counter, opens MainActivity and stops itself.
 */
package kr.selvotia.livetv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import kr.selvotia.livetv.activity.MainActivity;

public class TopActivityCheckService extends Service {

    String TAG = "LiveTV";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PUSH_CLICK", true);
        // With everything cancelled, ids restart, so the next push is posted with id 2.
        editor.putInt("NOTI_KEY", 1);
        editor.commit();

        Log.d(TAG, "TopActivityCheckService()");

        Intent intent = new Intent(this, MainActivity.class);
        // A service has no task of its own, so NEW_TASK is required; CLEAR_TOP reuses an existing
        // MainActivity by removing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        stopSelf(); // 서비스 종료
        return super.onStartCommand(in, flags, startId);
    }
}
