/*
 * Captures a fragment and its bottom-sheet behavior so that expanding the sheet can be deferred;
 * running it calls VideoListDialogFragment.expandSheet with both.
 */
package com.beldalor.tubio;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetExpandRunnable implements Runnable {
   public final VideoListDialogFragment fragment;
   public final BottomSheetBehavior behavior;

   public SheetExpandRunnable(VideoListDialogFragment videoListDialogFragment, BottomSheetBehavior bottomSheetBehavior) {
      this.fragment = videoListDialogFragment;
      this.behavior = bottomSheetBehavior;
   }

   @Override
   public final void run() {
      VideoListDialogFragment.expandSheet(this.fragment, this.behavior);
   }
}
