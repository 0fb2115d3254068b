package com.beldalor.tubio;

import android.view.ViewTreeObserver;

class WindowFocusLayoutListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    final BrowserActivity activity;

    WindowFocusLayoutListener(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        // On focus loss or with no banner, the listener stays registered and waits.
        if (!z || this.activity.bannerAd == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = this.activity.bannerAd.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Removal from an observer that is no longer alive would throw, so it is checked
            // first.
            viewTreeObserver.removeOnWindowFocusChangeListener(this);
        }
        // Checked again when the posted step runs, since the banner may be gone or detached by
        // then.
        this.activity.bannerAd.post(() -> {
            if (this.activity.bannerAd != null && this.activity.bannerAd.isAttachedToWindow()) {
                this.activity.bannerAd.requestLayout();
            }
        });
    }
}
