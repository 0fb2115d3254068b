package com.beldalor.tubio;

import android.content.DialogInterface;

/**
 * Dialog listener that forwards the dialog and the clicked button index to
 * BrowserActivity.openAppSettings.
 */
public final class BrowserDialogClickListener implements DialogInterface.OnClickListener {
    public final BrowserActivity activity;

    public BrowserDialogClickListener(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BrowserActivity.openAppSettings(this.activity, dialogInterface, i);
    }
}
