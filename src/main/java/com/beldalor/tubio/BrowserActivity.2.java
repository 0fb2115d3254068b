package com.beldalor.tubio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener, PlayerCallbacks,
        PlaybackListener, ConnectionListener, StreamListener, DeviceCallback,
        MediaPlayerCallback, SubtitleListener, com.beldalor.util.ProgressNotifier.ProgressCallback,
        ProviderInstaller.ProviderInstallListener, PurchasesUpdatedListener {
    /**
     * Static, so these values outlive this activity instance. Together with pendingToken they must
     * both be non-null for the manifest-fetch branch in playUrl().
     */
    static Map pendingHeaders;

    public static String pendingToken;

    private ShareActionProvider shareProvider;

    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.b_2 drawerToggle;
    private AutoCompleteTextView urlInput;

    BillingClient billingClient;
    
    boolean billingReady;

    private int appVersion;

    private TubioWebView webView;

    private ChromecastStreamer chromecastStreamer;

    private double duration;

    private boolean controlsInitialized;

    protected String lastUrl;

    protected long durationMs;

    protected boolean castRequested;

    protected boolean adsLoaded;

    /**
     * volatile, since the field may be read and written from different threads.
     */
    private volatile boolean canRequestAds = false;

    private boolean adsLoaded3 = false;

    public String adSlotId;
    
    MediaNotificationController adSession;
    
    InterstitialAd interstitialAd;

    private String title;
    private String currentUrl;
    private String currentTitle;
    private String thumbnailUrl;
    protected String mimeType;
    private String fallbackUrl;
    private String artist;
    private String contentType;
    private Map requestHeaders;

    private int keyPressCount;

    private CastDevice castSession;

    protected boolean castingActive;

    protected boolean isLocalFile;

    private LocalPlayer localPlayer;

    boolean buyDontShow;

    protected boolean audioOnly2;

    private BroadcastReceiver wifiStateReceiver;

    private boolean wifiReceiverRegistered;

    private boolean dontShowRokuAlert;
    private boolean dontShowAppleTvAlert;
    private boolean dontShowFireTvAlert;

    FrameLayout adContainer;

    private boolean lastErrorRetry;

    private boolean backPressed;

    public int loadAttempts;

    {
        currentUrl = "";
        currentTitle = "";
        fallbackUrl = "";
        title = "Tubio playback";
        keyPressCount = 0;
        buyDontShow = false;
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posted to the main looper so checkNetworkState() runs on the UI thread even
                // though it is delayed.
                Handler handler = new Handler(Looper.getMainLooper());

                // Re-check the network a few seconds after a Wi-Fi state change
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkNetworkState();
                    }
                }, 3000);
            }
        };
    }

    private void playUrl(String url) {
        playback.PlaybackProgress.position = 0;
        duration = 0;
        adsLoaded = false;

        // Every call counts, and the running total is saved under "remaining". showPlayerViews()
        // reads loadAttempts to decide whether to show the ad.
        loadAttempts = loadAttempts + 1;

        SharedPreferences sharedPrefs = getSharedPreferences("com.beldalor.tubio", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("remaining", loadAttempts).apply();

        boolean isImg = mimeType != null && mimeType.indexOf("image") >= 0;

        if(!isImg) {
            updateDurationDisplay();

            findViewById(R.id.mediaRouteButton).setVisibility(View.GONE);

            View artView = findViewById(R.id.art);
            artView.setVisibility(View.GONE);

            TextView label = (TextView) findViewById(R.id.label);
            label.setText(title);

            View audioPlaceholder = findViewById(R.id.audioPlaceholder);
            audioPlaceholder.setVisibility(View.GONE);

            controlsInitialized = false;

            if(webView.isInFullscreen()) {
                exitFullscreen();
            }

            showPlayerViews();
        } else {
            // An interstitial is shown for images only when no ad slot is set, the ad has loaded
            // and the activity is not finishing.
            if(adSlotId == null && !isFinishing()) {
                if(isInterstitialLoaded()) {
                    showInterstitial();
                }
            }

            resetPlayerState();
        }

        // Set before playback starts, on every path through this method, including the early
        // return.
        keyPressCount = 1;

        currentTitle = url;

        // Any one of these conditions routes playback through localPlayer below, as long as a
        // session exists and its type is not 0.
        boolean needsFallback = false;
        if(appVersion > 206 && url.equals(fallbackUrl) && !castingActive) {
            needsFallback = true;
        } else if(isDailymotionUrl(currentUrl) && !castingActive) {
            needsFallback = true;
        } else if(mimeType != null && contentType != null && !mimeType.equalsIgnoreCase(contentType)
                && contentType.equalsIgnoreCase("text/html")) {
            needsFallback = true;
        } else if(!castingActive && !lastErrorRetry
                && castSession != null && castSession.getType() == 2) {
            needsFallback = true;
        }

        // Plays straight through the active player unless a local or fallback stream must be
        // routed through localPlayer on a session whose type is not 0.
        if((!isLocalFile && !needsFallback) || castSession == null || castSession.getType() == 0) {
            if(castSession != null && castSession.getType() != 0
                    && appVersion > 206 && !url.equals(fallbackUrl)) {
                // currentTitle, not url, is what play() receives below, so this swaps the
                // requested URL for fallbackUrl.
                currentTitle = fallbackUrl;
            }

            if(castSession != null && castSession.getType() == 2 && chromecastStreamer != null) {
                if(isYoutubeHost(currentUrl)) {
                    chromecastStreamer.setWebImage("http://i.ytimg.com/vi/" + getVideoIdFromPage() + "/hqdefault.jpg");
                } else if(!audioOnly2 && (mimeType == null || !mimeType.startsWith("audio"))) {
                    chromecastStreamer.setWebImage(null);
                } else {
                    chromecastStreamer.setWebImage(
                            "http://cdn.example/assets/placeholder-audio.jpg");
                }
            } else if(castSession != null && castSession.getType() == 0 && castingActive) {
                new Thread(new ActivityUrlRunnable(this, currentTitle)).start();
            } else if(castSession != null && castSession.getType() != 0 && castSession.getType() != 2
                    && castingActive && pendingHeaders != null && pendingToken != null) {
                // This branch returns early, so neither play() nor showMediaNotification() runs
                // here.
                new Thread(new ManifestFetchTask(this, currentTitle)).start();
                return;
            }

            getActivePlayer().play(currentTitle, title, artist, thumbnailUrl, mimeType, durationMs,
                    requestHeaders, castSession);
        } else {
            // Images on device types 1 and 5 are played directly, everything else goes through the local player
            if((castSession.getType() != 1 && castSession.getType() != 5) || !isImg) {
                if(needsFallback) {
                    localPlayer.reset();
                }

                localPlayer.setMediaInfo(url, title, artist, thumbnailUrl, mimeType, requestHeaders);

                getActivePlayer().play(localPlayer.streamUrl, title, artist, thumbnailUrl, mimeType,
                        durationMs, requestHeaders, castSession);
            } else {
                getActivePlayer().play(url, title, artist, thumbnailUrl, mimeType,
                        durationMs, requestHeaders, castSession);
            }
        }

        showMediaNotification();
    }

    private boolean isDailymotionUrl(String url) {
        return url.indexOf("dailymotion.com") >= 0;
    }

    private void showPlayerViews() {
        View player = (RelativeLayout) findViewById(R.id.playerControls);
        if(player != null) {
            player.setVisibility(View.VISIBLE);
        }

        View controlsContainer = (RelativeLayout) findViewById(R.id.relativeLayoutInCastControls);
        if(controlsContainer != null) {
            controlsContainer.setVisibility(View.VISIBLE);
        }

        // False for the first three loads. The ad views appear from the fourth playUrl() call on,
        // and only while adSlotId is null.
        boolean shouldShowAd = adSlotId == null && loadAttempts > 3;

        if(shouldShowAd) {
            ImageView ricaLogo = (ImageView) findViewById(R.id.rica);
            if(ricaLogo != null && ricaLogo.getVisibility() != View.VISIBLE) {
                ricaLogo.setVisibility(View.VISIBLE);
            }

            if(adContainer != null && adContainer.getVisibility() != View.VISIBLE) {
                // Consent has to be requested before the ad container is shown
                if(!adsLoaded3) {
                    requestConsentInfo();
                } else {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    final boolean showBuyDialog() {
        // Always returns true. When billing is not ready the purchase dialog is never shown, and
        // the error dialog appears instead.
        if(!billingReady) {
            showErrorDialog(getResources().getString(R.string.unable_to_completing), getResources().getString(R.string.something_wrong));
            
            return true;
        }
        
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(getResources().getString(R.string.premium));

            builder.setMessage(getResources().getString(R.string.buy_dialog));
            
            builder.setNegativeButton(getResources().getString(R.string.not_this_time), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The choice is saved so it persists across launches.
                    buyDontShow = true;
                    
                    saveBoolean("buydontshow", buyDontShow);
                }
            });
            
            builder.setPositiveButton(getResources().getString(R.string.buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        queryPremiumPurchase(billingClient, "premium_version");
                    } catch(Exception ex) {
                        showErrorDialog(getResources().getString(R.string.unable_to_completing), getResources().getString(R.string.something_wrong));
                    }
                }
            });
            
            AlertDialog alert = builder.create();
            
            alert.show();
        }
        
        return true;
    }

    private boolean isYoutubeWebUrl(String url) {
        // Only https URLs on these two hosts count. http or other subdomains give false.
        return url != null && (url.startsWith("https://m.youtube.com") ||
                url.startsWith("https://www.youtube.com"));
    }

    private void showAlertDialog(final int message, double amount, final String preferenceKey,
            final String url) {
        AlertDialog.Builder builder;
        DevicesActivity devicesActivity = (DevicesActivity) DevicesActivity.getInstance();
        // The dialog is built on DevicesActivity while that screen is resumed, so it appears over
        // it instead of over this activity.
        if(devicesActivity != null && devicesActivity.isResumed()) {
            builder = new AlertDialog.Builder(devicesActivity);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        LayoutInflater inflater = getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_alert, null);

        final CheckBox checkBox =
                (CheckBox) dialogView.findViewById(R.id.dont_show_again_checkbox);
        checkBox.setText(R.string.dont_show_again);

        builder.setTitle(getResources().getString(R.string.characteristic_not_available));

        // amount is formatted into the message only when positive. Otherwise the string is used as
        // is, so zero or negative amounts never reach String.format.
        if(amount > 0) {
            builder.setMessage(String.format(getResources().getString(message), amount));
        } else {
            builder.setMessage(getResources().getString(message));
        }

        builder.setView(dialogView);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only these three keys record the checkbox state. Any other preferenceKey ignores
                // it.
                if(preferenceKey.equalsIgnoreCase("DONT_SHOW_ROKU_ALERT")) {
                    dontShowRokuAlert = checkBox.isChecked();
                } else if(preferenceKey.equalsIgnoreCase("DONT_SHOW_APPLETV_ALERT")) {
                    dontShowAppleTvAlert = checkBox.isChecked();
                } else if(preferenceKey.equalsIgnoreCase("DONT_SHOW_FIRETV_ALERT")) {
                    dontShowFireTvAlert = checkBox.isChecked();
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.go_to_app_store),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(url != null) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }

                        setAlertDismissed(preferenceKey);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.continue_watching),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        setAlertDismissed(preferenceKey);
                    }
                });

        // create() and show() are posted to the UI thread so this method can be called from any
        // thread. The builder's context decides which activity shows the dialog.
        final AlertDialog.Builder finalBuilder = builder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = finalBuilder.create();
                dialog.show();
            }
        });
    }

    private boolean openMarketListing() {
        Uri uri =
                Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

        Intent browserIntent = new Intent("android.intent.action.VIEW", uri);

        PackageManager packageManager = getPackageManager();
        List list = packageManager.queryIntentActivities(browserIntent, 0);
        // Returns false when no installed app handles market: links, so the caller can try another
        // route.
        if(list.size() > 0) {
            startActivity(browserIntent);

            return true;
        } else {
            return false;
        }
    }

    // True for text with exactly two underscores, the first not leading and the two not adjacent
    private boolean isVideoIdFormat(String text) {
        if(text == null) {
            return false;
        }

        // 95 is the char code of '_'. For example, "ab_cd_ef" gives true, while "_ab_c", "ab__c"
        // and "a_b_c_d" give false.
        int firstUnderscore = text.indexOf(95);

        if(firstUnderscore <= 0) {
            return false;
        }

        int secondUnderscore = text.indexOf(95, firstUnderscore + 1);

        if(secondUnderscore <= firstUnderscore + 1) {
            return false;
        }

        if(text.indexOf(95, secondUnderscore + 1) == -1) {
            return true;
        }

        return false;
    }

    final void releaseAdSession() {
        if(adSession != null) {
            // Dismisses the notification before dropping the reference, so it does not outlive the
            // session.
            adSession.dismissNotification();

            adSession = null;
        }
    }

    private boolean isInterstitialLoaded() {
        if(interstitialAd != null) {
            return true;
        }

        return false;
    }

    private void submitUrlInput() {
        backPressed = false;

        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);

        urlInput.dismissDropDown();

        drawerLayout.h();

        String text = urlInput.getText().toString().trim();

        // Text already starting with "http", including "https", is left as is. Only bare input
        // gets the prefix.
        if(!text.startsWith("http")) {
            text = "http://" + text;
        }

        if(Patterns.WEB_URL.matcher(text).matches()) {
            loadUrl(text);
        } else {
            if(text.startsWith("http://")) {
                text = text.substring(7);
            } else if(text.startsWith("https://")) {
                text = text.substring(8);
            }

            String encoded;
            try {
                encoded = URLEncoder.encode(text, "UTF-8");
            } catch(UnsupportedEncodingException ex) {
                encoded = text.replace(" ", "+");
            }

            loadUrl("http://google.com/search?q=" + encoded);
        }
    }

    private void updateShareIntent() {
        if(shareProvider != null) {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT",
                    "http://play.google.com/store/apps/details?id=com.beldalor.tubio");
            try {
                // A failure to set the share intent is ignored, and the provider keeps its
                // previous intent.
                shareProvider.setShareIntent(sendIntent);
            } catch(Exception e) {};
        }
    }

    private void startNotificationService() {
        try {
            Intent intent = new Intent(this, PlayNotificationService.class);
            startService(intent);
        } catch(Exception e) {}
    }

    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService("activity");
        // Integer.MAX_VALUE asks for every running service, so a match anywhere in the list is
        // found.
        for(Object obj : manager.getRunningServices(Integer.MAX_VALUE)) {
            ActivityManager.RunningServiceInfo serviceInfo =
                    (ActivityManager.RunningServiceInfo) obj;
            if(serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private int dpToPx(int dp) {
        // Truncates toward zero: 24 dp at density 2.0 gives 48 px, and at density 1.5, 25 dp gives
        // 37 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private boolean isNetworkAvailable() {
        return connectivity.NetworkCheck.isAvailable(this);
    }

    private void queryPremiumPurchase(final BillingClient billingClient, final String item) {
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(item).setProductType("inapp").build());

        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult purchases) {
                java.util.List purchaseList = null;
                if(purchases != null) {
                    purchaseList = purchases.getProductDetailsList();
                }

                // A response code of 0 means OK. The flow launches for the first "premium_version"
                // entry only. A non-empty list with no such entry shows nothing.
                if(result.getResponseCode() == 0 && purchaseList != null && purchaseList.size() > 0) {
                    for(int i = 0; i < purchaseList.size(); i++) {
                        ProductDetails purchase = (ProductDetails) purchaseList.get(i);
                        if(purchase != null && purchase.getProductId().equals("premium_version")) {
                            ImmutableList productDetailsList =
                                    ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(purchase).build());

                            BillingFlowParams flowParams =
                                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList).build();

                            BillingResult billingResult = BrowserActivity.this.billingClient
                                    .launchBillingFlow(BrowserActivity.instance(), flowParams);

                            // Only a failed launch is reported here. The result of the purchase
                            // itself arrives through PurchasesUpdatedListener.
                            if(billingResult.getResponseCode() != 0) {
                                showErrorDialog(getResources().getString(R.string.unable_to_complete),
                                        getResources().getString(R.string.try_again_later));
                            }

                            return;
                        }
                    }
                } else {
                    // 7: the item is already owned
                    if(result.getResponseCode() == 7) {
                        showErrorDialog(getResources().getString(R.string.failed_connect_google_play), getResources().getString(R.string.check_the_internet));
                    } else {
                        showErrorDialog(getResources().getString(R.string.unable_to_complete),
                                getResources().getString(R.string.try_again_later));
                    }
                }
            }
        });
    }

    final void runWhenViewReady(Runnable task) {
        // Nothing runs once the activity is finishing or destroyed. Without a web view yet, the
        // task is posted to the layout's message queue instead of run now. A null task is allowed.
        if(!isFinishing() && !isDestroyed()) {
            if(webView != null) {
                if(task != null) {
                    task.run();
                }
            } else {
                ViewGroup layout = (ViewGroup) findViewById(R.id.relativeLayout);
                layout.post(new ViewPostTask(this, layout, task));
            }
        }
    }

    private boolean isYoutubeHost(String url) {
        if(url == null) {
            return false;
        }

        // Substring match anywhere in the URL, query included, not a host comparison.
        return url.indexOf("youtube.com") >= 0 || url.indexOf("youtu.be") >= 0;
    }

    private void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        final ConsentInformation consentInfo =
                UserMessagingPlatform.getConsentInformation(this);

        consentInfo.requestConsentInfoUpdate(this, params,
                new ConsentUpdateListener(this, consentInfo),
                new ConsentFailureListener());

        // The cached consent status from an earlier session can allow ads at once, before the
        // update request returns to its listener.
        if(consentInfo.canRequestAds()) {
            canRequestAds = true;

            tryStartAds();
        }
    }

    private String getIntentUrl(Intent intent) {
        String data = intent != null ? intent.getDataString() : null;
        if(data == null) {
            BaseBundle extras = intent.getExtras();
            if(extras != null) {
                data = extras.getString("android.intent.extra.TEXT");
                if(data != null && data.indexOf("http://") >= 0) {
                    data = data.substring(data.indexOf("http://"));
                }
            }
        }

        return data;
    }

    public static boolean isDemuxedManifest(String url) {
        // contains() runs on the raw URL, so this segment match is case-sensitive, unlike the host
        // and path checks.
        return isGoogleVideoManifest(url) && url.contains("/demuxed/1/");
    }

    private void registerWifiReceiver() {
        // The flag keeps the receiver from being registered twice. unregisterWifiReceiver() clears
        // it in any case.
        if(!wifiReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(wifiStateReceiver, intentFilter);
            wifiReceiverRegistered = true;
        }
    }

    public static Map parseAudioTracks(String manifest) {
        if(manifest == null || manifest.isEmpty()) {
            return null;
        }

        if(!manifest.contains("\"audioTracks\"")) {
            return null;
        }

        Matcher trackIdMatcher = Pattern.compile("\"audioTrackId\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        Set trackIds = new HashSet();

        while(trackIdMatcher.find()) {
            trackIds.add(trackIdMatcher.group(1));
        }

        if(trackIds.isEmpty()) {
            return null;
        }

        Map tracks = new LinkedHashMap();
        // trackIds is a HashSet, so the returned map follows the set's iteration order, not
        // manifest order. Duplicate ids collapse to one entry.
        for(Object trackIdObj : trackIds) {
            String trackId = (String) trackIdObj;
            // [^}]*? keeps the match inside one brace pair, so a track object holding nested
            // braces is not found. Only the first displayName in the block is used.
            Matcher trackMatcher = Pattern.compile(
                    "\"audioTrack\"\\s*:\\s*\\{[^}]*?\"id\"\\s*:\\s*\"" + Pattern.quote(
                            trackId) + "\"[^}]*?\\}")
                    .matcher(manifest);

            if(trackMatcher.find()) {
                String trackBlock = trackMatcher.group(0);

                Matcher nameMatcher =
                        Pattern.compile("\"displayName\"\\s*:\\s*\"([^\"]+)\"").matcher(trackBlock);

                if(nameMatcher.find()) {
                    tracks.put(trackId, nameMatcher.group(1));
                }
            }
        }

        // Returns null rather than an empty map whenever no id gets a display name, so callers
        // test only for null.
        if(tracks.isEmpty()) {
            return null;
        }

        return tracks;
    }

    public static boolean isGoogleVideoManifest(String url) {
        if(url == null || url.isEmpty()) {
            return false;
        }

        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String path = uri.getPath();

            if(host == null || path == null) {
                return false;
            }

            host = host.toLowerCase(Locale.US);
            path = path.toLowerCase(Locale.US);

            // Requires an exact host or a dot before the suffix: "rr1.googlevideo.com" passes,
            // "xgooglevideo.com" does not. Host and path are lowercased first, so case does not
            // matter.
            if(!host.equals("googlevideo.com") && !host.endsWith(".googlevideo.com")) {
                return false;
            }

            // For example, host "rr1.googlevideo.com" with path "/api/manifest/hls_variant/..."
            // gives true through the path test.
            return host.startsWith("manifest.") || path.startsWith("/api/manifest/hls");
        } catch(URISyntaxException ex) {
            return false;
        }
    }

    private void unregisterWifiReceiver() {
        if(wifiReceiverRegistered) {
            // Unregistering only when registered avoids the IllegalArgumentException thrown for an
            // unknown receiver.
            unregisterReceiver(wifiStateReceiver);
        }

        wifiReceiverRegistered = false;
    }

    public static void startBackgroundTask() {
        new Thread(new BrowserResetRunnable()).start();
    }

    private boolean isYoutubePlaylist(String url) {
        // Matches the list parameter whether it comes first in the query or later.
        return isYoutubeHost(url) && (url.indexOf("&list=") >= 0 || url.indexOf("?list=") >= 0);
    }

    // Replaces backslash-u escape sequences (four hex digits) with the characters they stand for
    private String decodeUnicodeEscapes(String text) {
        if(text == null) {
            return null;
        } else if(text.indexOf("\\u") == -1) {
            return text;
        }

        String decoded = "";
        int start;
        while((start = text.indexOf("\\u")) != -1) {
            if(start != 0) {
                decoded = decoded + text.substring(0, start);
            }

            int hexStart = start + 2;
            int hexEnd = start + 6;
            String hex = text.substring(hexStart, hexEnd);

            text = text.substring(hexEnd);

            decoded = decoded + ((char) Integer.parseInt(hex, 16));
        }

        return decoded + text;
    }

}
