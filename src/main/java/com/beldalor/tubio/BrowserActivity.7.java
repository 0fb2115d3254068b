package com.beldalor.tubio;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.content.CursorLoader;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.beldalor.util.AppLogger;
import com.beldalor.util.CastManager;
import com.beldalor.util.TaskRunner;
import com.google.android.gms.security.ProviderInstaller;
import devices.ConnectionInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.TransportState;
import remote.ActivityListener;
import settings.ConfigFlags;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener, PlayerCallbacks,
        PlaybackStatusListener, MediaRouterCallback, StreamListener, PlayerDiscoveryListener, PlaybackListener,
        PlaybackControls, TaskRunner.ProgressCallback, ProviderInstaller.ProviderInstallListener, ActivityListener {
    private PlayerSession castSession;
    private LocalPlayer localPlayer;
    private ArrayAdapter adapter;
    protected SeekBar seekBar;
    private List fallbackStreams;
    private boolean hasFallbacks;
    private boolean delayedRetryEnabled;
    boolean playAudioOnDevice;
    private boolean dontAskAlternateAudio;
    boolean audioPlayerReady;
    private String lastMediaUrl;
    private int castCount;
    MediaPlayer audioPlayer;
    private AndroidAutoPlayer castManager2;
    private double lastPosition;
    VideoEntry currentEntry;
    private Map lastHeaders;
    protected boolean resolveMediaInfo;
    private TubioWebView webView;
    private Toolbar toolbar;
    protected String lastUrl;
    public String connectedDeviceType;
    private boolean controlsInitialized;
    protected boolean castRequested;
    private DrawerLayout drawerLayout;
    private boolean restoredState;
    private String pendingUrl;
    private String currentVideoUrl;
    private AutoCompleteTextView urlInput;
    private int retryCount;
    protected String mimeType;
    private String fallbackMimeType;
    protected long durationMs;
    boolean stopSent;
    private long fallbackDuration;
    protected boolean castingActive;
    private boolean backPressed;
    protected boolean adsLoaded;
    protected Bitmap artwork;
    private double duration;
    protected boolean isLocalFile;
    private boolean loginPromptShown;
    private Timer progressTimer;
    FrameLayout adContainer;
    private DiscoveryTask delayedTask;
    Timer retryTimer;
    private boolean requestDesktop;
    private String currentUrl = "";
    private String currentTitle = "";
    private String fallbackUrl = "";
    private Menu optionsMenu = null;
    private boolean menuRefreshPending = false;
    private int connectAttempts = 0;
    private boolean errorShown = false;
    private boolean adsStarted = false;
    public boolean altNavigation = false;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    final Handler messageHandler = new BillingConnectHandler(this);
    protected boolean seekInProgress = false;
    protected boolean pageReady = false;
    protected ArrayList mediaList = new ArrayList<>();

    public enum ConnectionState {
        NOT_INITIALZIED, CONNECTED, NOT_CONNECTED
    }

    private static class MediaItem {
        public final String title;
        public final String url;
        public final String mimeType;
        public final boolean selected;

        private MediaItem(String title, String url, String mimeType, boolean selected) {
            this.title = title;
            this.url = url;
            this.mimeType = mimeType;
            this.selected = selected;
        }
    }

    /**
     * Called on each progress tick. Progress is in seconds, the unit of the seek bar. Any
     * exception is printed and dropped, so a bad tick never reaches the caller.
     */
    public void updateProgress(long progress, boolean stopPlayback) {
        try {
            // A stop request or a seek in progress ends the session. The bar is pinned to its max
            // so it reads as finished.
            if (stopPlayback || seekInProgress) {
                pageReady = false;
                updatePlaybackControls(true);
                seekBar.setProgress(seekBar.getMax());
                handleSessionEnd();
            } else {
                // A value past the bar's max is not shown. The current bar value replaces it, and
                // the adsLoaded check below uses that value.
                if (progress > seekBar.getMax()) {
                    progress = seekBar.getProgress();
                } else {
                    seekBar.setProgress((int) progress);
                    if (castingActive && playAudioOnDevice && audioPlayerReady && audioPlayer.isPlaying()) {
                        int pos1 = seekBar.getProgress() * 1000;
                        int pos2 = audioPlayer.getCurrentPosition();
                        // Audio played on the device is kept in step with the cast position plus
                        // the offset (lastPosition - duration). For example, progress 60 gives
                        // 60000 ms. With offset 0 and audio at 56000 ms, the drift is 4000 ms.
                        int diff = (int) Math.round(Math.abs(pos1 + (lastPosition - duration) - pos2));
                        // Drift up to 3000 ms is tolerated, so small jitter does not cause
                        // constant seeking.
                        if (diff > 3000) {
                            int seekPos = (int) (pos1 + (lastPosition - duration));
                            audioPlayer.seekTo(seekPos);
                        }
                    }
                }
                // Runs once per session; refreshControlVisibility sets the flag.
                if (!controlsInitialized) {
                    refreshControlVisibility();
                }
                if (castingActive && castSession != null && castSession.getType() == 0) {
                    // True when under 15000 ms remain. For example, duration 600000 ms at progress
                    // 590 s leaves 10000 ms.
                    adsLoaded = (duration - progress * 1000L) < 15000.0;
                }
                // Each tick cancels and reschedules the task 1000 ms out. The task therefore runs
                // only after ticks stop arriving for a second.
                if (progressTimer != null) {
                    delayedTask.cancel();
                    progressTimer.purge();
                    delayedTask = new DiscoveryTask();
                    progressTimer.schedule(delayedTask, 1000L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If isCastReady throws, the cast is treated as not ready and the play/pause button is hidden.
     */
    protected void refreshControlVisibility() {
        boolean show = false;
        try {
            show = isCastReady();
        } catch (Exception e) {
            show = false;
        }
        findViewById(R.id.play_pause_button).setVisibility(show ? View.VISIBLE : View.GONE);
        controlsInitialized = true;
    }

    /**
     * The seek bar works in whole seconds. For example, durationMs 90500 gives max 90.
     */
    protected void updateDurationDisplay() {
        TextView textView = (TextView) findViewById(R.id.duration);
        if (textView != null) {
            textView.setText(formatTime(durationMs / 1000));
        }
        if (seekBar != null) {
            seekBar.setMax((int) durationMs / 1000);
            seekBar.setProgress(0);
            // Seeking needs a positive duration and a session. A type 3 session also needs
            // rokuScore of at least 11.5. ConfigFlags.seekRestriction must be 0.
            seekBar.setEnabled(durationMs > 0 && castSession != null
                    && (castSession.getType() != 3 || castSession.rokuScore >= 11.5) && ConfigFlags.seekRestriction == 0);
        }
    }

    /**
     * Switches on ordinal(), so the branches depend on the declaration order of the library's
     * TransportState constants.
     */
    public void handleTransportState(TransportState transportState) {
        switch (transportState.ordinal()) {
        case 0:
        case 6:
            if (localPlayer != null && localPlayer.isPlaying()) {
                updatePlaybackControls(false);
                localPlayer.stop();
                resetPlayerState();
                // stopSent lets the playlist skip fire at most once per playback. The skip happens
                // only for non-local media that was not started by a cast request.
                if (!stopSent && !castRequested && !isLocalFile) {
                    stopSent = true;
                    if (isYoutubePlaylist(currentUrl)) {
                        clickSkipButton();
                    }
                }
                maybeShowRatingDialog(false);
            }
            // Audio played on the device must stop with the remote playback.
            if (castingActive && playAudioOnDevice && audioPlayerReady && audioPlayer.isPlaying()) {
                audioPlayer.stop();
                return;
            }
            return;
        case 3:
            if (localPlayer != null && !localPlayer.isPaused()) {
                updatePlaybackControls(true);
                return;
            }
            return;
        case 1:
            if (localPlayer != null && localPlayer.isPaused()) {
                updatePlaybackControls(false);
                return;
            }
            return;
        default:
            return;
        }
    }

    /**
     * A null URL is ignored. Page state, fallback streams, the search icon and the user agent are
     * all set before the page is loaded.
     */
    protected void loadUrl(String urlToLoad) {
        if (urlToLoad != null) {
            if (this.webView != null) {
                this.webView.resetPage();
            }
            // While something is playing, the fallback streams are kept and flagged. Otherwise
            // they are discarded for the new page.
            if (getActivePlayer() != null && getActivePlayer().isPlaying()) {
                this.hasFallbacks = true;
            } else if (this.fallbackStreams != null) {
                this.fallbackStreams.clear();
            }
            if (1 == 0) {
                if (this.adContainer != null && this.adContainer.getVisibility() == View.VISIBLE) {
                    this.adContainer.setVisibility(View.GONE);
                }
            }
            ImageView searchIcon = (ImageView) findViewById(R.id.image_search);
            if (searchIcon != null && searchIcon.getVisibility() == View.VISIBLE) {
                searchIcon.setVisibility(View.GONE);
            }
            String finalUrl = urlToLoad.startsWith("http") ? urlToLoad : "http://" + urlToLoad;
            // The agent is set before loadPage so the first request carries it. Desktop mode
            // always wins. Otherwise the URL picks the iOS agent, the mobile agent or the WebView
            // default.
            if (!this.requestDesktop) {
                if (TubioWebView.requiresIosAgent(finalUrl)) {
                    setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 18_7 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148");
                } else {
                    setUserAgent(TubioWebView.requiresMobileAgent(finalUrl)
                            ? "Mozilla/5.0 (Linux; Android 5.0.0; ARM; iPhone; iPhone OS 5_0_0;) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/10.0.5 Mobile Safari/600.1.4"
                            : WebSettings.getDefaultUserAgent(this));
                }
            } else {
                setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36");
            }
            if (this.drawerLayout != null) {
                this.drawerLayout.h();
            }
            this.artwork = null;
            if (this.webView != null) {
                this.webView.loadPage(finalUrl, null);
            }
            this.backPressed = false;
            if (this.urlInput != null) {
                // Hides the keyboard and shows the URL that was actually loaded, including any
                // added prefix.
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                imm.hideSoftInputFromWindow(this.urlInput.getWindowToken(), 0);
                this.urlInput.setText(finalUrl);
            }
        }
    }

    /**
     * Acts only when the page URL differs from currentUrl or a back step is forced. A null page
     * URL does nothing.
     */
    public void handleBackNavigation(boolean goBack) {
        String url = webView.getUrl();
        if (url != null) {
            if (currentUrl == null || !currentUrl.equals(url) || goBack) {
                if (goBack) {
                    if (webView.canNavigateBack()) {
                        webView.navigateBack();
                    }
                } else {
                    onUrlChanged(url);
                    if (url.equals("about:blank")) {
                        // A blank page starts fresh history, so back cannot return to earlier
                        // pages.
                        webView.clearPageHistory();
                    }
                }
                if (optionsMenu != null) {
                    updateMenu();
                } else {
                    // The menu does not exist yet. The flag lets it be refreshed once it is
                    // created.
                    menuRefreshPending = true;
                }
                // Media found on the previous page no longer applies.
                this.mediaList.clear();
                refreshMediaList();
            }
        }
    }

    public PlayerSession getCastSession() {
        return castSession;
    }

    protected void requestAudioFocus2() {
        ((AudioManager) getSystemService("audio")).requestAudioFocus(this.audioFocusListener, 3, 2);
    }

    @Override
    public void onSessionRemoved(String id) {
        // A session built from the id alone is compared with the current one, which is dropped on
        // a match.
        PlayerSession session = new PlayerSession("", id, "", 0.0);
        if (this.castSession != null && this.castSession.equals(session)) {
            this.castSession = null;
        }
        removeVideoFromList(session);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it. The match is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    @Override
    public void onPlayerLost(RemoteMediaPlayer player) {
        PlayerSession session = new PlayerSession(player);
        if (this.castSession != null && this.castSession.equals(session)) {
            this.castSession = null;
        }
        removeVideoFromList(session);
        // Keeps the count of known players in step with removals.
        this.castCount--;
    }

    @Override
    public void onDeviceFound(Device device) {
        if (device == null) {
            return;
        }
        // The current session is cleared only if it is type 0 and holds this same UPnP device. If
        // getUpnpDevice throws, it counts as no match.
        if (this.castSession != null) {
            boolean isDlnaSession = this.castSession.getType() == 0;
            Device castDevice = null;
            try {
                castDevice = this.castSession.getUpnpDevice();
            } catch (Exception e) {
            }

            if (isDlnaSession && castDevice != null && castDevice.equals(device)) {
                this.castSession = null;
            }
        }
        // The device's entry is removed from the list in every case.
        removeVideoFromList(new PlayerSession(device));
    }

    public void playUrl(String url) {
        // When not casting, media with a known duration under 3000 ms (for example 2500 ms) is not
        // played.
        if (!this.castingActive && this.durationMs > 0 && this.durationMs < 3000) {
            dismissProgressDialog();
            return;
        }
        if (this.castSession == null) {
            dismissProgressDialog();
            openDeviceChooser(url);
            return;
        }
        if (this.castSession.getType() == 6) {
            if (this.isLocalFile) {
                File share = new File(url);
                Uri contentUri;
                try {
                    // Throws IllegalArgumentException for a file outside the provider's paths.
                    // Playback is then silently skipped.
                    contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", share);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read the
                // content URI. If no app handles the intent, nothing happens.
                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(contentUri, this.mimeType).addFlags(1);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                }
                return;
            }
            // For a non-local type 6 session, the page's own player is told to play.
            this.webView.runPlayerCommand("play");
            return;
        }
        if (this.castSession.getType() == 5) {
            // A type 5 session needs castManager2 with its service ready. Otherwise only
            // onConnected runs.
            if (this.castManager2 == null || !this.castManager2.isServiceReady()) {
                dismissProgressDialog();
                onConnected();
                return;
            }
        }
        this.castRequested = false;
        this.stopSent = false;
        // Images get no playback controls.
        if (this.mimeType == null || this.mimeType.indexOf("image") < 0) {
            updatePlaybackControls(false);
        }
        if (!this.castingActive && (this.durationMs <= 0 || this.durationMs == this.duration)) {
            dismissProgressDialog();
        }
        this.playAudioOnDevice = false;
        // Audio HLS that cannot play adaptively has two paths. A manifest URL switches to the
        // stored fallback stream. A type 0 session plays the audio on the device, asking first
        // unless dontAskAlternateAudio is set.
        if (this.castingActive && !canPlayAdaptive()) {
            if (this.lastMediaUrl != null && MediaInfoFetcher.isAudioHls(this.lastMediaUrl)) {
                if (isGoogleVideoManifest(url)) {
                    if (this.fallbackUrl == null || isYoutubeWebUrl(this.fallbackUrl)) {
                        dismissProgressDialog();
                        showErrorDialog(getResources().getString(R.string.error_title),
                                String.format(getResources().getString(R.string.error_video_not_supported), Integer.valueOf(-1463)));
                        return;
                    }
                    // The fallback replaces the URL, MIME type and duration together, so all three
                    // stay consistent.
                    this.castingActive = false;
                    url = this.fallbackUrl;
                    this.mimeType = this.fallbackMimeType;
                    this.durationMs = this.fallbackDuration;
                } else if (this.castSession != null && this.castSession.getType() == 0) {
                    this.playAudioOnDevice = true;
                    if (!this.dontAskAlternateAudio) {
                        showAlternateAudioDialog(url);
                        return;
                    }
                }
            }
        }
        startCast(url);
    }

    @Override
    public void onRouteAdded(androidx.mediarouter.media.Q_2 router, androidx.mediarouter.media.Q_2.h_2 route) {
        addVideoToList(new PlayerSession(route));
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back is handled on key up. Fullscreen is left first, then web history is used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.backPressed = false;
                if (this.webView != null && this.webView.isFullscreen()) {
                    exitFullscreen();
                    return true;
                } else if (this.webView == null) {
                    return super.dispatchKeyEvent(event);
                } else {
                    WebBackForwardList webBackForwardList = this.webView.getNavigationHistory();
                    // History at index 1 with a blank first entry means only the first real page
                    // is open. Back then leaves instead of returning to the blank page.
                    boolean isInitialState = webBackForwardList.getCurrentIndex() == 1 && webBackForwardList
                            .getItemAtIndex(0).getUrl().equals("about:blank");
                    if (this.webView.canNavigateBack() && !isInitialState) {
                        if (this.drawerLayout.F(3)) {
                            this.drawerLayout.h();
                        } else {
                            handleBackNavigation(true);
                        }
                        return true;
                    }
                    // With no page to go back to, history is dropped and a blank page is loaded
                    // unless one is already first.
                    this.webView.clearPageHistory();
                    if (webBackForwardList.getSize() >= 1 && !webBackForwardList
                            .getItemAtIndex(0).getUrl().equals("about:blank")) {
                        this.webView.loadPage(
                                "about:blank", null);
                    }
                    ImageView imageSearch = (ImageView) findViewById(R.id.image_search);
                    // If the search screen is already showing, or the icon is absent, the default
                    // back handling runs.
                    if (imageSearch == null || imageSearch.getVisibility() == View.VISIBLE) {
                        return super.dispatchKeyEvent(event);
                    }
                    // Shows the search screen again and consumes the key.
                    new Handler().postDelayed(createCloseDrawerTask(), 100);
                    imageSearch.setVisibility(View.VISIBLE);
                    this.urlInput.setText("");
                    if (1 == 0) {
                        if (this.adContainer != null && this.adContainer.getVisibility() != View.VISIBLE) {
                            this.adContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // While a player is playing, volume keys change its volume by 2 steps on key up. Key
            // down is consumed so the system volume stays put. When audio plays on the device, the
            // system handles the keys.
            MediaControl player = getActivePlayer();
            if (player != null && player.isPlaying()) {
                if (castingActive && playAudioOnDevice && audioPlayerReady && audioPlayer.isPlaying()) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    long d = -2L;
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        d = 2L;
                    }
                    return player.adjustVolume(d);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConnectionError(final String message) {
        int attempts = connectAttempts;
        // Retry the connection a few times before reporting the failure
        if (attempts < 4) {
            // Attempts 0 to 3 reconnect, so the fifth error is the first one reported. The counter
            // is then reset for the next connection.
            attempts++;
            connectAttempts = attempts;
            // While casting, altNavigation is flipped on each retry, so consecutive attempts
            // alternate its value.
            if (castingActive) {
                altNavigation ^= true;
            }
            localPlayer.connect(castSession.getUpnpDevice());
            return;
        }
        connectAttempts = 0;
        // Dialogs must be shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.this.resetPlayerState();
                BrowserActivity.this.errorShown = true;
                // "serviceBinder is null", or a missing session or device type, gets the generic
                // error message.
                if (!message.equalsIgnoreCase("serviceBinder is null") && BrowserActivity.this.castSession != null) {
                    BrowserActivity activity = BrowserActivity.this;
                    if (activity.connectedDeviceType != null) {
                        activity.showErrorDialog(activity.getResources().getString(R.string.error_title),
                                String.format(BrowserActivity.this.getResources().getString(2131952074),
                                BrowserActivity.this.castSession.toString(), BrowserActivity.this.connectedDeviceType.toUpperCase()));
                        return;
                    }
                }
                BrowserActivity activity = BrowserActivity.this;
                activity.showErrorDialog(activity.getResources().getString(R.string.error_title),
                        BrowserActivity.this.getResources().getString(2131951885));
            }
        });
    }

    public String getDeviceLabel() {
        return String.format(getResources().getString(2131951893), getDeviceName());
    }

    @Override
    public void onConnected() {
        showMessage(2131952113);
    }

    protected void onMediaDetected(final String url, final Map headers, final String source, String type, long length,
            final boolean autoPlay) {
        if (url != null && !url.startsWith("file://") && !url.startsWith("data:")) {
            if (delayedRetryEnabled) {
                Timer timer = this.retryTimer;
                if (timer != null) {
                    timer.cancel();
                    this.retryTimer.purge();
                    this.retryTimer = null;
                }
            }
            if (url.endsWith("youtube.com/#/user/undefined")) {
                // The first such URL resets the session and shows a message. Later ones are
                // ignored.
                if (!loginPromptShown) {
                    loginPromptShown = true;
                    this.webView.resetSession();
                    showMessage(2131952124);
                    return;
                }
            } else {
                if (isYoutubeSite(this.currentUrl) && !requestDesktop) {
                    // Needs a video id on the page, and skips URLs that CastManager says to
                    // ignore.
                    if (getVideoIdFromPage() == null || CastManager.getInstance().shouldIgnore(url, this.currentUrl)) {
                        return;
                    }
                    String previousUrl = fallbackUrl;
                    if (previousUrl != null && !StringHelper.isEmpty(previousUrl) && !castRequested) {
                        String previousKey = extractStreamKey(fallbackUrl);
                        String newKey = extractStreamKey(url);
                        // A stream with the same key as the stored fallback is a duplicate.
                        if (previousKey.equals(newKey)) {
                            return;
                        }
                        if (isYoutubeWebUrl(previousKey) && isTimedSegmentKey(newKey)) {
                            // The text before the first '_' is read as seconds. If it is within
                            // 1000 ms of lastPosition, the URL only replaces the fallback. For
                            // example, "12.5" gives 12500 ms against lastPosition 12000. Parse
                            // errors are ignored.
                            String seconds = newKey.substring(0, newKey.indexOf(95));
                            try {
                                if (Math.abs(Double.parseDouble(seconds) * 1000.0 - lastPosition) < 1000.0) {
                                    fallbackUrl = url;
                                    return;
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
                if (type != null && type.equalsIgnoreCase("application/vnd.yt-ump")) {
                    if (isYoutubeSite(this.currentUrl)) {
                        String previousUrl = fallbackUrl;
                        if (previousUrl == null || StringHelper.isEmpty(previousUrl) || !fallbackUrl.equals(url)) {
                            fallbackUrl = url;
                            mimeType = type;
                            lastHeaders = headers;
                            castingActive = true;
                            currentVideoUrl = getVideoIdFromPage();
                            // After 1700 ms the stream is loaded if ready, otherwise it is treated
                            // as a failure.
                            retryCount = 100;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (BrowserActivity.isStreamReady(BrowserActivity.this)) {
                                        BrowserActivity activity = BrowserActivity.this;
                                        activity.loadVideoStream(activity.currentVideoUrl);
                                        return;
                                    }
                                    BrowserActivity.this.handleStreamFailure(null);
                                }
                            }, 1700L);
                        }
                    }
                } else {
                    // Without media-info resolution, or on that video site, the media goes
                    // straight to processMedia.
                    if (!resolveMediaInfo || isYoutubeSite(this.currentUrl)) {
                        processMedia(url, headers, source, type, length, false);
                        return;
                    }
                    // A known type and a positive length skip the network fetch.
                    if (type != null && length > 0L) {
                        dismissProgressDialog();
                        MediaInfo info = new MediaInfo();
                        info.url = url;
                        info.mimeType = type;
                        info.contentLength = length;
                        castMedia(url, headers, source, info, autoPlay);
                    } else {
                        MediaInfoFetcher.fetchMediaInfo(url, headers, new MediaInfoCallback() {
                            @Override
                            public void onError(Exception e) {
                                // A failed fetch still casts, just with null info.
                                AppLogger.logError("Tubio", e);
                                BrowserActivity.this.dismissProgressDialog();
                                BrowserActivity.this.castMedia(url, headers, source, null, autoPlay);
                            }

                            @Override
                            public void onResult(MediaInfo info) {
                                BrowserActivity.this.dismissProgressDialog();
                                BrowserActivity.this.castMedia(url, headers, source, info, autoPlay);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable e) {
        dismissProgressDialog();
    }

    /**
     * Reads the "_data" column of the first row. Any failure, or a null or empty cursor, yields
     * null.
     */
    public String getFilePathFromUri(Uri uri) {
        String path = null;
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = new CursorLoader(this, uri, projection, null, null, null).
                    loadInBackground();
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With delayed retry on, the current entry's URL (null if there is no entry) is retried after
     * 15000 ms. Otherwise the retry runs at once.
     */
    public void scheduleRetry() {
        if (delayedRetryEnabled) {
            VideoEntry entry = currentEntry;
            String entryUrl = entry == null ? null : entry.url;
            RetryTask task = new RetryTask(this, entryUrl);
            (retryTimer = new Timer()).schedule(task, 15000L);
            return;
        }
        retryPlayback();
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public void onCastDeviceRemoved(ConnectionInfo device) {
        PlayerSession session = new PlayerSession(device);
        if (this.castSession != null && this.castSession.equals(session)) {
            this.castSession = null;
        }
        removeVideoFromList(session);
    }

    @Override
    public void onCancelled() {
    }
}
