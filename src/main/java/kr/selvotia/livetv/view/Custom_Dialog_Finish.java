/*
 * Shows an exit-confirmation dialog that is three quarters of the screen wide, with a web page
 * loaded inside and two buttons. The constructor measures the display before init so that the
 * width can be computed, and init then configures and loads the WebView. Cancelling just closes
 * the dialog, while confirming also finishes the hosting Activity. Any link followed inside the
 * page is handed to the caller's Handler as a BANNER_LINK message, and then the dialog closes.
 */
package kr.selvotia.livetv.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kr.selvotia.livetv.R;
import kr.selvotia.livetv.activity.MainActivity;

public class Custom_Dialog_Finish extends Dialog {

    WebView webView;
    Context context;
    Handler handler;

    String url = "";
    int deviceWidth = 0;
    int deviceHeight = 0;

    public Custom_Dialog_Finish(Context context, Handler handler, String url) {
        super(context);
        this.context = context;
        this.handler = handler;
        this.url = url;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getScreen();
        init();
    }

    // 단말 해상도 구하기
    private void getScreen() {
        Display dis = ((WindowManager)context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
        deviceWidth = dis.getWidth();
        deviceHeight = dis.getHeight();
    }

    private void init() {

        setContentView(R.layout.dialog_custom_finish);

        //다이얼로그 크기 설정
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Multiplying before dividing keeps integer precision: a 1080-pixel width gives 1080*3/4 =
        // 810, whereas 3/4 on its own is 0.
        lp.width = deviceWidth * 3/4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        this.setCanceledOnTouchOutside(false);

        //웹뷰 세팅
        webView = (WebView) findViewById(R.id.dialog_finish_webView);

        WebSettings set = webView.getSettings();
        set.setDefaultTextEncodingName("UTF-8");
        set.setJavaScriptEnabled(true);

        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(false);
        set.setJavaScriptCanOpenWindowsAutomatically(true);

        set.setSaveFormData(true);
        set.setAllowFileAccess(true);
        set.setLoadWithOverviewMode(true);
        set.setPluginState(WebSettings.PluginState.ON);
        set.setSupportMultipleWindows(true);
        set.setUseWideViewPort(true);
        set.setSavePassword(false);

        set.setDomStorageEnabled(true);
        // Skipping the cache means the page is fetched anew each time the dialog is built.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // This fixes text scale at 100% so the system font-size setting does not enlarge the page
        // text; it is applied only above SDK 14.
        if( Build.VERSION.SDK_INT > 14) set.setTextZoom(100);


        webView.setWebViewClient(new WebClient());
        webView.loadUrl(url);

        TextView no_TV = (TextView) findViewById(R.id.dialog_finish_no_TV);
        TextView ok_TV = (TextView) findViewById(R.id.dialog_finish_ok_TV);


        // Cancelling releases the WebView and closes the dialog but leaves the Activity running.
        no_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.destroy();
                dismiss();
            }
        });

        // Confirming closes the dialog first and then finishes the Activity. context must
        // therefore be an Activity, or the cast throws.
        ok_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.destroy();
                dismiss();
                ((Activity)context).finish();
            }
        });

    }   // init end




    // 뒤로 가기로 닫을 때도 버튼처럼 웹뷰를 정리한다.
    @Override
    public void onBackPressed() {
        webView.destroy();
        super.onBackPressed();
    }

    class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("LiveTV", "Custom_Dialog_Finish - shouldOverrideUrlLoading(url) : " + url);

            // The link is not opened here; obj carries the URL and the Handler decides what to do
            // with it.
            handler.sendMessage(handler.obtainMessage(MainActivity.BANNER_LINK, url));

            webView.destroy();
            dismiss();

            // Returning true stops the WebView from loading the URL itself.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("LiveTV", "Custom_Dialog_Finish - onPageStarted(url) : " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("LiveTV", "Custom_Dialog_Finish - onPageFinished(url) : " + url);
            super.onPageFinished(view, url);

        }
    }
}   // class end
