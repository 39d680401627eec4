/*
 * The constructor applies the settings, stores the tab address in url and loads it at once;
 * reFresh loads that stored address again, whatever page is showing. Any link whose scheme is not
 * http or https goes to the constructor's handler as a kr.zalvaVo MainActivity.BANNER_LINK message
 * carrying the link string.
 */
package kr.zalvaVo.livetv.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.zalvaVo.livetv.activity.MainActivity;

/**
 * 탭 하나의 웹뷰. 탭의 url 을 열고 사이트 안의 페이지는 웹뷰 안에서 보여주며, 열 수 없는 링크는
 * handler 에 BANNER_LINK 로 넘겨 브라우저로 열게 한다.
 */
public class MainWebView extends WebView
{

	public static String JAVASCRIPT_INTERFACE_NAME = "android";

	Handler handler;

	/**
	 * Set once in the constructor, and read by reFresh to return to the tab's starting page.
	 */
	String url = "";

	public MainWebView(Context context, String url, Handler handler)
	{
		super(context);
		this.url = url;
		this.handler = handler;

		//웹설정 세팅
		WebSettings set = getSettings();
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
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// setTextZoom is applied only above API level 14 and keeps text at 100 percent.
		if (Build.VERSION.SDK_INT > 14)
		{
			set.setTextZoom(100);
		}

		setWebViewClient(new WebClient());
		loadUrl(url);
	}

	// 탭의 첫 페이지로 돌아가기
	public void reFresh()
	{
		loadUrl(url);
	}

	class WebClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			Log.d("LiveTV", "MainWebView - shouldOverrideUrlLoading(url) : " + url);

			// The prefix test is case-sensitive; false hands the page back to the WebView to load
			// in place.
			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				return false;
			}

			// The link is handed to the handler's looper for later handling; true tells the
			// WebView not to load it.
			handler.sendMessage(handler.obtainMessage(MainActivity.BANNER_LINK, url));

			return true;
		}
	}
}
