/*
 * Routes an incoming link intent to the main activity and then finishes, so this activity never
 * stays open in either branch.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppLinksActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As task root there is no running main activity to reuse, so the intent is relaunched;
        // otherwise MainActivity.instance must already be set to receive it.
        if(isTaskRoot())
        {
            Intent launchIntent = getIntent();
            launchIntent.setClassName(this, "com.solsatra.android.ANMP.Gloft5DHM.MainActivity");
            startActivity(launchIntent);
            finish();
        }else{
            Intent launchIntent = getIntent();
            MainActivity.instance.onNewIntent(launchIntent);
            finish();
        }
    }
}
