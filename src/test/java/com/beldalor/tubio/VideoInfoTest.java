package com.beldalor.tubio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoInfoTest {
    private static VideoInfo video(String url) {
        VideoInfo v = new VideoInfo();
        v.url = url;
        return v;
    }

    @Test
    public void sameStreamMatchesWhateverItsCpnParameter() {
        String base = "https://r1.googlevideo.com/videoplayback?id=1";
        assertTrue(video(base + "&cpn=abc&itag=22").matchesUrl(base + "&cpn=xyz&itag=22"));
        assertTrue(video(base + "&itag=22").matchesUrl(base + "&cpn=xyz&itag=22"));
        assertFalse(video(base + "&itag=22").matchesUrl(base + "&itag=18"));
        // only googlevideo playback URLs lose the parameter
        assertFalse(video("https://cdn.example/v.mp4?a=1&cpn=1").matchesUrl("https://cdn.example/v.mp4?a=1&cpn=2"));
        assertFalse(video(null).matchesUrl(base));
        assertFalse(video(base).matchesUrl(null));
    }
}
