/*
 * Shows detected videos in a bottom sheet and reports the one the user taps. newInstance stores
 * the list as a serializable argument. onCreate restores it and sorts it, and onCreateDialog
 * builds the RecyclerView and expands the sheet once shown. While the fragment is started, a local
 * broadcast replaces the list contents and re-sorts them. A tap dismisses the sheet, then notifies
 * the listener given to setListener.
 */
package com.beldalor.tubio;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_VIDEOS = "arg_videos";
    private List<VideoInfo> videos;
    private VideoListAdapter adapter;
    private OnVideoSelectedListener listener;

    public interface OnVideoSelectedListener {
        void onVideoSelected(VideoInfo video);
    }

    public static VideoListDialogFragment newInstance(ArrayList<VideoInfo> videos) {
        VideoListDialogFragment fragment = new VideoListDialogFragment();
        Bundle args = new Bundle();
        // The list travels in the arguments Bundle, which is why VideoInfo is Serializable, and it
        // survives fragment re-creation.
        args.putSerializable(ARG_VIDEOS, videos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videos = (List<VideoInfo>) getArguments().getSerializable(ARG_VIDEOS);
        } else {
            // With no arguments the list starts empty rather than null, so sorting and updates
            // still work.
            videos = new ArrayList<>();
        }
        sortVideos();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View contentView = View.inflate(getContext(), R.layout.video_list_sheet, null);
        dialog.setContentView(contentView);

        RecyclerView rv = contentView.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the same list object the receiver later refills.
        adapter = new VideoListAdapter(getContext(), videos, video -> selectVideo(this, video));
        rv.setAdapter(adapter);

        dialog.setOnShowListener(d -> setupBottomSheet(this, d));
        return dialog;
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is refilled in place rather than replaced, then re-sorted so updates keep
            // the same order as the first load. A broadcast without the extra is ignored.
            ArrayList<VideoInfo> updated = (ArrayList<VideoInfo>) intent.getSerializableExtra(BrowserActivity.VIDEOS_PAGE_TAG);
            if (updated != null) {
                videos.clear();
                videos.addAll(updated);
                sortVideos();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    };

    private void registerUpdateReceiver() {
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                updateReceiver,
                new IntentFilter("TB_VIDEO_LIST_UPDATED_NOTIFICATION")
        );
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so updates arrive only
        // while the fragment is started.
        registerUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterUpdateReceiver();
    }

    // Expands the sheet once the dialog is shown
    public static void setupBottomSheet(VideoListDialogFragment fragment, DialogInterface dialog) {
        BottomSheetDialog bottomDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomDialog.findViewById(R.id.design_bottom_sheet);
        // If the dialog has no sheet view, it is left in its default state.
        if (bottomSheet == null) return;

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        // Posting defers the state change until the sheet view has been laid out.
        bottomSheet.post(new SheetExpandRunnable(fragment, behavior));
    }

    public static void expandSheet(VideoListDialogFragment fragment, BottomSheetBehavior<FrameLayout> behavior) {
        // the sheet is fully expanded whatever the number of videos
        if (fragment.videos.size() > 3) {
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public static void selectVideo(VideoListDialogFragment fragment, VideoInfo video) {
        // The sheet is dismissed before the listener runs. With no listener, the tap only closes
        // the sheet.
        fragment.dismiss();
        OnVideoSelectedListener listener = fragment.listener;
        if (listener != null) listener.onVideoSelected(video);
    }

    private void sortVideos() {
        // Sorting runs after each load and each update.
        Collections.sort(videos, new ItemComparator(this));
    }

    public static int compareVideos(VideoListDialogFragment fragment, VideoInfo a, VideoInfo b) {
        int priorityA = fragment.priorityOf(a.adClassification);
        int priorityB = fragment.priorityOf(b.adClassification);

        if (priorityA != priorityB) {
            // Lower priority sorts first, so ordinary videos come before likely ads and ads come
            // last. For example, ENotAd at timestamp 100 comes before EAd at timestamp 200.
            return Integer.compare(priorityA, priorityB);
        }

        // Within the same priority, a larger timestamp comes first.
        return Long.compare(b.timestamp, a.timestamp); // newer first
    }

    private int priorityOf(VideoInfo.AdClassification ac) {
        switch (ac) {
            // EAd and any other value share the lowest rank, 2.
            case ENotAd:      return 0;
            case ELikelyAd:   return 1;
            case EAd:
            default:          return 2;
        }
    }

    public void setListener(OnVideoSelectedListener listener) {
        this.listener = listener;
    }
}
