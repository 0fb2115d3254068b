/*
 * Shows the splash layout, then after a short delay starts BrowserActivity and finishes itself, so
 * Back from the browser does not return here.
 */
package com.beldalor.tubio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashScreen extends AppCompatActivity {

    /**
     * Delay in milliseconds before BrowserActivity is launched.
     */
    private static int splashDelayMs = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // A Handler created without a Looper uses the current thread's Looper, here the main
        // thread, so the runnable runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreen.this,BrowserActivity.class);
                ContextCompat.startActivity(SplashScreen.this, mainIntent, null);
                SplashScreen.this.finish();
            }
        }, splashDelayMs);
    }
}
