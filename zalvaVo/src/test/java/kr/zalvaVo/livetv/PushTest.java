/*
 * Exercises the app's push path under Robolectric. It covers registering and uploading the token
 * on launch, GCMIntentService storing each push in the LiveTV preferences and posting a
 * notification, and the intents behind tapping or dismissing that notification. Pushes go to one
 * service created with the test, so stored keys and notification ids carry over from push to push.
 * NOTI_KEY holds the last id used: the first push of a test is posted as 2, and a tap resets the
 * key to 1.
 */
package kr.zalvaVo.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kr.zalvaVo.livetv.activity.MainActivity;
import kr.zalvaVo.livetv.network.HttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ApiServer;

/** Push registration, push receipt, notification tap, notification dismissed. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("LiveTV", Context.MODE_PRIVATE);
    /**
     * Shadow of the notification manager, which keeps posted notifications by id so tests can
     * fetch them with getNotification.
     */
    ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * A single service instance per test; push() calls onStartCommand on it directly.
     */
    GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
    ApiServer server;
    HttpServer images;

    @Before
    public void setUp() throws Exception {
        // Play services are not installed here; tests that need them install them, and one test
        // relies on their absence.
        server = Host.startServer(HttpConnection.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        server.stop();
        if (images != null) {
            images.stop(0);
        }
    }

    /** Launches MainActivity and lets its init request finish. */
    void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        // Only a page in the frame ends this wait; the default settings produce one.
        assertTrue(Host.idleUntil(() -> ((ViewGroup) controller.get().findViewById(R.id.change_FL)).getChildCount() > 0));
    }

    /** Delivers a push to the running GCMIntentService as Play services would; null leaves a field out. */
    void push(String msg, String extra) {
        // The from sender is always set, while msg and extra are added only when non-null, so
        // tests can send a push lacking either.
        Intent intent = new Intent(app, GCMIntentService.class).putExtra("from", "000000000000");
        if (msg != null) {
            intent.putExtra("msg", msg);
        }
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        service.onStartCommand(intent, 0, 1);
    }

    static String text(Notification notification, String key) {
        // Extras hold CharSequences; converting lets assertEquals compare plain strings, and a
        // missing key gives null.
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void firstLaunchRegistersAndEveryLaunchSendsTheToken() throws Exception {
        // With Play services present, the first launch starts a registration service whose token
        // is saved as PUSH_TOKEN and sent to the server.
        Host.installPlayServices();
        launch();
        Host.runStartedServices();
        assertTrue(Host.idleUntil(() -> server.tokens.size() == 1));
        String token = prefs.getString("PUSH_TOKEN", "");
        assertTrue(token.startsWith("kr.zalvaVo.livetv:000000000000:"));
        assertEquals(token, server.tokens.get(0));
        // The first activity is destroyed before relaunching, while the preferences keep the saved
        // token.
        launched.remove(0).pause().stop().destroy();

        launch();
        // With a token already saved, the second launch starts no registration service, yet still
        // sends the same token.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Host.idleUntil(() -> server.tokens.size() == 2));
        assertEquals(token, server.tokens.get(1));
    }

    @Test
    public void missingPlayServicesShowsTheErrorAndRegistersNothing() throws Exception {
        // Without Play services, launching shows an alert and starts no registration.
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void eachPushIsStoredAndPostedUnderANewId() {
        // The extra is JSON: mode goes to PUSH_TYPE, seq_key to PUSH_KEY and title to the
        // notification title, while msg becomes the expanded text.
        push("첫 알림", "{\"mode\":\"LIVE\",\"seq_key\":\"77\",\"title\":\"생방송\"}");
        assertEquals("LIVE", prefs.getString("PUSH_TYPE", null));
        assertEquals("77", prefs.getString("PUSH_KEY", null));
        assertEquals(2, prefs.getInt("NOTI_KEY", 0));
        Notification first = notifications.getNotification(2);
        assertEquals("생방송", text(first, Notification.EXTRA_TITLE));
        assertEquals("첫 알림", text(first, Notification.EXTRA_BIG_TEXT));

        push("둘째", "{\"mode\":\"VOD\"}");
        Notification second = notifications.getNotification(3);
        // Without a title the app name is used, and without seq_key an empty key is stored.
        assertEquals("ZalvaVo LiveTV", text(second, Notification.EXTRA_TITLE));
        assertEquals("", prefs.getString("PUSH_KEY", null));

        // Invalid JSON still posts a notification, checked here through its collapsed text, and
        // leaves PUSH_TYPE from the previous push.
        push("셋째", "not json");
        assertEquals("셋째", text(notifications.getNotification(4), Notification.EXTRA_TEXT));
        assertEquals("VOD", prefs.getString("PUSH_TYPE", null));

        // A push with no extra clears PUSH_TYPE.
        push("넷째", null);
        assertEquals("", prefs.getString("PUSH_TYPE", null));
        assertEquals(4, notifications.size());

        // A push without msg posts nothing and leaves NOTI_KEY at 5, and its LIVE mode is not
        // stored.
        push(null, "{\"mode\":\"LIVE\"}");
        assertEquals(4, notifications.size());
        assertEquals(5, prefs.getInt("NOTI_KEY", 0));
        assertEquals("", prefs.getString("PUSH_TYPE", null));
    }

    @Test
    public void imagePushCarriesThePictureOrFallsBackToText() throws Exception {
        // The app's own push icon serves as a real PNG, read relative to the working directory.
        byte[] png = Files.readAllBytes(Paths.get("../src/main/res/mipmap/ic_stat_push_icon.png"));
        // Port 0 picks a free port, which is read back below to build the image URLs.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/push.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();

        push("사진", "{\"title\":\"사진 제목\",\"image_url\":\"" + base + "/push.png\"}");
        push("글", null);
        // Image pushes finish later than text pushes, so the test waits for both notifications.
        // The picture one still holds id 2, taken when its push arrived.
        assertTrue(Host.idleUntil(() -> notifications.size() == 2));
        Notification picture = notifications.getNotification(2);
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("사진 제목", text(picture, Notification.EXTRA_TITLE));
        // With a picture, msg appears as the summary text.
        assertEquals("사진", text(picture, Notification.EXTRA_SUMMARY_TEXT));
        Notification plain = notifications.getNotification(3);
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("글", text(plain, Notification.EXTRA_BIG_TEXT));

        // The server answers 404 for any path other than /push.png, so this push falls back to the
        // text style.
        push("없는 사진", "{\"image_url\":\"" + base + "/missing.png\"}");
        assertTrue(Host.idleUntil(() -> notifications.size() == 3));
        Notification fallback = notifications.getNotification(4);
        assertNull(fallback.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("없는 사진", text(fallback, Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void tapClearsNotificationsAndBringsUpTheApp() throws Exception {
        push("하나", null);
        push("둘", null);
        // Tapping the later notification cancels both of them, sets PUSH_CLICK, resets NOTI_KEY to
        // 1 and starts MainActivity with new-task and clear-top flags. Started services are run
        // before these are checked.
        notifications.getNotification(3).contentIntent.send();
        Host.runStartedServices();
        assertEquals(0, notifications.size());
        assertTrue(prefs.getBoolean("PUSH_CLICK", false));
        assertEquals(1, prefs.getInt("NOTI_KEY", 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }

    @Test
    public void dismissClearsTheStoredTypeAndKey() throws Exception {
        push("하나", "{\"mode\":\"LIVE\",\"seq_key\":\"9\"}");
        // The delete intent's work runs on the main looper; once it is idled, type and key are
        // both empty.
        notifications.getNotification(2).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("PUSH_TYPE", null));
        assertEquals("", prefs.getString("PUSH_KEY", null));
    }
}
