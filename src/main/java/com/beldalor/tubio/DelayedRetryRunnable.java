package com.beldalor.tubio;

/**
 * Runs 500 ms after a valid URL closes the input dialog.
 */
class DelayedRetryRunnable implements Runnable {
    final InputValidateClickListener listener;

    DelayedRetryRunnable(InputValidateClickListener inputValidateClickListener) {
        this.listener = inputValidateClickListener;
    }

    @Override
    public void run() {
        DialogShowListener dialogShowListener = this.listener.showListener;
        UrlInputClickListener urlInputClickListener = dialogShowListener.clickListener;
        // Passes the chosen index and the url given at construction; the typed text is not passed.
        urlInputClickListener.activity.savePageShortcut(dialogShowListener.which, urlInputClickListener.url);
    }
}
