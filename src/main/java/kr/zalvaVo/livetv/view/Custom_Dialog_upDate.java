/*
 * Shows a modal prompt that Back and outside touches cannot dismiss, which leaves only its two
 * buttons. Declining closes the dialog and finishes the hosting Activity. Accepting URL-decodes
 * the stored url, opens it with an ACTION_VIEW intent and then also finishes the Activity. Either
 * way the Activity ends, so the context passed in must be an Activity.
 */
package kr.zalvaVo.livetv.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.zalvaVo.livetv.R;

public class Custom_Dialog_upDate extends Dialog
{
	int			deviceWidth		=	0;
	int			deviceHeight	=	0;
	String		url				=	"";
	Context		context;
	WebView		webView;

	public Custom_Dialog_upDate(Context context, String url)
	{
		super(context);
		this.context	=	context;
		this.url		=	url;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		// With setCancelable(false), Back does nothing, so the user must pick one of the buttons.
		setCancelable(false);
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
		setContentView(R.layout.dialog_custom_update);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.copyFrom(getWindow().getAttributes());
		// The width follows the same 3/4 rule, so a 1440-pixel-wide display gives 1080 pixels.
		lpWindow.width				= 	deviceWidth * 3/4;
		lpWindow.height				=	WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lpWindow);

		TextView	no_TV	=	(TextView)findViewById(R.id.dialog_update_no_TV);
		TextView	ok_TV	=	(TextView)findViewById(R.id.dialog_update_ok_TV);

		no_TV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				((Activity)context).finish();
			}
		});
		ok_TV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				Intent intent	=	new Intent(Intent.ACTION_VIEW);

				String URL = null;
				try
				{
					// The url is decoded from percent-encoding, so "a%2Fb+c" becomes "a/b c", and
					// if UTF-8 decoding throws, the intent is started with no data set.
					URL = URLDecoder.decode(url,"UTF-8");
					intent.setData(Uri.parse(URL));
				}catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				// startActivity runs before finish, so the viewer is launched while the Activity
				// is still alive.
				context.startActivity(intent);
				((Activity)context).finish();
			}
		});
	}
}
