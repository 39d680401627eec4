/*
 * Shows a mandatory update prompt, three quarters of the screen wide, that cannot be dismissed
 * with the back key or an outside touch. Declining finishes the hosting Activity. Accepting
 * URL-decodes the given address, opens it with an ACTION_VIEW intent and then finishes the
 * Activity. In both cases the dialog is dismissed first.
 */
package kr.selvotia.livetv.view;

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

import kr.selvotia.livetv.R;

public class Custom_Dialog_upDate extends Dialog {

    WebView webView;
    Context context;

    String url = "";
    int deviceWidth = 0;
    int deviceHeight = 0;

    public Custom_Dialog_upDate(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCanceledOnTouchOutside(false);
        // With both cancel paths turned off, the two buttons are the only way to leave the dialog.
        this.setCancelable(false);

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

        setContentView(R.layout.dialog_custom_update);

        //다이얼로그 크기 설정
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Multiplying before dividing keeps integer precision: a width of 1440 gives 1440*3/4 =
        // 1080.
        lp.width = deviceWidth * 3/4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // 받지않겠습니다.
        TextView no_TV = (TextView) findViewById(R.id.dialog_update_no_TV);
        // 네 받겠습니다.
        TextView ok_TV = (TextView) findViewById(R.id.dialog_update_ok_TV);


        no_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before finish keeps the dialog window from outliving its Activity.
                dismiss();
                ((Activity)context).finish();
            }
        });

        ok_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    // The address is decoded before it is parsed; for example %3A%2F%2F becomes
                    // :// and a plus sign becomes a space.
                    String decodeURL = URLDecoder.decode(url, "UTF-8");
                    intent.setData(Uri.parse(decodeURL));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // context must be an Activity, because the cast after startActivity would
                // otherwise throw.
                context.startActivity(intent);
                ((Activity)context).finish();

            }
        });

    }   // init end

}   // class end
