/*
 * Drives MainActivity under Robolectric against a local API server, covering the update prompt,
 * the tab bar and its pages, the once-a-day popup, the exit dialog, link handling in the banner
 * and dialog web views, and the loading dialog. Tests may change the server's settings before
 * launching. Tests that need the main screen go through launch(), which records each controller so
 * tearDown can finish its lifecycle before the server stops. launch() returns only after the init
 * answer has produced a page in the main frame or a showing update dialog. Started-activity checks
 * consume intents from the application shadow in order.
 */
package kr.zalvaVo.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import host.Host;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.zalvaVo.livetv.activity.MainActivity;
import kr.zalvaVo.livetv.network.HttpConnection;
import kr.zalvaVo.livetv.view.ConnectDialog;
import kr.zalvaVo.livetv.view.Custom_Dialog_Finish;
import kr.zalvaVo.livetv.view.Custom_Dialog_Web;
import kr.zalvaVo.livetv.view.Custom_Dialog_upDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

/** Version check, tabs, daily popup, exit dialog, banner links, loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Pages the tabs are expected to load. BROADCAST is also the first page when live view is
     * turned off or the init request cannot reach a server.
     */
    static final String LIVE = "http://live.example/live_mobile.php";
    static final String BROADCAST = "http://m.media.example/index_apk2.php?ac=10&al=LIVE";
    static final String VOD = "http://m.media.example/index_apk2.php?ac=10&al=VOD";

    ApiServer server;
    /**
     * Every controller built by launch(), including repeated launches within one test, so that
     * tearDown can finish each one.
     */
    List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer(HttpConnection.class);
        Host.installPlayServices();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : launched) {
            // Pause, stop, destroy in that order, the sequence Android runs when an activity goes
            // away.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Launches MainActivity and waits until it has handled the init answer. */
    MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        MainActivity activity = controller.get();
        // Operator precedence groups the && first, so the wait ends on a page in the frame or on a
        // latest dialog that is an update dialog and still showing. A false result fails the test
        // instead of returning a half-started activity.
        assertTrue(Host.idleUntil(() -> main(activity).getChildCount() > 0
                || ShadowDialog.getLatestDialog() instanceof Custom_Dialog_upDate && ShadowDialog.getLatestDialog().isShowing()));
        return activity;
    }

    static ViewGroup main(Activity activity) {
        return activity.findViewById(R.id.change_FL);
    }

    static String shownUrl(Activity activity) {
        // Assumes the frame's first child is the WebView of the selected tab. The shadow reports
        // the last URL given to loadUrl.
        return shadowOf((WebView) main(activity).getChildAt(0)).getLastLoadedUrl();
    }

    static void assertBrowserOpened(String url) {
        // getNextStartedActivity removes the intent it returns, so consecutive checks see
        // consecutive launches. A later null check means nothing further was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    static SharedPreferences prefs() {
        // The same preferences file the app writes CLOSE_DAY, and PushTest's keys, into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LiveTV", Context.MODE_PRIVATE);
    }

    @Test
    public void olderVersionIsOfferedTheStoreAndEitherAnswerClosesTheApp() throws Exception {
        // A newer latest version makes the app offer an update. The store URL is sent
        // percent-encoded, and the browser intent below expects it decoded.
        server.settings.setProperty("1.latest_version", "1.1");
        server.settings.setProperty("1.store_url", "market%3A%2F%2Fdetails%3Fid%3Dkr.zalvaVo.livetv");
        MainActivity yes = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_ok_TV).performClick();
        assertBrowserOpened("market://details?id=kr.zalvaVo.livetv");
        assertTrue(yes.isFinishing());

        // The settings persist, so the second launch shows the prompt again. Declining must finish
        // without starting any activity or loading a page.
        MainActivity no = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_no_TV).performClick();
        assertTrue(no.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, main(no).getChildCount());
    }

    @Test
    public void unreachableServerLeadsToTheMainScreen() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that was just free, so the init
        // request finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpConnection.initURL = "http://127.0.0.1:" + port + "/livetv/init.php?ai=app_id&v=app_version";
        MainActivity activity = launch();
        assertFalse(activity.isFinishing());
        // Without an init answer the app still opens, on the broadcast page rather than live.
        assertEquals(BROADCAST, shownUrl(activity));
    }

    @Test
    public void liveViewChoosesTheTabsAndTapsSwitchOrRefreshThem() throws Exception {
        MainActivity activity = launch();
        TextView live = activity.findViewById(R.id.live_tv_TV);
        TextView vod = activity.findViewById(R.id.vod_TV);
        WebView liveView = (WebView) main(activity).getChildAt(0);
        // Default settings turn live view on, so the live page comes first and its tab carries the
        // selected colour.
        assertEquals(LIVE, shownUrl(activity));
        assertEquals(0xff286aac, live.getCurrentTextColor());
        WebView top = activity.findViewById(R.id.topBanner_WV);
        assertEquals("http://load.banner.example/livetv/topbanner.php", shadowOf(top).getLastLoadedUrl());

        vod.performClick();
        assertEquals(VOD, shownUrl(activity));
        assertEquals(0xff286aac, vod.getCurrentTextColor());
        assertEquals(0xff8d8d8d, live.getCurrentTextColor());
        ((WebView) main(activity).getChildAt(0)).loadUrl("http://m.media.example/other.php");
        // After the VOD page navigated elsewhere, tapping the already selected VOD tab loads the
        // VOD URL again.
        vod.performClick();
        assertEquals(VOD, shownUrl(activity));

        live.performClick();
        // Returning to live reuses the WebView kept from the first load and reloads it once,
        // rather than building a new one.
        assertSame(liveView, main(activity).getChildAt(0));
        assertEquals(1, shadowOf(liveView).getReloadInvocations());

        // With live_view 0, the live tab and both of its divider lines are gone, and broadcast
        // becomes the selected first page.
        server.settings.setProperty("1.live_view", "0");
        MainActivity noLive = launch();
        for (int id : new int[] {R.id.live_tv_TV, R.id.live_line_TV, R.id.live_tv_line_TV}) {
            assertEquals(View.GONE, noLive.findViewById(id).getVisibility());
        }
        assertEquals(BROADCAST, shownUrl(noLive));
        assertEquals(0xff286aac, ((TextView) noLive.findViewById(R.id.broadcast_TV)).getCurrentTextColor());
    }

    @Test
    public void dailyPopupStaysAwayForTheDayItWasClosed() throws Exception {
        launch();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Custom_Dialog_Web && popup.isShowing());
        popup.findViewById(R.id.dialog_dayClose_LL).performClick();
        assertFalse(popup.isShowing());
        // CLOSE_DAY stores only the day of the month, so the check compares against today's day
        // number.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, prefs().getInt("CLOSE_DAY", 0));

        launch();
        // No new popup was built on the same day: the latest dialog is still the one closed above.
        assertSame(popup, ShadowDialog.getLatestDialog());

        // today % 28 + 1 never equals today and stays in 1..28. For example, 27 gives 28, 28 gives
        // 1 and 31 gives 4, so the popup counts as not yet closed today.
        prefs().edit().putInt("CLOSE_DAY", today % 28 + 1).commit();
        launch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(popup, again);
        assertTrue(again.isShowing());
        again.findViewById(R.id.close_IV).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        MainActivity activity = launch();
        // Back does not finish directly; it opens the exit dialog, whose no button only dismisses
        // it.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof Custom_Dialog_Finish && exit.isShowing());
        exit.findViewById(R.id.dialog_finish_no_TV).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_finish_ok_TV).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerLinksAndForeignSchemesOpenInTheBrowser() throws Exception {
        MainActivity activity = launch();
        WebView top = activity.findViewById(R.id.topBanner_WV);
        // The banner's client claims this link by returning true and hands it to the browser with
        // its percent escapes unchanged.
        assertTrue(shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, "http://ad.example/top?q=a%26b+c"));
        assertBrowserOpened("http://ad.example/top?q=a%26b+c");

        Dialog popup = ShadowDialog.getLatestDialog();
        WebView popupWeb = popup.findViewById(R.id.dialog_web_webView);
        shadowOf(popupWeb).getWebViewClient().shouldOverrideUrlLoading(popupWeb, "http://ad.example/popup?q=1%2B1");
        // The popup opens the browser through the main looper, so the looper is idled before the
        // intent is read; the popup also closes itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertBrowserOpened("http://ad.example/popup?q=1%2B1");
        assertFalse(popup.isShowing());

        activity.onBackPressed();
        WebView exitWeb = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_finish_webView);
        shadowOf(exitWeb).getWebViewClient().shouldOverrideUrlLoading(exitWeb, "http://ad.example/exit");
        shadowOf(Looper.getMainLooper()).idle();
        assertBrowserOpened("http://ad.example/exit");

        WebView tab = (WebView) main(activity).getChildAt(0);
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // Inside a tab page an https link stays in the WebView, while a market link goes out as an
        // ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(tab, "https://live.example/next.php"));
        assertTrue(client.shouldOverrideUrlLoading(tab, "market://details?id=kr.example"));
        shadowOf(Looper.getMainLooper()).idle();
        assertBrowserOpened("market://details?id=kr.example");
        // Confirms that the https link started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Both clients must absorb that for an unknown scheme and leave the activity running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, "unknown://app"));
        assertTrue(client.shouldOverrideUrlLoading(tab, "unknown://app"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadingDialogAnimatesWhileShown() {
        // Built on a plain Activity, so the dialog is checked apart from MainActivity.
        ConnectDialog loading = new ConnectDialog(Robolectric.buildActivity(Activity.class).setup().get());
        loading.setShow();
        AnimationDrawable animation = (AnimationDrawable) loading.findViewById(R.id.loading_ani_IV).getBackground();
        assertTrue(loading.isShowing());
        // setShow both shows the dialog and starts its frame animation; remove hides it and stops
        // the animation.
        assertTrue(animation.isRunning());
        loading.remove();
        assertFalse(loading.isShowing());
        assertFalse(animation.isRunning());
    }
}
