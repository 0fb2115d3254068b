package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTypesTest {

    @Test
    public void looksUpExtensionsMimeTypesAndDlnaProfiles() {
        assertEquals("mkv", MediaTypes.extensionForMime("video/x-matroska"));
        assertNull(MediaTypes.extensionForMime("video/unknown"));
        assertEquals("http-get:*:video/x-matroska:", MediaTypes.protocolInfo("mkv", "video/mp4"));
        assertEquals("http-get:*:video/mp4:", MediaTypes.protocolInfo("xyz", "video/mp4"));
        assertEquals("DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;", MediaTypes.DLNA_BY_EXTENSION.get("mp4"));
    }

    @Test
    public void recognisesHlsByMimeSubtypeOrFileName() {
        assertTrue(MediaTypes.isHlsPlaylist(null, "Application/vnd.apple.mpegURL"));
        assertTrue(MediaTypes.isHlsPlaylist("http://h/live/index.M3U8?x=1", null));
        assertFalse(MediaTypes.isHlsPlaylist("http://h/movie.mp4", "video/mp4"));
        assertFalse(MediaTypes.isHlsPlaylist(null, null));
    }

    @Test
    public void splitsMimeTypesAndNamesFiles() {
        assertEquals("video", MediaTypes.splitMimeType("video/mp4", true));
        assertEquals("mp4; codecs=x", MediaTypes.splitMimeType("video/mp4; codecs=x", false));
        assertEquals("", MediaTypes.splitMimeType(null, true));
        assertEquals("clip.mp4", MediaTypes.fileNameFromUrl("http://h/a/clip.mp4?t=1"));
        assertEquals("http://h/", MediaTypes.fileNameFromUrl("http://h/"));
    }
}
