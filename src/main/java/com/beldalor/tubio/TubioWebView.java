/*
 * Wraps an ad-blocking WebView so that page requests can be fetched through an OkHttp client,
 * examined for video, audio and HLS media, and reported to BrowserActivity.onMediaDetected. When
 * the history URL changes, doUpdateVisitedHistory resets the shared state and starts a
 * MediaInfoTask that asks the extraction parser for the page's formats. Meanwhile
 * shouldInterceptRequest, on WebView's network threads, fetches responses, probes media with
 * MediaExtractor in handleMediaResponse, and appends candidates to two static lists. dispatchInfo
 * and dispatchDetected reconcile the parser result with the sniffed candidates, and a 45-second
 * timer falls back to sniffed media when the parser is slow. Nearly all of this state is static,
 * so every instance shares it; a page counter bumped in onPageStarted discards responses that
 * belong to an earlier page.
 */
package com.beldalor.tubio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.beldalor.parser.obj.VideoFormat;
import com.beldalor.parser.obj.VideoInfo;
import com.beldalor.util.AppCookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adblockplus.libadblockplus.android.AdblockEngine;
import org.adblockplus.libadblockplus.android.settings.AdblockHelper;
import org.adblockplus.libadblockplus.android.webview.AdblockWebView;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("deprecation")
public class TubioWebView extends AbstractTubioWebView {

    /**
     * Assigned by every constructed view in initView, so the most recently built instance's
     * activity is the one used. The static dispatch code falls back to BrowserActivity.instance()
     * when this is null.
     */
    private static BrowserActivity activity;
    /**
     * The parser query for the current page. A null value tells dispatchDetected that no parser
     * answer is still outstanding, so it may report sniffed media at once instead of waiting on
     * the timer.
     */
    private static MediaInfoTask infoTask;
    /**
     * The current page URL with any fragment removed. Comparing against it detects real
     * navigations; it is also the source for cross-site checks and YouTube subtitle lookups.
     */
    private static String pageUrl;
    /**
     * The YouTube timedtext URL found in the page HTML, always absolute and with its lang and fmt
     * parameters stripped; callers read it through getLastYouTubeSubtitleBaseUrl.
     */
    private static String subtitleBaseUrl;
    /**
     * Time of the last onPageStarted. handleMediaResponse ignores every media response in the
     * first 300 ms, and ignores a first candidate that is not a muxed playlist until 2000 ms have
     * passed.
     */
    private static long pageStartMillis;
    private static boolean singleTrack;
    /**
     * Set once sniffed media has been handed to dispatchDetected, and cleared whenever a new
     * candidate is recorded. dispatchInfo uses it to choose between reporting the parser result
     * alone and reconciling it with sniffed media.
     */
    private static boolean mediaDispatched;
    /**
     * The parser result and the candidate selected from it. They stay set until they have been
     * reconciled with sniffed media, and are cleared on navigation and by resetMedia.
     */
    private static VideoInfo pendingInfo;
    private static MediaCandidate pendingCandidate;
    /**
     * True when the most recently recorded candidate was an HLS playlist; getDetectedMedia then
     * prefers the stream list.
     */
    private static boolean lastWasHls;
    /**
     * Fallback timer that dispatchDetected starts on the main thread while a parser query is still
     * running and sniffed media already exists.
     */
    private static CountDownTimer sniffTimer;
    /**
     * The current page's image src values in sorted order, delivered by DomLoadedBridge.
     * fetchRequest leaves these URLs to WebView, using a binary search. While the field is null,
     * buildResponse hands unproxied image responses back to WebView.
     */
    private static String[] domImageUrls;
    /**
     * True when the page itself is on an embedHosts site; shouldInterceptRequest then skips its
     * embedded-player handling.
     */
    private static boolean isEmbedHost;
    private static CookieManager cookieManager;
    /**
     * Master switch set through setShouldIntercept. When it is false, shouldInterceptRequest
     * proxies nothing and dispatchInfo drops parser results.
     */
    private static boolean interceptEnabled;

    /**
     * Extension lists checked by matchesExtension; the video list includes playlist and manifest
     * extensions such as m3u8 and mpd.
     */
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "mkv", "avi", "3gp", "m4v", "webm", "flv", "ogv", "ogg", "mov", "qt", "wmv", "asf", "m4p", "mpeg", "mpg", "mp2", "mpv", "3g2","m3u8","ts","vob","mpd"};
    public static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "aac", "flac", "m4a", "oga", "wma" };

    /**
     * Sniffed candidates for the current page: HLS playlists go into the stream list and all other
     * media into the page list. Appends happen in handleMediaResponse under the web view client's
     * monitor, and doUpdateVisitedHistory clears both lists under the same monitor.
     */
    private static final List<MediaCandidate> detectedFromStream = new ArrayList<MediaCandidate>();
    private static final List<MediaCandidate> detectedFromPage = new ArrayList<MediaCandidate>();

    private ViewGroup container;
    private WebView webView;
    /**
     * The single popup window. While it is set, onCreateWindow refuses further windows; a
     * navigation of the main view destroys it.
     */
    private WebView popupWebView;
    private View loadingView;
    private TubioWebViewClient webViewClient;
    private TubioChromeClient chromeClient;
    private String source = "";
    /**
     * OkHttp client used for every proxied request, with redirects followed and a disk cache.
     * resetSession replaces it with a client that has a fresh cookie jar.
     */
    private OkHttpClient httpClient;

    /**
     * adblockEnabled is the user's choice. adblockActive is the engine state actually applied,
     * which can differ while adblock is suspended for a Cloudflare challenge or switched by the
     * login check in fetchRequest.
     */
    private boolean adblockEnabled, adblockActive;

    public TubioWebView(Context context) {
        super(context);
        initView(context);
    }

    public TubioWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The context must be a BrowserActivity, because the cast fails for any other context type.
     */
    private void initView(Context context) {
        activity = (BrowserActivity) context;
        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated into this layout first, because initWebView adds the WebView to the
        // container found here.
        inflater.inflate(R.layout.webview, this, true);

        container = findViewById(R.id.container);
        loadingView = findViewById(R.id.loading);

        initWebView(context);
    }

    private static boolean isVideoUrl(String url) {
        return matchesExtension(VIDEO_EXTENSIONS, url);
    }

    private static boolean isAudioUrl(String url) {
        return matchesExtension(AUDIO_EXTENSIONS, url);
    }

    /**
     * For each extension this compiles two case-insensitive patterns. Each needs a
     * non-alphanumeric character, then any single character, then the extension; the first pattern
     * then needs a non-alphanumeric character, the second whitespace or the end of the input. The
     * method returns true on the first find, and the patterns are compiled again on every call.
     */
    private static boolean matchesExtension(String[] extensions, String url) {
        for (int i = 0; i < extensions.length; i++) {
            Pattern pt = Pattern.compile("[^A-Za-z0-9]." + extensions[i] + "[^A-Za-z0-9]", Pattern.CASE_INSENSITIVE);
            Pattern pt2 = Pattern.compile("[^A-Za-z0-9]." + extensions[i] + "(\\s|$)", Pattern.CASE_INSENSITIVE);
            if (pt.matcher(url).find() || pt2.matcher(url).find())
                return true;
        }
        return false;
    }

    /**
     * Returns null for a null or empty list, and also when reading the last element throws.
     */
    private static MediaCandidate lastCandidate(List<MediaCandidate> list)
    {
        try
        {
            if (list == null || list.size() == 0) return null;
            return list.get(list.size() - 1);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Chooses one playable candidate from parser output. With no formats, the bare info URL is
     * used only when its extension marks it as audio or video and a probe returns at least zero; a
     * probe result of exactly zero, as for an HLS master playlist, is replaced by the parser
     * duration in ms. With formats, candidates are sorted into HLS and progressive lists and
     * chosen by the preferred quality.
     */
    private static MediaCandidate selectCandidate(VideoInfo info, BrowserActivity.QualityMode quality)
    {

        // A probe duration of 0 stands for "playable but unknown", so the parser's seconds become
        // ms instead: 95 s gives 95000.
        if (info.getFormats() == null || info.getFormats().size() == 0)
        {
            if (info.getUrl() != null)
            {
                String url = info.getUrl();
                boolean isVideo = TubioWebView.isVideoUrl(url);
                boolean isAudio = TubioWebView.isAudioUrl(url);
                if (!isVideo && !isAudio)
                    return null;
                boolean isHls = false;
                if (info.getExt() != null && info.getExt().contains("m3u")) isHls = true;
                long duration = -1;
                if (TubioWebView.isVideoUrl(info.getUrl()))
                    duration = TubioWebView.videoDurationMs(info.getUrl(), info.getHttpHeaders(), isHls);
                else
                    duration = TubioWebView.audioDurationMs(info.getUrl(), info.getHttpHeaders(), isHls);
                if (duration >= TubioWebView.ZERO_DURATION)
                    return new TubioWebView.MediaCandidate(info.getUrl(), info.getHeight(), info.getHttpHeaders(), null, (duration <= 0) ? (info.getDuration() * 1000) : duration, isHls, isHls);
            }
            return null;
        }
        // Each kind has an unsized list, for formats whose width and height are both 0, and a
        // sized list. Duplicates are dropped by URL, because MediaCandidate equality compares URLs
        // only. DASH formats and formats with no type never enter any list.
        List<MediaCandidate> progressive = new ArrayList<>(), hlsPlaylists = new ArrayList<>();
        List<MediaCandidate> progressive_sized = new ArrayList<>(), hlsPlaylists_sized = new ArrayList<>();
        for (int i = 0; i < info.getFormats().size(); i++)
        {
            VideoFormat format = info.getFormats().get(i);
            MediaCandidate candidate;
            String manifestUrl = format.getManifestUrl(), formatType = format.getFormat();
            int width = format.getWidth(), height = format.getHeight();
            Map headers = format.getHttpHeaders();
            String url = format.getUrl();
            // A manifest URL containing m3u, or a format type containing hls, makes an HLS
            // candidate. Such a candidate is always marked muxed, and its height is 0 when it
            // comes from a manifest, so pickFormat returns it without probing.
            if ((manifestUrl != null && manifestUrl.toLowerCase().contains("m3u")) || (formatType != null && formatType.toLowerCase().contains("hls")))
            {
                candidate = new TubioWebView.MediaCandidate((manifestUrl != null) ? manifestUrl : url, (manifestUrl != null) ? 0 : height, headers, TubioWebView.HLS_MIME_TYPE, info.getDuration() * 1000, true, true);
                if (width == 0 && height == 0)
                {
                    if (!hlsPlaylists.contains(candidate))
                        hlsPlaylists.add(candidate);
                }
                else if (!hlsPlaylists_sized.contains(candidate))
                    hlsPlaylists_sized.add(candidate);
            }
            else if (manifestUrl == null && formatType != null && !formatType.toLowerCase().contains("dash"))
            {
                candidate = new TubioWebView.MediaCandidate(url, height, headers, null, info.getDuration() * 1000, false, false);
                if (width == 0 && height == 0)
                {
                    if (!progressive.contains(candidate))
                        progressive.add(candidate);
                }
                else if (!progressive_sized.contains(candidate))
                    progressive_sized.add(candidate);
            }
        }
        // Without any sized format, an unsized progressive URL containing mp3 wins, then m4a, then
        // wav, then aac, then the first entry; failing that, the last unsized playlist is taken.
        if (progressive_sized.size() <= 0 && hlsPlaylists_sized.size() <= 0)
        {
            int size = progressive.size();
            if (size > 0)
            {
                int i;
                for (i = 0; i < size; i++)
                {
                    if (progressive.get(i).url.toLowerCase().contains("mp3")) return progressive.get(i);
                }
                for (i = 0; i < size; i++)
                {
                    if (progressive.get(i).url.toLowerCase().contains("m4a")) return progressive.get(i);
                }
                for (i = 0; i < size; i++)
                {
                    if (progressive.get(i).url.toLowerCase().contains("wav")) return progressive.get(i);
                }
                for (i = 0; i < size; i++)
                {
                    if (progressive.get(i).url.toLowerCase().contains("aac")) return progressive.get(i);
                }
                return progressive.get(0);
            }
            else if (hlsPlaylists.size() > 0) return hlsPlaylists.get(hlsPlaylists.size() - 1);
            return null;
        }
        // pickFormat depends on ascending height order; MediaCandidate.compareTo compares heights.
        Collections.sort(progressive_sized);
        Collections.sort(hlsPlaylists_sized);
        // Progressive formats are tried before playlists at the 480, 720 or 1080 limit; any other
        // quality value falls through to null.
        switch (quality)
        {
            case SD:
                TubioWebView.MediaCandidate cand1 = pickFormat(480, progressive_sized, false);
                if (cand1 == null)
                {
                    return pickFormat(480, hlsPlaylists_sized, true);
                }
                return cand1;
            case HD720:
                TubioWebView.MediaCandidate cand2 = pickFormat(720, progressive_sized, false);
                if (cand2 == null)
                {
                    return pickFormat(720, hlsPlaylists_sized, true);
                }
                return cand2;
            case HD1080:
                TubioWebView.MediaCandidate cand3 = pickFormat(1080, progressive_sized, false);
                if (cand3 == null)
                {
                    return pickFormat(1080, hlsPlaylists_sized, true);
                }
                return cand3;
        }

        return null;
    }

    /**
     * Walks a list sorted by ascending height and returns the tallest entry not above the limit
     * whose probe succeeds. If every entry is taller, it returns the shortest. An entry that fails
     * its probe is removed from the caller's list, and the search restarts. Example with heights
     * 720 and 1080 and a limit of 480: at index 1, 1080 exceeds the limit, so entry 0 (720) is
     * probed and returned.
     */
    private static TubioWebView.MediaCandidate pickFormat(int quality, List<TubioWebView.MediaCandidate> list, boolean isHls)
    {
        for (int i = 0; i < list.size(); i++)
        {
            // HLS entries without a height are taken only if muxed
            if (isHls && list.get(i).height == 0)
            {
                if (list.get(i).isMuxed) return list.get(i);
                list.remove(i);
                return TubioWebView.pickFormat(quality, list, true);
            }
            // The first entry taller than the limit means the previous entry is the best fit. At
            // index 0 there is no previous entry, so the walk goes on.
            if (list.get(i).height > quality)
            {
                // return previous candidate
                if (i - 1 >= 0)
                {
                    if (TubioWebView.videoDurationMs(list.get(i - 1).url, list.get(i - 1).headers, isHls) >= TubioWebView.ZERO_DURATION)
                        return list.get(i - 1);

                    list.remove(i - 1);
                    return TubioWebView.pickFormat(quality, list, isHls);
                }
            }
            // Reached when every entry is within the limit, or when the walk reaches the final
            // entry, which is then probed. For HLS, only a master playlist passes the probe.
            if (i == list.size() - 1) // last candidate
            {
                if (TubioWebView.videoDurationMs(list.get(i).url, list.get(i).headers, isHls) >= TubioWebView.ZERO_DURATION)
                    return list.get(i);
                list.remove(i);
                return TubioWebView.pickFormat(quality, list, isHls);
            }
        }
        return null;
    }

    /**
     * Returns the first track whose MIME contains audio, or the first track that has neither a
     * width nor a height key; returns null when no track qualifies.
     */
    private static MediaFormat findAudioTrack(MediaExtractor extractor)
    {
        int count = extractor.getTrackCount();

        for (int i = 0; i < count; i++)
        {
            MediaFormat format = extractor.getTrackFormat(i);

            if (format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).contains("audio"))
                return format;
            else if (!format.containsKey(MediaFormat.KEY_WIDTH) && !format.containsKey(MediaFormat.KEY_HEIGHT))
                return format;
        }
        return null;
    }

    /**
     * Returns the first readable track whose MIME contains video, or that has both width and
     * height keys. Tracks whose format cannot be read are skipped.
     */
    private static MediaFormat findVideoTrack(MediaExtractor extractor)
    {
        int count = extractor.getTrackCount();

        for (int i = 0; i < count; i++)
        {
            MediaFormat format = null;
            try
            {
                format = extractor.getTrackFormat(i);
            }
            catch (Exception ex)
            {
                continue;
            }
            if (format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).contains("video"))
                return format;
            else if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT))
                return format;
        }
        return null;
    }

    private static boolean isCrossSite(VideoInfo info)
    {
        if (info == null) return false;

        String webpageUrl = info.getWebpageUrl();

        if (pageUrl == null || webpageUrl == null) return false;

        URI pageUrl_uri = null;
        URI webpageUrl_uri = null;

        try
        {
            pageUrl_uri = new URI(pageUrl);
            webpageUrl_uri = new URI(webpageUrl);
        }
        catch (Exception ex)
        {
        }

        if (pageUrl_uri != null && webpageUrl_uri != null)
        {
            String page_host = registrableDomain(pageUrl_uri);
            String webpage_host = registrableDomain(webpageUrl_uri);

            if (!page_host.equalsIgnoreCase(webpage_host))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Hosts, matched by host suffix, whose application/octet-stream responses buildResponse
     * relabels as video/mp4 so that they reach the media check.
     */
    public static final String[] CDN_HOSTS = {
            "vk.com",
            "googleusercontent.com",
            "storage.googleapis.com",
            "amazonaws.com",
            "amazon.com",
            "uptobox.com",
            "cdnpvd.co"
    };

    /**
     * Track MIME types, compared in lower case, that videoDurationMs and audioDurationMs accept as
     * playable.
     */
    public static final List VIDEO_MIME_TYPES = Collections.unmodifiableList(Arrays.asList("video/mp4", "video/mpeg2", "video/avc", "video/hevc", "video/webm", "video/3gpp"));
    public static final List AUDIO_MIME_TYPES = Collections.unmodifiableList(Arrays.asList("audio/mpeg", "audio/mp4a-latm", "audio/3gpp", "audio/amr-wb"));

    /**
     * Pages on these hosts never get a MediaInfoTask; embedded-player requests made on them leave
     * infoTask null.
     */
    private static final String[] skipSniffHosts = {
            "twitch.tv",
            "youtube.com"
    };

    /**
     * Pages on these hosts do not get the MediaSource reassignment script in onPageFinished.
     */
    private static final String[] noPolyfillHosts = {
            "livecamsadult.com"
    };

    /**
     * These host lists are only read through isStreamingSite and isExtraSniffSite; the callers
     * decide what a match means.
     */
    private static final String[] streamingHosts = {
            "hdfull.ch",
            "startv.com.tr",
            "i-moviehd.com",
            "rezka.ag",
            "pluto.tv",
            "intersportv54.com",
            "intersportv58.com",
            "voiranime.com",
            "odysee.com"
    };

    private static final String[] extraSniffHosts = {
            "aflam4you.net",
            "animeflv.net",
            "tiktok.com",
            "viki.com"
    };

    /**
     * When the page itself is on one of these hosts, its own player requests do not restart the
     * parser query in shouldInterceptRequest.
     */
    private static final String[] embedHosts = { "youtube.com", "vimeo.com", "dailymotion.com" };

    /**
     * MIME given to playlists found through a content type, URL or parser format, so that the
     * mpegurl test in handleMediaResponse treats them as HLS.
     */
    public static final String HLS_MIME_TYPE = "application/vnd.apple.mpegurl";
    /**
     * Main-frame pages on these hosts are fetched through OkHttp, so their responses pass through
     * the media check.
     */
    private static final String[] directPlayHosts = {
            "photocall.tv",
            "xhaus.com"
    };

    /**
     * Looks behind for the watch, embed, shorts, youtu.be, /v/ and /e/ prefixes, in plain and
     * percent-encoded forms, then takes every following character up to #, &, ? or a newline as
     * the id.
     */
    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile(
            "(?<=watch\\?v=|/videos/|embed\\/|shorts\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F|shorts%2F)[^#\\&\\?\\n]*"
    );
    /**
     * Bumped by onPageStarted. shouldInterceptRequest reads it before its blocking fetch, and
     * handleMediaResponse drops the result if the value has moved on in the meantime.
     */
    private static AtomicLong pageCounter = new AtomicLong(0);
    /**
     * Probe results: UNKNOWN_DURATION (-1) means not playable or not probed, and any value at or
     * above ZERO_DURATION (0) counts as playable. Exactly 0 also marks an HLS master playlist, or
     * an audio track without a duration key.
     */
    public static long UNKNOWN_DURATION = -1;
    public static long ZERO_DURATION = 0;

    /**
     * Keeps only the last two dot-separated labels of the host; for example, a.b.example.org gives
     * example.org. Hosts with two labels or fewer are returned unchanged, and a null URI or host
     * gives null.
     */
    private static String registrableDomain(URI uri)
    {
        if (uri == null)
            return null;
        String host = uri.getHost();
        if (host == null)
            return null;
        if (host.contains("."))
        {
            String[] parts = host.split("\\.");
            if (parts.length > 0)
            {
                if (parts.length > 2)
                    host = parts[parts.length - 2] + "." + parts[parts.length - 1];
            }
        }
        return host;
    }

    /**
     * Falls back to the saved preference, and then to SD. This is called from the parser task's
     * background thread.
     */
    private static BrowserActivity.QualityMode getVideoQuality()
    {
        BrowserActivity.QualityMode quality = activity.getVideoQuality();

        if (quality == null)
        {
            SharedPreferences prefs = activity.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE);
            activity.loadQualityPreference(prefs);
            quality = activity.getVideoQuality();

            if (quality == null) quality = BrowserActivity.QualityMode.SD;
        }
        return quality;
    }

    /**
     * Never returns null: the stream list when the last candidate was HLS and that list is
     * non-empty, else a non-empty page list, else the stream list, which may be empty.
     */
    private static List<TubioWebView.MediaCandidate> getDetectedMedia()
    {
        if (lastWasHls && detectedFromStream.size() > 0) return detectedFromStream;
        else if (detectedFromPage.size() > 0) return detectedFromPage;
        return detectedFromStream;
    }

    /**
     * Runs on the main thread, from MediaInfoTask.onPostExecute. If nothing sniffed has been
     * dispatched yet, the parser candidate is reported with the final flag false and kept pending,
     * so that a later sniff can reconcile it. Otherwise, cross-site results are reported with the
     * sniffed request's headers and cookies. A YouTube videoplayback URL gives way to the last
     * sniffed candidate. Results with no usable candidate go to dispatchDetected.
     */
    private static void dispatchInfo(VideoInfo info, TubioWebView.MediaCandidate candidate)
    {
        if (!interceptEnabled) return;

        // Clearing the task first makes dispatchDetected treat the parser answer as settled rather
        // than start the fallback timer.
        infoTask = null;
        pendingInfo = info;
        pendingCandidate = candidate;

        if (info != null && candidate != null)
        {
            // The pending fields stay set here, so that handleMediaResponse's later call to
            // dispatchDetected reconciles this result with what it sniffs.
            if (!mediaDispatched)
            {
                activity.onMediaDetected(pendingCandidate.url, pendingCandidate.headers, cookieManager.getCookie(pendingCandidate.url), pendingCandidate.mimeType, pendingCandidate.durationMs, false);
                return;
            }
            // The sniffed list is checked at this point because a cross-site parser URL usually
            // needs the headers and cookies of the embedding page's own media request.
            List<TubioWebView.MediaCandidate> detected = TubioWebView.getDetectedMedia();

            if (isCrossSite(pendingInfo) && detected != null && detected.size() > 0)
            {
                TubioWebView.MediaCandidate lastDetected = lastCandidate(detected);
                activity.onMediaDetected(pendingCandidate.url, lastDetected.headers, cookieManager.getCookie(lastDetected.url), pendingCandidate.mimeType, pendingCandidate.durationMs, false);
                // second pass
                if (activity.showVideoList)
                    activity.onMediaDetected(lastDetected.url, lastDetected.headers, cookieManager.getCookie(lastDetected.url), lastDetected.mimeType, lastDetected.durationMs, false);
            }
            else
            {
                // lastCandidate returns null on an empty list, so with nothing sniffed the parser
                // candidate is reported unchanged.
                TubioWebView.MediaCandidate last = lastCandidate(detected);
                TubioWebView.MediaCandidate pending = pendingCandidate;

                if ((pending.url.contains("googlevideo.com/videoplayback") || pending.url.contains("google.com/videoplayback")) && last != null)
                {
                    activity.onMediaDetected(last.url, last.headers, cookieManager.getCookie(last.url), last.mimeType, last.durationMs, true);
                }
                else
                    activity.onMediaDetected(pending.url, pending.headers, cookieManager.getCookie(pending.url), pending.mimeType, pending.durationMs, true);
            }
            pendingCandidate = null;
            pendingInfo = null;
            return;
        }
        // Reached with a null info, or with an info whose candidate is null; in the second case
        // pendingInfo is set, so dispatchDetected takes its pending-info branch.
        dispatchDetected();
    }

    /**
     * The list captured here is the live static list, so the posted runnables see its contents at
     * the time they run. With no parser query outstanding, this reports the last sniffed
     * candidate, or reconciles it with the pending parser result. While a query is running, it
     * only arms the timer.
     */
    private static void dispatchDetected()
    {
        List<TubioWebView.MediaCandidate> detected = TubioWebView.getDetectedMedia();

        // infoTask is null once the parser has answered, was never started, or was dropped by the
        // timer.
        if (infoTask == null)
        {
            if (sniffTimer != null) sniffTimer.cancel();
            sniffTimer = null;

            // No parser result: the latest sniffed candidate is reported on the main thread, with
            // the final flag copied from mediaDispatched.
            if (pendingInfo == null)
            {
                if (detected.size() > 0)
                {
                    if (activity == null)
                    {
                        activity = BrowserActivity.instance();
                    }

                    // on the main thread
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            TubioWebView.MediaCandidate last = lastCandidate(detected);
                            if (last != null)
                                activity.onMediaDetected(last.url, last.headers, cookieManager.getCookie(last.url), last.mimeType, last.durationMs, TubioWebView.mediaDispatched);
                        }
                    });
                }
                return;
            }

            // Sniffing has already dispatched, so the parser result is merged with the sniffed
            // list the same way as in dispatchInfo. When no candidate was pending, the method
            // falls back to sniffed media or to onNoMediaDetected.
            if (mediaDispatched)
            {
                // on the main thread
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (pendingInfo == null || pendingCandidate == null)
                        {
                            if (detected.size() > 0)
                            {
                                TubioWebView.MediaCandidate last = lastCandidate(detected);
                                activity.onMediaDetected(last.url, last.headers, cookieManager.getCookie(last.url), last.mimeType, last.durationMs, true);
                            }
                            else
                                activity.onNoMediaDetected();

                            return;
                        }
                        if (isCrossSite(pendingInfo) && detected.size() > 0)
                        {
                            TubioWebView.MediaCandidate last = lastCandidate(detected);
                            // first pass
                            activity.onMediaDetected(pendingCandidate.url, last.headers, cookieManager.getCookie(last.url), pendingCandidate.mimeType, pendingCandidate.durationMs, false);
                            // second pass
                            if (activity.showVideoList)
                                activity.onMediaDetected(last.url, last.headers, cookieManager.getCookie(last.url), last.mimeType, last.durationMs, false);
                        }
                        else
                        {
                            TubioWebView.MediaCandidate last = lastCandidate(detected);
                            TubioWebView.MediaCandidate pending = pendingCandidate;

                            if ((pending.url.contains("googlevideo.com/videoplayback") || pending.url.contains("google.com/videoplayback")) && last != null)
                            {
                                activity.onMediaDetected(last.url, last.headers, cookieManager.getCookie(last.url), last.mimeType, last.durationMs, true);
                            }
                            else
                                activity.onMediaDetected(pending.url, pending.headers, cookieManager.getCookie(pending.url), pending.mimeType, pending.durationMs, true);
                        }
                        pendingCandidate = null;
                        pendingInfo = null;
                    }
                });
                return;
            }
            // The parser result exists but nothing has been sniffed and dispatched yet, so only
            // the parser candidate is reported, with the final flag false.
            if (pendingCandidate != null)
                activity.onMediaDetected(pendingCandidate.url, pendingCandidate.headers, cookieManager.getCookie(pendingCandidate.url), pendingCandidate.mimeType, pendingCandidate.durationMs, false);
        }
        else
        {
            // CountDownTimer is created inside runOnUiThread because this branch is usually
            // reached from handleMediaResponse on a network thread, and the timer posts its
            // callbacks through the thread it was built on. Each call restarts the full 45 s.
            if (detected.size() > 0)
            {
                // on the main thread
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (sniffTimer != null)
                            sniffTimer.cancel();
                        // give the info query 45 seconds before falling back to the detected media
                        sniffTimer = new CountDownTimer(45000, 45000)
                        {
                            @Override
                            public void onFinish()
                            {
                                if (sniffTimer != null)
                                    sniffTimer.cancel();
                                sniffTimer = null;
                                if (infoTask != null)
                                {
                                    if (infoTask.getStatus() != AsyncTask.Status.FINISHED)
                                        infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfo = null;
                                    TubioWebView.dispatchDetected();
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished)
                            {
                            }
                        };
                        sniffTimer.start();
                        activity.onSniffingStarted();
                    }
                });
            }
        }
    }

    /**
     * doInBackground runs fetchInfo off the main thread; onPostExecute runs on the main thread and
     * hands the result to dispatchInfo. A task stopped with cancel(true) never reaches
     * onPostExecute, so its result is dropped.
     */
    private static class MediaInfoTask extends AsyncTask
    {
        private TubioWebView owner;
        /**
         * Written on the background thread in fetchInfo and read in onInfoLoaded after the task
         * completes.
         */
        private TubioWebView.MediaCandidate lastCandidate;

        public MediaInfoTask(TubioWebView owner)
        {
            this.owner = owner;
        }

        /**
         * Returns null when the parser is missing or not ready, when extraction throws, or when
         * the result has neither formats nor a URL. Candidate selection may open network probes,
         * which is why it runs here in the background.
         */
        protected VideoInfo fetchInfo(String... urls)
        {
            VideoInfo info = null;
            extraction.MediaInfoParser parser = extraction.MediaInfoParser.getInstance();
            if (parser == null || !parser.isReady()) return null;
            try
            {
                String url = urls[0];
                info = parser.extractInfo(url, null);
                if (info.getFormats() == null || info.getFormats().size() == 0)
                {
                    if (info.getUrl() == null)
                        return null;
                }
            }
            catch (Exception e)
            {
                return null;
            }
            // The info is returned even when no candidate qualifies; dispatchInfo then passes the
            // work on to dispatchDetected.
            BrowserActivity.QualityMode quality = getVideoQuality();
            lastCandidate = TubioWebView.selectCandidate(info, quality);
            return info;
        }

        /**
         * super.onPostExecute is AsyncTask's default, which does nothing.
         */
        protected void onInfoLoaded(VideoInfo info)
        {
            super.onPostExecute(info);
            TubioWebView.dispatchInfo(info, lastCandidate);
        }

        @Override
        protected Object doInBackground(Object[] urls)
        {
            return fetchInfo((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object info)
        {
            onInfoLoaded((VideoInfo) info);
        }

    }

    private static void parseSubtitleUrl(String str)
    {
        if (str != null && str.length() > 0)
        {
            int index = str.indexOf("/api/timedtext?");
            if (index >= 0)
            {
                str = str.substring(index);
                subtitleBaseUrl = str;
                subtitleBaseUrl = subtitleBaseUrl.substring(0, subtitleBaseUrl.indexOf("\""));
                subtitleBaseUrl = subtitleBaseUrl.replace("\\u0026", "&");
                // The escaped ampersands are turned into plain ones before the query is parsed, so
                // stripQueryParams sees separate parameters.
                if (!subtitleBaseUrl.startsWith("http"))
                    subtitleBaseUrl = "https://www.youtube.com" + subtitleBaseUrl;

                subtitleBaseUrl = stripQueryParams(subtitleBaseUrl, "lang", "fmt");
            }
        }
    }

    /**
     * Skips the download when the stored timedtext URL already names this video. Otherwise the
     * page is fetched with the Apache client on a new thread, and the static field is written from
     * that thread. Responses other than 200 only have their content stream closed.
     */
    private static void fetchYoutubeSubtitles()
    {
        String videoId = extractYoutubeId(pageUrl);
        if (videoId == null)
            return;
        if (subtitleBaseUrl != null && subtitleBaseUrl.contains("v=" + videoId))
            return;

        try
        {
            final HttpGet request = new HttpGet(pageUrl);
            final HttpClient client = new DefaultHttpClient();
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        HttpResponse response = client.execute(request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == 200)
                        {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            response.getEntity().writeTo(outputStream);
                            outputStream.close();

                            TubioWebView.parseSubtitleUrl(outputStream.toString());
                        }
                        else
                        {
                            response.getEntity().getContent().close();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Lower-cases the parsed host and tests it against each entry as a suffix, so m.youtube.com
     * matches youtube.com. A null URL, an unparseable URL, or a URL with no host gives false.
     */
    private static boolean hostMatches(String url, String[] hosts)
    {
        if (url == null) return false;

        try
        {
            URI uri = new URI(url);
            for (int i = 0; i < hosts.length; i++)
            {
                if (uri.getHost().toLowerCase().endsWith(hosts[i]))
                {
                    return true;
                }
            }
        } catch (Exception ex) { }
        return false;
    }

    /**
     * Registered as window.Tubio in initWebView and called by the DOMContentLoaded script injected
     * in onPageStarted. WebView calls JavascriptInterface methods on a background thread.
     */
    static class DomLoadedBridge
    {
        private TubioWebView owner;

        public DomLoadedBridge(TubioWebView owner)
        {
            this.owner = owner;
        }

        // receives the page's image URLs, kept sorted for binary search
        @JavascriptInterface
        public final void onDOMLoaded(String val)
        {
            // The script joins image sources with ", ", so splitting on the same separator
            // recovers them. Sorting is required for the binarySearch in fetchRequest.
            List<String> parts = Arrays.asList(val.split(", "));
            if (parts != null)
            {
                Collections.sort(parts);
                try
                {
                    domImageUrls = parts.toArray(new String[0]);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Proxies requests through OkHttp, detects media in the responses, and runs the per-page
     * resets. suspendedUrl and adblockSuspended record a page whose Cloudflare error led to ad
     * blocking being paused until its clearance cookie appears.
     */
    public static class TubioWebViewClient extends WebViewClient {
        private TubioWebView owner;
        private String suspendedUrl;
        private boolean adblockSuspended;

        public TubioWebViewClient(TubioWebView owner)
        {
            this.owner = owner;
        }

        /**
         * Both setters take values read from the page's ytcfg in onPageFinished and ignore null.
         * The timestamp must be a decimal integer string, because parseInt throws on anything
         * else.
         */
        public static void setVisitorId(String visitorId)
        {
            if (visitorId != null)
                BrowserActivity.visitorId = visitorId;
        }

        public static void setSignatureTimestamp(String timestamp)
        {
            if (timestamp != null)
                BrowserActivity.signatureTimestamp = Integer.parseInt(timestamp);
        }

        // strips the JSON quotes from an evaluateJavascript result
        public static void unwrapJsResult(ValueCallback<String> callback, String jsResult)
        {
            try
            {
                if (jsResult == null || "null".equals(jsResult))
                {
                    callback.onReceiveValue(null);
                    return;
                }
                // evaluateJavascript returns JSON, so a string result arrives quoted: "123"
                // becomes 123. Escape sequences inside the quotes are left as they are.
                if (jsResult.length() >= 2 && jsResult.startsWith("\"") && jsResult.endsWith("\""))
                {
                    callback.onReceiveValue(jsResult.substring(1, jsResult.length() - 1));
                } else
                {
                    callback.onReceiveValue(jsResult);
                }
            }
            catch (Exception ex)
            {
                callback.onReceiveValue(null);
            }
        }

        /**
         * An empty key answers null without running any script. Single quotes in the key are
         * backslash-escaped, because the key is placed inside a single-quoted JavaScript literal.
         * The page script returns String(value), or null when ytcfg is absent or throws.
         */
        public static void evaluateYtConfig(TubioWebView webView, String key, ValueCallback<String> callback)
        {
            if (key == null || key.isEmpty()) {
                callback.onReceiveValue(null);
                return;
            }
            String safeKey = key.replace("'", "\\'");
            String js =
                    "(function () {" +
                            "  try {" +
                            "    if (window.ytcfg && ytcfg.get) {" +
                            "      var value = ytcfg.get('" + safeKey + "');" +
                            "      return value != null ? String(value) : null;" +
                            "    }" +
                            "    return null;" +
                            "  } catch (e) {" +
                            "    return null;" +
                            "  }" +
                            "})();";
            webView.evaluateJs(js, value -> unwrapJsResult(callback, value));
        }

        /**
         * Ends a suspension. The engine is switched back on only when the user's setting is on.
         */
        private void resetLoadState()
        {
            this.suspendedUrl = null;
            this.adblockSuspended = false;
            if (owner.adblockEnabled)
                owner.setAdblockEnabledInternal(true);
        }

        /**
         * Pauses the engine while leaving adblockEnabled untouched, so resetLoadState can restore
         * the user's choice.
         */
        private void suspendAdblock(String url)
        {
            this.suspendedUrl = url;
            this.adblockSuspended = true;
            if (owner.adblockEnabled)
                owner.setAdblockEnabledInternal(false);
        }

        /**
         * Returns an OkHttp response, or null to let WebView load the request itself. Only GET is
         * proxied. Main-frame requests are proxied only for YouTube watch pages and
         * directPlayHosts. For the one host checked first, only the adblock state is adjusted from
         * the login cookie, and WebView loads the page. Subresources are proxied unless they are
         * known page images.
         */
        private Response fetchRequest(WebView view, WebResourceRequest webRequest)
        {
            if (webRequest == null)
                return null;

            Uri requestUrl = webRequest.getUrl();
            if (requestUrl == null)
                return null;

            // Bodies of other methods are not available here, so such requests cannot be replayed
            // and are left to WebView.
            if (webRequest.getMethod() == null || !webRequest.getMethod().equalsIgnoreCase("GET"))
                return null;

            String url = null;

            try
            {
                url = webRequest.getUrl().toString();

            } catch (Exception ex)
            {
                return null;
            }

            Map<String, String> requestHeaders = null;

            // Main-frame URLs that contain the checked host only toggle ad blocking: it is turned
            // off without the c_user login cookie and turned back on when that cookie is present.
            if (webRequest.isForMainFrame())
            {
                if (url.contains("facebook.com"))
                {
                    String cookie = cookieManager.getCookie("https://facebook.com");
                    requestHeaders = webRequest.getRequestHeaders();

                    boolean isLoggedIn = (cookie != null && cookie.contains("c_user="));

                    if (owner.adblockEnabled)
                    {
                        if (!isLoggedIn && owner.adblockActive)
                        {
                            owner.setAdblockEnabledInternal(false);
                        } else if (isLoggedIn && !owner.adblockActive)
                        {
                            // re-enable adblock
                            owner.setAdblockEnabledInternal(true);
                        }
                    }
                    return null;
                }
                else if (url.contains("youtube.com/watch") && (url.contains("?v=") || url.contains("&v=")))
                    ;
                else if (TubioWebView.hostMatches(url, TubioWebView.directPlayHosts))
                    ;
                else
                    return null;
            }
            else if (TubioWebView.domImageUrls != null) // quick check for images
            {
                try {
                    // domImageUrls can be reset by onPageStarted on another thread between the
                    // null check and the search, so a NullPointerException is ignored.
                    if (Arrays.binarySearch(TubioWebView.domImageUrls, url) >= 0)
                        return null;
                } catch (NullPointerException ex)
                {
                }
            }

            try
            {
                // Popup navigations add a misspelled Referrer header in openUrl, so on main-frame
                // requests it is renamed to the standard Referer before sending.
                if (requestHeaders == null)
                    requestHeaders = webRequest.getRequestHeaders();

                // replace a "Referrer" header with "Referer"
                if (webRequest.isForMainFrame() && requestHeaders != null)
                {
                    String referrer = requestHeaders.get("Referrer");
                    String key = "Referrer";

                    if (referrer == null)
                    {
                        referrer = requestHeaders.get("referrer");
                        key = "referrer";
                    }
                    if (referrer != null)
                    {
                        requestHeaders.remove(key);
                        requestHeaders.put("Referer", referrer);
                    }
                }

                // The call is synchronous, so this WebView network thread blocks until the
                // response headers arrive. Redirects are followed by the client, and a redirected
                // response has a non-null priorResponse.
                Request request = new Request.Builder()
                        .url(url)
                        .method(webRequest.getMethod(), null)
                        .headers(Headers.of(requestHeaders))
                        .build();

                long requestTimeMillis = System.currentTimeMillis();
                Response response = owner.httpClient.newCall(request).execute();
                long responseTimeMillis = System.currentTimeMillis();
                response.header("Content-Type");

                return response;
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        /**
         * Converts a successful OkHttp response into a WebResourceResponse, or returns null, after
         * which the caller closes the response and WebView fetches the request itself. Cloudflare
         * error responses suspend ad blocking for the page. Headers are copied into a map, where a
         * later header with the same name replaces an earlier one.
         */
        private WebResourceResponse buildResponse(Response response)
        {
            if (response == null)
                return null;

            String mimeType = null;
            int responseCode = response.code();
            String url = response.request().url().toString();

            // This check runs before the status filter because error responses return null just
            // below.
            if (owner.adblockEnabled && responseCode >= 400 && !adblockSuspended)
            {
                if (response.headers("server").contains("cloudflare"))
                    suspendAdblock(TubioWebView.pageUrl);
            }

            // Any 3xx or 4xx and above is left to WebView, so it shows its own error or redirect
            // handling.
            if (responseCode >= 300 && responseCode <= 399)
                return null;
            else if (responseCode >= 400)
                return null;

            Map<String,String> responseHeaders = new HashMap<String,String>();
            String statusResponse = response.message();

            if (statusResponse == null || statusResponse.length() == 0)
                statusResponse = "OK";

            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++)
            {
                String k = headers.name(i), v = headers.value(i);
                if (k.equalsIgnoreCase("Content-Type")) {
                    mimeType = v;

                    // A generic binary type from a listed CDN host is relabelled video/mp4 so the
                    // media check in shouldInterceptRequest picks it up.
                    if (mimeType.contains("application/octet-stream") && TubioWebView.hostMatches(response.request().url().toString(), CDN_HOSTS)) {
                        mimeType = "video/mp4";
                    }
                    v = mimeType;
                }
                responseHeaders.put(k, v);
            }

            InputStream inputStream = null;

            // A watch page body is read fully as a string to find the subtitle URL, then handed to
            // WebView again as a byte stream using the platform's default charset.
            if (url.contains("youtube.com/watch") && (url.contains("?v=") || url.contains("&v=")))
            {
                try
                {
                    String content = response.body().string();

                    TubioWebView.parseSubtitleUrl(content);

                    if (content != null)
                    {
                        inputStream = new ByteArrayInputStream(content.getBytes());
                    }
                } catch (IOException ex) { }
            }

            if (inputStream == null)
            {
                inputStream = response.body().byteStream();
            }
            // With a charset, the mime and the encoding are split apart. Only text/html passes the
            // bare type; others keep the whole header value as their mime. For example,
            // "text/html; charset=utf-8" gives text/html and utf-8, while "application/json;
            // charset=utf-8" keeps the full string and gives utf-8.
            if (mimeType != null)
            {
                String mt, e;
                if (mimeType.contains("charset=") && mimeType.contains(";"))
                {
                    String[] tmp = mimeType.split(";");
                    if (tmp.length > 1)
                    {
                        mt = tmp[0].trim();
                        String[] charsetParts = tmp[1].split("=");
                        if (charsetParts.length > 1)
                        {
                            e = charsetParts[1].trim();
                            return new WebResourceResponse(mt.equalsIgnoreCase("text/html") ? mt : mimeType, e, responseCode, statusResponse, responseHeaders, inputStream);
                        }
                        else
                            return new WebResourceResponse(mimeType, null, responseCode, statusResponse, responseHeaders, inputStream);
                    }
                    else
                        return new WebResourceResponse(mimeType, null, responseCode, statusResponse, responseHeaders, inputStream);
                }
                else
                {
                    // Before DomLoadedBridge has delivered the page's images, image responses are
                    // handed back to WebView rather than served from the proxy.
                    if (mimeType.startsWith("image/") && TubioWebView.domImageUrls == null)
                        return null;
                    return new WebResourceResponse(mimeType, null, response.code(), statusResponse, responseHeaders, inputStream);
                }
            }
            else // extension fallback if mimeType == null
            {
                // Without a Content-Type header, only a 200 response is served, with a MIME
                // guessed from the URL.
                if (responseCode == 200)
                {
                    String guessed = BrowserActivity.guessMimeType(url, null);
                    return new WebResourceResponse(guessed, null, responseCode, statusResponse, responseHeaders, response.body().byteStream());
                }
            }
            return null;
        }

        /**
         * Synchronized on this client, so concurrent network threads append to the shared lists
         * one at a time. A non-null return means "serve this response now without recording it";
         * null means the candidate was handled, and the caller then serves the response unless it
         * came through a redirect. The probes inside open network connections and block the
         * request.
         */
        private synchronized WebResourceResponse handleMediaResponse(WebResourceRequest webRequest, WebResourceResponse webResponse, long originPageId, String url, String mimeType, boolean isAudio)
        {
            // ignore responses from an earlier page and right after the page started
            if (originPageId != pageCounter.get()  || System.currentTimeMillis() - pageStartMillis < 300)
                return null;

            // Playlists and other media are kept in separate lists, and only a repeat of the
            // list's last URL is skipped, so the same URL can be recorded again after a different
            // one.
            boolean isHls = mimeType.toLowerCase().contains("mpegurl");
            List<TubioWebView.MediaCandidate> mediaCandidates = isHls ? detectedFromStream : detectedFromPage;
            TubioWebView.MediaCandidate last = (mediaCandidates.size() > 0) ? mediaCandidates.get(mediaCandidates.size() - 1) : null;
            if (last != null && last.url.equals(url))
                return null;

            long duration = TubioWebView.UNKNOWN_DURATION;

            // Only http or https URLs are probed and recorded; any other URL falls through with
            // null.
            if (url.startsWith("http"))
            {
                if (!isAudio)
                {
                    duration = TubioWebView.videoDurationMs(url, webRequest.getRequestHeaders(), isHls);
                    // An unplayable video still lets a waiting parser result be reconciled once. A
                    // non-HLS response then stops here; a media playlist stops only if a muxed
                    // playlist is already recorded, and otherwise continues to be recorded as not
                    // muxed.
                    if (duration < TubioWebView.ZERO_DURATION)
                    {
                        if (pendingInfo != null && !mediaDispatched)
                        {
                            TubioWebView.mediaDispatched = true;
                            TubioWebView.dispatchDetected();
                        }
                        if (!isHls)
                            return webResponse;
                        else if (detectedFromStream.size() > 0)
                        {
                            for (int i = 0; i < detectedFromStream.size(); i++)
                            {
                                if (detectedFromStream.get(i).isMuxed)
                                {
                                    return webResponse;
                                }
                            }
                        }
                    }
                }

                // Audio that fails its probe is never recorded.
                if (isAudio)
                {
                    duration = TubioWebView.audioDurationMs(url, webRequest.getRequestHeaders(), isHls);
                    if (duration < TubioWebView.ZERO_DURATION)
                        return webResponse;
                }

                // For HLS, a non-negative probe result comes only from a master playlist, so muxed
                // here means "master playlist".
                boolean isMuxed = (isHls && duration >= TubioWebView.ZERO_DURATION);
                boolean isMpegStream = (mimeType != null && mimeType.equalsIgnoreCase("video/MP2T")) || (mimeType != null && mimeType.equalsIgnoreCase("video/M2TS")) || (mimeType != null && mimeType.equalsIgnoreCase("video/MTS")) || (mimeType != null && mimeType.equalsIgnoreCase("audio/MPEG"));

                TubioWebView.MediaCandidate candidate = new TubioWebView.MediaCandidate(url, 0, webRequest.getRequestHeaders(), mimeType, duration, isHls, isMuxed);
                // Once a playlist has been recorded, transport-stream and MPEG audio responses are
                // no longer recorded, so playlist segments do not pile up as candidates.
                if (detectedFromStream.size() > 0)
                {
                    if (!isMpegStream && !isHls)
                    {
                        mediaCandidates.add(candidate);
                        lastWasHls = isHls;
                        singleTrack = (mediaCandidates.size() == 1);
                        mediaDispatched = false;
                    }
                    else if (isHls)
                    {
                        singleTrack = false;
                        mediaCandidates.add(candidate);
                        lastWasHls = isHls;
                        mediaDispatched = false;
                    }
                }
                else
                {
                    // the first candidate is taken at once only if it is a muxed playlist, else after 2 seconds
                    if ((!isMuxed || isMpegStream) && System.currentTimeMillis() - pageStartMillis < 2000)
                        return webResponse;
                    singleTrack = false;
                    mediaCandidates.add(candidate);
                    lastWasHls = isHls;
                    mediaDispatched = false;
                }
                // Each recorded candidate clears mediaDispatched, so every new one is dispatched
                // once. An ad stream, marked by pltype=adhost in a YouTube playback URL, is served
                // but not dispatched.
                if (TubioWebView.interceptEnabled && !mediaDispatched)
                {
                    TubioWebView.MediaCandidate last1 = lastCandidate(getDetectedMedia());
                    boolean lastCandidateAd = (last1 != null && (last1.url.contains("googlevideo.com") || last1.url.contains("google.com/videoplayback")) && last1.url.contains("pltype=adhost"));
                    if (lastCandidateAd)
                        return webResponse;
                    mediaDispatched = true;
                    dispatchDetected();
                }
            }
            return null;
        }

        /**
         * Runs on every history update. Work is done only when the URL without its fragment
         * differs from pageUrl, so hash-only changes keep the detected media.
         */
        @Override
        public void doUpdateVisitedHistory (WebView view, String url, boolean isReload)
        {
            if (url != null)
            {
                if (url.contains("#"))
                    url = url.substring(0, url.indexOf('#'));
                if (!url.equals(pageUrl))
                {
                    pageUrl = url;
                    pendingInfo = null;
                    pendingCandidate = null;
                    // Locks the same client monitor as handleMediaResponse, so the lists are never
                    // cleared in the middle of an append.
                    synchronized (this) {
                        detectedFromStream.clear();
                        detectedFromPage.clear();
                    }
                    mediaDispatched = false;
                    singleTrack = false;
                    lastWasHls = false;
                    activity.pageChanged = true;
                    isEmbedHost = hostMatches(url, embedHosts);

                    // The popup belongs to the previous page, so it is removed from the main view
                    // and destroyed.
                    if (owner.popupWebView != null)
                    {
                        owner.webView.removeView(owner.popupWebView);
                        owner.popupWebView.destroy();
                        owner.popupWebView = null;
                    }
                    // A cancelled task never reaches onPostExecute, so results from the old page
                    // cannot be dispatched.
                    if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                        infoTask.cancel(true);
                    }
                    if (!hostMatches(pageUrl, skipSniffHosts))
                    {
                        infoTask = new MediaInfoTask(owner);
                        infoTask.execute(new String[]{pageUrl});
                    }
                    else
                        infoTask = null;

                    if (url.contains("youtube.com/watch") && (url.contains("?v=") || url.contains("&v=")))
                        fetchYoutubeSubtitles();

                    super.doUpdateVisitedHistory(view, url, isReload);

                    activity.updateDownloadState(false);
                    activity.handleBackNavigation(false);
                }
            }
        }

        /**
         * The script gives window.MediaSource and window.ManagedMediaSource whatever
         * window.WebKitMediaSource holds, which is undefined when the page has no such property.
         * On YouTube pages the STS and VISITOR_DATA config values are copied into BrowserActivity.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (!TubioWebView.hostMatches(url, TubioWebView.noPolyfillHosts)) {
                owner.evaluateJs(
                        "(function() { " +
                                "try { window.MediaSource = window.WebKitMediaSource; } catch(err) {} " +
                                "try { window.ManagedMediaSource = window.WebKitMediaSource; } catch(err) {} " +
                                "})();", null);
            }
            if (url != null && (url.contains("youtube.com") || url.contains("youtu.be")))
            {
                evaluateYtConfig(owner, "STS", value -> setSignatureTimestamp(value));
                evaluateYtConfig(owner, "VISITOR_DATA", value -> setVisitorId(value));
            }
            super.onPageFinished(view, url);
            owner.setLoadingStatus(false);
        }

        /**
         * The counter is bumped before anything else, so responses still in flight for the
         * previous page fail the check in handleMediaResponse. Clearing domImageUrls stops the
         * previous page's image list from being used.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageCounter.incrementAndGet();
            pageStartMillis = System.currentTimeMillis();

            super.onPageStarted(view, url, favicon);

            domImageUrls = null;

            // The listener sends every document.images src, joined by ", ", to
            // window.Tubio.onDOMLoaded, which is the separator DomLoadedBridge splits on.
            owner.evaluateJs("document.addEventListener('DOMContentLoaded', function(){\n" +
                    "window.Tubio.onDOMLoaded(Array.from([].slice.apply(document.images, null), " +
                    "image => image.src).join(', '));" +
                    "});", null);
            owner.setLoadingStatus(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Only main-frame errors are considered. A Cloudflare server header on a 4xx or 5xx
         * response suspends ad blocking for that URL until shouldInterceptRequest sees the
         * clearance cookie or a different main-frame navigation.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            // handle 4XX errors
            if(request.isForMainFrame())
            {
                if (owner.adblockEnabled && errorResponse.getStatusCode() >= 400 && !adblockSuspended)
                {
                    String serverName = errorResponse.getResponseHeaders().get("server");
                    if (serverName != null && serverName.equalsIgnoreCase("cloudflare"))
                    {
                        // top level frame error
                        suspendAdblock(request.getUrl().toString());
                    }
                }
            }
        }

        /**
         * The default WebViewClient handling cancels the load, so the page is not shown, and the
         * loading indicator is hidden before the error dialog appears.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            super.onReceivedSslError(view, handler, error);
            owner.setLoadingStatus(false);
            if (activity != null)
                activity.showErrorDialog("SSL " + activity.getResources().getString(R.string.page_error), error.toString());
        }

        /**
         * Called on WebView's network threads for the main view, the popup and service workers. It
         * returns a proxied response or null, and null makes WebView load the request itself. The
         * page id is captured before the blocking fetch so that a navigation during the fetch can
         * be detected.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webRequest)
        {
            // This value must be read before the network call, so that a navigation that starts
            // during the fetch makes handleMediaResponse discard the result.
            long originPageId = pageCounter.get();

            if (webRequest == null || !TubioWebView.interceptEnabled)
                return null;

            String url = null;

            try
            {
                url = webRequest.getUrl().toString();
            }
            catch (Exception ex)
            {
            }
            if (url == null) return null;

            if (!url.startsWith("http"))
            {
                return null;
            }

            // An embedded player on a non-embed site replaces the running parser query. For a
            // non-YouTube embed a new query on the player URL starts; for a YouTube embed the old
            // query is only cancelled.
            if (!isEmbedHost && (url.startsWith("https://www.youtube.com/embed") || url.startsWith("https://player.vimeo.com/video")))
            {
                if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED)
                    infoTask.cancel(true);
                if (pageUrl != null && !hostMatches(pageUrl, skipSniffHosts))
                {
                    if (!url.startsWith("https://www.youtube.com/embed"))
                    {
                        infoTask = new MediaInfoTask(owner);
                        infoTask.execute(new String[]{url});
                    }
                }
                else
                    infoTask = null;
            }

            activity.findSubtitles(url);

            // A YouTube playback POST with nothing else detected is reported as the page URL with
            // the vnd.yt-ump type and duration -1, and WebView loads the request itself.
            if ((url.contains("googlevideo.com/videoplayback") || url.contains("google.com/videoplayback")) && (webRequest.getMethod().equalsIgnoreCase("POST") && activity != null && activity.userAgent != null && detectedFromStream.size() == 0 && detectedFromPage.size() == 0 && pendingInfo == null))
            {
                activity.onMediaDetected(pageUrl, webRequest.getRequestHeaders(), cookieManager.getCookie(url), "application/vnd.yt-ump", -1, true);
                return null;
            }

            // A suspension ends on a main-frame navigation elsewhere, or when the suspended URL is
            // requested again with a cf_clearance cookie present.
            if (this.adblockSuspended)
            {
                if (webRequest.isForMainFrame() && !url.equals(this.suspendedUrl))
                    resetLoadState();
                else if (url.equals(this.suspendedUrl))
                {
                    // the Cloudflare challenge is passed once its clearance cookie is set
                    final String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && cookie.contains("cf_clearance"))
                        resetLoadState();
                }
            }

            // A null response means WebView loads the request itself; a non-null one must be
            // closed if it is not handed on.
            Response response = fetchRequest(view, webRequest);

            if (response == null)
                return null;

            WebResourceResponse webResponse = buildResponse(response);

            // buildResponse declined the response, so its connection is released here before
            // WebView fetches the URL again.
            if (webResponse == null)
            {
                response.close();
                return null;
            }

            // After redirects, the final URL is the one probed and recorded.
            String redirectUrl = response.request().url().toString();

            String mimeType = webResponse.getMimeType();
            String xHeader = response.header("x-amz-meta-content-type");
            String servedBy = response.header("server");

            // For S3 responses with no meta content type, a missing or generic type is replaced by
            // a guess from the final URL.
            if (xHeader == null && servedBy != null && servedBy.equalsIgnoreCase("AmazonS3"))
            {
                if (mimeType == null || mimeType.contains("octet-stream"))
                {
                    xHeader = BrowserActivity.guessMimeType(redirectUrl, mimeType);
                }
            }

            if (xHeader != null)
                mimeType = xHeader;

            // DASH manifest: switch to the iPhone user agent and reload
            if (mimeType != null && (mimeType.contains("dash") || mimeType.contains("xml")) && redirectUrl != null && redirectUrl.contains(".mpd"))
            {
                String oldUserAgent = null;
                if (activity != null && activity.userAgent != null)
                    oldUserAgent = activity.userAgent;

                // The switch happens only while nothing has been detected and the agent is not
                // already the hard-coded iPhone string, so the reload cannot repeat in a loop.
                if (oldUserAgent != null && !oldUserAgent.equals("Mozilla/5.0 (iPhone; CPU iPhone OS 18_7 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148") && detectedFromStream.size() == 0 && detectedFromPage.size() == 0 && pendingInfo == null)
                {
                    // The user agent is changed and the page reloaded on the main thread, because
                    // WebView may only be used from that thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activity.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 18_7 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148");
                            owner.reloadClearCache();
                        }

                    });
                    // The manifest response is dropped because the page is about to be reloaded
                    // under the new agent.
                    response.close();
                    return null;
                }
            }

            // Generic types are relabelled as HLS only when the final URL contains .m3u or /hls/.
            // For example, text/plain from .../index.m3u8 becomes the HLS type, while
            // application/octet-stream-m3u8 is relabelled whatever the URL.
            if (mimeType != null && (mimeType.equalsIgnoreCase( "application/octet-stream-m3u8") || (mimeType.startsWith("text/plain") || mimeType.equalsIgnoreCase("application/octet-stream")) && (redirectUrl != null && (redirectUrl.toLowerCase().contains(".m3u") || redirectUrl.toLowerCase().contains("/hls/")))))
                mimeType = TubioWebView.HLS_MIME_TYPE;

            final boolean isAudio = (mimeType != null && mimeType.toLowerCase().contains("audio"));
            // FLV is never sent to the media check; everything else with a video, audio or mpegurl
            // type is.
            if (mimeType != null && !mimeType.equalsIgnoreCase("video/x-flv") && (mimeType.toLowerCase().contains("video") || isAudio || mimeType.toLowerCase().contains("mpegurl")))
            {
                WebResourceResponse tmp = handleMediaResponse(webRequest, webResponse, originPageId, redirectUrl, mimeType, isAudio);
                if (tmp != null) return tmp;
            }
            // A response reached through a redirect is closed, and WebView fetches the original
            // request itself.
            if (response.priorResponse() != null)
            {
                response.close();
                return null;
            }
            return webResponse;
        }

        /**
         * Web URLs load in the WebView. Every other scheme is consumed (the method returns true):
         * three app schemes are dropped, intent URLs load their http fallback, and anything else
         * goes to an ACTION_VIEW intent, whose failure is ignored.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("http:") || url.startsWith("https:"))
                return false;

            // these app schemes are swallowed
            else if (url.startsWith("audiomack:") || url.startsWith("globoplay:") || url.startsWith("dlive:"))
                ;

            // intent url
            else if (url.startsWith("intent"))
            {
                try
                {
                    // Extract the fallback
                    String fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
                    if (fallback != null)
                        if (fallback.startsWith("http"))
                            owner.loadPage(fallback, null);
                }
                catch (URISyntaxException e)
                {
                }
            }
            else
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
                catch (Exception e)
                {
                }
            }

            return true;
        }
    }

    /**
     * Handles popups, favicons and fullscreen video. customViewShown is volatile because
     * isCustomViewShown may read it from any thread.
     */
    static class TubioChromeClient extends WebChromeClient
    {
        private TubioWebView owner;
        private volatile boolean customViewShown;

        private Dialog customDialog;

        public TubioChromeClient(TubioWebView owner)
        {
            this.owner = owner;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            return super.onConsoleMessage(cmsg);
        }

        /**
         * Refuses a new window when popups are off, with a toast, or when a popup already exists.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            if (!TubioWebView.activity.allowPopups)
            {
                TubioWebView.activity.showToastFromRes(R.string.popup_disabled);
                return false;
            }
            else if (owner.popupWebView != null)
            {
                return false;
            }
            // The popup is built like the main view, with the same adblock provider and site keys
            // and with script in iframes enabled.
            owner.popupWebView = new AdblockWebView(TubioWebView.activity);

            if (owner.popupWebView instanceof AdblockWebView)
            {
                AdblockWebView webView = (AdblockWebView) owner.popupWebView;
                webView.setProvider(AdblockHelper.get().getProvider());
                webView.setSiteKeysConfiguration(AdblockHelper.get().getSiteKeysConfiguration());
                webView.enableJsInIframes(true);
            }
            // Adding the popup to the opener lets the later navigation cleanup remove it with
            // removeView. The transport message tells WebView which view receives the new window.
            view.addView(owner.popupWebView);

            // set the popup web view as the object of the transport
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(owner.popupWebView);
            resultMsg.sendToTarget();

            // The popup never shows pages of its own. Its requests go through the main client's
            // interception, and each navigation is loaded in the main view instead.
            owner.popupWebView.setWebViewClient(new WebViewClient()
            {
                // loads the popup's URL in the main web view
                private void openUrl(String url, Map thisHeaders)
                {
                    if (thisHeaders == null)
                        thisHeaders = new HashMap<String,String>();
                    // The header name is Referrer, which fetchRequest renames to Referer when it
                    // proxies the main-frame request.
                    if (!thisHeaders.containsKey("Referer"))
                        thisHeaders.put("Referrer", owner.webView.getUrl());
                    owner.loadPage(url, thisHeaders);
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
                {
                    return owner.webViewClient.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // The popup's own navigations are consumed by returning true; only navigations
                    // of the main view itself load normally.
                    if(owner.webView != view)
                    {
                        openUrl(url, null);
                        return true;
                    }
                    return false;
                }

                @Override
                public  boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
                {
                    if(owner.webView != view)
                    {
                        String str = null;
                        try
                        {
                            str = request.getUrl().toString();
                        }
                        catch (Exception ex)
                        {
                        }
                        if (str == null) return false;
                        openUrl(str, request.getRequestHeaders());
                        return true;
                    }
                    return false;
                }

            });
            return true;
        }

        @Override
        public void onHideCustomView()
        {
            customViewShown = false;
            if (customDialog != null)
            {
                try
                {
                    // dismiss throws IllegalArgumentException when the dialog's window is already
                    // detached; the dialog is dropped anyway.
                    customDialog.dismiss();
                }
                catch (IllegalArgumentException ex)
                {
                }
                customDialog = null;
            }
            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * The favicon becomes the activity's artwork for the current page.
         */
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon)
        {
            super.onReceivedIcon(view, icon);
            TubioWebView.activity.artwork = icon;
        }

        @Override
        public void onReceivedTitle(WebView view, String str)
        {
            super.onReceivedTitle(view, str);
        }

        /**
         * The player's fullscreen view is shown in a full-screen dialog. Dismissing the dialog,
         * for example with the back key, calls onCustomViewHidden so WebView leaves fullscreen. A
         * BadTokenException, raised when the activity window is gone, is ignored.
         */
        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback)
        {
            customViewShown = true;
            super.onShowCustomView(view, callback);

            customDialog = new Dialog(TubioWebView.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            view.setBackgroundColor(0x00000000);
            customDialog.setContentView(view);
            customDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    callback.onCustomViewHidden();
                }
            });
            try
            {
                customDialog.show();
            }
            catch (WindowManager.BadTokenException ex)
            {
            }
        }
    }

    /**
     * Rebuilds the query in the order each name first appears, keeping every name not listed, but
     * only the first value of each. For example, ?v=abc&lang=en&fmt=srv3 without lang and fmt
     * gives ?v=abc.
     */
    private static String stripQueryParams(String url, String... paramNames)
    {
        Uri uri = Uri.parse(url);
        Set<String> keepParams = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon().clearQuery();

        for (String key : keepParams)
        {
            if (!Arrays.asList(paramNames).contains(key))
            {
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }
        return builder.build().toString();
    }

    /**
     * Returns the text after the first recognised prefix up to #, &, ? or a newline, or null when
     * there is no match.
     */
    public static String extractYoutubeId(String videoUrl)
    {
        Matcher matcher = TubioWebView.YOUTUBE_ID_PATTERN.matcher(videoUrl);
        if (matcher.find())
        {
            return matcher.group();
        }
        return null;
    }

    /**
     * HLS returns 0 without probing. YouTube playback URLs are probed only for itag=140, and
     * YouTube page URLs return -1. Otherwise the first audio-like track must have a MIME in
     * AUDIO_MIME_TYPES. A missing duration key counts as 0, and microseconds become ms:
     * 215,000,000 gives 215,000.
     */
    public static long audioDurationMs(String mediaUrl, Map requestHeaders, boolean isHls)
    {
        if (isHls) return TubioWebView.ZERO_DURATION;

        if (!mediaUrl.contains("googlevideo.com/videoplayback") && !mediaUrl.contains("google.com/videoplayback") || mediaUrl.contains("itag=140"))
        {

            if (mediaUrl.contains("://www.youtube.com/") || mediaUrl.contains("://m.youtube.com/") || mediaUrl.contains("://youtube.com/"))
            {
                return TubioWebView.UNKNOWN_DURATION;
            }

            MediaExtractor extractor = new MediaExtractor();

            try
            {
                extractor.setDataSource(mediaUrl, requestHeaders);
            } catch (IOException ex)
            {
                return TubioWebView.UNKNOWN_DURATION;
            }

            String mimeType = "";
            long durationMicros = TubioWebView.UNKNOWN_DURATION;

            MediaFormat audiotrack = TubioWebView.findAudioTrack(extractor);
            if (audiotrack != null && audiotrack.containsKey(MediaFormat.KEY_MIME))
            {
                mimeType = audiotrack.getString(MediaFormat.KEY_MIME);
                if (TubioWebView.AUDIO_MIME_TYPES.contains(mimeType.toLowerCase()))
                {
                    if (audiotrack.containsKey(MediaFormat.KEY_DURATION))
                        durationMicros = audiotrack.getLong(MediaFormat.KEY_DURATION);
                    else
                        durationMicros = TubioWebView.ZERO_DURATION;
                }
                else
                    mimeType = "";
            }
            try
            {
                extractor.release();
            }
            catch (Exception ex)
            {
            }
            if (!mimeType.isEmpty() && durationMicros >= TubioWebView.ZERO_DURATION)
                return durationMicros / 1000;

            return TubioWebView.UNKNOWN_DURATION;
        }
        return TubioWebView.UNKNOWN_DURATION;
    }

    /**
     * For HLS, the playlist text is fetched, and only a master playlist counts as playable, with
     * result 0. Other URLs are opened with MediaExtractor; the video track's MIME must be
     * supported, and the duration comes from the first audio-like track. If there is no such
     * track, or it has no duration, the result is -1, so video-only streams never pass.
     */
    public static long videoDurationMs(String mediaUrl, final Map requestHeaders, boolean isHls)
    {
        if (isHls)
        {
            if (activity == null)
            {
                activity = BrowserActivity.instance();
            }
            if (activity == null)
            {
                return TubioWebView.UNKNOWN_DURATION;
            }
            // fetchUrlText performs a network read, so this method must not run on the main
            // thread.
            String playlistData = BrowserActivity.fetchUrlText(mediaUrl, requestHeaders);
            if (playlistData == null) return TubioWebView.UNKNOWN_DURATION;
            // a master playlist lists its variants
            if (playlistData.contains("#EXT-X-STREAM-INF")) return TubioWebView.ZERO_DURATION;
            else
                return TubioWebView.UNKNOWN_DURATION;
        }

        // YouTube playback URLs are probed only when they contain one of the four listed itag
        // values.
        if ((!mediaUrl.contains("googlevideo.com/videoplayback") && !mediaUrl.contains("google.com/videoplayback")) || (mediaUrl.contains("itag=18") || mediaUrl.contains("itag=22") || mediaUrl.contains("itag=59") || mediaUrl.contains("itag=37")))
        {
            if (!mediaUrl.contains("vimeo.com") || !mediaUrl.contains("download=1"))
            {
                MediaExtractor extractor = new MediaExtractor();

                try
                {
                    extractor.setDataSource(mediaUrl, requestHeaders);
                } catch (Exception ex)
                {
                    return TubioWebView.UNKNOWN_DURATION;
                }

                boolean isSupported = false;
                long durationMicros = TubioWebView.UNKNOWN_DURATION;
                MediaFormat videotrack = TubioWebView.findVideoTrack(extractor);
                if (videotrack != null && videotrack.containsKey(MediaFormat.KEY_MIME))
                {
                    String mimeType = videotrack.getString(MediaFormat.KEY_MIME);
                    isSupported = TubioWebView.VIDEO_MIME_TYPES.contains(mimeType.toLowerCase());
                }

                if (isSupported)
                {
                    // the duration is taken from the audio track
                    int count = extractor.getTrackCount();
                    for (int i = 0; i < count; i++)
                    {
                        MediaFormat format = extractor.getTrackFormat(i);
                        if (format == null)
                            continue;
                        if ((format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).contains("audio")) || (!format.containsKey(MediaFormat.KEY_WIDTH) && !format.containsKey(MediaFormat.KEY_HEIGHT)))
                        {
                            if (format.containsKey(MediaFormat.KEY_DURATION))
                                durationMicros = format.getLong(MediaFormat.KEY_DURATION);
                            else
                            {
                                // The extractor is released on this early return as well, because
                                // the common release below is skipped.
                                extractor.release();
                                return TubioWebView.UNKNOWN_DURATION;
                            }
                            break;
                        }
                    }
                }
                try
                {
                    extractor.release();
                }
                catch (Exception ex)
                {
                }
                if (isSupported && durationMicros >= TubioWebView.ZERO_DURATION)
                    return durationMicros / 1000;
            }
        }

        return TubioWebView.UNKNOWN_DURATION;
    }

    public static boolean isStreamingSite(String url)
    {
        return hostMatches(url, streamingHosts);
    }

    public static boolean isExtraSniffSite(String url)
    {
        return hostMatches(url, extraSniffHosts);
    }

    /**
     * The OkHttp client must be built before any request can be intercepted. The client follows
     * redirects and keeps a 50 MiB cache (52,428,800 bytes) in http_cache. If AppCookieManager
     * cannot be built, the client keeps OkHttp's default of no cookies.
     */
    protected void initWebView(Context activityContext)
    {
        AppCookieManager appCookieManager = null;
        try
        {
            appCookieManager = new AppCookieManager(
                    null,
                    CookiePolicy.ACCEPT_ALL
            );
        }
        catch (Exception ex)
        {
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .cache(new Cache(new File(getContext().getCacheDir(), "http_cache"), 50 * 1024 * 1024));

        if (appCookieManager != null)
            builder = builder.cookieJar(appCookieManager);

        httpClient = builder.build();

        webViewClient = new TubioWebViewClient(this);
        chromeClient = new TubioChromeClient(this);

        webView = new AdblockWebView(getContext());

        if (webView instanceof AdblockWebView)
        {
            AdblockWebView adblockWebView = (AdblockWebView)webView;
            adblockWebView.setProvider(AdblockHelper.get().getProvider());
            adblockWebView.setSiteKeysConfiguration(AdblockHelper.get().getSiteKeysConfiguration());
            adblockWebView.enableJsInIframes(true);
        }

        WebSettings webSettings = webView.getSettings();
        // Script-opened windows and multiple-window support are both needed for onCreateWindow to
        // be called.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        // Media may start without a user gesture. File access is on, but file URLs cannot reach
        // other origins.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // The name Tubio must match window.Tubio in the script injected by onPageStarted.
        webView.addJavascriptInterface(new DomLoadedBridge(this), "Tubio");

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookies are accepted, so embedded players get the cookies that
        // onMediaDetected later reads from the CookieManager.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        container.removeAllViews();
        container.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        container.setVisibility(View.VISIBLE);
        // The service worker controller is a process-wide singleton, so the most recently
        // initialised view's client handles every service worker request.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest webRequest)
            {
                return TubioWebView.this.webViewClient.shouldInterceptRequest(TubioWebView.this.webView, webRequest);
            }
        });
    }

    /**
     * One detected or parsed media source. Equality compares URLs only, which lets the list
     * contains checks drop duplicates. Sorting compares heights in ascending order.
     */
    public static class MediaCandidate implements HeightSortable
    {
        public String url;
        public int height;
        public Map headers;
        public boolean isMuxed;
        public String mimeType;
        public long durationMs;
        public boolean isHls;

        public MediaCandidate(String url, int height, Map headers, String mimeType, long durationMs, boolean isHls, boolean isMuxed)
        {
            this.url = url;
            this.height = height;
            this.mimeType = mimeType;
            this.durationMs = durationMs;
            this.isHls = isHls;
            this.isMuxed = isMuxed;
            // The Cookie entry is removed from the map passed in, which changes the caller's map.
            // Cookies are read fresh from CookieManager whenever a candidate is reported.
            if (headers != null)
            {
                this.headers = headers;
                headers.remove("Cookie");
            }
        }

        @Override
        public int getHeight() {
            return this.height;
        }

        public int compareHeight(HeightSortable other)
        {
            return Integer.compare(this.getHeight(), other.getHeight());
        }

        @Override
        public int compareTo(Object obj)
        {
            return this.compareHeight((HeightSortable) obj);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof TubioWebView.MediaCandidate)) return false;
            return this.url.equals(((TubioWebView.MediaCandidate) obj).url);
        }

    }

    /**
     * Raw Comparable whose compareTo, in MediaCandidate, casts its argument to HeightSortable.
     */
    public interface HeightSortable extends Comparable
    {
        int getHeight();
    }

    /**
     * Ignored until AdblockHelper is initialised; otherwise it stores the user's choice and
     * applies it to the engine.
     */
    @Override
    public void setAdblockEnabled(boolean enabled)
    {
        if (!AdblockHelper.get().isInit())
            return;

        adblockEnabled = enabled;
        setAdblockEnabledInternal(enabled);
    }

    /**
     * adblockActive is updated even when the provider has no engine yet.
     */
    private void setAdblockEnabledInternal(boolean enabled)
    {
        adblockActive = enabled;
        AdblockEngine engine = AdblockHelper.get().getProvider().getEngine();
        if (engine != null)
            engine.settings().edit().setEnabled(enabled).save();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * The cache bitmap is copied before caching is turned off, because turning it off destroys the
     * cache. Returns null when no cache could be drawn.
     */
    public Bitmap captureBitmap()
    {
        webView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = webView.getDrawingCache(false);
        if (drawingCache == null)
        {
            webView.setDrawingCacheEnabled(false);
            return null;
        }
        // Creates a separate copy, so it survives disabling the cache on the next line.
        Bitmap bitmap = Bitmap.createBitmap(drawingCache);
        webView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    public WebBackForwardList getNavigationHistory()
    {
        return webView.copyBackForwardList();
    }

    public void goBack() { webView.goBack(); }

    @Override
    public String getTitle()
    {
        return webView.getTitle();
    }

    @Override
    public String getUrl()
    {
        return webView.getUrl();
    }

    @Override
    public String getOriginalUrl()
    {
        return webView.getOriginalUrl();
    }

    public void clearHistory()
    {
        webView.clearHistory();
    }

    /**
     * evaluateJavascript must be called on the main thread. The callback may be null when the
     * result is not needed.
     */
    public void evaluateJs(String javascript, ValueCallback<String> callback)
    {
        webView.evaluateJavascript(javascript, callback);
    }

    @Override
    public String getSource() {
        return source;
    }


    @Override
    public void setSource(String value) {
        this.source = value;
    }

    void setLoadingStatus(boolean isLoading)
    {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getLastYouTubeSubtitleBaseUrl() { return subtitleBaseUrl; }

    public boolean isCustomViewShown()
    {
        return chromeClient.customViewShown;
    }

    /**
     * Does nothing until initWebView has obtained the CookieManager.
     */
    public void setCookie(String url, String value) {
        if (TubioWebView.cookieManager != null)
            cookieManager.setCookie(url, value);
    }

    /**
     * resumeTimers resumes the timers of every WebView in the process, not just this one.
     */
    public void resumePlayback()
    {
        webView.resumeTimers();
    }

    public void saveState(Bundle outState)
    {
        webView.saveState(outState);
    }


    /**
     * The flag is static, so it switches interception for every instance at once.
     */
    @Override
    public void setShouldIntercept(boolean enabled) {
        TubioWebView.interceptEnabled = enabled;
    }


    @Override
    public void setUserAgentString(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    public void loadPage(String url, Map headers)
    {
        if (headers == null)
            webView.loadUrl(url);
        else
            webView.loadUrl(url, headers);
    }

    public void disposeWebView() {
        if (this.webView instanceof AdblockWebView)
        {
            AdblockWebView adblockWebView = (AdblockWebView) this.webView;
            try {
                adblockWebView.dispose(null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The command is placed in single quotes as the name of a method on the first video element.
     * functionVideo passes no further arguments, so "pause" becomes videoElement.pause(). Nothing
     * happens when the page has no video element.
     */
    public void sendPlayerCommand(String command) {

        // calls the named function on the first <video> in the page
        webView.evaluateJavascript("(function() { var myVideoController = {};" +
                "myVideoController = (function() {" +
                "\"use strict\";" +
                "var muted = false;" +
                "var module = {" +
                "getVideoElement : function() {" +
                "var videoElements = document.getElementsByTagName('video');" +
                "var videoElement = null;" +
                "if(videoElements[0]) {" +
                "videoElement = videoElements[0]; " +
                "}" +
                "return videoElement;" +
                "}," +
                "callVideoFunction : function(functionName) {" +
                " var videoElement = module.getVideoElement();" +
                "var functionArguments = [];" +
                "if(videoElement !== null) {" +
                "functionArguments = module.getSubArguments(arguments, 1);" +
                "if(functionArguments.length > 0) {" +
                "videoElement[functionName](functionArguments);" +
                "} else {" +
                "videoElement[functionName]();" +
                "}" +
                "}" +
                "}," +
                "setVideoProperty : function(propertyName, propertyValue) {" +
                "var videoElement = module.getVideoElement(); " +
                "if(videoElement !== null) {" +
                "videoElement[propertyName] = propertyValue;" +
                "}" +
                "}," +
                "getSubArguments : function (args, indexFrom) {" +
                "var subArguments = [];" +
                "for(var i = indexFrom; i < args.length; i++) {" +
                "subArguments.push(args[i]);" +
                "}" +
                "return subArguments;" +
                "}," +
                "functionVideo : function(functionName) {" +
                "module.callVideoFunction(functionName);" +
                "}," +
                "};" +
                "return module;" +
                "})();" +
                "myVideoController.functionVideo(" +
                "'" + command + "'" +
                "); })();", null);
    }

    /**
     * Clears the disk cache as well, so the reload fetches the manifest again under the new user
     * agent.
     */
    public void reloadClearCache()
    {
        webView.clearCache(true);
        webView.reload();
    }

    /** True while media of the current page has been detected. */
    public boolean hasVideos()
    {
        // A pending parser candidate also counts, even when nothing has been sniffed.
        return detectedFromStream.size() > 0 || detectedFromPage.size() > 0 || pendingCandidate != null;
    }

    /** Forgets the media detected so far, so that the page's media is detected and handed on again. */
    public void resetMedia()
    {
        // infoTask and pageUrl are left alone, so a running parser query can still deliver its
        // result.
        if (sniffTimer != null)
            sniffTimer.cancel();
        sniffTimer = null;
        pendingInfo = null;
        pendingCandidate = null;
        detectedFromStream.clear();
        detectedFromPage.clear();
        mediaDispatched = false;
        singleTrack = false;
        lastWasHls = false;
    }

    /** Before a new page is loaded: stops the page-info query and forgets the page and its media. */
    public void resetPage()
    {
        // The query is cancelled before pageUrl is cleared, so a late result cannot be compared
        // against an empty page.
        if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED)
            infoTask.cancel(true);
        infoTask = null;
        pageUrl = null;
        domImageUrls = null;
        resetMedia();
    }

    /** Starts a new HTTP session for the proxied requests (fresh cookie jar and connections). */
    public void resetSession()
    {
        // newBuilder shares the old client's connection pool and cache. The pool is emptied, the
        // cache is kept, and the old cookie jar stays if a new one cannot be built.
        OkHttpClient.Builder builder = httpClient.newBuilder();
        try
        {
            builder.cookieJar(new AppCookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        catch (Exception ex)
        {
        }
        // Evicting idle connections means the new client opens fresh connections rather than
        // reusing ones from the old session.
        httpClient.connectionPool().evictAll();
        httpClient = builder.build();
        resetMedia();
    }

    /** Playback that ran in the page ended: the page's player is paused. */
    public void onPlaybackStopped()
    {
        // Sends pause to the page's first video element through sendPlayerCommand.
        sendPlayerCommand("pause");
    }

}
