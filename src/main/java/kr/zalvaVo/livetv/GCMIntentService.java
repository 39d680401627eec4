/*
 * Turns each incoming GCM push into a system notification. onMessageReceived reads the "msg" and
 * "extra" bundle entries and saves the JSON "mode" and "seq_key" values to the LiveTV preferences.
 * It bumps a stored notification counter, then calls sendNotification, which builds the
 * notification and either posts it directly through notiSetting or hands it to the ImageDown task
 * to add a downloaded picture first. The methods share state through instance fields (title,
 * imagePath, isSound, notificationBuilder, notiKey), and notiSetting reads notificationBuilder and
 * notiKey, so these must be set before it runs.
 */
package kr.zalvaVo.livetv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GcmListenerService {

    /*푸시 사운드 키*/
    String PUSH_SOUND_KEY = "PUSH_SOUND";
    /**
     * Preference keys for the parsed "mode" and "seq_key" values; NotiDeleteBroadcastReceiver
     * clears the same keys by their literal names.
     */
    String PUSH_TYPE = "PUSH_TYPE";
    String PUSH_KEY = "PUSH_KEY";

    String TAG = "LiveTV";

    //푸시 알림 타입
    public String PUSH_TYPE_ASK = "ASK"; //요청한 질문
    public String PUSH_TYPE_OFFER = "OFFER";
    public String PUSH_TYPE_REPORT = "REPORT"; //현장제보
    public String PUSH_TYPE_FANBOOK = "PANBOOK"; //팬북
    public String PUSH_TYPE_VOD = "VOD";  //VOD
    public String PUSH_TYPE_LIVE = "LIVE"; //매거진 라이브
    public String PUSH_TYPE_NOTI = "NOTICE"; //공지사항
    public String PUSH_TYPE_EVENT = "EVENT"; //이벤트(쪽지)
    public String PUSH_TYPE_GOLD = "GOLD"; //골드(쪽지)

    /**
     * Both are filled from the "extra" JSON per message and reset at its start, so an empty value
     * means the message gave none.
     */
    String imagePath = "";
    String title = "";

    /**
     * Loaded from the PUSH_SOUND preference (default false) on every message; notiSetting adds the
     * default notification sound only when true.
     */
    boolean isSound = false;

    /**
     * Channel id used on Android O and above, where every notification must belong to a channel.
     */
    String id = "noti_channel";

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Notification id; each message gets a new one so notifications stack instead of replacing
     * each other.
     */
    private int notiKey = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("msg");
        String ex = data.getString("extra");

        Log.d("GCMIntentService", "onMessageReceived(from) :" + from);
        Log.d("GCMIntentService", "onMessageReceived(message) :" + message);
        Log.d("GCMIntentService", "onMessageReceived(ex) :" + ex);

        // A message without "msg" is ignored entirely: no preference changes and no notification.
        if (message != null){
            // 이전 메시지의 값이 남지 않도록 초기화
            title = "";
            imagePath = "";

            pref = getSharedPreferences(TAG, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // With no extra, type and key are blanked so values from an earlier push are not
            // reused.
            if(ex == null){
                editor.putString(PUSH_TYPE, "");
                editor.putString(PUSH_KEY, "");
            }else{
                // If the JSON fails to parse, neither key is written for this message, so the
                // previously stored values stay, and the title falls back to the app name.
                try {
                    JSONObject obj = new JSONObject(ex);
                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either case stores an empty string.
                    if(!obj.isNull("mode")){
                        editor.putString(PUSH_TYPE,obj.getString("mode"));
                    }else{
                        editor.putString(PUSH_TYPE,"");
                    }
                    if(!obj.isNull("seq_key")){
                        editor.putString(PUSH_KEY,obj.getString("seq_key"));
                    }else{
                        editor.putString(PUSH_KEY,"");
                    }

                    if(!obj.isNull("title")){
                        title = obj.getString("title");
                    }

                    if(!obj.isNull("image_url")){
                        imagePath = obj.getString("image_url");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //푸시를 중첩 푸시로 처리하기 위해서 key 값을 계속 증가시켜준다.
            notiKey = pref.getInt("NOTI_KEY", 1);
            editor.putInt("NOTI_KEY", ++notiKey);
            editor.commit();

            Log.d("GCMIntentService", "onMessageReceived(NOTI_KEY) :" + notiKey);

            isSound = pref.getBoolean(PUSH_SOUND_KEY, false);
            //제목이 없으면 앱 이름을 사용한다.
            if(title.length() <=0){
                title = getResources().getString(R.string.app_name);
            }

            sendNotification(title, message);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     * @param message GCM message received.
     */
    private void sendNotification(String title,String message) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //알림을 누르면 특정 클래스(TopActivityCheckService)로 넘김
        Intent intent = new Intent(this, TopActivityCheckService.class);

        // Tapping starts TopActivityCheckService, not an activity; request code 0 with
        // FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("GCMIntentService", "sendNotification(message) :" + message);

        //Android O version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, TAG, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());
        }else{
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder
                .setSmallIcon(R.mipmap.ic_stat_push_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        Log.d("GCMIntentService", "sendNotification(imagePath) :" + imagePath);

        //pull one : 사진이 있는 푸시
        if(imagePath.length() > 0){
            // doInBackground runs off the main thread; onPostExecute runs on the main thread after
            // the download ends.
            new ImageDown(title,message,imagePath).execute();

        }else{
            //pull two : 이미지 없는 푸시
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notiSetting();
        }


    }

    /**
     * Final step for both branches: adds vibration (wait 0 ms, vibrate 100, pause 200, vibrate
     * 300), optional sound, and the dismiss action, then posts under notiKey.
     */
    private void notiSetting(){
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setVibrate(new long[] { 0, 100, 200, 300 });
        if(isSound){
            notificationBuilder.setSound(defaultSoundUri);
        }

        Intent deleteIntent = new Intent(this, NotiDeleteBroadcastReceiver.class);
        // Swiping the notification away broadcasts to NotiDeleteBroadcastReceiver, which clears
        // the stored push type and key.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, 0);
        notificationBuilder.setDeleteIntent(deletePendingIntent);

        // Posting again with an id already shown replaces that notification rather than adding
        // one.
        notificationManager.notify(notiKey, notificationBuilder.build());
    }

    /**
     * Downloads the push image and finishes the notification that was being built when the task
     * was created.
     */
    class ImageDown extends AsyncTask<String,Void, Bitmap> {

        private String title;
        private String message;
        private String imageUrl;
        // 다운로드 중에 다음 푸시가 와도 이 푸시의 빌더와 id 로 알림을 올린다.
        private NotificationCompat.Builder builder = notificationBuilder;
        private int key = notiKey;

        public ImageDown(String title,String message,String imageUrl) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream in = connection.getInputStream();
                Bitmap bfMap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                return bfMap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            Log.d("GCMIntentService", "ImageDown_onPostExecute(result) :" + result);

            if (result == null) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));
            } else {
                // With an image, the expanded view shows the picture under the title, with the
                // message as summary text.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                style.setBigContentTitle(title);
                style.setSummaryText(message);
                style.bigPicture(result);
                builder.setStyle(style);
            }

            // Puts the saved builder and id back into the fields because notiSetting reads those
            // fields, not this task's copies.
            notificationBuilder = builder;
            notiKey = key;
            notiSetting();
        }
    }
}
