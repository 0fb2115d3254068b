/*
 * Keeps a dialog handler and a string and, when the dialog is dismissed, passes both along with
 * that dialog to BrowserDialogHandler.onDialogDismissed.
 */
package com.beldalor.tubio;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
   public final BrowserActivity.BrowserDialogHandler handler;
   public final String text;

   public DismissListener(BrowserActivity.BrowserDialogHandler handler, String text) {
      this.handler = handler;
      this.text = text;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      BrowserActivity.BrowserDialogHandler.onDialogDismissed(this.handler, this.text, dialog);
   }
}
