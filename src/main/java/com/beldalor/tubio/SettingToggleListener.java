package com.beldalor.tubio;

import com.beldalor.util.AdBlocker;

/**
 * Forwards each AdBlocker result flag to the static BrowserActivity.onAdsEnabledChanged.
 */
public final class SettingToggleListener implements AdBlocker.LoadResultCallback {
    @Override
    public final void onResult(boolean z) {
        BrowserActivity.onAdsEnabledChanged(z);
    }
}
