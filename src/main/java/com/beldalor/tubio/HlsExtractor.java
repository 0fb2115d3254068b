package com.beldalor.tubio;

import com.beldalor.util.WebViewJsEvaluator;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fast path of the video-page resolution (BrowserActivity.UrlFetchTask): finds the HLS
 * manifest URL of a watch page, finds the page's player script and rewrites the manifest URL's
 * n parameter with the value the script computes (evaluated by a ScriptEvaluator, in the app
 * a WebViewJsEvaluator on the browser's web view). The patterns it uses are StreamExtractor's.
 * It must run off the main thread.
 */
public class HlsExtractor {

    /** Runs a script and returns its value as text. */
    public interface ScriptEvaluator {
        String evaluate(String script);
    }

    public enum ErrorType {
        NO_HLS_MANIFEST,
        NO_PLAYER_SCRIPT,
        NO_N_FUNCTION,
        SCRIPT_FAILED
    }

    public static class ExtractorException extends Exception {
        public final ErrorType type;

        public ExtractorException(ErrorType type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** The video site's base: watch pages (UrlFetchTask) and player script paths are fetched from it; the system property "tubio.player.base" points it elsewhere. */
    public static String playerBaseUrl = System.getProperty("tubio.player.base", "https://www.youtube.com");

    private static HlsExtractor instance;
    private static TubioWebView instanceView;

    private final ScriptEvaluator evaluator;
    private String cachedScriptPath;
    private String cachedScript;

    public HlsExtractor(ScriptEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /** One extractor per web view; a new web view gets a new one. */
    public static synchronized HlsExtractor getInstance(TubioWebView webView) {
        if (instance == null || instanceView != webView) {
            instance = new HlsExtractor(new WebViewJsEvaluator(webView));
            instanceView = webView;
        }
        return instance;
    }

    /** The player script's path in the page, or null when there is none (or no pattern for it). */
    public String findJsPathInHtml(String html) {
        return firstGroup(StreamExtractor.playerScriptRegex, html);
    }

    /**
     * The playable HLS URL of the video: the manifest URL from the watch page (or the player
     * response), with its n parameter rewritten by the player script when it has one.
     */
    public String extractHlsUrl(String videoId, String html, String playerResponse) throws ExtractorException {
        String manifestUrl = firstGroup(StreamExtractor.manifestPatternA, html);
        if (manifestUrl == null)
            manifestUrl = firstGroup(StreamExtractor.manifestPatternB, playerResponse);
        if (manifestUrl == null)
            manifestUrl = getHlsManifestUrl(playerResponse);
        if (manifestUrl == null)
            throw new ExtractorException(ErrorType.NO_HLS_MANIFEST, "No HLS manifest for " + videoId);
        manifestUrl = manifestUrl.replace("\\/", "/").replace("\\u0026", "&");

        if (StreamExtractor.replaceRegexFormat == null)
            return manifestUrl;
        Matcher n = Pattern.compile(String.format(StreamExtractor.replaceRegexFormat, "([^/&?]+)")).matcher(manifestUrl);
        if (!n.find())
            return manifestUrl;

        String script = playerScript(findJsPathInHtml(html));
        String function = firstGroup(StreamExtractor.nFunctionRegex, script);
        if (function == null || StreamExtractor.decodeScriptFormat == null || StreamExtractor.replacementText == null)
            throw new ExtractorException(ErrorType.NO_N_FUNCTION, "No n function in the player script");
        String value = evaluator.evaluate(String.format(StreamExtractor.decodeScriptFormat, script, function, n.group(1)));
        if (value == null || value.isEmpty() || value.startsWith("ERROR"))
            throw new ExtractorException(ErrorType.SCRIPT_FAILED, value == null ? "No script result" : value);
        return manifestUrl.substring(0, n.start()) + String.format(StreamExtractor.replacementText, value) + manifestUrl.substring(n.end());
    }

    /** streamingData.hlsManifestUrl of a player response, or null. */
    public static String getHlsManifestUrl(String playerResponse) {
        try {
            JSONObject streamingData = new JSONObject(playerResponse).optJSONObject("streamingData");
            String url = streamingData == null ? null : streamingData.optString("hlsManifestUrl", null);
            return (url == null || url.isEmpty()) ? null : url;
        } catch (Exception e) {
            return null;
        }
    }

    /** Takes each pattern the remote configuration's "nsrx" section gives, under StreamExtractor's field names. */
    public static void updateRegexes(JSONObject nsrx) {
        StreamExtractor.manifestPatternA = nsrx.optString("manifestPatternA", StreamExtractor.manifestPatternA);
        StreamExtractor.manifestPatternB = nsrx.optString("manifestPatternB", StreamExtractor.manifestPatternB);
        StreamExtractor.playerScriptRegex = nsrx.optString("playerScriptRegex", StreamExtractor.playerScriptRegex);
        StreamExtractor.nFunctionRegex = nsrx.optString("nFunctionRegex", StreamExtractor.nFunctionRegex);
        StreamExtractor.replaceRegexFormat = nsrx.optString("replaceRegexFormat", StreamExtractor.replaceRegexFormat);
        StreamExtractor.replacementText = nsrx.optString("replacementText", StreamExtractor.replacementText);
        StreamExtractor.decodeScriptFormat = nsrx.optString("decodeScriptFormat", StreamExtractor.decodeScriptFormat);
    }

    private synchronized String playerScript(String path) throws ExtractorException {
        if (path == null)
            throw new ExtractorException(ErrorType.NO_PLAYER_SCRIPT, "No player script in the page");
        if (path.equals(cachedScriptPath))
            return cachedScript;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(new URL(playerBaseUrl), path.replace("\\/", "/")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200)
                throw new IOException("HTTP " + conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }
            cachedScript = out.toString("UTF-8");
            cachedScriptPath = path;
            return cachedScript;
        } catch (IOException e) {
            throw new ExtractorException(ErrorType.NO_PLAYER_SCRIPT, "Player script: " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String firstGroup(String regex, String text) {
        if (regex == null || text == null)
            return null;
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(m.groupCount() > 0 ? 1 : 0) : null;
    }
}
