package com.beldalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayloadCodecTest {
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a1\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,AUDIO-ID=\"en.4\",URI=\"http://127.0.0.1/en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a2\",NAME=\"Deutsch\",DEFAULT=NO,AUDIO-ID=\"de.3\",URI=\"http://127.0.0.1/de.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1000,AUDIO=\"a1\"\n"
            + "http://127.0.0.1/v-en.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1000,AUDIO=\"a2\"\n"
            + "http://127.0.0.1/v-de.m3u8\n";

    @Test
    public void chosenTrackBecomesTheOnlyAudio() {
        String out = PayloadCodec.convert(PayloadCodec.parse(MASTER), false, "de.3");
        assertTrue(out.contains("NAME=\"Deutsch\",DEFAULT=YES,AUDIO-ID=\"de.3\""));
        assertTrue(out.contains("AUTOSELECT=YES"));
        assertFalse(out.contains("English"));
        assertFalse(out.contains("v-en.m3u8"));
        assertTrue(out.contains("#EXT-X-STREAM-INF:BANDWIDTH=1000,AUDIO=\"a2\"\nhttp://127.0.0.1/v-de.m3u8\n"));
    }

    @Test
    public void keptOthersAreNoLongerDefault() {
        String out = PayloadCodec.convert(PayloadCodec.parse(MASTER), true, "de.3");
        assertTrue(out.contains("NAME=\"English\",DEFAULT=NO,"));
        assertTrue(out.contains("v-en.m3u8"));
    }

    @Test
    public void unknownTrackOrNoPlaylist() {
        assertEquals(MASTER, PayloadCodec.convert(PayloadCodec.parse(MASTER), false, "fr.1"));
        assertNull(PayloadCodec.convert(PayloadCodec.parse("<html></html>"), false, "de.3"));
    }
}
