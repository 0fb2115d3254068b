package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import com.beldalor.util.PlaybackStatus;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Browser Activity for Tubio
 */
public class BrowserActivity extends AppCompatActivity 
implements com.google.android.gms.security.ProviderInstaller.ProviderInstallListener, View.OnClickListener, 
ConnectionListener, StreamListener, PlayerDiscoveryListener, PlaybackListener, 
PlayerCallbacks, PlaybackControls, ActivityListener, PlaybackStatus.PlaybackStatusListener, q1.k_2 {

    protected static int sessionCounter;
    private static String configVersion;
    static Map settingsMap;
    public static String selectedTrack;
    private CastDevice castSession;
    private ShareActionProvider shareProvider;
    private List audioTracks;
    private List<String> recentItems;
    private ArrayAdapter routeAdapter;
    private HttpCastStreamer fireTvDiscovery;
    private FallbackLoadTask loadTask;
    private TubioWebView webView;
    private Toolbar toolbar;
    private AutoCompleteTextView urlInput;
    private CookieWebSession.ConsentStatus consentStatus = CookieWebSession.ConsentStatus.FAILED;
    private boolean consentChecked = false;
    private boolean isFullscreen = false;
    private boolean controlsInitialized;
    Timer refreshTimer;
    private boolean audioOnly;
    protected String lastUrl;
    protected String mimeType;
    private String artist;
    private String lastPageUrl;
    protected boolean isLocalFile;
    protected boolean streamDetected;
    protected boolean castingActive;
    private int selectedIndex;
    private boolean backPressed;
    boolean visible;
    public String adSlotId;
    protected boolean castRequested;
    private String pendingUrl;
    private String pageTitle = "";
    private String searchText = "";
    private String fallbackUrl = "";
    private long lastFetchTime = 0L;
    private Timer progressTimer;
    private DiscoveryTask delayedTask;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectionState connectionState = ConnectionState.NOT_INITIALZIED;
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)";
    private static final int MAX_RETRIES = 3;
    private static final long FETCH_COOLDOWN_MS = 60000L; // 60s cooldown
    private static final long FETCH_COOLDOWN_MS_2 = 3600000L; // 1 hr cooldown
    class DiscoveryTask extends java.util.TimerTask {
        @Override
        public void run(){ 
            backgroundHandler.sendEmptyMessage(0);
            if(progressTimer != null){
                progressTimer.purge();
            }else{
                progressTimer = new Timer();
            }
            // delay checking for devices if current connection is AirPlay device
            int delay = 1000;
            // Only a type 1 session whose streamer advertises the AirPlay service type gets the
            // longer 3000 ms delay; every other case polls again after 1000 ms.
            if(castingActive && castSession != null
                    && castSession.getType() == 1 
                    && castStreamer().getServiceType()
                    .equalsIgnoreCase("_airplay._tcp.local.")){
                delay = 3000;
            }
            // A TimerTask can be scheduled only once, so every attempt builds a new DiscoveryTask.
            // If all three attempts throw IllegalStateException, the polling chain stops with no
            // error.
            try{
                delayedTask = new DiscoveryTask();
                progressTimer.schedule(delayedTask, delay);
            } catch (Exception e1) {
                try{
                    if(progressTimer == null){
                        progressTimer = new Timer();
                    }
                    delayedTask = new DiscoveryTask();
                    progressTimer.schedule(delayedTask, delay);
                }catch(IllegalStateException e2){
                    try {
                        delayedTask = new DiscoveryTask();
                        progressTimer.schedule(delayedTask, delay);
                    }catch(IllegalStateException e3){}
                }
            }
        }
    }

    public enum ConnectionState {
        NOT_INITIALZIED,
        CONNECTED,
        NOT_CONNECTED
    }

    private static class MediaEntry {
        public final String url;
        public final String title;
        public final String type;
        public final boolean selected;

        private MediaEntry(String url, String title, String type, boolean selected) {
            this.url = url;
            this.title = title;
            this.type = type;
            this.selected = selected;
        }
    }

    class HeartbeatTask extends java.util.TimerTask {
        @Override
        public void run(){ 
            deviceHandler.sendEmptyMessage(0);
            // The heartbeat reschedules itself every 5000 ms. If scheduling throws, for example on
            // a cancelled timer, the heartbeat stops.
            try{
                refreshTimer.schedule(new HeartbeatTask(), 5000);
            } catch (Exception e1) {}
        }
    }
    /**
     * This Handler binds to the looper of the thread that builds the activity, so refreshState
     * runs there and not on the Timer thread.
     */
    final Handler deviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(localPlayer != null){
                localPlayer.refreshState();
            }
        }
    };

    private class UrlFetchTask extends AsyncTask<String, String, O3.d_2> {

        private String watchUrl;
        private boolean retryEnabled = false;

        public UrlFetchTask(String url) {
            this.watchUrl = url;
        }

        /**
         * Downloads HTML content from a URL using an HttpClient.
         * Returns an empty string on failure.
         */
        private String downloadPage(String url, String cookies) {
            // Never returns null: a non-200 status or any IOException yields "". A null cookies
            // argument falls back to the WebView cookie store for the URL, and to "" when that has
            // none.
            HttpClient httpclient = new DefaultHttpClient();
            String cookieString = cookies;
            if (cookieString == null) {
                cookieString = CookieManager.getInstance().getCookie(url);
                if (cookieString == null) {
                    cookieString = "";
                }
            }
            httpclient.getParams().setParameter("http.useragent", USER_AGENT);
            HttpGet httpget = new HttpGet(url);
            try {
                httpget.setHeader("Cookie", cookieString);
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    return out.toString();
                }
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            } catch (IOException e) {
                return "";
            }
        }

        @Override
        protected O3.d_2 doInBackground(String... urls) {
            try {
                // Phase 1: Try HLS extraction fast path
                HlsExtractor extractor = HlsExtractor.getInstance(webView);
                String extractorUrl = "https://www.youtube.com/watch?v=" + lastPageUrl +
                "&bpctr=9999999999&has_verified=1&themeRefresh=1";

                // Download YouTube page HTML using fetchcookies if available
                String html = downloadPage(extractorUrl, pendingUrl);

                // If HLS extraction fails (no JS path in page), bootstrap fresh cookies
                String deobfJsPath = extractor.findJsPathInHtml(html);
                long now = System.currentTimeMillis();
                // Cookies are fetched fresh only when no JS path was found, the page is not
                // LOGIN_REQUIRED, and either consent has not yet succeeded and more than 60 s have
                // passed, or more than an hour has passed in any state. Example: with the last
                // fetch at t=0, a FAILED consent allows a refetch at t=90 s, but SUCCESS waits
                // until after t=3600 s.
                if (deobfJsPath == null && html != null
                        && !html.contains("\"status\":\"LOGIN_REQUIRED\"")
                        && ((consentStatus != CookieWebSession.ConsentStatus.SUCCESS && now - lastFetchTime > FETCH_COOLDOWN_MS) || now - lastFetchTime > FETCH_COOLDOWN_MS_2)) {
                    // Limit how often fresh cookies are fetched
                    long prevFetchTime = lastFetchTime;
                    // The timestamp is set before any attempt, so a fetch whose attempts all fail
                    // still starts the cooldown.
                    lastFetchTime = now;
                    CookieWebSession session = CookieWebSession.create(BrowserActivity.this, extractorUrl);
                    try {
                        // Up to MAX_RETRIES sessions; the loop ends early as soon as a page
                        // downloaded with the new cookies contains a JS path.
                        for (int attempt = 0; attempt < MAX_RETRIES && deobfJsPath == null; attempt++) {
                            CookieWebSession.SessionResult sessionResult = session.fetchResult();
                            if (sessionResult.status == CookieWebSession.ConsentStatus.SUCCESS) {
                                html = downloadPage(extractorUrl, sessionResult.cookies);
                                deobfJsPath = extractor.findJsPathInHtml(html);
                                if (deobfJsPath != null) {
                                    // Cookies are kept and persisted under "fetchcookies" only
                                    // when they produced a usable page, and later calls send them
                                    // through pendingUrl.
                                    pendingUrl = sessionResult.cookies;
                                    SharedPreferences prefs = getSharedPreferences(
                                            "com.beldalor.tubio", Context.MODE_PRIVATE);
                                    prefs.edit().putString("fetchcookies", pendingUrl).apply();
                                }
                            }
                        }
                    } finally {
                        // The session is closed even if fetching or downloading throws.
                        session.close();
                    }
                }
                // A missing "sts" value, or one that does not fit in an int, leaves the previous
                // sessionCounter in place.
                Pattern stsPattern = Pattern.compile("\"sts\"\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher stsMatcher = stsPattern.matcher(html);
                if (stsMatcher.find()) {
                    try {
                        sessionCounter = Integer.parseInt(stsMatcher.group(1));
                    } catch (Exception e) {
                    }
                }

                // One object carries either "url" on success or "detail" on failure, and
                // onPostExecute reads both keys from it.
                O3.d_2 hlsErrorJson = new O3.d_2();
                try {
                    String hlsUrl = extractor.extractHlsUrl(lastPageUrl, html, watchUrl);
                    if (hlsUrl != null && !hlsUrl.isEmpty()) {
                        hlsErrorJson.D("url", hlsUrl);
                        return hlsErrorJson;
                    }
                    // With server fallback off, an empty HLS result returns null, which
                    // onPostExecute treats as no URL and answers with the fallback load task.
                    if (!isServerFallbackEnabled()) {
                        return null;
                    }
                } catch (Exception e) {
                    // A NO_HLS_MANIFEST error gets one more try through the player request, and a
                    // manifest URL found there returns as success. Any failure in that try is
                    // ignored and the original error message is reported.
                    if (e instanceof HlsExtractor.ExtractorException
                            && ((HlsExtractor.ExtractorException) e).type == HlsExtractor.ErrorType.NO_HLS_MANIFEST) {
                        try {
                            HttpClient hlsClient = new DefaultHttpClient();
                            HttpResponse hlsResponse = hlsClient.execute(
                                    BrowserActivity.buildPlayerRequest2(lastPageUrl, true));
                            if (hlsResponse.getStatusLine().getStatusCode() == 200) {
                                ByteArrayOutputStream hlsOut = new ByteArrayOutputStream();
                                hlsResponse.getEntity().writeTo(hlsOut);
                                hlsOut.close();
                                String hlsManifestUrl = HlsExtractor.getHlsManifestUrl(hlsOut.toString());
                                if (hlsManifestUrl != null) {
                                    hlsErrorJson.D("url", hlsManifestUrl);
                                    return hlsErrorJson;
                                }
                            } else {
                                hlsResponse.getEntity().getContent().close();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    hlsErrorJson.D("detail", e.getMessage());
                    if (!isServerFallbackEnabled()) {
                        return hlsErrorJson;
                    }
                }

                // Phase 2: Fall back to the signed request (CipherUtil) path
                AppCompatActivity activity = BrowserActivity.this;
                PackageInfo pInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
                long version;
                // getLongVersionCode exists only from API 28; older releases read the int
                // versionCode.
                if (Build.VERSION.SDK_INT >= 28) {
                    version = pInfo.getLongVersionCode();
                } else {
                    version = pInfo.versionCode;
                }
                // A null response from the signed request ends the task with null rather than an
                // error detail.
                HttpResponse response = CipherUtil.signedRequest(
                    lastPageUrl, html, watchUrl,
                    version, adSlotId);
                if (response == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    response.getEntity().writeTo(out);
                    out.close();
                } catch (Exception e) {
                    // If copying the body fails, the stream is closed and whatever was already
                    // copied is still parsed below.
                    response.getEntity().getContent().close();
                }
                // Any exception here, including a parse failure in O3.d_2, drops to the null
                // return below.
                return new O3.d_2(out.toString());
            } catch (O3.b_2 e) {
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(O3.d_2 result) {
            String url = null;
            String errorMessage = null;
            if (result != null) {
                url = result.z("url", null);
                errorMessage = result.z("detail", null);
                String version = result.z("version", null);
                // A version string that differs from configVersion starts the background task
                // whether or not a URL was found.
                if (version != null && !version.equals(BrowserActivity.configVersion)) {
                    startBackgroundTask();
                }
            }

            if (url == null) {
                if (mimeType != null && mimeType.equalsIgnoreCase("application/vnd.yt-ump")) {
                    dismissProgressDialog();
                    showErrorDialog(getResources().getString(R.string.unsupported), String.format(getResources().getString(R.string.malformed_media), -1463));
                    return;
                }
                // The update toast does not stop the fallback load that follows.
                if (errorMessage != null && errorMessage.startsWith("Please update")) {
                    showToastFromRes(R.string.toast_update);
                }
                loadTask = new FallbackLoadTask();
                loadTask.execute(fallbackUrl);
            } else {
                loadMedia(url);
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only on a first try and while the web view is not ready.
            if (!retryEnabled && !webView.isReady()) {
                showProgressDialog();
            }
        }

    }

    class QualityPickTask extends AsyncTask<String, String, String> {

        private QualityPickTask() {
        }

        private void showQualityDialog(Context context, String data) {
            if(BrowserActivity.settingsMap != null && !BrowserActivity.settingsMap.isEmpty() && !isFinishing()){ 
                // While a dialog is already showing, this call does nothing and its data is not
                // loaded; only the showing dialog's dismiss continues, with its own data.
                if(alertDialog == null || !alertDialog.isShowing()){
                    List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(BrowserActivity.settingsMap.entrySet());
                    // original track first, the others by name
                    Collections.sort(list, (first, second) -> {
                        if (first.getKey().toLowerCase().contains("original")) {
                            return -1;
                        }
                        if (second.getKey().toLowerCase().contains("original")) {
                            return 1;
                        }
                        return first.getValue().compareToIgnoreCase(second.getValue());
                    });
                    String[] entriesArray = new String[list.size()];
                    String[] detailArray = new String[list.size()];
                    for(int i=0; i < list.size(); i++ ){
                        detailArray[i] = list.get(i).getKey();
                        entriesArray[i] = list.get(i).getValue();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle(R.string.select_dialog);
                    // Labels are the map values, and a pick stores the matching key in
                    // selectedTrack.
                    builder1.setItems(entriesArray, (dialog, which) -> {
                        BrowserActivity.selectedTrack = detailArray[which];
                        dialog.dismiss();
                    });
                    // Dismissal, whether by a pick or by cancel, always continues to
                    // fetchPlayerPage. After a cancel, selectedTrack keeps its earlier value.
                    builder1.setOnDismissListener(dialog -> {
                        alertDialog = null;
                        fetchPlayerPage(data);
                    });
                    alertDialog = builder1.show();
                }
            }else{
                fetchPlayerPage(data);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String html = "";
            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(BrowserActivity.buildPlayerRequest2(params[0], false));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == 200){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    html = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                }
            } catch (MalformedURLException e) {
                return "error: Invalid URL. Please try again";
            } catch (SocketTimeoutException e) {
                return "error: Connection timeout. Please try again";
            } catch (IOException e) {
                return "error: I/O Error. Please try again";
            } catch (Exception e){
                return "error: Unknown Error. Please try again";
            }
            
            // A non-200 status returns "", and failures return an "error: " string; both still
            // pass through processFormats.
            return html;
        }

        @Override
        protected void onPreExecute() {
            if(!webView.isReady()){
                showProgressDialog();
            }
        }

        protected void processFormats(String data) {
            // settingsMap is static, so each parse replaces the map for every instance. A caption
            // parse failure leaves audioTracks as it was.
            BrowserActivity.settingsMap = BrowserActivity.parseAudioTracks(data);
            try {
                audioTracks = parseCaptionTracks(data);
            } catch (O3.b_2 e) {
            }

            if(BrowserActivity.settingsMap != null && !BrowserActivity.settingsMap.isEmpty()){
                showQualityDialog(BrowserActivity.instance(), data);
            } else {
                fetchPlayerPage(data);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            processFormats(result);
        }
    }
    private AlertDialog alertDialog;

    private class AirPlayTask extends AsyncTask<String, String, String> {

        String suggestUrl = "http://suggestqueries.google.com/complete/search?client=firefox&q=";
        HttpClient httpClient;
        String query;

        public AirPlayTask() {
            httpClient = new DefaultHttpClient();
        }

        @Override
        protected String doInBackground(String... params) {
            String[] suggestions;
            String html = null;
            query = params[0];
            String enc = query;
            try {
                enc = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                // If UTF-8 encoding is unavailable, only spaces are encoded, as '+'.
                enc = query.replace(" ", "+");
            } 
            try{
                html = fetchUrlText(suggestUrl + enc, null);
                html = decodeUnicodeEscapes(html);
                // A short or missing body returns before the UI update, so the previous
                // suggestions stay. A parse exception or a single suggestion without a comma
                // clears them.
                if( html == null || html.length() < 5) {
                    return null;
                }
                // For a body like ["ab",["abc","abd"]], trimming one leading and three trailing
                // characters gives "ab",["abc","abd; cutting after the first '[' and removing
                // quotes gives abc,abd, which splits into two suggestions.
                String suggest = html.substring(1, html.length()-3);
                suggest = suggest.substring(suggest.indexOf('[') +1).replace("\"", "");
                if(suggest.indexOf(',') >= 0){
                    suggestions = suggest.split(",");
                } else {
                    suggestions = null;
                }
            } catch (Exception e){
                e.printStackTrace();
                suggestions = null;
            }
            
            final String[] results = suggestions;
            // recentItems is changed only on the UI thread. This runnable is queued before
            // onPostExecute, so the list is refilled before showSuggestions builds its adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recentItems == null){
                        recentItems = new ArrayList<String>();
                    }else{
                        recentItems.clear();
                    }
                    if(results != null){
                        for (int index = 0; index < results.length; index++) {
                            recentItems.add(results[index]);
                        }
                    }
                    if(routeAdapter != null){
                        routeAdapter.notifyDataSetChanged();
                    }
                }
            });
            return null;
        }

        protected void showSuggestions(String data){
            // run via UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recentItems != null && recentItems.size() > 0){
                        routeAdapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, recentItems);
                        urlInput.setAdapter(routeAdapter);
                        try{
                            // The drop-down opens only while backPressed is set; otherwise the
                            // adapter is still replaced.
                            if(backPressed){
                                urlInput.showDropDown();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // With no suggestions, the drop-down closes and the adapter reference is
                        // dropped, so the background refill does not notify a stale adapter.
                        urlInput.dismissDropDown();
                        routeAdapter = null;
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            showSuggestions(result);
        }

    }

}
