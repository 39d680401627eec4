/*
 * Builds the main screen of a live TV app. It has three tabs (live, broadcast and VOD), each shown
 * in a MainWebView, plus a top banner WebView and several dialog banners. onCreate measures the
 * screen, sends an init request carrying the app's version name, and then either starts push-token
 * registration or resends the stored token. The init reply arrives in handler, which either shows
 * an update dialog or sets isLive and calls init. init wires up the menu tabs and opens the first
 * tab. Tab state lives in currentType and in the three lazily created views, and init must run
 * before changeView because it fills menus, menuLines and change_FL.
 */
package kr.selvotia.livetv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;

import kr.selvotia.livetv.QuickstartPreferences;
import kr.selvotia.livetv.R;
import kr.selvotia.livetv.RegistrationIntentService;
import kr.selvotia.livetv.network.HttpConnection;
import kr.selvotia.livetv.view.Custom_Dialog_Finish;
import kr.selvotia.livetv.view.Custom_Dialog_Web;
import kr.selvotia.livetv.view.Custom_Dialog_upDate;
import kr.selvotia.livetv.view.MainWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * The MAIN_TYPE values double as indexes into urls, menus and menuLines, so the order 0, 1, 2
     * must stay the same in all three arrays.
     */
    public static final int MAIN_TYPE_LIVE = 0;
    public static final int MAIN_TYPE_BROADCAST = 1;
    public static final int MAIN_TYPE_VOD = 2;
    /**
     * These are the what codes that handleMessage branches on. APP_INIT and PUSH_KEY_SETTING are
     * also passed to HttpConnection.connect as the tag for a request, and handler has no branch
     * for PUSH_KEY_SETTING, so messages with that code do nothing here.
     */
    public static final int HTTP_MAIN_URL = 1;
    public static final int BANNER_LINK = 2;
    public static final int APP_INIT = 3;
    public static final int PUSH_KEY_SETTING = 4;

    /**
     * The "LiveTV" preferences file holds PUSH_TOKEN and CLOSE_DAY. The editor is created once in
     * onCreate and reused by the registration receiver.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    //url
    private String mainURL = "";
    /**
     * An empty string means no token is stored yet, and onCreate uses that to decide whether to
     * register.
     */
    private String PUSH_TOKEN = "";

    //기기 가로 세로 사이즈
    int deviceWidth = 0;
    /**
     * Filled in pixels by getScreen before any layout happens; topBannerSetting scales the banner
     * from deviceWidth.
     */
    int deviceHeight = 0;

    //현재 선택된 메뉴 타입
    private int currentType = -1;

    // BroadCast Receiver variables
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //UI
    private TextView live_tv_TV, broadcast_TV, vod_TV;
    TextView live_line_TV, broadcast_line_TV, vod_line_TV;
    /**
     * menus and menuLines stay null until init runs, and setChangeView indexes into both.
     */
    TextView[] menus = null;
    TextView[] menuLines = null;
    FrameLayout change_FL;

    /**
     * Set only from the live_view field of the APP_INIT reply. The default false hides the live
     * tab and opens broadcast first.
     */
    boolean isLive = false; //실시간 방송 여부(true - 실시간, false - 마스터)

    /**
     * Each view is created on its first visit in changeView and then kept, so switching tabs
     * reuses it instead of building a new one.
     */
    MainWebView liveView, broadcastView, vodView;

    //실시간, 방송, 마스터 URL
    String[] urls = {
            "http://stream.example/live_mobile.php",
            "http://m.media.example/index_apk2.php?ac=10&al=LIVE",
            "http://m.media.example/index_apk2.php?ac=10&al=VOD"
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks views up with findViewById.
        setContentView(R.layout.activity_main);

        pref = getSharedPreferences("LiveTV", MODE_PRIVATE);
        editor = pref.edit();

        //디바이스 가로, 세로 사이즈 조회
        getScreen();
        //버젼체크 URL 요청
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String verName = pi.versionName;

            // The reply is read as JSON text from msg.obj in the APP_INIT branch of handler.
            HttpConnection.connect(handler, HttpConnection.getInitURL(verName), APP_INIT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PUSH_TOKEN = pref.getString("PUSH_TOKEN", "");
        Log.d("LiveTV", "MainActivity - onCreate(PUSH_TOKEN) : " + PUSH_TOKEN);

        // With no stored token, the receiver is built first so it exists when onResume registers
        // it, and then the registration service starts. Otherwise the stored token is sent
        // straight away.
        if (PUSH_TOKEN.equals("")) {
            registBroadcastReceiver();
            getInstanceIdToken();
        } else {
            HttpConnection.connect(handler, HttpConnection.getGCM_URL(PUSH_TOKEN), PUSH_KEY_SETTING);
        }
    }

    /**
     * Collapses the live tab. It sets weightSum to 0.2 on both menu rows and hides the live tab,
     * its underline and its separator. It must run after init has looked up live_tv_TV and
     * live_line_TV, because it dereferences them.
     */
    private void liveSetting() {
        LinearLayout menuBack_LL = (LinearLayout) findViewById(R.id.menu_back_LL);
        LinearLayout menuLineBack_LL = (LinearLayout) findViewById(R.id.menu_line_back_LL);

        menuBack_LL.setWeightSum(0.2f);
        menuLineBack_LL.setWeightSum(0.2f);

        TextView live_tv_line_TV = (TextView) findViewById(R.id.live_tv_line_TV);

        live_tv_TV.setVisibility(View.GONE);
        live_line_TV.setVisibility(View.GONE);
        live_tv_line_TV.setVisibility(View.GONE);
    }

    private void getScreen() {
        Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getWidth and getHeight return pixel sizes of the default display.
        deviceWidth = dis.getWidth();
        deviceHeight = dis.getHeight();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HTTP_MAIN_URL) {
                //메인 URL 접속 결과
                if (msg.arg1 == HttpConnection.CONNECT_SUCCESS) { //정상접속 되었을때 실행
                    init();
                } else if (msg.arg1 == HttpConnection.CONNECT_ERROR) { //에러 발생시
                    //네트웍 에러
                    finish();
                }
            } else if (msg.what == BANNER_LINK) {
                //배너 링크 열기
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // BANNER_LINK carries a URL string in obj, which is opened in an outside app. If
                // no app can handle it, the exception is caught and nothing is shown.
                String str_url = (String) msg.obj;
                intent.setData(Uri.parse(str_url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == APP_INIT) {
                //앱 초기 설정

                String result = (String) msg.obj;
                // A null or empty reply still calls init, so the screen is built with the default
                // isLive.
                if (result == null || result.length() <= 0) {
                    init();
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);

                        // A non-empty url shows only the update dialog, and init is not called.
                        // Examples: {"url":"x"} gives the dialog alone; {"url":"","live_view":1}
                        // sets isLive true, and init opens the live tab.
                        if(!obj.isNull("url") && obj.getString("url").length() > 0) {
                            updateDialog(obj.getString("url"));
                        } else {
                            // If live_view is missing, isLive keeps its current value. Any value
                            // other than 1 means false.
                            if (!obj.isNull("live_view")) {
                                if (obj.getInt("live_view") == 1) {
                                    isLive = true;
                                } else {
                                    isLive = false;
                                }
                            }

                            init();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON falls back to init with the current
                        // isLive.
                        init();
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The back key never finishes the activity directly; it only opens the finish dialog.
        showFinishDialog();
    }

    private void showFinishDialog() {
        Custom_Dialog_Finish cdf = new Custom_Dialog_Finish(this, handler,
                "http://cdn.banner.example/livetv/banner2.php");
        cdf.show();
    }

    private void init() {
        // The banner is set up first, before the tab views are looked up.
        topBannerSetting();

        live_tv_TV = (TextView) findViewById(R.id.live_tv_TV);
        broadcast_TV = (TextView) findViewById(R.id.broadcast_TV);
        vod_TV = (TextView) findViewById(R.id.vod_TV);
        live_line_TV = (TextView) findViewById(R.id.live_line_TV);
        broadcast_line_TV = (TextView) findViewById(R.id.broadcast_line_TV);
        vod_line_TV = (TextView) findViewById(R.id.vod_line_TV);

        live_tv_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(MAIN_TYPE_LIVE);
            }
        });
        broadcast_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(MAIN_TYPE_BROADCAST);
            }
        });
        vod_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(MAIN_TYPE_VOD);
            }
        });

        // The slot order matches MAIN_TYPE_LIVE, MAIN_TYPE_BROADCAST and MAIN_TYPE_VOD, which
        // setChangeView relies on.
        menus = new TextView[3];
        menus[0] = live_tv_TV;
        menus[1] = broadcast_TV;
        menus[2] = vod_TV;

        menuLines = new TextView[3];
        menuLines[0] = live_line_TV;
        menuLines[1] = broadcast_line_TV;
        menuLines[2] = vod_line_TV;

        change_FL = (FrameLayout) findViewById(R.id.change_FL);

        // currentType is still -1 here, so the first changeView call always takes the switching
        // path and never the refresh path.
        if(!isLive) {
            liveSetting();
            changeView(MAIN_TYPE_BROADCAST);
        } else {
            changeView(MAIN_TYPE_LIVE);
        }

        //날자 배너 출력
        dayBanner();
    }

    /**
     * Shows the day banner unless CLOSE_DAY equals today's day of the month. For example, with
     * CLOSE_DAY 15 the banner is skipped on the 15th and shown on the 16th. Only the day of the
     * month is compared.
     */
    private void dayBanner() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);

        Log.d("LiveTV", "MainActivity - dayBanner(day) : " + day);
        Log.d("LiveTV", "MainActivity - dayBanner(CLOSE_DAY) : " + pref.getInt("CLOSE_DAY", 0));
        if (pref.getInt("CLOSE_DAY", 0) == 0 || pref.getInt("CLOSE_DAY", 0) != day) {
            //닫기 버튼 누르지 않았을때 나오게 하기
            Custom_Dialog_Web cdw = new Custom_Dialog_Web(this, handler,
                    "http://cdn.banner.example/livetv/banner1.php");
            cdw.show();
        }
    }

    @SuppressLint("JavascriptInterface")
    private void topBannerSetting() {
        WebView topBanner_WV = (WebView) findViewById(R.id.topBanner_WV);

        // The height keeps a 1080:245 ratio to the width. For example, a 720 px width gives
        // 720*245/1080 = 163, since integer division drops the .33.
        LinearLayout.LayoutParams topBanner_p = (LinearLayout.LayoutParams) topBanner_WV.getLayoutParams();
        topBanner_p.width = deviceWidth;
        topBanner_p.height = (deviceWidth * 245) / 1080;

        topBanner_WV.setLayoutParams(topBanner_p);

        //웹설정 세팅___________________________________________
        WebSettings set = topBanner_WV.getSettings();
        set.setDefaultTextEncodingName("UTF-8");
        set.setJavaScriptEnabled(true); //웹뷰에서 자바스크립트실행
        set.setBuiltInZoomControls(true); //줌 설정 여부
        set.setDisplayZoomControls(false); //줌 아이콘
        set.setJavaScriptCanOpenWindowsAutomatically(true); //javascript가 window.open()을 사용할 수 있도록 설정
        set.setSaveFormData(true);
        set.setAllowFileAccess(true);
        set.setLoadWithOverviewMode(true); // 메타태그 허용 여부
        set.setPluginState(WebSettings.PluginState.ON); //플러그인 설치여부
        set.setSupportMultipleWindows(true); //새창 띄우기 허용여부
        set.setUseWideViewPort(true); //화면 사이즈 맞추기 허용 여부
        set.setSavePassword(false); //패스워드 저장 여부
        set.setDomStorageEnabled(true); // HTML5(웹브라우저 자체에 DB기능을 가능하게 해준다. 예)로컬스토리지) 사용여부

        // Caching is off, so the banner is fetched again on each load.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // setTextZoom is called only on API levels above 14, which fixes the text at 100 percent
        // regardless of system font scaling.
        if (Build.VERSION.SDK_INT > 14) {
            set.setTextZoom(100); //글자크기 조정
        }
        //___________________________________________

        topBanner_WV.addJavascriptInterface(new AndroidBridge(), MainWebView.JAVASCRIPT_INTERFACE_NAME); //자바스크립 연동
        // WebClient sends every link followed in the banner to an outside app instead of loading
        // it in place.
        topBanner_WV.setWebViewClient(new WebClient());
        topBanner_WV.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d("LiveTV", "topBanner_WV - onJsAlert(url) : " + url);
                Log.d("LiveTV", "topBanner_WV - onJsAlert(message) : " + message);
                new AlertDialog.Builder(MainActivity.this).setMessage(message).
                        setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).
                        setCancelable(false).
                        create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Log.d("LiveTV", "topBanner_WV - onJsConfirm");
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }
        });
        topBanner_WV.loadUrl("http://cdn.banner.example/livetv/topbanner.php");
    }

    /**
     * Pressing the tab that is already selected refreshes its view. Any other tab switches the
     * content frame and restyles the menu. This needs init to have run first, since it uses
     * change_FL, menus and menuLines.
     */
    private void changeView(int type) {
        if (currentType == type) {

            if (currentType == MAIN_TYPE_LIVE) liveView.reFresh();
            else if (currentType == MAIN_TYPE_BROADCAST) broadcastView.reFresh();
            else if (currentType == MAIN_TYPE_VOD) vodView.reFresh();

        } else {
            // currentType is updated before the view is built, so a repeat tap during the switch
            // takes the refresh path.
            currentType = type;

            if (type == MAIN_TYPE_LIVE) {
                // The live tab gets a dark frame background; the other two tabs use white.
                change_FL.setBackgroundColor(Color.parseColor("#2d2d2d"));

                // On the first visit the view is built with urls[type]. Later visits reload the
                // existing view.
                if(liveView == null) {
                    liveView = new MainWebView(MainActivity.this, urls[type], handler);
                }
                else liveView.reload();

                addMainView(liveView);
            }
            else if (type == MAIN_TYPE_BROADCAST) {
                change_FL.setBackgroundColor(Color.WHITE);

                if(broadcastView == null) {
                    broadcastView = new MainWebView(MainActivity.this, urls[type], handler);
                }
                else broadcastView.reload();

                addMainView(broadcastView);
            }
            else if (type == MAIN_TYPE_VOD) {
                change_FL.setBackgroundColor(Color.WHITE);

                if(vodView == null) {
                    vodView = new MainWebView(MainActivity.this, urls[type], handler);
                }
                else vodView.reload();

                addMainView(vodView);
            }

            // The menu is restyled only on a real switch; a refresh leaves it alone.
            setChangeView(type);
        }
    }

    /**
     * Stretches the view to fill the frame, anchored top-centre. It casts the existing layout
     * params, so the view must already sit in a FrameLayout.
     */
    private void setLayout(MainWebView mainWebView) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mainWebView.getLayoutParams();
        p.width = FrameLayout.LayoutParams.MATCH_PARENT;
        p.height = FrameLayout.LayoutParams.MATCH_PARENT;
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mainWebView.setLayoutParams(p);

    }

    /**
     * The selected index gets blue text, a white background and a blue underline, and the others
     * are greyed out. For example, type 1 highlights broadcast and greys live and VOD, even when
     * live is hidden.
     */
    private void setChangeView(int type) {
        //0:실시간, 1:방송, 2:마스터
        for (int i = 0; i < menus.length; i++) {
            if (i == type) {
                menus[i].setTextColor(Color.parseColor("#286aac"));
                menus[i].setBackgroundColor(Color.parseColor("#ffffff"));
                menuLines[i].setBackgroundColor(Color.parseColor("#286aac"));
            } else {
                menus[i].setTextColor(Color.parseColor("#8d8d8d"));
                menus[i].setBackgroundColor(Color.parseColor("#f1f1f1"));
                menuLines[i].setBackgroundColor(Color.parseColor("#cccccc"));
            }
        }
    }

    private void addMainView(MainWebView mainView) {
        // Only one tab view sits in the frame at a time. Removed views stay alive in their fields
        // for reuse.
        change_FL.removeAllViews();
        change_FL.addView(mainView);
    }

    /**
     * Called with the url field of the APP_INIT reply.
     */
    public void updateDialog(String url){
        Custom_Dialog_upDate cdu = new Custom_Dialog_upDate(this, url);
        cdu.show();
    }

    public void getInstanceIdToken() {
        // The registration service starts only when Play Services is available. Otherwise no token
        // is requested.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Of the three actions, only REGISTRATION_COMPLETE does anything: it stores the token with a
     * synchronous commit and then sends it to the server.
     */
    public void registBroadcastReceiver() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(QuickstartPreferences.REGISTRATION_READY)) {
                    // registration started
                } else if (action.equals(QuickstartPreferences.REGISTRATION_GENERATING)) {
                    // registration is being generated
                } else if (action.equals(QuickstartPreferences.REGISTRATION_COMPLETE)) {
                    // Fetching the token from intent
                    PUSH_TOKEN = intent.getStringExtra("token");
                    editor.putString("PUSH_TOKEN", PUSH_TOKEN);
                    editor.commit();

                    Log.d("LiveTV", "MainActivity - registBroadcastReceiver(PUSH_TOKEN) : " + PUSH_TOKEN);
                    //update push key to the server
                    HttpConnection.connect(handler, HttpConnection.getGCM_URL(PUSH_TOKEN), PUSH_KEY_SETTING);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register GCM registration receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_READY));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_GENERATING));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

    }

    @Override
    protected void onPause() {
        // Unregistering mirrors onResume, so the receiver gets no broadcasts while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Returns true only when Play Services is ready. A recoverable error shows the system fix
     * dialog; any other error finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Javascript 인터페이스
     */
    private class AndroidBridge {

    }

    class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("LiveTV", "topBanner_WV - shouldOverrideUrlLoading(url) : " + url);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }


}
