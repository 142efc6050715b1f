/*
 * Launch screen: shows the animated logo for about two seconds, then opens the main screen with
 * the fromSplash extra, which lets MainActivity forward straight to the bulk screen once.
 */
package com.alsanex.activate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

/** Start screen: the logo intro, then MainActivity. */
public class SplashActivity extends Activity {

    Handler h = new Handler();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        // SplashView has only a Context constructor, so it is added to the layout's root here.
        ViewGroup content = findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(new SplashView(this),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        h.postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                i.putExtra("fromSplash", true);
                startActivity(i);
                finish();
            }
        }, 2000);
    }
}
