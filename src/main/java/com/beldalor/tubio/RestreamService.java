/*
 * Runs a small HTTP server on the device's local IPv4 address that relays one media item, and
 * optionally one subtitle file, to a network player. A client binds through RestreamBinder and
 * registers the media with setSourceUrl (a remote URL is split into host, port and path) and the
 * subtitle with setMedia. It then asks for the stream and subtitle URLs and calls startServer.
 * Each accepted connection gets its own thread, which reads the request and serves either the
 * subtitle or the media. Media comes from a raw HTTP/1.1 request to the origin, from a local file,
 * or from an adaptive segment stream. The binder calls write plain service fields that every
 * connection thread reads, so they must be set before players connect.
 */
package com.beldalor.tubio;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Pair;

import app.hls.HlsSegmentStream;
import app.hls.PlaylistFetcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Bound-only service: onBind hands out the single RestreamBinder, and all control goes through
 * that binder rather than through start intents.
 */
public class RestreamService extends Service {

    /**
     * The listening socket is kept here so that stopServer can close it. Closing it makes the
     * blocked accept throw, which is what ends the accept loop.
     */
    private ServerSocket serverSocket;

    protected RestreamBinder binder = new RestreamBinder();

    /**
     * This is the first port tried. startServer adds one on each bind failure, up to 46099. The
     * URL builders read the current value, so they show the bound port only when called after
     * startServer has succeeded.
     */
    private int listenPort = 46000;

    /**
     * The accept thread sets this to true when it starts, and stopServer sets it to false. Both
     * the accept loop and the adaptive-stream pump in serveStream check it on every pass.
     */
    private boolean serving = false;

    /**
     * Until parseSourceUrl or buildSubtitleUrl sets this to true, every accepted connection is
     * closed at once without reading the request.
     */
    private boolean hasMedia = false;

    /**
     * This holds a local file path when BrowserActivity reports isLocalFile, and an http or https
     * URL otherwise. A 301 or 302 answer in serveStream replaces it with the Location target.
     */
    private String sourceUrl;
    /**
     * Set as a side effect of buildStreamUrl and used by serveStream as the key into
     * MediaTypes.DLNA_BY_EXTENSION.
     */
    private String streamFormat;

    /**
     * Raw map of extra headers that openRemoteConnection forwards on every origin request. Keys
     * are cast to String, and any key equal to Range, ignoring case, is left out.
     */
    private Map requestHeaders;

    /**
     * Set by buildSubtitleUrl. It is used to match the subtitle request path, to choose the
     * conversion direction in openSource and to build the text/ Content-Type.
     */
    private String subtitleFormat;

    /**
     * Origin parts written by parseSourceUrl and read by openRemoteConnection to open the socket
     * and write the request line and Host header.
     */
    private String host;
    private int port;
    private String path;

    private String mediaSource;
    private boolean vttSubtitles;

    private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * Group 1 is "s" for https and group 2 is everything up to the first slash, including any
     * ":port". Because group 2 is greedy and may contain colons, groups 3 and 4 normally match
     * nothing, and the port is split off group 2 later. A URL with no slash after the host does
     * not match at all.
     */
    private static final Pattern urlPattern = Pattern.compile(
        "^http(s?)://([^/]*)(:(\\d*))?(/.*)$"
    );
    /**
     * Matches a first line made of an optional byte order mark followed by WEBVTT, optionally
     * followed by a space or tab and any text.
     */
    private static final Pattern webvttHeaderPattern = Pattern.compile(
        "^\ufeff?WEBVTT((\\u0020|\t).*)?$"
    );
    /**
     * Matches every line that does not contain "-->", which means everything except cue timing
     * lines.
     */
    private static final Pattern nonCueLinePattern = Pattern.compile("^(?!.*(-->)).*$");
    /**
     * Lines made only of digits. Because the pattern is anchored, find() behaves as a whole-line
     * match.
     */
    private static final Pattern cueNumberPattern = Pattern.compile("^\\d+$");
    /**
     * SRT timing form with a comma before the milliseconds, for example "00:01:02,500 -->
     * 00:01:04,000".
     */
    private static final Pattern cueTimePattern = Pattern.compile(
        "(\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d) --> (\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d)"
    );

    /**
     * Naive substring search over raw bytes that folds ASCII A to Z to lowercase on both sides by
     * adding 32. For example, the bytes "Server: AmazonS3" contain "server: amazons3". When sub is
     * longer than array the outer loop never runs and the result is false. An empty sub returns
     * true at i = 0.
     */
    private static boolean containsIgnoreCase(byte[] array, byte[] sub) {
        for (int i = 0; i <= array.length - sub.length; i++) {
            int j = 0;
            for (; j < sub.length; j++) {
                byte a = array[i + j];
                byte b = sub[j];
                if (a >= 'A' && a <= 'Z') a += 32;
                if (b >= 'A' && b <= 'Z') b += 32;
                if (a != b) break;
            }
            if (j == sub.length) return true;
        }
        return false;
    }

    /**
     * Returns the first non-loopback IPv4 address whose interface name does not contain "rmnet",
     * in the order the system enumerates interfaces. It returns null when none is found or when
     * enumeration throws SocketException. Both URL builders dereference the result inside a try
     * block, so a null here makes them return null.
     */
    public static InetAddress getLocalAddress(){
        try {

            Enumeration eni = NetworkInterface.getNetworkInterfaces();
            while (eni.hasMoreElements ()) {
                NetworkInterface ni = (NetworkInterface) eni.nextElement ();
                Enumeration ena = ni.getInetAddresses();
                while (ena.hasMoreElements()) {
                    InetAddress addr = (InetAddress)ena.nextElement();
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    if (addr instanceof Inet4Address)
                    {
                        if (ni.getName().contains("rmnet")) {
                            continue;
                        }
                        return addr;
                    }
                }
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private String buildStreamUrl(String streamFormat) {
        String host;
        try {
            host = getLocalAddress().getHostAddress();
            this.streamFormat = streamFormat;
            return "http://" + host + ":" + listenPort + (
                streamFormat == null || streamFormat.length() == 0 ? "/stream" : "/stream." +
                    (streamFormat.equalsIgnoreCase("mp2t") ? "ts" : streamFormat)
            )+  "?t=" + System.currentTimeMillis();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same host and port logic as buildStreamUrl, without the time query. It also sets hasMedia,
     * so a subtitle-only setup already makes the server answer requests. The path built here must
     * match the suffix test in run: "vtt" gives "/subtitle.vtt", and an empty format gives
     * "/subtitle".
     */
    private String buildSubtitleUrl(String subFormat) {
        String host;
        try {
            host = getLocalAddress().getHostAddress();
            this.subtitleFormat = subFormat;
            hasMedia = true;
            return "http://" + host + ":" + listenPort + (
                subFormat == null || subFormat.length() == 0 ? "/subtitle" :
                    "/subtitle." + subFormat
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns WebVTT text into SRT entirely in memory. It leaves the input alone when the first line
     * is not a WEBVTT header, and returns null when the header block never ends. Each line without
     * "-->" is copied as it is. Each timing line gets a running cue number starting at 1 and has
     * every dot turned into a comma, so "00:00:01.000 --> 00:00:02.500" becomes "1" followed by
     * "00:00:01,000 --> 00:00:02,500". A null result makes serveSubtitles throw, and run treats
     * that as a failure.
     */
    private InputStream convertVttToSrt(InputStream vttInputStream) throws IOException {

        // InputStreamReader and BufferedReader read ahead of the first line. The unlimited mark
        // lets reset rewind past everything they pulled, which requires a mark-capable stream such
        // as the BufferedInputStream that openSource passes in.
        vttInputStream.mark(Integer.MAX_VALUE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(vttInputStream, "UTF-8"));

        StringBuilder out = new StringBuilder();
        String line = reader.readLine();
        if (line == null || !webvttHeaderPattern.matcher(line).matches()) {
            // When the header is not WEBVTT, the original bytes are served unchanged from the
            // start, so an SRT file passes through untouched.
            vttInputStream.reset();
            return vttInputStream;
        }
        // Skip the header block up to the first empty line
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                break;
            }
        }
        // A header block with no empty line means there are no cues to convert.
        if (line == null) {
            return null;
        }

        int cueCount = 1;

        while ((line = reader.readLine()) != null) {
            if (nonCueLinePattern.matcher(line).find()) {
                out.append(line).append("\n");
            }
            else {
                out.append(cueCount++).append("\n")
                   .append(line.replace(".", ",")).append("\n");
            }
        }

        // The source is fully consumed and closed here. The caller gets a memory stream that it
        // closes later without touching the network.
        vttInputStream.close();

        return new ByteArrayInputStream(out.toString().getBytes("UTF-8"));
    }

    /**
     * Turns SRT into WebVTT in memory. The first line is discarded unconditionally, which is
     * normally cue number 1, and a fixed "WEBVTT" and "Kind: captions" header plus a blank line is
     * written in its place. All-digit lines are dropped as cue numbers, including subtitle text
     * made only of digits. Timing lines have every comma turned into a dot, so "00:00:01,000 -->
     * 00:00:02,500" becomes "00:00:01.000 --> 00:00:02.500", and other lines are copied as they
     * are.
     */
    private InputStream convertSrtToVtt(InputStream srtInputStream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(srtInputStream, "UTF-8"));

        StringBuilder out = new StringBuilder();
        String line;

        reader.readLine();

        out.append("WEBVTT\nKind: captions\n\n");

        while ((line = reader.readLine()) != null) {
            if (cueNumberPattern.matcher(line).find()) {}
            else if (cueTimePattern.matcher(line).find()) {
                out.append(line.replace(",", ".")).append("\n");
            }
            else {
                out.append(line).append("\n");
            }
        }

        srtInputStream.close();

        return new ByteArrayInputStream(out.toString().getBytes("UTF-8"));
    }

    private void parseSourceUrl(String sourceUrl, Map headers) {
        this.sourceUrl = sourceUrl;
        this.requestHeaders = headers;
        // This dereferences BrowserActivity.instance() with no null check, so the activity must
        // exist when the source is set.
        if (BrowserActivity.instance().isLocalFile) {
            hasMedia = true;
            return;
        }
        Matcher m = urlPattern.matcher(this.sourceUrl);
        // The boolean result is ignored. A failed match shows up instead as the
        // IllegalStateException that group() throws, which routes to the manual parser below.
        m.matches();
        try {
            this.host = m.group(2);
        } catch (IllegalStateException e) {
            int pos = 0;
            String url;
            if (this.sourceUrl.startsWith("https://")) {
                port = 443;
                url = this.sourceUrl.substring(8);
            } else if (this.sourceUrl.startsWith("http://")) {
                port = 80;
                url = this.sourceUrl.substring(7);
            } else {
                return;
            }
            pos = url.indexOf("/");
            if (pos > 0) {
                this.host = url.substring(0, pos);
                this.path = url.substring(pos);
            } else {
                this.host = url;
                this.path = "/";
            }
            // An explicit ":port" in the authority overrides the scheme default taken above.
            pos = this.host.indexOf(":");
            if (pos > 0) {
                port = Integer.parseInt(this.host.substring(pos + 1));
                this.host = url.substring(0, pos);
            }
            hasMedia = true;
            return;
        }
        int pos = this.host.indexOf(':');
        if (pos > 0) {
            port = Integer.parseInt(this.host.substring(pos + 1));
            this.host = this.host.substring(0, pos);
        }
        else {
            if (m.group(4) != null && m.group(4).length() != 0) {
                port = Integer.parseInt(m.group(4));
            } else if (m.group(1) != null && m.group(1).length() != 0) {
                port = 443;
            } else
                port = 80;
        }
        this.path = m.group(5);
        hasMedia = true;
    }

    /**
     * Binds listenPort, then starts one accept thread that starts a new thread for each client.
     * Bind failures move to the next port recursively up to 46099. After that the activity shows
     * the err_serve toast and is finished. The guard only checks serving, which the accept thread
     * sets after it starts.
     */
    private void startServer() {
        if (!serving) {
            final ServerSocket server;
            try {
                // The socket is stored in both the field and a final local. The anonymous Runnable
                // can capture only the final local, and stopServer needs the field.
                server = serverSocket = new ServerSocket(listenPort);
            } catch (IOException e) {
                // For example, if 46000 is busy, the next attempt binds 46001. Each failure adds
                // one stack frame, with at most 100 attempts in total.
                if (listenPort < 46099) {
                    listenPort++;
                    startServer();
                }
                else {
                    BrowserActivity b = BrowserActivity.instance();
                    if (b != null) {
                        b.showToastFromRes(R.string.err_serve);
                        b.finish();
                    }
                }
                return;
            }
            new Thread(
                new Runnable() {
                    public void run() {
                        serving = true;

                        while (serving) {
                            try {
                                // Blocks until a player connects. Once stopServer closes the
                                // socket this throws, and the catch breaks out of the loop.
                                final Socket client = server.accept();
                                new Thread(
                                    new Runnable() {

                                        // Per-connection request state: one Runnable instance
                                        // exists per accepted client, so these fields are not
                                        // shared between connections.
                                        private boolean headRequest;
                                        private String requestPath;
                                        // Filled by openSource or run from the file or content
                                        // size. It is used for the local Content-Length, the open
                                        // range end and the copy limit.
                                        private long contentLength;
                                        // Set only by run for local files. serveStream's local
                                        // branch parses it, while remote requests pass the Range
                                        // line to the origin instead.
                                        private String rangeHeader;
                                        // Start offset parsed from the client's Range line. The
                                        // reconnect step in serveStream adds the bytes already
                                        // sent to it, because that code sits outside the block
                                        // that declares a local rangeStart.
                                        private long rangeStart;

                                        // Reads 16384-byte chunks until CRLFCRLF or end of stream
                                        // and joins them. It then sets headRequest and requestPath
                                        // and returns the first Range line as it was received, or
                                        // null when there is none. Each chunk is cut at i + 3, so
                                        // the text ends in CR LF CR, and any bytes after the
                                        // terminator are discarded. For example, "Range:
                                        // bytes=1000-" sets rangeStart to 1000, while the suffix
                                        // form "bytes=-500" leaves it at 0.
                                        private String readRequestHeaders(InputStream input) throws IOException {
                                            List<byte[]> chunks = new ArrayList<>();

                                            int read;

                                            boolean end = false;
                                            int total = 0;
                                            while (!end) {
                                                byte[] buf = new byte[16384];
                                                read = input.read(buf);
                                                if (read > 0) {
                                                    for (int i = 0; i < read - 3; i++) {
                                                        if (buf[i] == 13 && buf[i + 1] == 10 && buf[i + 2] == 13 && buf[i + 3] == 10) {
                                                            read = i + 3;
                                                            end = true;
                                                            break;
                                                        }
                                                    }
                                                    chunks.add(Arrays.copyOf(buf, read));
                                                    total += read;
                                                } else if (read < 0) {
                                                    break;
                                                }
                                            }

                                            byte[] full = new byte[total];

                                            int offset = 0;

                                            for (int i = 0; i < chunks.size(); i++) {
                                                byte[] c = chunks.get(i);
                                                System.arraycopy(c, 0, full, offset, c.length);
                                                offset += c.length;
                                            }

                                            // Detects HEAD from the first four bytes, ignoring
                                            // case. total >= 4 keeps the indexing in bounds for
                                            // short or empty requests.
                                            headRequest = total >= 4 &&
                                                    (full[0] == 'H' || full[0] == 'h') &&
                                                    (full[1] == 'E' || full[1] == 'e') &&
                                                    (full[2] == 'A' || full[2] == 'a') &&
                                                    (full[3] == 'D' || full[3] == 'd');

                                            // ISO-8859-1 maps each byte to exactly one char, so
                                            // any header bytes decode without errors.
                                            String[] lines = new String(full, StandardCharsets.ISO_8859_1).split("\r\n");

                                            int i;

                                            // Takes the second space-separated token of GET and
                                            // HEAD lines and stops at the first one that does not
                                            // start with "/subtitle". When every such line starts
                                            // with "/subtitle", the last one seen is kept.
                                            for (i = 0; i < lines.length; i++) {
                                                if (lines[i].toUpperCase().startsWith("GET ") ||
                                                    lines[i].toUpperCase().startsWith("HEAD ")) {
                                                    requestPath = lines[i].split(" ")[1];
                                                    if (requestPath != null && !requestPath.startsWith("/subtitle")) {
                                                        break;
                                                    }
                                                }
                                            }

                                            for (i = 0; i < lines.length; i++) {
                                                // The prefix test ignores case, and substring(6)
                                                // removes "range:" so that "bytes=" can be checked.
                                                // Malformed or non-byte ranges fall back to a start
                                                // of 0, but the line is still returned and
                                                // forwarded.
                                                if (lines[i].toLowerCase().startsWith("range:")) {
                                                    String range = lines[i].substring(6).trim();
                                                    if (range != null) {
                                                        if (range.startsWith("bytes=")) {
                                                            String r = range.substring(6);
                                                            int pos = r.indexOf('-');
                                                            if (pos > 0) {
                                                                try {
                                                                    rangeStart = Long.parseLong(
                                                                            r.substring(0, pos)
                                                                    );
                                                                } catch (Exception e) {
                                                                    rangeStart = 0;
                                                                }
                                                            } else {
                                                                rangeStart = 0;
                                                            }
                                                        }
                                                        else {
                                                            rangeStart = 0;
                                                        }
                                                    }
                                                    else {
                                                        rangeStart = 0;
                                                    }
                                                    return lines[i];
                                                }
                                            }

                                            return null;
                                        }

                                        // Opens the subtitle source. It needs mediaSource from
                                        // setMediaSource and, for remote sources, subtitleFormat
                                        // from buildSubtitleUrl. Remote text is converted when
                                        // subtitleFormat is "srt" and vttSubtitles is false (VTT
                                        // to SRT), or when it is "vtt" and vttSubtitles is true
                                        // (SRT to VTT). Content URIs and files are served
                                        // unconverted. Any failure on a content URI returns null.
                                        private InputStream openSource()
                                            throws IOException {

                                            if (mediaSource.startsWith("http")) {
                                                // The BufferedInputStream supports the mark and
                                                // reset that convertVttToSrt uses to hand back
                                                // unconverted text.
                                                InputStream in = new BufferedInputStream(BrowserActivity.instance().openHttpStream(mediaSource));
                                                if (subtitleFormat.equalsIgnoreCase("srt") && !vttSubtitles) {
                                                    in = convertVttToSrt(in);
                                                }
                                                else if (subtitleFormat.equalsIgnoreCase("vtt") && vttSubtitles) {
                                                    in = convertSrtToVtt(in);
                                                }
                                                return in;
                                            }
                                            else if (mediaSource.startsWith("content://"))
                                            {
                                                try {
                                                    Uri uri = Uri.parse(mediaSource);
                                                    // Queries the provider only for
                                                    // OpenableColumns.SIZE. contentLength stays
                                                    // unchanged when the cursor is empty or the column
                                                    // is absent.
                                                    try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                                                        if (cursor != null && cursor.moveToFirst()) {
                                                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                                            if (sizeIndex != -1) {
                                                                contentLength = cursor.getLong(sizeIndex);
                                                            }
                                                        }
                                                    }
                                                    InputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri));
                                                    return in;
                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    return null;
                                                }
                                            }
                                            else
                                            {
                                                File mediaFile = new File(mediaSource);
                                                contentLength = mediaFile.length();
                                                return new BufferedInputStream(new FileInputStream(mediaFile));
                                            }
                                        }

                                        // Opens a fresh socket to the origin and writes a
                                        // hand-built GET request for path. https uses the default
                                        // SSL factory, then checks the session against host with
                                        // the default hostname verifier and closes the socket
                                        // before throwing SSLPeerUnverifiedException on a
                                        // mismatch. The caller reads the raw response, including
                                        // the status line and headers, and must close both halves
                                        // of the returned pair.
                                        private Pair<Socket, InputStream> openRemoteConnection(String rangeHeader) throws IOException {

                                            Socket socket;
                                            if (sourceUrl.startsWith("https://")) {
                                                socket = sslSocketFactory.createSocket(
                                                    host, port
                                                );
                                                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
                                                    socket.close();
                                                    throw new SSLPeerUnverifiedException(host);
                                                }
                                            } else {
                                                socket = new Socket(host, port);
                                            }
                                            InputStream inFromServer = socket.getInputStream();

                                            OutputStream outToServer = socket.getOutputStream();
                                            StringBuilder req = new StringBuilder();
                                            req.append("GET " + path + " HTTP/1.1\r\n");


                                            req.append("Host: " + host + "\r\n");
                                            if (requestHeaders != null) {
                                                for (Object e : requestHeaders.entrySet()) {
                                                    // Any stored Range header is skipped here so that
                                                    // only the rangeHeader argument decides which byte
                                                    // range the origin sends.
                                                    if (((String) ((Map.Entry) e).getKey()).equalsIgnoreCase("Range")) continue;
                                                    req.append(
                                                            ((Map.Entry) e).getKey() + ": " + ((Map.Entry) e).getValue() + "\r\n"
                                                    );
                                                }
                                            }
                                            if (rangeHeader != null) {
                                                // rangeHeader is written exactly as given, such as
                                                // the client's own "Range: bytes=1000-" line or the
                                                // "Range: bytes=N-" line built for a resume.
                                                req.append(rangeHeader + "\r\n");
                                            }
                                            req.append("\r\n");

                                            outToServer.write(req.toString().getBytes());
                                            outToServer.flush();

                                            return new Pair<>(socket, inFromServer);
                                        }

                                        // Writes one response to the player in one of three modes.
                                        // Adaptive streams get a fixed 200 header and an
                                        // open-ended copy. Remote sources have the origin's header
                                        // buffered, redirects followed and the remaining lines
                                        // relayed with rewrites. Local files get a 200 or 206
                                        // header built from contentLength and the Range. When
                                        // headersOnly is set, only the header is written. The body
                                        // copy then stops at the announced length and resumes
                                        // remote sources with a Range request when they end early.
                                        private void serveStream(
                                                InputStream input, Socket socket, OutputStream output,
                                                String rangeHeader, boolean headersOnly
                                        )
                                        throws IOException {

                                            List<byte[]> chunks = new ArrayList<>();

                                            // Adaptive mode: no length is known, so the header has
                                            // no Content-Length, and the body is sent until the
                                            // source ends or serving is cleared.
                                            if (BrowserActivity.instance().adaptiveStream) {

                                                    StringBuilder r = new StringBuilder();

                                                    r.append("HTTP/1.1 200 OK\r\n");
                                                    r.append("transferMode.dlna.org: Streaming\r\n");
                                                    r.append("Cache-Control: no-store, no-cache, must-revalidate\r\n");
                                                    r.append("contentFeatures.dlna.org: DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01300000000000000000000000000000\r\n");
                                                    // The DLNA flag and feature strings are sent exactly
                                                    // as written. Only the Content-Type changes,
                                                    // depending on BrowserActivity.audioOnlyHls.
                                                    r.append(BrowserActivity.instance().audioOnlyHls ? "Content-Type: video/mp2t\r\n" : "Content-Type: video/mpeg\r\n");
                                                    r.append("Connection: close\r\n\r\n");

                                                output.write(r.toString().getBytes());
                                                output.flush();

                                                while (serving && !headersOnly) {
                                                    int read;
                                                    byte[] buf = new byte[16384];
                                                    read = input.read(buf);
                                                    // At end of source the connection is held open
                                                    // rather than closed. A CR LF pair is written every
                                                    // second for as long as BrowserActivity reports
                                                    // isPlayingNow, and the loop breaks when it does
                                                    // not.
                                                    if (read < 0) {
                                                        // Keep the connection open with empty lines while casting goes on
                                                        if (BrowserActivity.instance().isPlayingNow()) {
                                                            output.write(13);
                                                            output.write(10);
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            continue;
                                                        }
                                                        else
                                                            break;
                                                    }
                                                    output.write(buf, 0, read);
                                                }
                                                return;
                                            }

                                            String mimeType;

                                            // This value is sent only as ContentFeatures.dlna.org.
                                            // The Content-Type header comes from
                                            // BrowserActivity.mimeType instead, and "*" is used
                                            // when streamFormat has no entry.
                                            if (MediaTypes.DLNA_BY_EXTENSION.containsKey(streamFormat)) {
                                                mimeType = (String) MediaTypes.DLNA_BY_EXTENSION.get(streamFormat);
                                            }
                                            else {
                                                mimeType = "*";
                                            }

                                            byte[] body = null;

                                            long expectedLen = 0;

                                            // Remote mode: buffers the origin's response header.
                                            // Bytes after the terminator in the same chunk become
                                            // body and are sent before the copy loop. For example,
                                            // a 1000-byte read with CRLFCRLF at index 300 keeps
                                            // 303 header bytes and moves bytes 304 to 999 (696
                                            // bytes) into body.
                                            if (!BrowserActivity.instance().isLocalFile) {
                                                boolean s3 = false;
                                                int i;
                                                int read;
                                                boolean end = false;
                                                int total = 0;
                                                while (!end) {
                                                    byte[] buf = new byte[16384];
                                                    read = input.read(buf);
                                                    if (read > 0) {
                                                        for (i = 0; i < read - 3; i++) {
                                                            if (buf[i] == 13 && buf[i + 1] == 10 && buf[i + 2] == 13 && buf[i + 3] == 10) {
                                                                body = new byte[read - i - 4];
                                                                System.arraycopy(buf, i + 4, body, 0, read - i - 4);
                                                                read = i + 3;
                                                                end = true;
                                                                break;
                                                            }
                                                        }
                                                        try {
                                                            chunks.add(Arrays.copyOf(buf, read));
                                                            total += read;
                                                        } catch (OutOfMemoryError e) {
                                                            return;
                                                        }
                                                    } else if (read < 0) {
                                                        break;
                                                    }
                                                }

                                                byte[] response;
                                                try {
                                                    response = new byte[total];
                                                } catch (OutOfMemoryError e) {
                                                    return;
                                                }

                                                int offset = 0;

                                                for (i = 0; i < chunks.size(); i++) {
                                                    byte[] c = chunks.get(i);
                                                    System.arraycopy(c, 0, response, offset, c.length);
                                                    offset += c.length;
                                                }

                                                // A user metadata content-type header means that
                                                // header will replace the origin's Content-Type. The
                                                // "server: amazons3" check enables only the
                                                // octet-stream substitution below.
                                                boolean amzContentType = containsIgnoreCase(response, "x-amz-meta-content-type: ".getBytes(StandardCharsets.US_ASCII));

                                                s3 = containsIgnoreCase(response, "server: amazons3".getBytes(StandardCharsets.US_ASCII));

                                                String[] headerLines = new String(response, StandardCharsets.ISO_8859_1).split("\r\n");

                                                // The status line only has to contain "301" or "302"
                                                // anywhere to count as a redirect. Nothing from that
                                                // response is relayed. The Location value replaces
                                                // the shared source fields, a new origin request is
                                                // made with the same Range, and serveStream recurses
                                                // to write the final response. Its own socket is
                                                // closed in the finally block here, and the first
                                                // one is closed by run.
                                                if (headerLines.length > 0 && (headerLines[0].contains(String.valueOf(301)) || headerLines[0].contains(String.valueOf(302)))) {
                                                    i = 0;
                                                    for (; i < headerLines.length; i++) {
                                                        if (headerLines[i].toLowerCase().startsWith("location"))
                                                            break;
                                                    }
                                                    Socket socket2 = null;
                                                    InputStream in = null;
                                                    try {
                                                        parseSourceUrl(
                                                            headerLines[i].substring(headerLines[i].indexOf(':') + 1).trim(), requestHeaders
                                                        );
                                                        Pair<Socket, InputStream> p = openRemoteConnection(rangeHeader);
                                                        socket2 = p.first;
                                                        in = p.second;
                                                        serveStream(
                                                            in, socket2, output, rangeHeader, headersOnly
                                                        );
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (in != null) {
                                                            in.close();
                                                        }
                                                        if (socket2 != null) {
                                                            socket2.close();
                                                        }
                                                    }
                                                    return;
                                                }

                                                boolean hasAllowOrigin = false;
                                                // Relays the origin's lines in order, starting with
                                                // its status line, so a 206 from the origin reaches
                                                // the player unchanged. Content-Length is kept in
                                                // expectedLen as the copy limit. Lines shorter than
                                                // 3 characters are dropped, which removes the lone
                                                // CR left by the cut header.
                                                for (i = 0; i < headerLines.length; i++) {
                                                    String lowerLine = headerLines[i].toLowerCase();
                                                    if (lowerLine.startsWith("content-length: ")) {
                                                        expectedLen = Long.parseLong(headerLines[i].split(": ")[1]);
                                                    }
                                                    if (headerLines[i].toLowerCase().startsWith("access-control-allow-origin: ")) {
                                                        hasAllowOrigin = true;
                                                    }
                                                    if (lowerLine.startsWith("content-type: ")) {
                                                        // When the metadata header exists, the origin's own
                                                        // Content-Type is skipped, because the renamed
                                                        // metadata line below takes its place.
                                                        if (amzContentType) {
                                                            continue;
                                                        } else if (s3 && lowerLine.contains("octet-stream")) {
                                                            output.write(("Content-Type: " + BrowserActivity.instance().mimeType).getBytes());
                                                            output.write(13);
                                                            output.write(10);
                                                            continue;
                                                        }
                                                    }

                                                    if (amzContentType && lowerLine.startsWith("x-amz-meta-content-type: ")) {
                                                        // The replace is case-sensitive, so only the
                                                        // lowercase prefix is removed. For example,
                                                        // "x-amz-meta-content-type: video/mp4" becomes
                                                        // "content-type: video/mp4".
                                                        headerLines[i] = headerLines[i].replace("x-amz-meta-", "");
                                                    }

                                                    if (headerLines[i].length() >= 3) {
                                                        output.write(headerLines[i].getBytes());
                                                        output.write(13);
                                                        output.write(10);
                                                    }
                                                }
                                                // A wildcard CORS header is added only when the
                                                // origin sent none, so the response never carries
                                                // two. The final pair of CR LF ends the header
                                                // block.
                                                String extraHeaders = "ContentFeatures.dlna.org:" + mimeType;
                                                if (!hasAllowOrigin) {
                                                    extraHeaders += "\r\nAccess-Control-Allow-Origin: *";
                                                }
                                                output.write(extraHeaders.getBytes());
                                                output.write(13);
                                                output.write(10);
                                                output.write(13);
                                                output.write(10);
                                            }
                                            else {

                                                // Local mode: image MIME types are announced with
                                                // the Interactive transfer mode, and everything else
                                                // with Streaming.
                                                boolean image = BrowserActivity.instance().mimeType != null &&
                                                        BrowserActivity.instance().mimeType.indexOf("image") >= 0;

                                                long rangeStart = 0;
                                                long rangeEnd = -1;
                                                long rangeSize = 0;

                                                // Parses this.rangeHeader against contentLength. For
                                                // example, with contentLength 1000, "Range:
                                                // bytes=100-199" gives start 100, end 199 and size
                                                // 100, while "bytes=100-" gives end 999 and size
                                                // 900. A parsed end of 0 or less is treated as open.
                                                // The suffix form "bytes=-500" has its dash at index
                                                // 0, so it gets a full 200 response.
                                                if (this.rangeHeader != null) {
                                                    String r = this.rangeHeader.substring(6).trim();
                                                    if (r != null && r.startsWith("bytes=")) {
                                                        r = r.substring(6);
                                                        int pos = r.indexOf('-');
                                                        if (pos > 0) {
                                                            try {
                                                                rangeStart = Long.parseLong(
                                                                        r.substring(0, pos)
                                                                );
                                                            } catch (Exception e) {}
                                                            try {
                                                                rangeEnd = Long.parseLong(
                                                                        r.substring(pos + 1)
                                                                );
                                                            } catch (Exception e) {}
                                                            if (rangeEnd <= 0) {
                                                                rangeEnd = contentLength - 1;
                                                            }
                                                            if (rangeEnd >= rangeStart) {
                                                                rangeSize = rangeEnd - rangeStart + 1;
                                                            }
                                                        }
                                                    }
                                                }

                                                StringBuilder r = new StringBuilder();

                                                // A 206 status and the range's size as
                                                // Content-Length are used only when the Range
                                                // produced a non-empty span. Otherwise the full
                                                // contentLength is announced with a 200 status.
                                                if (this.rangeHeader != null && rangeSize > 0) {
                                                    r.append("HTTP/1.1 206 Partial Content\r\n");
                                                } else {
                                                    r.append("HTTP/1.1 200 OK\r\n");
                                                }
                                                r.append("transferMode.dlna.org: ")
                                                        .append(image ? "Interactive" : "Streaming")
                                                        .append("\r\n")
                                                        .append("Cache-Control: no-store, no-cache, must-revalidate\r\n")
                                                        .append("ContentFeatures.dlna.org: ")
                                                        .append(mimeType)
                                                        .append("\r\n")
                                                        .append("Content-Length: ")
                                                        .append(this.rangeHeader != null && rangeSize > 0 ? rangeSize : contentLength)
                                                        .append("\r\n")
                                                        .append("Content-Type: ")
                                                        .append(BrowserActivity.instance().mimeType)
                                                        .append("\r\n")
                                                        .append("Access-Control-Allow-Origin: *\r\n")
                                                        .append("Accept-Ranges: bytes\r\n");

                                                // Content-Range repeats the parsed numbers, for
                                                // example "bytes 100-199/1000". skip positions the
                                                // file stream at the first requested byte before the
                                                // copy starts.
                                                if (rangeSize > 0) {

                                                    r.append("Content-Range: bytes ")
                                                            .append(rangeStart)
                                                            .append("-")
                                                            .append(rangeEnd)
                                                            .append("/")
                                                            .append(contentLength)
                                                            .append("\r\n");
                                                    if (rangeStart > 0) {
                                                        input.skip(rangeStart);
                                                    }
                                                } else {
                                                    rangeSize = 0;
                                                }
                                                // A size of 0 here means there is no range, and the
                                                // maxSize computation below then falls back to
                                                // contentLength for local files.
                                                expectedLen = rangeSize;

                                                r.append("Connection: close\r\n\r\n");

                                                output.write(r.toString().getBytes());
                                                output.flush();
                                            }

                                            long totalBytesRead = 0;

                                            // Bytes already pulled in with the origin's header are
                                            // written first and counted, so the copy limit takes
                                            // them into account.
                                            if (!headersOnly && body != null) {
                                                totalBytesRead += body.length;
                                                output.write(body);
                                            }

                                            byte[] buf2 = new byte[16384];

                                            InputStream sourceIn = input;
                                            Socket sourceSocket = socket;

                                            int step;

                                            // The copy limit is, in order: the origin's
                                            // Content-Length or the local range size, then
                                            // contentLength for local files, and then no limit.
                                            // For example, an origin Content-Length of 5000 with
                                            // 696 bytes already sent leaves 4304 bytes to copy.
                                            long maxSize = expectedLen == 0 ? (BrowserActivity.instance().isLocalFile ? contentLength : Long.MAX_VALUE) :
                                                expectedLen;

                                            while (!headersOnly && totalBytesRead < maxSize) {
                                                step = -1;
                                                try {
                                                    // Read errors are treated like end of stream, so a
                                                    // dropped origin connection goes into the resume
                                                    // path below.
                                                    step = sourceIn.read(buf2);
                                                } catch (Exception e) {

                                                }
                                                if (step < 0) {
                                                    // The source ended before its announced length: reconnect and resume from the current offset
                                                    if (totalBytesRead < maxSize && maxSize != Long.MAX_VALUE) {
                                                        sourceIn.close();
                                                        sourceSocket.close();
                                                        Pair<Socket, InputStream> p =
                                                            openRemoteConnection("Range: bytes=" + (rangeStart + totalBytesRead) + "-");
                                                        sourceSocket = p.first;
                                                        sourceIn = p.second;
                                                        boolean end = false;
                                                        int i;
                                                        while (!end) {
                                                            int read = sourceIn.read(buf2);
                                                            if (read > 0) {
                                                                for (i = 0; i < read - 3; i++) {
                                                                    if (buf2[i] == 13 && buf2[i + 1] == 10 && buf2[i + 2] == 13 && buf2[i + 3] == 10) {
                                                                        end = true;
                                                                        body = new byte[read - i - 4];
                                                                        System.arraycopy(buf2, i + 4, body, 0, read - i - 4);
                                                                        break;
                                                                    }
                                                                }
                                                                continue;
                                                            } else if (read < 0) {
                                                                break;
                                                            }
                                                        }
                                                        if (end) {
                                                            output.write(body, 0, body.length);
                                                            totalBytesRead += body.length;
                                                            continue;
                                                        }
                                                        else {
                                                            break;
                                                        }
                                                    }
                                                    else {
                                                        break;
                                                    }
                                                }
                                                // Never more than the announced length, so a bounded range ends where it should
                                                step = (int) Math.min(step, maxSize - totalBytesRead);
                                                // For example, with maxSize 5000 and 4900 bytes
                                                // already sent, a 16384-byte read is cut to 100
                                                // bytes and the loop then ends.
                                                output.write(buf2, 0, step);
                                                totalBytesRead += step;
                                            }
                                            output.flush();
                                        }

                                        // Reads the whole subtitle into memory so that an exact
                                        // Content-Length can be sent, then writes a fixed 200
                                        // header and the data. The Content-Type is "text/" plus
                                        // subtitleFormat, for example "text/vtt". headRequest is
                                        // not consulted, so HEAD requests also receive the body.
                                        private void serveSubtitles(InputStream subtitles, OutputStream output)
                                            throws IOException {

                                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                            byte[] buf = new byte[16384];
                                            int count;
                                            while ((count = subtitles.read(buf, 0, buf.length)) != -1) {
                                                bs.write(buf, 0, count);
                                            }
                                            bs.flush();

                                            byte[] data = bs.toByteArray();

                                            StringBuilder r = new StringBuilder();

                                            r.append("HTTP/1.1 200 OK\r\n")
                                                    .append("Cache-Control: no-store, no-cache, must-revalidate\r\n")
                                                    .append("Content-Type: ").append("text/").append(subtitleFormat).append("\r\n")
                                                    .append("Content-Length: ").append(data.length).append("\r\n")
                                                    .append("Access-Control-Allow-Origin: *\r\n")
                                                    .append("Connection: close\r\n\r\n");

                                            output.write(r.toString().getBytes());
                                            output.flush();

                                            output.write(data);
                                            output.flush();
                                        }

                                        // Handles one player connection. It reads the request,
                                        // then serves either the subtitle or the media, choosing a
                                        // local file, an adaptive segment stream or a proxied
                                        // origin connection. Any exception marks the connection as
                                        // failed and clears PlaylistFetcher.lastPlaylist. On
                                        // success, image responses are held open for 3 seconds,
                                        // and local media for as long as BrowserActivity reports
                                        // isPlayingNow. After that every stream and socket is
                                        // closed.
                                        public void run() {

                                            // Players that connect before any source is registered
                                            // are turned away at once, without their request being
                                            // read.
                                            if (!hasMedia) {
                                                try {
                                                    client.close();
                                                } catch (Exception e) {}
                                                return;
                                            }

                                            boolean image = BrowserActivity.instance().mimeType != null &&
                                                    BrowserActivity.instance().mimeType.indexOf("image") >= 0;

                                            InputStream source = null;
                                            OutputStream output = null;
                                            InputStream input = null;
                                            Socket sourceSocket = null;
                                            boolean sendSubtitles = false;
                                            boolean failed = false;
                                            try {
                                                input = client.getInputStream();
                                                output = client.getOutputStream();

                                                String rangeHeader = readRequestHeaders(
                                                        input
                                                );

                                                boolean serveHeadersOnly = headRequest;

                                                // The subtitle test is a suffix match on the path.
                                                // With subtitleFormat "srt", only paths ending in
                                                // "/subtitle.srt" qualify, so a path with a query
                                                // string appended does not match.
                                                sendSubtitles = requestPath != null &&
                                                        requestPath.endsWith(
                                                        subtitleFormat == null ||
                                                        subtitleFormat.length() == 0 ? "/subtitle" :
                                                        "/subtitle." + subtitleFormat
                                                );

                                                if (sendSubtitles) {
                                                    source = openSource();
                                                    serveSubtitles(
                                                        source, output
                                                    );
                                                }
                                                else {

                                                    // Local files are opened here and their size is
                                                    // recorded. The client's Range line is copied into
                                                    // the field so that serveStream builds its own 206
                                                    // response.
                                                    if (BrowserActivity.instance().isLocalFile) {
                                                        File file = new File(sourceUrl);
                                                        contentLength = file.length();
                                                        source = new BufferedInputStream(new FileInputStream(file));
                                                        this.rangeHeader = rangeHeader;
                                                    } else if (BrowserActivity.instance().adaptiveStream) {
                                                        source = new BufferedInputStream(new HlsSegmentStream(sourceUrl, requestHeaders));
                                                    } else {
                                                        // For remote sources, the client's Range line, such
                                                        // as "Range: bytes=1000-", is forwarded to the
                                                        // origin as it was received, and the origin's answer
                                                        // is relayed.
                                                        Pair<Socket, InputStream> p = openRemoteConnection(rangeHeader);
                                                        sourceSocket = p.first;
                                                        source = p.second;
                                                    }
                                                    serveStream(
                                                        source, sourceSocket, output, rangeHeader, serveHeadersOnly
                                                    );
                                                }
                                            } catch (Exception e) {
                                                failed = true;
                                                PlaylistFetcher.lastPlaylist = null;
                                            } finally {

                                                // The delays apply only after a successful response.
                                                // They keep the client socket open before the closes
                                                // below, while the player is still using it.
                                                if (!failed) {
                                                    if (image) {
                                                        try {
                                                            Thread.sleep(3000);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else if (BrowserActivity.instance().isLocalFile && !sendSubtitles) {
                                                        while (BrowserActivity.instance().isPlayingNow()) {
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                                // Closes the media source, both halves of the client
                                                // connection and then the origin socket. A failure
                                                // partway through is printed, and any later closes
                                                // are skipped.
                                                try {
                                                    if (source != null) {
                                                        source.close();
                                                    }
                                                    if (output != null) {
                                                        output.close();
                                                    }
                                                    if (input != null) {
                                                        input.close();
                                                    }
                                                    if (client != null) {
                                                        client.close();
                                                    }
                                                    if (sourceSocket != null) {
                                                        sourceSocket.close();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }

                                    }
                                ).start();
                            } catch (IOException s) {
                                break;
                            }
                        }
                    }
                }
            ).start();
        }
    }

    /**
     * Clears serving so that the accept loop and any adaptive pumps stop at their next check.
     * Closing the listening socket makes the blocked accept throw, which ends the accept thread.
     * Clearing the field and the flag lets a later startServer bind again.
     */
    private void stopServer() {
        try {
            serving = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stores the subtitle source and conversion choice that openSource reads on each subtitle
     * request. It does not set hasMedia.
     */
    public void setMediaSource(String mediaSource, boolean vttSubtitles) {
        this.mediaSource = mediaSource;
        this.vttSubtitles = vttSubtitles;
    }

    /**
     * Client API that forwards to the service. Typical order: setSourceUrl and setMedia to
     * register sources, getStreamUrl and getSubtitleUrl for the URLs given to the player,
     * startServer to listen, and stopServer to end.
     */
    public class RestreamBinder extends Binder {

        public String getStreamUrl(String streamFormat) {
            return buildStreamUrl(streamFormat);
        }

        public String getSubtitleUrl(String subtitleFormat) {
            return buildSubtitleUrl(subtitleFormat);
        }

        public void setMedia(String mediaSource, boolean vttSubtitles) {
            RestreamService.this.setMediaSource(mediaSource, vttSubtitles);
        }

        public void setSourceUrl(String sourceUrl, Map headers) {
            RestreamService.this.parseSourceUrl(sourceUrl, headers);
        }

        public void startServer() {
            RestreamService.this.startServer();
        }

        public void stopServer() {
            RestreamService.this.stopServer();
        }
    }
}
