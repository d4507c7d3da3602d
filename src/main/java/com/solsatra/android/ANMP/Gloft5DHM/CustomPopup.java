/*
 * Shows a modal message popup with an optional icon, an optional title and one OK button, built on
 * the main activity's UI thread and sized from the screen. The last dialog created is kept in a
 * static field so Close can dismiss it later. Neither the OK button nor the back key dismisses the
 * dialog by itself, so a callback that wants the popup gone must call Close. The shorter overloads
 * pass an empty title and a zero icon, and the unofficial-build warning points its callback at the
 * store page.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

public class CustomPopup {

    /**
     * Holds only the most recent dialog, so a second popup overwrites it, and Close has no dialog
     * to dismiss until a popup has been shown.
     */
    static AlertDialog alertDialog;
    public static void Close(){alertDialog.dismiss();}


    /**
     * Opens the store listing for this app's own package name through ACTION_VIEW; if starting the
     * activity throws, for example when nothing can handle the link, a long toast is shown
     * instead.
     */
    public static void GoToPlayStore()
    {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity
                        .getActivityContext().getPackageName()));
        try
        {
            MainActivity.getActivityContext().startActivity(intent);
        }
        catch (Exception e)
        {
            Toast
                    .makeText(
                            MainActivity.getActivityContext()
                                    .getApplicationContext(),
                            "Unable to Connect Try Again...",
                            Toast.LENGTH_LONG).show();
        }
    }

    public static void ShowCustomPopupOkOnly(final String title, final String msg, final Callable<Void> callback,final int iconId) {

        // All view work is posted to the UI thread, so this method returns before the dialog
        // exists and can be called from any thread.
        MainActivity.getActivityContext().runOnUiThread(new Runnable() {
            public void run() {
                int iWidth, iHeight;
                Point size = new Point();
                WindowManager wm = MainActivity.getActivityContext().getWindowManager();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    wm.getDefaultDisplay().getSize(size);
                    iWidth = size.x;
                    iHeight = size.y;
                } else {
                    Display display = wm.getDefaultDisplay();
                    iWidth = display.getWidth();
                    iHeight = display.getHeight();
                }
                /*Handle Orientation Change Here*/
                if (iHeight > iWidth) {
                    int aux = iWidth;
                    iWidth = iHeight;
                    iHeight = aux;
                }
                int popupWidth = (int)( iWidth * 0.8 );
                int popupHeight = (int)( iHeight * 0.8 );
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getActivityContext());
                alertDialogBuilder.setTitle(null);

                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {  @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Only the key-up of Back runs the callback, so one press fires it once;
                    // returning false keeps default handling, yet the dialog stays open because it
                    // is not cancelable.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        try {callback.call();} catch (Exception e) { }
                    }
                    return false; // pass on to be processed as normal
                }});

                LayoutInflater inflater = LayoutInflater.from(MainActivity.getActivityContext());
                RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.custom_popup_titled_layout, null, false);

                ImageView icon = popupView.findViewById(R.id.imageView1);
                icon.setImageResource(iconId);
                // Child sizes derive from the popup size: for 1920x864 the icon is 480 wide, the
                // title 960 by 108, and the OK button below is 108 high.
                icon.getLayoutParams().width = popupWidth/4;
                // An icon id of 0 hides the icon, which is how the overloads without an icon take
                // effect.
                if(iconId == 0) icon.setVisibility(View.GONE) ;

                Button titleButton  = popupView.findViewById(R.id.textTitle);
                titleButton.setText(title);
                titleButton.getLayoutParams().height = popupHeight/8;
                titleButton.getLayoutParams().width = popupWidth/2;
                if("".equals(title)) titleButton.setVisibility(View.GONE);

                TextView textMessage  = popupView.findViewById(R.id.textMessage);
                textMessage.setText(msg);
                Button okButton = popupView.findViewById(R.id.button_accept);
                okButton.setText(R.string.UTILS_SKB_OK);
                okButton.getLayoutParams().height = popupHeight/8;
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Exceptions from the callback are swallowed and the dialog is left open,
                        // so dismissing is the callback's job.
                        try {callback.call();} catch (Exception e) { }
                    }
                });
                alertDialogBuilder.setView(popupView);
                alertDialog = alertDialogBuilder.create();
                // Touches outside and the back key cannot close the popup, leaving Close as the
                // way to remove it.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                alertDialog.getWindow().setLayout(popupWidth, popupHeight);
            }
        });

    }

    /**
     * The title and two message lines joined by a newline come from string resources; pressing OK
     * or Back opens the store page but does not close the popup.
     */
    public static void ShowUnofficialWarn(){
        ShowCustomPopupOkOnly(MainActivity.getActivityContext().getString(R.string.unofficial_title),
        MainActivity.getActivityContext().getString(R.string.unofficial_msg1)+"\n"+MainActivity.getActivityContext().getString(R.string.unofficial_msg2),
        new Callable<Void>(){
                    public Void call() {
                        GoToPlayStore();
                        return null;
                    }},R.drawable.unofficial_img);
    }
    public static void ShowCustomPopupOkOnly(final String title, final String msg, final Callable<Void> callback){
        ShowCustomPopupOkOnly(title,msg,callback,0);
    }
    public static void ShowCustomPopupOkOnly(final String msg, final Callable<Void> callback){
        ShowCustomPopupOkOnly("",msg,callback,0);
    }

}
