package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/** What an app's host does for it in a run or a test, here under Robolectric; shared by both apps. */
public class Host {

    /** Starts the API server stand-in on 127.0.0.1 and points the app's HttpConnection at it. */
    public static ApiServer startServer(Class<?> httpConnection) throws Exception {
        ApiServer server = new ApiServer(0);
        httpConnection.getField("initURL").set(null, server.url("/livetv/init.php?ai=app_id&v=app_version"));
        httpConnection.getField("gcmURL").set(null, server.url("/livetv/gcm.php?ai=app_id&dt=device_type&di=device_id"));
        return server;
    }

    /** Puts Google Play services on the device, as a phone has them. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the services that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper until done holds, for 20 seconds at most; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return done.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }
}
