/*
 * Hands the captured item array, the dialog and the clicked index to
 * BrowserDialogHandler.onItemClick, so it gets which entry of items was chosen.
 */
package com.beldalor.tubio;

import android.content.DialogInterface;

public final class ItemClickListener implements DialogInterface.OnClickListener {
   public final String[] items;

   public ItemClickListener(String[] items) {
      this.items = items;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      BrowserActivity.BrowserDialogHandler.onItemClick(this.items, dialog, which);
   }
}
