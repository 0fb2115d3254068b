package com.beldalor.tubio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callbacks.ActivityListener;
import com.beldalor.util.Downloader;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.ump.FormError;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import json.JsonWrapper;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener, PlayerCallbacks, DeviceDiscoveryListener, MediaRouterCallback, StreamListener, CastSessionListener, FileHandler, PlaybackControls, Downloader.ProgressCallback, ProviderInstaller.ProviderInstallListener, ActivityListener {

    protected static int defaultSignatureTimestamp;
    private static int signatureTimestamp;
    protected static String visitorId;
    static Map pendingHeaders;
    public static String pendingToken;
    public static String VIDEOS_PAGE_TAG = "PAGE_VIDEOS";
    private CastDevice selectedDevice;
    private QualityMode qualityMode;
    private ArrayAdapter adapter;
    private boolean adBlockEnabled;
    private ShareActionProvider shareActionProvider;
    private Bitmap thumbnail;
    protected boolean allowPopups;
    private TextView statusView;
    private int appVersion;
    private String contentType;
    PlaybackNotification playbackNotification;
    private MetadataTask metadataTask;
    private FallbackLoadTask loadTask;
    private Map extraHeaders;
    protected boolean menuExtraChecked;
    private TubioWebView webView;
    private ProgressDialog progressDialog;
    protected String pageTitle;
    public String sharedUrl;
    public String sharedTitle;
    protected boolean playbackStopped;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    public int remainingCount;
    private String lastPageUrl;
    protected String mimeType;
    private String initialMimeType;
    protected long durationMs;
    private long lastUpdateTime;
    protected boolean castingActive;
    protected boolean audioOnly2;
    private double playbackRate;
    private CastDevice footerItem;
    protected boolean isLocalFile;
    FrameLayout adContainer;
    AdView bannerAd;
    public String adSlotId;
    private boolean menuOptionChecked;
    private String currentUrl = "";
    private String fallbackUrl = "";
    private Menu optionsMenu = null;
    private String notificationTitle = "Tubio playback";
    private boolean rated = false;
    private boolean dontShowRating = false;
    boolean buyDontShow = false;
    private boolean remindLater = false;
    private boolean skipNotificationRebuild = false;
    private volatile boolean adsLoaded2 = false;
    private volatile boolean canRequestAds = false;
    private boolean adsLoaded3 = false;
    private ConnectionState connectionState = ConnectionState.NOT_INITIALZIED;
    protected ArrayList videoList = new ArrayList<>();

    /**
     * Images get no playback notification.
     */
    final void showPlaybackNotification() {
        String type = mimeType;
        if (type != null && type.indexOf("image") >= 0)
            return;
        // skipNotificationRebuild keeps the existing notification for one call only, because it is
        // reset right after.
        if (!skipNotificationRebuild) {
            playbackNotification = new PlaybackNotification(this, this, thumbnail, durationMs / 1000L,
                    getResources().getString(2131952076), notificationTitle, false,
                    "com.beldalor.tubio.replay", "com.beldalor.tubio.pause", "com.beldalor.tubio.stop", "");
        }
        skipNotificationRebuild = false;
        updateMenuIcons(true);
        scheduleRefresh();
        dismissProgressDialog();
    }

    private void exitFullscreen() {
        // The standard exit is tried first, then the moz- and webkit-prefixed ones. Nothing
        // happens when none exists.
        webView.runScript("(function() { if(document.exitFullscreen) {    document.exitFullscreen();  } else if(document.mozCancelFullScreen) {    document.mozCancelFullScreen();  } else if(document.webkitExitFullscreen) {    document.webkitExitFullscreen();\n  } })();",
                null);
    }

    public static void showAdContainer(final BrowserActivity a) {
        // The ad container is only ever shown while something is playing. It is never hidden here.
        if (a.isPlayingNow()) {
            a.adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This walks the whole subtree depth-first, starting with v itself.
     */
    public static void disableFitsSystemWindowsRecursively(View v) {
        v.setFitsSystemWindows(false);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                disableFitsSystemWindowsRecursively(vg.getChildAt(i));
        }
    }

    public static void onAdsEnabledChanged(boolean isAdFree) {
    }

    public static void handleConsentError(FormError formError) {
    }

    public static void playMediaFor(final BrowserActivity a, String url) {
        a.playMedia(url);
    }

    public static void onDeviceButtonClick(final BrowserActivity a, View view) {
        a.showDeviceDialog();
    }

    public static void postAttachWebView(final BrowserActivity a, ViewGroup webPage, Runnable callback) {
        webPage.post(new AttachWebViewRunnable(a, callback, webPage));
    }

    public static void handleFileFor(final BrowserActivity a, File file) {
        a.handleFile(file);
    }

    private void updateAdFreeState() {
    }

    private void addBannerView() {
        if (this.adContainer == null)
            return;
        this.bannerAd = new AdView(this);
        this.adContainer.addView(bannerAd);
    }

    private void tryStartAds() {
        // This runs at most once: both flags must be set, and adsLoaded3 is set before loading, so
        // a second call does nothing.
        if (adsLoaded2 && canRequestAds && !adsLoaded3) {
            adsLoaded3 = true;
            TubioApplication app = (TubioApplication) getApplication();
            TubioApplication.preferences.setAdsEnabled(true);
            loadBannerAd(true);
            loadInterstitialAd();
        }
    }

    private void loadBannerAd(boolean showViews) {
        if (this.bannerAd == null)
            return;
        // The banner stays hidden until its load callback runs. If no size can be computed, no
        // request is made and it stays hidden.
        this.bannerAd.setVisibility(View.GONE);
        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        AdSize adSize = null;
        try {
            adSize = buildAdSize();
        } catch (Exception ex) {
            return;
        }
        BannerAdRequest request = new BannerAdRequest.Builder("YOUR_BANNER_AD_UNIT_ID",
                adSize)
                .setGoogleExtrasBundle(extras)
                .build();
        this.bannerAd.loadAd(request, new BannerAdLoadCallback(this, showViews));
    }

    private AdSize buildAdSize() {
        return AdSize.getLargeAnchoredAdaptiveBannerAdSize(this, getScreenWidthDp());
    }

    private void loadPreferences() {
        // Each value falls back to false or 0 when it has never been saved.
        rated = getSharedPreferences("com.beldalor.tubio", 0).getBoolean("rated", false);
        dontShowRating = getSharedPreferences("com.beldalor.tubio", 0).getBoolean("dontshow", false);
        buyDontShow = getSharedPreferences("com.beldalor.tubio", 0).getBoolean("buydontshow", false);
        remainingCount = getSharedPreferences("com.beldalor.tubio", 0).getInt("remaining", 0);
        remindLater = getSharedPreferences("com.beldalor.tubio", 0).getBoolean("remindlater", false);
    }

    private int getScreenWidthDp() {
        Display ds = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        ds.getMetrics(dm);
        // Width in dp, truncated: 1080 px at density 2.75 gives 392.
        return (int) (dm.widthPixels / dm.density);
    }

    private void loadMobileUrl(String url) {
        // A null URL is ignored. Loading is deferred until the view is ready.
        if (url != null) {
            String mobileUrl = replaceIgnoreCase(url, "www.youtube.com", "m.youtube.com");
            runWhenViewReady(new LoadUrlRunnable(this, mobileUrl));
        }
    }

    /**
     * This is a blocking network read, so Android rejects it on the main thread. Any failure, or
     * data that cannot be decoded, gives null.
     */
    private Bitmap downloadBitmap(String url) {
        if (url == null)
            return null;
        try {
            URLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception ex) {
            return null;
        }
    }

    final void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder("YOUR_INTERSTITIAL_AD_UNIT_ID").build();
        InterstitialAd.load(request, new InterstitialLoadCallback(this));
    }

    private void notifyVideoListChanged(boolean forceShow) {
        // With an empty list only the menu is refreshed.
        if (videoList.isEmpty()) {
            postMenuUpdate();
            return;
        }
        runOnUiThread(new BrowserFlagRunnable(this, forceShow));
    }

    private void rebuildMenu() {
        // This does nothing until the options menu has been created.
        Menu menu = optionsMenu;
        if (menu == null)
            return;
        menu.clear();
        getMenuInflater().inflate(2131689473, optionsMenu);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(optionsMenu.findItem(2131361871));
        updateShareIntent();
        MenuItem item = optionsMenu.findItem(2131361857);
        item.setVisible(true);
        item.setChecked(menuOptionChecked);
        optionsMenu.findItem(2131362412).setVisible(true);
        optionsMenu.findItem(2131362465).getSubMenu().setGroupVisible(2131362415, true);
        if (1 != 0) {
            // qualityMode must be set. Ordinals 1 and 3 check the same item.
            switch (qualityMode.ordinal()) {
                case 0:
                    optionsMenu.findItem(2131362416).setChecked(true);
                    break;
                case 1:
                    optionsMenu.findItem(2131362414).setChecked(true);
                    break;
                case 2:
                    optionsMenu.findItem(2131362413).setChecked(true);
                    break;
                case 3:
                    optionsMenu.findItem(2131362414).setChecked(true);
                    break;
            }
        }
        optionsMenu.findItem(2131361845).setChecked(adBlockEnabled);
        optionsMenu.findItem(2131361846).setChecked(allowPopups);
        optionsMenu.findItem(2131361872).setChecked(menuExtraChecked);
        MenuItem hiddenItem = optionsMenu.findItem(2131361854);
        if (1 != 0) {
            hiddenItem.setVisible(false);
        }
        // The play-state icons are shown while the player is playing or playback has not been
        // stopped.
        updateMenuIcons(getActivePlayer().isPlaying() || !playbackStopped);
    }

    // Googlevideo playback URLs change per request; they are keyed by duration, modification time and format
    private String getCacheKey(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && uri.getHost().contains("googlevideo.com") && uri.getPath() != null
                && uri.getPath().contains("videoplayback")) {
            String dur = uri.getQueryParameter("dur");
            String lmt = uri.getQueryParameter("lmt");
            String itag = uri.getQueryParameter("itag");
            if (dur != null && lmt != null && itag != null) {
                url = dur + "_" + lmt + "_" + itag;
            }
        }
        return url;
    }

    private boolean addVideo(String url, Map headers, String pageUrl, long duration, String mediaType,
                             boolean isLive, boolean audioOnly, VideoInfo.AdClassification adClassification,
                             boolean forceShow) {
        if (url == null)
            return false;
        // A URL that any stored entry already matches is rejected, and nothing is broadcast or
        // announced for it.
        for (Object item : videoList) {
            if (((VideoInfo) item).matchesUrl(url))
                return false;
        }
        VideoInfo video = new VideoInfo();
        video.url = url;
        video.headers = headers;
        video.pageUrl = pageUrl;
        video.duration = duration;
        video.mimeType = mediaType;
        video.isLive = isLive;
        video.audioOnly = audioOnly;
        video.adClassification = adClassification;
        video.timestamp = System.currentTimeMillis() / 1000L;
        videoList.add(video);
        // only the first non-ad video is added silently
        boolean announce = !(adClassification == VideoInfo.AdClassification.ENotAd && videoList.size() <= 1);
        // forceShow only forces the list refresh; the toast below still depends on announce alone.
        notifyVideoListChanged(announce || forceShow);
        Intent intent = new Intent("TB_VIDEO_LIST_UPDATED_NOTIFICATION");
        // The whole list is sent on every addition, not just the new entry, so receivers can
        // replace their copy.
        intent.putExtra(VIDEOS_PAGE_TAG, videoList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (announce) {
            showToastResource(2131952130, true);
        }
        return true;
    }

    private void startPageLoad(String pageUrl,
                               Map headers,
                               String youtubeUrl,
                               String mediaType,
                               long durationMs,
                               boolean preferAudio) {
        isLocalFile = false;
        boolean cancelled = false;
        // If a metadata task was pending, only it is cancelled; the fallback load task is
        // cancelled only when no metadata task existed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            cancelled = true;
        }
        AsyncTask task = loadTask;
        if (task != null && !cancelled)
            task.cancel(true);
        fallbackUrl = pageUrl;
        // The durationMs parameter shadows the field, so both the field and lastUpdateTime get the
        // caller's value.
        this.durationMs = this.lastUpdateTime = durationMs;
        mimeType = mediaType;
        initialMimeType = mediaType;
        castingActive = UrlUtils.isCastable(pageUrl, mediaType);
        // Audio-only is kept only for castable media; otherwise preferAudio is ignored.
        audioOnly2 = castingActive && preferAudio;
        stopCurrentPlayback();
        // Results from the previous page are cleared before the new MetadataTask starts, so stale
        // headers or tokens cannot leak into it.
        appVersion = 0;
        contentType = null;
        pendingHeaders = null;
        pendingToken = null;
        // This runs on the main looper one second later, whatever thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.sendCommand("pause");
                requestAudioFocus2();
            }
        }, 1000);
        (metadataTask = new MetadataTask(pageUrl, headers, youtubeUrl, mediaType, durationMs)).execute(new String[0]);
    }

    /**
     * cookieHeader must not be null. The first cookie whose trimmed text starts with "name=" wins.
     * For example, with "ab=1; b=2" and name "b" the result is "2", because "ab=1" does not start
     * with "b=". A missing cookie gives null, while "b=" gives an empty string.
     */
    private static String getCookieValue(String cookieHeader, String cookieName) {
        String[] cookies = cookieHeader.split(";");
        for (String cookie : cookies) {
            cookie = cookie.trim();
            if (cookie.startsWith(cookieName + "="))
                return cookie.substring((cookieName + "=").length());
        }
        return null;
    }

    public static JsonWrapper buildPlayerRequest(String videoId, boolean visionOs) {
        JsonWrapper body = new JsonWrapper();
        JsonWrapper client = new JsonWrapper();
        // The client name and version here must stay in step with X-YouTube-Client-Name and
        // X-YouTube-Client-Version in buildRequestHeaders for the same visionOs flag.
        client.put("clientName", visionOs ? "VISIONOS" : "WEB");
        client.put("clientVersion", visionOs ? "1.02" : "2.20260715.04.00");
        client.put("userAgent", visionOs ?
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15" :
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)");
        client.put("hl", "en");
        client.put("timeZone", "UTC");
        client.putInt("utcOffsetMinutes", 0);
        JsonWrapper context = new JsonWrapper();
        context.put("client", client);
        JsonWrapper contentPlayback = new JsonWrapper();
        contentPlayback.put("html5Preference", "HTML5_PREF_WANTS");
        // The per-session timestamp wins when positive, then the default, then the fixed fallback,
        // so the request never carries zero or a negative value.
        int sts = (signatureTimestamp>0)?signatureTimestamp:defaultSignatureTimestamp;
        if (sts<=0)
            sts = 20514;
        contentPlayback.putInt("signatureTimestamp", sts);
        JsonWrapper playbackContext = new JsonWrapper();
        playbackContext.put("contentPlaybackContext", contentPlayback);
        body.put("context", context);
        // A null id is sent as an empty string rather than omitted.
        body.put("videoId", videoId == null ? "" : videoId);
        body.put("playbackContext", playbackContext);
        body.putBoolean("contentCheckOk", true);
        body.putBoolean("racyCheckOk", true);
        return body;
    }

    public static Map buildRequestHeaders(boolean visionOs) {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", visionOs ?
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15" :
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)");
        headers.put("Origin", "https://www.youtube.com");
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headers.put("X-YouTube-Client-Name", visionOs ? "101" : "1");
        headers.put("X-YouTube-Client-Version", visionOs ? "1.02" : "2.20260715.04.00");
        headers.put("X-Goog-AuthUser", "0");
        headers.put("Sec-Fetch-Mode", "navigate");
        // The visitor header is sent only once a visitor id is known.
        if (visitorId != null)
            headers.put("X-Goog-Visitor-Id", visitorId);
        return headers;
    }

    private void addDevice(final CastDevice device) {
        // Adapter changes happen on the UI thread, because discovery callbacks may arrive on other
        // threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = adapter.getPosition(device);
                int i = 0;
                if (position >= 0) {
                    // keep the known entry when an Apple TV shows up again without its model
                    if (device.getType() == 1 && device.getModel() != null
                            && device.getModel().toLowerCase().startsWith("appletv")
                            && ((CastDevice) adapter.getItem(position)).getModel() == null) {
                        return;
                    }
                    if (device.equals(selectedDevice)) {
                        selectedDevice = null;
                    }
                    // A known device is replaced in place, so its list position is kept.
                    adapter.remove(device);
                    for (; i < adapter.getCount(); i++) {
                        CastDevice item = (CastDevice) adapter.getItem(i);
                        // Names are compared with and without a trailing " *", so "TV" and "TV *"
                        // count as duplicates. The flag is only ever set here, never cleared.
                        if (item.getName().equals(device.getName()) || item.getName().equals(device.getName() + " *")
                                || (item.getName() + " *").equals(device.getName())) {
                            device.setDuplicate(true);
                        }
                    }
                    adapter.insert(device, position);
                    return;
                }
                // The first device also adds the footer entry. Every later insert goes before it.
                if (adapter.getCount() == 0) {
                    adapter.add(device);
                    adapter.add(footerItem);
                    return;
                }
                for (; i < adapter.getCount(); i++) {
                    CastDevice item = (CastDevice) adapter.getItem(i);
                    if (item.getName().equals(device.getName()) || item.getName().equals(device.getName() + " *")
                            || (item.getName() + " *").equals(device.getName())) {
                        device.setDuplicate(true);
                    }
                }
                // the footer entry stays last
                adapter.insert(device, adapter.getCount() - 1);
            }
        });
    }

    private void showRatingPrompt(boolean fromPlayback) {
        if (1 == 0 && !rated && !dontShowRating && !remindLater && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(2131952093));
            builder.setMessage(getResources().getString(2131952084));
            builder.setPositiveButton(getResources().getString(2131952094), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (openMarketListing()) {
                        rated = true;
                        saveBoolean("rated", rated);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(2131952062), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dontShowRating = true;
                    saveBoolean("dontshow", dontShowRating);
                }
            });
            builder.setNeutralButton(getResources().getString(2131952095), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    remindLater = true;
                    saveBoolean("remindlater", remindLater);
                }
            });
            builder.create().show();
            return;
        }
        // An interstitial prompt needs no ad slot id and a loaded interstitial. On a playlist page
        // it is shown only when called from playback.
        if ((1 == 0 || adSlotId == null) && !isFinishing() && isInterstitialLoaded()) {
            if (isYoutubePlaylist(currentUrl)) {
                if (fromPlayback) {
                    showPrompt();
                }
            } else {
                showPrompt();
            }
        }
    }

    private void removeDevice(final CastDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.remove(device);
                // When only the footer is left it is removed too, so the empty-list branch in
                // addDevice can add it again.
                if (adapter.getCount() == 1) {
                    adapter.remove(footerItem);
                }
            }
        });

    }

    /**
     * Fractions are truncated and the result is padded to HH:MM:SS. For example, "75.9" becomes
     * "01:15" and then "00:01:15", and 3725 becomes "1:02:05" and then "01:02:05". A null or
     * non-numeric string throws.
     */
    public static String formatSeconds(String str) {
        double d = Double.parseDouble(str);
        String stime = formatTime((long) d);
        int min = stime.length();
        if (min == 5) {
            stime = "00:" + stime;
        } else if (min == 7) {
            stime = "0" + stime;
        }
        return stime;
    }

    /**
     * Hours are omitted when zero and are not zero-padded: 3725 gives "1:02:05" and 75 gives
     * "01:15".
     */
    public static String formatTime(long tdif) {
        long hours = 0;
        if (tdif >= 3600) {
            hours = tdif / 3600;
            tdif -= hours * 3600;
        }
        long mins = 0;
        if (tdif >= 60) {
            mins = tdif / 60;
            tdif -= mins * 60;
        }

        long secs = tdif;
        StringBuilder mFormatBuilder = new StringBuilder(8);
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        String stime;
        if (hours > 0) {
            stime = mFormatter.format("%1$d:%2$02d:%3$02d", hours, mins, secs).toString();
        } else {
            stime = mFormatter.format("%1$02d:%2$02d", mins, secs).toString();
        }
        return stime;
    }

    /**
     * The first match wins, so playlist checks come before segment and file extensions. Matching
     * ignores case. With no match the given mime is returned, and a null URL gives null even when
     * a mime is given.
     */
    protected static String guessMimeType(String url, String mime) {
        if (url==null)
            return null;
        url = url.toLowerCase();
        if (url.contains(".m3u") || url.contains("/hls/"))
            mime = "application/vnd.apple.mpegurl";
        else if (url.contains(".mp4"))
            mime = "video/mp4";
        else if (url.contains(".ts"))
            mime = "video/mp2t";
        else if (url.contains(".mp3"))
            mime = "audio/mpeg";
        else if (url.contains(".m4a"))
            mime = "audio/mp4";
        return mime;
    }

    private Runnable createDrawerTask() {
        return new Runnable() {
            public void run() {

                // Any exception from the drawer call is ignored.
                try {
                    drawerLayout.K(Gravity.START);
                } catch (Exception ex) {
                }
            }
        };
    }
}
