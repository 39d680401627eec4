/*
 * Turns each incoming GCM push that carries a "msg" value into a system notification.
 * onMessageReceived parses the optional "extra" JSON, saves its mode and seq_key as PUSH_TYPE and
 * PUSH_KEY in the "LiveTV" preferences, and bumps a stored counter that becomes the notification
 * id. It then calls sendNotification, which builds the notification and either posts it right away
 * or starts an ImageDown task that posts it once the picture arrives. State passes between these
 * steps through instance fields (title, imagePath, isSound, notiKey, notificationBuilder), so each
 * must be set before the step that reads it. Tapping the notification starts
 * TopActivityCheckService, and dismissing it fires NotiDeleteBroadcastReceiver.
 */
package kr.selvotia.livetv;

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

    /**
     * Preferences file "LiveTV", opened in onMessageReceived and shared by name with the receiver
     * and the tap service.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    String PUSH_SOUND_KEY = "PUSH_SOUND";
    String PUSH_TYPE = "PUSH_TYPE";
    String PUSH_KEY = "PUSH_KEY";
    String TAG = "LiveTV";

    public String PUSH_TYPE_ASK = "ASK";
    public String PUSH_TYPE_OFFER = "OFFER";
    public String PUSH_TYPE_REPORT = "REPORT";
    public String PUSH_TYPE_FANBOOK = "PANBOOK";
    public String PUSH_TYPE_VOD = "VOD";
    public String PUSH_TYPE_LIVE = "LIVE";
    public String PUSH_TYPE_NOTI = "NOTICE";
    public String PUSH_TYPE_EVENT = "EVENT";
    public String PUSH_TYPE_GOLD = "GOLD";

    /**
     * Per-message values, reset and filled in onMessageReceived and then read by sendNotification;
     * sendNotification uses this field, not a parameter, to choose the image path.
     */
    String imagePath = "";
    String title = "";
    /**
     * Read from PUSH_SOUND and false unless that preference is true, so notifications are silent
     * by default.
     */
    boolean isSound = false;

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Channel id, used only on Android O and later.
     */
    String id = "noti_channel";

    /**
     * Notification id. It is loaded from NOTI_KEY and incremented for each message, so every push
     * gets its own id and earlier notifications stay on screen; for example, a stored 1 gives this
     * message id 2 and the next one 3.
     */
    private int notiKey = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("msg"); // message 내용
        String ex = data.getString("extra"); // extra 내용

        Log.d("GCMIntentService", "onMessageReceived(from) :" + from);
        Log.d("GCMIntentService", "onMessageReceived(message) :" + message);
        Log.d("GCMIntentService", "onMessageReceived(ex) :" + ex);

        // A push without "msg" is ignored entirely: nothing is written to preferences and no
        // notification is shown.
        if (message != null) {
            // 이전 메시지의 값이 남지 않도록 초기화
            title = "";
            imagePath = "";

            pref = getSharedPreferences(TAG, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // With no extra, type and key are cleared so values from an earlier push are not
            // reused.
            if (ex == null) {
                editor.putString(PUSH_TYPE, "");
                editor.putString(PUSH_KEY, "");
            } else {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(ex);
                    // A missing or JSON-null field is stored as an empty string rather than left
                    // unchanged.
                    if (!obj.isNull("mode")) {
                        editor.putString(PUSH_TYPE, obj.getString("mode"));
                    } else {
                        editor.putString(PUSH_TYPE, "");
                    }

                    if (!obj.isNull("seq_key")) {
                        editor.putString(PUSH_KEY, obj.getString("seq_key"));
                    } else {
                        editor.putString(PUSH_KEY, "");
                    }

                    if(!obj.isNull("title")){
                        title = obj.getString("title");
                    }

                    if(!obj.isNull("image_url")){
                        imagePath = obj.getString("image_url");
                    }

                } catch (JSONException e) {
                    // If the JSON itself cannot be parsed, nothing is put for PUSH_TYPE or
                    // PUSH_KEY, so the previously stored values remain and title and image stay
                    // empty.
                    e.printStackTrace();
                }
            }

            notiKey = pref.getInt("NOTI_KEY", 1);
            notiKey = notiKey + 1;
            editor.putInt("NOTI_KEY", notiKey);

            // Commits synchronously so the new type, key and counter are on disk before the
            // notification can be tapped.
            editor.commit();

            Log.d("GCMIntentService", "onMessageReceived(NOTI_KEY) :" + notiKey);

            isSound = pref.getBoolean(PUSH_SOUND_KEY, false);

            // An empty title falls back to the app name.
            if(title.length() <= 0) {
                title = getResources().getString(R.string.app_name);
            }
            sendNotification(title, message);
        }
    }

    private void sendNotification(String title, String message) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TopActivityCheckService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to TopActivityCheckService.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("GCMIntentService", "sendNotification(message) :" + message);

        // Android O and later require a channel, and creating one with an existing id reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, TAG, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());
        } else {
            notificationBuilder  = new NotificationCompat.Builder(this);
        }

        notificationBuilder
				.setSmallIcon(R.mipmap.ic_stat_push_icon) // 푸시아이콘
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        Log.d("GCMIntentService", "sendNotification(imagePath) :" + imagePath);

        // (이미지가 있을 때)
        if(imagePath.length() > 0) {
            new ImageDown(title, message, imagePath).execute();

        } else { // (이미지가 없을 때)
            notificationBuilder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notiSetting();
        }
    }

    /**
     * Finishes the shared builder and posts it, so notificationBuilder and notiKey must already
     * refer to the message being shown.
     */
    private void notiSetting(){
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Timings in milliseconds alternate between waiting and vibrating: no delay, buzz for 100,
        // pause for 200, then buzz for 300.
        notificationBuilder.setVibrate(new long[]{0, 100, 200, 300});
        if(isSound) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        Intent intent = new Intent(this, NotiDeleteBroadcastReceiver.class);
        // When the user dismisses the notification, this broadcast clears the stored push type and
        // key.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0 , intent, 0);
        notificationBuilder.setDeleteIntent(pendingIntent);

        // Posting with a distinct id adds a new notification instead of replacing the previous
        // one.
        notificationManager.notify(notiKey, notificationBuilder.build());
    }

    /**
     * Downloads the push image on a background thread, then sets the notification style and posts
     * it on the main thread.
     */
    class ImageDown extends AsyncTask<String, Void, Bitmap> {

        private String title = "";
        private String message = "";
        private String imageUrl = "";
        // 다운로드 중에 다음 푸시가 와도 이 푸시의 빌더와 id 로 알림을 올린다.
        private NotificationCompat.Builder builder = notificationBuilder;
        private int key = notiKey;

        public ImageDown(String title, String message, String imageUrl){
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {
                URL imgUrl = new URL(imageUrl);

                HttpURLConnection conn = (HttpURLConnection)imgUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                return bm;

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

            if(result == null){
                // A failed download still posts the notification, as plain big text.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            } else {
                // Notification with image and text
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(result);

                builder.setStyle(bigPictureStyle);
            }

            // notiSetting reads the service fields, so they are pointed back at this task's
            // builder and id before the call.
            notificationBuilder = builder;
            notiKey = key;
            notiSetting();
        }
    }
}
