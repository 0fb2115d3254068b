package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Playing a file from the phone on the UPnP renderer stand-in, and choosing its subtitles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class LocalFileJobTest {
    private static final String CAPTIONS = "{\"captions\":{\"playerCaptionsTracklistRenderer\":{\"captionTracks\":["
            + "{\"baseUrl\":\"BASE/cap?lang=de\",\"name\":{\"simpleText\":\"German\"},\"languageCode\":\"de\"},"
            + "{\"baseUrl\":\"BASE/cap?lang=en\",\"languageCode\":\"en\",\"kind\":\"asr\"}]}}}";
    @Rule
    public final OriginAndRenderer local = new OriginAndRenderer("/cap", ex -> {
        byte[] body = "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nHallo\n".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/vtt");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }, 250);

    /** Launches with the renderer picked and the media permission granted, as the user has it. */
    private BrowserActivity launchOnRenderer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The platform's MIME table, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        BrowserActivity activity = Host.launch(null).get();
        local.pick(activity);
        return activity;
    }

    /** Menu → open file; the system picker answers with the given file. */
    private static void pick(BrowserActivity activity, File file) {
        MenuItem open = shadowOf(activity).getOptionsMenu().findItem(2131361862);
        activity.onOptionsItemSelected(open);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A tiny MP4: an ftyp box and an empty mdat. */
    private static File writeMp4(File dir) throws Exception {
        File mp4 = new File(dir, "holiday.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            out.write(new byte[]{0, 0, 0, 8, 'm', 'd', 'a', 't'});
        }
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "5000000");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return mp4;
    }

    private static void chooseSubtitle(BrowserActivity activity, int which) {
        activity.findViewById(R.id.tv_audio_selector).performClick();
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(selector).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads what RestreamService serves, through this machine's loopback. */
    private static String fetch(String url) throws Exception {
        java.net.URL local = new java.net.URL(url.replaceFirst("//[^:/]+", "//127.0.0.1"));
        try (java.io.InputStream in = local.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void localMp4PlaysThroughStreamAndSubtitlesAreChosen() throws Exception {
        BrowserActivity activity = launchOnRenderer();
        pick(activity, writeMp4(activity.getFilesDir()));
        // Above 3 Mbit/s the user is offered to re-encode; "no" plays the plain copy.
        AlertDialog compress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_reencode), shadowOf(compress).getMessage());
        compress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        local.await("playing", () -> local.tv.transportState().equals("PLAYING"));
        assertTrue(local.tv.uri(), local.tv.uri().contains("/stream"));
        local.await("fetched", () -> local.tv.fetches().toString().contains(" 200 video/mp4 32 done"));

        // Two caption tracks found for the page are listed, then "no subtitles" and the phone's file.
        Method parse = BrowserActivity.class.getDeclaredMethod("parseCaptionTracks", String.class);
        parse.setAccessible(true);
        List tracks = (List) parse.invoke(activity, CAPTIONS.replace("BASE", local.url("")));
        Field audioTracks = BrowserActivity.class.getDeclaredField("audioTracks");
        audioTracks.setAccessible(true);
        audioTracks.set(activity, tracks);
        activity.findViewById(R.id.tv_audio_selector).performClick();
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, selector.getListView().getCount());
        assertEquals("Deutsch", selector.getListView().getItemAtPosition(0));
        assertEquals("English (auto)", selector.getListView().getItemAtPosition(1));
        assertEquals(activity.getString(R.string.no_subtitles), selector.getListView().getItemAtPosition(2));
        assertEquals("Choose a subtitle file…", selector.getListView().getItemAtPosition(3));
        shadowOf(selector).clickOnItem(0);
        local.await("caption sent", () -> local.tv.metadata() != null && local.tv.metadata().contains("/subtitle"));
        // RestreamService hands the page's VTT to the renderer as SRT.
        assertTrue(fetch(local.tv.uri().replaceAll("/stream.*", "/subtitle.srt")).contains("00:00:01,000 --> 00:00:02,000\nHallo"));

        // "No subtitles" restarts the file without one.
        chooseSubtitle(activity, 2);
        local.await("caption cleared", () -> local.tv.metadata() != null && !local.tv.metadata().contains("/subtitle"));

        // A .srt from the phone's downloads.
        File srt = new File(activity.getExternalFilesDir(null), "holiday.srt");
        try (FileOutputStream out = new FileOutputStream(srt)) {
            out.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8));
        }
        chooseSubtitle(activity, 3);
        Object picker = ShadowDialog.getLatestDialog();
        Field callbacks = picker.getClass().getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((DialogSelectionListener) callbacks.get(picker)).onSelectedFilePaths(new String[]{srt.getPath()});
        local.await("file sent", () -> local.tv.metadata() != null && local.tv.metadata().contains("/subtitle"));
        assertTrue(fetch(local.tv.uri().replaceAll("/stream.*", "/subtitle.srt")).contains("Hello"));
    }

    @Test
    public void localImageIsSentDownscaled() throws Exception {
        BrowserActivity activity = launchOnRenderer();
        File png = new File(activity.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, png);
        local.await("shown", () -> local.tv.uri() != null && !local.tv.uri().isEmpty());
        assertTrue(local.tv.metadata(), local.tv.metadata().contains("object.item.imageItem") && local.tv.metadata().contains(":image/jpeg:"));
        // The copy sent is the downscaled JPEG.
        assertTrue(fetch(local.tv.uri()).startsWith("\u00ff\u00d8"));
        // A video that gives no bitrate is sent as it is.
        File plain = new File(activity.getFilesDir(), "plain.mp4");
        java.nio.file.Files.copy(writeMp4(activity.getFilesDir()).toPath(), plain.toPath());
        pick(activity, plain);
        local.await("video sent", () -> local.tv.metadata().contains(":video/mp4:"));
    }
}
