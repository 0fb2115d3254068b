/*
 * Answers each local client request by fetching the target URL again through PlaylistFetcher's
 * shared OkHttp client and streaming the reply back with rewritten headers. ProxyConnection merges
 * the stored default headers with the client's and builds a GET request. It turns the upstream
 * reply into a header block through removeServerHeaders and buildResponseHeaders, then copies the
 * body to the socket. A master HLS playlist is read whole first and passed through filterPlaylist,
 * which drops subtitle renditions and any variants that do not match the selected audio track. The
 * server instance holds contentType, audioContentId and playlistFiltered, and every connection
 * shares them. A failed fetch is retried twice, each time with a different header set, before a
 * 500 reply is sent.
 */
package com.beldalor.util;

import android.content.Context;
import android.text.TextUtils;

import com.beldalor.tubio.MediaInspector;
import com.beldalor.tubio.MediaTypes;

import app.hls.PlaylistFetcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class HlsProxyServer extends LocalHttpServer {

    /**
     * Set once the first playlist has been filtered; after that, playlists pass through unaltered
     * until setAudioContentId clears the flag. Shared by all connections.
     */
    private boolean playlistFiltered;
    /**
     * Lower-case names, compared against lower-cased header names. These headers are never
     * forwarded upstream, whether they come from the client or from the stored defaults.
     */
    private static List blockedRequestHeaders = Arrays.asList("host",
                                                              "accept-encoding",
                                                              "referer",
                                                              "origin",
                                                              "accept-language");
    /**
     * The body sent to the client is OkHttp's byteStream, so upstream chunking and compression
     * markers would no longer describe it. Access-Control-Allow-Origin is dropped because
     * buildResponseHeaders always appends its own wildcard, so the client never sees two.
     */
    private static List blockedResponseHeaders = Arrays.asList("transfer-encoding",
                                                               "content-encoding",
                                                               "access-control-allow-origin");
    /**
     * Multi-line mode makes ^ and $ anchor to each playlist line. Only used to decide whether a
     * filtering pass is needed at all.
     */
    private static Pattern subtitleMediaPattern = Pattern.compile("(?m)^#EXT-X-MEDIA:[^\\n]*TYPE=SUBTITLES[^\\n]*$");
    /**
     * Matches a YT-EXT-XTAGS attribute that contains this fixed token; if it is present, variant
     * streams are filtered by audio track.
     */
    private static Pattern ytExtTagPattern = Pattern.compile("YT-EXT-XTAGS=\"[^\"]*EghvcmlnaW5hbA[^\"]*\"");
    /**
     * Matched against YT-EXT-AUDIO-CONTENT-ID in filterPlaylist; if null or empty, the fallback
     * token pattern is used.
     */
    private String audioContentId;
    private Map defaultHeaders;
    /**
     * Shared by all connections; each run sets it from the reply before it builds its header
     * block.
     */
    private String contentType;

    protected class ProxyConnection extends ConnectionHandler {

        private boolean secondRetry = false;
        /**
         * Retry stages: firstRetry adds the stored cookie, and secondRetry drops every stored
         * header so only the client's are sent. Within one connection each flag only ever goes
         * from false to true.
         */
        private boolean firstRetry = false;
        /**
         * The server's default headers; run copies them on each attempt, so removals during
         * merging never touch the shared map.
         */
        private Map clientHeaders;
        private List responseHeaders;

        public ProxyConnection(Socket socket, Map originHeaders) {
            super(socket);
            clientHeaders = originHeaders;
        }

        /**
         * Produces the status line and the full header block, ending in a blank line. The reason
         * phrase is always "OK", which fits because run only gets here with 200 or 206. Example:
         * upstream Content-Type: video/mp2t plus Transfer-Encoding: chunked gives "HTTP/1.1 200
         * OK", "Content-Type: video/mp2t", "Access-Control-Allow-Origin: *", then an empty line.
         */
        private String buildResponseHeaders(int statusCode, List headers) {
            boolean contentTypeMissing = true;
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(statusCode).append(" OK\r\n");

            for (Object header : headers) {
                if (!blockedResponseHeaders.contains(((Header) header).getName().toLowerCase())) {
                    sb.append(((Header) header).getName()).append(": ");

                    // Forces the client not to reuse the connection, because run answers one
                    // request and then closes the output stream.
                    if ("Connection".equalsIgnoreCase(((Header) header).getName())) {
                        sb.append("close");
                    } else {
                        sb.append(((Header) header).getValue());
                    }

                    if ("Content-Type".equalsIgnoreCase(((Header) header).getName())) {
                        contentTypeMissing = false;
                    }

                    sb.append("\r\n");
                }
            }

            // Takes its fallback from the shared field, which run has already filled from the
            // reply or from the URL suffix.
            if (contentTypeMissing) {
                sb.append("Content-Type: ");
                sb.append(contentType != null ? contentType : "application/octet-stream").append("\r\n");
            }

            sb.append("Access-Control-Allow-Origin: *\r\n");
            sb.append("\r\n");

            return sb.toString();
        }

        /**
         * Removes, in place, only entries named exactly "Server" (case-sensitive) and returns the
         * same list.
         */
        public List removeServerHeaders(List headers) {
            Iterator iterator = headers.iterator();
            Header header;

            while (iterator.hasNext()) {
                header = (Header) iterator.next();
                if ("Server".equals(header.getName())) {
                    iterator.remove();
                }
            }

            return headers;
        }

        @Override
        public void run() {
            // Set up any object we may need to close to clean up regardless of what happens. Giving them
            // scope outside the try/catch allows us to close them in a finally block.
            InputStream is = null;
            IOException readResponseError = null;
            InputStream bis = null;
            BufferedOutputStream bos = null;

            Request request = null;
            Response response = null;

            try {
                // Stored defaults override client headers with the same name. Worked case: stored
                // {Cookie, User-Agent}, client {Cookie, Range}. Attempt 1 sends the stored
                // User-Agent and the client's Range, with no Cookie at all. Attempt 2 adds the
                // stored Cookie. Attempt 3 sends only the client's Cookie and Range.
                Map headers = new HashMap();
                Map tempHeaders = new HashMap(clientHeaders);

                Header[] requestHeadersList = this.request.getAllHeaders();
                for (Header h : requestHeadersList) {
                    if (blockedRequestHeaders.contains(h.getName().toLowerCase()))
                        continue;

                    try {
                        Set es = tempHeaders.keySet();
                        // The lookup is exact and case-sensitive, so differently cased names count
                        // as separate headers.
                        if (!secondRetry && es.contains(h.getName())) {
                            // the stored header replaces the client's one; the cookie is only sent from the first retry on
                            if (!firstRetry && h.getName().equalsIgnoreCase("cookie"))
                                tempHeaders.remove(h.getName());
                            else {
                                headers.put(h.getName(), (String) tempHeaders.get(h.getName()));
                                tempHeaders.remove(h.getName());
                            }
                        } else {
                            headers.put(h.getName(), h.getValue());
                        }
                    } catch (Exception e) {
                        // header skipped
                    }
                }

                // Adds the stored headers the client did not send, under the same cookie and
                // block-list rules; on the second retry none are added.
                if (!secondRetry) {
                    Set es = tempHeaders.keySet();
                    Iterator<String> iterator = es.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!firstRetry && key.equalsIgnoreCase("cookie"))
                            continue;
                        try {
                            if (!blockedRequestHeaders.contains(key.toLowerCase())) {
                                headers.put(key, (String) tempHeaders.get(key));
                            }
                        } catch (Exception e) {
                            // header skipped
                        }
                    }
                }

                Request.Builder httpRequestBuilder = new Request.Builder();

                // Spaces in the target URL are sent as '+'. The request is always a GET with no
                // body, whatever method the client used.
                request = httpRequestBuilder
                            .url(url.replace(" ", "+"))
                            .method("GET", null)
                            .headers(Headers.of(headers))
                            .build();

                // Blocks this connection's thread; a network IOException jumps to the retry
                // handling below.
                response = PlaylistFetcher.getClient().newCall(request).execute();
                int statusCode = response.code();

                if (response.body() != null) {
                    is = response.body().byteStream();
                }

                // Only 200 and 206 are relayed. Any other status reads the body as text and throws
                // it as an IOException, so it takes the retry path; after the second retry that
                // text becomes the body of the 500 reply.
                if (statusCode != 200 && statusCode != 206) {
                    String errorBody = readPlaylist(is);
                    if (is != null) {
                        is.close();
                        is = null;
                    }

                    throw new IOException(errorBody);
                }

                String lcaseUrl = url.toLowerCase();
                contentType = response.header("Content-Type");

                // Used when upstream sends no Content-Type, chosen from the lower-cased URL
                // suffix: ".../index.m3u8" gives the HLS playlist type, ".../seg1.ts" gives
                // video/mp2t, and anything else gives generic binary.
                if (contentType == null) {
                    if (lcaseUrl.endsWith(".m3u8")) {
                        contentType = "application/vnd.apple.mpegurl";
                    } else if (lcaseUrl.endsWith(".ts")) {
                        contentType = "video/mp2t";
                    } else {
                        contentType = "application/octet-stream";
                    }
                }

                responseHeaders = new ArrayList();

                // Collapses multi-valued headers into one comma-joined value, e.g. Cache-Control
                // values no-cache and no-store become "no-cache,no-store".
                Iterator itt = response.headers().toMultimap().entrySet().iterator();
                while (itt.hasNext()) {
                    String value = "";
                    Map.Entry entry = (Map.Entry) itt.next();
                    for (int i=0; i < ((List) entry.getValue()).size(); i++) {
                        value += value.length() > 0 ?
                                "," + (String) ((List) entry.getValue()).get(i) :
                                (String) ((List) entry.getValue()).get(i);
                    }

                    Header header = null;
                    try {
                        header = new BasicHeader((String) entry.getKey(), value);
                    } catch (Exception e) {
                        // can not create header
                    }

                    if (header != null)
                        responseHeaders.add(header);
                }

                responseHeaders = removeServerHeaders(responseHeaders);

                bis = null;
                // Created only after a successful upstream status, so a failed attempt has written
                // nothing to the socket and can be retried on it.
                bos = new BufferedOutputStream(socket.getOutputStream(), 65536);

                String headerString = buildResponseHeaders(statusCode, responseHeaders);

                // A success status with no body gets the headers followed by fixed text.
                if (is == null) {
                    writeHeadersAndText(headerString, "Bad request", bos);
                } else {
                    // Filtering happens once per setAudioContentId. The flag is set only after
                    // writing, so every later playlist is streamed unchanged.
                    if (MediaTypes.isHlsPlaylist(lcaseUrl, contentType) && !playlistFiltered) {
                        String s = filterPlaylist(readPlaylist(is), true, audioContentId);
                        // The upstream Content-Length describes the unfiltered playlist, so it is
                        // replaced by the UTF-8 byte count of the filtered text; 5000 bytes
                        // trimmed to 3200 gives "Content-Length: 3200". If there is no
                        // Content-Length, replaceAll leaves the block unchanged.
                        if (headerString != null && s != null) {
                            // correct Content-Length
                            headerString = headerString.replaceAll("(?i)(Content-Length\\s*:\\s*)(\\d+)",
                                                                   "$1" + s.getBytes(StandardCharsets.UTF_8).length);
                        }
                        writeHeadersAndText(headerString, s, bos);
                        playlistFiltered = true;
                    } else {
                        // Everything else is copied byte for byte from the upstream stream.
                        bis = new BufferedInputStream(is);
                        writeHeadersAndBody(headerString, bis, bos);
                    }
                }
            } catch (IOException e) {
                // Kept rather than handled here, so the finally block can decide whether the
                // socket must stay open for a retry.
                readResponseError = e;
            } catch (Exception e) {
                // any other failure ends the connection without a retry
            } finally {
                try {
                    // Left open for a retry when nothing was streamed yet: closing it closes the socket.
                    if (readResponseError == null || bis != null)
                        bos.close();
                } catch (Exception e) {
                    // already closed
                }

                try {
                    if (bis != null)
                        bis.close();
                } catch (Exception e) {
                    // already closed
                }

                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                    // already closed
                }
            }

            // A retry reruns the whole method on the same socket and thread with the next header
            // set. After three failed attempts, the last error message is sent as a bare HTTP/1.0
            // 500 reply.
            if (readResponseError != null) {
                if (!firstRetry) {
                    firstRetry = true;
                    run();
                } else if (!secondRetry) {
                    secondRetry = true;
                    run();
                } else {
                    try {
                        writeHeadersAndText("HTTP/1.0 500 Internal Server Error\r\n\r\n",
                                            readResponseError.getMessage(),
                                            socket.getOutputStream());
                    } catch (IOException e) {
                        // whatever happens error response never sent
                    }
                }
            }
        }
    } // internal class ProxyConnection

    /**
     * Keeps the caller's map by reference; since connections copy it on each attempt, later
     * changes to it apply to later requests.
     */
    public HlsProxyServer(Context context, Map headers) {
        super(context);
        defaultHeaders = headers;
    }

    /**
     * Reads the whole stream as text lines and rejoins them with '\n', whatever the original line
     * endings. The length counts each line's characters plus one; once it exceeds 10485760, an
     * IOException stops the read, which in run leads to the retry path. Decodes with the platform
     * default charset.
     */
    public static String readPlaylist(InputStream stream) throws IOException {
        final int SAFE_PLAYLIST_LIMIT = 1024 * 1024 * 10; // 10 MB
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        int len = 0;
        while ((line = reader.readLine()) != null) {
            len += line.length() + 1;
            if (len > SAFE_PLAYLIST_LIMIT)
                throw new IOException("Playlist too large to process safely");

            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the input untouched when it is null, empty, not a master playlist, or needs no
     * change. Otherwise it rebuilds the text line by line joined with '\n', losing trailing empty
     * lines and the final newline.
     */
    public static String filterPlaylist(String content, boolean removeSubtitles, String audioLang) {
        if (content == null || content.isEmpty())
            return content;

        if (!MediaInspector.isMasterPlaylist(content))
            return content;

        // Check for subtitle media
        boolean hasSubtitles = subtitleMediaPattern.matcher(content).find();

        // Audio filtering applies only to playlists that carry the fixed token. A requested id is
        // used only if some line declares it: with audioLang "xx", variants containing
        // YT-EXT-AUDIO-CONTENT-ID="xx" are kept. If no line has it, the token pattern is used
        // instead.
        Pattern audioTrackPattern = null;
        if (ytExtTagPattern.matcher(content).find()) {
            if (audioLang != null && !audioLang.isEmpty()) {
                try {
                    // Pattern.quote makes characters such as '.' in the id match literally.
                    String regex = "YT-EXT-AUDIO-CONTENT-ID=\"" + Pattern.quote(audioLang) + "\"";
                    Pattern p = Pattern.compile(regex);
                    audioTrackPattern = p.matcher(content).find() ? p : ytExtTagPattern;
                } catch (Exception ignored) {
                    audioTrackPattern = ytExtTagPattern;
                }
            } else {
                audioTrackPattern = ytExtTagPattern;
            }
        }

        if (audioTrackPattern != null || (removeSubtitles && hasSubtitles)) {
            List<String> result = new ArrayList<>();
            String[] lines = content.split("\\r?\\n");
            // Set when an EXT-X-STREAM-INF tag is removed, so that the line after it, its URI, is
            // removed too.
            boolean skipNextUri = false;
            for (String line : lines) {
                boolean skip = false;

                // Remove subtitle lines
                if (removeSubtitles && line.startsWith("#EXT-X-MEDIA") && line.contains("TYPE=SUBTITLES")) {
                    skip = true;
                } else if (audioTrackPattern != null && line.startsWith("#EXT-X-STREAM-INF")
                        && !audioTrackPattern.matcher(line).find()) {
                    // Remove variant streams whose audio track doesn't match the selected one
                    skipNextUri = true;
                    skip = true;
                } else if (skipNextUri) {
                    // Only an absolute URI starting with "http" is removed along with its tag; any
                    // other next line ends the skip and is kept.
                    if (line.startsWith("http")) {
                        skipNextUri = false;
                        skip = true;
                    } else {
                        skipNextUri = false; // non-URI line after tag
                    }
                }

                    if (!skip) {
                    result.add(line);
                }
            }
            return TextUtils.join("\n", result);
        }

        return content;
    }


    /**
     * Sends the prepared header block, copies the stream in 32 KB chunks until end of stream, and
     * flushes. Neither stream is closed here.
     */
    public static void writeHeadersAndBody(String headers,
                                           InputStream in,
                                           OutputStream out) throws IOException {
        byte[] buf = new byte[32768];
        out.write(headers.getBytes());
        int num = -1;
        while (-1 != (num = in.read(buf))) {
            out.write(buf, 0, num);
        }
        out.flush();
    }

    /**
     * Encodes with the platform default charset, which on Android is UTF-8, matching the
     * Content-Length computed in run.
     */
    public static void writeHeadersAndText(String headers,
                                           String body,
                                           OutputStream out) throws IOException {
        out.write(headers.getBytes());
        out.write(body.getBytes());
        out.flush();
    }

    @Override
    ConnectionHandler createConnection(Socket socket) {
        // Called for each accepted socket; every connection shares the same default header map.
        return new ProxyConnection(socket, defaultHeaders);
    }

    /**
     * Also re-arms playlist filtering, so the next master playlist is filtered for the new id.
     */
    public void setAudioContentId(String audioLang) {
        playlistFiltered = false;
        this.audioContentId = audioLang;
    }

    public void restartWithAudioContentId(String audioLang) {
        setAudioContentId(audioLang);
        // State is set before the restart, so connections served afterwards use the new id.
        super.restart();
    }
}
