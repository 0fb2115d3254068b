/*
 * Forwards the FormError of a failed consent-info update to the static
 * BrowserActivity.handleConsentError; it keeps no state of its own.
 */
package com.beldalor.tubio;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

public final class ConsentFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
        BrowserActivity.handleConsentError(formError);
    }
}
