/*
 * When a consent information update succeeds, passes the captured activity and the same
 * ConsentInformation instance to BrowserActivity.showConsentForm. The listener holds no state
 * beyond these two references.
 */
package com.beldalor.tubio;

import com.google.android.ump.ConsentInformation;

public final class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final BrowserActivity activity;

    public final ConsentInformation consentInfo;

    public ConsentUpdateListener(BrowserActivity activity, ConsentInformation consentInfo) {
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        BrowserActivity.showConsentForm(activity, consentInfo);
    }
}
