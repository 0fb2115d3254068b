package extraction;

import com.beldalor.parser.obj.VideoFormat;
import com.beldalor.parser.obj.VideoInfo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * TubioWebView's page-info parser: fetches a page and reads the video it declares (Open Graph and
 * player meta tags, video/source elements, JSON-LD contentUrl, media URLs written in its scripts)
 * into a VideoInfo. A URL that is itself a media file gives a VideoInfo with just that URL.
 */
public class MediaInfoParser {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String MEDIA_EXT = "m3u8|mp4|m4v|webm|mov|mkv|flv|ogv|mpd|mp3|m4a|aac|wav|oga|ogg";

    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEDIA_TAG = Pattern.compile("<(video|source|audio)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern CONTENT_URL = Pattern.compile("\"(?:contentUrl|embedUrl)\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ISO_DURATION = Pattern.compile("\"duration\"\\s*:\\s*\"(P[^\"]+)\"");
    private static final Pattern SCRIPT_URL = Pattern.compile("https?:(?:\\\\?/){2}[^\\s\"'<>()]+?\\.(?:" + MEDIA_EXT + ")(?:\\?[^\\s\"'<>()]*)?(?=[\\s\"'<>()]|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEIGHT_LABEL = Pattern.compile("(\\d{3,4})p");

    private static MediaInfoParser instance;

    private final OkHttpClient client;

    private MediaInfoParser() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public static synchronized MediaInfoParser getInstance() {
        if (instance == null)
            instance = new MediaInfoParser();
        return instance;
    }

    /** The parser needs no set-up beyond its HTTP client. */
    public boolean isReady() {
        return client != null;
    }

    /**
     * Reads the video of the page at url. The request carries the given headers (null for none).
     * Throws IOException when the page can't be read or declares no media.
     */
    public VideoInfo extractInfo(String url, Map<String, String> headers) throws IOException {
        Map<String, String> mediaHeaders = new HashMap<>();
        mediaHeaders.put("Referer", url);
        String ext = extensionOf(url);
        if (ext != null)
            return new VideoInfo(url, null, url, ext, 0, 0, mediaHeaders);

        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", USER_AGENT);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.header(header.getKey(), header.getValue());
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null)
                throw new IOException("HTTP " + response.code());
            String pageUrl = response.request().url().toString();
            String contentType = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
            if (contentType.startsWith("video/") || contentType.startsWith("audio/") || contentType.contains("mpegurl"))
                return new VideoInfo(pageUrl, null, pageUrl, contentType.contains("mpegurl") ? "m3u8" : contentType.substring(contentType.indexOf('/') + 1), 0, 0, mediaHeaders);
            VideoInfo info = parsePage(pageUrl, body.string());
            if (info == null)
                throw new IOException("no media on " + pageUrl);
            return info;
        }
    }

    /**
     * Collects the media the page's HTML declares. Returns null when it declares none.
     */
    public static VideoInfo parsePage(String pageUrl, String html) {
        Set<String> urls = new LinkedHashSet<>();
        Map<String, Integer> heights = new HashMap<>();
        int width = 0, height = 0;
        long duration = 0;

        Matcher tag = META_TAG.matcher(html);
        while (tag.find()) {
            Map<String, String> attrs = attributes(tag.group());
            String name = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            String content = attrs.get("content");
            if (name == null || content == null)
                continue;
            name = name.toLowerCase(Locale.ROOT);
            if (name.equals("og:video") || name.equals("og:video:url") || name.equals("og:video:secure_url") || name.equals("twitter:player:stream"))
                addUrl(urls, pageUrl, content, true);
            else if (name.equals("og:video:width"))
                width = parseInt(content);
            else if (name.equals("og:video:height"))
                height = parseInt(content);
            else if (name.equals("og:video:duration") || name.equals("video:duration"))
                duration = parseInt(content);
        }

        Matcher media = MEDIA_TAG.matcher(html);
        while (media.find()) {
            Map<String, String> attrs = attributes(media.group());
            String src = attrs.get("src");
            if (src == null)
                continue;
            String resolved = addUrl(urls, pageUrl, src, "source".equalsIgnoreCase(media.group(1)) || extensionOf(src) != null);
            String label = attrs.containsKey("size") ? attrs.get("size") : attrs.containsKey("res") ? attrs.get("res") : attrs.get("label");
            if (resolved != null && label != null) {
                Matcher h = HEIGHT_LABEL.matcher(label + "p");
                if (h.find())
                    heights.put(resolved, Integer.parseInt(h.group(1)));
            }
        }

        Matcher contentUrl = CONTENT_URL.matcher(html);
        while (contentUrl.find())
            addUrl(urls, pageUrl, unescape(contentUrl.group(1)), false);
        Matcher iso = ISO_DURATION.matcher(html);
        if (duration == 0 && iso.find())
            duration = isoSeconds(iso.group(1));

        Matcher scriptUrl = SCRIPT_URL.matcher(html);
        while (scriptUrl.find())
            addUrl(urls, pageUrl, unescape(scriptUrl.group()), false);

        if (urls.isEmpty())
            return null;
        Map<String, String> mediaHeaders = new HashMap<>();
        mediaHeaders.put("Referer", pageUrl);
        List<VideoFormat> formats = new ArrayList<>();
        for (String url : urls) {
            String ext = extensionOf(url);
            int h = heights.containsKey(url) ? heights.get(url) : (urls.size() == 1 ? height : 0);
            int w = (h == height && h != 0) ? width : 0;
            if ("m3u8".equals(ext))
                formats.add(new VideoFormat(url, url, "hls", w, h, new HashMap<>(mediaHeaders)));
            else if ("mpd".equals(ext))
                formats.add(new VideoFormat(url, url, "dash", w, h, new HashMap<>(mediaHeaders)));
            else
                formats.add(new VideoFormat(url, null, "http-" + (ext != null ? ext : "mp4"), w, h, new HashMap<>(mediaHeaders)));
        }
        return new VideoInfo(pageUrl, formats, null, null, height, duration, mediaHeaders);
    }

    /** Adds value, resolved against the page, if it is an http(s) URL; unless trusted it must name a media file. */
    private static String addUrl(Set<String> urls, String pageUrl, String value, boolean trusted) {
        try {
            String resolved = URI.create(pageUrl).resolve(value.trim().replace(" ", "%20")).toString();
            if (!resolved.startsWith("http") || (!trusted && extensionOf(resolved) == null))
                return null;
            urls.add(resolved);
            return resolved;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The media extension of the URL's path (lower case), or null if its path names none. */
    static String extensionOf(String url) {
        String path = url;
        try {
            String p = URI.create(url).getPath();
            if (p != null)
                path = p;
        } catch (IllegalArgumentException e) {
            int cut = url.indexOf('?');
            if (cut >= 0)
                path = url.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || path.lastIndexOf('/') > dot)
            return null;
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches(MEDIA_EXT) ? ext : null;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
            attrs.put(m.group(1).toLowerCase(Locale.ROOT), (m.group(3) != null ? m.group(3) : m.group(4)).replace("&amp;", "&"));
        return attrs;
    }

    private static String unescape(String value) {
        return value.replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&");
    }

    private static int parseInt(String value) {
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** ISO 8601 durations such as PT1H2M3S or PT90.5S, in whole seconds. */
    static long isoSeconds(String iso) {
        Matcher m = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?").matcher(iso);
        if (!m.matches())
            return 0;
        long seconds = 0;
        long[] unit = {86400, 3600, 60};
        for (int i = 0; i < 3; i++)
            if (m.group(i + 1) != null)
                seconds += Long.parseLong(m.group(i + 1)) * unit[i];
        if (m.group(4) != null)
            seconds += (long) Double.parseDouble(m.group(4));
        return seconds;
    }
}
