package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;
import com.beldalor.util.ProgressHelper;
import com.beldalor.util.ThemeHelper;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import listeners.ActivityListener;
import startup.ProviderTask;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener, UpnpDeviceListener, PlaybackStatusListener, MediaRouterCallback, StreamListener, PlayerDiscoveryListener, PlaybackListener, PlaybackControls, ProgressHelper.ProgressCallback, ProviderInstaller.ProviderInstallListener, ActivityListener {

    private static final int RESULT_LOAD_IMG = 101;
    private static final int REQUEST_SUBTITLE = 102;
    private static BrowserActivity currentInstance;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String adSlotId;
    public String subtitleFormat;
    public String connectedDeviceType;
    public int loadAttempts;
    protected String mimeType;
    protected long durationMs;
    protected boolean castingActive;
    protected boolean audioOnly2;
    protected boolean isLocalFile;
    protected String lastUrl;
    private AndroidAutoPlayer castManager2;
    private ChromecastStreamer chromecastStreamer;
    private HttpCastStreamer fireTvDiscovery;
    private TubioWebView webView;
    MediaPlayer audioPlayer;
    FrameLayout adContainer;
    AdView bannerAd;
    MediaNotificationController adSession;
    boolean playAudioOnDevice;
    boolean audioPlayerReady;
    Timer refreshTimer;
    private QualityMode videoQuality;
    private CastMediaRequestBuilder castManager;
    private String currentVideoUrl;
    private String currentUrl = "";
    private String currentTitle = "", fallbackUrl = "";
    private String title = "Tubio playback";
    private Timer progressTimer;
    private Toast toast;
    private Menu optionsMenu = null;
    private int castCount;
    private String artist;
    private String thumbnailUrl;
    private Map requestHeaders;
    private CastDevice footerItem;
    private FallbackLoadTask loadTask;
    private CastDevice castSession;
    private List audioTracks;
    private LocalPlayer localPlayer;
    private boolean dontAskToCompress;
    private boolean compressLocalVideos;
    private boolean dontAskAlternateAudio;
    private boolean playAudioOnDevice2 = false;
    private boolean delayedRetryEnabled;
    private String lastPageUrl;
    private int retryCount;
    private long lastUpdateTime;
    private boolean consentChecked;
    private boolean refreshMenuPending = false;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // From Android S the provider is installed through ProviderTask with a listener. Older
        // versions set the theme directly before super.onCreate.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            ProviderTask.install(this).setListener(new ActivityCheckListener(this));
        }else{
            setTheme(2132017164);
        }
        // the state kept by the helper is used instead of the passed bundle
        super.onCreate(ThemeHelper.getInstance(getFragmentManager()).getBundle());

        // Keeps the most recently created instance in a static field.
        currentInstance = this;

        ProviderInstaller.installIfNeededAsync(this, this);

        footerItem = new CastDevice();

        initViews();

    }

    /**
     * Plays, resumes or pauses media on the selected device; without a selected device the
     * device chooser is opened.
     */
    @Override
    public void play2() {

        // With no selected device, the chooser opens and nothing plays.
        if(castSession==null){
            openDeviceChooser(currentTitle);
            return;
        }
        if (getActivePlayer() != null && getActivePlayer().isPlaying()) {
            if (!getActivePlayer().isPaused()) {
                // For local files sent to a device other than type 0, localPlayer.streamUrl is
                // sent instead of currentTitle. Images on types 1 and 5 are the exception and get
                // currentTitle.
                if (isLocalFile&&castSession!=null&&castSession.getType()!=0) {

                    if ((castSession.getType() == 1||castSession.getType() == 5) && mimeType != null
                            && mimeType.indexOf("image") >= 0) {
                        getActivePlayer().play(currentTitle, title, artist, thumbnailUrl, mimeType, durationMs, requestHeaders, castSession);
                    } else {
                        getActivePlayer().play(localPlayer.streamUrl, title, artist, thumbnailUrl, mimeType, durationMs, requestHeaders, castSession);
                    }
                } else {
                    getActivePlayer().play(currentTitle, title, artist, thumbnailUrl, mimeType, durationMs, requestHeaders, castSession);
                }
                updatePlaybackControls(false);
            } else {
                pause2();
            }
        } else {
            // When nothing is playing, playUrl starts the media from currentTitle.
            playUrl(currentTitle);
        }
    }

    public void showLoadingOverlay() {

        runOnUiThread(new DismissRunnable(this));

    }

    public void loadMedia(String url) {

        // url must not be null. An http URL is loaded directly, and mimeType is cleared when
        // MediaUtils treats it as a stream.
        if (url.startsWith("http")) {
            if (MediaUtils.isStreamUrl(url, null))
                mimeType = null;
            loadTask = new FallbackLoadTask();
            loadTask.execute(new String[]{url});
            return;
        }

        // Non-http input loads fallbackUrl instead, with mimeType taken from currentVideoUrl.
        loadTask = new FallbackLoadTask();
        mimeType = currentVideoUrl;
        loadTask.execute(new String[]{fallbackUrl});

    }

    @Override
    public void onStateChanged(String state) {
    }

    public void hideLoadingOverlay() {

        runOnUiThread(new BrowserUpdateRunnable(this));

    }

    public Bitmap scaleAndCropBitmap(Bitmap bmp, float size) {

        Resources resources = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.getDisplayMetrics());

        float width = bmp.getWidth();
        float height = bmp.getHeight();

        float scaleWidth = px / width;
        // This equals scaleWidth, so both axes use one factor and the aspect ratio is kept; the
        // output width is always px.
        float scaleHeight = height * scaleWidth / height;

        float imageHeight = height;
        float imageWidth = width;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        float fraction = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, resources.getDisplayMetrics()) * (imageWidth / px);

        // The source crop is fraction pixels, which becomes 17dp after scaling. Example: size
        // 100dp at density 2 gives px 200; a 400x600 bitmap scales by 0.5, fraction is 34 * (400 /
        // 200) = 68, so 400x532 is cut and returned as 200x266. Landscape or square input keeps
        // its full height, and so does a crop that would leave no height.
        return Bitmap.createBitmap(bmp, 0, 0, (int) imageWidth, (int) (imageWidth < imageHeight ? (imageWidth - fraction > 0 ? imageWidth - fraction : imageWidth) : imageHeight), matrix, false);

    }

    @Override
    public void onRouteRemoved(MediaRouter mediaRouter, MediaRouter.RouteInfo info) {

        // Matching relies on CastDevice.equals, because the removed route is wrapped in a new
        // object.
        final CastDevice device = new CastDevice(info);
        if (castSession != null && castSession.equals(device))
            castSession = null;
        removeVideoFromList(device);

    }

    @Override
    public void onMessage(String msg) {

    }

    public QualityMode getVideoQuality() {
        return videoQuality;
    }

    @Override
    public void stop2() {
        // Cleared first so that no delayed retry restarts what is being stopped.
        delayedRetryEnabled = false;
        if (getActivePlayer() != null) {
            getActivePlayer().stop();
        }
        resetPlayerState();

        // The phone's audio player is stopped only when it was casting, prepared and chosen to
        // play audio on the device.
        if (castingActive && audioPlayerReady && playAudioOnDevice) {
            audioPlayer.stop();
        }
        maybeShowRatingDialog(true);
    }

    public void cancelToast() {
        if (toast != null)
            toast.cancel();
    }

    protected void setLocalPlayback(boolean forceStart) {


        // footerItem is created in onCreate. Choosing it turns web view interception off; clearing
        // the session turns it back on.
        castSession = forceStart ? footerItem : null;
        if (webView != null) {
            webView.setShouldIntercept(!forceStart);
        }


    }

    @Override
    public void onPlayerDiscovered(RemoteMediaPlayer player) {
        addVideoToList(new CastDevice(player));
        castCount++;

    }

    public void showAlternateAudioDialog(final String url) {
        // A dialog must not be shown on a finishing activity, since its window is no longer valid.
        if (isFinishing())
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View dialogView = li.inflate(R.layout.checkbox_alert, null);
        final CheckBox checkBox = dialogView.findViewById(R.id.checked_option);
        dialog.setTitle(getResources().getString(R.string.exoplayer_chooser_dialog_title));
        dialog.setMessage(String.format(getResources().getString(R.string.exoplayer_dialog_alternate_audio), getDeviceName()));
        dialog.setView(dialogView);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                dontAskAlternateAudio = checkBox.isChecked();
            }
        });

        dialog.setPositiveButton(getResources().getString(R.string.dialog_Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    playAudioOnDevice = true;
                    // Preferences are written only when "don't ask" is ticked; the URL plays with
                    // the chosen mode either way.
                    if (dontAskAlternateAudio) {
                        SharedPreferences preferences = getSharedPreferences("com.beldalor.tubio", MODE_PRIVATE);
                        preferences.edit().putBoolean("DONT_ASK_FOR_ALTERNATE_AUDIO", dontAskAlternateAudio).apply();
                        preferences.edit().putBoolean("PLAY_AUDIO_ON_DEVICE", playAudioOnDevice).apply();

                    }
                    playUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        dialog.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    playAudioOnDevice = false;
                    if (dontAskAlternateAudio) {
                        SharedPreferences preferences = getSharedPreferences("com.beldalor.tubio", MODE_PRIVATE);
                        preferences.edit().putBoolean("DONT_ASK_FOR_ALTERNATE_AUDIO", dontAskAlternateAudio).apply();
                        preferences.edit().putBoolean("PLAY_AUDIO_ON_DEVICE", playAudioOnDevice).apply();

                    }
                    playUrl(url);
                } catch (Exception e) {
                }
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();

    }

    public String getAppVersion() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returned when the package info cannot be read.
            version = "0.00";
        }
        return version;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result cancels and clears the pending refresh timer before the request code
        // is checked.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (resultCode == RESULT_OK) {

            if (requestCode == 100 && chromecastStreamer != null) {
                chromecastStreamer.removeCallback();
                return;
            }

            if (requestCode == RESULT_LOAD_IMG) {

                Uri selectedImage =  data.getData();
                if (selectedImage==null) {
                    showToastFromRes(R.string.fail_to_cast_file);
                    return;
                }

                String filePath = getFilePathFromUri(selectedImage);
                if (filePath==null) {
                    filePath=selectedImage.getPath();
                }
                if (filePath==null) {
                    showToastFromRes(R.string.fail_to_cast_file);
                    return;
                }

                // connectedDeviceType holds the file extension here, and mimeType is derived from
                // it.
                connectedDeviceType = MimeTypeMap.getFileExtensionFromUrl(filePath);
                if (connectedDeviceType != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(connectedDeviceType);
                }

                int size = 1;

                // A slash only at index 0 still falls back to the default title, since the test is
                // > 0.
                if (filePath.lastIndexOf("/") > 0) {

                    title = filePath.substring(filePath.lastIndexOf("/") + 1);

                } else {
                    title = "Tubio playback";

                }

                isLocalFile = true;
                castingActive = false;
                audioOnly2 = false;


                if (mimeType != null && mimeType.indexOf("image") >= 0) {
                    try {
                        //downsize the file
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);

                        // Doubles the sample size until halving again would drop below 1920 wide
                        // and 1080 high. Example: 8000x6000 goes 1, 2, 4 and stops, because
                        // 8000/4/2 is 1000 and 6000/4/2 is 750; it decodes at 2000x1500. If the
                        // bounds decode fails, the loop does not run and size stays 1.
                        while ((options.outWidth / size / 2) >= 1920 || (options.outHeight / size / 2) >= 1080) {
                            size = size * 2;
                        }

                        options = new BitmapFactory.Options();
                        options.inSampleSize = size;
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        File imageStoragePath = File.createTempFile("temp", ".jpg", getCacheDir());
                        FileOutputStream fos = new FileOutputStream(imageStoragePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.close();
                        bitmap.recycle();
                        filePath = imageStoragePath.getAbsolutePath();
                        mimeType = "image/jpeg";


                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError oomEx) {
                        oomEx.printStackTrace();
                    }

                    // If any step above throws or runs out of memory, filePath and mimeType still
                    // hold the picked file, so the original is cast.
                    castFile(filePath);

                } else {

                    try {

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(filePath);
                        // A missing or non-numeric bitrate throws here. The catch below is then
                        // reached and playLocalFile is not called.
                        int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)); // in bps

                        if (bitrate > 3E6) { //check to see if the bitrate is more than 3 mbps

                            // Once "don't ask" was ticked, the stored compressLocalVideos choice
                            // is reused without a dialog.
                            if (!dontAskToCompress) {

                                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                                LayoutInflater li = getLayoutInflater();
                                View dialogView = li.inflate(R.layout.checkbox_alert, null);
                                final CheckBox checkBox = dialogView.findViewById(R.id.checked_option);
                                dialog.setTitle(getResources().getString(R.string.dialog_reencode_title));
                                dialog.setMessage(getResources().getString(R.string.dialog_reencode));
                                dialog.setView(dialogView);
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                                        dontAskToCompress = checkBox.isChecked();
                                    }
                                });

                                // A final copy is needed because the click listeners capture it.
                                final String localPath = filePath;
                                dialog.setPositiveButton(getResources().getString(R.string.dialog_Yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The choice is saved only when the box is ticked; the
                                            // file plays either way.
                                            if (dontAskToCompress) {
                                                compressLocalVideos = true;
                                                SharedPreferences preferences = getSharedPreferences("com.beldalor.tubio", MODE_PRIVATE);
                                                preferences.edit().putBoolean("DONT_ASK_TO_COMPRESS", dontAskToCompress).apply();
                                                preferences.edit().putBoolean("COMPRESS_LOCAL_VIDEOS", compressLocalVideos).apply();

                                            }
                                            playLocalFile(localPath, true);
                                        } catch (Exception e) {

                                        }
                                    }

                                });

                                dialog.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (dontAskToCompress) {
                                                compressLocalVideos = false;
                                                SharedPreferences preferences = getSharedPreferences("com.beldalor.tubio", MODE_PRIVATE);
                                                preferences.edit().putBoolean("DONT_ASK_TO_COMPRESS", dontAskToCompress).apply();
                                                preferences.edit().putBoolean("COMPRESS_LOCAL_VIDEOS", compressLocalVideos).apply();

                                            }
                                            playLocalFile(localPath, false);
                                        } catch (Exception e) {

                                        }
                                    }
                                });

                                AlertDialog alert = dialog.create();
                                alert.show();

                            } else
                                playLocalFile(filePath, compressLocalVideos);

                            return;
                        }
                        playLocalFile(filePath, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else if (requestCode == REQUEST_SUBTITLE) {
                // Assumes data and its Uri are non-null when the result is RESULT_OK.
                Uri selectedFile = data.getData(); //The uri with the location of the file

                applySubtitles(selectedFile.toString());

            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v != null && v.getId() == R.id.tv_audio_selector) {

            if (castSession!=null) {
                if (audioTracks == null) {
                    audioTracks=new ArrayList<>();
                }
                // There are two extra entries after the track labels: index size is "no subtitles"
                // and index size+1 is the last resource string.
                final String[] tracks = new String[audioTracks.size() + 2];
                for (int i = 0; i < audioTracks.size(); i++) {
                    tracks[i] = ((CaptionTrack) audioTracks.get(i)).label;
                }


                tracks[audioTracks.size()] = getResources().getString(R.string.no_subtitles);
                tracks[audioTracks.size()+1] = getResources().getString(2131952063);
                AlertDialog.Builder subtitleSelector = new AlertDialog.Builder(this);

                subtitleSelector.setTitle(R.string.text_track_selection_title)
                        .setItems(tracks, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // castSession is checked again because it can be cleared by
                                // onRouteRemoved while the dialog is open.
                                if (which<audioTracks.size()) {
                                    CaptionTrack track = (CaptionTrack) audioTracks.get(which);
                                    if (track != null && castSession != null) {

                                        // Type 2 restreams the track through localPlayer and hands
                                        // its subtitleUri to chromecastStreamer. Without casting,
                                        // localPlayer first gets the media info before resuming.
                                        if (castSession.getType() == 2) {

                                            subtitleFormat = "vtt";
                                            localPlayer.restream(track.url, track.isLive);
                                            chromecastStreamer.setSubtitle(localPlayer.subtitleUri, track.language, track.label);
                                            if (castingActive) {
                                                resumePlayback(true, false);
                                            } else {
                                                localPlayer.setMediaInfo(currentTitle, title, artist, thumbnailUrl, mimeType, requestHeaders);
                                                resumePlayback(true, true);
                                            }
                                        }else if (castSession.getType() == 4 || castSession.getType() == 1 || castSession.getType() == 5) {
                                            subtitleFormat = "vtt";



                                            // A non-live track URL is passed to the device
                                            // directly. A live track is restreamed through
                                            // localPlayer first, and its subtitleUri is sent
                                            // instead.
                                            if (!track.isLive) {
                                                if(castSession.getType() == 4) {
                                                    castManager.setSubtitleTrack(track.url, track.language, track.label);
                                                }else if(castSession.getType() == 5){
                                                    if(castManager2!=null)
                                                        castManager2.setSubtitleTrack(track.url, track.language, track.label);
                                                }else{
                                                    getHttpCastStreamer().sendSubtitle(track.url, track.language, track.label);
                                                }
                                            } else {
                                                localPlayer.restream(track.url, true);
                                                if(castSession.getType() == 4) {
                                                    castManager.setSubtitleTrack(localPlayer.subtitleUri, track.language, track.label);
                                                }else if(castSession.getType() == 5 ){
                                                    if(castManager2!=null)
                                                        castManager2.setSubtitleTrack(localPlayer.subtitleUri, track.language, track.label);
                                                }else{
                                                    getHttpCastStreamer().sendSubtitle(localPlayer.subtitleUri, track.language, track.label);
                                                }

                                            }

                                            resumePlayback(true, false);

                                        }else if (castSession.getType() == 0) {
                                            // Type 0 gets srt; every other type handled here gets
                                            // vtt.
                                            subtitleFormat = "srt";

                                            localPlayer.restream(track.url, track.isLive);
                                            resumePlayback(true, false);

                                        }

                                    }
                                }else{
                                    // Reached on the "no subtitles" entry and on the last entry.
                                    // The first clears the selection; otherwise playback restarts
                                    // only when a subtitle is active on the current player or
                                    // device.
                                    if (which==audioTracks.size() && !isFinishing() && castSession!=null) {
                                        clearSubtitleSelection();
                                        return;
                                    }
                                    if ((getActivePlayer().isPlaying()
                                            && ((localPlayer != null && localPlayer.subtitleUri != null)
                                            || (castSession != null && castSession.getType() == 4
                                            && castManager.subtitles != null)))
                                            || (castSession != null && castSession.getType() == 1
                                            && getHttpCastStreamer().subtitleParams != null)
                                            || (castSession != null && castSession.getType() == 5
                                            && castManager2 != null
                                            && castManager2.subtitles != null)) {
                                        stopCurrentPlayback();
                                        resumePlayback(true, false);
                                    }
                                }
                            }
                        });
                AlertDialog subtitleSelectorDialog = subtitleSelector.create();
                subtitleSelectorDialog.show();

            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
        // The banner is rebuilt only when no slot id is set and more than three load attempts were
        // made. The old view is removed and destroyed before a new one is added and loaded.
        if(adSlotId==null && loadAttempts>3){
            if(bannerAd!=null){
                ///change the ad size
                if(adContainer!=null)
                    adContainer.removeView(bannerAd);

                try{
                    bannerAd.destroy();
                }catch (Exception e){}

                addBannerView();

                loadBannerAd(isOverlayVisible()||isPlayingNow());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        // A refresh requested before the menu existed is run once here, now that optionsMenu is
        // set.
        if (refreshMenuPending) {
            refreshMenuPending = false;
            refreshOptionsMenu();
        }
        return true;
    }

    public enum QualityMode {
        SD, HD720, HD1080, MP4_NOT_USED
    }

    /**
     * Subtitle track offered in the selector. isLive decides whether it is sent by URL or
     * restreamed through localPlayer.
     */
    private static class CaptionTrack {
        public final String language;
        public final String label;
        public final String url;
        public final boolean isLive;

        private CaptionTrack(String language, String label, String url, final boolean isLive) {
            this.language = language;
            this.label = label;
            this.url = url;
            this.isLive = isLive;
        }
    }

}
