package com.beldalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
    private static final String RULES = "[" +
            "{\"trigger\":{\"url-filter\":\"^https?://ads\\\\.example\\\\.com/\",\"resource-type\":[\"media\"]},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\"/video-ads/preroll\"},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\"promo\"},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\".*\"},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\"banner\\\\.js\",\"resource-type\":[\"script\"]},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\"tracker\\\\.\",\"if-domain\":[\"*site.com\"]},\"action\":{\"type\":\"block\"}}," +
            "{\"trigger\":{\"url-filter\":\"hide\\\\.\"},\"action\":{\"type\":\"css-display-none\",\"selector\":\".ad\"}}]";

    @Test
    public void contentBlockerJsonBecomesMediaUrlRules() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AdBlocker blocker = AdBlocker.getInstance();
        Method parse = AdBlocker.class.getDeclaredMethod("parseRules", String.class, Context.class);
        parse.setAccessible(true);
        assertTrue((Boolean) parse.invoke(blocker, RULES, ctx));

        assertTrue(blocker.isBlocked("https://ads.example.com/v.mp4"));
        assertTrue(blocker.isBlocked("http://cdn.net/video-ads/preroll/1.mp4")); // plain text, quoted
        assertFalse(blocker.isBlocked("https://site.com/promo.mp4"));           // bare word, too broad
        assertFalse(blocker.isBlocked("https://site.com/banner.js"));           // not a media rule
        assertFalse(blocker.isBlocked("https://site.com/tracker.mp4"));         // domain-bound rule
        assertFalse(blocker.isBlocked("https://site.com/hide.mp4"));            // not a block action

        // the two kept rules are cached and come back from the cache
        assertEquals(2, ctx.getSharedPreferences("adblock_cache", 0).getStringSet("regexPatterns", null).size());
        blocker.clearCache(ctx);
        assertFalse(blocker.isBlocked("https://ads.example.com/v.mp4"));
        assertFalse((Boolean) parse.invoke(blocker, "{not json", ctx));
    }

    @Test
    public void classifiesAdUrls() {
        AdBlocker blocker = AdBlocker.getInstance();
        String page = "https://www.news.com/article";
        // cross-site (2) + ad keyword (2) + mp4 (1)
        assertTrue(blocker.isLikelyAd(Uri.parse("https://adserver.net/ads/clip.mp4"), "video/mp4", page, 0));
        // the same on a CDN host scores 3
        assertFalse(blocker.isLikelyAd(Uri.parse("https://x.akamaized.net/ads/clip.mp4"), "video/mp4", page, 0));
        // same site, short clip (2) + keyword (2) + mp4 (1)
        assertTrue(blocker.isLikelyAd(Uri.parse("https://www.news.com/preroll.mp4"), "video/mp4", page, 30_000));
        assertFalse(blocker.isLikelyAd(Uri.parse("https://www.news.com/adobe/main.mp4"), "video/mp4", page, 0));
        assertFalse(blocker.isLikelyAd(Uri.parse("https://adserver.net/ads/a.m3u8"), null, page, 0));

        String gv = "https://r1.googlevideo.com/videoplayback?id=1";
        assertTrue(blocker.isYoutubeAdUrl(gv + "&pltype=adhost", "https://www.youtube.com/watch"));
        assertTrue(blocker.isYoutubeAdUrl(gv + "&acao=yes&susc=ad", page));
        assertFalse(blocker.isYoutubeAdUrl(gv + "&acao=yes&susc=ad", "https://www.youtube.com/watch"));
        assertFalse(blocker.isYoutubeAdUrl(gv + "&susc=ad", page));
    }
}
