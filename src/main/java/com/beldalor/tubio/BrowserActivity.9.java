package com.beldalor.tubio;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.beldalor.util.Downloader;
import com.beldalor.util.LocalHttpServer;
import com.beldalor.util.RetainedStateFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.TransportState;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener, PlayerCallbacks, PlaybackStatusListener, ConnectionListener, ControllerListener, PlayerDiscoveryListener, PlaybackListener, SubtitleListener, Downloader.ProgressCallback,
        ProviderInstaller.ProviderInstallListener, q1.k_2 {
    private PlayerSession castSession;

    private QualityMode videoQuality;

    private UpnpController upnpController;

    private boolean adBlockEnabled;

    private Bitmap thumbnail;

    com.android.billingclient.api.a_2 billingClient;

    protected boolean allowPopups;

    private PowerManager.WakeLock wakeLock;

    private List subtitleTracks;

    private boolean subtitleTracksStale;

    private boolean delayedRetryEnabled;

    boolean playAudioOnDevice;

    private ChromecastStreamer chromecastStreamer;

    private CastController castController;

    boolean audioPlayerReady;

    private CastManager castManager;

    MediaPlayer audioPlayer;

    private RendererManager rendererManager;

    private double lastPosition;

    PlaybackNotification playbackNotification;

    protected boolean showVideoList;

    private TubioWebView webView;

    private ProgressDialog progressDialog;

    private Toolbar toolbar;

    protected String userAgent;

    protected boolean castRequested;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private AutoCompleteTextView urlInput;

    private int retryCount;

    protected long durationMs;

    boolean stopSent;

    private long lastUpdateTime;

    protected boolean castingActive;

    protected boolean audioOnly;

    protected boolean castingAudio;

    private double duration;

    protected boolean isLocalFile;

    private boolean reloadRequired;

    private Timer progressTimer;

    FrameLayout adContainer;

    private String artist;

    private String thumbnailUrl;

    AdView bannerAd;

    public String purchaseToken;

    private boolean requestDesktop;

    private String currentUrl = "";

    private String currentTitle = "";

    private Menu optionsMenu = null;

    private String title = "Tubio playback";

    private boolean autoplay = false;

    private boolean premium = false;

    private boolean ispromoChecked = false;

    private boolean drawerSyncPending = false;

    protected boolean seekInProgress = false;

    protected ArrayList castDevices = new ArrayList<>();

    /**
     * Ordinals are stored under AUTO_QUALITY, so reordering or inserting constants changes what
     * saved settings mean.
     */
    public enum QualityMode {
        SD, HD720, HD1080, MP4_NOT_USED
    }

    /**
     * Immutable once built. findSubtitles always passes an empty language.
     */
    private static class CaptionTrack {
        public final String language;
        public final String label;
        public final String url;
        public final boolean isSrt;

        private CaptionTrack(String language, String label, String url, boolean isSrt) {
            this.language = language;
            this.label = label;
            this.url = url;
            this.isSrt = isSrt;
        }
    }

    @Override
    protected void onDestroy() {
        stopProgressTimer();
        // Each release is guarded so that one failure does not skip the others
        try {
            disconnectDevices();
        } catch (Exception e) {
        }
        try {
            // bannerAd and upnpController are not null-checked; when either is absent the catch
            // absorbs the failure and teardown continues.
            bannerAd.destroy();
        } catch (Exception e) {
        }
        try {
            upnpController.shutdown();
        } catch (Exception e) {
        }
        try {
            LocalHttpServer.getInstance().stop();
        } catch (Exception e) {
        }
        // The cleanup thread starts here and runs alongside the remaining releases rather than
        // after them.
        new Thread(new CleanupTask(this)).start();
        try {
            if (chromecastStreamer != null) {
                chromecastStreamer.release();
            }
        } catch (Exception e) {
        }
        try {
            if (castController != null) {
                castController.release();
            }
        } catch (Exception e) {
        }
        try {
            if (castManager != null) {
                castManager.release();
            }
        } catch (Exception e) {
        }
        try {
            if (rendererManager != null) {
                rendererManager.release();
            }
        } catch (Exception e) {
        }
        // The superclass runs before the web view is released.
        super.onDestroy();
        if (webView != null) {
            webView.release();
        }
        try {
            if (billingClient != null) {
                billingClient.b();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        persistSettings();
        final PlaybackController activePlayer = getActivePlayer();
        if (activePlayer != null && activePlayer.isPlaying()){
            if (wakeLock != null) {
                // The wake lock is taken only while the active player is playing. onResume
                // releases it when held.
                wakeLock.acquire();
            }
            // Set only when leaving the foreground during playback; onResume clears it.
            delayedRetryEnabled = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        Bundle viewState = null;
        try {
            // Uses the retained copy when it can be read and returns, so the superclass restores
            // only once. Any exception here falls back to the bundle the system passed in, which
            // onSaveInstanceState emptied of everything it had written.
            viewState = RetainedStateFragment.getInstance(getFragmentManager()).getState();
            super.onRestoreInstanceState(viewState);
            return;
        } catch (Exception ex) {
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (webView != null) {
            // The web view writes its state into the bundle before the clone below, so the
            // retained copy includes it.
            webView.saveInstanceState(savedInstanceState);
        }

        // Keep a copy in the retained fragment and hand the system an empty bundle
        RetainedStateFragment.getInstance(getFragmentManager()).setState((Bundle) savedInstanceState.clone());

        // Clearing must come after the clone; clearing first would leave the retained copy empty
        // as well.
        savedInstanceState.clear();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronize the state of the action drawer
        // indicator/affordance with the
        // drawer's state
        if (drawerToggle == null) {
            // The toggle may not exist yet, so the skipped syncState call is recorded instead of
            // made.
            drawerSyncPending = true;
        } else {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            drawerLayout.h();
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees every item first; drawerToggle must be set by the time the menu
        // is used.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {

            case 2131361872:
                // Flips the check mark, then writes the preference only when it differs from the
                // field. apply() saves asynchronously.
                item.setChecked(false == item.isChecked());
                if (showVideoList != item.isChecked()) {
                    showVideoList = item.isChecked();
                    getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean("SHOW_VIDEO_LIST", showVideoList).apply();
                }
                return true;
            case 2131361869:
                rateApp();
                return true;
            case 2131361844:
                showMessageDialog(getResources().getString(2131951646), String.format(getResources().getString(2131951645), getAppVersion()));
                return true;
            case 2131361860:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case 2131361868:
                getActivePlayer().pause();
                updateMenuIcons(true);
                // Device audio follows the active player, but only while casting with device audio
                // enabled and prepared.
                if (castingActive && playAudioOnDevice && audioPlayerReady) {
                    if (audioPlayer.isPlaying()) {
                        if (getActivePlayer().isPaused()) {
                            audioPlayer.pause();
                        } else {
                            audioPlayer.start();
                        }
                    }
                }
                return true;
            case 2131361873:
                getActivePlayer().stop();
                resetPlayerState();
                if (castingActive && playAudioOnDevice && audioPlayerReady) {
                    if (audioPlayer.isPlaying()){
                        audioPlayer.stop();
                    }
                }
                maybeShowRatingDialog(true);
                return true;
            case 2131361870:
                // Sessions whose device type is 2 have current playback stopped before resuming.
                if (castSession != null && castSession.getDeviceType() == 2) {
                    stopCurrentPlayback();
                }
                return resumePlayback(false, false);
            case 2131362399:
                openDeviceChooser(null);
                return true;
            case 2131361862:
                if ( hasMediaPermission() ) {
                    pickMediaFile();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, 
                        Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return true;

            case 2131361845:
                item.setChecked(false == item.isChecked());
                if (adBlockEnabled != item.isChecked()) {
                    adBlockEnabled = item.isChecked();
                    getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean("BLOCK_ADS", adBlockEnabled).apply();
                    webView.setAdblockEnabled(adBlockEnabled);
                    webView.reloadPage();                }
                return true;
            case 2131361846:
                item.setChecked(false == item.isChecked());
                if (allowPopups != item.isChecked()) {
                    allowPopups = item.isChecked();
                    getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean("ALLOW_POPUPS", allowPopups).apply();
                }
                return true;
            case 2131361854:
                return showBuyDialog();
            case 2131361857:
                item.setChecked(false == item.isChecked());
                if (requestDesktop != item.isChecked()){
                    requestDesktop = item.isChecked();
                    getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean("REQUEST_DESKTOP", requestDesktop).apply();
                    // setUserAgent ignores an unchanged string; the reload makes the page fetch
                    // again with the new agent.
                    setUserAgent(requestDesktop ? "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36"
                            : WebSettings.getDefaultUserAgent(this));
                    reloadRequired = true;
                    webView.reloadPage();
                }
                return true;
            case 2131361871:
                return true;
            case 2131361859:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tubio for Android customer feedback");
                emailIntent.setType("text/html"); 
                startActivity(Intent.createChooser(emailIntent, "Send mail"));
                return true;
            // Each quality item sets the mode first, so saveQualitySelection sees the new value.
            case 2131362413:
                videoQuality = QualityMode.HD1080;
                saveQualitySelection(item);
                return true;
            case 2131362414:
                videoQuality = QualityMode.HD720;
                saveQualitySelection(item);
                return true;
            case 2131362416:
                videoQuality = QualityMode.SD;
                saveQualitySelection(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents without the TUBIO_APP extra are URL loads. The extra values match the actions
        // placed on the playback notification; unknown values are ignored.
        if (intent != null) {
            String message = intent.getStringExtra("TUBIO_APP");
            if (message == null) {
                super.onNewIntent(intent);
                loadUrlInWebView(getIntentUrl(intent));
            } else if (message.equals("com.beldalor.tubio.replay")) {
                replay();
            } else if (message.equals("com.beldalor.tubio.stop")) {
                stopPlayback();
            } else if (message.equals("com.beldalor.tubio.pause") || message.equals("com.beldalor.tubio.play")) {
                togglePause();
            } else if (message.equals("com.beldalor.tubio.next")) {
                next();
            } else if (message.equals("com.beldalor.tubio.previous")) {
                previous();
            }
        }
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // For recoverable errors, startup continues from the dialog's cancel callback instead of
        // immediately.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, this, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    continueStartup();
                }
            });
            return;
        }
        continueStartup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            // The focus listener is added only while the ad container is visible and the observer
            // is still alive.
            if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                ViewTreeObserver viewTreeObserver = bannerAd.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnWindowFocusChangeListener(new WindowFocusLayoutListener(this));
                }
            }
        }
        runWhenViewReady(null);
        delayedRetryEnabled = false;
        // Release the wake lock taken while playing in the background
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // A page with videos but no session gets its playback session restored.
        if (webView != null && webView.hasVideos() && castSession == null) {
            restorePlaybackSession();
        }
        PlayNotificationService service = PlayNotificationService.getInstance();
        // An instance that exists but is not running is stopped and dropped, so a fresh service is
        // started whenever none is running.
        if (service != null && !isServiceRunning(PlayNotificationService.class)) {
            service.stopSelf();
            service = null;
        }
        if (service == null) {
            startNotificationService();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDeviceAdded(Device d) {
        // Only devices whose UPnP type is MediaRenderer become sessions; all others are ignored.
        if (d.getType().getType().equals("MediaRenderer")) {
            PlayerSession controlPoint = new PlayerSession(d);
            addDevice(controlPoint);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The picker opens only if the first requested permission was granted; an empty
            // result, as on a cancelled request, does nothing.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickMediaFile();
            }
        }
    }

    public void updatePlaybackControls(boolean isPaused) {
        PlaybackController p = getActivePlayer();
        if (p != null) {
            p.setPaused(isPaused);
            MenuItem item = toolbar.getMenu().findItem(2131361868);
            if (item != null) {
                // When nothing plays the item is disabled and its icon is made transparent.
                item.setEnabled(p.isPlaying());
                if (p.isPlaying()){
                    item.setIcon(p.isPaused() ? 2131231407 : 2131231406);
                } else {
                    item.setIcon(android.R.color.transparent);
                }
            }
            if (playbackNotification != null && p.isPlaying()) {
                // Offers play while paused and pause while playing; these action strings return
                // through onNewIntent.
                playbackNotification.update(thumbnail,
                        getResources().getString(2131952076),
                        title, "com.beldalor.tubio.replay", p.isPaused()
                        ? "com.beldalor.tubio.play"
                        : "com.beldalor.tubio.pause",
                        "com.beldalor.tubio.stop", "");
                playbackNotification.setPaused(getActivePlayer().isPaused());
            }
        }
    }
    
    @Override
    public void onProgress(double percent) {
        // percent is a fraction; 0.4567 becomes 45, truncated rather than rounded.
        final int progress = (int) (percent * 100);

        // The UI is updated on the main thread, and only when the value changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.getProgress() != progress) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    public void handleSessionEnd() {
        if (castSession == null) {
            return;
        }
        // Device type 0 ends through the web view. Other types stop the player, except type 3,
        // which stops through castController.
        if (castSession.getDeviceType() != 0) {
            updatePlaybackControls(false);
            if (castSession.getDeviceType() != 3) {
                getActivePlayer().stop();
            } else {
                castController.stopCasting(false);
            }
           
            resetPlayerState();

            maybeShowRatingDialog(false);
        } else {
            if (seekInProgress) {
                handleTransportState(TransportState.STOPPED);
            }
            if (webView != null) webView.onPlaybackStopped();
        }
        // stopSent limits this to once until it is cleared elsewhere; local files never set it.
        if (!stopSent && !castRequested) {
            if (!isLocalFile) {
                stopSent = true;
                if (isYoutubePlaylist(currentUrl)){
                    clickSkipButton();
                }
            }
        }
    }

    public void updatePosition(long ms, boolean fromAd) {
        // Non-positive values are ignored. Values from an ad are also ignored when h1.b_2.e is 0
        // and a position is already recorded.
        if (ms <= 0 || (fromAd && h1.b_2.e == 0 && lastPosition > 0) ) {
            return;
        }
        
        // Ad values update the duration fields but never lastPosition. For example,
        // updatePosition(90000, false) sets all three to 90000.
        if (!fromAd) {
            lastPosition = ms;
        }
        durationMs = ms;
        duration = ms;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDurationDisplay();
                scheduleRefresh();
            }
        });
    }

    @Override
    public void onLocalFileSelected(File file) {
        String filename = file.getAbsolutePath();
        loadMetadata(filename);
    }

    protected void findSubtitles(String url) {
        final Pattern srtPattern = Pattern.compile("[^A-Za-z0-9]srt[^A-Za-z0-9]", Pattern.CASE_INSENSITIVE);
        final Pattern vttPattern = Pattern.compile("[^A-Za-z0-9]vtt[^A-Za-z0-9]", Pattern.CASE_INSENSITIVE);
        final Pattern srtEndPattern = Pattern.compile("[^A-Za-z0-9]srt(\\s|$)", Pattern.CASE_INSENSITIVE);
        final Pattern vttEndPattern = Pattern.compile("[^A-Za-z0-9]vtt(\\s|$)",  Pattern.CASE_INSENSITIVE);
        if (srtPattern.matcher(url).find() ||
                vttPattern.matcher(url).find() ||
                    srtEndPattern.matcher(url).find() ||
                        vttEndPattern.matcher(url).find() ) {
                try {
                    // A HEAD request checks the URL without fetching the body. This is blocking
                    // network I/O, which Android rejects on the main thread, so callers must run
                    // it off the main thread.
                    HttpHead httpHead = new HttpHead(url);// execute the request
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpHead);
                    int responseCode = httpResponse.getStatusLine().getStatusCode();
                    // Only these status codes add a track; any other code, or any exception, adds
                    // nothing.
                    if (responseCode == 200 ||
                            responseCode == 301 ||
                                responseCode == 302 ||
                                    responseCode == 305 ||
                                        responseCode == 304 ||
                                            responseCode == 307) {
                        // The list is created lazily. A stale list is cleared once, just before
                        // the first new track is added.
                        if (null == subtitleTracks) {
                            subtitleTracks = new ArrayList();
                        } else if (subtitleTracksStale) {
                            subtitleTracks.clear();
                            subtitleTracksStale = false;
                        }
                        // Tracks that match neither srt pattern are marked as not SRT.
                        subtitleTracks.add(new CaptionTrack("", getResources().getString(2131952132), url, 
                                srtPattern.matcher(url).find() || srtEndPattern.matcher(url).find()));
                    }
                } catch (Exception exc) {
                }
            }
    }

    protected void setAddressText(String url) {
        currentUrl = url;
        try {
            // currentUrl is updated even when the text field cannot be set.
            urlInput.setText(url);
        } catch(Exception exc){ 
        }
    }

    @Override
    public void next() {
    }

    void setUserAgent(String text) {
        // The first call always applies, since userAgent starts null. Without a web view only the
        // field changes.
        if (null == userAgent || !userAgent.equals(text)) {
            userAgent = text;
            if (null != webView){
                webView.setUserAgentString(text);
            }
        }
    }

    @Override
    public void t(com.android.billingclient.api.d_2 billingResult, List list) {
        loadPreferences();
    
        // The promo flag is read from preferences only until it is found true, then kept in
        // memory.
        if (!ispromoChecked) {
            ispromoChecked = getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).getBoolean("ispromo", false);
        }

        // A promo grants premium without looking at the billing result or purchases.
        if (ispromoChecked) {
            premium = true;
            loadQualityPreference(getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMenu();
                }
            });
            return;
        } else if (billingResult.c() >= 0) {
            premium = false;
            // Any non-zero code, or a null list, leaves premium false. Code 7 gets its own
            // message. The early return skips the menu refresh at the end.
            if (billingResult.c() != 0 || list == null) {
                if (billingResult.c() == 7) {
                    showMessageDialog(getResources().getString(2131952118), getResources().getString(2131951653));
                } else {
                    showMessageDialog(getResources().getString(2131951685), getResources().getString(2131951686));
                }
                loadQualityPreference(getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE));
                return;
            }
            for (int j = 0; j < list.size(); ++j) {
                q1.i_2 purchase = (q1.i_2) list.get(j);
                String sku = null;
                ArrayList skuList = purchase.e();
                if (skuList != null && skuList.size() > 0)
                    sku = (String) skuList.get(0);
                // Counts only a purchase whose first SKU is premium_version, ignoring case, and
                // whose b() is 1. The loop stops at the first match.
                if (sku == null || !sku.equalsIgnoreCase("premium_version") || purchase.b() != 1) {
                    continue;
                }
                premium = true;
                purchaseToken = purchase.c();
                // Unacknowledged purchases are acknowledged. The UI changes run in the
                // acknowledgement callback, posted to the main thread.
                if (!purchase.f()) {
                    q1.a_2 acknowledgePurchaseParams
                            = q1.a_2.b()
                                    .b(purchaseToken)
                                    .a();
                    billingClient.a(acknowledgePurchaseParams, new q1.b_2() {
                        @Override
                        public void a(com.android.billingclient.api.d_2 acknowledgeResult) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adContainer.setVisibility(View.GONE);

                                    showMessageDialog(getResources().getString(2131952118), getResources().getString(2131952119));
                                    refreshOptionsMenu();
                                }
                            });
                        }
                    });
                }
                break;
            }
            // ispremium is only ever written true here, never reset to false.
            if (premium) {
                getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).edit().putBoolean("ispremium", true).apply();
            }
            loadQualityPreference(getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE));
        } else {
            // Negative result codes fall back to the last saved premium flag.
            premium = getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE).getBoolean("ispremium", false);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshMenu();
            }
        });
    }
    
    void loadQualityPreference(SharedPreferences sp) {
        if (1 == 0){
            videoQuality = QualityMode.SD;
        } else if (sp.contains("AUTO_QUALITY")){
            // The stored int indexes QualityMode directly, defaulting to HD720's ordinal. Without
            // AUTO_QUALITY, USE_SD chooses SD, otherwise HD720.
            videoQuality = QualityMode.values()[sp.getInt("AUTO_QUALITY", QualityMode.HD720.ordinal())];
        } else {
            videoQuality = sp.getBoolean("USE_SD", false) ?  QualityMode.SD :  QualityMode.HD720;
        }
    }

    @Override
    public void onConnectionCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onRemoteDeviceAdded(String url, String name, String model, double version) {
        PlayerSession controlPoint = new PlayerSession(url, name, model, version);
        addDevice(controlPoint);
    }

}
