package com.beldalor.tubio;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.beldalor.util.ProgressHelper;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeoutException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import discovery.ConnectionInfo;
import json.JsonNode;
import json.ParseError;
import remote.ActivityListener;

/**
 * Activity that hosts the web view and drives playback on the local device and on cast receivers;
 * it acts as the listener for discovery, routing, playback and provider-install events.
 */
public class BrowserActivity extends AppCompatActivity
implements View.OnClickListener, UpnpDeviceListener,
        PlaybackStatusListener, MediaRouterCallback, StreamListener, PlayerDiscoveryListener, PlaybackListener,
        PlaybackControls, ProgressHelper.ProgressCallback, ProviderInstaller.ProviderInstallListener,
        ActivityListener {

    private static String apiUrl =
            "H+/XROMeo5cjm67sV1Nqa6/7VJsNnP1MQX67Ro7ZGr1N4NsuoKzw+SO+29hGF9a0Dxo+YLbFmMWIGfI0dEOk1Q==";
    private CastDevice castSession;
    private QualityMode videoQuality;
    private DlnaRendererController localPlayer;
    private Bitmap thumbnail;
    private boolean dontShowFireTvAlert;
    private List audioTracks;
    private List fallbackStreams;
    private boolean hasFallbacks;
    boolean audioPlayerReady;
    private ChromecastStreamer chromecastStreamer;
    boolean playAudioOnDevice;
    private CastMediaRequestBuilder castManager;
    private String lastMediaUrl;
    private int castCount;
    MediaPlayer audioPlayer;
    private AndroidAutoPlayer castManager2;
    private MetadataTask metadataTask;
    private FallbackLoadTask loadTask;
    private Map requestHeaders;
    protected boolean castRequested;
    private TubioWebView webView;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    protected String lastUrl;
    private AlertDialog alertDialog;
    public String subtitleFormat;
    private boolean consentChecked;
    protected boolean showVideoList;
    private boolean controlsInitialized;
    public int loadAttempts;
    protected String mimeType;
    private String currentVideoUrl;
    boolean resumePending;
    protected long durationMs;
    private long lastUpdateTime;
    private List recentItems;
    protected boolean castingActive;
    protected boolean audioOnly;
    protected boolean isLocalFile;
    private Timer progressTimer;
    FrameLayout adContainer;
    private String artist;
    private String thumbnailUrl;
    public String adSlotId;
    /**
     * Starts empty rather than null; resetPlayerState treats an empty value as no page loaded.
     */
    private String currentUrl = "";
    private String fallbackUrl = "";
    private String title = "Tubio playback";
    private boolean autoplay = false;
    private boolean isFullscreen = false;
    private boolean billingReady = false;
    final Handler uiHandler = new MessageHandler(this);
    private ConnectionState connectionState = ConnectionState.NOT_INITIALZIED;
    protected boolean pageReady = false;

    private static class CaptionTrack {

        public final String language;
        public final String label;
        public final String url;
        public final boolean isLive;

        private CaptionTrack(String language, String label, String url, boolean isLive) {
            this.language = language;
            this.label = label;
            this.url = url;
            this.isLive = isLive;
        }

    }

    /**
     * Probes a media URL off the UI thread. It follows 301/302 redirects, records the status codes
     * and content type, and hands them to handleHttpError on the UI thread.
     */
    private class FallbackLoadTask extends AsyncTask {

        private String requestUrl;
        private int firstStatus;
        private int finalStatus;
        private String contentType;
        private boolean corsAllowed;

        public FallbackLoadTask() {
        }

        /**
         * @param initialUrl the requested URL
         * @return The URL that loads (may be different from requested URL due to
         * redirect)
         */
        private String resolveRedirects(String initialUrl)  {

            // The fragment is never sent to the server, so it is cut off. Because requestUrl is
            // set on every hop, after redirects it holds the last URL requested, not the first.
            String currentUrl = initialUrl;
            if (currentUrl.contains("#")) {
                currentUrl = currentUrl.substring(0, currentUrl.indexOf("#"));
            }
            requestUrl = currentUrl;

            try {

                HttpGet httpget = new HttpGet(currentUrl);
                HttpClient httpclient = new DefaultHttpClient();
                if (requestHeaders != null) {
                    for (Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, String> entry = it.next();
                        httpget.setHeader(entry.getKey(), entry.getValue());
                    }
                }

                // Only the first two bytes are requested
                httpget.setHeader("Range", "bytes=0-1");
                HttpResponse response = httpclient.execute(httpget);
                firstStatus = response.getStatusLine().getStatusCode();
                // The Content-Type header sets the mime type if none is known yet.
                if (mimeType == null) {
                    Header headContentType = response.getFirstHeader("Content-Type");
                    if (headContentType != null) {
                        String type = headContentType.getValue();

                        // Unlike contentType below, the whole header value is kept here,
                        // parameters included.
                        if (type.equalsIgnoreCase("application/octet-stream-m3u8")) {
                            type = "application/vnd.apple.mpegurl";
                        }

                        mimeType = type;
                    }
                    else {
                        // With no Content-Type header, mimeType falls back to currentVideoUrl.
                        mimeType = currentVideoUrl;
                    }
                }

                // Recomputed on every hop, so after redirects it reflects the final URL.
                castingActive = UrlUtils.isStreamingMedia(currentUrl, mimeType);
                // Only 301 and 302 are followed, and only the first Location header.
                // Header.toString() yields "Location: <value>", hence the prefix strip. A missing
                // Location header throws, and the outer catch returns the URL resolved so far.
                if (firstStatus == 301 || firstStatus == 302) {
                    currentUrl = resolveRedirects(response.getHeaders("Location")[0]
                            .toString().replace("Location: ", ""));
                }
                else {

                    // The second request reuses httpget, so the two-byte Range header and any
                    // caller headers still apply, except those removed below.
                    httpget.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux armv7l) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.0 Safari/537.36 CrKey/1.27.96538");
                    httpget.removeHeaders("Cookie");
                    if (!castingActive) {

                        httpget.removeHeaders("Host");
                        httpget.removeHeaders("Referer");
                        httpget.removeHeaders("Origin");
                        httpget.removeHeaders("Accept-Encoding");

                    }

                    // Execute request
                    response = httpclient.execute(httpget);
                    // finalStatus is set only on a non-redirect hop. firstStatus holds the first
                    // response of the last hop.
                    finalStatus = response.getStatusLine().getStatusCode();
                    Header headContentType = response.getFirstHeader("Content-Type");
                    corsAllowed = response.getFirstHeader("Access-Control-Allow-Origin") != null;

                    if (headContentType != null) {
                        // Parse content-type from mime parameters
                        String[] mimeAndParams = headContentType.getValue().split(";");
                        // Parameters are dropped, e.g. "video/mp4; codecs=avc1" becomes
                        // "video/mp4".
                        contentType = mimeAndParams[0].trim();

                        // Workaround octet-stream-m3u8
                        if (contentType.equalsIgnoreCase("application/octet-stream-m3u8")) {
                            contentType = "application/vnd.apple.mpegurl";
                        }

                    }

                    // Holds the fetched body text, or null when nothing was downloaded.
                    lastMediaUrl = null;
                    if (castingActive && !isRemotePlayback()) {

                        // If requestHeaders is null, this copy throws, the inner catch runs, and
                        // lastMediaUrl stays null. The range is inclusive, so up to 131073 bytes
                        // are read.
                        Map downloadHeaders = new HashMap(requestHeaders);
                        downloadHeaders.put("Range", "bytes=0-131072");

                        try {
                            lastMediaUrl = fetchUrlText(currentUrl, downloadHeaders);
                            if (!audioOnly) {
                                // Once audioOnly is true it is never recomputed here. A master
                                // playlist counts as audio-only only if all its variants are
                                // audio; otherwise the codecs decide.
                                audioOnly = MediaInspector.isMasterPlaylist(lastMediaUrl) ?
                                        MediaInspector.hasOnlyAudioVariants(lastMediaUrl) :
                                        MediaInspector.isAudioOnlyCodecs(lastMediaUrl).booleanValue();
                            }
                        }
                        catch (Exception e) {
                            // Ignored; the URL is still returned
                        }
                    }
                }
            }
            catch (Exception e) {
                // On failure the URL resolved so far is returned
            }
            return currentUrl;
        }

        protected String loadInBackground(String... urls) {
            return resolveRedirects(urls[0]);
        }

        protected void onRedirectResolved(String newUrl) {

            // Cleared before handleHttpError so the handler can start a new probe.
            loadTask = null;
            handleHttpError(newUrl, requestUrl, firstStatus, finalStatus, contentType, corsAllowed);

        }

        /**
         * The cast works because callers pass a String[] to execute, which becomes the varargs
         * array itself.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRedirectResolved((String) result);
        }
    }

    /**
     * Gathers title, artist, duration and artwork for a media URL. Afterwards it either starts
     * playback directly or runs a FallbackLoadTask probe.
     */
    class MetadataTask extends AsyncTask {

        private String videoId = null;
        private String mediaUrl;
        private String pageUrl;
        private long startTime;

        public MetadataTask(String mediaUrl, Map requestHeaders, String cookie, String pageUrl, long playbackPos) {
            this.mediaUrl = mediaUrl;
            this.pageUrl = pageUrl;
            this.startTime = playbackPos;
            // The cookie is added to the caller's map, which also becomes the activity's
            // requestHeaders. With a null map the cookie is dropped and the previous
            // requestHeaders stay in place.
            if (requestHeaders != null) {
                BrowserActivity.this.requestHeaders = requestHeaders;
                if (!TextUtils.isEmpty(cookie)) {
                    requestHeaders.put("Cookie", cookie);
                }
            }

            // Read on the constructing thread. For other hosts videoId stays null.
            if (isYoutubeHost(currentUrl)) {
                videoId = getVideoIdFromPage();
            }

        }

        private void fetchStreams() {
            try {

                // Reads the id again instead of using videoId. A failure leaves audioTracks as it
                // was.
                audioTracks = requestStreams(getVideoIdFromPage());

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * POSTs a JSON player request to apiUrl and parses the reply into caption tracks. Lines
         * are trimmed and joined without separators before parsing.
         */
        private List requestStreams(String pageVideoId) throws ParseError, IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setRequestMethod("POST");
            Map headers = buildRequestHeaders(false);
            for (String name : (Set<String>) headers.keySet()) {
                connection.setRequestProperty(name, (String) headers.get(name));
            }
            connection.setDoOutput(true);
            JsonNode request = buildPlayerRequest(pageVideoId, false);
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] bytes = request.toString().getBytes("UTF-8");
                outputStream.write(bytes, 0, bytes.length);
            }
            // An HTTP error status makes getInputStream throw an IOException to the caller.
            InputStream inputStream = connection.getInputStream();
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line.trim());
                }
            }
            return parseCaptionTracks(builder.toString());
        }

        private class Metadata {

            public String mimeType;
            public String duration;
            public String title;
            public String artist;
            public String album;

        }

        // Metadata extraction
        private Metadata extractMetadata() {
            // Works on a copy of the headers without Cookie, so the shared requestHeaders map is
            // left unchanged.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            Metadata metadata = new Metadata();
            try {

                if (requestHeaders == null) {
                    mediaMetadataRetriever.setDataSource(mediaUrl, new HashMap());
                }
                else {
                    // The cookie header is left out here
                    Map filteredHeaders = new HashMap(requestHeaders);
                    filteredHeaders.remove("Cookie");
                    mediaMetadataRetriever.setDataSource(mediaUrl, filteredHeaders);

                }

                // extract duration
                metadata.duration = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // extract mime type
                metadata.mimeType = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                // title
                metadata.title = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                // artist
                metadata.artist = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);

                // Artist lookup order is author, then artist, then album artist.
                if (metadata.artist == null) {
                    metadata.artist = mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                }

                if (metadata.artist == null) {
                    metadata.artist = mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }

                // album title
                metadata.album = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

                // extract album art
                byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
                if (art != null) {
                    thumbnail = BitmapFactory.decodeByteArray(art, 0, art.length);
                }
                else {

                    // grab a frame from the middle of a video as thumbnail
                    if (metadata.mimeType != null) {
                        // Uses durationMs from before this run, since the new duration is stored
                        // only after this method returns. getFrameAtTime takes microseconds:
                        // 120000 ms gives 60000 ms, which is 60000000 µs.
                        if ((metadata.mimeType.indexOf("video") >= 0) &&
                                (durationMs > 0)) {
                            thumbnail = mediaMetadataRetriever.getFrameAtTime(
                                    ((durationMs / 2) * 1000));
                        }
                    }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    // release() is declared to throw IOException, so it is caught here to keep the
                    // finally block from failing.
                    mediaMetadataRetriever.release();
                }
                catch (IOException e) {
                    // Ignored
                }
            }
            return metadata;
        }

        protected Boolean resolveMetadata(String... urls) {

            // The handler is installed process-wide. Each run wraps whatever handler is current at
            // that moment, so repeated runs nest the wrappers.
            final Thread.UncaughtExceptionHandler crashHandler = Thread
                    .getDefaultUncaughtExceptionHandler();

            // Timeouts on FinalizerWatchdogDaemon are ignored; everything else
            // goes to the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {

                    if (thread.getName().equals("FinalizerWatchdogDaemon") &&
                            (e instanceof TimeoutException)) {
                        return;
                    }
                    crashHandler.uncaughtException(thread, e);

                }
            });

            // Clear the album art
            thumbnail = null;

            Metadata metadata;
            // Metadata extraction is skipped for streaming media, so metadata stays null and the
            // fields below keep their fallbacks.
            if (!UrlUtils.isStreamingMedia(mediaUrl, pageUrl)) {
                metadata = extractMetadata();
            }
            else {
                metadata = null;
            }

            // The retrieved mime type wins over the one passed in.
            String effectiveMimeType = (metadata != null && metadata.mimeType != null) ?
                    metadata.mimeType : pageUrl;

            if (metadata != null && metadata.duration != null) {

                // A zero or unparsable duration keeps the current one.
                int duration = 0;
                try {
                    // Milliseconds as a decimal string. Values above Integer.MAX_VALUE (about 24.8
                    // days) fail to parse and keep the current duration.
                    duration = Integer.parseInt(metadata.duration);
                }
                catch (NumberFormatException e) {
                    // Keep the current duration
                }

                if (duration > 0) {
                    durationMs = duration;
                }
            }

            try {

                if (effectiveMimeType != null) {
                    mimeType = effectiveMimeType;
                    castingActive = UrlUtils.isStreamingMedia(mediaUrl, effectiveMimeType);
                }

                if (metadata != null && metadata.title != null) {
                    title = metadata.title;
                }
                else {
                    // The WebView is read on the UI thread, so title is set asynchronously and may
                    // change after this method has returned.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            title = webView.getTitle();
                            if (title == null) {
                                title = "Tubio playback";
                            }
                        }
                    });
                }

                if (thumbnail == null) {

                    // Use i.ytimg.com for thumbnail on youtube
                    if (isYoutubeHost(currentUrl)) {
                        thumbnail = fetchBitmap(
                                "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg");
                    }
                }

                // metadata for media player controller
                artist = metadata != null ? metadata.artist : null;
                thumbnailUrl = metadata != null ? metadata.album : null;

                // Emptied before refilling. fetchStreams later replaces the list from its own
                // thread.
                if (audioTracks != null) {
                    audioTracks.clear();
                }
                if (isYoutubeHost(currentUrl) && !isLocalFile) {

                    // Streams are fetched when the page URL is not directly playable or when SD
                    // quality is selected.
                    if (!isPlayableUrl(currentUrl) || videoQuality == QualityMode.SD) {

                        // Streams are fetched on a separate thread.
                        new Thread(new Runnable() {
                            public void run() {
                                fetchStreams();
                            }
                        }).start();
                    }
                }
                else if (fallbackStreams != null && fallbackStreams.size() > 0 && !isLocalFile) {

                    if (audioTracks == null) {
                        audioTracks = new ArrayList();
                    }
                    audioTracks.addAll(fallbackStreams);
                }
                // Playable media above SD quality starts right away on the UI thread.
                if (isPlayableUrl(currentUrl) && videoQuality != QualityMode.SD &&
                        !isGoogleVideoManifest(mediaUrl)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlayback();
                        }
                    });

                    // false makes onResolved skip the FallbackLoadTask probe.
                    return false;
                }
            }
            catch (Exception e) {
                // After an error the dialog is closed and true is returned, so the probe still
                // runs.
                dismissProgressDialog();
            }

            return true;
        }

        protected void onResolved(Boolean shouldLoad) {
            metadataTask = null;
            // The "http" prefix matches both http and https; other schemes are never probed.
            if (shouldLoad &&
                    mediaUrl.startsWith("http")) {
                loadTask = new FallbackLoadTask();
                loadTask.execute(new String[]{mediaUrl});
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return resolveMetadata((String[]) objects);

        }

        @Override
        protected void onPostExecute(Object result) {
            onResolved((Boolean) result);
        }

        @Override
        protected void onPreExecute() {

            // Avoids stacking dialogs and stays hidden while the web view's media overlay is up.
            if ((progressDialog == null || !progressDialog.isShowing()) &&
                    !webView.isMediaOverlayShown()) {
                showProgressDialog();
            }
        }
    }

    @Override
    public void showFireTvReceiverAlert() {

        // No alert once any cast has happened, when the user opted out, or while finishing.
        if (castCount > 0 || dontShowFireTvAlert || isFinishing()) {
            return;
        }

        showAlertDialog(
                R.string.alert_firetv_receiver_required,
                -1.0,
                "DONT_SHOW_FIRETV_ALERT",
                "https://www.amazon.com/gp/product/B0GN66QG9S/ref=mas_pm_tubio_receiver");

    }

    public enum QualityMode {

        SD,
        HD720,
        HD1080,
        MP4_NOT_USED
    }

    /**
     * Clears subtitles on the active session before stopping. Only the branch for the session's
     * type runs, and only when that controller has a subtitle set.
     */
    public void stopCurrentPlayback() {

        if (castSession == null) {
            return;
        }
        subtitleFormat = "";
        try {
            if (castSession.getType() == 2
                    && chromecastStreamer.activeSubtitle != null) {
                localPlayer.restream(null, false);
                chromecastStreamer.setSubtitle(null, null, null);
            }
            else if (castSession.getType() == 0
                    && localPlayer.subtitleUri != null) {
                localPlayer.restream(null, false);
            }
            else if (castSession.getType() == 4
                    && castManager.subtitles != null) {
                localPlayer.restream(null, false);
                castManager.setSubtitleTrack(null, null, null);
            }
            else if (castSession.getType() == 5
                    && castManager2 != null &&
                    castManager2.subtitles != null) {
                localPlayer.restream(null, false);
                castManager2.setSubtitleTrack(null, null, null);

            }
            else if (castSession.getType() == 1
                    && getFireTvController().subtitleParams != null) {
                localPlayer.restream(null, false);
                getFireTvController().sendSubtitle(null, null, null);

            }
        }
        catch (Exception e) {
            // A failed subtitle command is ignored
        }
    }

    @Override
    public void pause2() {
        if (getActivePlayer() != null) {
            getActivePlayer().pause();
        }
        updateMenuIcons(true);
        if (castingActive) {
            // The device audio player follows the remote state after the toggle: paused if the
            // remote is paused, started otherwise.
            if (audioPlayerReady && playAudioOnDevice) {
                if (getActivePlayer().isPaused()) {
                    audioPlayer.pause();
                }
                else {
                    audioPlayer.start();
                }
            }
        }
    }

    @Override
    public void onRouteVolumeChanged(String routeId, int volumeChange) {

        if (routeId == null) {
            return;
        }
        // A route other than fallbackUrl restarts the probe on fallbackUrl, restoring mimeType and
        // durationMs from currentVideoUrl and lastUpdateTime first.
        if (!routeId.equals(fallbackUrl)) {
            loadTask = new FallbackLoadTask();
            mimeType = currentVideoUrl;
            durationMs = lastUpdateTime;
            loadTask.execute(new String[]{fallbackUrl});
        }
    }

    protected void dismissProgressDialog() {

        try {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            // Cleared even while finishing, so showProgressDialog can create a new dialog later.
            progressDialog = null;
        }
        catch (Exception ex) {
            // Ignored
        }
    }

    @Override
    public void onDeviceConnected(ConnectionInfo info) {

        CastDevice device = new CastDevice(info);
        addVideoToList(device);
    }

    void resetPlayerState() {

        pageReady = false;
        if (webView != null) {
            webView.resetMedia();
        }
        if (hasFallbacks) {
            if (fallbackStreams != null) {
                fallbackStreams.clear();
            }
            hasFallbacks = false;
        }

        // 1 == 0 is always false and && binds tighter than ||, so the condition reduces to
        // adSlotId == null && loadAttempts > 3. For example, with no ad slot it holds from the
        // fourth attempt on.
        if (1 == 0 || adSlotId == null && loadAttempts > 3) {

            if (currentUrl != null &&
                    !currentUrl.equals("")) {
                ImageView placeHolder = findViewById(R.id.placeholder);
                if (placeHolder != null) {
                    if (placeHolder.getVisibility() != View.GONE) {
                        placeHolder.setVisibility(View.GONE);
                    }
                }
                if (adContainer != null) {
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }
            }
        }

        RelativeLayout mediaRouteUi = findViewById(R.id.media_route_ui);

        if (mediaRouteUi != null) {
            mediaRouteUi.setVisibility(View.GONE);
        }

        RelativeLayout progressWrapper = findViewById(R.id.seek_ui);
        if (progressWrapper != null) {
            progressWrapper.setVisibility(View.GONE);
        }
        refreshOptionsMenu();
        scheduleTimeout();

        // A cancelled Timer cannot be reused, so the field is nulled for a fresh one to be
        // created.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    protected void showProgressDialog() {

        // Only one dialog exists at a time. It cannot be cancelled by the user and is closed only
        // through dismissProgressDialog.
        if (progressDialog == null && !isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getResources().getString(R.string.preparing_media));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    public void onProviderInstalled() {
    }

}
