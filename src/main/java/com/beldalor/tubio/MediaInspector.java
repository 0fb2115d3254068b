package com.beldalor.tubio;

import android.os.Handler;
import android.os.Looper;

import com.beldalor.util.BlankStrings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that probe a media URL over HTTP and report a content type, an audio-only hint
 * and a duration in milliseconds. A duration of -1 means unknown and -2 means live HLS.
 */
public abstract class MediaInspector {

    // Executor for background network/IO work
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    // Handler to post results on the main/UI thread
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Performs media inspection synchronously on the calling thread and posts
     * the result (or an error) to the provided callback on the main thread.
     *
     * @param videoUrl the media URL to inspect
     * @param headers  optional HTTP headers (e.g., referer, user-agent)
     * @param callback the MediaInspectionCallback to receive the result or error
     */
    public static void inspectAndDeliver(String videoUrl, Map headers, MediaInspectionCallback callback) {
        // Runs on the calling thread, so all network work blocks that thread; only the callback is
        // moved to the main looper. inspect catches its own exceptions and returns partial info,
        // so failures usually arrive through onResult with fields left unknown.
        try {
            // Run the actual inspection (network + parsing) synchronously
            final MediaInfo2 info = inspect(videoUrl, headers);
            // Deliver the result on the main thread
            mainHandler.post(new DelayedTask(callback, info));
        } catch (Exception e) {
            // On failure, deliver the error to the main thread
            mainHandler.post(new ErrorTask(callback, e));
        }
    }

    // Delivers a successful result to the callback
    public static void deliverResult(final MediaInspectionCallback callback, final MediaInfo2 info) {
        // Runs on the main thread via DelayedTask; callback must be non-null.
        callback.onResult(info);
    }

    // Delivers an error to the callback
    public static void deliverError(final MediaInspectionCallback callback, final Exception e) {
        callback.onError(e);
    }

    // Parses HLS duration from the playlist content
    private static long parseHlsDuration(String content) {
        // Live streams report -2
        if (isLiveStream(content)) return -2L;

        // Each segment is truncated to whole milliseconds before summing: segments of 9.9805 s and
        // 10.0 s give 9980 + 10000 = 19980 ms.
        long total = 0L;
        // Parse VOD segments
        Pattern vodPattern = Pattern.compile("#EXTINF:([0-9.]+)");
        // Only digits and dots are captured. A value such as "1..2" makes parseDouble throw;
        // probeHlsInfo catches that and reports -1.
        Matcher vodMatcher = vodPattern.matcher(content);
        while (vodMatcher.find()) {
            double seconds = Double.parseDouble(vodMatcher.group(1));
            total += (long)(seconds * 1000);
        }
        // A playlist with no EXTINF tags, or only zero-length ones, reports unknown rather than 0
        // ms.
        return total > 0 ? total : -1L;
    }

    // Fetches the text content from url using optional headers.
    // The read is limited to 1MB to prevent memory exhaustion.
    private static String fetchText(String url, Map headers) {
        // Returns null on any failure, including a body over 1 MB or an error status on the retry.
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, headers);
            // Request uncompressed content
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            // Retry without the caller's headers if the response is neither 200 nor 206
            if (responseCode != 206 && responseCode != 200) {
                // The first connection is closed here because the finally block only closes the
                // latest one.
                conn.disconnect();
                conn = openConnection(url, null);
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
            }
            
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            // Limit read to 1MB max to prevent OOM
            byte[] buffer = readLimited(bis, 1024 * 1024);
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Closes whichever connection was opened last, on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Probes HLS metadata directly, using the shared fetch logic.
    private static MediaInfo2 probeHlsInfo(String url, Map headers) {
        // Never throws. Every failure leaves durationMs at -1, and audioOnly stays false unless a
        // playlist was read.
        MediaInfo2 info = new MediaInfo2();
        
        try {
            String content = fetchText(url, headers);
            if (content == null) {
                info.durationMs = -1L;
                return info;
            }

            // For a master playlist the audio-only hint comes from the variant attributes. The
            // duration comes only from the highest-bandwidth child, fetched with the same headers.
            if (isMasterPlaylist(content)) {
                info.audioOnly = hasOnlyAudioVariants(content);

                // Null when no variant carries BANDWIDTH or the child URI cannot be resolved.
                String childUrl = selectBestVariantUrl(url, content);
                if (childUrl == null) {
                    info.durationMs = -1L;
                    return info;
                }
                
                String childContent = fetchText(childUrl, headers);
                if (childContent == null) {
                    info.durationMs = -1L;
                    return info;
                }
                
                info.durationMs = parseHlsDuration(childContent);
                return info;
            }
            
            // A media playlist is judged by the first CODECS attribute anywhere in it; without one
            // it counts as not audio-only.
            info.audioOnly = isAudioOnlyCodecs(content);
            info.durationMs = parseHlsDuration(content);
            return info;
        } catch (Exception e) {
            BlankStrings.logErrorWithException("MediaInspector", "HLS duration error", e);
            info.durationMs = -1L;
            return info;
        }
    }

    // Sniffs MP3 duration from the first 64KB
    private static long probeMp3Duration(String mediaUrl, Map headers) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(mediaUrl, headers);
            // Read first 64KB
            conn.setRequestProperty("Range", "bytes=0-65535");
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 206 && code != 200) return -1L;
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = readLimited(bis, 65536);
            return parseMp3Duration(buffer);
        } catch (Exception e) {
            BlankStrings.logErrorWithException("MediaInspector", "mp3 duration error", e);
            return -1L;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Probes MP4/M4A duration from the 'moov' atom (Range 64KB)
    private static long probeMp4Duration(String mediaUrl, Map headers) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(mediaUrl, headers);
            // Read first 64KB to find 'moov' atom
            conn.setRequestProperty("Range", "bytes=0-65535");
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 206 && code != 200) return -1L;
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = readLimited(bis, 65536);
            return parseMp4Duration(buffer);
        } catch (Exception e) {
            BlankStrings.logErrorWithException("MediaInspector", "mp4 duration error", e);
            return -1L;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Performs a lightweight HEAD request to determine Content-Type and derive
     * basic media characteristics. If the Content-Type indicates HLS, probes
     * the playlist for duration information; MP4/M4A and MP3 media are probed
     * from their first 64KB. If Content-Type is missing, falls back to sniffing
     * the first 2048 bytes.
     *
     * @param videoUrl the media URL to probe
     * @param headers  optional HTTP headers (e.g., referer, user-agent)
     * @return a populated MediaInfo2 based on the HEAD response and optional sniffing
     */
    public static MediaInfo2 inspect(String videoUrl, Map headers) {
        MediaInfo2 info = new MediaInfo2();
        info.url = videoUrl;
        info.durationMs = -1; // unknown by default

        try {
            // openConnection gives this HEAD request and every probe connection 6 s timeouts.
            HttpURLConnection conn = openConnection(videoUrl, headers);
            conn.setRequestMethod("HEAD");
            conn.connect();

            // Extract MIME type from the HEAD response headers.
            // If this is missing or empty, fall back to sniffing the leading bytes
            // for HLS markers (#EXTM3U) or MP4 markers ('ftyp' box).
            info.contentType = conn.getContentType();
            conn.disconnect();

            // A whitespace-only Content-Type counts as missing. sniffContentType never returns
            // null, so contentType is non-null from here on.
            if (info.contentType == null || info.contentType.trim().isEmpty()) {
                BlankStrings.logError("MediaInspector", "HEAD returned no content-type, sniffing...");
                info.contentType = sniffContentType(videoUrl, headers);
            }

            // If we have a MIME string, derive simple characteristics and probe when necessary.
            if (info.contentType != null) {
                // Map MIME family into a coarse 'audioOnly' hint.
                info.audioOnly = info.contentType.toLowerCase().startsWith("audio");

                // If the Content-Type (or URL) indicates HLS, scan the playlist for durations.
                if (MediaTypes.isHlsPlaylist(videoUrl, info.contentType)) {
                    // Probe the HLS playlist (master/media) and extract its duration.
                    MediaInfo2 hlsInfo = probeHlsInfo(videoUrl, headers);
                    // The playlist result replaces the MIME-based hint. An audio MIME type still
                    // ends up false unless the playlist itself shows audio-only variants or
                    // codecs.
                    info.audioOnly = hlsInfo.audioOnly;
                    info.durationMs = hlsInfo.durationMs;
                } else if (info.contentType.contains("video/mp4")
                        || videoUrl.endsWith(".mp4")
                        || info.contentType.contains("audio/mp4")
                        || videoUrl.endsWith(".m4a")) {
                    // The suffix checks are case-sensitive and fail when a query string follows
                    // the extension, as in "a.mp4?x=1".
                    info.durationMs = probeMp4Duration(videoUrl, headers);
                } else if (info.contentType.contains("audio/mpeg") || videoUrl.endsWith(".mp3")) {
                    info.durationMs = probeMp3Duration(videoUrl, headers);
                }
            }

            return info;
        } catch (Exception e) {
            // Return collected info so upstream code can continue even if some probes fail.
            BlankStrings.logErrorWithException("MediaInspector", "inspect error", e);
            // An exception from the HEAD step returns whatever was filled so far; url is always
            // set and duration stays -1.
            return info;
        }
    }

    /**
     * Returns at once. The cached pool adds a thread per concurrent call, and the callback runs
     * later on the main thread.
     */
    public static void inspectInBackground(String videoUrl, Map headers, MediaInspectionCallback callback) {
        executor.execute(new InspectTask(videoUrl, headers, callback));
    }

    /**
     * Heuristic check for audio HLS playlists by examining
     * #EXT-X-MEDIA:TYPE=AUDIO entries.
     *
     * @param content the raw HLS playlist content to analyze
     * @return true if the content contains an #EXT-X-MEDIA audio track marker
     */
    public static boolean isAudioHls(String content) {

        // Only content starting with #EXTM3U is scanned. A trailing "\r" left by splitting on "\n"
        // does not affect the startsWith and contains checks.
        if (content == null) return false;

        if (content.startsWith("#EXTM3U")) {
            String[] lines = content.split("\n");
            for (String line : lines) {
                if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Live if it has a media sequence but no VOD type and no ENDLIST
    private static boolean isLiveStream(String content) {
        // The order matters: a VOD type or ENDLIST wins over a media sequence tag, so a finished
        // playlist that still carries #EXT-X-MEDIA-SEQUENCE is not live.
        if (content == null) return false;
        // Explicit VOD
        if (content.contains("#EXT-X-PLAYLIST-TYPE:VOD")) return false;
        // Has end marker = complete
        if (content.contains("#EXT-X-ENDLIST")) return false;
        // Has media sequence = live
        if (content.contains("#EXT-X-MEDIA-SEQUENCE")) return true;
        // Default: not live
        return false;
    }

    // Checks for EXT-X-STREAM-INF header
    public static boolean isMasterPlaylist(String content) {
        return content != null
                && content.startsWith("#EXTM3U")
                && content.contains("#EXT-X-STREAM-INF");
    }

    // Checks for absence of video resolution/codecs in any variant
    protected static boolean hasOnlyAudioVariants(String content) {
        // Each match pairs the STREAM-INF attributes with the next line that does not start with
        // '#'. The attributes stop at the first newline.
        Pattern p = Pattern.compile("#EXT-X-STREAM-INF:(.*?)\n([^#\n]+)");
        Matcher m = p.matcher(content);

        boolean hasVariant = false;
        while (m.find()) {
            hasVariant = true; // At least one variant entry found

            // Extract STREAM-INF attributes and check for video codecs or resolution fields.
            String attrs = m.group(1);
            // One video codec tag or RESOLUTION attribute in any variant marks the whole master as
            // video.
            if (attrs != null && (attrs.contains("avc1") || attrs.contains("hvc1") || attrs.contains("vp09") || attrs.contains("av01") || attrs.contains("RESOLUTION"))) {
                return false; // Video variant found
            }
        }
        return hasVariant; // True only if variants found and none were video
    }

    // CODECS check for single media playlists
    protected static Boolean isAudioOnlyCodecs(String content) {
        // Returns a boxed Boolean that is never null; only the first CODECS attribute is examined.
        Pattern codecPattern = Pattern.compile("CODECS=\"([^\"]+)\"");
        Matcher m = codecPattern.matcher(content);
        
        if (m.find()) {
            String codecs = m.group(1);
            if (codecs == null) return Boolean.FALSE;
            // Video codecs should NOT be present for audio-only
            return !(codecs.contains("avc1") || codecs.contains("hvc1") || codecs.contains("vp09") || codecs.contains("av01"));
        }
        return Boolean.FALSE;
    }

    // Opens an HTTP/HTTPS connection with provided headers
    private static HttpURLConnection openConnection(String videoUrl, Map headers) throws IOException {
        // A malformed URL throws here. Schemes other than http or https fail the cast with
        // ClassCastException; callers catch both.
        URL url = new URL(videoUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        // HttpURLConnection follows redirects only within the same protocol, so http to https
        // redirects are not followed.
        conn.setInstanceFollowRedirects(true);

        if (headers != null) {
            for (Object entryObj : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                // Header keys and values must be Strings, otherwise the casts throw; a null key
                // throws at equalsIgnoreCase.
                String key = (String) entry.getKey();
                // Skip Cookie header
                if (key.equalsIgnoreCase("cookie")) continue;
                conn.setRequestProperty(key, (String) entry.getValue());
            }
        }

        return conn;
    }

    // Reads the first MPEG frame header after any ID3v2 tag; no duration is derived from it
    private static long parseMp3Duration(byte[] buffer) {
        // Attempt to skip ID3v2 tag if present
        int offset = 0;

        // Check for 'ID3' identifier
        if (buffer.length > 10 && buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') {
            // Decode ID3v2 synchsafe size (7 bits per byte)
            int size = ((buffer[6] & 0x7F) << 21) |
                    ((buffer[7] & 0x7F) << 14) |
                    ((buffer[8] & 0x7F) << 7)  |
                    (buffer[9] & 0x7F);
            // Add header size to get true MP3 start
            offset = 10 + size;
        }
        
        // The ID3 size is synchsafe: bytes 00 00 02 01 give 2*128 + 1 = 257, so the frame header
        // is looked for at offset 267. A tag longer than the buffer ends here with -1.
        if (offset + 4 >= buffer.length) return -1;
        
        // MPEG Frame Header
        byte b1 = buffer[offset];
        byte b2 = buffer[offset + 1];
        int b3 = buffer[offset + 2] & 0xFF;
        byte b4 = buffer[offset + 3];

        // Bitrate (kbps) and sample-rate tables
        final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        final int[] SAMPLERATES = {44100, 48000, 32000, 44100};
        
        int bitrate = BITRATES[(b3 >> 4) & 0x0F];
        int sampleRate = SAMPLERATES[(b3 >> 2) & 0x03];
        
        return -1; // Duration is not computed from the MP3 header
    }

    // Parses MP4 'moov' from bytes and extracts duration from 'mvhd' atom
    private static long parseMp4Duration(byte[] buffer) {
        try {
            // Any read past the buffer throws and is swallowed, so truncated or malformed boxes
            // give -1.
            int pos = 0;
            // Use a minimal scan to find a 'moov' atom header in the first buffer.
            while (pos + 8 < buffer.length) {
                int size = readBigEndianInt(buffer, pos);
                String type = new String(buffer, pos + 4, 4);

                if ("moov".equals(type)) {
                    // Scan for 'mvhd' child inside moov for duration fields
                    int subPos = pos + 8;
                    while (subPos + 8 < pos + size) {
                        int subSize = readBigEndianInt(buffer, subPos);
                        String subType = new String(buffer, subPos + 4, 4);
                        if ("mvhd".equals(subType)) {
                            // version byte is at subPos + 8
                            int version = buffer[subPos + 8];
                            // In version 0, mvhd has an 8-byte box header, 4 bytes of version and
                            // flags, and two 4-byte times. That puts timescale at subPos+20 and
                            // duration at subPos+24. Any non-zero version byte uses the wider
                            // offsets.
                            int timeScaleOffset = subPos + 12 + (version == 0 ? 8 : 16);
                            int durationOffset = subPos + 16 + (version == 0 ? 8 : 16);
                            
                            int timeScale = readBigEndianInt(buffer, timeScaleOffset);
                            int duration = readBigEndianInt(buffer, durationOffset);
                            
                            // The long cast keeps duration*1000 out of int overflow: timescale 600
                            // and duration 72000 give 72000*1000/600 = 120000 ms. A zero timescale
                            // skips this box.
                            if (timeScale > 0) return (long) duration * 1000 / timeScale;
                        }
                        // A non-positive atom size cannot advance the scan
                        if (subSize <= 0) break;
                        subPos += subSize;
                    }
                }
                // A non-positive atom size cannot advance the scan
                if (size <= 0) break;
                // Advance to next top-level atom
                pos += size;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    // Selects the highest-bandwidth variant from an HLS master playlist
    private static String selectBestVariantUrl(String masterUrl, String masterContent) {
        // BANDWIDTH must be on the STREAM-INF line itself. The first "BANDWIDTH=" on that line is
        // taken, which is AVERAGE-BANDWIDTH when that attribute comes first.
        Pattern varPattern = Pattern.compile("#EXT-X-STREAM-INF:.*?BANDWIDTH=(\\d+).*?\\n([^#\\n]+)");
        Matcher m = varPattern.matcher(masterContent);
        
        String bestUrl = null;
        int maxBandwidth = -1;
        
        while (m.find()) {
            // A value above Integer.MAX_VALUE throws NumberFormatException; probeHlsInfo catches
            // it.
            int bandwidth = Integer.parseInt(m.group(1));
            String relativeUrl = m.group(2).trim();
            
            // The strict comparison keeps the first of several variants with equal bandwidth.
            if (bandwidth > maxBandwidth) {
                maxBandwidth = bandwidth;
                bestUrl = resolveUrl(masterUrl, relativeUrl);
            }
        }
        return bestUrl;
    }

    // Reads the whole stream, failing if it exceeds limitBytes
    public static byte[] readLimited(InputStream in, int limitBytes) throws IOException {
        // Reads to end of stream and throws only when the total exceeds the limit, so exactly
        // limitBytes is accepted. The stream is not closed here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        int totalRead = 0;
        while ((read = in.read(buffer)) != -1) {
            totalRead += read;
            if (totalRead > limitBytes) {
                throw new IOException("Input too large: " + totalRead);
            }
            bos.write(buffer, 0, read);
        }
        return bos.toByteArray();
    }

    // Byte-manipulation helper: Reads a 32-bit big-endian integer from a byte array
    private static int readBigEndianInt(byte[] data, int offset) {
        // Bytes 00 00 02 58 give 600. The caller must make sure offset+3 lies inside data.
        return ((data[offset] & 0xFF) << 24) |
               ((data[offset + 1] & 0xFF) << 16) |
               ((data[offset + 2] & 0xFF) << 8) |
               (data[offset + 3] & 0xFF);
    }

    // Resolves a possibly relative URL against a base URL; null on failure
    private static String resolveUrl(String baseUrl, String child) {

        // A relative child resolves against the base directory: /hls/master.m3u8 with 720p.m3u8
        // gives /hls/720p.m3u8. An absolute child URL is returned as it is.
        try {
            URL base = new URL(baseUrl);
            URL resolved = new URL(base, child);
            return resolved.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null: any failure or unrecognised header yields "application/octet-stream".
     */
    private static String sniffContentType(String videoUrl, Map headers) {
        HttpURLConnection conn = null;
        try {
            // We use a GET with a Range header to sniff the file header, avoiding a full download.
            conn = openConnection(videoUrl, headers);
            conn.setRequestProperty("Range", "bytes=0-2047");
            conn.connect();

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[2048];
            // A single read may return fewer than 2048 bytes, so a marker beyond the first chunk
            // is not seen.
            int read = bis.read(buffer);
            if (read > 0) {
                String head = new String(buffer, 0, read).toLowerCase();
                // Both markers are matched anywhere in the lowercased head, not only at their
                // usual offsets.
                if (head.contains("#extm3u")) return "application/vnd.apple.mpegurl";
                if (head.contains("ftyp")) return "video/mp4";
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "application/octet-stream"; // generic default
    }

    // Runs inspectAndDeliver(...) on the background executor.
    private final static class InspectTask implements Runnable {

        // Media URL to probe
        final String url;
        /**
         * Stored by reference, so caller changes made before the task runs are seen by the
         * request.
         */
        final Map headers;
        final MediaInspectionCallback callback;

        InspectTask(String url, Map headers, MediaInspectionCallback callback) {
            this.url = url;
            this.headers = headers;
            this.callback = callback;
        }

        @Override
        public void run() {
            inspectAndDeliver(url, headers, callback);
        }
    }

    // Delivers the inspection result to the callback on the main thread.
    private final static class DelayedTask implements Runnable {
        final MediaInspectionCallback callback;
        final MediaInfo2 info;

        DelayedTask(MediaInspectionCallback callback, MediaInfo2 info) {
            this.callback = callback;
            this.info = info;
        }

        @Override
        public void run() {
            // Deliver the inspection result to the callback
            deliverResult(callback, info);
        }
    }

    // Delivers the error to the callback on the main thread.
    private final static class ErrorTask implements Runnable {
        final MediaInspectionCallback callback;
        final Exception e;

        ErrorTask(MediaInspectionCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }

        @Override
        public void run() {
            // Deliver the error to the callback
            deliverError(callback, e);
        }
    }

}
