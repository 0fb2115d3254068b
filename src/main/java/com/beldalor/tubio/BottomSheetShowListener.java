/*
 * Forwards the dialog's show event, with the captured fragment, to
 * VideoListDialogFragment.setupBottomSheet, so the sheet is set up only once the dialog is
 * showing.
 */
package com.beldalor.tubio;

import android.content.DialogInterface;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
   public final VideoListDialogFragment fragment;

   public BottomSheetShowListener(VideoListDialogFragment videoListDialogFragment) {
      this.fragment = videoListDialogFragment;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      VideoListDialogFragment.setupBottomSheet(this.fragment, dialogInterface);
   }
}
