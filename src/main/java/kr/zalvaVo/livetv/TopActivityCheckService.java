/*
 * Runs when a push notification is tapped. It clears every notification, sets PUSH_CLICK to true
 * and resets NOTI_KEY to 1, so the next push gets id 2. It then brings MainActivity to the front
 * and stops itself.
 */
package kr.zalvaVo.livetv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import kr.zalvaVo.livetv.activity.MainActivity;

public class TopActivityCheckService extends Service {

    String TAG = "LiveTV";

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {

        //모든 알림을 지운다
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes all of this app's notifications, not only the one that was tapped.
        notificationManager.cancelAll();

        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences(TAG, MODE_PRIVATE);
        editor = pref.edit();
        editor.putBoolean("PUSH_CLICK", true);

        //초기화
        editor.putInt("NOTI_KEY", 1);

        editor.commit();

        Log.d(TAG, "TopActivityCheckService()");

        //가장 최상위 화면으로 바꿔줌
        Intent intent = new Intent(this, MainActivity.class);

        // NEW_TASK is needed to start an activity from a Service; CLEAR_TOP closes activities
        // above an existing MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        //실행화면까지 이동후 서비스 종료시킴
        stopSelf();

        return super.onStartCommand(in, flags, startId);
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
