/*
 * Shows a borderless, transparent loading dialog that ignores outside touches and whose content is
 * a frame animation. The constructor starts the animation once. setShow restarts it before
 * showing, and remove stops it and dismisses only while the dialog is visible, so calling remove
 * on a hidden dialog does nothing.
 */
package kr.zalvaVo.livetv.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import kr.zalvaVo.livetv.R;

public class ConnectDialog extends Dialog
{
	AnimationDrawable 	aniDrawable;
	Context				context;
	
	public ConnectDialog(Context context)
	{
		super(context);
		this.context = context;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// This must run before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		this.setContentView(R.layout.dialog_connect);
		
		ImageView loading_ani_IV	= (ImageView)findViewById(R.id.loading_ani_IV);
		// The ImageView's background in the layout must be an animation-list drawable, or this
		// cast throws ClassCastException.
		aniDrawable		=	(AnimationDrawable)loading_ani_IV.getBackground();
		aniDrawable.start();

	}

	public void setShow()
	{
		aniDrawable.start();
		show();
	}

	public void remove()
	{
		if(isShowing())
		{
			aniDrawable.stop();
			dismiss();
		}
	}
}
