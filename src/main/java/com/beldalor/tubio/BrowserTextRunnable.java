package com.beldalor.tubio;

/**
 * Runnable that passes the stored activity and text to BrowserActivity.castUrl.
 */
public final class BrowserTextRunnable implements Runnable {
    public final BrowserActivity activity;
    public final String text;

    public BrowserTextRunnable(BrowserActivity browserActivity, String str) {
        this.activity = browserActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        BrowserActivity.castUrl(this.activity, this.text);
    }
}
