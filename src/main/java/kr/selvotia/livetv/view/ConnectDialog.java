/*
 * Shows a title-less, transparent loading dialog that plays the frame animation set as the
 * background of the layout's loading image, starting it on show and stopping it on removal.
 */
package kr.selvotia.livetv.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import kr.selvotia.livetv.R;

public class ConnectDialog extends Dialog {

    Context context;
    AnimationDrawable aniDrawable;

    public ConnectDialog(Context context) {
        super(context);
        this.context = context;
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This has to come before setContentView, because Android rejects window features
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.dialog_connect);

        ImageView loading_ani_IV = (ImageView) findViewById(R.id.loading_ani_IV);
        // The image's background must be an AnimationDrawable, otherwise this cast throws.
        aniDrawable = (AnimationDrawable) loading_ani_IV.getBackground();
        aniDrawable.start();
    }

    public void setShow() {
        aniDrawable.start();
        show();
    }

    /**
     * The animation is stopped and the dialog dismissed only while it is showing, so a second call
     * does nothing.
     */
    public void remove() {
        if(isShowing()) {
            aniDrawable.stop();
            dismiss();
        }
    }
}
