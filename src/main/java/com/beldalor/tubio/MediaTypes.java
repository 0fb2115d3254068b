package com.beldalor.tubio;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static lookups between file extensions, MIME types and DLNA profile strings.
 */
public abstract class MediaTypes {

    // Media type lookup.
    // Keys are file extensions. Values are media MIME types.
    public final static Map MIME_BY_EXTENSION = new HashMap() {
        {
            put("avi", "video/avi");
            put("asf", "video/x-ms-asf");
            put("wmv", "video/x-ms-wmv");
            put("mp4", "video/mp4");
            put("mpeg2", "video/mpeg2");
            put("mp2t", "video/mp2t");
            put("mp2p", "video/mp2p");
            put("mov", "video/quicktime");
            put("mkv", "video/x-matroska");
            put("3gp", "video/3gpp");
            put("flv", "video/x-flv");
            put("aac", "audio/x-aac");
            put("ac3", "audio/x-ac3");
            put("mp3", "audio/mpeg");
            put("m4a", "audio/mp4");
            put("ogg", "audio/x-ogg");
            put("wma", "audio/x-ms-wma");
            put("mka", "audio/x-matroska");
            put("ts", "video/mpeg");
            put("jpg", "image/jpeg");
            put("srt", "text/srt");
            put("vtt", "text/vtt");
        }
    };

    // DLNA profile lookup.
    // Keys are format names. Values are DLNA PN/OP parameters.
    public final static Map DLNA_BY_EXTENSION = new HashMap() {
        {
            put("mpeg", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;");
            put("mpeg2", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;");
            put("mp2p", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;");
            put("mpeg1", "DLNA.ORG_PN=MPEG1;DLNA.ORG_OP=01;");
            put("mpeg_ts", "DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=01;");
            put("mp2t", "DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=01;");
            put("wmv", "DLNA.ORG_PN=WMVMED_FULL;DLNA.ORG_OP=01;");
            put("asf", "DLNA.ORG_PN=MPEG4_P2_ASF_SP_G726;DLNA.ORG_OP=01;");
            put("mp4", "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC;DLNA.ORG_OP=01;");
            put("avi", "DLNA.ORG_PN=PV_DIVX_DX50;DLNA.ORG_OP=01;");
            put("mp3", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;");
            put("m4a", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;");
            put("ac3", "DLNA.ORG_PN=AC3;DLNA.ORG_OP=01;");
            put("jpg", "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;");
        }
    };

    // Returns the extension mapped to a MIME media type.
    public static String extensionForMime(String mime) {
        if (mime == null) {
            return null;
        }
        return (String) findKeyByValue(MIME_BY_EXTENSION, mime);
    }

    // Finds a lookup key by value.
    private static Object findKeyByValue(Map map, Object value) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Exact, case-sensitive match. value must be non-null, which extensionForMime checks.
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    // Returns a display-friendly file name from a URL or original name value.
    public static String fileNameFromUrl(String url) {
        try {
            String fileName = Uri.parse(url).getLastPathSegment();
            if ((fileName != null) && !fileName.isEmpty())
                return fileName;
        } catch (Exception e) {
        }

        return url;
    }

    /**
     * An unknown extension uses fallbackMime. For example, "mkv" gives
     * "http-get:*:video/x-matroska:".
     */
    public static String protocolInfo(String extension, String fallbackMime) {
        String mime = (String) MIME_BY_EXTENSION.get(extension);
        if (mime == null)
            mime = fallbackMime;

        return "http-get:*:" + mime + ":";
    }

    /**
     * Audio or video by its MIME type, or an HLS playlist: media that a player can take as it is.
     */
    public static boolean isPlayable(String urlStr, String mime) {
        String lower = mime == null ? "" : mime.toLowerCase();
        return lower.startsWith("video/") || lower.startsWith("audio/") || isHlsPlaylist(urlStr, mime);
    }

    /**
     * The MIME subtype is checked first, so "application/vnd.apple.mpegurl" matches. Otherwise the
     * file name is searched for "m3u", which covers both .m3u and .m3u8.
     */
    public static boolean isHlsPlaylist(String urlStr, String mime) {
        if (mime != null)
            mime = mime.toLowerCase();

        if (mime != null)
        {
            String subtype = splitMimeType(mime, false);
            if (subtype.contains("mpegurl") || subtype.contains("m3u8"))
                return true;
        }

        if (urlStr == null)
            return false;

        String fileName = fileNameFromUrl(urlStr).toLowerCase();
        return fileName.contains("m3u");
    }

    /**
     * "video/mp4" gives "video" when returnType is true and "mp4" when false. Null or empty input
     * gives "". Input with no '/' is returned whole, and parameters stay with the subtype.
     */
    public static String splitMimeType(String contentType, boolean returnType) {
        if ((contentType == null) || contentType.isEmpty())
        {
            return "";
        }

        String[] parts = contentType.split("/");
        if (parts.length > 1)
        {
            return (returnType) ? parts[0] : parts[1];
        }

        return contentType;
    }
}
