package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Choice handler: an index below limit shares right away with the stored url; at or above limit, a
 * URL is asked for first.
 */
class UrlInputClickListener implements DialogInterface.OnClickListener {
    final int limit;
    final EditText input;
    final String url;
    final BrowserActivity activity;

    UrlInputClickListener(BrowserActivity activity, int i, EditText editText, String str) {
        this.limit = i;
        this.input = editText;
        this.url = str;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i >= this.limit) {
            // The positive button gets no listener here; DialogShowListener replaces it once
            // shown.
            AlertDialog create = new AlertDialog.Builder(this.activity).setView(this.input).setMessage(R.string.input_video_url).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
            create.setOnShowListener(new DialogShowListener(this, create, i));
            create.show();
            return;
        }
        this.activity.savePageShortcut(i, this.url);
    }
}
