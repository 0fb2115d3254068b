package com.beldalor.tubio;

import com.beldalor.util.AdBlocker;

/**
 * Forwards each AdBlocker result flag to the static BrowserActivity.onAdsEnabledChanged.
 */
public final class SettingToggleListener implements AdBlocker.ResultCallback2 {
    @Override
    public final void onResult(boolean z) {
        BrowserActivity.onAdsEnabledChanged(z);
    }
}
