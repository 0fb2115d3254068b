package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListDialogFragmentTest {
    private static VideoInfo video(String url, VideoInfo.AdClassification ad, long timestamp) {
        VideoInfo v = new VideoInfo();
        v.url = url;
        v.name = "video/mp4";
        v.adClassification = ad;
        v.timestamp = timestamp;
        return v;
    }

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private RecyclerView show(VideoListDialogFragment sheet) {
        sheet.show(activity.getSupportFragmentManager(), BrowserActivity.VIDEOS_PAGE_TAG);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = sheet.getDialog().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsStreamsBeforeAdsNewestFirstAndHandsOnTheChosenOne() {
        ArrayList<VideoInfo> videos = new ArrayList<>();
        videos.add(video("https://cdn.example/ad.mp4", VideoInfo.AdClassification.EAd, 300));
        videos.add(video("https://cdn.example/old.mp4", VideoInfo.AdClassification.ENotAd, 100));
        videos.add(video("https://cdn.example/maybe.mp4", VideoInfo.AdClassification.ELikelyAd, 400));
        VideoInfo newest = video("https://cdn.example/new.mp4", VideoInfo.AdClassification.ENotAd, 200);
        newest.flagged = true;
        videos.add(newest);
        VideoListDialogFragment sheet = VideoListDialogFragment.newInstance(videos);
        List<VideoInfo> chosen = new ArrayList<>();
        sheet.setListener(chosen::add);

        RecyclerView list = show(sheet);

        assertEquals(4, list.getChildCount());
        assertEquals("new.mp4", text(list, 0, R.id.video_title));
        assertEquals("old.mp4", text(list, 1, R.id.video_title));
        assertEquals("maybe.mp4", text(list, 2, R.id.video_title));
        assertEquals("ad.mp4", text(list, 3, R.id.video_title));
        assertEquals("Stream \u2022 mp4", text(list, 0, R.id.video_details));
        assertEquals("Possible stream \u2022 mp4", text(list, 1, R.id.video_details));
        assertEquals("Suspected ad \u2022 mp4", text(list, 2, R.id.video_details));
        assertEquals("Ad \u2022 mp4", text(list, 3, R.id.video_details));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chosen.size());
        assertSame(newest, chosen.get(0));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void refreshesWhenTheVideoListChanges() {
        ArrayList<VideoInfo> videos = new ArrayList<>();
        videos.add(video("https://cdn.example/a.mp4", VideoInfo.AdClassification.ENotAd, 100));
        VideoListDialogFragment sheet = VideoListDialogFragment.newInstance(videos);
        RecyclerView list = show(sheet);
        assertEquals(1, list.getAdapter().getItemCount());

        ArrayList<VideoInfo> updated = new ArrayList<>(videos);
        updated.add(video("https://cdn.example/live.m3u8", VideoInfo.AdClassification.ENotAd, 200));
        updated.get(1).isLive = true;
        Intent intent = new Intent("TB_VIDEO_LIST_UPDATED_NOTIFICATION");
        intent.putExtra(BrowserActivity.VIDEOS_PAGE_TAG, updated);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getItemCount());
        list.layout(0, 0, 720, 1280);
        assertEquals("Possible stream \u2022 HLS", text(list, 0, R.id.video_details));
    }
}
