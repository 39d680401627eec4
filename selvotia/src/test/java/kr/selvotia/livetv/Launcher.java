/*
 * Runs the app once under Robolectric the way its host would. It starts ApiServer and points
 * HttpConnection at it, installs Play services, launches MainActivity and then runs the services
 * the launch started. It waits until the main frame holds a view or the activity is finishing, and
 * the server has a token. Then it prints each tab's text, whether it is visible and whether it has
 * the selected colour, the URLs in the tab and top-banner web views, any showing dialog and the
 * recorded tokens.
 */
package kr.selvotia.livetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import host.Host;
import kr.selvotia.livetv.activity.MainActivity;
import kr.selvotia.livetv.network.HttpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

/**
 * Starts the app as its host would: MainActivity launched by Robolectric against the API server
 * stand-in, with Play services on the device; then prints what the main screen shows.
 * mvn -pl selvotia -am test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ApiServer server = Host.startServer(HttpConnection.class);
        Host.installPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This has to come after setup, because only then has the activity started its services;
        // the token printed at the end is recorded through them.
        Host.runStartedServices();
        ViewGroup main = activity.findViewById(R.id.change_FL);
        // idleUntil gives up after 20 seconds and its result is ignored here, so the printout also
        // covers a run that never reached this state.
        Host.idleUntil(() -> (main.getChildCount() > 0 || activity.isFinishing()) && !server.tokens.isEmpty());

        for (int id : new int[] {R.id.live_tv_TV, R.id.broadcast_TV, R.id.vod_TV}) {
            TextView tab = activity.findViewById(id);
            System.out.println("tab " + tab.getText() + (tab.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                    + (tab.getCurrentTextColor() == 0xff286aac ? ", selected" : ""));
        }
        if (main.getChildCount() > 0) {
            System.out.println("main view: " + shadowOf((WebView) main.getChildAt(0)).getLastLoadedUrl());
        }
        System.out.println("top banner: " + shadowOf((WebView) activity.findViewById(R.id.topBanner_WV)).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
        System.out.println("token recorded by the gcm server: " + server.tokens);
        server.stop();
    }
}
