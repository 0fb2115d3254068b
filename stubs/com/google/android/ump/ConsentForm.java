// Stand-in for Google User Messaging Platform consent (served by no registry here): a plain
// stand-in that answers as a device where no consent form is required, and fetches nothing.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
