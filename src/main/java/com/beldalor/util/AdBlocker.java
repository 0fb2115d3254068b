/*
 * Decides whether a request URL should be blocked, either by matching a list of case-insensitive
 * regexes taken from content-blocker JSON rules or by heuristics for video ad URLs. loadRules
 * fills that list: it first compiles the regex strings cached in shared preferences and keeps them
 * if they are younger than 30 days. Otherwise it tries a download, then a ZIP bundled in assets,
 * each parsed by parseRules, which swaps in the new list and writes it back to the cache. The list
 * is shared between threads under a read-write lock: writers replace the whole list, and isBlocked
 * reads it under the read lock.
 */
package com.beldalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.beldalor.tubio.MediaTypes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class AdBlocker {
    /**
     * Created lazily by getInstance under the class monitor.
     */
    private static AdBlocker instance;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Compiled block rules, replaced as a whole under the write lock and never modified in place,
     * so a reader holding the read lock sees one complete list. Until a load succeeds, isBlocked
     * blocks nothing.
     */
    private List<Pattern> patterns = new ArrayList<>();
    /**
     * One worker thread, so fetchRulesAsync requests run one after another rather than
     * overlapping.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Receives true when a rule list came from cache, download or bundle, and false when every
     * source failed.
     */
    public interface ResultCallback2 {
        void onResult(boolean b);
    }

    private AdBlocker() {
        // Private constructor for singleton
    }

    /** Get the singleton instance */
    public static AdBlocker getInstance() {
        // Synchronizing on the class makes the null check and the creation atomic, so concurrent
        // callers get the same instance.
        synchronized (AdBlocker.class) {
            if (instance == null) {
                instance = new AdBlocker();
            }
            return instance;
        }
    }


    // === URL Helpers ===
    private String getBaseDomain(String host) {
        // Keeps the last two labels: "a.b.example.com" gives "example.com", "x.example.co.uk"
        // gives "co.uk", and a host with no dot is returned whole.
        String[] parts = host.split("\\.");
        if (parts.length >= 2) {
            return parts[parts.length - 2] + "." + parts[parts.length - 1];
        }
        return host;
    }

    private String[] getCdnDomains() {
        // Hosts of common content delivery networks; isLikelyAd lowers the score by 2 when the
        // request host contains any of these as a substring. A new array is built on each call.
        return new String[]{"cloudflare.com", "cloudflarestream.com", "cf-ipfs.com",  // Cloudflare
                "cloudfront.net",                                            // AWS
                "fastly.net", "fastlylb.net",                                // Fastly
                "akamaihd.net", "akamaized.net", "akamaitechnologies.com",   // Akamai
                "cdn77.com", "cdn77.net",                                    // CDN77
                "cachefly.net", "cachefly.com",                              // CacheFly
                "googlevideo.com", "gvt1.com", "gstatic.com",                // Google CDN
                "keycdn.com", "gcorelabs.net", "gcdn.co",                    // KeyCDN / G-Core
                "imperva.net", "impervadns.net",                             // Imperva
                "cdnetworks.net", "cdngc.net",                               // CDNetworks
                "azureedge.net", "msecnd.net",                               // Azure CDN
                "fbcdn.net", "cdninstagram.com",                             // Facebook CDN
                "belugacdn.com", "b-cdn.net", "bunnycdn.com",                // BelugaCDN / BunnyCDN
                "stackpathcdn.com", "stackpathdns.com",                      // StackPath
                "edgenext-cdn.com", "edgenext.net",                          // EdgeNext
                "leasewebcdn.com", "leaseweb.net",                           // LeaseWeb CDN
                "sucuri.net", "sucuridns.com",                               // Sucuri
                "ksyuncdn.com", "ksyun.com",                                 // KSYun (China)
                "mncdn.com", "medianova.com",                                // Mncdn / Medianova
                "cdnvideo.ru", "chinacache.net", "ccgslb.com",
                "cdn.bg"
        };
    }


    /**
     * Returns true if the cached rules were saved less than thresholdMs ago.
     */
    private boolean isCacheFresh(Context ctx, long thresholdMs) {
        // Timestamp written by saveToCache; 0 means nothing was cached or clearCache removed it.
        long lastUpdate = ctx.getSharedPreferences("adblock_cache", Context.MODE_PRIVATE)
                .getLong("regexTimestamp", 0);
        if (lastUpdate == 0) return false;
        // Example: rules saved 10 days ago with a 30-day threshold count as fresh; rules saved 31
        // days ago are stale.
        return System.currentTimeMillis() - lastUpdate < thresholdMs;
    }

    /**
     * Runs synchronously on the caller's thread, including the network download with its 5-second
     * timeouts, and calls cb once on each return path.
     */
    public static void loadRules(AdBlocker adBlocker, Context ctx, ResultCallback2 cb) {
        // 1) Always load from cache
        adBlocker.loadCachedRules(ctx);

        // 2) If cache is fresh (< 30 days) use it
        boolean cacheFresh = adBlocker.isCacheFresh(ctx, TimeUnit.DAYS.toMillis(30));
        // Needs both a non-empty list and a timestamp under 30 days; an empty cached set falls
        // through to a download even when it is recent.
        if (adBlocker.patterns != null && !adBlocker.patterns.isEmpty() && cacheFresh) {
            cb.onResult(true);
            return;
        }

        // 3) If cache exists but stale, clear it
        if (adBlocker.patterns != null && !adBlocker.patterns.isEmpty()) {
            // Clearing empties both the preferences and the in-memory list, so if the download and
            // the bundle both fail, no stale rules stay in effect.
            adBlocker.clearCache(ctx);
        }

        // 4) Try to fetch fresh remote rules
        String remote = adBlocker.downloadRules();
        if (remote != null) {
            // parseRules returns true whenever the JSON parses, even if no rule qualifies, so a
            // valid download with no usable rules still ends here with true.
            if (adBlocker.parseRules(remote,ctx)) {
                cb.onResult(true);
                return;
            }
        }

        // 5) Fallback to bundled ZIP
        String bundled = adBlocker.readBundledRules(ctx);
        if (adBlocker.parseRules(bundled,ctx)) {
            cb.onResult(true);
            return;
        }

        // 6) If all else fails, continue with empty filter
        cb.onResult(false);
    }
    /**
     * Loads cached regex patterns from app storage and compiles to Pattern objects.
     */
    public    void loadCachedRules(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("adblock_cache", Context.MODE_PRIVATE);
        // Null when no set was ever saved or it was cleared; in that case the current list is left
        // unchanged.
        Set<String> cached = prefs.getStringSet("regexPatterns", null);
        if (cached != null) {
            List<Pattern> compiled = new ArrayList<>();
            for (String rx : cached) {
                try {
                    // A string that no longer compiles is skipped on its own rather than
                    // discarding the whole cache.
                    compiled.add(Pattern.compile(rx, Pattern.CASE_INSENSITIVE));
                } catch (Exception ignored) {}
            }
            // The new list is built outside the lock and only the reference swap happens under it,
            // so isBlocked readers wait as briefly as possible.
            lock.writeLock().lock();
            try { patterns = compiled; }
            finally { lock.writeLock().unlock(); }
        }
    }

    /**
     * Fetch rules from remote source asynchronously.
     */
    public void fetchRulesAsync(Context ctx, ResultCallback2 cb) {
        // Queued on the single-thread executor together with this instance, the context and the
        // callback, so it runs off the caller's thread and after any earlier queued request.
        executor.execute(new LoaderRunnable(this, ctx, cb));
    }


    /**
     * Reads the bundled ZIP (assets), returns JSON text if found.
     */
    private String readBundledRules(Context ctx) {
        try {
            // Scans the archive entries in order for the JSON file by exact name; if none matches,
            // the stream is closed and null is returned.
            InputStream in = ctx.getAssets().open("easylist_min_content_blocker.zip");
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().equals("easylist_min_content_blocker.json")) {
                    // Reading from zin yields only the current entry's bytes and stops at that
                    // entry's end.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zin));
                    StringBuilder sb = new StringBuilder();
                    String line; while ((line = reader.readLine()) != null) sb.append(line).append("\n");
                    zin.closeEntry(); zin.close(); return sb.toString();
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Parses a JSON string (fetched or bundled), compiles and caches regex patterns.
     */
    private boolean parseRules(String jsonText, Context ctx) {
        // Null here covers both a failed download and a missing bundle.
        if (jsonText == null || jsonText.isEmpty()) return false;
        List<String> regexes = new ArrayList<>();
        // Predefined blacklist of overly broad patterns to avoid
        Set<String> blacklist = new HashSet<>();
        // Exact strings, compared after trimming; a rule equal to one of these would match nearly
        // every URL.
        blacklist.add(".*"); // blocks all
        blacklist.add("^.*$"); // blocks all
        blacklist.add("^.*");  // too broad
        blacklist.add(".*$");  // too broad
        blacklist.add("^https?://.*"); // blocks all http/https
        try {
            Object root;
            // A leading "[" selects an array root. Anything else must be an object whose rules sit
            // under "actions" or, failing that, "rules".
            if (jsonText.trim().startsWith("[")) {
                root = new JsonArray(jsonText);
            } else {
                root = new JsonObject(jsonText);
            }
            JsonArray rules = null;
            if (root instanceof JsonArray) {
                rules = (JsonArray) root;
            } else if (root instanceof JsonObject) {
                JsonObject obj = (JsonObject) root;
                Object actionsObj = obj.opt("actions");
                if (actionsObj instanceof JsonArray) {
                    rules = (JsonArray) actionsObj;
                } else {
                    Object rulesObj = obj.opt("rules");
                    if (rulesObj instanceof JsonArray) {
                        rules = (JsonArray) rulesObj;
                    }
                }
            }
            // An object with neither key yields zero rules but still counts as a successful parse.
            if (rules == null) rules = new JsonArray();
            for (int i = 0; i < rules.length(); i++) {
                JsonObject item = rules.optJsonObject(i);
                if (item == null) continue;

                JsonObject action = item.optJsonObject("action");
                // Only rules whose action type is exactly "block" are used; every other action
                // type is skipped.
                if (action == null || !"block".equals(action.optString("type", ""))) continue;

                JsonObject trigger = item.optJsonObject("trigger");
                // "condition" is accepted as an alternative name for the trigger object.
                if (trigger == null) trigger = item.optJsonObject("condition");
                if (trigger == null) continue;

                // Exclude domain-based or top-url-based rules
                if (trigger.has("if-top-url") || trigger.has("if-domain"))  continue;

                // A rule without resource-type applies to all types and is kept. A list or a
                // string qualifies only if it names media, video or audio; for example,
                // ["image","media"] is kept and ["script"] is skipped.
                boolean hasMediaResource = trigger.opt("resource-type") == null;
                Object resourceTypeObj = trigger.opt("resource-type");

                if (resourceTypeObj instanceof JsonArray) {
                    JsonArray resourceTypes = (JsonArray) resourceTypeObj;
                    for (int j = 0; j < resourceTypes.length(); j++) {
                        String rt = resourceTypes.optString(j, "");
                        if ("media".equals(rt) || "video".equals(rt) || "audio".equals(rt)) {
                            hasMediaResource = true;
                        }
                    }
                } else if (resourceTypeObj instanceof String) {
                    String rt = (String) resourceTypeObj;
                    if ("media".equals(rt) || "video".equals(rt) || "audio".equals(rt)) {
                        hasMediaResource = true;
                    }
                }

                if (!hasMediaResource) continue;

                String rx = trigger.optString("url-filter", "");
                if (rx.isEmpty()) rx = trigger.optString("url-filter-is-case-sensitive", "");
                // A rule with no filter text cannot be matched and is skipped.
                if (rx.isEmpty()) continue;

                rx = rx.trim();
                if (blacklist.contains(rx)) continue;

                // Plain text filters are quoted; they must look like a path or domain
                if (!rx.matches(".*[\\\\^$.+?()\\[\\]{}|].*")) {
                    // A filter with none of the listed metacharacters is quoted as a literal and
                    // kept only if it looks like a path: "/ads/" becomes ".*\Q/ads/\E.*", while a
                    // bare word such as "banner" is dropped.
                    if (rx.contains("/") || rx.contains(".")) {
                        rx = ".*" + Pattern.quote(rx) + ".*";
                    } else {
                        continue;
                    }
                }

                regexes.add(rx);
            }
            // Compile patterns
            Set<String> uniqueRegexes = new HashSet<>(regexes);
            List<Pattern> compiled = new ArrayList<>();
            for (String rx : uniqueRegexes) {
                try {
                    // Filter syntax that Java's regex engine rejects is skipped one rule at a
                    // time, so one bad entry does not fail the whole load.
                    compiled.add(Pattern.compile(rx, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                }
            }

            lock.writeLock().lock();
            try {
                patterns = compiled;
            } finally {
                lock.writeLock().unlock();
            }

            // Cache regex strings
            saveToCache(ctx);
            return true;
        } catch (JsonException e) {
            // Malformed JSON leaves the current list and the cache as they were.
            return false;
        }
    }

    // ------------------------------------------------------------------------
    // Blocking Logic
    // ------------------------------------------------------------------------

    public boolean isBlocked(String url) {
        lock.readLock().lock();
        try {
            if (patterns == null || patterns.isEmpty()) return false;
            for (Pattern p : patterns) {
                // find() matches anywhere in the URL, so patterns need no leading or trailing
                // wildcard.
                if (p.matcher(url).find()) return true;
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Checks whether a googlevideo playback URL looks like an ad.
     */
    public boolean isYoutubeAdUrl(String reqUrl, String pageUrl) {
        // Only playback requests on that host are judged; every other URL returns false here.
        if (!reqUrl.contains("googlevideo.com/videoplayback")) return false;
        // direct adhost flag
        if (reqUrl.contains("pltype=adhost")) return true;
        // not applied when the page is YouTube
        if (pageUrl != null && pageUrl.toLowerCase().contains("youtube")) return false;
        // keyword heuristics
        String u = reqUrl.toLowerCase();

        // Apart from the adhost flag, a playback URL counts as an ad only on a page whose URL
        // lacks "youtube", and only when it has acao=yes plus one of the markers, compared in
        // lower case; for example, "...acao=yes&susc=ad..." gives true.
        if (!u.contains("acao=yes")) return false;
        String[] markers = {"susc=gvp", "susc=ad", "pltype=ad"};
        for (String m : markers) {
            if (u.contains(m)) return true;
        }
        return false;
    }

    /**
     * Checks if URL is an ad via scoring. Supports video and HLS.
     */
    public boolean isLikelyAd(Uri uri, String mime, String pageUrl, long len) {
        // Without a page URL no domain comparison is possible, so nothing is flagged.
        if (uri == null || pageUrl == null) return false;
        String url = uri.toString();

        // An HLS playlist with an unknown or zero length is never treated as an ad.
        if (MediaTypes.isHlsPlaylist(url, mime) && len <= 0)
            return false;

        // A missing host becomes an empty string, and an empty request host compared with a real
        // page host still counts as a different domain.
        String reqHost = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        Uri pageUri = Uri.parse(pageUrl);
        String pageHost = pageUri.getHost() != null ? pageUri.getHost().toLowerCase() : "";


        // Scoring example: a request to another base domain (+2) whose path has "/ads/" (+2) and
        // whose mime is video/mp4 (+1) reaches 5 and counts as an ad. The same request from a host
        // containing a listed CDN domain drops to 3 and does not. A known length under 60,000
        // bytes adds another 2.
        int adScore = 0;
        if (!getBaseDomain(reqHost).equals(getBaseDomain(pageHost))) adScore += 2;
        // The keyword must sit between boundaries such as a slash, an underscore, a hyphen or a
        // dot, so "/preroll_" matches but "loads" and "shadow" do not.
        if (Pattern.compile("(?i)(\\b|_|-|/)(ad|ads|advert|banner|promo|preroll|sponsor)(\\b|_|-|/|\\.|$)")
                .matcher(url).find()) {
            adScore += 2;
        }
        if (mime != null && (mime.contains("video/mp4") || mime.contains("video/quicktime"))) adScore++;
        if (len > 0 && len < 60_000) adScore += 2;
        for (String cd : getCdnDomains()) {
            // Only the first matching CDN subtracts, so the penalty is at most 2.
            if (reqHost.contains(cd)) { adScore -= 2; break; }
        }
        return adScore >= 5;
    }

    private void saveToCache(Context ctx) {
        // Regex source strings are copied out under the read lock, and the preference writes
        // happen after the lock is released.
        List<String> strings = new ArrayList<>();
        lock.readLock().lock();
        try {
            for (Pattern p : patterns) {
                strings.add(p.pattern());
            }
        } finally {
            lock.readLock().unlock();
        }
        SharedPreferences prefs = ctx.getSharedPreferences("adblock_cache", Context.MODE_PRIVATE);
        // The set and the timestamp go in two separate asynchronous edits; loadCachedRules needs
        // the set and isCacheFresh needs the timestamp.
        prefs.edit().putStringSet("regexPatterns", new HashSet<>(strings)).apply();
        prefs.edit().putLong("regexTimestamp",  System.currentTimeMillis()).apply();
    }

    // Public method to clear cache
    public void clearCache(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("adblock_cache", Context.MODE_PRIVATE);
        // Removing the timestamp makes isCacheFresh report stale, and the emptied list makes
        // isBlocked block nothing until the next successful parse.
        prefs.edit().remove("regexPatterns").apply();
        prefs.edit().remove("regexTimestamp").apply();
        lock.writeLock().lock();
        try { patterns = new ArrayList<>(); } finally { lock.writeLock().unlock(); }
    }
    private String downloadRules() {
        HttpURLConnection conn = null;
        try {
            // The 5-second timeouts apply to connecting and to each read, not to the whole
            // download.
            URL url = new URL("https://easylist-downloads.adblockplus.org/easylist_min_content_blocker.json");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200, or any exception, returns null, so loadRules falls back
            // to the bundled rules.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                return sb.toString();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
