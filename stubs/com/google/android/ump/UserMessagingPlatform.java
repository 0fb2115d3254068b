// Stand-in for Google User Messaging Platform consent (served by no registry here): a plain
// stand-in that answers as a device where no consent form is required, and fetches nothing.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null)
            consentInformation = new ConsentInformation(context.getApplicationContext());
        return consentInformation;
    }

    /** No form is required, so none is shown: the listener hears at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
