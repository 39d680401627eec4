/*
 * Shows a web page in a dialog three quarters of the screen wide, with a close icon and a second
 * control. The second control also records the current day of month in the private
 * SharedPreferences file LiveTV, under CLOSE_DAY, before closing. The constructor reads the screen
 * size, and init then opens the preferences, sizes the window, configures the WebView and wires
 * the controls. Links the page navigates to are forwarded to the caller's Handler as
 * MainActivity.BANNER_LINK messages instead of loading in place. The close icon, the day control,
 * Back and a link tap each destroy the WebView when closing.
 */
package kr.zalvaVo.livetv.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;

import kr.zalvaVo.livetv.R;
import kr.zalvaVo.livetv.activity.MainActivity;

public class Custom_Dialog_Web extends Dialog
{
	int			deviceWidth		=	0;
	int			deviceHeight	=	0;
	String		url				=	"";
	Context		context;
	Handler		handler;
	WebView		webView;
	LinearLayout webBack_FL;
	/**
	 * init creates pref and editor, which are kept for the dialog's lifetime, and only the
	 * day-close handler writes through the editor.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	public Custom_Dialog_Web(Context context, Handler handler, String url)
	{
		super(context);
		this.context	=	context;
		this.handler	=	handler;
		this.url		=	url;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// getScreen runs first because init sizes the window from deviceWidth.
		getScreen();
		init();
	}

	private void getScreen()
	{
		Display dis = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		deviceWidth  	= 	dis.getWidth();
		deviceHeight	=	dis.getHeight();
	}

	private void init()
	{
		pref = context.getSharedPreferences("LiveTV", Context.MODE_PRIVATE);
		editor = pref.edit();
		
		setContentView(R.layout.dialog_custom_web);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.copyFrom(getWindow().getAttributes());
		// For example, a 720-pixel-wide display gives 720 * 3 / 4 = 540 pixels, while the height
		// wraps the layout content.
		lpWindow.width = deviceWidth * 3/4;
		lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lpWindow);
		// Outside touches do not close the dialog, which leaves the icon, the day control, Back or
		// a link tap as the ways out.
		setCanceledOnTouchOutside(false);
		
		webView = (WebView)findViewById(R.id.dialog_web_webView);
		WebSettings set = webView.getSettings();

		set.setDefaultTextEncodingName("UTF-8");
		set.setJavaScriptEnabled(true);

		set.setBuiltInZoomControls(true);//화면 확대    축소 설정  true :  가능함 / false : 불가능
		set.setDisplayZoomControls(false);//화면 확대    축소 컨트롤 (돋보기 버튼)을 표시하지 않음
		set.setJavaScriptCanOpenWindowsAutomatically(true);//javaScript 팝업을 사용할 수 있도록 허락함.

		set.setSaveFormData(true);//입력필드 데이터 저장 여부
		set.setAllowFileAccess(true);
		set.setLoadWithOverviewMode(true);//페이지를 화면 폭에 맞게 축소하여 표시
		set.setPluginState(WebSettings.PluginState.ON);//플러그인 설정
		set.setSupportMultipleWindows(true);//다중 윈도우 설정
		set.setUseWideViewPort(true);

		set.setSavePassword(false);

		set.setDomStorageEnabled(true);
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);	//서버와의 통신이 있을 때마다 새로 요청
        
        // Text zoom is fixed at 100% only when SDK_INT is above 14, so on those versions page text
        // ignores the system font scale.
        if (Build.VERSION.SDK_INT > 14)
        {
            set.setTextZoom(100);
        }
        
        // The client is set before loading, so link taps from the page are intercepted by
        // WebClient.
        webView.setWebViewClient(new WebClient());
		webView.loadUrl(url);


		ImageView closeBtn = (ImageView)findViewById(R.id.close_IV);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.destroy();
				dismiss();
			}
		});
		LinearLayout dayClose_LL = (LinearLayout)findViewById(R.id.dialog_dayClose_LL);
		dayClose_LL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the day of month (1 to 31) is stored, with no month or year, so closing on
				// the 5th stores 5.
				int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				Log.d("LiveTV", "Custom_Dialog_Web - dayClose_LL(onClick) : " +day);
				
				//닫은 날짜 저장
				editor.putInt("CLOSE_DAY", day);
				// commit writes synchronously, so the value is saved before the WebView is
				// destroyed and the dialog dismissed.
				editor.commit();

				webView.destroy();
				dismiss();
			}
		});

	}

	// 뒤로 가기로 닫을 때도 버튼처럼 웹뷰를 정리한다.
	@Override
	public void onBackPressed()
	{
		webView.destroy();
		super.onBackPressed();
	}

	class WebClient extends WebViewClient
	{
		/**
		 * Returning true stops the WebView from loading the URL, and the handler receives the URL
		 * as obj of a BANNER_LINK message before the dialog closes.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d("LiveTV", "Custom_Dialog_Web - shouldOverrideUrlLoading(url) : "+url);
			// 선택한 URL을 핸들러로 전달
			handler.sendMessage(handler.obtainMessage(MainActivity.BANNER_LINK, url));
			webView.destroy();
			dismiss();
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			Log.d("LiveTV", "Custom_Dialog_Web - onPageStarted(url) : "+url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.d("LiveTV", "Custom_Dialog_Web - onPageFinished(url) : "+url);
		}
	}
}
