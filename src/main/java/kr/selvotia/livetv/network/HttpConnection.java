/*
 * Builds the app's server request URLs and posts to them asynchronously, reporting each outcome to
 * a caller's Handler as a Message. Callers build a URL with getInitURL or getGCM_URL, which fill
 * placeholder tokens from the shared static APP_ID and DEVICE_TYPE. They then pass that URL to
 * connect together with a type code. The reply arrives as a Message whose what is that type code,
 * whose arg1 is CONNECT_SUCCESS or CONNECT_ERROR, and whose obj is the response text or null.
 */
package kr.selvotia.livetv.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class HttpConnection {

    /**
     * These values travel in Message.arg1 so the receiving Handler can tell a usable reply from an
     * error.
     */
    public static final int CONNECT_ERROR = -1;
    public static final int CONNECT_SUCCESS = 1;

    public static final String START_BANNER_URL = "http://api.example/livetv/banner1.php";
    public static final String TOP_BANNER_URL = "http://api.example/livetv/topbanner.php";
    public static final String FINISH_BANNER_URL = "http://api.example/livetv/banner2.php";

    /**
     * The URL builders replace the lowercase tokens in these templates. Because the fields are
     * public and non-final, reassigning one changes every URL built after it.
     */
    public static String initURL = "http://api.example/livetv/init.php?ai=app_id&v=app_version";
    public static String gcmURL = "http://api.example/livetv/gcm.php?ai=app_id&dt=device_type&di=device_id";

    static public int APP_ID = 1;
    static public String DEVICE_TYPE = "a";

    static private RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.setContentEncoding("UTF-8");
        return params;
    }

    public static AsyncHttpClient getClient() {
        return new AsyncHttpClient();
    }

    /**
     * Each call makes a fresh client and posts an empty UTF-8 body. The type is echoed back as
     * Message.what, so one Handler can tell several pending requests apart.
     */
    public static void connect(final Handler handler, String url, final int type)  {
        AsyncHttpClient client = getClient();
        RequestParams params = getParams();

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message msg;
                try {
                    String response = responseBody == null ? null : new String(responseBody, "UTF-8");

                    // A null or empty body counts as an error even when the HTTP status was a
                    // success; obj then holds the empty string or null.
                    if(response != null && response.length() > 0) {
                        Log.d("LiveTV", "HttpConnection - connect(onSuccess(response)) : " + response);
                        msg = handler.obtainMessage(type, CONNECT_SUCCESS, 0, response);
                    }

                    else
                        msg = handler.obtainMessage(type, CONNECT_ERROR, 0, response);
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                    msg = handler.obtainMessage(type, CONNECT_ERROR, 0, null);
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                String byteToString = "";
                if(responseBody != null)byteToString = new String(responseBody, 0, responseBody.length);

                Log.d("LiveTV", "HttpConnection - appData(onFailure(responseBody)) : " + byteToString);
                Log.d("LiveTV", "HttpConnection - appData(onFailure(statusCode)) : " + statusCode);
                Log.d("LiveTV", "HttpConnection - appData(onFailure(error)) : " + error.getMessage());

                // On this path obj is null, so receivers must not read a body from it.
                Message msg = handler.obtainMessage(type, CONNECT_ERROR, 0, null);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The version is substituted last, so its own text is not scanned for tokens; with APP_ID 1
     * and version "1.2" the query becomes ai=1&v=1.2.
     */
    public static String getInitURL(String version) {
        String url = initURL.replace("app_id", ""+APP_ID);
        url = url.replace("app_version", version);
        return url;
    }

    /**
     * This uses the same token replacement: with APP_ID 1, DEVICE_TYPE "a" and device ID "abc" the
     * query becomes ai=1&dt=a&di=abc, and the device ID goes in last so its text is not rewritten.
     */
    public static String getGCM_URL(String deviceID) {

        String url = gcmURL.replace("app_id", ""+APP_ID);
        url = url.replace("device_type", DEVICE_TYPE);
        url = url.replace("device_id", deviceID);

        Log.d("LiveTV", "HttpConnection - getGCM_URL(url) : " + url);

        return url;
    }
}
