package com.beldalor.tubio;

import android.os.Handler;
import android.view.View;

class InputValidateClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    InputValidateClickListener(DialogShowListener dialogShowListener) {
        this.showListener = dialogShowListener;
    }

    @Override
    public void onClick(View view) {
        // Input of only whitespace counts as empty.
        String trim = this.showListener.clickListener.input.getText().toString().trim();
        if (trim.length() == 0) {
            BrowserActivity browserActivity = this.showListener.clickListener.activity;
            // Empty or unsupported input shows a toast and leaves the dialog open.
            browserActivity.showToastMessage(browserActivity.getResources().getString(R.string.input_url));
        } else {
            if (!this.showListener.clickListener.activity.bookmarkAdapter.addSection(trim)) {
                BrowserActivity browserActivity2 = this.showListener.clickListener.activity;
                browserActivity2.showToastMessage(browserActivity2.getResources().getString(R.string.unsupported_url));
                return;
            }
            // The dismiss is skipped when the activity is finishing.
            if (!this.showListener.clickListener.activity.isFinishing()) {
                this.showListener.dialog.dismiss();
            }
            // Sharing starts 500 ms later, after the dialog is gone; the Handler uses this UI
            // thread's looper.
            new Handler().postDelayed(new DelayedRetryRunnable(this), 500L);
        }
    }
}
