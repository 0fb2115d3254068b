package com.beldalor.tubio;

import android.view.View;

/**
 * A click on the detected-videos badge goes to BrowserActivity.onDeviceButtonClick.
 */
final class BrowserClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        BrowserActivity.onDeviceButtonClick(activity, view);
    }
}
