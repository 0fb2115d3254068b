package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final int which;
    final UrlInputClickListener clickListener;

    DialogShowListener(UrlInputClickListener urlInputClickListener, AlertDialog alertDialog, int i) {
        this.dialog = alertDialog;
        this.which = i;
        this.clickListener = urlInputClickListener;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Buttons exist only after show; this listener
        // replaces dismiss-on-click so bad input keeps the dialog open.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new InputValidateClickListener(this));
    }
}
