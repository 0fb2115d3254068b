package com.beldalor.tubio;

/**
 * Runnable that passes the stored activity and result to BrowserActivity.handleResult when run.
 */
public final class BrowserResultRunnable implements Runnable {
    public final BrowserActivity activity;
    public final L0.c_2 result;

    public BrowserResultRunnable(BrowserActivity browserActivity, L0.c_2 result) {
        this.activity = browserActivity;
        this.result = result;
    }

    @Override
    public final void run() {
        BrowserActivity.handleResult(this.activity, this.result);
    }
}
