package com.beldalor.tubio;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * When the consent form closes (or was not needed), BrowserActivity.onConsentInfoUpdated reads the consent state.
 */
final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    final BrowserActivity activity;
    final ConsentInformation consentInfo;

    ConsentDismissListener(BrowserActivity activity, ConsentInformation consentInfo) {
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentFormDismissed(FormError error) {
        BrowserActivity.onConsentInfoUpdated(activity, consentInfo, error);
    }
}
